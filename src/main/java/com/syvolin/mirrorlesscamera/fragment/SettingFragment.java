/*
 * The settings screen shows login state and avatar, whether a camera is bound, and dot markers for
 * firmware, lens, app and message updates, and it sends each entry to its own screen. The root
 * view is inflated once and reused. On that first inflation the views are wired to one shared
 * click listener, and a server sync of the binding state starts. onResume refreshes the bind text,
 * the profile and every dot each time the screen shows, and any result from a launched activity
 * starts another sync. The loggedInToCamera flag set by refreshBindStatus decides where the
 * binding entry leads.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.CameraBindingActivity;
import com.syvolin.mirrorlesscamera.activity.CameraStatusActivity;
import com.syvolin.mirrorlesscamera.activity.FaqActivity;
import com.syvolin.mirrorlesscamera.activity.InternalWebActivity;
import com.syvolin.mirrorlesscamera.activity.LoginActivity;
import com.syvolin.mirrorlesscamera.activity.LoginFacebookActivity;
import com.syvolin.mirrorlesscamera.activity.MasterLearnHelpActivity;
import com.syvolin.mirrorlesscamera.activity.MoreSettingActivity;
import com.syvolin.mirrorlesscamera.activity.MyMessageActivity;
import com.syvolin.mirrorlesscamera.activity.UserProfileActivity;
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

public class SettingFragment extends BaseFragment {
    /**
     * Request code for the login screen; onActivityResult does not check it and syncs again on any
     * result.
     */
    private static int loginRequestCode = 100;
    private TextView userNameText;
    private TextView loginText;
    private TextView bindStatusText;
    private TextView settingMoreText;
    private TextView myMessageText;
    private View bindStatusPoint;
    private View settingMorePoint;
    private View myMessagePoint;
    private SimpleDraweeView avatarView;

    private View rootView;
    /**
     * Cached by refreshBindStatus and read on a binding click, so the click follows the last
     * refreshed state.
     */
    private boolean loggedInToCamera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so initViews and the first sync run only
        // once per fragment instance; attachToRoot is false, which leaves adding the view to the
        // container to the framework.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_settings, container, false);
            initViews();
            registerBindListener();
        }

        return rootView;
    }

    private void initViews() {
        avatarView = (SimpleDraweeView) rootView.findViewById(R.id.user_icon_iv);
        userNameText = (TextView) rootView.findViewById(R.id.login_status_tv);
        loginText = (TextView) rootView.findViewById(R.id.login_tv);
        bindStatusText = (TextView) rootView.findViewById(R.id.setting_bind_status_tv);
        bindStatusPoint = rootView.findViewById(R.id.bind_status_point);
        settingMorePoint = rootView.findViewById(R.id.setting_more_point);
        myMessagePoint = rootView.findViewById(R.id.my_message_point);

        rootView.findViewById(R.id.setting_instruction_tv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_faq_tv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_shop_tv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_tutorial_tv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_binding_tv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.profile_ll).setOnClickListener(clickListener);

        settingMoreText = (TextView) rootView.findViewById(R.id.setting_more);
        settingMoreText.setOnClickListener(clickListener);

        myMessageText = (TextView) rootView.findViewById(R.id.my_message);
        myMessageText.setOnClickListener(clickListener);
    }

    void refreshBindStatus() {
        loggedInToCamera = CameraManager.getInstance().isBound();
        if (loggedInToCamera) {
            bindStatusText.setText(getString(R.string.binding_bound));
        } else {
            bindStatusText.setText(getString(R.string.binding_not_bound));
        }
    }

    /**
     * Starts a sync of the binding state; it is called on the first view creation and on every
     * activity result.
     */
    private void registerBindListener() {
        CameraManager.getInstance().syncWithServer(new CameraManager.Callback() {
            @Override
            public void onSuccess() {
                // The callback can arrive after the activity is destroyed, and refreshBindStatus
                // calls getString and updates views, so the refresh is skipped in that case.
                if (!activity.isDestroyed()) {
                    refreshBindStatus();
                }
            }

            @Override
            public void onFailure() {
                // On failure the bind text keeps its previous value and only a warning is logged.
                Logger.warn("SettingFragment", "Sync binding status fail");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity, including login started with loginRequestCode, restarts the sync
        // so that a binding made there shows up.
        registerBindListener();
    }

    private void refreshProfile() {
        if (AppState.currentUser != null) {
            if (AppState.currentUser.userName != null) {
                userNameText.setText(AppState.currentUser.userName);
            }
            if (!TextUtils.isEmpty(AppState.currentUser.userImg)) {
                avatarView.setImageURI(Uri.parse(AppState.currentUser.userImg));
            } else {
                String path = "res://" + activity.getPackageName() + "/" + R.drawable.setting_icon_head3;
                avatarView.setImageURI(Uri.parse(path));
            }
            loginText.setText(getString(R.string.settings_click_avatar));
        } else {
            // When logged out, the prompt texts and a different bundled avatar are shown.
            userNameText.setText(getString(R.string.settings_not_login));
            loginText.setText(getString(R.string.settings_click_to_login));
            String path = "res://" + activity.getPackageName() + "/" + R.drawable.setting_icon_head;
            avatarView.setImageURI(Uri.parse(path));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBindStatus();
        // The message dot follows the NOTIFICATION_FLAG preference, which the my_message click
        // clears.
        myMessagePoint.setVisibility(PreferenceHelper.getInstance().getBoolean("NOTIFICATION_FLAG") ? View.VISIBLE : View.INVISIBLE);
        refreshProfile();

        // The bind dot marks a firmware update; when there is none, the lens check below may still
        // turn it on.
        if (FirmwareUpgradeManager.getInstance().isFirmwareUpdateAvailable()) {
            bindStatusPoint.setVisibility(View.VISIBLE);
        } else {
            bindStatusPoint.setVisibility(View.INVISIBLE);
        }

        // The lens check runs on a background thread. It only ever shows the dot and never hides
        // it, and the change is posted with runOnUiThread because views may be changed only on the
        // UI thread.
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (!bindStatusPoint.isShown() && LensUpdateManager.getInstance().isLensCompatible()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindStatusPoint.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        // The More dot marks a pending app update.
        if (AppUpdateManager.getInstance().hasPendingUpdate()) {
            settingMorePoint.setVisibility(View.VISIBLE);
        } else {
            settingMorePoint.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.setting_instruction_tv:
                    StatisticHelper.trackCountEvent("category_setting", "ClickInstructions");
                    String web;
                    // The instructions page depends on the language code: "cn" gets its own
                    // address, and every other code, including "en", gets one shared address.
                    switch (LocaleHelper.getLanguageCode()) {
                        case "cn":
                            web = "http://www.vendor-cn.example/camera";
                            break;
                        case "en":
                            web = "http://www.vendor.example/mirrorless/instructions/id/8.html";
                            break;
                        default:
                            web = "http://www.vendor.example/mirrorless/instructions/id/8.html";
                            break;
                    }

                    InternalWebActivity.start(activity, web, getString(R.string.faq_camera_operations), false);
                    break;
                case R.id.setting_faq_tv:
                    StatisticHelper.trackCountEvent("category_setting", "ClickFAQ");
                    ActivityNavigator.launch(activity, FaqActivity.class);
                    break;
                case R.id.setting_shop_tv:
                    StatisticHelper.trackCountEvent("category_setting", "YIStore");
                    // The store address depends on whether the environment is international.
                    String shopUrl = AppEnvironment.isInternational() ? "https://store.vendor.example/" : "http://www.vendor-cn.example/app_shopping";
                    InternalWebActivity.start(activity, shopUrl, getString(R.string.settings_shop), false);
                    break;
                case R.id.setting_tutorial_tv:
                    ActivityNavigator.launch(activity, MasterLearnHelpActivity.class);
                    break;
                case R.id.setting_binding_tv:
                    // If a camera is bound, this opens the status screen. If not, it logs the
                    // pairing event and opens binding with jump_to_camera_status set to true.
                    if (loggedInToCamera) {
                        ActivityNavigator.launch(activity, CameraStatusActivity.class);
                    } else {
                        StatisticHelper.trackCountEventWithParameter(
                                "category_connect", "PairCamera",
                                "Type", "Setting");
                        Intent intent = new Intent(activity, CameraBindingActivity.class);
                        intent.putExtra("jump_to_camera_status", true);
                        startActivity(intent);
                    }
                    break;
                case R.id.setting_more:
                    ActivityNavigator.launch(activity, MoreSettingActivity.class);
                    break;
                case R.id.my_message:
                    StatisticHelper.trackCountEvent("category_setting", "Notifications");
                    // The flag is cleared before the list opens, so the dot stays hidden when
                    // onResume runs again on return.
                    PreferenceHelper.getInstance().putBoolean("NOTIFICATION_FLAG", false);
                    ActivityNavigator.launch(activity, MyMessageActivity.class);
                    break;
                case R.id.profile_ll:
                    // When logged out, this opens the international or domestic login screen for a
                    // result, so onActivityResult syncs and onResume refreshes the profile on
                    // return; when logged in, it opens the profile.
                    if (AppState.currentUser == null) {
                        Intent intent = new Intent(activity, AppEnvironment.isInternational() ? LoginFacebookActivity.class : LoginActivity.class);
                        startActivityForResult(intent, loginRequestCode);
                    } else {
                        ActivityNavigator.launch(activity, UserProfileActivity.class);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
