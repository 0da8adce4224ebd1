package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll to its listener and lets its content be pulled down
 * (by half the finger's travel) while it is at the top; the content springs back on release.
 * reset() puts the content back at rest at once.
 */
public class PullScrollView extends ScrollView {
    private static final float PULL_RATIO = 0.5f;
    private static final int SPRING_BACK_MS = 200;

    private OnScrollListener onScrollListener;
    private float downY = -1;
    private boolean pulling;

    public PullScrollView(Context context) {
        super(context);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    /** Puts the pulled content back at rest and forgets any touch in progress. */
    public void reset() {
        View content = getContent();
        if (content != null) {
            content.animate().cancel();
            content.setTranslationY(0);
        }
        downY = -1;
        pulling = false;
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScroll();
    }

    private void notifyScroll() {
        if (onScrollListener != null) {
            onScrollListener.onScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (content != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downY < 0 || (getScrollY() != 0 && !pulling)) {
                        downY = ev.getY();
                    }
                    float dy = ev.getY() - downY;
                    if (getScrollY() == 0 && dy > 0) {
                        pulling = true;
                        content.setTranslationY(dy * PULL_RATIO);
                        notifyScroll();
                        return true;
                    } else if (pulling) {
                        pulling = false;
                        content.setTranslationY(0);
                        downY = ev.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    if (pulling) {
                        pulling = false;
                        content.animate().translationY(0).setDuration(SPRING_BACK_MS).start();
                        notifyScroll();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    /** The same listener under the other name its callers use. */
    public interface ScrollListener extends OnScrollListener {
    }
}
