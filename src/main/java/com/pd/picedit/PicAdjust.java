/*
 * Provides a full-screen editor for contrast, saturation, brightness and sharpness that also
 * serves as a replayable edit step. start inflates the layout into the given container, and init
 * builds the four GPUImage filters, with statsave holding one slider value per adjustment. Each
 * released drag stores the value, and getBitmap rebuilds a filter group from all four values and
 * renders the untouched source again. Saving hands the last render and this object to the
 * listener, so execute can later apply the same settings to another bitmap. Calls must run in the
 * order of, setListener, then start, before any click or execute.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pd.R;

import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

public class PicAdjust implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PicEditUnit{

    /**
     * Receives the outcome: onSave gets the last rendered bitmap with this object as the unit, and
     * onCancel fires after the view is removed.
     */
    public interface  AdjustListener{

        void onSave(Bitmap bitmap, PicEditUnit unit);

        void onCancel();

    }


    /**
     * Bitmap given to the constructor; init assigns it to bmpin, and rendering never modifies it.
     */
    private Bitmap sourceBitmap;
    private Bitmap bmpsmall;
    private Bitmap bmptmp;
    private ImageView imageView;
    private ImageView ivOk,ivCancel,ivImage;
    private Activity mActivity;
    private int state_press;
    private TextView tv_status;
    private SeekBar seekBar;
    /**
     * Latest slider progress, recorded on every change but applied only when tracking stops.
     */
    private int stat_data;
    /**
     * Selected control: 0 contrast, 1 saturation, 2 brightness, 3 sharpness, 4 cancel, 5 save.
     * Values 0 to 3 index statsave, and 0 to 5 select the button InitBtn highlights.
     */
    private int stat_sel;
    private String imgpath;
    private String tip;
    /**
     * Saved slider positions for indexes 0 to 3. 100 is neutral for the first three on a 0..200
     * bar, and 0 is neutral for sharpness on a 0..100 bar.
     */
    private int[] statsave;
    /**
     * bmpin is the fixed render source; bmpres is the latest rendered result and the one handed
     * out on save.
     */
    private Bitmap bmpin, bmpres;
    private GPUImage gimg;
    private GPUImageContrastFilter cmpfilter;
    private GPUImageSaturationFilter huefilter;
    private GPUImageBrightnessFilter brightfilter;
    private GPUImageSharpenFilter sharpfilter;
    private GPUImageFilterGroup filterGroup;
    private GPUImageColorMatrixFilter cmm;
    private List<GPUImageFilter> filterList;
    private ViewGroup mContentView;
    private View mView;
    private RelativeLayout rlProgress;
    private RecyclerView mRecyclerView;
    private ImageButton btn_light, btn_hue,btn_sharp, btn_cmp, btn_save,btn_cal;
    private PicEditProcessor processor;
    /**
     * Holds the latest processor result; onSuccess recycles the bitmap it replaces.
     */
    private Bitmap filtedBitmap;
    private int selectedPosition = -1;
    private PicEditUnit selectedUnit;
    private TextView startLabel, endLabel;
    private AdjustListener mListener;

    public PicAdjust(Bitmap bm) {
        this.sourceBitmap = bm;
    }

    @Override
    public Bitmap execute(Bitmap src) {
        // Requires start to have run, since the filters and the GPUImage used here are created in
        // init. The src is filtered with the current statsave values.
        return getBitmap(src);
    }

    public static PicAdjust of(Bitmap bm) {
        return new PicAdjust(bm);
    }

    public PicAdjust setListener(AdjustListener listener) {
        this.mListener = listener;
        return this;
    }

    public void start(Activity activity, ViewGroup contentView) {
        this.mActivity = activity;
        this.mContentView = contentView;
        mView = LayoutInflater.from(activity).inflate(R.layout.activity_adjust, null);
        // -1 is MATCH_PARENT for both dimensions, so the editor covers the container.
        contentView.addView(mView, new ViewGroup.LayoutParams(-1, -1));
        init();
        processor = PicEditProcessor.newInstance().init(processListener, false);
    }

    private void init(){
        imageView = (ImageView) mView.findViewById(R.id.adjust_iv);
        seekBar = (SeekBar) mView.findViewById(R.id.adjust_skb);
        seekBar.setOnSeekBarChangeListener(PicAdjust.this);
        // Starts the bar at its midpoint, the neutral position for the -100..100 adjustments.
        seekBar.setMax(200);
        seekBar.setProgress(100);

		statsave = new int[4];
		btn_hue = (ImageButton)mView.findViewById(R.id.adjust_hue);
		btn_light = (ImageButton)mView.findViewById(R.id.adjust_light);
		btn_sharp = (ImageButton)mView.findViewById(R.id.adjust_sharness);
		btn_cmp = (ImageButton)mView.findViewById(R.id.adjust_cmp);
        btn_save = (ImageButton)mView.findViewById(R.id.adjust_save);
		btn_cal = (ImageButton)mView.findViewById(R.id.adjust_cal);
		tv_status = (TextView)mView.findViewById(R.id.adjust_staus);
        startLabel = (TextView)mView.findViewById(R.id.adjust_tvs);
        endLabel = (TextView)mView.findViewById(R.id.adjust_tve);
		// The defaults map to neutral values through getRange: contrast 0.5 + 100*1.0/200 = 1.0,
		// saturation 0 + 100*2.0/200 = 1.0, brightness -0.1 + 100*0.2/200 = 0, sharpness 0.
		cmpfilter = new GPUImageContrastFilter();
		statsave[0] = 100;
		huefilter = new GPUImageSaturationFilter(1.0f);
		statsave[1] = 100;
		brightfilter = new GPUImageBrightnessFilter(0.0f);
		statsave[2] = 100;
		sharpfilter = new GPUImageSharpenFilter();
		statsave[3] = 0;
		cmm = new GPUImageColorMatrixFilter();

		// One GPUImage is reused for every render, including later execute calls.
		gimg = new GPUImage(PicAdjust.this.mActivity);
		setonclicklistener();
        bmpin = sourceBitmap;
        // Opens on brightness, matching the label set next and the button highlighted by
        // InitBtn(2).
        stat_sel = 2;
        filterList = new LinkedList<>();
		tip = mActivity.getString(R.string.adj_light);
		tv_status.setText(tip + (statsave[2] - 100));
        // Initial render at neutral settings, so the view shows a filtered copy rather than the
        // source bitmap itself.
        bmpres = getBitmap(bmpin);
        bmptmp = bmpres;
        if(bmpres!=null)
        {
            imageView.setImageBitmap(bmpres);
        }
        startLabel.setText("-100");
        endLabel.setText("100");
        seekBar.setMax(200);
        InitBtn(2);
    }

    Bitmap getBitmap(Bitmap _bmp) {
        // Each call reads all four saved values, so one render reflects every adjustment, not just
        // the one being dragged.
        cmpfilter.setContrast(getRange(0.5f, 1.5f, statsave[0], 200));
        huefilter.setSaturation(getRange(0.0f, 2.0f, statsave[1], 200));
        brightfilter.setBrightness(getRange(-0.1f, 0.1f, statsave[2], 200));
        sharpfilter.setSharpness(getRange(0.0f, 0.3f, statsave[3], 100));
        filterList.clear();
        filterList.add(cmpfilter);
        filterList.add(huefilter);
        filterList.add(brightfilter);
        filterList.add(sharpfilter);
        // A new group is built on each call from the same filter objects, applied in the order
        // contrast, saturation, brightness, sharpness.
        filterGroup = new GPUImageFilterGroup(filterList);
        gimg.setFilter(filterGroup);
        // Renders offscreen and returns a new bitmap; _bmp itself is not altered.
        return gimg.getBitmapWithFilterApplied(_bmp);
    }

    @Override
	public void onClick(View view) {
		adjust_click(view);
		
	}

    public void cancel(){
        // Removes the view before notifying, and needs a listener set through setListener.
        this.mContentView.removeView(mView);
        this.mListener.onCancel();
    }

    
    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener() {
        @Override
        public void onStartProcess() {
            PicAdjust.this.showProgress();
        }

        @Override
        public void onSuccess(Bitmap result) {
            PicAdjust.this.hideProgress();
            // Skips a null or identical result, so the bitmap in use is never recycled; otherwise
            // the previous bitmap is recycled after the swap.
            if (result != null && result != filtedBitmap){
                Bitmap tmp = filtedBitmap;
                filtedBitmap = result;
                if (tmp != null)
                    tmp.recycle();
            }

            refreshImageView();
        }

        @Override
        public void onFail() {
            PicAdjust.this.hideProgress();
        }

        @Override
        public void doNothing() {

        }
    };

    public void setonclicklistener() {
		btn_light.setOnClickListener(this);
		btn_hue.setOnClickListener(this);
		btn_sharp.setOnClickListener(this);
		btn_cmp.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_cal.setOnClickListener(this);
	}
    /**
     * Resets all six buttons to their unselected images, then marks the one for index; an index
     * outside 0..5 leaves every button unselected.
     */
    public void InitBtn(int index) {
        btn_light.setBackgroundResource(R.drawable.btn_light_pre);
        btn_hue.setBackgroundResource(R.drawable.btn_hue_pre);
        btn_sharp.setBackgroundResource(R.drawable.btn_sharp_pre);
        btn_cmp.setBackgroundResource(R.drawable.contrast_pre);
        btn_save.setBackgroundResource(R.drawable.btn_save_pre);
        btn_cal.setBackgroundResource(R.drawable.btn_can_pre);

        switch (index) {
            case 0: {
                btn_cmp.setBackgroundResource(R.drawable.btn_contrast);
                break;
            }
            case 1: {
                btn_hue.setBackgroundResource(R.drawable.btn_hue);
                break;
            }
            case 2: {
                btn_light.setBackgroundResource(R.drawable.btn_light);
                break;
            }
            case 3: {
                btn_sharp.setBackgroundResource(R.drawable.btn_sharp);
                break;
            }
            case 4: {
                btn_cal.setBackgroundResource(R.drawable.btn_can);
                break;
            }
            case 5: {
                btn_save.setBackgroundResource(R.drawable.btn_save);
                break;
            }
        }
    }
	public void adjust_click(View view) {
		state_press = view.getId();
		if(state_press == R.id.adjust_cmp) {
			stat_sel = 0;
			int v = statsave[0];
            // setMax runs before SetSeekBarPos so that a saved value above the previous max is not
            // clamped. For example, a saved contrast of 150 survives switching back from
            // sharpness, whose max is 100.
            seekBar.setMax(200);
			SetSeekBarPos(0);
			tip = mActivity.getString(R.string.adj_cmp);
			tv_status.setText(tip + (statsave[0] - 100));
            startLabel.setText("-100");
            endLabel.setText("100");
        }
        else if(state_press == R.id.adjust_hue) {
			stat_sel = 1;
            seekBar.setMax(200);
			SetSeekBarPos(1);
			tip = mActivity.getString(R.string.adj_hue);
			tv_status.setText(tip + (statsave[1] - 100));
            startLabel.setText("-100");
            endLabel.setText("100");
        } else if(state_press == R.id.adjust_light) {
			stat_sel = 2;
            seekBar.setMax(200);
			SetSeekBarPos(2);
			tip = mActivity.getString(R.string.adj_light);
			tv_status.setText(tip + (statsave[2] - 100));
            startLabel.setText("-100");
            endLabel.setText("100");
        }
        else if(state_press == R.id.adjust_sharness) {
			stat_sel = 3;
            // Sharpness has a 0..100 range with no offset, so its label shows the stored value
            // directly.
            seekBar.setMax(100);
			SetSeekBarPos(3);
			tip = mActivity.getString(R.string.adj_sharp);
			tv_status.setText(tip + statsave[3]);
            startLabel.setText("0");
            endLabel.setText("100");
        }
        else if(state_press == R.id.adjust_cal){
			stat_sel = 4;
            cancel();
        }
        else if(state_press == R.id.adjust_save) {
            stat_sel = 5;
            // Hands over the bitmap from the last released drag rather than rendering again.
            mListener.onSave(bmpres, this);
            mContentView.removeView(mView);
        }
        // Runs for every id, including cancel and save, so the matching button is highlighted.
        InitBtn(stat_sel);
    }
    public void SetSeekBarPos(int index) {
        int s = statsave[index];
        // When the progress actually changes, onProgressChanged also copies the saved value into
        // stat_data.
        seekBar.setProgress(s);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only records the value; rendering waits for onStopTrackingTouch, so a drag does not
		// re-render at each step.
		stat_data = progress;
	}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // sharpness is shown as 0..100, the other adjustments as -100..100
        if (stat_sel == 3)
            tv_status.setText(tip + stat_data);
        else
            tv_status.setText(tip + (stat_data - 100));
        // Stored under the selected control, so switching back later restores this position.
        statsave[stat_sel] = stat_data;
        int v = stat_data;
        // Renders from bmpin every time, so adjustments replace earlier results rather than
        // stacking on them.
        bmpres = getBitmap(bmpin);
        if (bmpres != null) {
            imageView.setImageBitmap(bmpres);
        }
    }

    private void refreshImageView(){
    }

	// maps curr in [0, mxc] linearly onto [mi, mx]
	float getRange(float mi, float mx, int curr, float mxc) {
		// Example: saturation at progress 150 gives 0 + 150*2.0/200 = 1.5; sharpness at 50 with
		// mxc 100 gives 0 + 50*0.3/100 = 0.15.
		return mi + curr * 1.0f * (mx - mi) / mxc;
	}
}
