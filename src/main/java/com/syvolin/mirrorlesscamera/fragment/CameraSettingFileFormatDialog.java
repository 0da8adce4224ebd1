/*
 * Offers seven file-format choices as a full-width sheet at the bottom of the screen: three JPG
 * sizes, RAW, and three RAW plus JPG pairs. A changed choice is handed to the base dialog's
 * listener. onCreateView builds the row labels, hides the RAW row when
 * CommonUtil.isFirmwareAtLeast2_2() is false, and marks the row that matches
 * CameraSettingParams.fileFormat. onClick records a StatisticHelper count event, repaints through
 * updateSelection and notifies the listener, then dismisses unless container_rl2 was tapped.
 * refreshSettings shows the dialog on the FragmentManager given to newInstance.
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
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.FileFormatValue;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;

/**
 * File Format Setting Dialog.
 */
public class CameraSettingFileFormatDialog extends AbstractCameraSettingDialog implements View.OnClickListener {

    /**
     * The row names follow the label strings, not the values: normalTv selects JPG_S, fineTv
     * selects JPG_M and hyperfineTv selects JPG_L.
     */
    private TextView normalTv;
    private TextView fineTv;
    private TextView hyperfineTv;
    private TextView rawTv;
    private TextView rawJpgSTv;
    private TextView rawJpgMTv;
    private TextView rawJpgLTv;
    /**
     * This is supplied only through newInstance and is not kept in the arguments. It is null on an
     * instance created any other way, and refreshSettings checks for that.
     */
    private FragmentManager fragmentManager;

    public static CameraSettingFileFormatDialog newInstance(FragmentManager fragmentManager) {
        CameraSettingFileFormatDialog dialog = new CameraSettingFileFormatDialog();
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
        if (null != dialog) {
            // A touch outside the window cancels the dialog, in addition to the close_tv and
            // container_rl taps that onClick handles.
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Full width and bottom gravity place the window as a sheet along the bottom edge, and
            // setAttributes applies the change.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
            window.setDimAmount(0.4f);
            // The transparent background drops the default window frame, so only the layout's own
            // backgrounds show, over content dimmed by 0.4.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_camera_setting_file_format, container);

        normalTv = (TextView) view.findViewById(R.id.file_format_nor_tv);
        fineTv = (TextView) view.findViewById(R.id.file_format_fine_tv);
        hyperfineTv = (TextView) view.findViewById(R.id.file_format_hyperfine_tv);
        rawTv = (TextView) view.findViewById(R.id.file_format_raw_tv);
        rawJpgSTv = (TextView) view.findViewById(R.id.file_format_raw_jpg_s_tv);
        rawJpgMTv = (TextView) view.findViewById(R.id.file_format_raw_jpg_m_tv);
        rawJpgLTv = (TextView) view.findViewById(R.id.file_format_raw_jpg_l_tv);
        // The RAW row and the line4 view are hidden together when the firmware check fails. Both
        // use GONE, so they take no space. The hidden RAW row still gets its label and listener
        // below.
        View line4View=view.findViewById(R.id.line4);
        if (!CommonUtil.isFirmwareAtLeast2_2()) {
            rawTv.setVisibility(View.GONE);
            line4View.setVisibility(View.GONE);
        }
        // Each label is the short UI name, two spaces, then the description. For example, the
        // first row shows the nor_ui string, two spaces, then the nor string.
        normalTv.setText(getString(R.string.camera_setting_file_format_nor_ui) + "  " +
                getString(R.string.camera_setting_file_format_nor));
        fineTv.setText(getString(R.string.camera_setting_file_format_fine_ui) + "  "
                + getString(R.string.camera_setting_file_format_fine));
        hyperfineTv.setText(getString(R.string.camera_setting_file_format_hyperfine_ui) + "  "
                + getString(R.string.camera_setting_file_format_hyperfine));
        rawTv.setText(getString(R.string.camera_setting_file_format_raw_ui) + "  "
                + getString(R.string.camera_setting_file_format_raw));
        // The RAW plus JPG rows also append a JPG quality text: S takes the nor description, M the
        // fine description and L the hyperfine description. This mirrors the JPG_S, JPG_M and
        // JPG_L rows.
        rawJpgSTv.setText(getString(R.string.camera_setting_file_format_raw_jpg_s_ui) + "  "
                + getString(R.string.camera_setting_file_format_raw_jpg_s) + getString(R.string.camera_setting_file_format_nor));
        rawJpgMTv.setText(getString(R.string.camera_setting_file_format_raw_jpg_m_ui) + "  "
                + getString(R.string.camera_setting_file_format_raw_jpg_m) + getString(R.string.camera_setting_file_format_fine));
        rawJpgLTv.setText(getString(R.string.camera_setting_file_format_raw_jpg_l_ui) + "  "
                + getString(R.string.camera_setting_file_format_raw_jpg_l) + getString(R.string.camera_setting_file_format_hyperfine));

        normalTv.setOnClickListener(this);
        fineTv.setOnClickListener(this);
        hyperfineTv.setOnClickListener(this);
        rawTv.setOnClickListener(this);
        rawJpgSTv.setOnClickListener(this);
        rawJpgMTv.setOnClickListener(this);
        rawJpgLTv.setOnClickListener(this);

        // close_tv and container_rl match no case in onClick, so they only dismiss. container_rl2
        // is made clickable so its taps stop at the early return.
        View closeTv = view.findViewById(R.id.close_tv);
        closeTv.setOnClickListener(this);
        View containerRL = view.findViewById(R.id.container_rl);
        containerRL.setOnClickListener(this);
        View containerRL2 = view.findViewById(R.id.container_rl2);
        containerRL2.setOnClickListener(this);


        // fileFormat must not be null here, because updateSelection switches on it and a switch on
        // a null enum throws.
        updateSelection(CameraSettingParams.fileFormat);

        return view;
    }

    @Override
    public void refreshSettings() {
        // Without a manager from newInstance, the call does nothing.
        if (fragmentManager != null) {
            // Running the queued transactions first means a show() committed by an earlier call
            // has already added the fragment. isAdded() is then true and a second copy is not
            // shown.
            fragmentManager.executePendingTransactions();
            if (!isAdded()) {
                show(fragmentManager, getClass().getSimpleName());
            }
        }
    }

    /**
     * listener comes from the base dialog and may be null. In that case the choice is only shown
     * in the rows.
     */
    private void notifyValueSelected(FileFormatValue value) {
        if (listener != null) {
            listener.onFileFormatChanged(value);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on container_rl2 are consumed here without dismissing the dialog.
        if (v.getId() == R.id.container_rl2) {
            return;
        }
        switch (v.getId()) {
            // Each case tracks, repaints and notifies only when the tapped value differs from
            // CameraSettingParams.fileFormat. For example, tapping fineTv while fileFormat is
            // JPG_L logs JPG-M, marks fineTv and reports JPG_M. Tapping the row that already
            // equals fileFormat only dismisses.
            case R.id.file_format_fine_tv:
                if (CameraSettingParams.fileFormat != FileFormatValue.JPG_M) {
                    // The event label is a fixed string for each case: hyphenated for the three
                    // JPG sizes and written with underscores for the RAW pairs.
                    StatisticHelper.trackCountEventWithParameter("category_album", "FileFormat", "Type", "JPG-M");
                    updateSelection(CameraSettingParams.FileFormatValue.JPG_M);
                    notifyValueSelected(CameraSettingParams.FileFormatValue.JPG_M);
                }
                break;
            case R.id.file_format_hyperfine_tv:
                if (CameraSettingParams.fileFormat != FileFormatValue.JPG_L) {
                    StatisticHelper.trackCountEventWithParameter("category_album", "FileFormat", "Type", "JPG-L");
                    updateSelection(CameraSettingParams.FileFormatValue.JPG_L);
                    notifyValueSelected(CameraSettingParams.FileFormatValue.JPG_L);
                }
                break;

            case R.id.file_format_nor_tv:
                if (CameraSettingParams.fileFormat != FileFormatValue.JPG_S) {
                    StatisticHelper.trackCountEventWithParameter("category_album", "FileFormat", "Type", "JPG-S");
                    updateSelection(CameraSettingParams.FileFormatValue.JPG_S);
                    notifyValueSelected(CameraSettingParams.FileFormatValue.JPG_S);
                }
                break;
            case R.id.file_format_raw_jpg_l_tv:
                if (CameraSettingParams.fileFormat != FileFormatValue.RAW_JPG_L) {
                    StatisticHelper.trackCountEventWithParameter("category_album", "FileFormat", "Type", "RAW_JPG_L");
                    updateSelection(CameraSettingParams.FileFormatValue.RAW_JPG_L);
                    notifyValueSelected(CameraSettingParams.FileFormatValue.RAW_JPG_L);
                }
                break;
            case R.id.file_format_raw_jpg_m_tv:
                if (CameraSettingParams.fileFormat != FileFormatValue.RAW_JPG_M) {
                    StatisticHelper.trackCountEventWithParameter("category_album", "FileFormat", "Type", "RAW_JPG_M");
                    updateSelection(CameraSettingParams.FileFormatValue.RAW_JPG_M);
                    notifyValueSelected(CameraSettingParams.FileFormatValue.RAW_JPG_M);
                }
                break;
            case R.id.file_format_raw_jpg_s_tv:
                if (CameraSettingParams.fileFormat != FileFormatValue.RAW_JPG_S) {
                    StatisticHelper.trackCountEventWithParameter("category_album", "FileFormat", "Type", "RAW_JPG_S");
                    updateSelection(CameraSettingParams.FileFormatValue.RAW_JPG_S);
                    notifyValueSelected(CameraSettingParams.FileFormatValue.RAW_JPG_S);
                }
                break;
            case R.id.file_format_raw_tv:
                if (CameraSettingParams.fileFormat != FileFormatValue.RAW) {
                    StatisticHelper.trackCountEventWithParameter("category_album", "FileFormat", "Type", "RAW");
                    updateSelection(CameraSettingParams.FileFormatValue.RAW);
                    notifyValueSelected(CameraSettingParams.FileFormatValue.RAW);
                }
                break;
        }
        // This is reached after every case, and also for close_tv and container_rl, which match no
        // case.
        dismiss();
    }

    /**
     * All seven rows are cleared first, then at most one is marked. A value with no case here
     * leaves every row unselected. For RAW_JPG_M, only rawJpgMTv ends up with the selected
     * drawable and blue text.
     */
    private void updateSelection(FileFormatValue value) {
        setItemSelected(normalTv, false);
        setItemSelected(fineTv, false);
        setItemSelected(hyperfineTv, false);
        setItemSelected(rawTv, false);
        setItemSelected(rawJpgSTv, false);
        setItemSelected(rawJpgMTv, false);
        setItemSelected(rawJpgLTv, false);
        switch (value) {
            case JPG_S:
                setItemSelected(normalTv, true);
                break;
            case JPG_M:
                setItemSelected(fineTv, true);
                break;
            case JPG_L:
                setItemSelected(hyperfineTv, true);
                break;
            case RAW:
                setItemSelected(rawTv, true);
                break;
            case RAW_JPG_S:
                setItemSelected(rawJpgSTv, true);
                break;
            case RAW_JPG_M:
                setItemSelected(rawJpgMTv, true);
                break;
            case RAW_JPG_L:
                setItemSelected(rawJpgLTv, true);
                break;
        }
    }

    /**
     * The left compound drawable and the text colour together show the state: blue for the chosen
     * row and black60 for the rest. This needs a non-null getContext(), which holds during
     * onCreateView and onClick.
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

}
