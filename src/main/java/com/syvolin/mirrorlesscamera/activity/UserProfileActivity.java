/*
 * Shows the current user's name and portrait under a titled bar that has a back button.
 * initViews() runs once in onCreate() to look up the views and attach one shared click listener.
 * showUserProfile() runs on every onResume(), so the user data is read again each time the screen
 * returns. Of the clicks routed to clickListener, only id tv_left is handled, and it finishes the
 * activity.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.util.Logger;

/**
 * 个人资料
 */

public class UserProfileActivity extends BaseActivity {

    private SimpleDraweeView portraitView;
    private TextView nameView, sexView, regionView, signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        initViews();
    }

    private void initViews(){
        getTitleTextView().setText(getString(R.string.setting_user_profile));
        TextView tv_back = getLeftTextView();
        tv_back.setBackgroundResource(R.drawable.nav_back);
        // clickListener is set by a field initializer when the instance is built, so it is already
        // non-null when onCreate() reaches this line.
        tv_back.setOnClickListener(clickListener);

        portraitView = (SimpleDraweeView)findViewById(R.id.user_portrait_iv);
        nameView = (TextView)findViewById(R.id.user_name_tv);
        sexView = (TextView)findViewById(R.id.user_sex_tv);
        regionView = (TextView)findViewById(R.id.user_region_tv);
        signatureView = (TextView)findViewById(R.id.user_signature_tv);

        findViewById(R.id.user_portrait_iv).setOnClickListener(clickListener);
        findViewById(R.id.name_tv).setOnClickListener(clickListener);
        findViewById(R.id.sex_tv).setOnClickListener(clickListener);
        findViewById(R.id.region_tv).setOnClickListener(clickListener);
        findViewById(R.id.signature_tv).setOnClickListener(clickListener);
    }

    private void showUserProfile() {
        // Without a current user, the views keep whatever they showed before and an error is
        // logged.
        if (AppState.currentUser != null) {
            nameView.setText(AppState.currentUser.userName == null ? "" : AppState.currentUser.userName);
            if(TextUtils.isEmpty(AppState.currentUser.userImg)){
                String uri="res://"+getPackageName()+"/2131165593";
                portraitView.setImageURI(Uri.parse(uri));
            }else{
                portraitView.setImageURI(Uri.parse(AppState.currentUser.userImg));
            }
        }else {
            Logger.error("UserProfileActivity","User Invalid!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUserProfile();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    finish();
                    break;
            }
        }
    };

}
