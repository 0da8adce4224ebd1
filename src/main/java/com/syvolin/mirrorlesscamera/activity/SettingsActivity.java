/*
 * Drives the settings screen: a profile header, a camera-binding row, red-dot badges, and rows
 * that open help, store, tutorial, message and further-settings screens. onCreate wires every
 * clickable row to the single clickListener and starts a server sync of the binding state.
 * onResume refreshes the header, binding text and badges from local state each time the screen
 * returns. The isBound field is written by updateBindStatus, both on resume and when a sync
 * succeeds. clickListener reads that field to choose between the camera status screen and the
 * pairing flow.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.AppUpdateManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.FirmwareUpgradeManager;
import com.syvolin.mirrorlesscamera.common.LensUpdateManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;
import com.priberex.common.util.AsyncRunner;

/**
 * Reads login, binding and update state from shared singletons and AppState.currentUser, so what
 * it shows is only as fresh as the last onResume or successful sync.
 */
public class SettingsActivity extends BaseActivity {
    private TextView bindStatusText;

    private TextView myMessageText;

    private TextView moreSettingText;

    /**
     * Cached copy of CameraManager.isBound(). Only updateBindStatus writes it.
     */
    private boolean isBound;

    /**
     * Red dot on the binding row. onResume shows it for a pending firmware update, or later from a
     * background lens check.
     */
    private View bindPointView;

    private View morePointView;
    private View myMessagePointView;

    private SimpleDraweeView avatarView;
    private TextView loginStatusText;
    private TextView loginText;

    /**
     * Passed to startActivityForResult for the login screen. onActivityResult does not compare it,
     * so any returning result triggers a sync.
     */
    private static int loginRequestCode = 100;

    /**
     * One listener serves every clickable row, told apart by view id. A new row needs both a
     * setOnClickListener in initViews and a case here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.tv_left:
                    finish();
                    break;
                case R.id.profile_ll:
                    // With no user logged in, the result-returning start is used so that
                    // onActivityResult re-syncs binding after login. The login screen class
                    // depends on whether the build is international.
                    if (AppState.currentUser == null) {
                        intent = new Intent(appContext, AppEnvironment.isInternational() ? LoginFacebookActivity.class : LoginActivity.class);
                        startActivityForResult(intent, loginRequestCode);
                    } else {
                        ActivityNavigator.launch(activityContext, UserProfileActivity.class);
                    }
                    break;
                case R.id.setting_instruction_tv:
                    StatisticHelper.trackCountEvent("category_setting", "ClickInstructions");
                    String strFAQ;
                    // Only the code "cn" gets the first page. Every other language code, not just
                    // "en", falls through to the default page.
                    switch (LocaleHelper.getLanguageCode()) {
                        case "cn":
                            strFAQ = "http://www.camera-vendor.example/cam";
                            break;
                        case "en":
                        default:
                            strFAQ = "http://www.camera-vendor-global.example/mirrorless/instructions/id/8.html";
                            break;
                    }
                    InternalWebActivity.start(SettingsActivity.this, strFAQ, getString(R.string.faq_camera_operations), false);
                    break;
                case R.id.setting_faq_tv:
                    StatisticHelper.trackCountEvent("category_setting", "ClickFAQ");
                    ActivityNavigator.launch(activityContext, FaqActivity.class);
                    break;
                case R.id.setting_shop_tv:
                    StatisticHelper.trackCountEvent("category_setting", "YIStore");
                    String urlShop;
                    // Store page is chosen by build region, not by language, unlike the
                    // instructions row.
                    if (AppEnvironment.isInternational()) {
                        urlShop = "https://store.camera-vendor-global.example/";
                    } else {
                        urlShop = "http://www.camera-vendor.example/app_shopping";
                    }
                    InternalWebActivity.start(SettingsActivity.this, urlShop, getString(R.string.settings_shop), false);
                    break;
                case R.id.setting_tutorial_tv:
                    ActivityNavigator.launch(activityContext, MasterLearnHelpActivity.class);
                    break;
                case R.id.setting_binding_tv:
                    // isBound holds the value last copied by updateBindStatus, so it reflects the
                    // latest resume or sync, not a live query.
                    if (isBound) {
                        ActivityNavigator.launch(activityContext, CameraStatusActivity.class);
                    } else {
                        StatisticHelper.trackCountEventWithParameter("category_connect", "PairCamera", "Type", "Setting");
                        // The extra set on this intent is a boolean flag for the pairing screen,
                        // which is started without waiting for a result.
                        intent = new Intent(activityContext, CameraBindingActivity.class);
                        intent.putExtra("jump_to_camera_status", true);
                        startActivity(intent);
                    }
                    break;
                case R.id.setting_more:
                    ActivityNavigator.launch(activityContext, MoreSettingActivity.class);
                    break;
                case R.id.my_message:
                    StatisticHelper.trackCountEvent("category_setting", "Notifications");
                    // Clearing the flag here makes onResume hide the message dot when the user
                    // comes back from the message screen.
                    PreferenceHelper.getInstance().putBoolean("NOTIFICATION_FLAG", false);
                    ActivityNavigator.launch(activityContext, MyMessageActivity.class);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Views must be bound before the sync, because its success callback writes to
        // bindStatusText.
        initViews();
        syncBindingStatus();
    }

    private void initViews() {
        getTitleTextView().setText("");

        TextView leftTextView = getLeftTextView();
        leftTextView.setBackgroundResource(R.drawable.nav_back);
        leftTextView.setOnClickListener(clickListener);

        avatarView = (SimpleDraweeView) findViewById(R.id.user_icon_iv);
        loginStatusText = (TextView) findViewById(R.id.login_status_tv);
        loginText = (TextView) findViewById(R.id.login_tv);
        bindStatusText = (TextView) findViewById(R.id.setting_bind_status_tv);
        bindPointView = findViewById(R.id.bind_status_point);
        morePointView = findViewById(R.id.setting_more_point);
        myMessagePointView = findViewById(R.id.my_message_point);

        findViewById(R.id.setting_instruction_tv).setOnClickListener(clickListener);
        findViewById(R.id.setting_faq_tv).setOnClickListener(clickListener);
        findViewById(R.id.setting_shop_tv).setOnClickListener(clickListener);
        findViewById(R.id.setting_tutorial_tv).setOnClickListener(clickListener);
        findViewById(R.id.setting_binding_tv).setOnClickListener(clickListener);
        findViewById(R.id.profile_ll).setOnClickListener(clickListener);

        moreSettingText = (TextView) findViewById(R.id.setting_more);
        moreSettingText.setOnClickListener(clickListener);
        myMessageText = (TextView) findViewById(R.id.my_message);
        myMessageText.setOnClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a pairing or unpairing made on another screen shows up on
        // return.
        updateBindStatus();
        myMessagePointView.setVisibility(PreferenceHelper.getInstance().getBoolean("NOTIFICATION_FLAG") ? View.VISIBLE : View.INVISIBLE);
        updateProfile();
        //检查固件更新状态，如果用户尚未更新则显示小红点
        if (FirmwareUpgradeManager.getInstance().isFirmwareUpdateAvailable()) {
            bindPointView.setVisibility(View.VISIBLE);
        } else {
            bindPointView.setVisibility(View.INVISIBLE);
        }

        //检查镜头更新状态，如果现有的镜头需要更新则显示小红点
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. It only turns the dot on, and only when it is not
                // already showing, so it never hides a firmware dot set just above. The visibility
                // change is posted back with runOnUiThread because views may only be touched on
                // the UI thread.
                if (!bindPointView.isShown()
                        && LensUpdateManager.getInstance().isLensCompatible()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindPointView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        //检查APP是否有新版本，如果有则显示小红点
        if (AppUpdateManager.getInstance().hasPendingUpdate()) {
            morePointView.setVisibility(View.VISIBLE);
        } else {
            morePointView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets isBound and the status text together, so the click handler and the label always agree
     * after a call.
     */
    void updateBindStatus() {
        CameraManager cameraManager = CameraManager.getInstance();
        isBound = cameraManager.isBound();
        if (isBound) {
            bindStatusText.setText(getString(R.string.binding_bound));
        } else {
            bindStatusText.setText(getString(R.string.binding_not_bound));
        }
    }

    private void updateProfile() {
        if (AppState.currentUser != null) {
            // A null userName leaves whatever text the label already had.
            if (AppState.currentUser.userName != null) {
                loginStatusText.setText(AppState.currentUser.userName);
            }
            if (!TextUtils.isEmpty(AppState.currentUser.userImg)) {
                avatarView.setImageURI(Uri.parse(AppState.currentUser.userImg));
            } else {
                String uri = "res://" + getPackageName() + "/" + R.drawable.ic_default_user_avatar;
                avatarView.setImageURI(Uri.parse(uri));
            }
            loginText.setText(getString(R.string.settings_click_avatar));
        } else {
            loginStatusText.setText(getString(R.string.settings_not_login));
            loginText.setText(getString(R.string.settings_click_to_login));
            String uri = "res://" + getPackageName() + "/" + R.drawable.ic_default_local_avatar;
            avatarView.setImageURI(Uri.parse(uri));
        }
    }

    /**
     * Asks CameraManager to refresh the binding from the server. Only success updates the screen;
     * failure is just logged, leaving the last local value in place.
     */
    private void syncBindingStatus() {
        CameraManager.getInstance().syncWithServer(new CameraManager.Callback() {
            @Override
            public void onSuccess() {
                // The callback can arrive after the activity is gone; this check skips touching
                // its views then.
                if (!isDestroyed()) {
                    updateBindStatus();
                }
            }

            @Override
            public void onFailure() {
                Logger.warn("SettingsActivity", "Sync binding status fail");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request and result code, including a cancelled login, and ignores the
        // data.
        syncBindingStatus();
    }
}
