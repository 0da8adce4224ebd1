/*
 * Shows a square 280 by 280 dp picker for the metering modes Multi, CenterWeighted and Spot, and
 * reports a changed mode to the base dialog's listener. syncSelection marks the row matching
 * CameraSettingParams.meteringMode when the view is inflated. onClick clears all three rows,
 * selects the tapped one, records a StatisticHelper event if the mode changed, notifies, and
 * dismisses. refreshSettings shows the dialog through the FragmentManager passed to newInstance.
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

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.MeteringModeValue;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;

/**
 * Metering Mode Setting Dialog.
 */
public class CameraSettingMeteringFragment extends AbstractCameraSettingDialog implements View.OnClickListener {

    /**
     * The rows are held as plain Views because only their selected state and clicks are used.
     */
    private View mMultiTv;
    private View mCenterTv;
    private View mSpotTv;
    /**
     * This is set only through newInstance. refreshSettings uses it without checking for null.
     */
    private FragmentManager fragmentManager;

    public static CameraSettingMeteringFragment newInstance(FragmentManager fragmentManager) {
        CameraSettingMeteringFragment dialog = new CameraSettingMeteringFragment();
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
        // The width and height are each 280 dp converted to pixels, giving a fixed square window.
        params.width = DisplayUtil.dpToPx(280.0f);
        params.height = DisplayUtil.dpToPx(280.0f);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(params);
        // This dims the content behind to 0.8, matching the focus mode picker.
        window.setDimAmount(0.8f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_liveview_setting_metering, container);

        mMultiTv = view.findViewById(R.id.metering_multi_tv);
        mCenterTv = view.findViewById(R.id.metering_center_tv);
        mSpotTv = view.findViewById(R.id.metering_spot_tv);

        mMultiTv.setOnClickListener(this);
        mCenterTv.setOnClickListener(this);
        mSpotTv.setOnClickListener(this);

        // Rows start out unselected after inflation, so this only needs to mark the current one.
        syncSelection();
        return view;
    }

    private void syncSelection() {
        // A null meteringMode leaves every row unmarked and keeps the switch from throwing.
        if (CameraSettingParams.meteringMode == null) {
            return;
        }
        switch (CameraSettingParams.meteringMode) {
            case Multi:
                mMultiTv.setSelected(true);
                break;
            case Spot:
                mSpotTv.setSelected(true);
                break;
            case CenterWeighted:
                mCenterTv.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // All rows are cleared before the tapped view is marked, so exactly one is selected even
        // when the value does not change.
        clearSelection();
        v.setSelected(true);
        switch (v.getId()) {
            case R.id.metering_multi_tv:
                // Each case tracks and notifies only when the tapped mode differs from
                // CameraSettingParams.meteringMode. For example, tapping Spot while the mode is
                // Multi logs Spot and reports Spot, while tapping Multi again only dismisses.
                if (MeteringModeValue.Multi != CameraSettingParams.meteringMode) {
                    StatisticHelper.trackCountEventWithParameter("category_album", "MeteringMode", "Type", "Multi");
                    notifyValueSelected(MeteringModeValue.Multi);
                }
                break;
            case R.id.metering_center_tv:
                if (MeteringModeValue.CenterWeighted != CameraSettingParams.meteringMode) {
                    // The tracked label for CenterWeighted is the spaced text Center Weighted,
                    // unlike the enum name.
                    StatisticHelper.trackCountEventWithParameter("category_album", "MeteringMode", "Type", "Center Weighted");
                    notifyValueSelected(MeteringModeValue.CenterWeighted);
                }
                break;
            case R.id.metering_spot_tv:
                if (MeteringModeValue.Spot != CameraSettingParams.meteringMode) {
                    StatisticHelper.trackCountEventWithParameter("category_album", "MeteringMode", "Type", "Spot");
                    notifyValueSelected(MeteringModeValue.Spot);
                }
                break;
        }
        dismiss();
    }


    /**
     * listener comes from the base dialog and may be null, in which case nothing is reported.
     */
    private void notifyValueSelected(MeteringModeValue value) {
        if (listener != null) {
            listener.onMeteringModeChanged(value);
        }
    }

    /**
     * This resets all three rows, so only the view that onClick marks next remains selected.
     */
    private void clearSelection() {
        mMultiTv.setSelected(false);
        mCenterTv.setSelected(false);
        mSpotTv.setSelected(false);
    }

    @Override
    public void refreshSettings() {
        // Queued transactions are flushed first, so a show() that was committed but has not yet
        // run counts as attached and repeated refreshes do not add a second copy.
        fragmentManager.executePendingTransactions();
        if (!isAdded()) {
            // The simple class name is used as the fragment tag.
            show(fragmentManager, getClass().getSimpleName());
        }
    }

}
