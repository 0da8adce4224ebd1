/*
 * A RelativeLayout that, when it receives a touch event, stops its parent from intercepting the
 * rest of the gesture and replays the event to every child.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class YRelativeLayout extends RelativeLayout {

    public YRelativeLayout(Context context) {
        super(context);
    }

    public YRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).dispatchTouchEvent(event);
        }
        // Returning true claims the gesture, so its later events keep arriving here.
        return true;
    }
}
