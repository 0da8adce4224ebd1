package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

/**
 * Shows one of six faces of a screen: 0 content, 1 error, 2 empty, 3 loading, 4 camera not
 * paired, 5 camera not connected.
 * <p>
 * The content is the layout's untagged child. A child with android:tag "error", "empty",
 * "loading", "not_bound" or "not_connected" is that state's view; a state the layout does not give
 * gets its default view (R.layout.msv_*: warn_tv for the text, retry_tv / bind_tv / connect_tv
 * for the buttons). The content is shown until setViewState is called.
 */
public class MultiStateView extends FrameLayout {
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;
    public static final int VIEW_STATE_NOT_BOUND = 4;
    public static final int VIEW_STATE_NOT_CONNECTED = 5;

    private static final String[] STATE_TAGS = {
            "content", "error", "empty", "loading", "not_bound", "not_connected"
    };
    private static final int[] DEFAULT_LAYOUTS = {
            0, R.layout.msv_error, R.layout.msv_empty, R.layout.msv_loading,
            R.layout.msv_not_bound, R.layout.msv_not_connected
    };

    private final View[] stateViews = new View[STATE_TAGS.length];
    private boolean stateViewsReady;
    private int viewState = VIEW_STATE_CONTENT;

    public MultiStateView(Context context) {
        super(context);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureStateViews();
    }

    /**
     * Sorts the children from the layout into states, then adds default views for the states
     * that have none. Runs once.
     */
    private void ensureStateViews() {
        if (stateViewsReady) {
            return;
        }
        stateViewsReady = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int state = stateOfTag(child.getTag());
            if (state < 0) {
                state = VIEW_STATE_CONTENT;
            }
            if (stateViews[state] == null) {
                stateViews[state] = child;
            }
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int state = VIEW_STATE_ERROR; state < stateViews.length; state++) {
            if (stateViews[state] == null) {
                View view = inflater.inflate(DEFAULT_LAYOUTS[state], this, false);
                addView(view);
                stateViews[state] = view;
            }
        }
        applyViewState();
    }

    private static int stateOfTag(Object tag) {
        if (tag == null) {
            return -1;
        }
        for (int i = 0; i < STATE_TAGS.length; i++) {
            if (STATE_TAGS[i].equals(tag.toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the view of the given state and hides the others. Unknown states are ignored.
     */
    public void setViewState(int state) {
        if (state < 0 || state >= STATE_TAGS.length) {
            return;
        }
        ensureStateViews();
        viewState = state;
        applyViewState();
    }

    public int getViewState() {
        return viewState;
    }

    private void applyViewState() {
        for (int i = 0; i < stateViews.length; i++) {
            if (stateViews[i] != null) {
                stateViews[i].setVisibility(i == viewState ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Sets the text of the TextView with this id in the current state's view or, when that view
     * has none, in every state view that has one.
     */
    public void setViewText(int viewId, CharSequence text) {
        ensureStateViews();
        View current = stateViews[viewState];
        View target = current != null ? current.findViewById(viewId) : null;
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
            return;
        }
        for (View stateView : stateViews) {
            if (stateView == null) {
                continue;
            }
            View view = stateView.findViewById(viewId);
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
        }
    }

    public void setViewText(int viewId, int textResId) {
        setViewText(viewId, getContext().getText(textResId));
    }

    /**
     * Gives every view with this id inside the state views the click action.
     */
    private void setClickAction(int viewId, View.OnClickListener action) {
        ensureStateViews();
        for (View stateView : stateViews) {
            if (stateView == null) {
                continue;
            }
            View view = stateView.findViewById(viewId);
            if (view != null) {
                view.setOnClickListener(action);
            }
        }
    }

    public void setOnBindClickListener(int viewId, final OnBindClickListener listener) {
        setClickAction(viewId, listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBindClick();
            }
        });
    }

    public void setOnConnectClickListener(int viewId, final OnConnectClickListener listener) {
        setClickAction(viewId, listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConnectClick();
            }
        });
    }

    public void setOnRetryClickListener(int viewId, final OnRetryClickListener listener) {
        setClickAction(viewId, listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetryClick();
            }
        });
    }

    public void setBindClickListener(int viewId, OnBindClickListener listener) {
        setOnBindClickListener(viewId, listener);
    }

    public void setConnectClickListener(int viewId, OnConnectClickListener listener) {
        setOnConnectClickListener(viewId, listener);
    }

    public void setButtonListener(int viewId, OnBindClickListener listener) {
        setOnBindClickListener(viewId, listener);
    }

    public void setButtonListener(int viewId, OnConnectClickListener listener) {
        setOnConnectClickListener(viewId, listener);
    }

    public void setButtonListener(int viewId, OnRetryClickListener listener) {
        setOnRetryClickListener(viewId, listener);
    }

    /**
     * A tap anywhere on the empty view asks for a retry.
     */
    public void setOnEmptyRetryListener(final OnEmptyRetryListener listener) {
        ensureStateViews();
        View emptyView = stateViews[VIEW_STATE_EMPTY];
        if (emptyView == null) {
            return;
        }
        emptyView.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmptyRetry();
            }
        });
    }

    /*
     * Callers implement these listeners under different method names (onBindClick or onClick,
     * onRetryClick, onRetry or onClick, onEmptyRetry or onRetry). Each name defaults to the next,
     * so the one a caller overrides is the one that runs.
     */
    public interface OnBindClickListener {
        default void onBindClick() { onClick(); }
        default void onClick() { onBindClick(); }
    }

    public interface OnConnectClickListener {
        default void onConnectClick() { onClick(); }
        default void onClick() { onConnectClick(); }
    }

    public interface OnRetryClickListener {
        default void onRetryClick() { onRetry(); }
        default void onRetry() { onClick(); }
        default void onClick() { onRetryClick(); }
    }

    public interface OnEmptyRetryListener {
        default void onEmptyRetry() { onRetry(); }
        default void onRetry() { onEmptyRetry(); }
    }
}
