/*
 * Live-view status strip that inflates its own layout and offers one setter per reading: metering
 * mode icon, ISO, focus mode, image format or quality, remaining shot count and battery level.
 * Each setter writes straight into the matching child view. setImageQuality also consults the
 * static CameraSettingParams.fileFormat, and battery updates go to the embedded
 * CustomBatteryLoading. In the layout editor nothing is inflated, so the setters cannot be used
 * there.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;

public class FloatingStatusView extends RelativeLayout {

    private ImageView meteringIcon;
    private TextView isoText;
    private TextView focusModeText;
    private TextView fileSizeText;
    private TextView leftPhotoText;
    private View divider;
    private CustomBatteryLoading batteryView;

    private Context context;

    public FloatingStatusView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public FloatingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public FloatingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // The layout preview skips inflation and font loading, leaving every child field null.
        if(isInEditMode()) {
            return;
        }
        View contentView = LayoutInflater.from(context).inflate(R.layout.floating_status_view, this);
        meteringIcon = (ImageView) contentView.findViewById(R.id.floating_status_metering_mode);
        isoText = (TextView) contentView.findViewById(R.id.floating_status_iso);
        focusModeText = (TextView) contentView.findViewById(R.id.floating_status_focus_mode);
        fileSizeText = (TextView) contentView.findViewById(R.id.floating_status_file_size);
        leftPhotoText = (TextView) contentView.findViewById(R.id.floating_status_left_photo);
        divider = contentView.findViewById(R.id.divider2);
        batteryView = (CustomBatteryLoading) contentView.findViewById(R.id.floating_status_camera_battery);


        // Loads the bundled font from assets on each construction and applies it to three of the
        // texts. The ISO text keeps the layout's font.
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/DIN-Alternate-Bold.ttf");
        focusModeText.setTypeface(typeface);
        fileSizeText.setTypeface(typeface);
        leftPhotoText.setTypeface(typeface);
    }

    public void setMeteringMode(CameraSettingParams.MeteringModeValue meteringMode){
        // Any mode not listed leaves the previous icon in place.
        switch (meteringMode) {
            case Multi:
                meteringIcon.setImageResource(R.drawable.camera_liveview_statusbar_ttl_icon_multi);
                break;
            case Spot:
                meteringIcon.setImageResource(R.drawable.camera_liveview_statusbar_ttl_icon_spot);
                break;
            case CenterWeighted:
                meteringIcon.setImageResource(R.drawable.camera_liveview_statusbar_ttl_icon_centerweighted);
                break;
        }
    }

    public void setFocusMode(CameraSettingParams.FocusModeValue focusMode){
        focusModeText.setText(focusMode.toString());
    }

    public void setImageQuality(CameraSettingParams.ImageQualityValue qualityValue){
        // In RAW format, the format name replaces the quality whatever qualityValue is. VGA is
        // shown bare, and other qualities get the format_value_suffix string appended.
        if (CameraSettingParams.fileFormat == CameraSettingParams.FileFormatValue.RAW) {
            fileSizeText.setText(CameraSettingParams.fileFormat.toString());
        } else {
            if (qualityValue == CameraSettingParams.ImageQualityValue.VGA) {
                fileSizeText.setText(qualityValue.toString());
            } else {
                fileSizeText.setText(qualityValue.toString() + getResources().getString(R.string.format_value_suffix));
            }
        }
    }

    public void setLeftPhotoCount(int restPrimary) {
        // Negative counts are ignored and keep the previous text and divider. Larger counts are
        // capped, so 12345 shows as 9999.
        if (restPrimary >= 0) {
            divider.setVisibility(VISIBLE);
            restPrimary = (restPrimary > 9999) ? 9999 : restPrimary;
            leftPhotoText.setText(restPrimary + "");
        }
    }

    public void setISOValue(String iso) {
        // An empty or null ISO string keeps the last shown value.
        if(!TextUtils.isEmpty(iso)){
            isoText.setText(getResources().getString(R.string.liveview_iso, iso));
        }
    }

    /**
     * Passed through unchanged: 0 to 100 is a charge level, 101 shows charging, and setProgress
     * ignores anything else.
     */
    public void setBatteryLevel(int power) {
        batteryView.setProgress(power);
    }
}
