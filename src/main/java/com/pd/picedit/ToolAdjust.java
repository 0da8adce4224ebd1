/*
 * Drives a single seek bar that tunes one of four GPU image adjustments (contrast, saturation,
 * brightness, sharpen), shown live in a GPUView. start must run first: it stores the views and
 * listeners, and Init then inflates the adjust panel, wires its buttons and shows it in place of
 * the previous panel. setFilter then picks the adjustment by the filter's type, builds a fresh
 * filter and resets the bar, and each bar move goes through disjust to the FilterAdjuster and a
 * re-render. Cancel notifies both listeners, while save notifies only the tool listener with the
 * bar position mapped into the adjustment's range by getRange.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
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

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class ToolAdjust implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private Activity mActivity;
	private GPUView gpuView;
	private Bitmap editbmp;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private PicUtil gcapp;
	private View vchild;

	private GPUImageFilter mFilter;
	private ViewGroup mainViewGroup;
	private ViewGroup currentViewGroup, previousViewGroup;
	/**
	 * Active adjustment: 0 contrast, 1 saturation, 2 brightness, 3 sharpen, -1 none yet; start
	 * resets it.
	 */
	private int filterflag = -1;
	private PicTool.FilterListener filterListener;
	private PicTool.ToolListener toolListener;
	private TextView mProgressTV;
	private SeekBar adjustSeekBar;

	private float ppro;
	/**
	 * Last bar position passed to the adjuster.
	 */
	private int procur;
	/**
	 * maxValue and minv bound the value reported on save; adjustf sets them per adjustment.
	 */
	private float maxValue;
	private float minv;

	private int renderDepth;

	public void start(Activity activity, ViewGroup currentViewGroup,
			ViewGroup previousViewGroup, GPUView gpuView, Bitmap editbmp,
			PicTool.FilterListener filterListener, PicTool.ToolListener toolListener,
			ViewGroup mainViewGroup) {
		this.currentViewGroup = currentViewGroup;
		this.gpuView = gpuView;
		this.editbmp = editbmp;
		this.mActivity = activity;
		this.previousViewGroup = previousViewGroup;
		this.filterListener = filterListener;
		this.toolListener = toolListener;
		this.mainViewGroup = mainViewGroup;
		filterflag = -1;
		// The activity must be a LocalPicEditActivity, or this cast throws.
		gcapp = ((LocalPicEditActivity) mActivity).getApp();
		Init();

	}

	public ToolAdjust() {
	}

	private GPUImageContrastFilter cmpfilter;
	private GPUImageSaturationFilter huefilter;
	private GPUImageBrightnessFilter brightfilter;
	private GPUImageSharpenFilter sharpfilter;

	/**
	 * Only the filter's type matters: a new default instance of that type takes its place, so
	 * settings on filterin are not carried over. The flag is not reset here, so a filter of none
	 * of the four types leaves the previous flag in place. Sharpen starts its bar at 0, the others
	 * at the midpoint 50.
	 */
	public void setFilter(GPUImageFilter filterin) {
		mFilter = (GPUImageFilter) filterin;
		if (mFilter instanceof GPUImageContrastFilter) {
			cmpfilter = new GPUImageContrastFilter();
			filterflag = 0;
		}
		if (mFilter instanceof GPUImageSaturationFilter) {
			huefilter = new GPUImageSaturationFilter(1.0f);
			filterflag = 1;
		}
		if (mFilter instanceof GPUImageBrightnessFilter) {
			brightfilter = new GPUImageBrightnessFilter(0.0f);
			filterflag = 2;
		}
		if (mFilter instanceof GPUImageSharpenFilter) {
			sharpfilter = new GPUImageSharpenFilter();
			filterflag = 3;
		}
		if (filterflag == 3) {
			adjustSeekBar.setProgress(0);
		} else {
			adjustSeekBar.setProgress(50);
		}
		adjustSeekBar.setMax(100);
		adjustf(0, filterflag);
		// This explicit disjust applies the starting position once adjustf has installed the new
		// filter and adjuster.
		if (filterflag == 3) {
			disjust(0);
		} else {
			disjust(50);
		}
	}

	/**
	 * Installs the filter for option and sets the range that getRange maps onto on save. For
	 * example, contrast maps 0..100 onto 0.8..1.2, so 75 saves as 1.1; brightness at 50 saves as
	 * 0.0 and saturation at 50 as 1.0, the values those filters are built with.
	 */
	void adjustf(int progress, int option) {
		switch (option) {
		case 0:
			minv = 0.8f;
			maxValue = 1.2f;
			ppro = 200.0f;
			mFilter = cmpfilter;
			break;
		case 1:
			minv = 0.0f;
			maxValue = 2.0f;
			ppro = 200.0f;
			mFilter = huefilter;
			break;
		case 2:

			minv = -0.1f;
			maxValue = 0.1f;
			ppro = 200.0f;
			mFilter = brightfilter;
			break;
		case 3:

			minv = 0f;
			maxValue = 2.0f;
			ppro = 100.0f;
			mFilter = sharpfilter;
			break;
		}

		// A new adjuster wraps the just-selected filter each time, so bar moves drive that
		// instance.
		mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(
				(GPUImageFilter) mFilter);
		gpuView.setFilter(mFilter);
	}

	/**
	 * The listener is attached after the initial setProgress, so this setup does not call disjust;
	 * the label starts at "0" while the bar sits at 100.
	 */
	public void Init() {
		LayoutInflater lif = mActivity.getLayoutInflater();
		vchild = lif.inflate(R.layout.adjustview, null);
		currentViewGroup.addView(vchild);
		((ImageButton) vchild.findViewById(R.id.adjust_cal))
				.setOnClickListener(this);
		((ImageButton) vchild.findViewById(R.id.adjust_save))
				.setOnClickListener(this);
		mProgressTV = (TextView) vchild.findViewById(R.id.seekbarrecord);
		adjustSeekBar = (SeekBar) vchild.findViewById(R.id.adjust_seekbar);
		adjustSeekBar.setProgress(100);
		procur = 100;
		mProgressTV.setText("0");
		adjustSeekBar.setMax(100);
		adjustSeekBar.setOnSeekBarChangeListener(this);
		currentViewGroup.setVisibility(View.VISIBLE);
		previousViewGroup.setVisibility(View.INVISIBLE);
	}

	/**
	 * For either button the panel is removed and hidden before the branch; adjustSeekBar still
	 * holds its reference, so the save branch can still read its position.
	 */
	@Override
	public void onClick(View v) {
		previousViewGroup.setVisibility(View.VISIBLE);
		currentViewGroup.removeAllViews();
		currentViewGroup.setVisibility(View.GONE);
		gcapp.setname(" ");
		switch (v.getId()) {
		case R.id.adjust_cal:
			resetTitle();
			filterListener.onCancel();
			toolListener.onCancel();
			break;
		case R.id.adjust_save:
			gcapp.setAdjusted();
			resetTitle();
			int progress = adjustSeekBar.getProgress();
			// The tool listener receives the value in the adjustment's own range, not the raw bar
			// position.
			toolListener.onSave(0, getRange(minv, maxValue, progress, 100.0f));

			break;
		}
	}

	/**
	 * Restores the main header: back is shown, save is shown only if the app reports an edit, and
	 * the title is cleared.
	 */
	private void resetTitle() {
		mainViewGroup.findViewById(R.id.back).setVisibility(View.VISIBLE);
		mainViewGroup.findViewById(R.id.tvSave).setVisibility(
				gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
		TextView textView = (TextView) mainViewGroup.findViewById(R.id.tvshow);
		textView.setText("");
	}

	Bitmap getFilterBitmap() {
		return gpuView.getbmp();
	}

	/**
	 * The label shows the position centred on zero as progress*2-100, so 0, 50 and 100 read -100,
	 * 0 and 100; sharpen shows the raw position instead. A render is requested even when no
	 * adjuster exists yet.
	 */
	public void disjust(int _progressb) {

		if (mFilterAdjuster != null) {
			procur = _progressb;
			mFilterAdjuster.adjust(procur, 100);
		}
		gpuView.requestRender();
		mProgressTV.setText(" " + ((_progressb * 2) - 100));

		if (filterflag == 3) {
			mProgressTV.setText(" " + ((_progressb)));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		disjust(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Linear map from position in 0..Maxposition onto start..end; position*1.0f forces float
	 * arithmetic before the division. For example, (-0.1, 0.1, 25, 100) gives -0.05. A Maxposition
	 * of 0 yields an infinite or NaN value rather than an exception.
	 */
	public float getRange(float start, float end, int position, float Maxposition) {
		return start + position * 1.0f * (end - start) / Maxposition;
	};

}
