/*
 * Tests the offers of body firmware, lens firmware and app updates under Robolectric, starting
 * from a camera that joinCamera makes look bound and connected instead of pairing it. Each test
 * sets the simulated camera's versions and battery, calls joinCamera, opens main with startToMain,
 * and waits for prompts, status dots or texts. Firmware downloads go ahead only after backOnline
 * installs a connected network and broadcasts the change, so the download tests call it after
 * tapping next. MAC and SSID tie the camera record, the Bluetooth device and the phone's Wi-Fi
 * together.
 */
package com.syvolin.mirrorlesscamera;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.activity.CameraStatusActivity;
import com.syvolin.mirrorlesscamera.activity.FirmwareUpdateActivity;
import com.syvolin.mirrorlesscamera.activity.LensUpdateActivity;
import com.syvolin.mirrorlesscamera.activity.SettingsActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.bean.CameraBean;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.FirmwareUpgradeManager;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.http.server.ServerUtils;
import com.syvolin.mirrorlesscamera.fragment.SimpleDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware, lens and app updates, from the main screen, with the camera already joined: the state a
 * finished pairing and Wi-Fi join leave (camera record in the preferences, the BLE session up, the
 * phone on the camera's Wi-Fi).
 */
public class UpdateTest extends AppTest {
    /**
     * The MAC goes into the camera record and into the Bluetooth device registered as connected,
     * and the SSID into the record and phoneOnWifi, so each pair must match.
     */
    private static final String MAC = "A0:B1:C2:D3:E4:F5", SSID = "YI_M1_F5E4";

    @Test
    public void bodyFirmwareIsFoundDownloadedAndUploaded() {
        FirmwareUpdateActivity update = startFirmwareUpdate(80);
        // Success shows first on the simulated camera, whose version becomes M1_2.1.0, and then on
        // screen; the downloaded image must be 65536 bytes.
        waitFor("the upload", () -> "M1_2.1.0".equals(camera.getFirmwareVersion()));
        assertEquals(65536, new File(AppEnvironment.downloadDir, "firmware.bin").length());
        waitFor("the success text", () -> text(update, R.id.fail_tv).equals(update.getString(R.string.firmware_upload_success)));
    }

    @Test
    public void lowBatteryRefusesTheFirmwareUpdate() {
        // At 20 percent the update is refused and the camera keeps the 2.0.8 set by
        // startFirmwareUpdate; the 80 used in the other firmware test passes.
        FirmwareUpdateActivity update = startFirmwareUpdate(20);
        waitFor("the refusal", () -> text(update, R.id.fail_tv).equals(update.getString(R.string.firmware_fail_battery_low)));
        assertEquals("2.0.8", camera.getFirmwareVersion());
    }

    @Test
    public void lensFirmwareIsFoundDownloadedAndUploaded() {
        // The lens starts at 1.2, so the 1.3 entry in the loaded lens list is newer and the status
        // screen must show its update dot.
        camera.setFirmwareVersion("M1_2.1.0", null);
        camera.setLens("YI_12-40_3.5-5.6", "1.2", null);
        camera.setBatteryLevel(80);
        joinCamera();
        MainActivity main = startToMain(true);
        ServerUtils.loadLensFirmwareInfo();   // what MApplication loads at each start once the region is chosen
        waitFor("the lens list", () -> "1.3".equals(CameraDataCache.getLensFirmwareByProjectId("YI_12-40_3.5-5.6").get("firmwareCode")));
        CameraStatusActivity status = cameraStatus(main);
        waitFor("the lens update dot", () -> status.findViewById(R.id.lens_firmware_point).getVisibility() == View.VISIBLE);
        tap(status.findViewById(R.id.lens_fl));
        LensUpdateActivity lens = follow(status, LensUpdateActivity.class);
        // With no active network the lens screen must stop at the downloading text formatted with
        // 0 until backOnline supplies a connection.
        shadowOf((ConnectivityManager) lens.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // no internet on the camera's Wi-Fi
        tap(lens.findViewById(R.id.next_btn));
        waitFor("the lens check", () -> text(lens, R.id.fail_tv).equals(lens.getString(R.string.firmware_downloading, 0)));
        backOnline();
        waitFor("the lens upload", () -> "1.3".equals(camera.getLensVersion()));
        assertEquals(16384, new File(AppEnvironment.downloadDir, "lens.bin").length());
    }

    @Test
    public void upToDateCameraIsOfferedNoFirmware() {
        camera.setFirmwareVersion("M1_2.1.0", null);
        joinCamera();
        MainActivity main = startToMain(true);
        // Waits until the firmware check has stored a current firmware, so the status screen opens
        // only after the comparison it displays.
        waitFor("the firmware check", () -> FirmwareUpgradeManager.getInstance().getCurrentFirmware() != null);
        CameraStatusActivity status = cameraStatus(main);
        assertEquals("M1_2.1.0", text(status, R.id.firm_ver_tv));
        assertEquals(View.INVISIBLE, status.findViewById(R.id.body_firmware_point).getVisibility());
        // With nothing newer the dot stays INVISIBLE, not GONE, and the version row must have no
        // click listener.
        assertTrue(!status.findViewById(R.id.firm_version_tv).hasOnClickListeners());
    }

    @Test
    public void appUpdateIsOffered() {
        MainActivity main = startToMain(true);
        // The subtitle must end with the offered version; after "later", the settings screen must
        // still flag its More row with a dot.
        waitFor("the app update prompt", () -> prompt(main) != null);
        String subtitle = String.valueOf(((TextView) prompt(main).getView().findViewById(R.id.subtitle_tv)).getText());
        assertTrue(subtitle, subtitle.endsWith("1.1.4"));
        tap(prompt(main).getView().findViewById(R.id.left_tv));   // later
        tap(main.findViewById(R.id.imgSetting));
        SettingsActivity settings = follow(main, SettingsActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_more_point).getVisibility());
    }

    /** Main screen → its firmware prompt → "update now" → next: the download starts once the phone is back online. */
    private static FirmwareUpdateActivity startFirmwareUpdate(int battery) {
        // 2.0.8 is older than the M1_2.1.0 the upload produces, which is what makes main show the
        // firmware prompt.
        camera.setFirmwareVersion("2.0.8", null);
        camera.setBatteryLevel(battery);
        joinCamera();
        MainActivity main = startToMain(true);
        waitFor("the firmware prompt", () -> prompt(main) != null);
        tap(prompt(main).getView().findViewById(R.id.right_tv));
        FirmwareUpdateActivity update = follow(main, FirmwareUpdateActivity.class);
        tap(update.findViewById(R.id.next_btn));
        // Called only after next is tapped, so the update screen has started its flow when the
        // connectivity broadcast arrives.
        backOnline();
        return update;
    }

    /** Main → settings icon → the camera row (bound) → camera status. */
    private static CameraStatusActivity cameraStatus(MainActivity main) {
        tap(main.findViewById(R.id.imgSetting));
        SettingsActivity settings = follow(main, SettingsActivity.class);
        tap(settings.findViewById(R.id.setting_binding_tv));
        return follow(settings, CameraStatusActivity.class);
    }

    /** The phone, having left the camera's Wi-Fi to download, reports a connected network. */
    private static void backOnline() {
        // Builds a connected Wi-Fi NetworkInfo, makes it the active network, broadcasts
        // CONNECTIVITY_ACTION carrying it, then runs the main looper one second ahead so receivers
        // and posted work finish before the caller continues.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static SimpleDialogFragment prompt(FragmentActivity activity) {
        // The fragment must carry this literal tag, be a SimpleDialogFragment and have its view
        // created; otherwise null is returned, which is what the waitFor conditions poll against.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        return f instanceof SimpleDialogFragment && f.getView() != null ? (SimpleDialogFragment) f : null;
    }

    /** What pairing and the Wi-Fi join leave behind: the camera record, the BLE session, the camera's Wi-Fi. */
    private static void joinCamera() {
        Context app = RuntimeEnvironment.getApplication();
        // The shared CameraBean from CameraManager is filled in place with the fields a bind
        // writes; both firmware fields copy the simulated camera's version so app and camera start
        // out agreeing.
        CameraBean bean = CameraManager.getInstance().getCameraBean();
        bean.setToken("cam-token-1");
        bean.setMac(MAC);
        bean.setBleName("M1INT");
        bean.setRefId("REF0001");
        bean.setWifiSsid(SSID);
        bean.setWifiPwd("12345678");
        bean.setProtocolVersion(1);
        bean.setFirmwareVersion(camera.getFirmwareVersion());
        bean.setFirmwareVersion4Display(camera.getFirmwareVersion());
        bean.setBindTime(System.currentTimeMillis());
        BluetoothManager bt = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Registers the camera's MAC as a connected GATT device on Robolectric's Bluetooth shadow.
        shadowOf(bt).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        try {
            // Both private flags are set by reflection; a renamed or missing field throws, and
            // that is rethrown as an AssertionError so the test fails at once.
            Field connected = BleCameraManager.class.getDeclaredField("cameraConnected");
            connected.setAccessible(true);
            connected.setBoolean(BleCameraManager.getInstance(), true);   // set once the AP details are read
            ReflectionHelpers.setField(BleCameraManager.getInstance(), "lensSupported", true);   // its service has the event characteristic
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Last, the phone is put on the camera's Wi-Fi network.
        phoneOnWifi(SSID, 7);
    }
}
