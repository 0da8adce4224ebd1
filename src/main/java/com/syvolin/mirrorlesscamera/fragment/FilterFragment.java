/*
 * Hosts five color-mode buttons in the live-view screen and keeps their highlight in step with
 * CameraSettingParams.colorMode. A tap deselects the button of the current mode, asks the
 * CameraSettingController singleton for the new color mode, and tells the host activity that an
 * operation with id 118 is under way. The new button is highlighted only when the controller
 * reports back through onParamChanged with that id, while onParamFailed redraws from the shared
 * mode instead. The fragment registers with the controller in onCreate and unregisters in
 * onDestroy, so it receives results for its whole lifetime, not just while its view exists.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.ColorModeValue;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;

public class FilterFragment extends LiveViewBaseFragment implements View.OnClickListener,
        CameraSettingController.CameraSettingListener {

    private FrameLayout standardButton;

    private FrameLayout portraitButton;

    private FrameLayout vividButton;

    private FrameLayout naturalBwButton;

    private FrameLayout hContrastBwButton;

    /**
     * The host activity, set in onAttach only when it implements LiveViewListener; it stays null
     * otherwise, and every use checks for that.
     */
    private LiveViewListener callback;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so later onCreateView calls return the same view and
        // bindViews runs once per fragment instance.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.filter_fragment, container, false);
            bindViews(rootView);
        }
        return rootView;
    }

    private void bindViews(final View view) {
        standardButton = (FrameLayout) view.findViewById(R.id.filter_mode_standard_button);
        portraitButton = (FrameLayout) view.findViewById(R.id.filter_mode_protrait_button);
        vividButton = (FrameLayout) view.findViewById(R.id.filter_mode_vivid_button);
        naturalBwButton = (FrameLayout) view.findViewById(R.id.filter_mode_natural_bw_button);
        hContrastBwButton = (FrameLayout) view.findViewById(R.id.filter_mode_h_contrast_bw_button);

        standardButton.setOnClickListener(this);
        portraitButton.setOnClickListener(this);
        vividButton.setOnClickListener(this);
        naturalBwButton.setOnClickListener(this);
        hContrastBwButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the singleton here and removed in onDestroy; the two calls must stay
        // paired so no listener is left behind after the fragment is destroyed.
        CameraSettingController.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CameraSettingController.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View v) {

        // Only the button of the currently stored mode is cleared; the tapped button is not
        // selected here but in updateSelection once the controller confirms the change.
        if (null != CameraSettingParams.colorMode) switch (CameraSettingParams.colorMode) {
            case Standard:
                standardButton.setSelected(false);
                break;

            case Portrait:
                portraitButton.setSelected(false);
                break;

            case Vivid:
                vividButton.setSelected(false);
                break;

            case NaturalBW:
                naturalBwButton.setSelected(false);
                break;

            case HContrastBW:
                hContrastBwButton.setSelected(false);
                break;

            default:
                break;
        }

        // Each id logs a count event under category_album and ColorMode with a readable name, then
        // requests the matching ColorModeValue; for example, the natural B&W button sends
        // NaturalBW.
        switch (v.getId()) {

            case R.id.filter_mode_standard_button:
                StatisticHelper.trackCountEventWithParameter("category_album", "ColorMode", "Type", "Standard");
                CameraSettingController.getInstance().setColorMode(ColorModeValue.Standard);
                break;

            case R.id.filter_mode_protrait_button:
                StatisticHelper.trackCountEventWithParameter("category_album", "ColorMode", "Type", "Portrait");
                CameraSettingController.getInstance().setColorMode(ColorModeValue.Portrait);
                break;

            case R.id.filter_mode_vivid_button:
                StatisticHelper.trackCountEventWithParameter("category_album", "ColorMode", "Type", "Vivid");
                CameraSettingController.getInstance().setColorMode(ColorModeValue.Vivid);
                break;

            case R.id.filter_mode_h_contrast_bw_button:
                StatisticHelper.trackCountEventWithParameter("category_album", "ColorMode", "Type", "H contrast B&W");
                CameraSettingController.getInstance().setColorMode(ColorModeValue.HContrastBW);
                break;

            case R.id.filter_mode_natural_bw_button:
                StatisticHelper.trackCountEventWithParameter("category_album", "ColorMode", "Type", "Natural B&W");
                CameraSettingController.getInstance().setColorMode(ColorModeValue.NaturalBW);
                break;

            default:
                break;
        }

        // The host is told the camera is busy, with id 118, the same id that the controller
        // results below are matched against.
        if (null != callback) {
            callback.onItemEvent(R.string.liveview_camera_operating,
                    Integer.valueOf(118));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Besides being stored, the host learns that this fragment is attached through
        // onLiveViewAttached.
        if (getActivity() instanceof LiveViewListener) {
            callback = (LiveViewListener) getActivity();
            callback.onLiveViewAttached(this);
        }
    }

    @Override
    public void refreshSelection() {
        // Guards updateSelection, whose switch on a null enum would throw NullPointerException.
        if (null != CameraSettingParams.colorMode) {
            updateSelection();
        }
    }

    private void updateSelection() {

        // All five are cleared before one is marked, so exactly one button stays selected, or none
        // for a value outside the five cases.
        standardButton.setSelected(false);
        portraitButton.setSelected(false);
        vividButton.setSelected(false);
        naturalBwButton.setSelected(false);
        hContrastBwButton.setSelected(false);

        switch (CameraSettingParams.colorMode) {
            case Standard:
                standardButton.setSelected(true);
                break;

            case Portrait:
                portraitButton.setSelected(true);
                break;

            case Vivid:
                vividButton.setSelected(true);
                break;

            case NaturalBW:
                naturalBwButton.setSelected(true);
                break;

            case HContrastBW:
                hContrastBwButton.setSelected(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onParamChanged(int messageId, int value) {
        // Results for id 118 redraw from the shared mode and are forwarded to the host; results
        // for id 102 only refresh the selection and do not notify the host.
        if (messageId == 118) {
            updateSelection();
            if (callback != null) {
                callback.onResult(messageId);
            }
        } else if (messageId == 102) {
            refreshSelection();
        }
    }

    @Override
    public void onParamFailed(int messageId) {
        // On a failed 118 request the highlight is rebuilt from the shared mode, which reselects
        // the stored mode's button that onClick cleared, and the host still receives the id.
        if (messageId == 118) {
            refreshSelection();
            if (callback != null) {
                callback.onResult(messageId);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
