package com.syvolin.mirrorlesscamera.widget.photodraweeview;

/**
 * Notified whenever a photo's scale changes, with the focal point.
 */
public interface OnScaleChangeListener {

    /**
     * Called when the scale of a photo changes.
     *
     * @param scaleFactor - Scale factor.
     * @param focusX      - Focal X coordinate.
     * @param focusY      - Focal Y coordinate.
     */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
