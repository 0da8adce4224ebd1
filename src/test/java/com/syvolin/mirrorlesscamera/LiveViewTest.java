package com.syvolin.mirrorlesscamera;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.activity.LiveViewActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.bean.CameraBean;
import com.syvolin.mirrorlesscamera.common.CameraAlbumManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.fragment.CameraSettingFragment;
import com.syvolin.mirrorlesscamera.fragment.FilterFragment;
import com.syvolin.mirrorlesscamera.fragment.LiveViewFragment;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.view.FocusView;
import com.syvolin.mirrorlesscamera.view.LiveView;
import com.syvolin.mirrorlesscamera.widget.scrollpickview.ScalePickView;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live view, remote shooting and camera settings: main screen's camera button → live view, with
 * the camera joined over its Wi-Fi (the state the BLE/Wi-Fi join leaves) and the camera stand-in
 * answering on loopback.
 */
public class LiveViewTest extends AppTest {
    private static final String SSID = "M1_CAMERA";

    private ActivityController<LiveViewActivity> controller;
    private LiveViewActivity liveView;
    private ShadowSurfaceView.FakeSurfaceHolder surface;

    @After
    public void leaveLiveView() {
        if (controller != null) {
            // The window system destroys the surface (the frame receiver stops). The screen is not
            // destroyed: Robolectric's SurfaceHolder has no Surface for LiveViewFragment.onDestroy
            // to release, so the controller's listeners are dropped as LiveViewActivity.onDestroy does.
            ((LiveView) liveView.findViewById(R.id.liveview)).surfaceDestroyed(surface);
            controller.pause().stop();
            CameraSettingController.getInstance().release();
            shadowOf(Looper.getMainLooper()).idle();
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
        // The frame shown stays whole for a held or continuous shot's thumbnail, which is cut from it.
        LiveView view = fragment(LiveViewFragment.class).getView().findViewById(R.id.liveview);
        waitFor("the current frame", () -> view.getBitmap() != null);
        assertFalse(view.getBitmap().isRecycled());
    }

    @Test
    public void settingsGoToTheCameraAndComeBackInItsFrames() {
        enterLiveView();
        View page = fragment(LiveViewFragment.class).getView();
        // Exposure mode dialog: manual.
        tap(page.findViewById(R.id.liveview_exposure_mode));
        tap(dialogView(R.id.shooting_mode_button_setting_manual));
        waitFor("M on the camera", () -> "M".equals(camera.getParam("ExposureMode")));
        // F and ISO pickers: a drag along the ruler.
        ScalePickView picker = page.findViewById(R.id.scale_pick_view);
        tap(page.findViewById(R.id.shooting_params_fnumber));
        String f = drag(picker, 2);
        waitFor("F " + f + " on the camera", () -> f.equals(camera.getParam("Fnumber")));
        tap(page.findViewById(R.id.shooting_params_iso));
        String iso = drag(picker, 3);
        waitFor("ISO " + iso + " on the camera", () -> iso.equals(camera.getParam("ISOSetting")));
        // White balance: sunny.
        tap(page.findViewById(R.id.shooting_params_wb));
        tap(page.findViewById(R.id.wb_sunny_rb));
        waitFor("sunny on the camera", () -> "Sunny".equals(camera.getParam("WB")));
        // Drive mode dialog: 2 s timer (the button of firmware below 2.2).
        tap(page.findViewById(R.id.drive_mode_setting));
        tap(dialogView(R.id.drive_mode_button_2sec_delay1));
        waitFor("timer on the camera", () -> "2".equals(camera.getParam("DelayShootCnt")));
        // Page 2: colour mode.
        ViewPager pager = liveView.findViewById(R.id.liveview_pager);
        pager.setCurrentItem(2, false);
        tap(fragment(FilterFragment.class).getView().findViewById(R.id.filter_mode_vivid_button));
        waitFor("vivid on the camera", () -> "Vivid".equals(camera.getParam("ColorMode")));
        // Page 0: metering dialog.
        pager.setCurrentItem(0, false);
        View settings = fragment(CameraSettingFragment.class).getView();
        tap(settings.findViewById(R.id.camera_setting_metering_rl));
        tap(dialogView(R.id.metering_spot_tv));
        waitFor("spot metering on the camera", () -> !"Multi".equals(camera.getParam("MeteringMode")));

        // What the camera now reports in its frames is what the screens show.
        waitFor("the frames' settings in the app", () -> CameraSettingParams.exposureMode == CameraSettingParams.ExposureMode.M
                && CameraSettingParams.driveMode == CameraSettingParams.DriveModeValue.Delay2
                && CameraSettingParams.colorMode == CameraSettingParams.ColorModeValue.Vivid
                && "Sunny".equals(CameraSettingParams.whiteBalanceText)
                && camera.getParam("MeteringMode").equals(CameraSettingParams.meteringMode.toString()));
        assertEquals(f, CameraSettingParams.fNumberText);
        assertEquals(iso, CameraSettingParams.iso.toString());
        assertEquals(liveView.getResources().getStringArray(R.array.metering_mode_value_array_ui)[CameraSettingParams.meteringMode.ordinal()],
                ((TextView) settings.findViewById(R.id.camera_setting_metering_tv)).getText().toString());
        assertEquals(iso, ((TextView) page.findViewById(R.id.shooting_params_iso_value)).getText().toString());

        // Back to single shots for the other tests.
        pager.setCurrentItem(1, false);
        tap(page.findViewById(R.id.drive_mode_setting));
        tap(dialogView(R.id.drive_mode_button_single));
        waitFor("single shots on the camera", () -> "Single".equals(camera.getParam("DriveMode")));
    }

    @Test
    public void tapToFocusSendsThePointToTheCamera() {
        enterLiveView();
        FocusView focus = fragment(LiveViewFragment.class).getView().findViewById(R.id.focusview);
        int[] last = camera.getFocusPoint();
        waitFor("the focus view's layout", () -> focus.getWidth() > 0 && focus.getHeight() > 0);
        // The middle of the view is the middle of the camera's 720x480 (4:3) frame.
        touch(focus, focus.getWidth() / 2f, focus.getHeight() / 2f);
        // The app keeps the point once the camera has answered.
        waitFor("the focus point on the camera and in the app", () -> !Arrays.equals(camera.getFocusPoint(), last)
                && Arrays.equals(camera.getFocusPoint(),
                        new int[]{CameraSettingParams.focusDistanceIndex, CameraSettingParams.exposureCompensationIndex}));
        assertArrayEquals(new int[]{360, 240}, camera.getFocusPoint());
        assertEquals(CameraSettingParams.DoFocusValue.Manual, CameraSettingParams.doFocus);
    }

    @Test
    public void manualFocusModeShowsTheManualFocusControl() {
        enterLiveView();
        View mf = fragment(LiveViewFragment.class).getView().findViewById(R.id.adjust_mf_view);
        assertEquals(View.GONE, mf.getVisibility());
        ((ViewPager) liveView.findViewById(R.id.liveview_pager)).setCurrentItem(0, false);
        View focusMode = fragment(CameraSettingFragment.class).getView().findViewById(R.id.camera_setting_focus_mode_rl);
        tap(focusMode);
        tap(dialogView(R.id.mf_tv));
        waitFor("the manual focus control", () -> mf.getVisibility() == View.VISIBLE);
        tap(focusMode);
        tap(dialogView(R.id.s_af_tv));
        waitFor("auto focus again", () -> mf.getVisibility() == View.GONE);
    }

    @Test
    public void singleShotPutsAPhotoOnTheCardAndItsThumbnailOpensIt() throws Exception {
        enterLiveView();
        LiveViewFragment fragment = fragment(LiveViewFragment.class);
        List<String> before = camera.listFiles();
        View thumbnail = fragment.getView().findViewById(R.id.latest_thumbnail_entry);
        press(fragment.getView().findViewById(R.id.shooting_button));
        waitFor("a new photo on the card", () -> files().size() == before.size() + 1);
        String shot = files().get(0);
        assertFalse(before.contains(shot));
        // The thumbnail's query finds the shot (Fresco's image load does not finish under Robolectric,
        // so the thumbnail is tapped once its file is known, not once its image is drawn).
        waitFor("the thumbnail's file", () -> CameraAlbumManager.getInstance().getLatestFile() != null
                && shot.equals(CameraAlbumManager.getInstance().getLatestFile().originalPath));
        tap(thumbnail);
        PhotoPreviewActivity preview = follow(liveView, PhotoPreviewActivity.class);
        waitFor("the new photo in the preview", () -> ((ViewPager) preview.findViewById(R.id.view_pager)).getAdapter().getCount() == 1);
        assertFalse(camera.isRemoteControl()); // the preview takes the camera out of remote control
    }

    @Test
    public void aFullCardStopsTheShutter() throws Exception {
        enterLiveView();
        View shutter = fragment(LiveViewFragment.class).getView().findViewById(R.id.shooting_button);
        int before = camera.listFiles().size();
        // The card fills after the count was read: the camera answers the shot with 1510.
        camera.setCardFull(true);
        try {
            press(shutter);
            waitFor("the shot refused", () -> !CameraHttpApi.getInstance().isBusy());
            assertEquals(before, camera.listFiles().size());
            // The next count (0 photos left) blocks the shutter with the card-full warning.
            CameraSettingController.getInstance().refreshSurplusPhotoCount();
            waitFor("no photos left", () -> CameraSettingParams.timerIndex == 0);
            press(shutter);
            assertEquals(liveView.getString(R.string.sdcard_full_warn), ShadowToast.getTextOfLatestToast());
            assertEquals(before, camera.listFiles().size());
        } finally {
            camera.setCardFull(false);
        }
    }

    /** The camera joined (bound, its Wi-Fi connected), then main screen → camera button → live view. */
    private void enterLiveView() {
        CameraBean bean = CameraManager.getInstance().getCameraBean();
        bean.setToken("bound-token");
        bean.setWifiSsid(SSID);
        bean.setFirmwareVersion(camera.getFirmwareVersion());
        phoneOnWifi(SSID, -1);

        MainActivity main = startToMain(true);
        tap(main.findViewById(R.id.btn_camera));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(LiveViewActivity.class, next).setup();
        liveView = controller.get();
        // The window system creates the live view's surface and gives it its size.
        surface = ((ShadowSurfaceView) Shadow.extract(liveView.findViewById(R.id.liveview))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : surface.getCallbacks()) c.surfaceCreated(surface);
        surface.emitSurfaceChanged(1, 720, 480);
        waitFor("remote control", () -> CameraSettingParams.settingsReady);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : liveView.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A view of the dialog shown last. */
    private static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        View v = dialog.findViewById(id);
        assertTrue("no such view in the dialog", v != null);
        return v;
    }

    /** Drags the picker's ruler slowly by the given number of marks (towards higher values); returns the value picked. */
    private static String drag(ScalePickView picker, int marks) {
        View ruler = ((ViewGroup) picker).getChildAt(0);
        float step = 56 * ruler.getResources().getDisplayMetrics().density, x = ruler.getWidth() / 2f, y = ruler.getHeight() / 2f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x - marks * step, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x - marks * step, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getCurrentValue();
    }

    /** A finger put down and lifted at one point of the view. */
    private static void touch(View view, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short press of a button that reacts to touches (the shutter). */
    private static void press(View button) {
        touch(button, button.getWidth() / 2f, button.getHeight() / 2f);
    }

    private static List<String> files() {
        try {
            return camera.listFiles();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
