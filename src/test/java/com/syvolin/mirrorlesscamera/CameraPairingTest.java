/*
 * Robolectric tests walk the app's camera jobs: logging in, pairing and binding with a camera over
 * a CameraBlePeripheral, joining its Wi-Fi, reading its status, unbinding, and refusing a camera
 * of another region. Before each test a peripheral tied to the shared `camera` is installed; after
 * each test it is uninstalled and the battery level is reset. The helpers chain login → binding →
 * pair → join, and cameraStatus reaches the status screen through settings. Assertions check the
 * screens' texts, the peripheral's paired refIds and Wi-Fi state, and the server's stored record
 * for the user.
 */
package com.syvolin.mirrorlesscamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.activity.CameraBindingActivity;
import com.syvolin.mirrorlesscamera.activity.CameraConnectActivity;
import com.syvolin.mirrorlesscamera.activity.CameraStatusActivity;
import com.syvolin.mirrorlesscamera.activity.CameraUnbindingActivity;
import com.syvolin.mirrorlesscamera.activity.LiveViewActivity;
import com.syvolin.mirrorlesscamera.activity.LoginActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.SettingsActivity;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.standin.camera.CameraBlePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera jobs from the main screen's camera button and the settings, against the camera's BLE
 * side (CameraBlePeripheral), its HTTP side (CameraDevice) and the maker's server stand-in.
 */
public class CameraPairingTest extends AppTest {
    /**
     * This is the password given to every peripheral these tests install.
     */
    private static final String PASSWORD = "m1-ap-pass";
    /**
     * Replaced by the region test with a peripheral of another address and flag; powerOff
     * uninstalls whichever one is current.
     */
    private CameraBlePeripheral peripheral;

    /** The phone: location on and allowed, Bluetooth on; a camera nearby made for China. */
    @Before
    public void cameraNearby() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are set up as the app's BLE scan
        // expects. The region test installs a peripheral with true in the boolean slot and expects
        // a refusal.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        peripheral = new CameraBlePeripheral(camera, app, "C0:FF:EE:12:A1:B2", "A1B2", false, PASSWORD).install();
    }

    /** The app's singletons live on in the test JVM: each test starts as a fresh process would. */
    @After
    public void powerOff() {
        peripheral.uninstall();
        // The status test sets 64, so the level goes back to 80 after each test.
        camera.setBatteryLevel(80); // the stand-in's own level, for the tests after this one
    }

    @Test
    public void cameraButtonPairsTheCameraAndBindsItOnTheServer() {
        MainActivity main = startToMain(false);
        // Logging in first gives the bind a user under which the server stores the camera.
        String userId = login(main);
        pair(main);

        String token = CameraManager.getInstance().getCameraBean().getToken();
        String refId = CameraManager.getInstance().getCameraBean().getRefId();
        // The peripheral keeps the refId of each pairing, so the app's stored refId must be among
        // them.
        assertTrue(peripheral.getPairedRefIds().contains(refId));
        // The bind reaches the server later, so the test waits for the user's record before
        // comparing each field with the app's bean, the peripheral and the camera.
        waitFor("the bind on the server", () -> server.camera(userId) != null);
        Map<String, String> bound = server.camera(userId);
        assertEquals(token, bound.get("token"));
        assertEquals(refId, bound.get("refId"));
        assertEquals(peripheral.getAddress(), bound.get("bleMac"));
        assertEquals(peripheral.getSsid(), bound.get("ssidName"));
        assertEquals(camera.getFirmwareVersion(), bound.get("bodyFirmwareCode"));
    }

    @Test
    public void connectTurnsTheCameraApOnAndJoinsItsWifi() {
        MainActivity main = startToMain(false);
        login(main);
        CameraBindingActivity binding = pair(main);
        // The success screen's Next leads to the connect screen, whose Next turns on the camera's
        // access point and joins it.
        CameraConnectActivity connect = next(binding, CameraConnectActivity.class);
        tap(connect.findViewById(R.id.btnNext));
        waitFor("the camera's Wi-Fi", () -> shadowOf(connect).peekNextStartedActivity() != null);

        assertTrue(peripheral.isApOn());
        assertTrue(peripheral.isPhoneJoined());
        WifiManager wifi = (WifiManager) connect.getSystemService(Context.WIFI_SERVICE);
        // Android reports the SSID wrapped in double quotes, so the expected value adds them.
        assertEquals("\"" + peripheral.getSsid() + "\"", wifi.getConnectionInfo().getSSID());
        assertTrue(CameraWifiManager.getInstance().isConnectedToCamera());
        // Some clock value must have reached the peripheral during connecting.
        assertNotNull(peripheral.getClockSeconds());
        // Once connected, the next screen started is the live view.
        assertEquals(LiveViewActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusShowsBatteryShotsLeftAndFirmware() {
        // The level is set before the app starts so the status screen reads 64; powerOff sets it
        // back.
        camera.setBatteryLevel(64);
        MainActivity main = startToMain(false);
        login(main);
        join(main);
        CameraStatusActivity status = cameraStatus(main);

        // The other fields are read only after the battery shows, as they arrive together with it.
        waitFor("the camera status", () -> text(status, R.id.percent_number_tv).equals("64"));
        // The shots-left count is formatted through the app's own string resource.
        assertEquals(status.getString(R.string.camera_remaining_photos, camera.getShotsLeft()), text(status, R.id.remain_storage_tv));
        assertEquals(camera.getFirmwareVersion(), text(status, R.id.firm_ver_tv));
        assertEquals(camera.getLensVersion(), text(status, R.id.lens_ver_tv));
    }

    @Test
    public void unbindingForgetsTheCameraOnTheCameraAndTheServer() {
        MainActivity main = startToMain(false);
        String userId = login(main);
        join(main);
        String refId = CameraManager.getInstance().getCameraBean().getRefId();
        CameraStatusActivity status = cameraStatus(main);
        tap(status.findViewById(R.id.unbind_btn));
        CameraUnbindingActivity unbinding = follow(status, CameraUnbindingActivity.class);
        tap(unbinding.findViewById(R.id.btnNext));

        // The server keeps the user's record but empties its token on unbind, so the wait is on an
        // empty token, not a missing record.
        waitFor("the unbind on the server", () -> "".equals(server.camera(userId).get("token")));
        assertFalse(peripheral.getPairedRefIds().contains(refId));
        assertFalse(CameraManager.getInstance().isBound());
        assertEquals(unbinding.getString(R.string.binding_unbind_success), text(unbinding, R.id.tvTitle));
    }

    @Test
    public void cameraOfAnotherRegionIsRefusedWith112() {
        // The peripheral from cameraNearby is removed first, so only the other-region camera
        // answers the scan.
        peripheral.uninstall();
        peripheral = new CameraBlePeripheral(camera, RuntimeEnvironment.getApplication(), "C0:FF:EE:12:C3:D4", "C3D4", true,
                PASSWORD).install();
        MainActivity main = startToMain(false);
        CameraBindingActivity binding = binding(main);
        tap(binding.findViewById(R.id.btnNext));

        // The refusal shows as the wrong-area subtitle, and the button turns into rebind; nothing
        // is paired and the app stays unbound.
        waitFor("the region error", () -> binding.getString(R.string.binding_ble_wrong_area).equals(text(binding, R.id.tvSubTitle)));
        assertEquals(binding.getString(R.string.binding_rebind), text(binding, R.id.btnNext));
        assertTrue(peripheral.getPairedRefIds().isEmpty());
        assertFalse(CameraManager.getInstance().isBound());
    }

    // ---- the ways a user goes

    /** Main → the master template button → Xiaomi login; returns the user id. */
    private static String login(MainActivity main) {
        tap(main.findViewById(R.id.imgMasterPlate));
        LoginActivity login = follow(main, LoginActivity.class);
        tap(login.findViewById(R.id.login_btn));
        // Login finishes later, and only then is AppState.currentUser set.
        waitFor("the login", () -> AppState.currentUser != null);
        return AppState.currentUser.userId;
    }

    /** The camera button with no camera bound opens the binding screen. */
    private static CameraBindingActivity binding(MainActivity main) {
        // This opens the binding screen only while no camera is bound.
        tap(main.findViewById(R.id.btn_camera));
        return follow(main, CameraBindingActivity.class);
    }

    /** Binding screen → Next: it scans, finds the camera, pairs; the success screen shows. */
    private CameraBindingActivity pair(MainActivity main) {
        CameraBindingActivity binding = binding(main);
        tap(binding.findViewById(R.id.btnNext));
        // Pairing is done when the title switches to the success text.
        waitFor("the pairing", () -> binding.getString(R.string.binding_success).equals(text(binding, R.id.tvTitle)));
        return binding;
    }

    /** Pairs, then the success screen's Next and the connect screen's Next join the camera's Wi-Fi. */
    private void join(MainActivity main) {
        CameraConnectActivity connect = next(pair(main), CameraConnectActivity.class);
        tap(connect.findViewById(R.id.btnNext));
        // The join counts as done once the app's Wi-Fi manager sees the phone on the camera's
        // network.
        waitFor("the camera's Wi-Fi", () -> CameraWifiManager.getInstance().isConnectedToCamera());
    }

    /** Main → settings → the camera entry. */
    private static CameraStatusActivity cameraStatus(MainActivity main) {
        tap(main.findViewById(R.id.imgSetting));
        SettingsActivity settings = follow(main, SettingsActivity.class);
        tap(settings.findViewById(R.id.setting_binding_tv));
        return follow(settings, CameraStatusActivity.class);
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Every screen this reaches from uses the same Next button id.
        tap(from.findViewById(R.id.btnNext));
        return follow(from, expected);
    }

    private static String text(Activity activity, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
