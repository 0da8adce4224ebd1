package com.syvolin.mirrorlesscamera;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;

import com.syvolin.mirrorlesscamera.activity.LiveViewActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.bean.CameraBean;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.view.LiveView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live view, remote shooting and camera settings: main screen's camera button → live view, with
 * the camera joined over its Wi-Fi (the state the BLE/Wi-Fi join leaves) and the camera stand-in
 * answering on loopback.
 */
public class LiveViewTest extends AppTest {
    private static final String SSID = "M1_CAMERA";

    private LiveViewActivity liveView;

    @After
    public void leaveLiveView() {
        if (liveView != null) {
            liveView.finish();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void enteringLiveViewStartsRemoteControlAndReceivesFrames() {
        long before = camera.getLiveViewFramesSent();
        enterLiveView();
        assertTrue(camera.isRemoteControl());
        camera.setBatteryLevel(42); // reaches the app only in the frames' parameter block
        waitFor("a frame's parameters", () -> CameraSettingParams.batteryLevel == 42);
        assertTrue(camera.getLiveViewFramesSent() > before);
        camera.setBatteryLevel(80);
    }

    /** The camera joined (bound, its Wi-Fi connected), then main screen → camera button → live view. */
    private LiveViewActivity enterLiveView() {
        CameraBean bean = CameraManager.getInstance().getCameraBean();
        bean.setToken("bound-token");
        bean.setWifiSsid(SSID);
        bean.setFirmwareVersion(camera.getFirmwareVersion());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);

        MainActivity main = startToMain(true);
        tap(main.findViewById(R.id.btn_camera));
        liveView = follow(main, LiveViewActivity.class);
        // The window system creates the live view's surface and gives it its size.
        LiveView view = liveView.findViewById(R.id.liveview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        holder.emitSurfaceChanged(1, 720, 480);
        waitFor("remote control", () -> CameraSettingParams.settingsReady);
        return liveView;
    }
}
