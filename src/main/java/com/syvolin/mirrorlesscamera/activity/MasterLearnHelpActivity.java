/*
 * Shows the tutorial page from a bundled HTML asset in a WebView, with a back button that closes
 * the screen. A loading dialog is shown before the page is requested and dismissed from
 * onPageFinished.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;

public class MasterLearnHelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_learn_help);
        initViews();
    }

    private void initViews() {
        getTitleTextView().setText(getString(R.string.settings_tutorial));

        getLeftTextView().setBackgroundResource(R.drawable.nav_back);
        getLeftTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showLoadingDialog();
        final WebView webView = (WebView) findViewById(R.id.webview);

        // Only the exact code "cn" loads the Chinese page. Every other language falls back to the
        // English asset.
        if (LocaleHelper.getLanguageCode().equals("cn")) {
            webView.loadUrl("file:///android_asset/master_learn_cn.html");
        } else {
            webView.loadUrl("file:///android_asset/master_learn_en.html");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This is the only place the dialog is dismissed, so it stays up until the WebView
                // reports the page has finished.
                dismissLoadingDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
