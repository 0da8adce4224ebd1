/*
 * Shows one master-learn entry from a string map as an inflated card with title, author and label
 * text, a picture loaded through Fresco, and a price icon. Binding reads the fixed keys picName,
 * author, label, picColor, listUrl, picType and payStatus. The picture view gets a background
 * color from picColor. The icon's visibility and drawable depend on picType, payStatus and whether
 * AppState.currentUser is set. Equality is by identity of the map.
 */
package com.syvolin.mirrorlesscamera.view;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppState;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;
import java.util.Map;

public class MasterLearnItem extends AbstractFlexibleItem<MasterLearnItem.MasterLearnViewHolder> {

	private Map<String, String> masterLearn;

	public MasterLearnItem(Map<String, String> masterLearn) {
		this.masterLearn = masterLearn;
	}

	public Map<String, String> getMasterLearn() {
		return masterLearn;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MasterLearnItem) {
			MasterLearnItem inItem = (MasterLearnItem) o;
			return inItem.getMasterLearn() == getMasterLearn();
		}
        return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_master_learn;
	}

	@Override
	public MasterLearnViewHolder createViewHolder(
			FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		return new MasterLearnViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, MasterLearnViewHolder holder, int position, List payloads) {
		// String.valueOf turns a missing key into the text "null" rather than failing, so an
		// absent field shows that word.
		holder.picName.setText(String.valueOf(masterLearn.get("picName")));
		holder.author.setText(String.valueOf(masterLearn.get("author")));
		holder.label.setText(String.valueOf(masterLearn.get("label")));
		loadPicture(holder.picture, holder.mask);
		setPayIcon(holder.priceIcon, masterLearn);
	}

	private void loadPicture(SimpleDraweeView sdv, View mask) {
		// A missing picColor becomes "null", which is not empty, so parseColor is still tried. Its
		// exception is caught and printed, and any unparsable color leaves the background
		// unchanged.
		String picColor = String.valueOf(masterLearn.get("picColor"));
		if (!TextUtils.isEmpty(picColor)) {
			try {
				sdv.setBackgroundColor(Color.parseColor(picColor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The callbacks only return, so the outcome of the load has no effect on the card.
		BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
			@Override
			public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
			}

			@Override
			public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
				if (imageInfo == null) {
					return;
				}

			}

			@Override
			public void onFailure(String id, Throwable throwable) {
			}
		};
		// Each bind builds a new controller for this entry's listUrl and attaches it, so a
		// recycled view switches to this item's image.
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setControllerListener(listener)
				.setUri(Uri.parse(String.valueOf(masterLearn.get("listUrl"))))
				.build();
		sdv.setController(controller);
	}

	/**
	 * Decision order: a null picType hides the icon, and picType "0" also hides it. Any other
	 * picType shows the icon, with the paid drawable only when payStatus is "2" and
	 * AppState.currentUser is non-null, and the pay drawable otherwise. Example: picType "1",
	 * payStatus "2" and a null current user give the pay drawable.
	 */
	private void setPayIcon(ImageView priceIcon, Map<String, String> masterLearn) {
		if (masterLearn.get("picType") == null) {
			priceIcon.setVisibility(View.GONE);
			return;
		}
		if (TextUtils.equals("0", String.valueOf(masterLearn.get("picType")))) {
			priceIcon.setVisibility(View.GONE);
		} else {
			priceIcon.setVisibility(View.VISIBLE);
			if (TextUtils.equals("2", String.valueOf(masterLearn.get("payStatus"))) && AppState.currentUser != null) {
				priceIcon.setImageResource(R.drawable.masterlearn_paid_nor);
			} else {
				priceIcon.setImageResource(R.drawable.masterlearn_pay_nor);
			}
		}
	}

	public class MasterLearnViewHolder extends FlexibleViewHolder {

		private final SimpleDraweeView picture;
		private final TextView picName;
		private final TextView author;
		private final TextView label;
		private final View mask;
		private final ImageView priceIcon;

		/**
		 * Child views are looked up once here; the enclosing item's bind methods read these
		 * private fields directly.
		 */
		public MasterLearnViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			picture = (SimpleDraweeView) view.findViewById(R.id.sdv);
			picName = (TextView) view.findViewById(R.id.title_tv);
			author = (TextView) view.findViewById(R.id.author_tv);
			label = (TextView) view.findViewById(R.id.label_tv);
			mask = view.findViewById(R.id.mask);
			priceIcon = (ImageView) view.findViewById(R.id.price_iv);
		}
	}
}
