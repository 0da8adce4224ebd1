/*
 * Shows a slider panel in place of the previous panel, drives the given filter's blend from the
 * slider and renders into the GPU view. start must run first, because it fills every field that
 * onClick and onProgressChanged read. Either button ends the panel the same way: it clears the
 * selected operation, empties and hides the panel's container and shows the previous one again.
 * Save also marks the picture adjusted first.
 */
package com.pd.picedit.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.picedit.GPUView;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.PicUtil;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Slider panel of the AI style tab: 0..100 blends the original (0) into the styled picture (100)
 * through the merge filter. Save returns the blend rendered by the GPU view; cancel reports
 * onCancel.
 */
public class AlgFilterAdjust implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Activity mActivity;
	private GPUView gpuView;
	private Bitmap editbmp;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private PicUtil gcapp;
	private GPUImageFilter mFilter;
	private ViewGroup mainViewGroup;
	private ViewGroup currentViewGroup, previousViewGroup;
	private PicAlgFilter.AlgFilterListener filterListener;
	private TextView textView;

	public void start(Activity mActivity, ViewGroup currentViewGroup,
			ViewGroup previousViewGroup, GPUView gpuView, Bitmap editbmp,
			PicAlgFilter.AlgFilterListener listener, GPUImageFilter filterin, ViewGroup mainViewGroup) {
		this.mActivity = mActivity;
		this.currentViewGroup = currentViewGroup;
		this.previousViewGroup = previousViewGroup;
		this.gpuView = gpuView;
		this.editbmp = editbmp;
		this.filterListener = listener;
		this.mFilter = filterin;
		this.mainViewGroup = mainViewGroup;
		// mActivity must be a LocalPicEditActivity, or this cast throws ClassCastException.
		gcapp = ((LocalPicEditActivity) mActivity).getApp();

		View vchild = mActivity.getLayoutInflater().inflate(R.layout.adjustview, null);
		currentViewGroup.addView(vchild);
		((ImageButton) vchild.findViewById(R.id.adjust_cal)).setOnClickListener(this);
		((ImageButton) vchild.findViewById(R.id.adjust_save)).setOnClickListener(this);
		textView = (TextView) vchild.findViewById(R.id.seekbarrecord);
		SeekBar adjustSeekBar = (SeekBar) vchild.findViewById(R.id.adjust_seekbar);
		adjustSeekBar.setMax(100);
		// The progress is set before the listener is attached, so no change callback runs here;
		// the filter is set to the same value by hand just below.
		adjustSeekBar.setProgress(100);
		mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
		mFilterAdjuster.adjust(100, 0);
		gpuView.setFilter(mFilter);
		gpuView.setImage(editbmp);
		textView.setText("100");
		adjustSeekBar.setOnSeekBarChangeListener(this);
		currentViewGroup.setVisibility(View.VISIBLE);
		previousViewGroup.setVisibility(View.INVISIBLE);

		// The title bar's back and save views stay hidden while the panel is open, and resetTitle
		// brings them back.
		mainViewGroup.findViewById(R.id.back).setVisibility(View.INVISIBLE);
		mainViewGroup.findViewById(R.id.tvSave).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.adjust_cal) {
			resetTitle();
			filterListener.onCancel();
		} else if (id == R.id.adjust_save) {
			gcapp.setAdjusted();
			resetTitle();
			// The blended picture is read from the GPU view before the panel's views are removed
			// below.
			filterListener.onSave(gpuView.getbmp(editbmp));
		}
		gcapp.setOpsel(-1);
		currentViewGroup.removeAllViews();
		currentViewGroup.setVisibility(View.GONE);
		previousViewGroup.setVisibility(View.VISIBLE);
	}

	private void resetTitle() {
		mainViewGroup.findViewById(R.id.back).setVisibility(View.VISIBLE);
		// Save is shown again only when the editor reports the picture as edited.
		mainViewGroup.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
		((TextView) mainViewGroup.findViewById(R.id.tvshow)).setText("");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Each slider move adjusts the filter again and asks the view to redraw, and the label
		// shows the same value.
		mFilterAdjuster.adjust(progress, 0);
		gpuView.requestRender();
		textView.setText(" " + progress + " ");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
