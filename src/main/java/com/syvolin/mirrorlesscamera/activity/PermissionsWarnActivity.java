/*
 * Screen that shows the denied permission names passed in the intent, one per line, with a back
 * control that finishes it and a button that sends the user to the system's details page for this
 * app.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CommonConstants;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;

import java.util.ArrayList;

/**
 * Lists the permissions the user denied (extra "DENIEDPMLIST") and opens this app's system
 * details page, where they can be granted.
 */
public class PermissionsWarnActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_warn);

        TextView left = getLeftTextView();
        // The left action bar slot becomes the back control: the nav_back drawable as its
        // background and a click that finishes the screen.
        left.setBackgroundResource(R.drawable.nav_back);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without the extra, the list view keeps whatever text its layout gives it.
        ArrayList<String> denied = getIntent().getStringArrayListExtra(CommonConstants.EXTRA_KEY_DENIED_PMLIST);
        if (denied != null) {
            ((TextView) findViewById(R.id.permissions_list_tv)).setText(TextUtils.join("\n", denied));
        }

        findViewById(R.id.permissions_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI names which app's details page the settings screen opens, and
                // getPackageName makes that this app.
                intent.setData(Uri.parse("package:" + getPackageName()));
                ActivityNavigator.launchIntentAndFinish(activityContext, intent);
            }
        });
    }
}
