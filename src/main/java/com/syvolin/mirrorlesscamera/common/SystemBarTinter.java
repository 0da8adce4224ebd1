package com.syvolin.mirrorlesscamera.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syvolin.mirrorlesscamera.R;

/**
 * Colours the areas behind the status bar and the navigation bar of an activity whose window
 * draws under them (translucent system bars): it puts a plain view of the bar's height at the top
 * (and bottom) of the window's decor view. A window that does not draw under a bar gets no view for
 * it, as the view would cover the window's own top (or bottom).
 */
public class SystemBarTinter {
    private final ViewGroup decorView;
    private final SystemBarConfig config;
    private final int windowFlags;
    private View statusBarView;
    private View navigationBarView;
    private int statusBarColor;
    private float statusBarAlpha = 1f;

    public SystemBarTinter(Activity activity) {
        decorView = (ViewGroup) activity.getWindow().getDecorView();
        config = new SystemBarConfig(activity);
        windowFlags = activity.getWindow().getAttributes().flags;
        statusBarColor = ContextCompat.getColor(activity, R.color.system_bar_tint_default);
    }

    public SystemBarConfig getConfig() {
        return config;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        if (enabled && statusBarView == null
                && (windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            statusBarView = addBarView(config.getStatusBarHeight(), Gravity.TOP);
            applyStatusBarColor();
        }
        if (statusBarView != null) {
            statusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        if (enabled && navigationBarView == null && config.getNavigationBarHeight() > 0
                && (windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0) {
            navigationBarView = addBarView(config.getNavigationBarHeight(), Gravity.BOTTOM);
            navigationBarView.setBackgroundColor(statusBarColor);
        }
        if (navigationBarView != null) {
            navigationBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarTintColor(int color) {
        statusBarColor = color;
        applyStatusBarColor();
    }

    /**
     * Opacity of the status bar tint, 0 (clear) to 1 (the full colour).
     */
    public void setStatusBarAlpha(float alpha) {
        statusBarAlpha = Math.max(0f, Math.min(1f, alpha));
        if (statusBarView != null) {
            statusBarView.setAlpha(statusBarAlpha);
        }
    }

    private void applyStatusBarColor() {
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(statusBarColor);
            statusBarView.setAlpha(statusBarAlpha);
        }
    }

    private View addBarView(int height, int gravity) {
        View view = new View(decorView.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.gravity = gravity;
        view.setLayoutParams(params);
        decorView.addView(view);
        return view;
    }

    /**
     * Sizes of the system bars, read from the platform's dimensions.
     */
    public static class SystemBarConfig {
        private final int statusBarHeight;
        private final int navigationBarHeight;

        SystemBarConfig(Context context) {
            Resources res = context.getResources();
            statusBarHeight = dimension(res, "status_bar_height");
            navigationBarHeight = dimension(res, "navigation_bar_height");
        }

        private static int dimension(Resources res, String name) {
            int id = res.getIdentifier(name, "dimen", "android");
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        public int getStatusBarHeight() {
            return statusBarHeight;
        }

        public int getNavigationBarHeight() {
            return navigationBarHeight;
        }
    }
}
