package com.priberex.common.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.syvolin.util.Logger;

/**
 * LinearLayoutManager that survives RecyclerView's "Inconsistency detected" IndexOutOfBounds
 * error, which a list changed without a matching notify can raise during layout: the pass is
 * logged and skipped, and the next notify lays the list out again.
 */
public class YLinearLayoutManager extends LinearLayoutManager {

    public YLinearLayoutManager(Context context) {
        super(context);
    }

    public YLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public YLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.error("YLinearLayoutManager", "layout skipped: " + e.getMessage());
        }
    }
}
