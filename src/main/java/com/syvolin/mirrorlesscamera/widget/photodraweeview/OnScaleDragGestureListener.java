package com.syvolin.mirrorlesscamera.widget.photodraweeview;

/**
 * Gesture callbacks for dragging, pinch scaling, the end of a scale gesture and flings. The
 * zoomable photo view uses them to move and scale its image.
 */
public interface OnScaleDragGestureListener {

    /**
     * Called when the user drags.
     *
     * @param dx - Moved distance of x.
     * @param dy - Moved distance of y.
     */
    void onDrag(float dx, float dy);

    /**
     * Called during a scale gesture.
     *
     * @param scaleFactor - Scale factor.
     * @param focusX      - Focal X coordinate.
     * @param focusY      - Focal Y coordinate.
     */
    void onScale(float scaleFactor, float focusX, float focusY);

    /**
     * Called when a scale gesture ends.
     */
    void onScaleEnd();

    /**
     * Called on a fling.
     *
     * @param startX    - Start X coordinate.
     * @param startY    - Start Y coordinate.
     * @param velocityX - Velocity along the x axis.
     * @param velocityY - Velocity along the y axis.
     */
    void onFling(float startX, float startY, float velocityX, float velocityY);
}
