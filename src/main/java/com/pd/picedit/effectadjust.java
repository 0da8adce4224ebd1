/*
 * Runs one of several effect modes chosen by the caller's flag, each with a seek bar panel. Mode 1
 * and mode 2, a two-level beautify with skin and whiten tabs, report levels to the effect
 * listener, while modes 3, 4 and 5 build a glass-sphere GPU filter and adjust it live.
 * setEffectListener must be called before start, because Init ends with process, which calls the
 * effect listener in modes 1 and 2. start sets the header title and calls Init to inflate the
 * panel and show the first result; cancel or save reports to the listeners and swaps back to the
 * previous panel.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.GPUImageFilterTools.FilterType;
import com.pd.util.PicUtil;
import com.pd.util.filter.GPUImageFilterAlpha;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class effectadjust implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Activity context;
	private GPUView gpuView;
	private Bitmap editbmp;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private PicUtil gcapp;
	// 滤镜
	private GPUImageFilter mFilter;
	private GPUImageFilter gpuFilter;
	private GPUImageFilterAlpha alphaFilter;

	private View vchild;
	private ViewGroup mainViewGroup;
	private ViewGroup currentViewGroup, previousViewGroup;
	private int filterflag = -1;
	/**
	 * Effect mode taken from start's filterflag argument: 1 hdr, 2 beautify, 3 to 5 glass sphere.
	 * Any other value gives a plain panel whose bar triggers no processing and whose save calls no
	 * listener.
	 */
	private int alghor_sel;
	private PicEffect.FilterListener listen;
	private SeekBar adjustSeekBar;
	private TextView progressText;
	/**
	 * Beautify levels for the whiten and skin tabs. They change only when a touch on the bar ends,
	 * so programmatic setProgress calls from tab switches leave them alone.
	 */
	private int mWhitenProgress;
	private int mSkinProgress;

	public void setEffectListener(PicEffect.EffectListener effectListener) {
		this.effectListener = effectListener;
	}

	private PicEffect.EffectListener effectListener;

	public effectadjust() {

	}

	public void start(Activity context, ViewGroup currentViewGroup,
			ViewGroup previousViewGroup, GPUView gpuView, Bitmap editbmp,
			PicEffect.FilterListener listen, int filterflag, ViewGroup mainViewGroup) {

		this.currentViewGroup = currentViewGroup;
		this.gpuView = gpuView;
		this.editbmp = editbmp;
		this.context = context;
		this.previousViewGroup = previousViewGroup;
		this.listen = listen;
		this.filterflag = -1;
		// The argument, not the field, selects the mode: it is copied to alghor_sel while the
		// field filterflag is set to -1.
		alghor_sel = filterflag;
		this.mainViewGroup = mainViewGroup;
		gcapp = ((LocalPicEditActivity) context).getApp();

		// Only beautify shows the extra tab panel, which cancel or save hides again.
		if (filterflag == 2) {
			mainViewGroup.findViewById(R.id.beautify_rl).setVisibility(
					View.VISIBLE);
		}
		mainViewGroup.findViewById(R.id.back).setVisibility(View.INVISIBLE);
		mainViewGroup.findViewById(R.id.tvSave).setVisibility(View.INVISIBLE);
		TextView textView = (TextView) mainViewGroup.findViewById(R.id.tvshow);
		switch (filterflag) {
		case 1:
			textView.setText(R.string.pic_edit_filter_hdr);
			break;
		case 2:
			textView.setText(R.string.pic_edit_filter_beautify);
			break;
		case 3:
			textView.setText(R.string.pic_edit_filter_star_a);
			break;
		case 4:
			textView.setText(R.string.pic_edit_filter_star_b);
			break;
		case 5:
			textView.setText(R.string.pic_edit_filter_spin);
			break;
		default:
			break;
		}
		Init();

	}

	private GPUImageContrastFilter cmpfilter;
	private GPUImageSaturationFilter huefilter;
	private GPUImageBrightnessFilter brightfilter;
	private GPUImageSharpenFilter sharpfilter;

	public void Init() {
		LayoutInflater lif = context.getLayoutInflater();
		vchild = lif.inflate(R.layout.adjustview, null);
		currentViewGroup.addView(vchild);
		((ImageButton) vchild.findViewById(R.id.adjust_cal))
				.setOnClickListener(this);
		((ImageButton) vchild.findViewById(R.id.adjust_save))
				.setOnClickListener(this);
		mainViewGroup.findViewById(R.id.skin_tv).setSelected(true);
		mainViewGroup.findViewById(R.id.whiten_tv).setSelected(false);
		mainViewGroup.findViewById(R.id.skin_tv).setOnClickListener(this);
		mainViewGroup.findViewById(R.id.whiten_tv).setOnClickListener(this);
		progressText = (TextView) vchild.findViewById(R.id.seekbarrecord);
		adjustSeekBar = (SeekBar) vchild.findViewById(R.id.adjust_seekbar);
		// Default bar is position 50 of 100; each case may override it.
		int progress = 50;
		int max = 100;
		switch (alghor_sel) {
		case 1:
			progress = 30;
			max = 60;
			gcapp.setname(context.getString(R.string.pic_edit_filter_hdr));
			break;
		case 2:
			// Both beautify levels start at 50, so the packed value is 50*65536+50 = 3276850.
			mSkinProgress = 50;
			mWhitenProgress = 50;
			// whiten level in the high 16 bits, skin level in the low 16 bits
			progress = mWhitenProgress << 16 | (mSkinProgress & 0x0000FFFF);
			gcapp.setname(context.getString(R.string.pic_edit_filter_beautify));
			break;
		case 3:
			gcapp.setname(context.getString(R.string.pic_edit_filter_star_a));
			break;
		case 4:
			gcapp.setname(context.getString(R.string.pic_edit_filter_star_b));
			break;
		case 5:
			gcapp.setname(context.getString(R.string.pic_edit_filter_spin));
			break;
		default:
			progress = 0;
			break;
		}
		// The packed beautify value is far beyond the bar's range, so the bar shows the skin level
		// instead, matching the skin tab selected above.
		adjustSeekBar.setProgress(alghor_sel == 2 ? mSkinProgress : progress);
		adjustSeekBar.setMax(max);
		// Sphere modes build their filter from the bitmap's size. The raw 50 applied here is
		// replaced by the scaled value when process runs at the end of Init.
		if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
			int w = editbmp.getWidth();
			int h = editbmp.getHeight();
			if (alghor_sel == 5) {
				this.mFilter = GPUImageFilterTools.createFilterForType(context,
						FilterType.SMALL_GLASS_SPHERE, w, h, progress);
			}
			if (alghor_sel == 3) {
				this.mFilter = GPUImageFilterTools
						.createFilterForType(context,
								FilterType.VERY_SMALL_GLASS_SPHERE, w, h,
								progress);
			}
			if (alghor_sel == 4) {
				this.mFilter = GPUImageFilterTools.createFilterForType(context,
						FilterType.HALF_GLASS_SPHERE, w, h, progress);
			}
			mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(
					(GPUImageFilter) mFilter);
			gpuView.setFilter(mFilter);
			mFilterAdjuster.adjust(progress, 0);
		} else {
			// Other modes reset the view and show the unfiltered bitmap.
			gpuView.Initb();
			gpuView.setImage(editbmp);

		}
		gpuView.requestRender();
		// Attaching the listener after the setup setProgress calls keeps them from reaching
		// onProgressChanged.
		adjustSeekBar.setOnSeekBarChangeListener(this);
		currentViewGroup.setVisibility(View.VISIBLE);
		previousViewGroup.setVisibility(View.INVISIBLE);
		process(progress);
	}

	/**
	 * Forwards a cancel to the effect listener without tearing down the panel.
	 */
	public void pelCancel() {

		effectListener.onCancel();
	}

	@Override
	public void onClick(View v) {
		// Every click is ignored while the app's rl view is visible.
		if (gcapp.getrl().getVisibility() == View.VISIBLE) {
			return;
		}
		switch (v.getId()) {
		case R.id.adjust_cal:
			resetTitle();
			effectListener.onCancel();
			// Only sphere modes also cancel through the filter listener given to start; beautify
			// hides its extra panel instead.
			if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
				listen.onCancel();
			} else if (alghor_sel == 2) {
				mainViewGroup.findViewById(R.id.beautify_rl).setVisibility(
						View.GONE);
			}
			// Teardown: clear the app's op selection and name, remove and hide this panel, and
			// show the previous one.
			gcapp.setOpsel(-1);
			gcapp.setname(" ");
			currentViewGroup.removeAllViews();
			currentViewGroup.setVisibility(View.GONE);
			previousViewGroup.setVisibility(View.VISIBLE);
			break;
		case R.id.adjust_save:
			gcapp.setAdjusted();
			resetTitle();
			if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
				int progress = adjustSeekBar.getProgress();
				// Bar 0..100 maps to levels 2..12 by (p+20)/10 truncated. For example, 35 gives 5,
				// 50 gives 7 and 100 gives 12.
				progress = (int) ((int) (20 + progress) * 1.0f / 10);
				progress = progress < 1 ? 1 : progress;
				effectListener.onSave(alghor_sel, progress);
			} else if (alghor_sel == 1) {
				int progress = adjustSeekBar.getProgress();
				// hdr sends the raw position of its 0..60 bar, floored at 1.
				progress = progress < 1 ? 1 : progress;
				effectListener.onSave(alghor_sel, progress);
			} else if (alghor_sel == 2) {
				// Both levels are floored at 1, then whiten is packed into the high 16 bits and
				// skin into the low 16.
				mSkinProgress = mSkinProgress < 1 ? 1 : mSkinProgress;
				mWhitenProgress = mWhitenProgress < 1 ? 1 : mWhitenProgress;
				int progress = mWhitenProgress << 16
						| (mSkinProgress & 0x0000FFFF);
				mainViewGroup.findViewById(R.id.beautify_rl).setVisibility(
						View.GONE);
				effectListener.onSave(alghor_sel, progress);
			}
			gcapp.setOpsel(-1);
			gcapp.setname(" ");
			currentViewGroup.removeAllViews();
			currentViewGroup.setVisibility(View.GONE);
			previousViewGroup.setVisibility(View.VISIBLE);
			break;
		case R.id.skin_tv:
			// Tab switches move the bar to that tab's stored level. In beautify this fires
			// onProgressChanged, which ignores mode 2, so nothing is stored.
			mainViewGroup.findViewById(R.id.skin_tv).setSelected(true);
			mainViewGroup.findViewById(R.id.whiten_tv).setSelected(false);
			adjustSeekBar.setProgress(mSkinProgress);
			break;
		case R.id.whiten_tv:
			mainViewGroup.findViewById(R.id.skin_tv).setSelected(false);
			mainViewGroup.findViewById(R.id.whiten_tv).setSelected(true);
			adjustSeekBar.setProgress(mWhitenProgress);
			break;
		}
	}

	private void resetTitle() {
		mainViewGroup.findViewById(R.id.back).setVisibility(View.VISIBLE);
		mainViewGroup.findViewById(R.id.tvSave).setVisibility(
				gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
		TextView textView = (TextView) mainViewGroup.findViewById(R.id.tvshow);
		textView.setText("");

	}

	/**
	 * Only sphere modes react while dragging, using the same (p+20)/10 scaling with a floor of 1
	 * and then re-rendering; modes 1 and 2 wait for the touch to end.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
			progress = (int) ((seekBar.getProgress() + 20) * 1.0f / 10);
			progress = progress < 1 ? 1 : progress;
			if (mFilterAdjuster != null) {
				mFilterAdjuster.adjust(progress, 0);
				gpuView.requestRender();
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Modes 1 and 2 send their level to the effect listener only once a drag ends.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (alghor_sel == 1) {
			int progress = seekBar.getProgress();
			progress = progress < 1 ? 1 : progress;
			effectListener.onProcess(progress);
			Log.d("-------", "onStopTrackingTouch: " + progress);
		}
		if (alghor_sel == 2) {
			// Only the selected tab's level takes the bar position. For example, whiten 80 and
			// skin 30 pack to 80*65536+30 = 5242910.
			if (mainViewGroup.findViewById(R.id.skin_tv).isSelected()) {
				mSkinProgress = seekBar.getProgress() >= 1 ? seekBar
						.getProgress() : 1;
			}
			if (mainViewGroup.findViewById(R.id.whiten_tv).isSelected()) {
				mWhitenProgress = seekBar.getProgress() >= 1 ? seekBar
						.getProgress() : 1;
			}
			int progress = mWhitenProgress << 16
					| (mSkinProgress & 0x0000FFFF);
			effectListener.onProcess(progress);
			Log.d("-------", "onStopTrackingTouch: " + progress + " skin:"
					+ mSkinProgress + " whiten:" + mWhitenProgress);
		}
	}

	/**
	 * Modes 1 and 2 get the unscaled value, packed for beautify. Sphere modes get
	 * (progress+20)/10, so Init's 50 becomes 7; no floor of 1 is applied here, unlike in the bar
	 * handlers.
	 */
	public void process(int progress) {
		int scaled = (int) ((progress + 20) * 1.0f / 10);
		if (alghor_sel == 1 || alghor_sel == 2) {
			effectListener.onProcess(progress);
		}
		if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
			if (mFilterAdjuster != null) {
				mFilterAdjuster.adjust(scaled, 0);
				gpuView.requestRender();
			}
		}

	}

	/**
	 * Linear map of position 0..Maxposition onto start..end; for example, (0, 2, 30, 60) gives
	 * 1.0.
	 */
	public float getRange(float start, float end, int position,
			float Maxposition) {
		return start + position * 1.0f * (end - start) / Maxposition;
	}

}
