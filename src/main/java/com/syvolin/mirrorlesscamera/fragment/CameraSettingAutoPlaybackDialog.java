/*
 * Shows the auto-playback duration as a full-width picker anchored to the bottom of the screen,
 * with six rows running from off up to five seconds, and passes a changed choice to the listener
 * held by the base dialog. onCreateView reads CameraSettingParams.autoPlay to mark the current
 * row. onClick compares the tapped row with that same shared field, and updateSelection repaints
 * the rows through setItemSelected. refreshSettings shows the dialog through the FragmentManager
 * given to newInstance, and isAdded and mShowPending stop it from being shown a second time.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.AutoPlayValue;

public class CameraSettingAutoPlaybackDialog extends AbstractCameraSettingDialog implements View.OnClickListener {

    /**
     * Each row has its own field and is both the click target and the view that updateSelection
     * restyles.
     */
    private TextView mTurnOffTv;
    private TextView mSec0_5Tv;
    private TextView mSec1Tv;
    private TextView mSec2Tv;
    private TextView mSec3Tv;
    private TextView mSec5Tv;
    /**
     * This is set only by newInstance and read by refreshSettings. It is a plain field and is not
     * stored in the fragment arguments, so an instance built any other way has no manager.
     */
    private FragmentManager fragmentManager;
    /**
     * This becomes true when refreshSettings calls show(), and onCreate is the only place that
     * sets it back to false.
     */
    private boolean mShowPending;

    /**
     * The static factory keeps the given manager for refreshSettings, so pass the manager that
     * should host this dialog.
     */
    public static CameraSettingAutoPlaybackDialog newInstance(FragmentManager fragmentManager) {
        CameraSettingAutoPlaybackDialog dialog = new CameraSettingAutoPlaybackDialog();
        dialog.fragmentManager = fragmentManager;
        return dialog;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // Once the fragment is being created, the pending guard is released and isAdded() takes
        // over as the check in refreshSettings.
        mShowPending = false;
        // STYLE_NO_TITLE removes the title bar, and a theme of 0 keeps the default theme for that
        // style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() returns null when the fragment is not being shown as a dialog, so the window
        // is changed only when a dialog exists.
        if (null != dialog) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Full width plus bottom gravity turns the window into a sheet along the bottom edge.
            // The changed attributes take effect only once they are written back with
            // setAttributes.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
            // A dim amount of 0.4 darkens the content behind the dialog partly, on a scale where 0
            // means no dimming and 1 means fully dark.
            window.setDimAmount(0.4f);

            // A transparent window background removes the default frame, so only the backgrounds
            // inside the inflated layout are drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_camera_setting_auto_palyback, container);
        mTurnOffTv = (TextView) view.findViewById(R.id.auto_playback_turnoff_tv);
        mSec0_5Tv = (TextView) view.findViewById(R.id.auto_playback_0_5s_tv);
        mSec1Tv = (TextView) view.findViewById(R.id.auto_playback_1s_tv);
        mSec2Tv = (TextView) view.findViewById(R.id.auto_playback_2s_tv);
        mSec3Tv = (TextView) view.findViewById(R.id.auto_playback_3s_tv);
        mSec5Tv = (TextView) view.findViewById(R.id.auto_playback_5s_tv);

        mTurnOffTv.setOnClickListener(this);
        mSec0_5Tv.setOnClickListener(this);
        mSec1Tv.setOnClickListener(this);
        mSec2Tv.setOnClickListener(this);
        mSec3Tv.setOnClickListener(this);
        mSec5Tv.setOnClickListener(this);

        // close_tv and container_rl have no case in the onClick switch, so a tap on either goes
        // straight to dismiss(). container_rl2 is registered as well, which makes it clickable, so
        // its taps are consumed by the early return in onClick.
        View closeTv = view.findViewById(R.id.close_tv);
        closeTv.setOnClickListener(this);
        View containerRL = view.findViewById(R.id.container_rl);
        containerRL.setOnClickListener(this);
        View containerRL2 = view.findViewById(R.id.container_rl2);
        containerRL2.setOnClickListener(this);


        // This marks the current shared value each time the view is inflated. autoPlay must not be
        // null here, because a switch on a null enum throws NullPointerException.
        updateSelection(CameraSettingParams.autoPlay);

        return view;
    }

    @Override
    public void refreshSettings() {
        // The dialog is shown only when not already attached or waiting to be attached, so
        // repeated refreshes do not add a second copy.
        if (!isAdded() && !mShowPending) {
            // The flag is set before show() because show() only commits a transaction, and
            // isAdded() stays false until that transaction runs. Without the flag, a second call
            // in that gap would pass the check again.
            mShowPending = true;
            // The simple class name is used as the fragment tag.
            show(fragmentManager, getClass().getSimpleName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.container_rl2) {
            return;
        }
        switch (v.getId()) {
            case R.id.auto_playback_turnoff_tv:
                // Each case repaints and notifies only when the tapped value differs from
                // CameraSettingParams.autoPlay. For example, tapping the 2 s row while autoPlay is
                // V2 only dismisses the dialog. The dialog never writes autoPlay itself.
                if (CameraSettingParams.autoPlay != AutoPlayValue.OFF) {
                    updateSelection(CameraSettingParams.AutoPlayValue.OFF);
                    notifyValueSelected(CameraSettingParams.AutoPlayValue.OFF);
                }
                break;
            case R.id.auto_playback_0_5s_tv:
                if (CameraSettingParams.autoPlay != AutoPlayValue.V0p5) {
                    updateSelection(CameraSettingParams.AutoPlayValue.V0p5);
                    notifyValueSelected(CameraSettingParams.AutoPlayValue.V0p5);
                }
                break;
            case R.id.auto_playback_1s_tv:
                if (CameraSettingParams.autoPlay != AutoPlayValue.V1) {
                    updateSelection(CameraSettingParams.AutoPlayValue.V1);
                    notifyValueSelected(CameraSettingParams.AutoPlayValue.V1);
                }
                break;
            case R.id.auto_playback_2s_tv:
                if (CameraSettingParams.autoPlay != AutoPlayValue.V2) {
                    updateSelection(CameraSettingParams.AutoPlayValue.V2);
                    notifyValueSelected(CameraSettingParams.AutoPlayValue.V2);
                }
                break;
            case R.id.auto_playback_3s_tv:
                if (CameraSettingParams.autoPlay != AutoPlayValue.V3) {
                    updateSelection(CameraSettingParams.AutoPlayValue.V3);
                    notifyValueSelected(CameraSettingParams.AutoPlayValue.V3);
                }
                break;
            case R.id.auto_playback_5s_tv:
                if (CameraSettingParams.autoPlay != AutoPlayValue.V5) {
                    updateSelection(CameraSettingParams.AutoPlayValue.V5);
                    notifyValueSelected(CameraSettingParams.AutoPlayValue.V5);
                }
                break;
        }
        // Every path except the container_rl2 return reaches this line, including taps on close_tv
        // and container_rl, which match no case.
        dismiss();
    }

    /**
     * listener comes from the base dialog and may be null. In that case the tapped row is still
     * restyled, but the choice is reported to no one.
     */
    private void notifyValueSelected(AutoPlayValue value) {
        if (listener != null) {
            listener.onAutoPlayChanged(value);
        }
    }

    /**
     * Selection is shown by swapping the left compound drawable and the text colour, not by
     * View.setSelected. getContext() must be non-null, which holds for the calls from onCreateView
     * and onClick.
     */
    private void setItemSelected(TextView tv, boolean isSelected) {
        if (isSelected) {
            tv.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.item_selected_normal), null, null, null);
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.item_not_selected), null, null, null);
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.black60));
        }
    }

    /**
     * Every one of the six rows is written on each call, so exactly one ends up marked. For V1,
     * the 1 s row gets the selected drawable and blue text, and the other five get the unselected
     * drawable and black60. The row fields must already be set by onCreateView.
     */
    private void updateSelection(AutoPlayValue value) {
        switch (value) {
            case OFF:
                setItemSelected(mTurnOffTv, true);
                setItemSelected(mSec0_5Tv, false);
                setItemSelected(mSec1Tv, false);
                setItemSelected(mSec2Tv, false);
                setItemSelected(mSec3Tv, false);
                setItemSelected(mSec5Tv, false);
                break;
            case V0p5:
                setItemSelected(mTurnOffTv, false);
                setItemSelected(mSec0_5Tv, true);
                setItemSelected(mSec1Tv, false);
                setItemSelected(mSec2Tv, false);
                setItemSelected(mSec3Tv, false);
                setItemSelected(mSec5Tv, false);
                break;
            case V1:
                setItemSelected(mTurnOffTv, false);
                setItemSelected(mSec0_5Tv, false);
                setItemSelected(mSec1Tv, true);
                setItemSelected(mSec2Tv, false);
                setItemSelected(mSec3Tv, false);
                setItemSelected(mSec5Tv, false);
                break;
            case V2:
                setItemSelected(mTurnOffTv, false);
                setItemSelected(mSec0_5Tv, false);
                setItemSelected(mSec1Tv, false);
                setItemSelected(mSec2Tv, true);
                setItemSelected(mSec3Tv, false);
                setItemSelected(mSec5Tv, false);
                break;
            case V3:
                setItemSelected(mTurnOffTv, false);
                setItemSelected(mSec0_5Tv, false);
                setItemSelected(mSec1Tv, false);
                setItemSelected(mSec2Tv, false);
                setItemSelected(mSec3Tv, true);
                setItemSelected(mSec5Tv, false);
                break;
            case V5:
                setItemSelected(mTurnOffTv, false);
                setItemSelected(mSec0_5Tv, false);
                setItemSelected(mSec1Tv, false);
                setItemSelected(mSec2Tv, false);
                setItemSelected(mSec3Tv, false);
                setItemSelected(mSec5Tv, true);
                break;
        }
    }
}
