/*
 * Draws a pill-shaped button entirely in onDraw: a base-colour rounded bar, in state 1 a
 * translucent white bar clipped to progress / maxProgress of the width, and the current text
 * centred on top. The setters only store a value and invalidate, so onDraw always paints from the
 * latest fields. Taps go through performClick, which state 1 blocks, while state 2 disables the
 * view outright.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.syvolin.mirrorlesscamera.R;

/**
 * A button whose face is its label over a rounded bar. State 0 is a normal button, state 1 shows
 * the progress (progress / maxProgress of the width filled) and ignores taps, state 2 is a
 * finished, disabled face.
 */
public class ProgressButton extends View {
    /**
     * The values setState expects; onDraw and performClick compare against them.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DISABLED = 2;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int state = STATE_NORMAL;
    private CharSequence currentText = "";
    private float progress;
    private int maxProgress = 100;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int baseColor = ContextCompat.getColor(context, R.color.base_color);
        backgroundPaint.setColor(baseColor);
        // Translucent white (alpha 0x99) laid over the base colour, so the filled part reads as a
        // lighter band.
        progressPaint.setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Fifteen scaled pixels: the display's font-scale density times 15, so the label follows
        // the user's text size setting.
        textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 15);
        setClickable(true);
    }

    public void setState(int state) {
        this.state = state;
        // Only state 2 disables the view; state 1 stays enabled and relies on performClick to drop
        // taps.
        setEnabled(state != STATE_DISABLED);
        // A half-opaque background (0x80 of 0xFF) is the visual sign of the disabled state; other
        // states restore full opacity.
        backgroundPaint.setAlpha(state == STATE_DISABLED ? 0x80 : 0xFF);
        invalidate();
    }

    public void setCurrentText(CharSequence text) {
        currentText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCurrentText() {
        return currentText;
    }

    public void setProgress(float progress) {
        // Clamped to 0..maxProgress, so with the default maximum 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setMaxProgress(int maxProgress) {
        // Zero or negative falls back to 100, which keeps the division in onDraw away from zero.
        this.maxProgress = maxProgress > 0 ? maxProgress : 100;
        invalidate();
    }

    /** Text size in pixels. */
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    @Override
    public boolean performClick() {
        // A running download ignores taps.
        if (state == STATE_DOWNLOADING) {
            return false;
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height as corner radius makes both ends fully round.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        if (state == STATE_DOWNLOADING && progress > 0) {
            canvas.save();
            // Clipping rather than shortening the rect keeps the filled part the same rounded
            // shape as the background; for width 300, progress 40 and maximum 100 the clip ends at
            // 120 px.
            canvas.clipRect(0, 0, getWidth() * progress / maxProgress, getHeight());
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
            canvas.restore();
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean puts the middle of
        // the glyphs on the view's vertical centre.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(currentText.toString(), getWidth() / 2f, baseline, textPaint);
    }
}
