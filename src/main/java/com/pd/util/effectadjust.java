/*
 * Runs one adjustment panel of the picture editor: start inflates the adjust layout into the
 * current container, sets up a SeekBar for the chosen algorithm code, and hides the previous
 * container until cancel or save brings it back. For codes 3, 4 and 5 it builds a glass-sphere GPU
 * filter on the GPUView and updates it live as the bar moves. Code 1 sends the bar's raw value to
 * the EffectListener's onProcess. Save reports the strength through the EffectListener, while
 * cancel goes to the FilterListener for codes 3 to 5 and to the EffectListener for code 1.
 * setEffectListener must be called before start when the code is 1, and before any save.
 */
package com.pd.util;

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
import com.pd.picedit.PicEffect;
import com.pd.util.filter.GPUImageFilterAlpha;

import jp.co.cyberagent.android.gpuimage.aa;
import jp.co.cyberagent.android.gpuimage.ac;
import jp.co.cyberagent.android.gpuimage.c;
import jp.co.cyberagent.android.gpuimage.e;
import jp.co.cyberagent.android.gpuimage.j;

public class effectadjust implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {

	// 用到的对象声明
	private ViewGroup vgcur;
	private ViewGroup vgpre;
	private TextView ttv;
	private View vchild;
	private SeekBar adjsb;
	private Activity cxt;
	private GPUView gv;
	private Bitmap editbmp;
	private PicUtil gcapp;
	private PicEffect.EffectListener pel;
	private int alghor_sel;

	private int filterflag = -1;

	private ac sharpfilter;
	private c brightfilter;
	private e cmpfilter;
	private aa huefilter;

	private GPUImageFilterAlpha gfa;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private j mFilter;
	private j gf;
	private PicEffect.FilterListener listen;

	public void setEffectListener(PicEffect.EffectListener el) {
		this.pel = el;
	}

	// 参数传递
	public void start(Activity cx, ViewGroup curVG, ViewGroup preVG,
			GPUView gv, Bitmap bimg, PicEffect.FilterListener listener, int alg_sel) {
		this.vgcur = curVG;
		this.gv = gv;
		this.editbmp = bimg;
		this.cxt = cx;
		this.vgpre = preVG;
		this.listen = listener;
		filterflag = -1;
		alghor_sel = alg_sel;
		// cx must be a LocalPicEditActivity, or this cast throws ClassCastException; the panel is
		// built at once through Init.
		gcapp=((LocalPicEditActivity) cxt).getApp();
		Init();
	}

	/*
	 * 初始化
	 */
	public void Init() {
		int curprogress = 0;
		vchild = cxt.getLayoutInflater().inflate(R.layout.adjustview, null);
		vgcur.addView(vchild);
		ImageButton adj_cal = (ImageButton) vchild
				.findViewById(R.id.adjust_cal);
		adj_cal.setOnClickListener(this);

		ImageButton adj_save = (ImageButton) vchild
				.findViewById(R.id.adjust_save);
		adj_save.setOnClickListener(this);

		ttv = (TextView) vchild.findViewById(R.id.seekbarrecord);

		adjsb = (SeekBar) vchild.findViewById(R.id.adjust_seekbar);

		int max = 100;
		// Any other code keeps progress 0 and max 100 and leaves the label unchanged.
		switch (alghor_sel) {
		case 1:
			curprogress = 30;
			max = 60;
			gcapp.setname(cxt.getString(R.string.pic_edit_filter_hdr));
			break;
		case 5:
			curprogress = 50;
			max = 100;
			gcapp.setname(cxt.getString(R.string.pic_edit_filter_spin));
			break;
		case 4:
			curprogress = 50;
			max = 100;
			gcapp.setname(cxt.getString(R.string.pic_edit_filter_star_b));
			break;
		case 3:
			curprogress = 50;
			max = 100;
			gcapp.setname(cxt.getString(R.string.pic_edit_filter_star_a));
			break;
		}
		adjsb.setProgress(curprogress);
		adjsb.setMax(max);

		// 初始化效果器

		if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
			int imageWidth = editbmp.getWidth();
			int imageHeight = editbmp.getHeight();

			// Code 5 maps to the small sphere, 3 to the very small one and 4 to the half sphere.
			if (alghor_sel == 5)
				mFilter = GPUImageFilterTools.createFilterForType(cxt,
						GPUImageFilterTools.FilterType.SMALL_GLASS_SPHERE,
						imageWidth, imageHeight, curprogress);
			if (alghor_sel == 3)
				mFilter = GPUImageFilterTools.createFilterForType(cxt,
						GPUImageFilterTools.FilterType.VERY_SMALL_GLASS_SPHERE,
						imageWidth, imageHeight, curprogress);
			if (alghor_sel == 4)
				mFilter = GPUImageFilterTools.createFilterForType(cxt,
						GPUImageFilterTools.FilterType.HALF_GLASS_SPHERE,
						imageWidth, imageHeight, curprogress);

			mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
			gv.setFilter(mFilter);
			// This first adjust gets the raw 50, but process(curprogress) below applies the mapped
			// (50 + 20) / 10 = 7.
			mFilterAdjuster.adjust(curprogress, 0);

		}
		else {
			// Codes other than 3 to 5 show the bitmap with no filter set here.
			gv.Initb();
			gv.setImage(editbmp);
		}

		gv.requestRender();

		adjsb.setOnSeekBarChangeListener(this);

		vgcur.setVisibility(View.VISIBLE);
		vgpre.setVisibility(View.INVISIBLE);
		// Runs after the listener is attached; for code 1 it sends the starting 30 to onProcess
		// right away.
		process(curprogress);

	}

	@Override
	public void onClick(View arg0) {
		// Taps are ignored while the shared layout is visible; getrl() must already have been set,
		// or this throws NullPointerException.
		if (gcapp.getrl().getVisibility() == View.VISIBLE) {
			return;
		}
		if (arg0.getId() == R.id.adjust_cal) {
			if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
				listen.onCancel();
			} else if (alghor_sel == 1) {
				pel.onCancel();
			}

		}
		// alghor_sel == 1 表示HDR

		if (arg0.getId() == R.id.adjust_save) {
			if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
				// Progress p becomes (int) ((p + 20) / 10), so 0 gives 2, 50 gives 7 and 100 gives
				// 12.
				double tmp = adjsb.getProgress() + 20;
				double x = tmp / 10;
				tmp = x;
				int percent = (int) tmp;
				if (percent < 1) {
					percent = 1;
				}
				pel.onSave(alghor_sel, percent);
				PicUtil.addCount(alghor_sel - 1);
			} else if (alghor_sel == 1) {
				// HDR saves the raw progress, from 0 to 60, raised to at least 1.
				int percent = adjsb.getProgress();
				if (percent < 1) {
					percent = 1;
				}
				pel.onSave(alghor_sel, percent);
				PicUtil.addCount(alghor_sel);
			}
		}
		// 恢复

		gcapp.setOpsel(-1);
		gcapp.setname(" ");
		vgcur.removeAllViews();
		vgcur.setVisibility(View.GONE);
		vgpre.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		// Only the sphere filters preview live; HDR waits for the finger to lift in
		// onStopTrackingTouch.
		if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
			double tmp = arg0.getProgress() + 20;
			double x = tmp / 10;
			tmp = x;
			int percent = (int) tmp;
			if (percent < 1) {
				percent = 1;
			}

			if (mFilterAdjuster != null) {
				mFilterAdjuster.adjust(percent, 0);
				gv.requestRender();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
		if (alghor_sel == 1) {
			int percent = arg0.getProgress();
			if (percent < 1) {
				percent = 1;
			}
			pel.onProcess(percent);
		}

	}

	/**
	 * Applies the same (percent + 20) / 10 mapping as save. HDR gets the unmapped percent, which
	 * is not raised to at least 1 on this path.
	 */
	public void process(int percent) {
		double tmp = percent + 20;
		double x = tmp / 10;
		tmp = x;
		int percent2shader = (int) tmp;

		if (alghor_sel == 1) {
			pel.onProcess(percent);
		}
		if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
			if (mFilterAdjuster != null) {
				mFilterAdjuster.adjust(percent2shader, 0);
				gv.requestRender();
			}
		}
	}

	/**
	 * Linear interpolation: progress 0 gives baseLine, and progress equal to bound gives range.
	 * For example baseLine 0.5, range 1.5, progress 50 and bound 100 give 1.0 * 50 / 100 + 0.5 =
	 * 1.0.
	 */
	public float getRange(float baseLine, float range, int progress, float bound) {
		return (range - baseLine) * 1.0f * progress / bound + baseLine;
	}
}
