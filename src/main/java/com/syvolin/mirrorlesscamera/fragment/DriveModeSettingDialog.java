/*
 * A full-screen translucent dialog that lets the user pick the camera drive mode: single,
 * continuous, 2-second delay or 10-second delay. The highlighted button follows the shared
 * CameraSettingParams.driveMode, both when the view is built and on every resume. Tapping a
 * different mode logs a statistics event and hands the new mode to the OnModeSelectedListener,
 * without writing driveMode itself. Every tap, close included, dismisses the dialog. The result of
 * a firmware check decides which delay button views are used and whether continuous is shown.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.util.CommonUtil;

public class DriveModeSettingDialog extends DialogFragment
                                    implements View.OnClickListener
{

    public interface OnModeSelectedListener
    {
        void onModeSelected(CameraSettingParams.DriveModeValue mode);
    }
    public interface OnDismissListener
    {
        void onDismissed();
    }

    public static DriveModeSettingDialog newInstance()
    {
        return new DriveModeSettingDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TranslucentNoTitle);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog)
        {
            // The window is stretched to fill the screen here in onStart, once the dialog and its
            // window exist.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The selection is cleared and rebuilt from driveMode on each resume, so a drive mode
        // change made since the last display is reflected.
        singleButton.setSelected(false);
        continuousButton.setSelected(false);
        delay2sButton.setSelected(false);
        delay10sButton.setSelected(false);

        // Continuous is disabled whenever the image quality is V50.
        continuousButton.setEnabled(CameraSettingParams.imageQuality != CameraSettingParams.ImageQualityValue.V50);
        if(null != CameraSettingParams.driveMode)
            switch (CameraSettingParams.driveMode){
                case Single:
                    singleButton.setSelected(true);
                    break;
                case Continuous:
                    continuousButton.setSelected(true);
                    break;
                case Delay2:
                    delay2sButton.setSelected(true);
                    break;
                case Delay10:
                    delay10sButton.setSelected(true);
                    break;
                default:break;
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialog_drive_mode_setting, container);
        // bindViews must run before refreshSelection, which reads the button fields that bindViews
        // assigns.
        bindViews(rootView);
        refreshSelection();
        return rootView;
    }

    private void refreshSelection()
    {
        // With no drive mode known yet, no button is highlighted.
        if(null == CameraSettingParams.driveMode){
            return;
        }
        switch (CameraSettingParams.driveMode){
            case Single:
                singleButton.setSelected(true);
                break;
            case Continuous:
                continuousButton.setSelected(true);
                break;
            case Delay2:
                delay2sButton.setSelected(true);
                break;
            case Delay10:
                delay10sButton.setSelected(true);
                break;
            default:break;
        }
    }

    private void bindViews(View view){
        closeButton = (ImageView)view.findViewById(R.id.close_dialog);
        singleButton = (TextView) view.findViewById(R.id.drive_mode_button_single);
        continuousButton = (TextView) view.findViewById(R.id.drive_mode_button_continuous);
        // When isFirmwareAtLeast2_2 returns false, the delay1 button views are used and continuous
        // is hidden; otherwise the plain delay views are used and continuous is shown. The chosen
        // delay pair is made visible here and given click listeners.
        if (!CommonUtil.isFirmwareAtLeast2_2()) {
            delay2sButton = (TextView) view.findViewById(R.id.drive_mode_button_2sec_delay1);
            delay10sButton = (TextView) view.findViewById(R.id.drive_mode_button_10sec_delay1);
            continuousButton.setVisibility(View.GONE);
        } else {
            delay2sButton = (TextView) view.findViewById(R.id.drive_mode_button_2sec_delay);
            delay10sButton = (TextView) view.findViewById(R.id.drive_mode_button_10sec_delay);
            continuousButton.setVisibility(View.VISIBLE);
        }
        delay2sButton.setVisibility(View.VISIBLE);
        delay10sButton.setVisibility(View.VISIBLE);

        closeButton.setOnClickListener(this);
        singleButton.setOnClickListener(this);
        continuousButton.setOnClickListener(this);
        delay2sButton.setOnClickListener(this);
        delay10sButton.setOnClickListener(this);
    }

    private void clearSelection(){
        singleButton.setSelected(false);
        continuousButton.setSelected(false);
        delay2sButton.setSelected(false);
        delay10sButton.setSelected(false);
    }

    @Override
    public void onClick(View v)
    {
        // Any tap other than close moves the highlight to the tapped button before the dialog
        // closes.
        if(v.getId() != R.id.close_dialog){
            clearSelection();
            v.setSelected(true);
        }
        switch (v.getId()){
            case R.id.close_dialog:
                break;
            // Each mode case logs and notifies only when the tapped mode differs from the current
            // driveMode, so tapping the active mode again just closes the dialog.
            case R.id.drive_mode_button_single:
                if(CameraSettingParams.driveMode != CameraSettingParams.DriveModeValue.Single){
                    StatisticHelper.trackCountEventWithParameter(
                            "category_album",
                            "DriveMode",
                            "Type",
                            "Single");
                    notifyModeSelected(CameraSettingParams.DriveModeValue.Single);
                }
                break;
            case R.id.drive_mode_button_continuous:
                if(CameraSettingParams.driveMode != CameraSettingParams.DriveModeValue.Continuous) {
                    StatisticHelper.trackCountEventWithParameter(
                            "category_album",
                            "DriveMode",
                            "Type",
                            "Continuous");
                    notifyModeSelected(CameraSettingParams.DriveModeValue.Continuous);
                }
                break;
            // Both view ids for a delay length map to the same mode, covering whichever button
            // pair bindViews chose.
            case R.id.drive_mode_button_2sec_delay:
            case R.id.drive_mode_button_2sec_delay1:
                if(CameraSettingParams.driveMode != CameraSettingParams.DriveModeValue.Delay2) {
                    StatisticHelper.trackCountEventWithParameter(
                            "category_album",
                            "DriveMode",
                            "Type",
                            "2s");
                    notifyModeSelected(CameraSettingParams.DriveModeValue.Delay2);
                }
                break;
            case R.id.drive_mode_button_10sec_delay:
            case R.id.drive_mode_button_10sec_delay1:
                if(CameraSettingParams.driveMode != CameraSettingParams.DriveModeValue.Delay10) {
                    StatisticHelper.trackCountEventWithParameter(
                            "category_album",
                            "DriveMode",
                            "Type",
                            "10s");
                    notifyModeSelected(CameraSettingParams.DriveModeValue.Delay10);
                }
                break;
            default:
                break;

        }
        // Reached for every tap, close included.
        dismiss();
    }

    public void show(FragmentManager manager)
    {
        // Pending transactions run first so that isAdded reflects any add already queued, which
        // keeps two quick calls from adding the fragment twice. commitAllowingStateLoss lets the
        // dialog show even after the activity has saved its state.
        manager.executePendingTransactions();
        if (!isAdded())
        {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, getClass().getSimpleName());
            ft.commitAllowingStateLoss();
        }
    }

    private void notifyModeSelected(CameraSettingParams.DriveModeValue mode){
        if(null != modeListener)
        {
            modeListener.onModeSelected(mode);
        }
    }

    public void setOnModeSelectedListener(OnModeSelectedListener listener)
    {
        this.modeListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The superclass dismissal and the dismiss listener run only when the fragment is not
        // visible at that moment.
        if (!isVisible()) {
            super.onDismiss(dialog);
            if(dismissListener != null){
                dismissListener.onDismissed();
            }
        }
    }


    private View rootView;
    private ImageView closeButton;
    private TextView singleButton;
    private TextView continuousButton;
    private TextView delay2sButton;
    private TextView delay10sButton;
    /**
     * Both listeners may be null; notifyModeSelected and onDismiss check for null before calling
     * them.
     */
    private OnModeSelectedListener modeListener;
    private OnDismissListener dismissListener;
}
