/*
 * Manual-focus control with a far and a near touch area, each sending focus commands through the
 * shared CameraSettingController. Each area has its own GestureDetectorCompat. A single tap sends
 * one step command ("FarS" or "NearS"). A long press sends "FarF" or "NearF" and clears
 * touchReleased. While that flag stays false, every result callback for setting 122 sends the
 * continuous command again, so focus keeps moving until the finger lifts.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;

public class AdjustMFView extends RelativeLayout implements View.OnTouchListener,
        CameraSettingController.CameraSettingListener {
    private GestureDetectorCompat farGestureDetector;
    private GestureDetectorCompat nearGestureDetector;

    /**
     * False while a long press is held. Set to true on ACTION_UP, ACTION_CANCEL or a single tap,
     * which stops the repeat in onParamChanged and onParamFailed.
     */
    private boolean touchReleased = true;

    public AdjustMFView(Context context) {
        super(context);
        init(context);
    }

    public AdjustMFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdjustMFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.adjust_mf_layout, this);
        // Registers with the controller singleton so parameter results come back to onParamChanged
        // and onParamFailed.
        CameraSettingController.getInstance().addListener(this);
        farGestureDetector = new GestureDetectorCompat(context, new FarGestureListener());
        nearGestureDetector = new GestureDetectorCompat(context, new NearGestureListener());
        findViewById(R.id.far_rl).setOnTouchListener(this);
        findViewById(R.id.near_rl).setOnTouchListener(this);
    }

    @Override
    public void onParamChanged(int id, int value) {
        if (touchReleased) return;
        // The direction comes from CameraSettingParams.adjustMfValue, not from which area is held.
        if (id == 122) {
            if (TextUtils.equals(CameraSettingParams.adjustMfValue, "FarF")) {
                CameraSettingController.getInstance().setDisplayName("FarF");
            } else {
                CameraSettingController.getInstance().setDisplayName("NearF");
            }
        }
    }

    @Override
    public void onParamFailed(int id) {
        if (touchReleased) return;
        // Resends just as onParamChanged does, so a failed step does not end the long-press loop.
        if (id == 122) {
            if (TextUtils.equals(CameraSettingParams.adjustMfValue, "FarF")) {
                CameraSettingController.getInstance().setDisplayName("FarF");
            } else {
                CameraSettingController.getInstance().setDisplayName("NearF");
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.far_rl:
                // Every event goes to the matching detector, so it sees the whole down-to-up
                // sequence it needs to tell a tap from a long press.
                farGestureDetector.onTouchEvent(event);
                break;
            case R.id.near_rl:
                nearGestureDetector.onTouchEvent(event);
                break;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger stops the resend loop at the next result callback.
                touchReleased = true;
                v.setPressed(false);
                break;
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                break;
        }
        // Returning true consumes DOWN, which keeps the later MOVE and UP events coming to this
        // listener.
        return true;
    }

    class FarGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            touchReleased = false;
            CameraSettingController.getInstance().setDisplayName("FarF");
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            touchReleased = true;
            CameraSettingController.getInstance().setDisplayName("FarS");
            return super.onSingleTapConfirmed(e);
        }
    }

    class NearGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            touchReleased = false;
            CameraSettingController.getInstance().setDisplayName("NearF");
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            touchReleased = true;
            CameraSettingController.getInstance().setDisplayName("NearS");
            return super.onSingleTapConfirmed(e);
        }
    }
}
