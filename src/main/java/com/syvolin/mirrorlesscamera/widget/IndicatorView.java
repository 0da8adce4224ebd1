package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Page dots under the share target pager; the same row of dots as PageIndicator.
 */
public class IndicatorView extends PageIndicator {

    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
