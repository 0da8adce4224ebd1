/*
 * Signs the user in either with a Xiaomi account, fetching an OAuth token on a background task, or
 * with WeChat through ShareSDK, then exchanges that token with the server through ServerHttpApi.
 * On success the returned User goes to AppState and preferences and the screen closes; failures
 * close the loading dialog and usually show a toast. At creation, if the phone is on the camera's
 * Wi-Fi, a disconnect dialog appears and choosing to keep the connection closes this screen. A
 * delayed handler message closes the loading dialog after the user returns from WeChat, and
 * onDestroy drops any pending message.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.AppInstallChecker;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.bean.User;
import com.syvolin.mirrorlesscamera.common.AppIdConfig;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.io.IOException;
import java.util.HashMap;

public class LoginActivity extends BaseActivity {

    /**
     * Set by runOpenAuthTask when the token future yields a result, before loginWithXiaomi reads
     * it.
     */
    private XiaomiOAuthResults xiaomiAuth;
    private TextView agreementText;
    private TextView privacyText;
    private TextView privacyPrefixText;
    private ServerHttpApi accountApi;
    private Intent privacyIntent;
    /**
     * Set when WeChat authorization starts and consumed by the next onResume.
     */
    private boolean wechatLoginPending = false;
    /**
     * Created eagerly and made non-cancelable in initViews; shown only when WeChat authorization
     * completes and dismissed by the wxLogin callbacks.
     */
    private LoadingDialog loadingDialog3 = new LoadingDialog();

    /**
     * Any message closes the loading dialog; it is created on the main thread, so the no-argument
     * constructor binds it to the main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissLoadingDialog();
        }
    };
    //微信登录监听
    private PlatformActionListener listener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            Logger.error("LoginActivity", "onComplete");
            if (platform.isAuthValid()) {
                PlatformDb platDB = platform.getDb();//获取数平台数据DB
                String uid = platDB.getUserId();
                if (uid != null) {
                    String token = platDB.getToken();
                    loginWithWechat(token, uid);
                    // The server call is already started when the dialog is shown; the null checks
                    // guard against a listener call before or after the views exist.
                    if (fragmentManager != null && loadingDialog3 != null) {
                        loadingDialog3.showDialog(fragmentManager);
                    }
                } else {
                    Logger.error("LoginActivity", "uid ================ null");
                }
            } else {
                Logger.error("LoginActivity", "================微信授权没有完成");
            }
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            // Errors close the loading dialog and show a failure toast, while a cancel closes it
            // silently.
            Logger.error("LoginActivity", "onError--" + throwable);
            dismissLoadingDialog();
            ToastUtil.showShort(R.string.login_fail);
        }

        @Override
        public void onCancel(Platform platform, int i) {
            Logger.error("LoginActivity", "onCancel");
            dismissLoadingDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        agreementText = (TextView) findViewById(R.id.login_agreement);
        privacyText = (TextView) findViewById(R.id.login_privacy);
        privacyPrefixText = (TextView) findViewById(R.id.login_privacy_prefix);
        accountApi = new ServerHttpApi(this);
        initViews();
        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
            // Choosing to keep the camera connection closes the login screen; the other callbacks
            // take no action here.
            CameraWifiManager.getInstance().showDisconnectDialog(this, new CameraWifiManager.DisconnectCallback() {
                @Override
                public void onConfirmDisconnect() {

                }

                @Override
                public void onKeepConnection() {
                    finish();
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
     * The agreement, privacy, login, WeChat and skip views all share clickListener, which switches
     * on the view id.
     */
    private void initViews() {
        agreementText.setOnClickListener(clickListener);
        privacyText.setOnClickListener(clickListener);
        String agreementText1 = "" + getString(R.string.login_agreement) + "";
        agreementText.setText(Html.fromHtml(agreementText1));
        String privacyText1 = "" + getString(R.string.login_privacy) + "";
        privacyText.setText(Html.fromHtml(privacyText1));
        privacyPrefixText.setVisibility(LocaleHelper.getLanguageCode().equals("") ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_btn).setOnClickListener(clickListener);
        findViewById(R.id.wechat_login_btn).setOnClickListener(clickListener);
        findViewById(R.id.login_skip_tv).setOnClickListener(clickListener);
        loadingDialog3.setCancelable(false);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_agreement:
                    // Both links open PrivacyActivity, with title extra 101 for the agreement and
                    // 102 for privacy.
                    privacyIntent = new Intent(activityContext, PrivacyActivity.class);
                    privacyIntent.putExtra("title", 101);
                    ActivityNavigator.launchIntent(activityContext, privacyIntent);
                    break;
                case R.id.login_privacy:
                    privacyIntent = new Intent(activityContext, PrivacyActivity.class);
                    privacyIntent.putExtra("title", 102);
                    ActivityNavigator.launchIntent(activityContext, privacyIntent);
                    break;
                case R.id.login_btn:
                    // The loading dialog goes up before the token request, and each outcome in
                    // runOpenAuthTask or loginWithXiaomi must take it down.
                    showCancelableLoadingDialog(false);
                    startXiaomiLogin();
                    break;
                case R.id.wechat_login_btn:
                    // Checks for the WeChat app package first, so authorization is never started
                    // without the client.
                    if (!AppInstallChecker.isAppInstalled(activityContext, "com.tencent.mm")) {
                        ToastUtil.showShort(activityContext.getString(R.string.album_app_no_wechat));
                        return;
                    } else {
                        showCancelableLoadingDialog(false);
                        wechatLoginPending = true;
                        Platform platform = ShareSDK.getPlatform(Wechat.NAME);
                        platform.SSOSetting(false);
                        platform.setPlatformActionListener(listener);
                        // The stored account and cookies are removed so each attempt authorizes
                        // again; showUser(null) starts authorization with results delivered to
                        // listener.
                        platform.removeAccount(true);
                        ShareSDK.removeCookieOnAuthorize(true);
                        platform.showUser(null);
                    }
                    break;
                case R.id.login_skip_tv:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void startXiaomiLogin() {
        // startGetAccessToken returns a future at once; runOpenAuthTask waits for it off the UI
        // thread.
        runOpenAuthTask(new XiaomiOAuthorize()
                .setAppId(AppIdConfig.appId.longValue())
                .setRedirectUrl("")
                .setScope(new int[]{1, 3})
                .setSkipConfirm(true).setKeepCookies(false)
                .setNoMiui(false).startGetAccessToken(this));
    }

    private void loginWithXiaomi() {
        // Returns quietly if no token was obtained, leaving any dialog as it is.
        if (xiaomiAuth == null) {
            return;
        }
        StatisticHelper.trackCountEventWithParameter("category_account", "LoginAccount", "Type", "");
        // Sends the access token, its expiry and MAC key; on success the user and its string form
        // under "USER_INFO" are stored and the screen finishes with RESULT_CANCELED, while both
        // failure paths toast and keep the screen open.
        accountApi.xmlLogin(xiaomiAuth.getAccessToken(), xiaomiAuth.getExpiresIn(), xiaomiAuth.getMacKey(), new ResultCallback<User>() {
            @Override
            public void onSuccess(User data) {
                AppState.currentUser = data;
                PreferenceHelper.getInstance().putString("USER_INFO", String.valueOf(data));
                dismissLoadingDialog();
                LoginActivity.this.setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onCodeError(int errorCode, String des) {
                dismissLoadingDialog();
                Logger.debug("LoginActivity", "---onFailure---");
                ToastUtil.showShort(R.string.login_fail);
            }

            @Override
            public void onException(Exception e) {
                Logger.debug("LoginActivity", "---onError---");
                dismissLoadingDialog();
                ToastUtil.showShort(R.string.login_fail);
            }
        });
    }

    /**
     * getResult blocks, so it runs in doInBackground; each of the three caught exception types is
     * kept in the task's field and handled in onPostExecute on the UI thread.
     */
    private <V> void runOpenAuthTask(final XiaomiOAuthFuture<V> openAuthFuture) {
        new AsyncTask<Void, Void, V>() {
            Exception exception;

            @Override
            protected void onPreExecute() {
                Logger.debug("LoginActivity", "waiting for Future result...");
            }

            @Override
            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    result = openAuthFuture.getResult();
                } catch (IOException ex) {
                    exception = ex;
                } catch (OperationCanceledException ex) {
                    exception = ex;
                } catch (XMAuthericationException ex) {
                    exception = ex;
                }
                return result;
            }

            @Override
            protected void onPostExecute(V result) {
                // Only an XiaomiOAuthResults result triggers the server login; an exception closes
                // the dialog with just a log, and a null result with no exception also shows a
                // failure toast.
                if (result != null) {
                    if (result instanceof XiaomiOAuthResults) {
                        xiaomiAuth = ((XiaomiOAuthResults) result);
                        loginWithXiaomi();
                    }
                    Logger.debug("LoginActivity", result.toString());
                } else if (exception != null) {
                    dismissLoadingDialog();
                    Logger.error("LoginActivity", exception.toString());
                } else {
                    dismissLoadingDialog();
                    ToastUtil.showShort(R.string.login_fail);
                    Logger.warn("LoginActivity", "done and ... get no result :(");
                }
            }
        }.execute();
    }

    /**
     * openId is the user id read from ShareSDK's platform database in onComplete.
     */
    private void loginWithWechat(String token, String openId) {
        Logger.error("LoginActivity", "==============" + openId);
        StatisticHelper.trackCountEventWithParameter("category_account", "LoginAccount", "Type", "Wechat");
        accountApi.wxLogin(token, openId, new ResultCallback<User>() {
            @Override
            public void onSuccess(User user) {
                AppState.currentUser = user;
                PreferenceHelper.getInstance().putString("USER_INFO", String.valueOf(user));
                loadingDialog3.dismissDialog(fragmentManager);
                LoginActivity.this.setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onCodeError(int errorCode, String des) {
                Logger.error("LoginActivity", "onFailure-->" + des);
                loadingDialog3.dismissDialog(fragmentManager);
            }

            @Override
            public void onException(Exception e) {
                loadingDialog3.dismissDialog(fragmentManager);
                Logger.error("LoginActivity", "onError-->" + e);
                ToastUtil.showShort(R.string.login_fail);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from WeChat closes the loading dialog 1500 ms later; the flag is cleared so
        // this happens once per attempt.
        if (wechatLoginPending) {
            handler.sendEmptyMessageDelayed(0, 1500);
            wechatLoginPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first and leaves the screen, then any pending server request is cancelled.
        super.onBackPressed();
        if (accountApi != null) {
            accountApi.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // A null token removes every pending message and callback, so the delayed dismiss
            // never runs after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
