/*
 * Shows a square 280 by 280 dp picker for the three focus modes SAF, MF and CAF, and reports a
 * changed mode to the base dialog's listener. Selection is kept in each row's View selected state.
 * syncSelection sets it from CameraSettingParams.focusMode when the view is built, and onClick
 * clears all three rows and selects the tapped one before dismissing. refreshSettings shows the
 * dialog through the FragmentManager passed to newInstance.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.FocusModeValue;

/**
 * Focus Mode Setting Dialog.
 */
public class CameraSettingFocusModeFragment extends AbstractCameraSettingDialog implements View.OnClickListener {

    private TextView sAfTv;
    private TextView mfTv;
    private TextView cAfTv;
    /**
     * refreshSettings uses this directly, so it must be set through newInstance before that call.
     */
    private FragmentManager fragmentManager;

    public static CameraSettingFocusModeFragment newInstance(FragmentManager fragmentManager) {
        CameraSettingFocusModeFragment dialog = new CameraSettingFocusModeFragment();
        dialog.setFragmentManager(fragmentManager);
        return dialog;
    }

    private void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Both sides are 280 dp, converted to pixels by DisplayUtil, so the window is a fixed
        // square whatever the screen size.
        params.width = DisplayUtil.dpToPx(280.0f);
        params.height = DisplayUtil.dpToPx(280.0f);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(params);
        // 0.8 dims the content behind more heavily than the 0.4 used by the bottom-sheet dialogs.
        window.setDimAmount(0.8f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_liveview_setting_focus_mode, container);
        sAfTv = (TextView) view.findViewById(R.id.s_af_tv);
        mfTv = (TextView) view.findViewById(R.id.mf_tv);
        cAfTv = (TextView) view.findViewById(R.id.c_af_tv);

        sAfTv.setOnClickListener(this);
        mfTv.setOnClickListener(this);
        cAfTv.setOnClickListener(this);

        // This only sets a row to selected and never clears one, which is enough because the views
        // have just been inflated.
        syncSelection();
        return view;
    }

    @Override
    public void refreshSettings() {
        // Flushing the queued transactions lets isAdded() see a show() committed by an earlier
        // call, so repeated refreshes show only one copy.
        fragmentManager.executePendingTransactions();
        if (!isAdded()) {
            show(fragmentManager, getClass().getSimpleName());
        }
    }

    private void syncSelection() {
        // With no known mode, no row is marked, and this check also keeps the switch from throwing
        // on null.
        if (CameraSettingParams.focusMode == null) {
            return;
        }
        switch (CameraSettingParams.focusMode) {
            case SAF:
                sAfTv.setSelected(true);
                break;
            case MF:
                mfTv.setSelected(true);
                break;
            case CAF:
                cAfTv.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The tapped view is marked right away, whether or not the listener is called below.
        clearSelection();
        v.setSelected(true);
        switch (v.getId()) {
            case R.id.s_af_tv:
                // The listener is notified only when the mode differs from the shared value. A tap
                // on the current mode only dismisses.
                if (CameraSettingParams.focusMode != CameraSettingParams.FocusModeValue.SAF) {
                    notifyValueSelected(CameraSettingParams.FocusModeValue.SAF);
                }
                break;
            case R.id.mf_tv:
                if (CameraSettingParams.focusMode != CameraSettingParams.FocusModeValue.MF) {
                    notifyValueSelected(CameraSettingParams.FocusModeValue.MF);
                }
                break;
            case R.id.c_af_tv:
                if (CameraSettingParams.focusMode != CameraSettingParams.FocusModeValue.CAF) {
                    notifyValueSelected(CameraSettingParams.FocusModeValue.CAF);
                }
                break;
        }
        dismiss();
    }

    private void clearSelection() {
        sAfTv.setSelected(false);
        mfTv.setSelected(false);
        cAfTv.setSelected(false);
    }

    /**
     * listener comes from the base dialog and may be null, in which case the choice goes nowhere.
     */
    private void notifyValueSelected(FocusModeValue value) {
        if (listener != null) {
            listener.onFocusModeChanged(value);
        }
    }

}
