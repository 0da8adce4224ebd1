/*
 * Shows a FAQ web page inside a LoadingWebView, with a custom action bar that holds a back button,
 * a close button and a title. onCreate installs the custom bar, binds its views, then loads the
 * URL passed in the intent extra "faq_selection_url". Page titles reported by the web view are
 * copied into the bar title. Both hardware back and the left button step back through the web
 * view's history and finish the activity only when there is no history left. Lifecycle callbacks
 * are forwarded to the web view.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.widget.LoadingWebView;

public class FaqSelectionActivity extends BaseActivity {

    private LoadingWebView webView;

    private ActionBar actionBar;
    private TextView leftButton;
    private TextView rightButton;
    private TextView titleView;

    private void initWebView() {
        webView = (LoadingWebView) findViewById(R.id.faq_selection_wb);
        webView.loadPage(getIntent().getStringExtra("faq_selection_url"));
        // The chrome client copies every title the page reports into the bar title, so titleView
        // must already be bound when this is set.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleView.setText(title);
            }
        });
    }

    private void initActionBar() {
        actionBar = getActionBar();
        if (actionBar != null) {
            // initCustomActionBarViews reads this custom view back with getCustomView, so it must
            // run after this method.
            actionBar.setCustomView(R.layout.faq_actionbar_layout);
        }
    }

    private void initCustomActionBarViews() {
        if (actionBar != null) {
            View customView = actionBar.getCustomView();
            leftButton = (TextView) customView.findViewById(R.id.faq_tv_left);
            rightButton = (TextView) customView.findViewById(R.id.faq_tv_right);
            titleView = (TextView) customView.findViewById(R.id.faq_tv_title);

            leftButton.setBackgroundResource(R.drawable.nav_back);
            leftButton.setOnClickListener(clickListener);

            rightButton.setText(R.string.faq_close);
            rightButton.setTextColor(getResColor(R.color.white));
            rightButton.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_selection);

        // Order matters: the bar's custom view must exist before its buttons are looked up, and
        // titleView must be bound before web view title callbacks can arrive.
        initActionBar();
        initCustomActionBarViews();
        initWebView();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canNavigateBack()) {
            webView.navigateBack();
            // After stepping back, the bar title is reset to the title of the page now shown.
            titleView.setText(webView.getTitle());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One listener serves both bar buttons: the left button behaves like onBackPressed, and the
     * right button closes the screen whatever the history holds.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.faq_tv_left:
                    if (webView != null && webView.canNavigateBack()) {
                        webView.navigateBack();
                        titleView.setText(webView.getTitle());
                    } else {
                        finish();
                    }
                    break;
                case R.id.faq_tv_right:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        // The web view is resumed before, and paused or stopped after, the superclass callbacks
        // run.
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
}
