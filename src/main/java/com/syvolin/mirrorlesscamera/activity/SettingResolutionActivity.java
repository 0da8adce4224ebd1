/*
 * Lets the user pick an image resolution, stored as an int under "SETTING_RESOLUTION": 1 for the
 * original row and 2 for the middle row. Each tap marks the row and saves its value at once.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.util.PreferenceHelper;

public class SettingResolutionActivity extends BaseActivity {
    private TextView originalView;
    private TextView middleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_resolution);
        initViews();
    }

    private void initViews() {
        getTitleTextView().setText(getString(R.string.settings_resolution_title));
        TextView leftView = getLeftTextView();
        leftView.setBackgroundResource(R.drawable.nav_back);
        leftView.setOnClickListener(clickListener);

        originalView = (TextView) findViewById(R.id.setting_resolution_original);
        middleView = (TextView) findViewById(R.id.setting_resolution_middle);
        originalView.setOnClickListener(clickListener);
        middleView.setOnClickListener(clickListener);

        // Only a stored 2 marks the middle row; 1, the default when nothing is saved, or any other
        // value marks the original row.
        int resolutionType = PreferenceHelper.getInstance().getInt("SETTING_RESOLUTION", 1);
        if (resolutionType == 2) {
            setResolutionSelected(middleView, true);
            setResolutionSelected(originalView, false);
        } else {
            setResolutionSelected(originalView, true);
            setResolutionSelected(middleView, false);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    finish();
                    break;
                case R.id.setting_resolution_original:
                    setResolutionSelected(originalView, true);
                    setResolutionSelected(middleView, false);
                    PreferenceHelper.getInstance().putInt("SETTING_RESOLUTION", 1);
                    break;
                case R.id.setting_resolution_middle:
                    setResolutionSelected(middleView, true);
                    setResolutionSelected(originalView, false);
                    PreferenceHelper.getInstance().putInt("SETTING_RESOLUTION", 2);
                    break;
            }
        }
    };

    /**
     * Marks the row as chosen with the selected icon and blue text, or as not chosen with the
     * unselected icon and black90 text.
     */
    private void setResolutionSelected(TextView resolutionTv, boolean select) {
        if (select) {
            resolutionTv.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.item_selected_normal), null, null, null);
            resolutionTv.setTextColor(getResources().getColor(R.color.blue));
        } else {
            resolutionTv.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.item_not_selected), null, null, null);
            resolutionTv.setTextColor(getResources().getColor(R.color.black90));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
