/*
 * Settings screen that shows the area, push-message switch, saved resolution, image format, cache
 * size, update badge and a logout button. Labels that read preferences are refreshed in onResume,
 * so changes made in the sub-screens opened from here show up on return. Cache size is computed in
 * initViews and again after a successful clear. The push switch pauses or resumes MiPush and keeps
 * its state under setting_message_switch. Logout clears the in-memory user and the stored keys
 * after a confirm dialog.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.AppUpdateManager;
import com.syvolin.mirrorlesscamera.common.FirmwareUpgradeManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.fragment.ConfirmDialog;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.FrescoUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.util.PreferenceHelper;

import java.io.File;

public class MoreSettingActivity extends BaseActivity {
    private SwitchButton receiveMsgSwitch;
    private TextView cacheSizeView;
    private TextView aboutView;
    private TextView resolutionView;
    private TextView rawFormatView;
    private TextView areaView;
    private View morePointView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_setting);
        initViews();
    }

    private void initViews() {
        getTitleTextView().setText(getString(R.string.settings_more_title));

        TextView leftTextView = getLeftTextView();
        leftTextView.setBackgroundResource(R.drawable.nav_back);
        leftTextView.setOnClickListener(clickListener);

        resolutionView = (TextView) findViewById(R.id.setting_save_resolution_content);
        rawFormatView = (TextView) findViewById(R.id.setting_raw_and_jpg_content);
        aboutView = (TextView) findViewById(R.id.setting_about_tv);
        areaView = (TextView) findViewById(R.id.setting_area);
        cacheSizeView = (TextView) findViewById(R.id.setting_cache_size);
        receiveMsgSwitch = (SwitchButton) findViewById(R.id.setting_receive_message_btn);
        morePointView = findViewById(R.id.setting_more_point);

        findViewById(R.id.setting_select_area).setOnClickListener(clickListener);
        findViewById(R.id.clear_cache_tv).setOnClickListener(clickListener);
        findViewById(R.id.setting_feedback_tv).setOnClickListener(clickListener);
        findViewById(R.id.setting_about_tv).setOnClickListener(clickListener);
        findViewById(R.id.rl_resolution_setting).setOnClickListener(clickListener);
        findViewById(R.id.setting_receive_msg).setOnClickListener(clickListener);
        findViewById(R.id.rl_download_setting).setOnClickListener(clickListener);

        // Visibility is set once, at creation, from whether a user is logged in. onResume does not
        // refresh it.
        findViewById(R.id.logout_btn).setVisibility(AppState.currentUser == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.logout_btn).setOnClickListener(clickListener);

        // Cache size is not recomputed in onResume; it only changes here and after clearCache
        // succeeds.
        updateCacheSize();
    }

    private void updateAreaText() {
        areaView.setText(AppEnvironment.isInternational() ? R.string.settings_area_overseas : R.string.settings_area_china);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateAreaText();
        updateMessageSwitch();

        // Falls back to 1 when the key is missing. Only the value 2 shows the medium label; 1 and
        // any other value show original.
        int resolutionFormat = PreferenceHelper.getInstance().getInt("SETTING_RESOLUTION", 1);
        if (resolutionFormat == 2) {
            resolutionView.setText(getString(R.string.settings_resolution_medium));
        } else {
            resolutionView.setText(getString(R.string.settings_resolution_original));
        }

        // The default of 1 gives the JPG-only label. A value outside 1 to 3 leaves whatever text
        // the view already had.
        int imageFormat = PreferenceHelper.getInstance().getInt("SETTING_IMAGE_FILE_FORMAT", 1);
        switch (imageFormat) {
            case 1://只存JPG
                rawFormatView.setText(getString(R.string.setting_jpg_only));
                break;
            case 2://只存RAW
                rawFormatView.setText(getString(R.string.setting_raw_only));
                break;
            case 3://JPG+RAW
                rawFormatView.setText(getString(R.string.setting_raw_and_jpg_all));
                break;
            default:
                break;
        }

        // INVISIBLE rather than GONE keeps the badge's space in the layout, so the row does not
        // shift when it appears.
        if (AppUpdateManager.getInstance().hasPendingUpdate()) {
            morePointView.setVisibility(View.VISIBLE);
        } else {
            morePointView.setVisibility(View.INVISIBLE);
        }

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.logout_btn:
                    showLogoutConfirm();
                    break;
                case R.id.tv_left:
                    finish();
                    break;
                case R.id.setting_select_area:
                    ActivityNavigator.launch(activityContext, SettingAreaSelectActivity.class);
                    break;
                case R.id.rl_resolution_setting:
                    ActivityNavigator.launch(activityContext, SettingResolutionActivity.class);
                    break;
                case R.id.rl_download_setting:
                    ActivityNavigator.launch(activityContext, SettingRawActivity.class);
                    break;
                case R.id.setting_feedback_tv:
                    StatisticHelper.trackCountEvent("category_setting", "Feedback");
                    ActivityNavigator.launch(activityContext, FeedbackActivity.class);
                    break;
                case R.id.setting_about_tv:
                    StatisticHelper.trackCountEvent("category_setting", "AboutUs");
                    ActivityNavigator.launch(activityContext, AboutActivity.class);
                    break;
                case R.id.setting_receive_msg:
                    // The whole row toggles the switch. The switch state, the push client and the
                    // preference change together, so updateMessageSwitch reads back the same value
                    // on the next onResume.
                    if (receiveMsgSwitch.isChecked()) {
                        receiveMsgSwitch.setChecked(false);
                        MiPushClient.pausePush(appContext, null);
                        PreferenceHelper.getInstance().putBoolean("setting_message_switch", false);
                    } else {
                        receiveMsgSwitch.setChecked(true);
                        MiPushClient.resumePush(appContext, null);
                        PreferenceHelper.getInstance().putBoolean("setting_message_switch", true);
                    }
                    break;
                case R.id.clear_cache_tv:
                    showClearCacheConfirm();
                    break;
            }
        }
    };


    /**
     * After confirming, this clears AppState.currentUser, the USER_INFO entry written by
     * LoginFacebookActivity and the del_master_learn_task entry, then closes the screen. Cancel
     * only closes the dialog.
     */
    private void showLogoutConfirm() {
        ConfirmDialog.newInstance(fragmentManager)
                .setTitle(getString(R.string.setting_user_quit_confirm))
                .setPositiveButton(null, new ConfirmDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                        AppState.currentUser = null;
                        PreferenceHelper.getInstance().remove("USER_INFO");
                        PreferenceHelper.getInstance().remove("del_master_learn_task");
                        finish();
                    }
                })
                .setNegativeButton(null, new ConfirmDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void updateMessageSwitch() {
        // A missing preference reads as true, so push counts as on until the user turns it off.
        receiveMsgSwitch.setCheckedImmediately(PreferenceHelper.getInstance().getBoolean("setting_message_switch", true));
    }

    private void showClearCacheConfirm() {
        ConfirmDialog.newInstance(fragmentManager)
                .setTitle(getString(R.string.setting_clear_cache_title))
                .setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                        clearCache();
                        StatisticHelper.trackCountEvent("category_setting", "ClearCache");
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new ConfirmDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Deletes the download directory contents, the saved firmware, the share_compress cache and
     * the image cache. Only the two directory results decide the outcome: the firmware and
     * image-cache clears do not affect which toast appears.
     */
    private void clearCache() {
        String downloadDir = AppEnvironment.downloadDir;
        if (FileUtils.isDirectory2(downloadDir)) {
            FileUtils.deleteFileOrContents(downloadDir);
        }
        boolean deleteSuccess = true;
        // The flag starts as true, so it only turns false when the directory still exists on this
        // second check and the delete reports failure.
        if (FileUtils.isDirectory2(downloadDir)) {
            deleteSuccess = FileUtils.deleteFileOrContents(downloadDir);
        }

        // clear firmware path
        FirmwareUpgradeManager.getInstance().clearSavedFirmware();

        // clear share cache
        String shareCacheDir = getExternalCacheDir().getAbsolutePath() + File.separator + "share_compress";
        boolean shareDeleteSuccess = true;
        if (FileUtils.isDirectory2(shareCacheDir)) {
            shareDeleteSuccess = FileUtils.deleteFileOrContents(shareCacheDir);
        }

        // clear fresco cache
        FrescoUtil.clearImageCache();

        // On success, the front pages cached by CameraDataCache are cleared and the size label is
        // recomputed. On failure the old size stays shown.
        if (deleteSuccess && shareDeleteSuccess) {
            CameraDataCache.clearFrontPages();
            ToastUtil.showShort(getString(R.string.setting_clear_cache_success));
            updateCacheSize();
        } else {
            ToastUtil.showShort(getString(R.string.setting_clear_cache_fail));
        }
    }

    /**
     * download cache
     * share cache
     */
    private void updateCacheSize() {
        // download cache
        long size = 0L;
        String downloadDir = AppEnvironment.downloadDir;
        if (FileUtils.isDirectory2(downloadDir)) {
            size = FileUtils.getDirectorySize(new File(downloadDir));
        }

        // share cache
        String shareCacheDir = getExternalCacheDir().getAbsolutePath() + File.separator + "share_compress";
        if (FileUtils.isDirectory2(shareCacheDir)) {
            size += FileUtils.getDirectorySize(new File(shareCacheDir));
        }

        if (size == 0) {
            // A zero total makes the clear row unclickable. Nothing in this class sets it
            // clickable again, so the row stays inert for the rest of this activity's life.
            findViewById(R.id.clear_cache_tv).setClickable(false);
            cacheSizeView.setText(getString(R.string.setting_zero_cache));
        } else {
            cacheSizeView.setText(FileUtils.formatFileSize(size));
        }
    }
}
