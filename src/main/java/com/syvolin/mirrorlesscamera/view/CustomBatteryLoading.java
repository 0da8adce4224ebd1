/*
 * Shows a battery gauge whose fill is a ClipDrawable inside an inflated layout. setProgress stores
 * a level and posts message 291 to a Handler, and handleMessage then reads the stored level and
 * picks both the background image and the clip level, so the view is redrawn on the thread that
 * created it. A level of 101 stands for charging. Below 25 the empty image is shown with no fill,
 * and 25 to 100 shows the low image clipped to that percentage. initView must run before any
 * update, and every constructor calls it.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvolin.mirrorlesscamera.R;

/**
 * Function：电池
 */
public class CustomBatteryLoading extends FrameLayout {

    /**
     * Last accepted level, from 0 to 101. The handler reads it when the message runs, so several
     * quick setProgress calls all draw the latest value.
     */
    private int progress = 0;
    private ClipDrawable clipDrawable;
    View batteryView;
    private ImageView batteryImage;

    /**
     * Every constructor chains here, so each instance has its layout inflated before setProgress
     * or setBg can be called.
     */
    public CustomBatteryLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, false);
    }

    public CustomBatteryLoading(Context context) {
        this(context, null);
    }

    public CustomBatteryLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Removes any gauge added earlier so repeated calls don't stack copies. The drawable of
     * iv_progress must be a ClipDrawable, or the cast below throws.
     */
    public void initView(Context context, boolean iselectric) {
        if (batteryView != null) {
            removeView(batteryView);
        }
        if (!iselectric) {
            batteryView = LayoutInflater.from(context).inflate(R.layout.custom_status_battery, null);
        } else {
            batteryView = LayoutInflater.from(context).inflate(R.layout.custom_status_battery, null);
        }
        addView(batteryView);

        batteryImage = (ImageView) findViewById(R.id.iv_progress);
        clipDrawable = (ClipDrawable) batteryImage.getDrawable();
    }

    /**
     * Does nothing before initView has found the image, and the next progress update replaces this
     * background in every branch.
     */
    public void setBg(int src) {
        if (batteryImage != null)
            batteryImage.setBackgroundResource(src);
    }

    public void setProgress(int p) {
        // 101 is allowed as the charging marker. Anything outside 0..101 is dropped and the gauge
        // keeps its last state.
        if (p > 101 || p < 0) {
            return;
        }
        progress = p;

        // 291: battery level changed
        handler.sendEmptyMessage(291);

    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 291:
                    if (progress == 101) {   //充电时替换成不显示couter的图片
                        if (batteryImage != null) {
                            batteryImage.setBackgroundResource(R.drawable.
                                    camera_liveview_statusbar_battery_charging);
                        }
                        clipDrawable.setLevel(0);
                    } else {

                        // Equivalent to progress < 25, so 24 gets the empty image with the fill
                        // clipped away and 25 gets the low image.
                        if ((float) progress * 100 < 2500) {   //电量不到25%
                            if (batteryImage != null) {
                                batteryImage.setBackgroundResource(R.drawable.
                                        camera_liveview_statusbar_battery_empty);
                            }
                            clipDrawable.setLevel(0);
                        } else {
                            if (batteryImage != null) {
                                batteryImage.setBackgroundResource(R.drawable.
                                        camera_liveview_statusbar_battery_low);
                            }
                            // Scales 0..100 onto ClipDrawable's 0..10000 level range, so a
                            // progress of 60 becomes 6000 and reveals 60 percent of the fill
                            // image.
                            clipDrawable.setLevel(progress * 100);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
