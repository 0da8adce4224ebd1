/*
 * Offers four aspect-ratio choices in a fixed-size dialog and reports a changed aspect to the
 * inherited listener. Each choice is labelled with the resolution that aspect gives at the shared
 * current imageQuality. updateScaleSelection fills the labels and marks
 * CameraSettingParams.imageAspect when the view is built. onClick moves the selected state to the
 * tapped row, logs and notifies only if the aspect differs, then always dismisses. refreshSettings
 * shows the dialog through the manager passed to newInstance.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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
import com.syvolin.mirrorlesscamera.common.StatisticHelper;

public class CameraSettingScaleFragment extends AbstractCameraSettingDialog implements View.OnClickListener {

    private TextView tv11;
    private TextView tv32;
    private TextView tv43;
    private TextView tv169;
    private FragmentManager fragmentManager;

    public static CameraSettingScaleFragment newInstance(FragmentManager manager){
        CameraSettingScaleFragment fragment = new CameraSettingScaleFragment();
        fragment.setFragmentManager(manager);
        return fragment;
    }

    private void setFragmentManager(FragmentManager fragmentManager){
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar. A theme of 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE,0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The window is a 280 by 280 dp square, converted to pixels by DisplayUtil. The 0x00
        // ColorDrawable is fully transparent, so only the layout draws, and 0.8 dims the screen
        // behind it heavily.
        layoutParams.width = DisplayUtil.dpToPx(280f);
        layoutParams.height = DisplayUtil.dpToPx(280f);
        window.setBackgroundDrawable(new ColorDrawable(0x00));
        window.setAttributes(layoutParams);
        window.setDimAmount(0.8f);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_liveview_setting_scale,container);
        tv11 = (TextView) view.findViewById(R.id.scale_11_tv);
        tv32 = (TextView) view.findViewById(R.id.scale_32_tv);
        tv43 = (TextView) view.findViewById(R.id.scale_43_tv);
        tv169 = (TextView) view.findViewById(R.id.scale_169_tv);
        tv11.setOnClickListener(this);
        tv32.setOnClickListener(this);
        tv43.setOnClickListener(this);
        tv169.setOnClickListener(this);
        updateScaleSelection();
        return view;
    }

    /**
     * When no aspect is stored, the method returns before setting any text, so the rows keep their
     * layout text and none is selected. Each row shows only a resolution; for example, the 3:2 row
     * shows getResolution(A32, imageQuality). Only the matching row is set selected, and the
     * others start unselected because the views are fresh.
     */
    private void updateScaleSelection(){
        if (CameraSettingParams.imageAspect == null){
            return;
        }

        tv43.setText(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.ImageAspectValue.A43,CameraSettingParams.imageQuality));
        tv32.setText(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.ImageAspectValue.A32,CameraSettingParams.imageQuality));
        tv169.setText(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.ImageAspectValue.A169,CameraSettingParams.imageQuality));
        tv11.setText(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.ImageAspectValue.A11,CameraSettingParams.imageQuality));

        switch (CameraSettingParams.imageAspect){
            case A43:
                tv43.setSelected(true);
                break;
            case A32:
                tv32.setSelected(true);
                break;
            case A169:
                tv169.setSelected(true);
                break;
            case A11:
                tv11.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The selection moves before the id check, so tapping the current aspect marks it again.
        // The dialog dismisses right afterwards in every case.
        clearScaleSelection();
        view.setSelected(true);
        switch (view.getId()){
            case R.id.scale_43_tv:
                // Only a change from the stored aspect is logged and reported. imageAspect itself
                // is not written here.
                if(CameraSettingParams.ImageAspectValue.A43 != CameraSettingParams.imageAspect){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageAspectRatio","Type","4:3");
                    notifyAspectChanged(CameraSettingParams.ImageAspectValue.A43);
                }
                break;
            case R.id.scale_169_tv:
                if(CameraSettingParams.ImageAspectValue.A169 != CameraSettingParams.imageAspect){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageAspectRatio","Type","16:9");
                    notifyAspectChanged(CameraSettingParams.ImageAspectValue.A169);
                }
                break;
            case R.id.scale_32_tv:
                if(CameraSettingParams.ImageAspectValue.A32 != CameraSettingParams.imageAspect){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageAspectRatio","Type","3:2");
                    notifyAspectChanged(CameraSettingParams.ImageAspectValue.A32);
                }
                break;
            case R.id.scale_11_tv:
                if(CameraSettingParams.ImageAspectValue.A11 != CameraSettingParams.imageAspect){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageAspectRatio","Type","1:1");
                    notifyAspectChanged(CameraSettingParams.ImageAspectValue.A11);
                }
                break;
        }
        dismiss();
    }

    /**
     * listener is inherited and may be null, in which case the change is not reported.
     */
    private void notifyAspectChanged(CameraSettingParams.ImageAspectValue aspectValue){
        if(listener != null)
            listener.onImageAspectChanged(aspectValue);
    }

    /**
     * Resets all four rows so that at most one stays selected after onClick marks the tapped one.
     */
    private void clearScaleSelection(){
        tv11.setSelected(false);
        tv32.setSelected(false);
        tv43.setSelected(false);
        tv169.setSelected(false);
    }

    @Override
    public void refreshSettings() {
        // Requires a manager from newInstance. Pending transactions are flushed first, so two
        // quick calls cannot both see isAdded() return false.
        fragmentManager.executePendingTransactions();
        if(!isAdded())
            show(fragmentManager, getClass().getSimpleName());
    }
}
