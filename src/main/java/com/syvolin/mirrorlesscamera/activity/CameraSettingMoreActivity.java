/*
 * Lets the user change the file format and photo quality. Tapping a row opens a setting dialog
 * that reports the choice back through SettingChangeListener; the activity then shows a loading
 * dialog and forwards the value to the CameraSettingController singleton. The controller answers
 * through onParamChanged or onParamFailed, which dismiss the dialog and redraw the labels from the
 * static fields of CameraSettingParams. The activity is registered as a controller listener in
 * onCreate and removed again in onDestroy.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.fragment.AbstractCameraSettingDialog;
import com.syvolin.mirrorlesscamera.fragment.CameraSettingFileFormatDialog;
import com.syvolin.mirrorlesscamera.fragment.CameraSettingPhotoQualityDialog;

public class CameraSettingMoreActivity extends BaseActivity implements CameraSettingController.CameraSettingListener, AbstractCameraSettingDialog.SettingChangeListener {
    private TextView photoQualityView,fileFormatView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting_more);
        initViews();
        // The labels are drawn from the current static settings before the listener is registered,
        // so they are shown even if no callback ever arrives.
        updateFileFormatLabel();
        updatePhotoQualityRow();
        CameraSettingController.getInstance().addListener(this);
    }

    private void initViews() {
        getTitleTextView().setText(getString(R.string.camera_setting_title));
        TextView leftTextView = getLeftTextView();
        leftTextView.setBackgroundResource(R.drawable.nav_back);
        leftTextView.setOnClickListener(clickListener);
        findViewById(R.id.select_file_format_rl).setOnClickListener(clickListener);
        findViewById(R.id.select_photo_quality_rl).setOnClickListener(clickListener);
        fileFormatView = (TextView) findViewById(R.id.camera_setting_more_file_format_tv);
        photoQualityView = (TextView) findViewById(R.id.camera_setting_more_photo_quality_tv);
    }

    private void updateFileFormatLabel(){
        String[] fileFormat = getResources().getStringArray(R.array.file_format_value_array_ui);
        // The UI array is indexed by the enum ordinal, so its order must match the order of
        // FileFormatValue.
        fileFormatView.setText(fileFormat[CameraSettingParams.fileFormat.ordinal()]);
    }

    private void updatePhotoQualityRow() {
        //raw 格式下不选择 图像质量
        if (CameraSettingParams.fileFormat == CameraSettingParams.FileFormatValue.RAW
                || CameraSettingParams.fileFormat == CameraSettingParams.FileFormatValue.RAW_JPG_S
                || CameraSettingParams.fileFormat == CameraSettingParams.FileFormatValue.RAW_JPG_L
                || CameraSettingParams.fileFormat == CameraSettingParams.FileFormatValue.RAW_JPG_M){
            // The shared static value is overwritten, so the label drawn below and any other
            // reader of CameraSettingParams see V20 while a RAW format is active.
            CameraSettingParams.imageQuality = CameraSettingParams.ImageQualityValue.V20;
            findViewById(R.id.select_photo_quality_rl).setEnabled(false);
        }else {
            findViewById(R.id.select_photo_quality_rl).setEnabled(true);
        }

        String[] photoQuality = getResources().getStringArray(R.array.image_quality_value_array_ui);
        // Like the file format label, this relies on the array order matching ImageQualityValue
        // ordinals.
        photoQualityView.setText(photoQuality[CameraSettingParams.imageQuality.ordinal()]);
    }

    @Override
    public void onParamChanged(int paramCode, int value) {
        switch (paramCode){
            // Code 107 refreshes only the quality row; code 109 also refreshes the format label,
            // because the row can change with the format; other codes are ignored.
            case 107:
                dismissLoadingDialog();
                updatePhotoQualityRow();
                break;
            case 109:
                dismissLoadingDialog();
                updateFileFormatLabel();
                updatePhotoQualityRow();
                break;
        }
    }

    @Override
    public void onParamFailed(int paramCode) {
        // On failure only the dialog is dismissed, so the labels keep showing the values from
        // before the attempt.
        dismissLoadingDialog();
    }

    @Override
    public void onAutoPlayChanged(CameraSettingParams.AutoPlayValue newValue) {
        // The auto-play value is stored directly, without going through the controller.
        CameraSettingParams.autoPlay = newValue;
    }

    @Override
    public void onImageAspectChanged(CameraSettingParams.ImageAspectValue newValue) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CameraSettingController.getInstance().removeListener(this);
    }

    @Override
    public void onFocusModeChanged(CameraSettingParams.FocusModeValue newValue) {
    }

    @Override
    public void onFileFormatChanged(CameraSettingParams.FileFormatValue newValue) {
        // The non-cancelable loading dialog stays up until the controller reports success or
        // failure.
        showCancelableLoadingDialog(false);
        CameraSettingController.getInstance().setFileFormat(newValue);
    }

    @Override
    public void onImageQualityChanged(CameraSettingParams.ImageQualityValue newValue) {
        showCancelableLoadingDialog(false);
        CameraSettingController.getInstance().setImageQuality(newValue);
    }

    @Override
    public void onMeteringModeChanged(CameraSettingParams.MeteringModeValue newValue) {
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the two setting rows create a dialog; the back view finishes the activity, and
            // other ids do nothing.
            AbstractCameraSettingDialog settingDialog = null;
            switch (v.getId()){
                case R.id.select_file_format_rl:
                    settingDialog = CameraSettingFileFormatDialog.newInstance(fragmentManager);
                    break;
                case R.id.select_photo_quality_rl:
                    settingDialog = CameraSettingPhotoQualityDialog.newInstance(fragmentManager);
                    break;
                case R.id.tv_left:
                    finish();
                    break;
            }
            if(settingDialog != null){
                // The listener is set before refreshSettings, so the choice made in the dialog
                // comes back to this activity.
                settingDialog.setListener(CameraSettingMoreActivity.this);
                settingDialog.refreshSettings();
            }
        }
    };
}
