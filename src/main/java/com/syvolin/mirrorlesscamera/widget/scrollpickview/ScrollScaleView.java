/*
 * Draws the values as evenly spaced labels with ticks along the bottom edge, all moved by one
 * pixel offset where value i is centred at i × itemWidth. Touch events drag that offset between 0
 * and maxOffset. On release, the offset either goes to the Scroller as a fling or goes straight to
 * settle. computeScroll copies each scroller position back and calls settle when the scroller
 * stops. settle glides to the nearest value's exact offset, and on the pass that lands there it
 * makes that index current and reports it if a touch began the movement.
 */
package com.syvolin.mirrorlesscamera.widget.scrollpickview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal ruler of text values. The value under the centre line is the current one; a drag or
 * fling moves the ruler, it settles on the nearest value, and a value chosen by the user is
 * reported to the listener.
 */
public class ScrollScaleView extends View {

    public interface ScrollScaleListener {
        void onScrolled(String value);
    }

    private final List<String> dataList = new ArrayList<>();
    /**
     * The index taken as current. It changes only through moveTo and a settle that lands, so
     * during a drag it can differ from the label drawn as selected, which follows nearestIndex.
     */
    private int currentIndex;
    /**
     * Pixels the ruler has moved left from value 0. For example, with itemWidth at 56 px an offset
     * of 112 centres index 2.
     */
    private float scrollOffset;
    private float itemWidth;
    private float tickHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * X of the previous touch event, so each ACTION_MOVE applies only the change since the last
     * one.
     */
    private float lastX;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /** True from a touch until the ruler comes to rest, so only user moves are reported. */
    private boolean userScrolling;
    private ScrollScaleListener listener;

    public ScrollScaleView(Context context) {
        this(context, null);
    }

    public ScrollScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Spacing between neighbouring values and the base tick length, both in pixels for this
        // screen's density; every offset below is derived from itemWidth.
        itemWidth = dp(56);
        tickHeight = dp(8);
        textPaint.setColor(0x99FFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        selectedPaint.setColor(Color.WHITE);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        tickPaint.setColor(0x99FFFFFF);
        tickPaint.setStrokeWidth(dp(1));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnScrollListener(ScrollScaleListener listener) {
        this.listener = listener;
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        selectedPaint.setTypeface(typeface);
        invalidate();
    }

    /**
     * Replaces the values. The current value stays selected when the new list holds it.
     */
    public void setRangeDataList(List<String> list) {
        // Read before the clear, because getCurrentValue looks up dataList at currentIndex.
        String current = getCurrentValue();
        dataList.clear();
        if (list != null) {
            // Elements are copied through String.valueOf, so a null element becomes the text
            // "null" and dataList itself never holds null.
            for (Object value : list) {
                dataList.add(String.valueOf(value));
            }
        }
        int index = current == null ? -1 : dataList.indexOf(current);
        // When the old value is gone, the old index is kept but clamped to the new last index. For
        // example, index 5 into a 3-item list gives 2. An empty list gives 0, for which
        // getCurrentValue returns null.
        moveTo(index >= 0 ? index : Math.min(currentIndex, Math.max(0, dataList.size() - 1)));
    }

    /**
     * This is the view's own backing list, so editing it skips setRangeDataList: neither the
     * selection nor the offset is adjusted.
     */
    public List<String> getRangeDataList() {
        return dataList;
    }

    /**
     * Moves the ruler to the value without reporting it. A value not in the list is ignored.
     */
    public void setCurrentValue(String value) {
        // dataList never holds null, so a null value finds no index and is ignored as well.
        int index = dataList.indexOf(value);
        if (index >= 0) {
            moveTo(index);
        }
    }

    public String getCurrentValue() {
        if (currentIndex < 0 || currentIndex >= dataList.size()) {
            return null;
        }
        return dataList.get(currentIndex);
    }

    /**
     * Jumps without animation. Stopping a running fling or glide first keeps computeScroll from
     * overwriting the new offset, and clearing userScrolling keeps a later settle from reporting
     * this move.
     */
    private void moveTo(int index) {
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        userScrolling = false;
        currentIndex = index;
        scrollOffset = index * itemWidth;
        invalidate();
    }

    private float maxOffset() {
        // Offset of the last value. It is 0 for an empty or one-item list, so the ruler cannot
        // move then.
        return Math.max(0, (dataList.size() - 1) * itemWidth);
    }

    private int nearestIndex() {
        if (dataList.isEmpty()) {
            return 0;
        }
        // Rounds to the closest slot and clamps it to the list. For example, offset 90 with
        // itemWidth 56 gives 1.61, which rounds to index 2.
        int index = Math.round(scrollOffset / itemWidth);
        return Math.max(0, Math.min(dataList.size() - 1, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float bottom = getHeight();
        int nearest = nearestIndex();
        for (int i = 0; i < dataList.size(); i++) {
            // Screen x of value i. Labels more than one item beyond either edge are skipped.
            float x = centerX + i * itemWidth - scrollOffset;
            if (x < -itemWidth || x > getWidth() + itemWidth) {
                continue;
            }
            // A major tick marks each value, twice as long for the nearest one. The second line is
            // a half-length minor tick midway to the next value.
            canvas.drawLine(x, bottom - tickHeight * (i == nearest ? 2 : 1), x, bottom, tickPaint);
            canvas.drawLine(x + itemWidth / 2, bottom - tickHeight / 2, x + itemWidth / 2, bottom, tickPaint);
            Paint paint = i == nearest ? selectedPaint : textPaint;
            // The text baseline sits 2.5 tick lengths above the bottom, just clear of the longest
            // tick at 2 lengths.
            canvas.drawText(dataList.get(i), x, bottom - tickHeight * 2.5f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go elsewhere when there is nothing to scroll, and no
        // tracker is created then.
        if (!isEnabled() || dataList.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                userScrolling = true;
                lastX = event.getX();
                // Stops a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                lastX = event.getX();
                // Dragging right (positive dx) lowers the offset to show earlier values. The
                // result is clamped to 0..maxOffset, so the ruler stops at its ends.
                scrollOffset = Math.max(0, Math.min(maxOffset(), scrollOffset - dx));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second, capped at the system maximum. The tracker is
                // released here, and the next touch obtains a new one.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityX = (int) velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocityX) > minFlingVelocity) {
                    // The velocity is negated because the offset grows as content moves left. The
                    // fling is bounded to 0..maxOffset, and computeScroll settles once it stops.
                    scroller.fling((int) scrollOffset, 0, -velocityX, 0, 0, (int) maxOffset(), 0, 0);
                    invalidate();
                } else {
                    settle();
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void computeScroll() {
        // On the frame the scroller reaches its end, computeScrollOffset still returns true and
        // isFinished turns true, so settle runs once per stop; later calls return false.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            invalidate();
            if (scroller.isFinished()) {
                settle();
            }
        }
    }

    /**
     * Glides to the nearest value, or, once there, takes it as current and reports a change.
     */
    private void settle() {
        int index = nearestIndex();
        // Offsets are compared as ints, so a position within a pixel of the target counts as
        // arrived. Otherwise a 200 ms glide starts, and settle runs again when it ends.
        int target = (int) (index * itemWidth);
        if ((int) scrollOffset != target) {
            scroller.startScroll((int) scrollOffset, 0, target - (int) scrollOffset, 0, 200);
            invalidate();
            return;
        }
        scrollOffset = target;
        // Compared with the index held before this gesture, so dragging away and back to the same
        // value reports nothing.
        boolean changed = index != currentIndex;
        currentIndex = index;
        invalidate();
        // Clearing the flag here limits the report to one per gesture.
        if (userScrolling) {
            userScrolling = false;
            if (changed && listener != null) {
                listener.onScrolled(dataList.get(index));
            }
        }
    }
}
