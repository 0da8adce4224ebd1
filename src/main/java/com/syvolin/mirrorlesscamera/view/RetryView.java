/*
 * A RelativeLayout that fills itself from the retry_view layout in every constructor. It then
 * exposes the icon, warning text and retry text children through getters, so callers can set their
 * content.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

/**
 * 重试遮罩
 */
public class RetryView extends RelativeLayout {

    public RetryView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public RetryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public RetryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * Inflates with this view as parent and attaches the result, so the layout's children become
     * direct content of this RelativeLayout.
     */
    private void inflateLayout(Context context) {
        inflate(context, R.layout.retry_view, this);
    }

    /**
     * Each getter runs findViewById on every call instead of caching, and returns null if the
     * layout has no view with that id.
     */
    public ImageView getIconImageView() {
        return (ImageView) findViewById(R.id.icon_iv);
    }

    public TextView getWarnTextView() {
        return (TextView) findViewById(R.id.warn_tv);
    }

    public TextView getRetryTextView() {
        return (TextView) findViewById(R.id.retry_tv);
    }
}
