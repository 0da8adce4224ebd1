/*
 * Shows either the user agreement or the privacy policy from an HTML file bundled in the app's
 * assets inside a WebView, chosen by the intent's int "title" extra, with a back button that
 * closes the screen.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.util.Logger;

public class PrivacyActivity extends BaseActivity {
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        applyThemeBar();
        TextView leftView = getLeftTextView();
        leftView.setBackgroundResource(R.drawable.nav_back);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.privacy_content_wv);
        Logger.error("-------------", "" + getIntent().getIntExtra("title", 0));
        // 101 selects the agreement and 102 the privacy policy; any other value, including the
        // default 0 when the extra is missing, sets neither the title nor a page.
        switch (getIntent().getIntExtra("title",0)){
            case 101:
                getTitleTextView().setText(R.string.login_agreement);
                // International builds load the _int.htm variant of each document.
                webView.loadUrl(AppEnvironment.isInternational()?
                        "file:///android_asset/syvolin_agreement_int.htm"
                        :"file:///android_asset/syvolin_agreement.html");

                break;
            case 102:
                getTitleTextView().setText(R.string.login_privacy);
                webView.loadUrl(AppEnvironment.isInternational()?
                                "file:///android_asset/syvolin_privacy_int.htm"
                                :"file:///android_asset/syvolin_privacy.html");
                break;
        }
    }
}
