/*
 * Draws a progress ring inside the padded area: a faint full circle, an arc whose sweep is
 * progress / max of 360 degrees starting at the top, and optionally the whole percentage as text
 * in the centre. The setters store a value and invalidate; setProgress posts its redraw instead,
 * so it can be called from a background thread.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress view (the battery ring on the camera status screen): a faint full ring with an
 * arc over it for the progress, from the top, clockwise or counter-clockwise, and optionally the
 * percentage in the middle.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Translucent white (alpha 0x33) track that shows under the progress arc.
     */
    private int circleColor = 0x33FFFFFF;
    private int circleProgressColor = Color.WHITE;
    private int max = 100;
    private int progress;
    private boolean showTextPercent = true;
    private boolean clockwise = true;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShowTextPercent(boolean showTextPercent) {
        this.showTextPercent = showTextPercent;
        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        this.circleProgressColor = color;
        invalidate();
    }

    /**
     * Values are clamped to 0..max.
     */
    public synchronized void setProgress(int progress) {
        // Synchronized with getProgress so both threads see one value; postInvalidate may be
        // called from any thread, unlike invalidate.
        this.progress = Math.max(0, Math.min(max, progress));
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Side of the largest square that fits inside the padding; the ring is sized to that
        // square and centred in the padded area.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // The stroke is a twentieth of the size but at least 2 px, and the radius is pulled in by
        // half a stroke so the ring's outer edge touches the square; for size 200 that gives
        // stroke 10 and radius 95.
        float stroke = Math.max(2f, size / 20f);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f - stroke / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, radius, paint);

        // With max 100 and progress 25 the sweep is 90 degrees.
        float sweep = 360f * progress / max;
        paint.setColor(circleProgressColor);
        // Minus 90 degrees is the top of the ring; a negative sweep draws counter-clockwise, so 90
        // degrees ends at 3 o'clock clockwise or 9 o'clock otherwise.
        canvas.drawArc(oval, -90f, clockwise ? sweep : -sweep, false, paint);

        if (showTextPercent) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(size / 4f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Integer percentage, truncated toward zero; the baseline offset centres the text
            // vertically the same way the ring is centred.
            canvas.drawText(progress * 100 / max + "%", cx, cy - (fm.ascent + fm.descent) / 2f, paint);
        }
    }
}
