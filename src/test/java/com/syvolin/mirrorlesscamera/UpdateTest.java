package com.syvolin.mirrorlesscamera;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.activity.FirmwareUpdateActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.bean.CameraBean;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.fragment.SimpleDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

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
    private static final String MAC = "A0:B1:C2:D3:E4:F5", SSID = "YI_M1_F5E4";

    @Test
    public void bodyFirmwareIsFoundDownloadedAndUploaded() {
        camera.setFirmwareVersion("2.0.8", null);
        joinCamera();
        MainActivity main = startToMain(true);
        FirmwareUpdateActivity update = acceptFirmwarePrompt(main);
        tap(update.findViewById(R.id.next_btn));
        // The screen first leaves the camera's Wi-Fi to download; the switch gives up after 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor("the upload", () -> "M1_2.1.0".equals(camera.getFirmwareVersion()));
        File downloaded = new File(AppEnvironment.downloadDir, "firmware.bin");
        assertTrue(downloaded.length() == 65536);
        waitFor("the success text", () -> text(update, R.id.fail_tv).equals(update.getString(R.string.firmware_upload_success))
                || text(update, R.id.fail_tv).equals(update.getString(R.string.firmware_check_firmware_install)));
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** The main screen's firmware prompt appears; "update now" opens the firmware screen. */
    private static FirmwareUpdateActivity acceptFirmwarePrompt(MainActivity main) {
        waitFor("the firmware prompt", () -> prompt(main) != null);
        tap(prompt(main).getView().findViewById(R.id.right_tv));
        return follow(main, FirmwareUpdateActivity.class);
    }

    private static SimpleDialogFragment prompt(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        return f instanceof SimpleDialogFragment && f.getView() != null ? (SimpleDialogFragment) f : null;
    }

    /** What pairing and the Wi-Fi join leave behind: the camera record, the BLE session, the camera's Wi-Fi. */
    private static void joinCamera() {
        Context app = RuntimeEnvironment.getApplication();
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
        shadowOf(bt).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        try {
            Field connected = BleCameraManager.class.getDeclaredField("cameraConnected");
            connected.setAccessible(true);
            connected.setBoolean(BleCameraManager.getInstance(), true);   // set once the AP details are read
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }
}
