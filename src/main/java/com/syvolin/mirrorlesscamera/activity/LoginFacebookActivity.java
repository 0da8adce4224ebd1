/*
 * Signs the user in with Facebook, or lets them skip, and links to the agreement and privacy
 * pages. Tapping the login button first logs out any current Facebook token and then requests the
 * public_profile permission. The outcome comes back through onActivityResult into callbackManager
 * and reaches the callback set up in registerFacebookCallback. On success, that callback sends the
 * Facebook token to ServerHttpApi.fbLogin. When the server returns a User, it is stored in
 * AppState.currentUser and in preferences, and the screen closes. If the phone is on the camera's
 * Wi-Fi at creation, a disconnect dialog appears, and choosing to keep the connection closes this
 * screen.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.User;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.util.Arrays;

public class LoginFacebookActivity extends BaseActivity {
    /**
     * Shared by the agreement and privacy cases in clickListener, and overwritten on each tap.
     */
    private Intent intent;
    private CallbackManager callbackManager;
    private TextView agreementView;
    private TextView privacyPrefixView;
    private TextView privacyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_facebook);
        // Must be created before registerFacebookCallback registers the login callback on it, and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        registerFacebookCallback();
        initViews();

        // Only onKeepConnection has an effect here: it finishes this activity. The other three
        // callbacks are empty, so login goes on after the dialog.
        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
            CameraWifiManager.getInstance().showDisconnectDialog(this,
                    new CameraWifiManager.DisconnectCallback() {
                        @Override
                        public void onKeepConnection() {
                            finish();
                        }

                        @Override
                        public void onConfirmDisconnect() {

                        }

                        @Override
                        public void onSwitchSucceeded() {

                        }

                        @Override
                        public void onSwitchFailed() {

                        }
                    });
        }
    }

    /**
     * One listener serves every clickable view wired in initViews and dispatches on the
     * view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_skip_tv:
                    finish();
                    break;
                case R.id.login_agreement:
                    intent = new Intent(activityContext, PrivacyActivity.class);
                    // The two PrivacyActivity launches differ only in the "title" extra: 101 for
                    // the agreement link and 102 for the privacy link.
                    intent.putExtra("title", 101);
                    ActivityNavigator.launchIntent(activityContext, intent);
                    break;
                case R.id.login_privacy:
                    intent = new Intent(activityContext, PrivacyActivity.class);
                    intent.putExtra("title", 102);
                    ActivityNavigator.launchIntent(activityContext, intent);
                    break;
                case R.id.facebook_login_btn:
                    // Clearing the current token makes every tap run a full login, so the callback
                    // always receives a new LoginResult rather than reusing an existing session.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        Logger.debug("LoginFacebookActivity", "Already have a Facebook accessToken,clear it before logIn.");
                        LoginManager.getInstance().logOut();
                    }
                    // Only the public_profile read permission is requested. The outcome arrives
                    // through onActivityResult, then callbackManager, then the callback registered
                    // in registerFacebookCallback.
                    LoginManager.getInstance().logInWithReadPermissions(
                            activityContext,
                            Arrays.asList("public_profile"));
                    break;
            }
        }

    };


    /**
     * Handles the three Facebook outcomes. Only onSuccess with a non-null token goes on to the
     * server. Cancel and error just log and show the login_fail toast, because no loading dialog
     * is open at that point.
     */
    private void registerFacebookCallback() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        String token = loginResult.getAccessToken().getToken();
                        Logger.debug("LoginFacebookActivity", "Token received: " + (token != null));
                        Logger.debug("LoginFacebookActivity", "facebook_account_oauth_Success: " + loginResult.toString());
                        // A null token ends the flow silently: no dialog, no server call and no
                        // toast.
                        if (token != null) {
                            final ServerHttpApi serverHttpApi = ServerHttpApi.getInstance();
                            // The loading dialog opened here is dismissed in each of the three
                            // server callbacks below, so every outcome closes it.
                            showLoadingDialog(false);
                            StatisticHelper.trackCountEventWithParameter("category_account", "LoginAccount", "Type", "Facebook");
                            serverHttpApi.fbLogin(loginResult.getAccessToken().getToken(), new ResultCallback<User>() {
                                @Override
                                public void onSuccess(User result) {
                                    AppState.currentUser = result;
                                    // The user is saved as its string form under USER_INFO.
                                    // MoreSettingActivity removes this key and clears
                                    // AppState.currentUser on logout.
                                    PreferenceHelper.getInstance().putString("USER_INFO", String.valueOf(result));
                                    dismissLoadingDialog();
                                    LoginFacebookActivity.this.setResult(RESULT_CANCELED);
                                    finish();
                                }

                                @Override
                                public void onCodeError(int httpCode, String message) {
                                    dismissLoadingDialog();
                                    Logger.error("LoginFacebookActivity", "---onFailure---" + message);
                                    ToastUtil.showShort(R.string.login_fail);

                                }

                                @Override
                                public void onException(Exception e) {
                                    Logger.error("LoginFacebookActivity", "---onError---");
                                    e.printStackTrace();
                                    dismissLoadingDialog();
                                    ToastUtil.showShort(R.string.login_fail);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        Logger.error("LoginFacebookActivity", "facebook_account_oauth_Cancel");
                        ToastUtil.showShort(R.string.login_fail);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Logger.error("LoginFacebookActivity", "facebook_account_oauth_Error: " + e);
                        ToastUtil.showShort(R.string.login_fail);
                    }
                }
        );
    }

    private void initViews() {
        agreementView = (TextView) findViewById(R.id.login_agreement);
        agreementView.setOnClickListener(clickListener);
        // Wrapping the text in a u tag and passing it through Html.fromHtml makes the link text
        // show underlined. The privacy link below uses the same approach.
        String temp = "<u>" + getString(R.string.login_agreement) + "</u>";
        agreementView.setText(Html.fromHtml(temp));

        privacyPrefixView = (TextView) findViewById(R.id.login_privacy_prefix);
        privacyPrefixView.setVisibility(LocaleHelper.getLanguageCode().equals("cn") ? View.VISIBLE : View.GONE);//隐私条款前缀，仅限中文

        privacyView = (TextView) findViewById(R.id.login_privacy);
        privacyView.setOnClickListener(clickListener);
        String privacy = "<u>" + getString(R.string.login_privacy) + "</u>";
        privacyView.setText(Html.fromHtml(privacy));

        findViewById(R.id.facebook_login_btn).setOnClickListener(clickListener);
        findViewById(R.id.login_skip_tv).setOnClickListener(clickListener);

    }

    /**
     * Facebook登录回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, LoginManager's result would never reach the callback from
        // registerFacebookCallback, and tapping login would appear to do nothing.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
