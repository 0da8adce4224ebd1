/*
 * Lets the user pick the image file format, stored as an int under the preference key
 * "SETTING_IMAGE_FILE_FORMAT": 1 for the jpg_only row, 2 for raw_only and 3 for raw_and_jpg. On
 * start, the stored value, or 1 if none is stored, is marked. Each tap marks the row and saves its
 * value at once, with no confirmation step.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.util.PreferenceHelper;

public class SettingRawActivity extends BaseActivity {
    private TextView jpgOnlyView;
    private TextView rawOnlyView;
    private TextView rawAndJpgView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_raw);
        initViews();
    }

    private void initViews() {
        getTitleTextView().setText(R.string.setting_raw_and_jpg);
        TextView leftView = getLeftTextView();
        leftView.setBackgroundResource(R.drawable.nav_back);
        leftView.setOnClickListener(clickListener);

        jpgOnlyView = (TextView) findViewById(R.id.jpg_only);
        jpgOnlyView.setOnClickListener(clickListener);
        rawOnlyView = (TextView) findViewById(R.id.raw_only);
        rawOnlyView.setOnClickListener(clickListener);
        rawAndJpgView = (TextView) findViewById(R.id.raw_and_jpg);
        rawAndJpgView.setOnClickListener(clickListener);

        // Defaults to 1, so the JPG-only row is marked when nothing has been saved yet.
        int format = PreferenceHelper.getInstance().getInt("SETTING_IMAGE_FILE_FORMAT", 1);
        selectFormat(format);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    finish();
                    break;
                case R.id.jpg_only:
                    selectFormat(1);
                    PreferenceHelper.getInstance().putInt("SETTING_IMAGE_FILE_FORMAT", 1);
                    break;
                case R.id.raw_only:
                    selectFormat(2);
                    PreferenceHelper.getInstance().putInt("SETTING_IMAGE_FILE_FORMAT", 2);
                    break;
                case R.id.raw_and_jpg:
                    selectFormat(3);
                    PreferenceHelper.getInstance().putInt("SETTING_IMAGE_FILE_FORMAT", 3);
                    break;
            }
        }
    };

    /**
     * Marks exactly one of the three rows for 1, 2 or 3; any other value leaves every row as it
     * was.
     */
    private void selectFormat(int format) {
        switch (format) {
            case 1:
                setFormatSelected(jpgOnlyView, true);
                setFormatSelected(rawOnlyView, false);
                setFormatSelected(rawAndJpgView, false);
                break;
            case 2:
                setFormatSelected(jpgOnlyView, false);
                setFormatSelected(rawOnlyView, true);
                setFormatSelected(rawAndJpgView, false);
                break;
            case 3:
                setFormatSelected(jpgOnlyView, false);
                setFormatSelected(rawOnlyView, false);
                setFormatSelected(rawAndJpgView, true);
                break;
        }
    }

    /**
     * A chosen row gets the selected icon and blue text; every other row gets the unselected icon
     * and black90 text.
     */
    private void setFormatSelected(TextView formatTv, boolean select) {
        if (select) {
            formatTv.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.item_selected_normal), null, null, null);
            formatTv.setTextColor(getResources().getColor(R.color.blue));
        } else {
            formatTv.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.item_not_selected), null, null, null);
            formatTv.setTextColor(getResources().getColor(R.color.black90));
        }
    }
}
