/*
 * Keeps the settings rows in step with the static CameraSettingParams: a tapped row opens its
 * dialog, and a chosen value goes to CameraSettingController after the hosting LiveViewListener is
 * asked to show its operating dialog under a request code. The controller's change or failure
 * callback for that code redraws the rows and hands the code back through onResult. The fragment
 * listens to the controller from onCreate to onDestroy, and its inflated view is kept and refilled
 * each time it is requested.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;

/**
 * Live view page 0: the camera's shooting settings (aspect, focus mode, metering, auto playback,
 * file format, photo quality). Each row opens its setting dialog; a choice is sent to the camera
 * through CameraSettingController and the row shows the confirmed value.
 */
public class CameraSettingFragment extends LiveViewBaseFragment implements View.OnClickListener,
        CameraSettingController.CameraSettingListener, AbstractCameraSettingDialog.SettingChangeListener {

    /**
     * Set only when the hosting activity implements LiveViewListener; every use checks it for
     * null.
     */
    private LiveViewListener callback;

    /**
     * Inflated once and kept, so onCreateView returns the same view and bound text views each
     * time.
     */
    private View rootView;

    private TextView scaleValue;
    private TextView focusModeValue;
    private TextView meteringValue;
    private TextView autoPlaybackValue;
    private TextView fileFormatValue;
    private TextView photoQualityValue;
    private View photoQualityRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so callbacks may arrive while no view exists;
        // refreshSelection guards against that.
        CameraSettingController.getInstance().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_camera_setting, container, false);
            bindViews(rootView);
        }
        // Runs on every view request, not only the first, so values changed while the view was
        // gone are shown.
        refreshSelection();
        return rootView;
    }

    private void bindViews(View view) {
        scaleValue = (TextView) view.findViewById(R.id.camera_setting_scale_tv);
        focusModeValue = (TextView) view.findViewById(R.id.camera_setting_focus_mode_tv);
        meteringValue = (TextView) view.findViewById(R.id.camera_setting_metering_tv);
        autoPlaybackValue = (TextView) view.findViewById(R.id.camera_setting_auto_playback_tv);
        fileFormatValue = (TextView) view.findViewById(R.id.camera_setting_file_format_tv);
        photoQualityValue = (TextView) view.findViewById(R.id.camera_setting_photo_quality_tv);
        photoQualityRow = view.findViewById(R.id.camera_setting_photo_quality_rl);

        view.findViewById(R.id.camera_setting_scale_rl).setOnClickListener(this);
        view.findViewById(R.id.camera_setting_focus_mode_rl).setOnClickListener(this);
        view.findViewById(R.id.camera_setting_metering_rl).setOnClickListener(this);
        view.findViewById(R.id.camera_setting_auto_playback_rl).setOnClickListener(this);
        view.findViewById(R.id.camera_setting_file_format_rl).setOnClickListener(this);
        photoQualityRow.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof LiveViewListener) {
            callback = (LiveViewListener) getActivity();
            callback.onLiveViewAttached(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CameraSettingController.getInstance().removeListener(this);
    }

    /**
     * Shows the stored settings. In a RAW format the photo quality does not apply, so its row is
     * disabled.
     */
    @Override
    public void refreshSelection() {
        // Before the first onCreateView the text views are unset, so a controller callback at that
        // point does nothing.
        if (null == rootView) {
            return;
        }
        scaleValue.setText(String.valueOf(CameraSettingParams.imageAspect));
        focusModeValue.setText(String.valueOf(CameraSettingParams.focusMode));
        if (null != CameraSettingParams.meteringMode) {
            // Each label is picked by the enum's ordinal, so each *_ui string array must list its
            // labels in the enum's declaration order; a null value leaves the row's old text.
            meteringValue.setText(getResources().getStringArray(R.array.metering_mode_value_array_ui)[CameraSettingParams.meteringMode.ordinal()]);
        }
        if (null != CameraSettingParams.autoPlay) {
            autoPlaybackValue.setText(getResources().getStringArray(R.array.auto_play_value_array_ui)[CameraSettingParams.autoPlay.ordinal()]);
        }
        if (null != CameraSettingParams.fileFormat) {
            fileFormatValue.setText(getResources().getStringArray(R.array.file_format_value_array_ui)[CameraSettingParams.fileFormat.ordinal()]);
            // Enabled only for JPG_S, JPG_M or JPG_L; with a null fileFormat this is skipped and
            // the row keeps its previous enabled state.
            photoQualityRow.setEnabled(CameraSettingParams.fileFormat == CameraSettingParams.FileFormatValue.JPG_S
                    || CameraSettingParams.fileFormat == CameraSettingParams.FileFormatValue.JPG_M
                    || CameraSettingParams.fileFormat == CameraSettingParams.FileFormatValue.JPG_L);
        }
        if (null != CameraSettingParams.imageQuality) {
            photoQualityValue.setText(getResources().getStringArray(R.array.image_quality_value_array_ui)[CameraSettingParams.imageQuality.ordinal()]);
        }
    }

    @Override
    public void onClick(View v) {
        // An unknown view id leaves this null, and nothing is opened.
        AbstractCameraSettingDialog settingDialog = null;
        switch (v.getId()) {
            case R.id.camera_setting_scale_rl:
                settingDialog = CameraSettingScaleFragment.newInstance(getFragmentManager());
                break;
            case R.id.camera_setting_focus_mode_rl:
                settingDialog = CameraSettingFocusModeFragment.newInstance(getFragmentManager());
                break;
            case R.id.camera_setting_metering_rl:
                settingDialog = CameraSettingMeteringFragment.newInstance(getFragmentManager());
                break;
            case R.id.camera_setting_auto_playback_rl:
                settingDialog = CameraSettingAutoPlaybackDialog.newInstance(getFragmentManager());
                break;
            case R.id.camera_setting_file_format_rl:
                settingDialog = CameraSettingFileFormatDialog.newInstance(getFragmentManager());
                break;
            case R.id.camera_setting_photo_quality_rl:
                settingDialog = CameraSettingPhotoQualityDialog.newInstance(getFragmentManager());
                break;
            default:
                break;
        }
        if (settingDialog != null) {
            // The listener is set before refreshSettings so the dialog reports its choice to this
            // fragment.
            settingDialog.setListener(this);
            settingDialog.refreshSettings();
        }
    }

    /**
     * Shows the activity's loading dialog for the request; the matching result closes it.
     */
    private void notifyOperating(int paramType) {
        if (callback != null) {
            // The request code travels with the event; onParamChanged and onParamFailed later pass
            // the same code to onResult.
            callback.onItemEvent(R.string.liveview_camera_operating, Integer.valueOf(paramType));
        }
    }

    @Override
    public void onMeteringModeChanged(CameraSettingParams.MeteringModeValue newValue) {
        // Codes run 105 metering, 106 focus, 107 quality, 108 aspect, 109 format; onParamChanged
        // and onParamFailed treat 105 to 109 as the answers to these requests.
        notifyOperating(105);
        CameraSettingController.getInstance().setMeteringMode(newValue);
    }

    @Override
    public void onFocusModeChanged(CameraSettingParams.FocusModeValue newValue) {
        notifyOperating(106);
        CameraSettingController.getInstance().setFocusMode(newValue);
    }

    /**
     * Auto playback has no camera command; the choice is kept in the shared settings.
     */
    @Override
    public void onAutoPlayChanged(CameraSettingParams.AutoPlayValue newValue) {
        // No operating dialog is shown, because no controller answer will come to close it; the
        // row is redrawn at once.
        CameraSettingParams.autoPlay = newValue;
        refreshSelection();
    }

    @Override
    public void onImageQualityChanged(CameraSettingParams.ImageQualityValue newValue) {
        notifyOperating(107);
        CameraSettingController.getInstance().setImageQuality(newValue);
    }

    @Override
    public void onImageAspectChanged(CameraSettingParams.ImageAspectValue newValue) {
        notifyOperating(108);
        CameraSettingController.getInstance().setImageAspect(newValue);
    }

    @Override
    public void onFileFormatChanged(CameraSettingParams.FileFormatValue newValue) {
        notifyOperating(109);
        CameraSettingController.getInstance().setFileFormat(newValue);
    }

    /**
     * 102 (live view frame parameters) only redraws; 105 to 109 redraw and close the loading
     * dialog.
     */
    @Override
    public void onParamChanged(int paramType, int value) {
        // onResult is skipped for 102 because notifyOperating never opened a dialog for it.
        if (paramType == 102) {
            refreshSelection();
        } else if (paramType >= 105 && paramType <= 109) {
            refreshSelection();
            if (callback != null) {
                callback.onResult(paramType);
            }
        }
    }

    @Override
    public void onParamFailed(int paramType) {
        // A failure redraws too, so the row shows what CameraSettingParams holds, and onResult is
        // still called with that code.
        if (paramType >= 105 && paramType <= 109) {
            refreshSelection();
            if (callback != null) {
                callback.onResult(paramType);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        // false leaves back handling to the host.
        return false;
    }
}
