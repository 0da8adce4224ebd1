/*
 * Lets the user set the strength of one caller-supplied GPU filter with a seek bar, then keep or
 * drop the result. start stores the views and filter and calls Init, which inflates the panel,
 * wraps the filter in a FilterAdjuster and shows it on the GPUView over the bitmap; start then
 * hides the header buttons and titles the header from its alghor_sel argument. Each bar move
 * updates the adjuster, the label and mCurrentProgress. Save passes the GPUView's bitmap and that
 * position to the listener, while cancel first returns the adjuster to 100; either button then
 * tears the panel down and shows the previous one.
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
import com.pd.util.PicUtil;
import com.pd.util.filter.GPUImageFilterAlpha;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class filteradjust implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Activity mActivity;
	private GPUView gpuView;
	private Bitmap editbmp;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private PicUtil gcapp;

	private GPUImageFilter gpuFilter;
	private GPUImageFilterAlpha alphaFilter;

	private View vchild;

	private ViewGroup mainViewGroup;
	private ViewGroup currentViewGroup, previousViewGroup;
	private int filterflag = -1;
	private int alghor_sel;
	private PicFilter.FilterListener filterListener;
	private SeekBar adjustSeekBar;
	private TextView textView;

	public filteradjust() {
	}

	public void start(Activity mActivity, ViewGroup currentViewGroup,
			ViewGroup previousViewGroup, GPUView gpuView, Bitmap editbmp,
			PicFilter.FilterListener listener, GPUImageFilter filterin, ViewGroup mainViewGroup,
			int alghor_sel) {

		this.currentViewGroup = currentViewGroup;
		this.gpuView = gpuView;
		this.editbmp = editbmp;
		this.mActivity = mActivity;
		this.previousViewGroup = previousViewGroup;
		this.filterListener = listener;
		this.filterflag = -1;
		// mFilter is assigned before Init because Init wraps it in the adjuster and hands it to
		// the GPUView.
		this.mFilter = filterin;
		this.mainViewGroup = mainViewGroup;
		// The activity must be a LocalPicEditActivity, or this cast throws.
		gcapp = ((LocalPicEditActivity) mActivity).getApp();
		Init();

		mainViewGroup.findViewById(R.id.back).setVisibility(View.INVISIBLE);
		mainViewGroup.findViewById(R.id.tvSave).setVisibility(View.INVISIBLE);
		TextView textView = (TextView) mainViewGroup.findViewById(R.id.tvshow);
		textView.setText("");
		// The title comes from the alghor_sel argument, 1 to 16; any other value leaves it empty.
		switch (alghor_sel) {
		case 1:
			textView.setText(R.string.pic_edit_filter_grace);
			break;
		case 2:
			textView.setText(R.string.pic_edit_filter_cloud);
			break;
		case 3:
			textView.setText(R.string.pic_edit_filter_startrek);
			break;
		case 4:
			textView.setText(R.string.pic_edit_filter_sierra);
			break;
		case 5:
			textView.setText(R.string.pic_edit_filter_holo);
			break;
		case 6:
			textView.setText(R.string.pic_edit_filter_rise);
			break;
		case 7:
			textView.setText(R.string.pic_edit_filter_reminiscence);
			break;
		case 8:
			textView.setText(R.string.pic_edit_filter_walden);
			break;
		case 9:
			textView.setText(R.string.pic_edit_filter_shine);
			break;
		case 10:
			textView.setText(R.string.pic_edit_filter_sutro);
			break;
		case 11:
			textView.setText(R.string.pic_edit_filter_early);
			break;
		case 12:
			textView.setText(R.string.pic_edit_filter_vintage);
			break;
		case 13:
			textView.setText(R.string.pic_edit_filter_sakura);
			break;
		case 14:
			textView.setText(R.string.pic_edit_filter_orange);
			break;
		case 15:
			textView.setText(R.string.pic_edit_filter_literature);
			break;
		case 16:
			textView.setText(R.string.pic_edit_filter_black);
			break;
		default:
			break;
		}
	}

	private GPUImageContrastFilter cmpfilter;
	private GPUImageSaturationFilter huefilter;
	private GPUImageBrightnessFilter brightfilter;
	private GPUImageSharpenFilter sharpfilter;
	private GPUImageFilter mFilter;

	public void Init() {

		LayoutInflater lif = mActivity.getLayoutInflater();
		vchild = lif.inflate(R.layout.adjustview, null);
		currentViewGroup.addView(vchild);

		((ImageButton) vchild.findViewById(R.id.adjust_cal))
				.setOnClickListener(this);
		((ImageButton) vchild.findViewById(R.id.adjust_save))
				.setOnClickListener(this);

		textView = (TextView) vchild.findViewById(R.id.seekbarrecord);

		adjustSeekBar = (SeekBar) vchild.findViewById(R.id.adjust_seekbar);
		// The bar starts full at 100 and mCurrentProgress matches it, so saving without a drag
		// reports 100. The listener is attached afterwards, so this setProgress does not reach
		// onProgressChanged.
		adjustSeekBar.setProgress(100); 
		adjustSeekBar.setMax(100);
		this.mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(
				(GPUImageFilter) mFilter);
		gpuView.setFilter(mFilter);
		gpuView.setImage(editbmp);
		textView.setText("100");
		mCurrentProgress = 100;
		adjustSeekBar.setOnSeekBarChangeListener(this);
		currentViewGroup.setVisibility(View.VISIBLE);
		previousViewGroup.setVisibility(View.INVISIBLE);
	}

	/**
	 * Listeners are called before the teardown at the end, which runs for both buttons and clears
	 * the app's op selection and name.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adjust_cal:
			resetTitle();
			// Returning the adjuster to 100 before onCancel puts the filter back at the bar's
			// starting position.
			mFilterAdjuster.adjust(100, 0);
			filterListener.onCancel();
			break;
		case R.id.adjust_save:
			gcapp.setAdjusted();
			resetTitle();
			// The bitmap taken from the GPUView for editbmp and the last bar position go to the
			// listener together.
			Bitmap rebmp = gpuView.getbmp(editbmp);
			filterListener.onSave(rebmp, mCurrentProgress);
			break;
		}
		gcapp.setOpsel(-1);
		gcapp.setname(" ");
		currentViewGroup.removeAllViews();
		currentViewGroup.setVisibility(View.GONE);
		previousViewGroup.setVisibility(View.VISIBLE);
	}

	private void resetTitle() {
		mainViewGroup.findViewById(R.id.back).setVisibility(View.VISIBLE);
		mainViewGroup.findViewById(R.id.tvSave).setVisibility(
				gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
		TextView textView = (TextView) mainViewGroup.findViewById(R.id.tvshow);
		textView.setText("");
	}

	/**
	 * Last bar position, reported with the saved bitmap.
	 */
	private int mCurrentProgress;

	/**
	 * Each change, whether from the user or from code, updates the stored position, the filter
	 * strength and the label, then re-renders.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (mFilterAdjuster != null) {
			Log.d("onProgressChanged: ", "----" + progress);
			mCurrentProgress = progress;
			mFilterAdjuster.adjust(progress, 0);
			gpuView.requestRender();
			textView.setText(" " + progress + " ");
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Maps position 0..Maxposition linearly onto start..end; for example, (0, 1, 40, 100) gives
	 * 0.4. The 1.0f factor keeps the product in float.
	 */
	public float getRange(float start, float end, int position,
			float Maxposition) {
		return start + position * 1.0f * (end - start) / Maxposition;
	}
}
