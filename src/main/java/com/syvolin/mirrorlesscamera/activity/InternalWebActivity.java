/*
 * Shows a web page, whose URL comes in the intent extras, inside a LoadingWebView, under a custom
 * action bar that shows the page title with back and close buttons. start opens it from an
 * activity, while startFromPush opens it from the application context as a new task and marks the
 * push origin, so back leads to MainActivity instead. When the phone is on the camera's Wi-Fi, a
 * disconnect dialog is shown and the page reloads after a successful network switch. Resume, pause
 * and stop are forwarded to the web view.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.widget.LoadingWebView;

public class InternalWebActivity extends BaseActivity {

    private LoadingWebView webView;
    private TextView leftTextView;
    private TextView rightTextView;
    private TextView titleTextView;
    private boolean isMessagePage;
    private ActionBar actionBar6;
    /**
     * Set from the push extra; makes handleBack open MainActivity instead of going back through
     * web history.
     */
    private boolean fromMessagePush;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.faq_tv_left:
                    handleBack();
                    break;
                case R.id.faq_tv_right:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing for a null activity or an empty URL. The title extra is added only when
     * non-empty, otherwise the bar shows the title reported by the page.
     */
    public static void start(Activity activity, String url, String title, boolean isMessagePage) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, InternalWebActivity.class);
        intent.putExtra("faq_selection_url", url);
        intent.putExtra("is_message_page", isMessagePage);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("faq_selection_title", title);
        }
        activity.startActivity(intent);
    }

    public static void startFromPush(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(MApplication.getInstance(), InternalWebActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context
        // such as the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("faq_selection_url", url);
        intent.putExtra("is_from_message_push", true);
        intent.putExtra("is_message_page", true);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("faq_selection_title", title);
        }
        MApplication.getInstance().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_selection);
        fromMessagePush = getIntent().getBooleanExtra("is_from_message_push", false);
        isMessagePage = getIntent().getBooleanExtra("is_message_page", false);
        // The custom view must be set before bindActionBarViews binds its children. titleTextView
        // must be bound before the page loads, because onReceivedTitle writes to it.
        setupActionBarView();
        bindActionBarViews();
        initWebView();
        // Of the dialog's callbacks, only onSwitchSucceeded acts, reloading the page already
        // requested in initWebView; the other outcomes leave the page as it is.
        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
            CameraWifiManager.getInstance().showDisconnectDialog(this,
                    new CameraWifiManager.DisconnectCallback() {
                @Override
                public void onConfirmDisconnect() {

                }

                @Override
                public void onSwitchSucceeded() {
                    webView.reloadPage();
                }

                @Override
                public void onSwitchFailed() {

                }

                @Override
                public void onKeepConnection() {

                }
            });
        }
    }

    private void initWebView() {
        webView = (LoadingWebView) findViewById(R.id.faq_selection_wb);
        webView.loadPage(getIntent().getStringExtra("faq_selection_url"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleTextView.setText(title);
            }
        });
    }

    private void setupActionBarView() {
        actionBar6 = getActionBar();
        if (actionBar6 != null)
            actionBar6.setCustomView(R.layout.faq_actionbar_layout);
    }

    private void bindActionBarViews() {
        if (actionBar6 == null) {
            return;
        }

        View customView = actionBar6.getCustomView();
        leftTextView = (TextView) customView.findViewById(R.id.faq_tv_left);
        rightTextView = (TextView) customView.findViewById(R.id.faq_tv_right);
        titleTextView = (TextView) customView.findViewById(R.id.faq_tv_title);
        leftTextView.setBackgroundResource(R.drawable.nav_back);
        leftTextView.setOnClickListener(clickListener);

        // On message pages the close button is hidden, but it is still labelled and wired.
        if (isMessagePage) {
            rightTextView.setVisibility(View.GONE);
        }
        rightTextView.setText(R.string.faq_close);
        rightTextView.setTextColor(getColorCompat(R.color.white));
        rightTextView.setOnClickListener(clickListener);
    }

    /**
     * Checks run in order: push origin, then web history, then finish. After stepping back, the
     * title is set from the web view directly, because it reflects the page just returned to.
     */
    private void handleBack() {
        if (fromMessagePush) {
            ActivityNavigator.launchAndFinish(activityContext, MainActivity.class);
        } else if (webView != null && webView.canNavigateBack()) {
            webView.navigateBack();
            titleTextView.setText(webView.getTitle());
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        webView.resumeWebView();
        super.onResume();
    }

    @Override
    protected void onPause() {
        webView.pauseWebView();
        super.onPause();
    }

    @Override
    protected void onStop() {
        webView.stopWebView();
        super.onStop();
    }

    /**
     * super is not called, so the back key goes through handleBack and follows web history like
     * the left button.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }
}
