/*
 * Base for camera setting dialogs. The host registers one SettingChangeListener, and subclasses
 * report each changed setting through its callbacks with the newly chosen value.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.support.v4.app.DialogFragment;

import com.syvolin.mirrorlesscamera.common.CameraSettingParams;

public abstract class AbstractCameraSettingDialog extends DialogFragment {
    /**
     * Holds only one listener: setting it again replaces the previous one. It stays null until
     * set, so subclasses must check it before calling.
     */
    protected SettingChangeListener listener;

    public void setListener(SettingChangeListener listener) {
        this.listener = listener;
    }
    public abstract void refreshSettings();

    /**
     * One callback per setting kind, each carrying the value type for that setting.
     */
    public interface SettingChangeListener{
        void onMeteringModeChanged(CameraSettingParams.MeteringModeValue newValue);
        void onFocusModeChanged(CameraSettingParams.FocusModeValue newValue);
        void onAutoPlayChanged(CameraSettingParams.AutoPlayValue newValue);
        void onImageQualityChanged(CameraSettingParams.ImageQualityValue newValue);
        void onImageAspectChanged(CameraSettingParams.ImageAspectValue newValue);
        void onFileFormatChanged(CameraSettingParams.FileFormatValue newValue);
    }
}
