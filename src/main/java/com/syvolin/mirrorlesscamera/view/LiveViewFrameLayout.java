/*
 * Lays out its children in a 4:3 box: the height spec is always replaced with exactly 0.75 of the
 * offered width, so 1080 wide gives 810 high, whatever height the parent asked for.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LiveViewFrameLayout extends FrameLayout {

	
	public LiveViewFrameLayout(Context context) {
		super(context);
	}
	
	public LiveViewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LiveViewFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec)*0.75f), MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
