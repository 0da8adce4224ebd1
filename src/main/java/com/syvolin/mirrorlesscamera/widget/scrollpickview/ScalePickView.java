/*
 * Overlays a 2 by 20 dp yellow marker on a ScrollScaleView that fills the frame. Every listener,
 * value-list, current-value and typeface call goes straight to that ruler, so the marker sits on
 * the same horizontal centre where the ruler draws its current value.
 */
package com.syvolin.mirrorlesscamera.widget.scrollpickview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A ScrollScaleView with a fixed marker on its centre line: the value picker of the live view.
 */
public class ScalePickView extends FrameLayout {

    private ScrollScaleView scaleView;

    public ScalePickView(Context context) {
        this(context, null);
    }

    public ScalePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleView = new ScrollScaleView(context);
        // MATCH_PARENT both ways gives the ruler the frame's full width, so its centre line at
        // half that width lines up with the marker's CENTER_HORIZONTAL gravity.
        addView(scaleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        View marker = new View(context);
        marker.setBackgroundColor(Color.YELLOW);
        // The 2 dp by 20 dp size is converted to pixels for this screen's density and truncated to
        // whole pixels.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // The marker is added after the ruler so it draws on top. BOTTOM puts it against the
        // ruler's tick baseline, the view's bottom edge, where it stands taller than the 16 dp
        // tick of the centred value.
        addView(marker, new LayoutParams(width, height, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    public void setOnScrollListener(ScrollScaleView.ScrollScaleListener listener) {
        scaleView.setOnScrollListener(listener);
    }

    public void setRangeDataList(List<String> list) {
        scaleView.setRangeDataList(list);
    }

    public List<String> getRangeDataList() {
        return scaleView.getRangeDataList();
    }

    /**
     * Same rules as the ruler: a value missing from the list is ignored, and a programmatic change
     * is not passed to the scroll listener.
     */
    public void setCurrentValue(String value) {
        scaleView.setCurrentValue(value);
    }

    public String getCurrentValue() {
        return scaleView.getCurrentValue();
    }

    public void setTypeface(Typeface typeface) {
        scaleView.setTypeface(typeface);
    }
}
