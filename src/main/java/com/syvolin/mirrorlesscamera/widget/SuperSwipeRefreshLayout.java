package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pull-to-refresh layout. Callers give a listener class whose onRefresh they override (and may
 * call super on), and stop the spinner with stopRefreshing / stopRefresh / finishRefreshing.
 * The scroll check looks through wrappers (such as a MultiStateView) for the visible list, so a
 * pull on a scrolled list scrolls it instead of refreshing.
 */
public class SuperSwipeRefreshLayout extends SwipeRefreshLayout {

    public SuperSwipeRefreshLayout(Context context) {
        super(context);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopRefreshing() {
        setRefreshing(false);
    }

    public void stopRefresh() {
        setRefreshing(false);
    }

    public void finishRefreshing() {
        setRefreshing(false);
    }

    @Override
    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            // The spinner's own image view never scrolls, so every child can be checked.
            if (canScrollUp(getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the view, or a visible descendant of it, can still scroll towards its top.
     */
    private static boolean canScrollUp(View view) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refresh listener with an overridable no-op onRefresh.
     */
    public static class OnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
        }
    }

    public static class OnRefreshListenerAdapter extends OnRefreshListener {
    }
}
