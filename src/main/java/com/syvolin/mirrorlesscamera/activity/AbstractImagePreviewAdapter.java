/*
 * Base pager adapter whose subclasses must accept a tap listener for the preview and a position to
 * set.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.support.v4.view.PagerAdapter;

import com.syvolin.mirrorlesscamera.widget.TapListener;

public abstract class AbstractImagePreviewAdapter extends PagerAdapter {
    /**
     * set image preview listener
     */
    public abstract void setPreviewListener(TapListener previewListener);

    public abstract void setPosition(int position);
}
