package com.syvolin.mirrorlesscamera.widget.photodraweeview;

import android.view.View;

/**
 * Reports a tap anywhere on the view. PhotoPreviewItem uses it to forward taps.
 */
public interface OnViewTapListener {

    /**
     * Called when the user taps on the view.
     *
     * @param view - View the user tapped.
     * @param x    - x coordinate of the tap.
     * @param y    - y coordinate of the tap.
     */
    void onViewTap(View view, float x, float y);
}
