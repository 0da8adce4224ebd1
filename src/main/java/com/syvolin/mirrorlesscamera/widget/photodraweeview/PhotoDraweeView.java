/*
 * Adds zoom and pan to a Fresco drawee by keeping one Matrix that onDraw concatenates before
 * Fresco draws, so every gesture only edits that matrix. Touches go through a ScaleGestureDetector
 * for pinch, a hand-written drag and velocity tracker for pan and fling, and a GestureDetector for
 * tap and double tap, in that order. getDisplayRect rebuilds the fit-centred image rectangle from
 * the size given to update and maps it through the matrix, and checkMatrixAndInvalidate uses that
 * rectangle to pull the image back inside the view after each change. Animated zooms and flings
 * are Runnables that re-post themselves each frame and edit the same matrix.
 */
package com.syvolin.mirrorlesscamera.widget.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Zoomable Fresco SimpleDraweeView: pinch and double tap scale the image, one finger drags it
 * when zoomed, a fling keeps it moving, and a tap reports to OnViewTapListener. The image is
 * drawn through a matrix on top of Fresco's own fit-center drawing; update(width, height) gives
 * the loaded image's size and resets the zoom. While the view is disabled it takes no gestures.
 * When the image sits at an edge a drag goes to the parent, so a ViewPager can still swipe.
 */
public class PhotoDraweeView extends SimpleDraweeView implements OnScaleDragGestureListener {

    /**
     * Scales are relative to the fit-centred size, so 1 shows the whole image fitted.
     */
    private static final float DEFAULT_MIN_SCALE = 1.0f;
    private static final float DEFAULT_MID_SCALE = 1.75f;
    private static final float DEFAULT_MAX_SCALE = 3.0f;
    private static final long ZOOM_DURATION = 200L;

    /**
     * Zoom and pan on top of Fresco's fit-centre drawing; identity means no zoom. Gestures, zoom
     * animations and flings all change this one matrix.
     */
    private final Matrix matrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final Interpolator zoomInterpolator = new AccelerateDecelerateInterpolator();

    private float minScale = DEFAULT_MIN_SCALE;
    private float midScale = DEFAULT_MID_SCALE;
    private float maxScale = DEFAULT_MAX_SCALE;

    /**
     * Stay -1 until update is called; while either is not positive getDisplayRect returns null,
     * which turns off clamping, flings and the edge checks.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;

    private OnViewTapListener viewTapListener;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private VelocityTracker velocityTracker;
    private float touchSlop;
    private float minFlingVelocity;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Id of the finger whose motion drives the drag; -1 between gestures.
     */
    private int activePointerId = -1;
    private boolean dragging;
    private FlingRunnable flingRunnable;

    public PhotoDraweeView(Context context) {
        super(context);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Movement shorter than the touch slop is not a drag, and a release slower than the
        // minimum fling velocity does not start a fling.
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A NaN or infinite factor would leave the matrix unusable for every later step,
                // so such a frame is skipped.
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                PhotoDraweeView.this.onScale(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                PhotoDraweeView.this.onScaleEnd();
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target;
                // Below the middle step go to it, below the maximum go to it, else back to the
                // minimum; from scale 1 with the defaults successive double taps give 1.75, then
                // 3, then 1.
                if (scale < midScale) {
                    target = midScale;
                } else if (scale < maxScale) {
                    target = maxScale;
                } else {
                    target = minScale;
                }
                setScale(target, e.getX(), e.getY(), true);
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.viewTapListener = listener;
    }

    /**
     * The double-tap middle step is kept between the minimum and the new maximum.
     */
    public void setMaximumScale(float maximumScale) {
        // A maximum not above the minimum is refused. The middle step moves to the midpoint only
        // if it is no longer below the new maximum: with minimum 1 and middle 1.75, a maximum of
        // 1.5 sets the middle to 1.25.
        if (maximumScale <= minScale) {
            throw new IllegalArgumentException("Maximum scale must be greater than minimum scale");
        }
        maxScale = maximumScale;
        if (midScale >= maxScale) {
            midScale = (minScale + maxScale) / 2f;
        }
    }

    /**
     * Size of the image now shown; resets the zoom to fit.
     */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        imageWidth = imageInfoWidth;
        imageHeight = imageInfoHeight;
        // Drops any zoom, pan and running fling, since they were set up for the previous image.
        resetMatrix();
    }

    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float skewY = values[Matrix.MSKEW_Y];
        // Length of the matrix's first column, which is the scale even under rotation; with no
        // rotation it is just MSCALE_X, so a matrix scaled by 2 gives 2.
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        // Targets outside min..max are ignored with no change at all.
        if (scale < minScale || scale > maxScale) {
            return;
        }
        if (animate) {
            post(new ZoomRunnable(getScale(), scale, focalX, focalY));
        } else {
            // setScale replaces the whole matrix, dropping any pan, before the clamp re-centres
            // the image.
            matrix.setScale(scale, scale, focalX, focalY);
            checkMatrixAndInvalidate();
        }
    }

    /**
     * The image's rectangle in view coordinates under the current zoom, or null before update.
     */
    public RectF getDisplayRect() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (viewWidth <= 0 || viewHeight <= 0) {
            return null;
        }
        // Recreates the fit-centre placement: for a 1080 by 1920 content area and a 4000 by 3000
        // image, fit is 0.27, the rect is 1080 by 810 and its top sits 555 px below the top
        // padding; mapRect then applies zoom and pan.
        float fit = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        float width = imageWidth * fit;
        float height = imageHeight * fit;
        float left = getPaddingLeft() + (viewWidth - width) / 2f;
        float top = getPaddingTop() + (viewHeight - height) / 2f;
        displayRect.set(left, top, left + width, top + height);
        matrix.mapRect(displayRect);
        // The same RectF is filled and returned on each call, so a caller that keeps it sees it
        // change on the next call.
        return displayRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The matrix applies only around Fresco's drawing and the canvas is restored after it.
        int saveCount = canvas.save();
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The content area changed, so the image is re-clamped and re-centred for the new size.
        checkMatrixAndInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the fling so its runnable does not keep posting itself after detach.
        cancelFling();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled view gets only the default View handling and no zoom or pan.
            return super.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (parent != null) {
                    // Claims the whole gesture from the parent at its start; onDrag hands it back
                    // when the image is at an edge.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                cancelFling();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A pinch that left the image below the minimum animates back to the minimum
                // around the image's centre on release.
                if (getScale() < minScale) {
                    RectF rect = getDisplayRect();
                    if (rect != null) {
                        post(new ZoomRunnable(getScale(), minScale, rect.centerX(), rect.centerY()));
                    }
                }
                break;
            default:
                break;
        }
        // The scale detector runs before the drag tracker so isInProgress is current when onDrag
        // checks it. Returning true keeps the rest of the gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        trackDrag(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * One-finger drag and fling tracking; turns motion into onDrag and onFling calls.
     */
    private void trackDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                // A fresh tracker per gesture; it is recycled on UP or CANCEL.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    index = 0;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                if (!dragging) {
                    // Until the slop is passed lastTouch stays at the down point, so the distance
                    // is measured from there and the first drag step carries the whole travel so
                    // far.
                    dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }
                if (dragging) {
                    onDrag(dx, dy);
                    lastTouchX = x;
                    lastTouchY = y;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                }
                break;
            }
            // When the tracking finger lifts, tracking moves to the other of the first two fingers
            // and its position becomes the reference, so the image does not jump by the gap
            // between them.
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    int newIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastTouchX = event.getX(newIndex);
                    lastTouchY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    velocityTracker.addMovement(event);
                    // Velocity in pixels per second. It is negated for onFling because the
                    // scroller works in offsets that grow as the image moves opposite the finger.
                    velocityTracker.computeCurrentVelocity(1000);
                    float vX = velocityTracker.getXVelocity();
                    float vY = velocityTracker.getYVelocity();
                    // Either axis alone reaching the minimum fling velocity is enough.
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                        onFling(lastTouchX, lastTouchY, -vX, -vY);
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Also reached from UP by the fall-through, so the tracker is recycled after every
                // gesture.
                activePointerId = -1;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDrag(float dx, float dy) {
        // During a pinch both fingers move, so drag steps are ignored until it ends.
        if (scaleDetector.isInProgress()) {
            return;
        }
        matrix.postTranslate(dx, dy);
        checkMatrixAndInvalidate();
        // At an edge of the image (or when it fits the view) the parent may take the drag.
        ViewParent parent = getParent();
        if (parent == null) {
            return;
        }
        RectF rect = getDisplayRect();
        // The parent may take over when nothing is loaded, at or below the minimum zoom, or when a
        // rightward drag of at least 1 px finds the image's left edge at the content edge, or a
        // leftward one its right edge, within half a pixel; otherwise the view keeps the gesture.
        boolean atEdge = rect == null || getScale() <= minScale
                || (dx >= 1f && rect.left >= getPaddingLeft() - 0.5f)
                || (dx <= -1f && rect.right <= getWidth() - getPaddingRight() + 0.5f);
        parent.requestDisallowInterceptTouchEvent(!atEdge);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Grows only while below the maximum and shrinks only while above half the minimum, so a
        // pinch may overshoot below the minimum down to 0.5 with the defaults, which onScaleEnd
        // then animates back. One step that starts just inside a limit can still pass it.
        if ((scale < maxScale || scaleFactor < 1f) && (scale > minScale / 2f || scaleFactor > 1f)) {
            matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkMatrixAndInvalidate();
        }
    }

    @Override
    public void onScaleEnd() {
        float scale = getScale();
        // After a pinch the scale is animated back into min..max around the image's centre.
        if (scale < minScale) {
            RectF rect = getDisplayRect();
            if (rect != null) {
                post(new ZoomRunnable(scale, minScale, rect.centerX(), rect.centerY()));
            }
        } else if (scale > maxScale) {
            RectF rect = getDisplayRect();
            if (rect != null) {
                post(new ZoomRunnable(scale, maxScale, rect.centerX(), rect.centerY()));
            }
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        // Any running fling is stopped before the new one starts.
        cancelFling();
        flingRunnable = new FlingRunnable();
        flingRunnable.fling(rect, (int) velocityX, (int) velocityY);
        post(flingRunnable);
    }

    private void onTap(float x, float y) {
        if (viewTapListener != null) {
            viewTapListener.onViewTap(this, x, y);
        }
    }

    private void cancelFling() {
        if (flingRunnable != null) {
            flingRunnable.cancel();
            removeCallbacks(flingRunnable);
            flingRunnable = null;
        }
    }

    /**
     * An identity matrix shows the image exactly as Fresco fits it.
     */
    private void resetMatrix() {
        cancelFling();
        matrix.reset();
        invalidate();
    }

    /**
     * Keeps the image inside the view: centred along an axis where it is smaller than the view,
     * else with no gap at either edge.
     */
    private void checkMatrixAndInvalidate() {
        // Runs after each matrix change. With content height 1000 and an image 600 high at top
        // 300, deltaY is 0 + 200 - 300 = -100, which centres it; an image taller than the view
        // with its top at 50 is moved up by 50 to close the gap.
        RectF rect = getDisplayRect();
        if (rect != null) {
            float viewLeft = getPaddingLeft();
            float viewTop = getPaddingTop();
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float deltaX = 0;
            float deltaY = 0;
            if (rect.height() <= viewHeight) {
                deltaY = viewTop + (viewHeight - rect.height()) / 2f - rect.top;
            } else if (rect.top > viewTop) {
                deltaY = viewTop - rect.top;
            } else if (rect.bottom < viewTop + viewHeight) {
                deltaY = viewTop + viewHeight - rect.bottom;
            }
            if (rect.width() <= viewWidth) {
                deltaX = viewLeft + (viewWidth - rect.width()) / 2f - rect.left;
            } else if (rect.left > viewLeft) {
                deltaX = viewLeft - rect.left;
            } else if (rect.right < viewLeft + viewWidth) {
                deltaX = viewLeft + viewWidth - rect.right;
            }
            matrix.postTranslate(deltaX, deltaY);
        }
        invalidate();
    }

    private class ZoomRunnable implements Runnable {
        private final float focalX;
        private final float focalY;
        private final long startTime;
        private final float zoomStart;
        private final float zoomEnd;

        ZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
            this.focalX = focalX;
            this.focalY = focalY;
            this.startTime = System.currentTimeMillis();
            this.zoomStart = currentZoom;
            this.zoomEnd = targetZoom;
        }

        @Override
        public void run() {
            // The fraction comes from wall-clock time rather than frame count, so the zoom takes
            // about 200 ms however often frames run; the eased fraction picks the scale between
            // start and end.
            float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
            t = zoomInterpolator.getInterpolation(t);
            float scale = zoomStart + t * (zoomEnd - zoomStart);
            // postScale multiplies the current scale, so the ratio to it is applied: zooming from
            // 1 to 3, at the halfway point with the scale now 1.5, the step is 2 / 1.5, about
            // 1.33.
            float deltaScale = scale / getScale();
            matrix.postScale(deltaScale, deltaScale, focalX, focalY);
            checkMatrixAndInvalidate();
            // Re-posted each frame until the eased fraction reaches 1 at the end of the duration.
            if (t < 1f) {
                postOnAnimation(this);
            }
        }
    }

    private class FlingRunnable implements Runnable {
        private final OverScroller scroller = new OverScroller(getContext());
        private int currentX;
        private int currentY;

        void fling(RectF rect, int velocityX, int velocityY) {
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // The scroller works in offsets: how far the image's left and top lie before the
            // view's origin, which grow as the image moves left or up.
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int minX, maxX, minY, maxY;
            // The range along an overflowing axis is 0 to the overflow; an axis where the image
            // fits gets a zero-width range, so the fling moves only along axes that overflow.
            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                minX = maxX = startX;
            }
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }
            currentX = startX;
            currentY = startY;
            if (startX != maxX || startY != maxY) {
                scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            }
        }

        void cancel() {
            // Once finished, the next run returns at once and stops re-posting.
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (scroller.isFinished()) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                // A larger offset means the image moved further left or up, so the matrix shifts
                // by the old offset minus the new one; checkMatrixAndInvalidate still clamps every
                // step.
                matrix.postTranslate(currentX - newX, currentY - newY);
                checkMatrixAndInvalidate();
                currentX = newX;
                currentY = newY;
                // Keeps posting itself each frame while the scroller still reports movement.
                postOnAnimation(this);
            }
        }
    }
}
