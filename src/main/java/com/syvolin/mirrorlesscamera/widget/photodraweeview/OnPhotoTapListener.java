package com.syvolin.mirrorlesscamera.widget.photodraweeview;

import android.view.View;

/**
 * Reports a tap on the photo itself, with its coordinates.
 */
public interface OnPhotoTapListener {

    /**
     * Called when the user taps on a photo.
     *
     * @param view - View the user tapped.
     * @param x    - x coordinate of the tap.
     * @param y    - y coordinate of the tap.
     */
    void onPhotoTap(View view, float x, float y);
}
