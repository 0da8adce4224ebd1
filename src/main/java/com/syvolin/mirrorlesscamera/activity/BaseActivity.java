package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;

/**
 * The base of the app's screens: the shared contexts and fragment manager, the custom action bar
 * (left, title and right text views), the tinted status bar and the loading dialog.
 */
public class BaseActivity extends FragmentActivity {
    protected FragmentActivity activityContext;
    protected Context appContext;
    protected FragmentManager fragmentManager;
    protected SystemBarTintManager tintManager;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        appContext = getApplicationContext();
        fragmentManager = getSupportFragmentManager();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_layout);
        }
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        setThemeColor(getColorCompat(R.color.base_color));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once all that was asked for is granted, the screen's @PermissionRequest methods run again.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /** Hook for screens that reload their content each time they come to the front. */
    protected void refreshOnStart() {
    }

    private TextView actionBarText(int id) {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : (TextView) actionBar.getCustomView().findViewById(id);
    }

    public TextView getLeftTextView() {
        return actionBarText(R.id.tv_left);
    }

    public TextView getTitleTextView() {
        return actionBarText(R.id.tv_title);
    }

    public TextView getRightTextView() {
        return actionBarText(R.id.tv_right);
    }

    public int getColorCompat(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    public int getResColor(int colorRes) {
        return getColorCompat(colorRes);
    }

    /** Colours the status bar and the action bar. */
    public void setThemeColor(int color) {
        tintManager.setStatusBarTintColor(color);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(color));
        }
    }

    /** Gives the screen the app's theme colour in its bars. */
    public void applyThemeBar() {
        setThemeColor(getColorCompat(R.color.base_color));
    }

    public void setFullScreen(boolean fullScreen) {
        Window window = getWindow();
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Shows or hides the system bars and the action bar. */
    public void setSystemUiVisible(boolean visible) {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /** Screens that draw their own controls over the whole window, such as live view, hide the action bar. */
    public void setActionBarMode(boolean hidden) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && hidden) {
            actionBar.hide();
        }
    }

    public LoadingDialog showLoadingDialog() {
        return showLoadingDialog(null, true);
    }

    public LoadingDialog showLoadingDialog(boolean cancelable) {
        return showLoadingDialog(null, cancelable);
    }

    public LoadingDialog showCancelableLoadingDialog(boolean cancelable) {
        return showLoadingDialog(null, cancelable);
    }

    public LoadingDialog showLoadingDialogRes(int textRes) {
        return showLoadingDialog(getString(textRes), true);
    }

    public LoadingDialog showLoadingDialogText(int textRes, boolean cancelable) {
        return showLoadingDialog(getString(textRes), cancelable);
    }

    private LoadingDialog showLoadingDialog(String text, boolean cancelable) {
        dismissLoadingDialog();
        loadingDialog = LoadingDialog.newInstance(text, cancelable);
        loadingDialog.showDialog(fragmentManager);
        return loadingDialog;
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog(fragmentManager);
            loadingDialog = null;
        }
    }
}
