/*
 * Shows the about screen: the installed version name, an update indicator, and links to the
 * agreement, privacy, forum and website pages. onCreate builds the views and then runs
 * checkAppUpdate at once, or, when connected to the camera, only after the user answers the
 * disconnect dialog with either choice. checkAppUpdate sends the installed versionCode to the
 * server and, on success, sets hasUpdate and updates the red dot and arrow. The shared click
 * listener reads hasUpdate, so tapping the version row starts the update flow only after a
 * successful check has found one; otherwise it shows a latest-version toast.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.AppBean;
import com.syvolin.mirrorlesscamera.common.AppUpdateManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.ToastUtil;

/**
 * 关于设置
 */
public class AboutActivity extends BaseActivity {
    // 检查新版本图标
    private ImageView redPointView;
    private TextView updateTextView;
    private TextView remoteVersionView;
    private TextView agreementView;
    private TextView privacyView;
    /**
     * Stays false until a successful server reply says otherwise. If the check fails or is still
     * running, tapping the version row shows the latest-version toast, even when the red dot is
     * visible from the pending-update state.
     */
    private boolean hasUpdate = false;

    /**
     * Rebuilt on every agreement or privacy tap. The "title" extra tells the two pages apart: 101
     * for the agreement and 102 for privacy.
     */
    private Intent privacyIntent;

    /**
     * One listener serves every clickable view here, including the left title view used as the
     * back button, and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.about_agreement: {
                    privacyIntent = new Intent(activityContext, PrivacyActivity.class);
                    privacyIntent.putExtra("title", 101);
                    ActivityNavigator.launchIntent(activityContext, privacyIntent);
                    break;
                }
                case R.id.about_privacy: {
                    privacyIntent = new Intent(activityContext, PrivacyActivity.class);
                    privacyIntent.putExtra("title", 102);
                    ActivityNavigator.launchIntent(activityContext, privacyIntent);
                    break;
                }
                case R.id.about_update_tv:
                    // The tap is counted before the branch, so it is tracked whether or not an
                    // update exists.
                    StatisticHelper.trackCountEvent("category_setting", "AppVersion");
                    if (hasUpdate) {
                        AppUpdateManager.getInstance().checkUpdate(true, true, getSupportFragmentManager());
                    } else {
                        ToastUtil.showShort(R.string.update_is_latest_version);
                    }
                    break;

                case R.id.forum_tv:
                    StatisticHelper.trackCountEvent("category_setting", "Forum");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/f-379-0-0-0-940-0-1")));
                    break;
                case R.id.tv_left:
                    finish();
                    break;
                case R.id.website_tv:
                    StatisticHelper.trackCountEvent("category_setting", "OfficialWebsite");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/")));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        // The update check waits until the dialog is answered. Both confirm and keep run it, while
        // the switch callbacks below start nothing.
        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
            CameraWifiManager.getInstance().showDisconnectDialog(this, new CameraWifiManager.DisconnectCallback() {
                @Override
                public void onConfirmDisconnect() {
                    checkAppUpdate();
                }

                @Override
                public void onKeepConnection() {
                    checkAppUpdate();
                }

                @Override
                public void onSwitchSucceeded() {
                }

                @Override
                public void onSwitchFailed() {
                }
            });
        } else {
            checkAppUpdate();
        }
    }


    private void initViews() {
        getTitleTextView().setText(R.string.setting_about_us);
        TextView backBtn = getLeftTextView();
        backBtn.setBackgroundResource(R.drawable.nav_back);
        backBtn.setOnClickListener(clickListener);

        updateTextView = (TextView) findViewById(R.id.about_update_tv);
        updateTextView.setOnClickListener(clickListener);
        remoteVersionView = (TextView) findViewById(R.id.remote_version_tv);
        PackageInfo pInfo = getAppPackageInfo();
        // Shows the locally installed versionName; nothing in this class replaces it with the
        // server's version.
        remoteVersionView.setText(pInfo.versionName);
        // The dot starts in the pending-update state. INVISIBLE keeps its layout space, whereas
        // the server result later hides it with GONE.
        redPointView = (ImageView) findViewById(R.id.about_redpoint_iv);
        // 获取更新状态之前默认显示新版本提醒
        redPointView.setVisibility(AppUpdateManager.getInstance().hasPendingUpdate() ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.website_tv).setOnClickListener(clickListener);
        findViewById(R.id.forum_tv).setOnClickListener(clickListener);
        agreementView = (TextView) findViewById(R.id.about_agreement);
        agreementView.setOnClickListener(clickListener);
        // Wrapping the text in <u> tags makes Html.fromHtml render it underlined, marking it as a
        // link.
        String agreement = "<u>" + this.getString(R.string.login_agreement) + "</u>";
        agreementView.setText(Html.fromHtml(agreement));
        privacyView = (TextView) findViewById(R.id.about_privacy);
        privacyView.setOnClickListener(clickListener);
        String privacy = "<u>" + this.getString(R.string.login_privacy) + "</u>";
        privacyView.setText(Html.fromHtml(privacy));

    }


    /**
     * Looks up this app's own package with no extra flags. On NameNotFoundException it prints the
     * stack trace and returns null.
     */
    private PackageInfo getAppPackageInfo() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a loading dialog and asks the server whether the installed versionCode has an upgrade.
     * Every callback path dismisses the dialog.
     */
    private void checkAppUpdate() {
        ServerHttpApi serverHttpApi = ServerHttpApi.getInstance();
        showLoadingDialogText(R.string.update_get_status, false);
        serverHttpApi.checkAppUpgrade(getAppPackageInfo().versionCode, new ResultCallback<AppBean>() {
            @Override
            public void onSuccess(AppBean result) {
                dismissLoadingDialog();
                // upgradeType 1 or 2 means an update exists. A null result or any other value, for
                // example 0, sets hasUpdate to false, hides the dot with GONE and removes the
                // arrow.
                if (result != null && (result.upgradeType == 1
                        || result.upgradeType == 2)) {
                    hasUpdate = true;
                } else {
                    hasUpdate = false;
                }
                redPointView.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
                setUpdateArrowVisible(hasUpdate);
            }

            // Code errors and exceptions only close the dialog, leaving hasUpdate and the
            // indicators as they were.
            @Override
            public void onCodeError(int code, String message) {
                dismissLoadingDialog();
            }

            @Override
            public void onException(Exception e) {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * 根据是否有更新设置更新项的图标
     *
     * @param hasUpdate 是否有更新
     */
    private void setUpdateArrowVisible(boolean hasUpdate) {

        // Top and bottom always get the divider line and the left slot stays empty. Only the right
        // slot changes, showing the next arrow when an update exists.
        if (hasUpdate) {
            updateTextView.setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(appContext, R.drawable.setting_line),
                    ContextCompat.getDrawable(appContext, R.drawable.setting_icon_next_normal),
                    ContextCompat.getDrawable(appContext, R.drawable.setting_line));
        } else {
            updateTextView.setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(appContext, R.drawable.setting_line),
                    null,
                    ContextCompat.getDrawable(appContext, R.drawable.setting_line));
        }

    }
}
