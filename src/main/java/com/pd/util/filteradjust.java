/*
 * Shows an adjust panel whose 0 to 100 seek bar drives the strength of a filter previewed on a
 * GPUView over the bitmap being edited. start stores the views, bitmap, listener and filter, then
 * calls Init. Init inflates the panel into vgcur, hides vgpre and sets the filter to full
 * strength. Moving the bar re-adjusts and re-renders the preview. Cancel or save notifies the
 * PicFilter listener, clears the app selection and swaps the panels back.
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
import com.pd.picedit.PicFilter;

import jp.co.cyberagent.android.gpuimage.j;

public class filteradjust implements android.view.View.OnClickListener,SeekBar.OnSeekBarChangeListener {
	private Activity cxt;
	private ViewGroup vgcur;
	private ViewGroup vgpre;
	private int alghor_sel;
	private View vchild;
	private PicFilter.FilterListener listen;
	private int filterflag = -1;
	private j mFilter;
	private SeekBar adjsb;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private Bitmap editbmp;
	private TextView ttv;
	private PicUtil gcapp;
	
	private GPUView gpuView;
	
	public void start(Activity act,ViewGroup cur,ViewGroup pre,GPUView view,Bitmap bmp,
			PicFilter.FilterListener listen,j f){
		vgcur = cur;
		gpuView = view;
		editbmp = bmp;
		cxt = act;
		vgpre = pre;
		this.listen = listen;
		filterflag = -1;
		mFilter = f;
		// The Activity must be a LocalPicEditActivity; otherwise this cast throws
		// ClassCastException.
		gcapp = ((LocalPicEditActivity)act).getApp();
		Init();
	}
	public void Init(){
	vchild = cxt.getLayoutInflater().inflate(R.layout.adjustview, null);	
	vgcur.addView(vchild);
	((ImageButton)vchild.findViewById(R.id.adjust_cal)).setOnClickListener(this);
	((ImageButton)vchild.findViewById(R.id.adjust_save)).setOnClickListener(this);
	ttv = (TextView) vchild.findViewById(R.id.seekbarrecord);
	adjsb = (SeekBar)vchild.findViewById(R.id.adjust_seekbar);

	adjsb.setProgress(100);
	adjsb.setMax(100);

		mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
		gpuView.setFilter(mFilter);  
		gpuView.setImage(editbmp);
		mFilterAdjuster.adjust(100, 0);  
		ttv.setText("100");
	// The listener is attached only after the initial progress is set, so setup does not trigger
	// onProgressChanged; the adjust call above applies the starting value instead.
	adjsb.setOnSeekBarChangeListener(this);
	vgcur.setVisibility(View.VISIBLE);
	vgpre.setVisibility(View.INVISIBLE);
  
	}

	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.adjust_cal){	
				// Cancel restores full strength before notifying the listener.
				mFilterAdjuster.adjust(100, 0);  
	 
			listen.onCancel();
		}
		
	    if(id == R.id.adjust_save){
		listen.onSave(gpuView.getbmp(editbmp),0);
	    }
	    
	    // Runs after either button: resets the selection and name, then removes the panel and
	    // shows the previous one.
	    gcapp.setOpsel(-1);
	    gcapp.setname(" ");
	    
		vgcur.removeAllViews();	
		vgcur.setVisibility(View.GONE);
		vgpre.setVisibility(View.VISIBLE);

	}
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

		if (mFilterAdjuster != null) {
			mFilterAdjuster.adjust(progress, 0);
			gpuView.requestRender();
			ttv.setText(" "+progress+" ");
		}
		
	}

	public void onStartTrackingTouch(SeekBar sb) {
		
	}

	public void onStopTrackingTouch(SeekBar sb) {
		
	}
	
	
	/**
	 * Maps progress linearly onto min..max; for example, min 0, max 2, progress 50 and storage 100
	 * give 1.0.
	 */
	public float getRange(float min, float max, int progress, float storage) {
        return min + (max - min) * 1.0f * progress / storage;
    }
}
