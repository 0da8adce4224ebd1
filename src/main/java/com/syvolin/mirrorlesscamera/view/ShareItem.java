/*
 * A clickable icon-and-label tile for one share target. It inflates its layout, fills icon and
 * text from resource ids, and on click reports its index to a ShareFragment.OnShareTargetListener.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.fragment.ShareFragment;

public class ShareItem extends LinearLayout implements View.OnClickListener {

	private ImageView icon;
	private TextView text;
	private ShareFragment.OnShareTargetListener listener;
	private int index;

	public ShareItem(Context context, int index, int iconId, int textId, ShareFragment.OnShareTargetListener listener) {
		super(context);
		this.index = index;
		inflateLayout(context);
		// initViews must run after inflation and before setIconAndText, which uses the views it
		// finds.
		initViews();
		setIconAndText(iconId, textId);
		setOnClickListener(this);
		this.listener = listener;
		// A null listener leaves the tile invisible but still taking its space in the layout, and
		// onClick then does nothing.
		if (this.listener == null) {
			setVisibility(View.INVISIBLE);
		}
	}

	private void inflateLayout(Context context) {
		inflate(context, R.layout.item_share, this);
	}

	private void initViews() {
		icon = (ImageView) findViewById(R.id.iv);
		text = (TextView) findViewById(R.id.tv);
	}

	public void setIconAndText(int iconId, int textId) {
		icon.setImageResource(iconId);
		text.setText(textId);
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			// The index given at construction is passed through unchanged, so the listener tells
			// tiles apart only by that number.
			listener.onTargetSelected(index);
		}
	}

	public void setItemTextColor(int color) {
		text.setTextColor(color);
	}
}
