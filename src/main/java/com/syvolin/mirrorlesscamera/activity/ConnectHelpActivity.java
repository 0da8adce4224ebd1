/*
 * Shows one connection help section, chosen by the int extra "help_code". Code 100 or 101 shows
 * the no-camera section, 102 shows the connect timeout section and 103 shows the Wi-Fi toggle
 * section. Each of these sets the title and makes its layout visible. For the first two, an
 * underlined link is appended to one answer's text. Tapping it opens this app's system details
 * page or the Wi-Fi settings through ActivityNavigator. LinkClickable maps the tap back to its
 * action by the id of the text view it was added to.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;

/**
 * 连接帮助界面.
 */
public class ConnectHelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_help);

        // 设置图标（返回）
        TextView left = getLeftTextView();
        left.setBackgroundResource(R.drawable.nav_back);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectHelpActivity.this.finish();
            }
        });

        // A missing extra reads as 0 and falls to default, so no section becomes visible and the
        // title is not set.
        switch (getIntent().getIntExtra("help_code", 0)) {
            // Both codes share the no-camera section and its link.
            case 100:
            case 101:
                getTitleTextView().setText(R.string.connect_help_title_no_cam);
                findViewById(R.id.help_no_cam_pair_fail).setVisibility(View.VISIBLE);
                appendHelpLink(R.id.connect_help_no_cam_bind_fail_answer3);
                break;
            case 102:
                getTitleTextView().setText(R.string.connect_help_title_connect_timeout);
                findViewById(R.id.help_connect_timeout).setVisibility(View.VISIBLE);
                appendHelpLink(R.id.connect_help_connect_timeout_answer1);
                break;
            case 103:
                getTitleTextView().setText(R.string.connect_help_title_toggle_wifi_fail);
                findViewById(R.id.help_toggle_wifi_fail).setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * The same id picks both the TextView and its link text. Only the two ids passed from onCreate
     * have a title here. The whole title is spanned and appended after the text already there.
     */
    private void appendHelpLink(int linkId) {
        TextView tv = (TextView) findViewById(linkId);

        String title = null;
        switch (linkId) {
            case R.id.connect_help_no_cam_bind_fail_answer3:
                title = getString(R.string.connect_help_bind_fail_answer3_href);
                break;
            case R.id.connect_help_connect_timeout_answer1:
                title = getString(R.string.connect_help_connect_timeout_answer1_href);
                break;
        }

        SpannableString ss = new SpannableString(title);
        ss.setSpan(new LinkClickable(linkId), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.append(ss);
        // ClickableSpan taps reach onClick only when the TextView uses LinkMovementMethod. Long
        // click is turned off so a press on the link does not start a long-click action.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLongClickable(false);
    }

    private class LinkClickable extends ClickableSpan {
        private int linkId;

        public LinkClickable(int linkId) {
            this.linkId = linkId;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Draws the link in the help link colour with an underline, on top of the default link
            // paint set by super.
            int color = ContextCompat.getColor(appContext, R.color.help_href_text_cl);
            ds.setColor(color);
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {
            // The id stored at construction decides which settings screen opens. Any other id does
            // nothing.
            switch (linkId) {
                case R.id.connect_help_no_cam_bind_fail_answer3:
                    openAppDetailsSettings();
                    break;
                case R.id.connect_help_connect_timeout_answer1:
                    openWifiSettings();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 进入系统APP详情界面.
     */
    private void openAppDetailsSettings() {
        // Opens the system details page for this app's package. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep that settings screen out of the back stack and the recents
        // list.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ActivityNavigator.launchIntentAndFinish(activityContext, intent);
    }

    /**
     * 转到Wifi列表界面.
     */
    private void openWifiSettings() {
        // Uses the system Wi-Fi settings action. Like the app details link, it goes through
        // launchIntentAndFinish.
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        ActivityNavigator.launchIntentAndFinish(activityContext, intent);
    }
}
