/*
 * Shows a full-screen dialog of five exposure-mode buttons (Auto, P, A, S, M), highlights the one
 * matching the shared CameraSettingParams.exposureMode, and reports a tapped mode to an
 * ExposureModeListener. Views are looked up and wired once in onCreateView, and the highlight is
 * redrawn from the shared mode there and again in onResume. Every click, including the close
 * button, ends in dismiss(), so a tap on a mode records a statistics event and hands the mode to
 * the listener before the dialog closes. showIn adds the fragment under a tag equal to the class's
 * simple name.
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
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.ExposureMode;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;

public class ExposureModeSettingDialog extends DialogFragment implements View.OnClickListener {

    private ImageView closeButton;

    private TextView fullAutoButton;

    private TextView programAutoButton;

    private TextView apertureButton;

    private TextView shutterButton;

    private TextView manualButton;

    /**
     * Receives the chosen mode from dispatchMode; while it is null a tap is still tracked and the
     * dialog still closes.
     */
    private ExposureModeListener modeListener;

    private DismissListener dismissListener;

    private View rootView;

    /**
     * Takes no arguments; callers set the listener with setListener and display the dialog with
     * showIn.
     */
    public static ExposureModeSettingDialog newInstance() {

        final ExposureModeSettingDialog dialog = new ExposureModeSettingDialog();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the Dialog is created, which is why the TranslucentNoTitle
        // theme is applied in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TranslucentNoTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is not shown as a dialog, so the window is
        // stretched to fill its parent only when one exists.
        final Dialog dialog = getDialog();
        if (null != dialog) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // All five buttons are cleared first so at most one stays selected, and a null shared mode
        // leaves every button unselected; unlike updateSelection this clears before marking, which
        // matters when the views still carry a highlight from earlier.
        fullAutoButton.setSelected(false);
        programAutoButton.setSelected(false);
        apertureButton.setSelected(false);
        shutterButton.setSelected(false);
        manualButton.setSelected(false);

        final ExposureMode exposureMode = CameraSettingParams.exposureMode;
        if (null != exposureMode) {
            switch (exposureMode) {
                case Auto:
                    fullAutoButton.setSelected(true);
                    break;

                case P:
                    programAutoButton.setSelected(true);
                    break;

                case A:
                    apertureButton.setSelected(true);
                    break;

                case S:
                    shutterButton.setSelected(true);
                    break;

                case M:
                    manualButton.setSelected(true);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_shooting_mode_setting, container);
        bindViews(rootView);
        // updateSelection only marks the matching button and never clears, which is enough here
        // because the views were just inflated.
        updateSelection();
        return rootView;
    }

    private void bindViews(final View view) {

        closeButton = (ImageView) view.findViewById(R.id.close_dialog);

        fullAutoButton = (TextView) view.findViewById(R.id.shooting_mode_button_full_auto);
        programAutoButton = (TextView) view.findViewById(R.id.shooting_mode_button_program_auto);
        apertureButton = (TextView) view.findViewById(R.id.shooting_mode_button_aperture_priority);
        shutterButton = (TextView) view.findViewById(R.id.shooting_mode_button_shutter_priority);
        manualButton = (TextView) view.findViewById(R.id.shooting_mode_button_setting_manual);

        closeButton.setOnClickListener(this);

        fullAutoButton.setOnClickListener(this);
        programAutoButton.setOnClickListener(this);
        apertureButton.setOnClickListener(this);
        shutterButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
    }

    // 执行挂起的事务后，仅在尚未添加时添加本dialog
    public void showIn(FragmentManager fragmentManager) {
        // Queued transactions run first so isAdded() reflects an add that is still waiting;
        // without this, two quick calls could both see the fragment as not added.
        fragmentManager.executePendingTransactions();
        if (!isAdded()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, getClass().getSimpleName());
            // commitAllowingStateLoss lets the add go through even after the host's state was
            // saved, at the cost that this add may not be restored with that state.
            ft.commitAllowingStateLoss();
        }
    }

    public void setListener(final ExposureModeListener listener) {
        this.modeListener = listener;
    }

    @Override
    public void onClick(View v) {

        // The close button keeps the current highlight; any other view becomes the only selected
        // button before the dialog closes.
        if (v.getId() != R.id.close_dialog) {

            clearSelection();
            v.setSelected(true);
        }

        // Each mode id logs a count event under category_album and ExposureMode with the mode
        // letter as the Type value, then passes the matching ExposureMode to the listener.
        switch (v.getId()) {

            case R.id.close_dialog:

                break;

            case R.id.shooting_mode_button_full_auto:
                StatisticHelper.trackCountEventWithParameter("category_album", "ExposureMode", "Type", "Auto");
                dispatchMode(ExposureMode.Auto);
                break;

            case R.id.shooting_mode_button_program_auto:
                StatisticHelper.trackCountEventWithParameter("category_album", "ExposureMode", "Type", "P");
                dispatchMode(ExposureMode.P);
                break;

            case R.id.shooting_mode_button_aperture_priority:
                StatisticHelper.trackCountEventWithParameter("category_album", "ExposureMode", "Type", "A");
                dispatchMode(ExposureMode.A);
                break;

            case R.id.shooting_mode_button_shutter_priority:
                StatisticHelper.trackCountEventWithParameter("category_album", "ExposureMode", "Type", "S");
                dispatchMode(ExposureMode.S);
                break;

            case R.id.shooting_mode_button_setting_manual:
                StatisticHelper.trackCountEventWithParameter("category_album", "ExposureMode", "Type", "M");
                dispatchMode(ExposureMode.M);
                break;

            default:
                break;
        }

        // Reached for every click, so the dialog always closes; for a mode button the listener has
        // already been called by this point.
        dismiss();
    }

    private void dispatchMode(ExposureMode mode) {

        final ExposureModeListener exposureModeListener = this.modeListener;
        if (null != exposureModeListener) {
            exposureModeListener.onModeSelected(mode);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base handling and dismissListener run only when isVisible() reports false; a dismiss
        // event while the fragment still counts as visible is ignored.
        if (!isVisible()) {
            super.onDismiss(dialog);
            if (null != dismissListener) {
                dismissListener.onDismissed();
            }
        }
    }

    private void clearSelection() {
        fullAutoButton.setSelected(false);
        programAutoButton.setSelected(false);
        apertureButton.setSelected(false);
        shutterButton.setSelected(false);
        manualButton.setSelected(false);
    }

    private void updateSelection() {
        // A null shared mode, or a value outside the five cases, selects nothing.
        final ExposureMode exposureMode = CameraSettingParams.exposureMode;
        if (null != exposureMode) {
            switch (exposureMode) {
                case Auto:
                    fullAutoButton.setSelected(true);
                    break;

                case P:
                    programAutoButton.setSelected(true);
                    break;

                case A:
                    apertureButton.setSelected(true);
                    break;

                case S:
                    shutterButton.setSelected(true);
                    break;

                case M:
                    manualButton.setSelected(true);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Implemented by the host to receive the tapped mode; it is called before the dialog dismisses
     * itself.
     */
    public interface ExposureModeListener {

        void onModeSelected(ExposureMode mode);
    }

    public interface DismissListener {

        void onDismissed();

    }

}
