/*
 * Builds a full-screen black overlay that holds a CropView and a cancel and OK bar, adds it to the
 * given container and registers with the host activity so the overlay is removed when the activity
 * is destroyed. of, scale and setListener configure the cropper, and start shows it. CropView
 * keeps the frame in bitmap pixels and maps it to view pixels only for drawing and touch tests. OK
 * reads the frame, removes the overlay and reports the rounded values times the scale; cancel
 * removes the overlay and reports onCancel.
 */
package com.pd.picedit.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.util.PicUtil;

/**
 * Interactive crop over the editor: shows the picture with a movable, resizable frame and reports
 * the chosen rectangle (left, top, width, height in bitmap pixels, times the scale) on OK.
 */
public class PicCropper implements MonitoredActivity.LifeCycleListener {

    public interface CropListener {
        /** The chosen rectangle: left and top edge, width and height. */
        void onSave(int left, int top, int width, int height);

        void onCancel();
    }

    private final Bitmap bitmap;
    private int scale = 1;
    private CropListener listener;
    private MonitoredActivity activity;
    private ViewGroup container;
    private View overlay;

    private PicCropper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static PicCropper of(Bitmap bitmap) {
        return new PicCropper(bitmap);
    }

    /** Factor from the given bitmap's pixels to the reported ones. */
    public PicCropper scale(int scale) {
        // Values below 1 become 1, so the reported rectangle is never shrunk or zeroed.
        this.scale = Math.max(1, scale);
        return this;
    }

    public PicCropper setListener(CropListener listener) {
        this.listener = listener;
        return this;
    }

    /** Puts the crop overlay over container. Does nothing while the editor's progress shows. */
    public PicCropper start(MonitoredActivity activity, ViewGroup container, PicUtil picUtil) {
        // Both early returns leave the cropper unregistered and its listener uncalled.
        if (bitmap == null || bitmap.isRecycled()) {
            return this;
        }
        if (picUtil != null && picUtil.getrl() != null && picUtil.getrl().getVisibility() == View.VISIBLE) {
            return this;
        }
        this.activity = activity;
        this.container = container;
        // Registering lets onActivityDestroyed remove the overlay; close unregisters again.
        activity.addLifeCycleListener(this);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // A clickable root takes the taps that miss its children, so they do not reach the editor
        // beneath.
        root.setClickable(true);
        final CropView cropView = new CropView(activity, bitmap);
        root.addView(cropView, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = button(activity, activity.getString(android.R.string.cancel));
        TextView ok = button(activity, activity.getString(android.R.string.ok));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the two buttons share the bar's width by
        // equal weight.
        bar.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(ok, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame is copied before close, and each value is rounded before scaling: left
                // 12.6 with scale 2 gives 13 * 2 = 26.
                RectF r = cropView.getCropRect();
                close();
                if (listener != null) {
                    listener.onSave(Math.round(r.left) * scale, Math.round(r.top) * scale,
                            Math.round(r.width()) * scale, Math.round(r.height()) * scale);
                }
            }
        });
        overlay = root;
        container.addView(root, new ViewGroup.LayoutParams(-1, -1));
        return this;
    }

    private static TextView button(Context ctx, String text) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        // 14 dp turned into pixels by the screen density, for example 42 px at density 3.
        int pad = (int) (14 * ctx.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    /**
     * A second call finds overlay null and only repeats the unregistering.
     */
    private void close() {
        if (container != null && overlay != null) {
            container.removeView(overlay);
        }
        overlay = null;
        if (activity != null) {
            activity.removeLifeCycleListener(this);
        }
    }

    @Override
    public void onActivityCreated(MonitoredActivity activity) {
    }

    @Override
    public void onActivityStarted(MonitoredActivity activity) {
    }

    @Override
    public void onActivityStopped(MonitoredActivity activity) {
    }

    @Override
    public void onActivityDestroyed(MonitoredActivity activity) {
        close();
    }

    /**
     * Draws the bitmap fitted in the view and a crop frame: drag inside to move it, near a corner
     * to resize it. The frame is kept in bitmap pixels.
     */
    private static class CropView extends View {
        /**
         * These name the current drag: none, moving the whole frame, or resizing it from one
         * corner.
         */
        private static final int NONE = 0, MOVE = 1, CORNER = 2;
        private final Bitmap bitmap;
        private final RectF crop;
        private final RectF shown = new RectF();
        private final Paint dim = new Paint();
        private final Paint frame = new Paint();
        private float fit = 1f;
        private float lastX, lastY;
        private int mode = NONE;
        /**
         * During a corner drag, these pick which vertical and which horizontal edge follow the
         * finger.
         */
        private boolean moveLeft, moveTop;

        CropView(Context ctx, Bitmap bitmap) {
            super(ctx);
            this.bitmap = bitmap;
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            // The first frame is inset by a tenth on each side: a 1000 by 800 bitmap starts at
            // (100, 80)-(900, 720).
            crop = new RectF(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
            dim.setColor(0x99000000);
            frame.setColor(Color.WHITE);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(2 * ctx.getResources().getDisplayMetrics().density);
        }

        RectF getCropRect() {
            return new RectF(crop);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            // The whole bitmap is fitted and centred: a 500 by 500 view and a 1000 by 800 bitmap
            // give fit = min(0.5, 0.625) = 0.5, a 500 by 400 picture shown at (0, 50)-(500, 450).
            fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            float dw = bitmap.getWidth() * fit, dh = bitmap.getHeight() * fit;
            shown.set((getWidth() - dw) / 2, (getHeight() - dh) / 2, (getWidth() + dw) / 2, (getHeight() + dh) / 2);
            canvas.drawBitmap(bitmap, null, shown, null);
            RectF c = toView(crop);
            // Four bands dim the shown picture above, below, left and right of the frame before
            // the frame is stroked.
            canvas.drawRect(shown.left, shown.top, shown.right, c.top, dim);
            canvas.drawRect(shown.left, c.bottom, shown.right, shown.bottom, dim);
            canvas.drawRect(shown.left, c.top, c.left, c.bottom, dim);
            canvas.drawRect(c.right, c.top, shown.right, c.bottom, dim);
            canvas.drawRect(c, frame);
        }

        private RectF toView(RectF r) {
            return new RectF(shown.left + r.left * fit, shown.top + r.top * fit,
                    shown.left + r.right * fit, shown.top + r.bottom * fit);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    RectF c = toView(crop);
                    // A touch within 32 dp of both a vertical and a horizontal frame edge grabs
                    // that corner. A touch elsewhere inside the frame moves it, and a touch
                    // outside does nothing until the finger lifts.
                    float slop = 32 * getResources().getDisplayMetrics().density;
                    boolean nearLeft = Math.abs(x - c.left) < slop, nearRight = Math.abs(x - c.right) < slop;
                    boolean nearTop = Math.abs(y - c.top) < slop, nearBottom = Math.abs(y - c.bottom) < slop;
                    if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                        mode = CORNER;
                        // When the frame is so small that both vertical edges are near, the left
                        // one wins; the top one wins in the same way.
                        moveLeft = nearLeft;
                        moveTop = nearTop;
                    } else if (c.contains(x, y)) {
                        mode = MOVE;
                    } else {
                        mode = NONE;
                    }
                    lastX = x;
                    lastY = y;
                    // The down event must be consumed for the move and up events that follow to
                    // arrive.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (fit <= 0) {
                        return true;
                    }
                    // Finger movement in view pixels becomes bitmap pixels, and the last position
                    // is updated on each event so deltas do not pile up: moving 10 px at fit 0.5
                    // shifts the frame by 20 bitmap pixels.
                    float dx = (x - lastX) / fit, dy = (y - lastY) / fit;
                    lastX = x;
                    lastY = y;
                    if (mode == MOVE) {
                        // The shift is clamped so the frame stays inside the bitmap: with left at
                        // 100, a shift of -150 becomes -100.
                        dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
                        dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
                        crop.offset(dx, dy);
                    } else if (mode == CORNER) {
                        // A resized frame keeps each side at least a tenth of the bitmap's shorter
                        // side (80 for 1000 by 800) and never goes past the bitmap's edges.
                        float min = Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.1f;
                        if (moveLeft) {
                            crop.left = Math.max(0, Math.min(crop.left + dx, crop.right - min));
                        } else {
                            crop.right = Math.min(bitmap.getWidth(), Math.max(crop.right + dx, crop.left + min));
                        }
                        if (moveTop) {
                            crop.top = Math.max(0, Math.min(crop.top + dy, crop.bottom - min));
                        } else {
                            crop.bottom = Math.min(bitmap.getHeight(), Math.max(crop.bottom + dy, crop.top + min));
                        }
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting or cancelling ends the drag, so a later move without a new down
                    // changes nothing.
                    mode = NONE;
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
