/*
 * Shows a full-width sheet at the bottom of the screen with six photo-size choices and reports a
 * new choice to the inherited listener. Each choice is labelled with its name and the pixel
 * resolution it gives at the current aspect. onCreateView reads the shared static
 * CameraSettingParams.imageQuality and imageAspect to build the labels and mark the current row.
 * onClick compares the tapped row with imageQuality, logs a statistic, restyles the rows and
 * notifies, then dismisses. The dialog never assigns imageQuality itself. refreshSettings can only
 * show the dialog when it was built through newInstance, which supplies the manager.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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
import com.syvolin.mirrorlesscamera.common.StatisticHelper;

public class CameraSettingPhotoQualityDialog extends AbstractCameraSettingDialog implements View.OnClickListener {

    /**
     * Set only by newInstance. An instance built through the no-argument constructor, for example
     * when the framework restores it, keeps null here, and refreshSettings then does nothing.
     */
    private FragmentManager fragmentManager;

    /**
     * One row per quality level. They are bound in onCreateView and restyled by
     * updateQualitySelection, so they stay null until the view exists.
     */
    private TextView qualityText50m;
    private TextView qualityText20m;
    private TextView qualityText16m;
    private TextView qualityText8m;
    private TextView qualityText3m;
    private TextView qualityTextVga;

    public static CameraSettingPhotoQualityDialog newInstance(FragmentManager manager){
        CameraSettingPhotoQualityDialog dialog = new CameraSettingPhotoQualityDialog();
        dialog.setFragmentManager(manager);
        return dialog;
    }

    private void setFragmentManager(FragmentManager fragmentManager){
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar. A theme of 0 lets DialogFragment pick its default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can return null when the fragment is not used as a dialog, so the window setup
        // is skipped in that case.
        Dialog dialog = getDialog();
        if(dialog != null){
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Full width plus bottom gravity places the window along the lower edge of the screen.
            // The 0.4 dim darkens what is behind it, and the transparent background leaves only
            // the inflated layout visible.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.BOTTOM;
            window.setAttributes(layoutParams);
            window.setDimAmount(0.4f);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_camera_setting_photo_quality, container);
        qualityText50m = (TextView) view.findViewById(R.id.photo_quality_50m_tv);
        qualityText20m = (TextView) view.findViewById(R.id.photo_quality_20m_tv);
        qualityText16m = (TextView) view.findViewById(R.id.photo_quality_16m_tv);
        qualityText8m = (TextView) view.findViewById(R.id.photo_quality_8m_tv);
        qualityText3m = (TextView) view.findViewById(R.id.photo_quality_3m_tv);
        qualityTextVga = (TextView) view.findViewById(R.id.photo_quality_vga_tv);

        // Each label is the name string, two spaces, then the resolution for the current
        // imageAspect at that level; for example, the 20M row uses getResolution(imageAspect,
        // V20). The view is rebuilt each time the dialog is shown, so a changed aspect appears the
        // next time it opens.
        StringBuilder sb = new StringBuilder(getString(R.string.camera_setting_photo_quality_50m_ui));
        sb.append("  ");
        sb.append(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.imageAspect, CameraSettingParams.ImageQualityValue.V50));
        qualityText50m.setText(sb.toString());

        // setLength(0) empties the builder so that one buffer serves every row.
        sb.setLength(0);
        sb.append(getString(R.string.camera_setting_photo_quality_20m_ui));
        sb.append("  ");
        sb.append(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.imageAspect, CameraSettingParams.ImageQualityValue.V20));
        qualityText20m.setText(sb.toString());

        sb.setLength(0);
        sb.append(getString(R.string.camera_setting_photo_quality_16m_ui));
        sb.append("  ");
        sb.append(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.imageAspect, CameraSettingParams.ImageQualityValue.V16));
        qualityText16m.setText(sb.toString());

        sb.setLength(0);
        sb.append(getString(R.string.camera_setting_photo_quality_8m_ui));
        sb.append("  ");
        sb.append(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.imageAspect, CameraSettingParams.ImageQualityValue.V8));
        qualityText8m.setText(sb.toString());

        sb.setLength(0);
        sb.append(getString(R.string.camera_setting_photo_quality_3m_ui));
        sb.append("  ");
        sb.append(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.imageAspect, CameraSettingParams.ImageQualityValue.V3));
        qualityText3m.setText(sb.toString());

        sb.setLength(0);
        sb.append(getString(R.string.camera_setting_photo_quality_vga_ui));
        sb.append("  ");
        sb.append(CameraSettingParams.ImageSizeT.getResolution(CameraSettingParams.imageAspect, CameraSettingParams.ImageQualityValue.VGA));
        qualityTextVga.setText(sb.toString());

        qualityText50m.setOnClickListener(this);
        qualityText20m.setOnClickListener(this);
        qualityText16m.setOnClickListener(this);
        qualityText8m.setOnClickListener(this);
        qualityText3m.setOnClickListener(this);
        qualityTextVga.setOnClickListener(this);

        // close_tv and the outer container_rl fall through onClick to dismiss. container_rl2 gets
        // a listener so that its taps are consumed there instead of reaching container_rl.
        view.findViewById(R.id.close_tv).setOnClickListener(this);
        view.findViewById(R.id.container_rl).setOnClickListener(this);
        view.findViewById(R.id.container_rl2).setOnClickListener(this);
        // Marks the stored quality only after all six rows are bound, because setItemSelected
        // touches each of them.
        updateQualitySelection(CameraSettingParams.imageQuality);
        return view;
    }

    @Override
    public void refreshSettings() {
        // With no manager this does nothing. Running pending transactions first lets isAdded see a
        // show that is still queued, so the dialog is not added a second time under its class-name
        // tag.
        if(fragmentManager != null) {
            fragmentManager.executePendingTransactions();
            if (!isAdded())
                show(fragmentManager, getClass().getSimpleName());
        }
    }

    /**
     * listener is inherited and may be null. In that case the new choice is shown in the list but
     * reported nowhere.
     */
    private void notifyQualityChanged(CameraSettingParams.ImageQualityValue qualityValue){
        if(listener != null)
            listener.onImageQualityChanged(qualityValue);
    }

    @Override
    public void onClick(View view) {
        // Taps on the inner container_rl2 return before dismiss, so touching the body of the sheet
        // leaves it open.
        if(view.getId() == R.id.container_rl2)
            return;

        // close_tv and container_rl only dismiss
        switch (view.getId()){
            case R.id.photo_quality_50m_tv:
                // Tapping the row that already matches imageQuality skips logging and notifying
                // and only dismisses. The rows are restyled before the listener is told;
                // imageQuality is not written here.
                if(CameraSettingParams.imageQuality != CameraSettingParams.ImageQualityValue.V50){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageQuality","Type","50M");
                    updateQualitySelection(CameraSettingParams.ImageQualityValue.V50);
                    notifyQualityChanged(CameraSettingParams.ImageQualityValue.V50);
                }
                break;
            case R.id.photo_quality_20m_tv:
                if(CameraSettingParams.imageQuality != CameraSettingParams.ImageQualityValue.V20){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageQuality","Type","20M");
                    updateQualitySelection(CameraSettingParams.ImageQualityValue.V20);
                    notifyQualityChanged(CameraSettingParams.ImageQualityValue.V20);
                }
                break;
            case R.id.photo_quality_16m_tv:
                if(CameraSettingParams.imageQuality != CameraSettingParams.ImageQualityValue.V16){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageQuality","Type","16M");
                    updateQualitySelection(CameraSettingParams.ImageQualityValue.V16);
                    notifyQualityChanged(CameraSettingParams.ImageQualityValue.V16);
                }
                break;
            case R.id.photo_quality_8m_tv:
                if(CameraSettingParams.imageQuality != CameraSettingParams.ImageQualityValue.V8){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageQuality","Type","8M");
                    updateQualitySelection(CameraSettingParams.ImageQualityValue.V8);
                    notifyQualityChanged(CameraSettingParams.ImageQualityValue.V8);
                }
                break;
            case R.id.photo_quality_3m_tv:
                if(CameraSettingParams.imageQuality != CameraSettingParams.ImageQualityValue.V3){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageQuality","Type","3M");
                    updateQualitySelection(CameraSettingParams.ImageQualityValue.V3);
                    notifyQualityChanged(CameraSettingParams.ImageQualityValue.V3);
                }
                break;
            case R.id.photo_quality_vga_tv:
                if(CameraSettingParams.imageQuality != CameraSettingParams.ImageQualityValue.VGA){
                    StatisticHelper.trackCountEventWithParameter("category_album","ImageQuality","Type","VGA");
                    updateQualitySelection(CameraSettingParams.ImageQualityValue.VGA);
                    notifyQualityChanged(CameraSettingParams.ImageQualityValue.VGA);
                }
                break;
            default:
                break;
        }
        // Every path except container_rl2 ends here: a changed choice, an unchanged one, close_tv
        // and container_rl.
        dismiss();
    }

    /**
     * For each of the six listed values, exactly one row is styled as chosen and the other five as
     * not chosen. A null argument makes the enum switch throw NullPointerException, so callers
     * must pass a value that is set.
     */
    private void updateQualitySelection(CameraSettingParams.ImageQualityValue qualityValue){
        switch (qualityValue){
            case VGA:
                setItemSelected(qualityText50m, false);
                setItemSelected(qualityText20m, false);
                setItemSelected(qualityText16m, false);
                setItemSelected(qualityText8m, false);
                setItemSelected(qualityText3m, false);
                setItemSelected(qualityTextVga, true);
                break;
            case V3:
                setItemSelected(qualityText50m, false);
                setItemSelected(qualityText20m, false);
                setItemSelected(qualityText16m, false);
                setItemSelected(qualityText8m, false);
                setItemSelected(qualityText3m, true);
                setItemSelected(qualityTextVga, false);
                break;
            case V8:
                setItemSelected(qualityText50m, false);
                setItemSelected(qualityText20m, false);
                setItemSelected(qualityText16m, false);
                setItemSelected(qualityText8m, true);
                setItemSelected(qualityText3m, false);
                setItemSelected(qualityTextVga, false);
                break;

            case V16:
                setItemSelected(qualityText50m, false);
                setItemSelected(qualityText20m, false);
                setItemSelected(qualityText16m, true);
                setItemSelected(qualityText8m, false);
                setItemSelected(qualityText3m, false);
                setItemSelected(qualityTextVga, false);
                break;

            case V20:
                setItemSelected(qualityText50m, false);
                setItemSelected(qualityText20m, true);
                setItemSelected(qualityText16m, false);
                setItemSelected(qualityText8m, false);
                setItemSelected(qualityText3m, false);
                setItemSelected(qualityTextVga, false);
                break;
            case V50:
                setItemSelected(qualityText50m, true);
                setItemSelected(qualityText20m, false);
                setItemSelected(qualityText16m, false);
                setItemSelected(qualityText8m, false);
                setItemSelected(qualityText3m, false);
                setItemSelected(qualityTextVga, false);
                break;
        }
    }

    /**
     * Swaps the left compound drawable and the text colour together, and intrinsic bounds size the
     * icon from the drawable itself. getContext must be non-null, so this only works while the
     * fragment is attached.
     */
    private void setItemSelected(TextView textView, boolean selected){
        if(selected) {
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.item_selected_normal), null, null, null);
            textView.setTextColor(ContextCompat.getColor(getContext(),R.color.blue));
        }
        else{
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.item_not_selected), null, null, null);
            textView.setTextColor(ContextCompat.getColor(getContext(),R.color.black60));
        }
    }
}
