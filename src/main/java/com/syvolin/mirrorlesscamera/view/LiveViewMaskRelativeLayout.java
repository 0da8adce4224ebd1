/*
 * Applies the same 4:3 rule to a RelativeLayout: the height becomes exactly 0.75 of the offered
 * width, truncated to int, so 1000 wide gives 750.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LiveViewMaskRelativeLayout extends RelativeLayout {

	
	public LiveViewMaskRelativeLayout(Context context) {
		super(context);
	}
	
	public LiveViewMaskRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LiveViewMaskRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The incoming height spec is ignored entirely.
		int h = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.75f);

		//MUST CALL THIS
		super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
	}

}
