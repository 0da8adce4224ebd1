/*
 * Drives a Bluetooth LE link to one camera: it scans for the camera by address, opens a GATT
 * connection, and runs either a pairing or a connecting handshake, followed by single commands
 * such as switching the camera's Wi-Fi access point, removing the pairing or setting its clock.
 * Each public command sets mOperation, arms a 20-second timeout and starts the link. Every later
 * step is issued from the GATT callback of the step before it. The chain runs connect, service
 * discovery and version read, then for pairing a token notification and a pair request, then
 * session start and the access-point info read. Outcomes are posted to a main-looper Handler,
 * which clears mOperation, cancels pending timers and reports to every registered
 * OnBleEventListener, while token, versions and Wi-Fi credentials are stored on the camera object
 * from CameraManager.
 */
package com.syvolin.mirrorlesscamera.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.util.PreferenceHelper;
import com.syvolin.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * One shared instance from getInstance(); initialize() must run before any scan, connect or
 * command, because the adapter it sets is dereferenced without checks in several paths.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * Every characteristic below is looked up inside this one service; if the peer lacks it, each
     * read, write or notify request ends in OPERATION_ERR_SERVICE_NOT_FOUND.
     */
    private String UUID_SERVICE_MAIN_CONTROL = "41106dd9-25ad-477b-a884-5038b6de4649";
    //READ
    private String UUID_WIFI_GET_SSID = "41106day-25ad-477b-a884-5038b6de4649";
    private String UUID_WIFI_GET_PWD = "41106dax-25ad-477b-a884-5038b6de4649";
    //WRITE
    private String UUID_WIFI_SWITCH = "41106dax-25ad-477b-a884-5038b6de4649";
    private String UUID_WIFI_SET_SSID_CAMERA = "41106dax-25ad-477b-a884-5038b6de4649";
    private String UUID_WIFI_SET_PWD_CAMERA = "41106dax-25ad-477b-a884-5038b6de4649";
    private String UUID_WIFI_SET_SSID_AP = "41106dax-25ad-477b-a884-5038b6de4649";
    private String UUID_WIFI_SET_PWD_AP = "41106dax-25ad-477b-a884-5038b6de4649";

    /**
     * Characteristics used by the pairing and session handshake and by the later single commands,
     * matched by string equality against characteristic.getUuid().toString() in the process
     * methods.
     */
    private String UUID_WRITE_REQUEST_PARING = "41106da0-25ad-477b-a884-5038b6de4649";
    private String UUID_READ_GET_TOKEN = "41106da1-25ad-477b-a884-5038b6de4649";
    private String UUID_READ_GET_VERSION = "41106da2-25ad-477b-a884-5038b6de4649";
    private String UUID_READ_CHECK_CONNECTION = "41106da3-25ad-477b-a884-5038b6de4649";
    private String UUID_WRITE_START_SESSION = "41106da4-25ad-477b-a884-5038b6de4649";
    private String UUID_WRITE_SET_AP_SWITCH = "41106da5-25ad-477b-a884-5038b6de4649";
    private String UUID_READ_GET_AP_INFO = "41106da6-25ad-477b-a884-5038b6de4649";
    private String UUID_NOTIFICATION_TOKEN = "41106da7-25ad-477b-a884-5038b6de4649";
    private String UUID_WRITE_REMOVE_PAIR = "41106da9-25ad-477b-a884-5038b6de4649";
    private String UUID_WRITE_SYNC_TIME = "41106dac-25ad-477b-a884-5038b6de4649";


    /**
     * Standard Client Characteristic Configuration descriptor; writing it tells the peer to send
     * notifications, and its write completion drives pairing in onDescriptorWrite.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;
    private String mBluetoothDeviceAddress;
    /**
     * Listeners are notified in reverse order from handleMessage, so a listener may remove itself
     * during a callback without others being skipped.
     */
    private List<OnBleEventListener> mListener = new ArrayList<>();
    private static BleManager mBleManager;
    /**
     * Set true only after the access-point info read succeeds, and cleared on any disconnect;
     * removePairing, openWifiAp, closeWifiAp and syncTime refuse to run while it is false.
     */
    private boolean mIsCameraConnected = false;
    /**
     * Applies to every operation; resetTimeout re-arms it in full, so each new connection attempt
     * and the pairing wait each get a fresh 20 seconds.
     */
    private static final int TIME_OUT_PERIOD = 20000; //ms
    /**
     * Distinguishes a timeout while the user confirms pairing on the camera (STAGE_PAIR_WAITING)
     * from an ordinary timeout.
     */
    private int mPairStage = STAGE_START;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * At most one operation runs at a time; OPERATION_NONE means idle, and the GATT callbacks
     * ignore responses that arrive while idle.
     */
    private int mOperation = OPERATION_NONE;
    /**
     * Remaining automatic reconnects after an unexpected disconnect during connect or pair; set to
     * 2 by both entry points, which allows up to three connection attempts in all.
     */
    private int reConnectedCount = 0;
    private static final int MAX_RETRY = 2;

    /**
     * After 10 seconds without a matching scan hit, the connection is attempted anyway through
     * MSG_OPERATION_STOP_SCAN.
     */
    private static final int SCAN_PERIOD = 10000; //ms

    // Message id
    /**
     * Time out
     */
    private static final int MSG_OPERATION_TIME_OUT = 200;
    /**
     * Common error occured
     */
    private static final int MSG_OPERATION_COMMON_ERR = 201;
    /**
     * Connected SUCCESS
     */
    private static final int MSG_OPERATION_CONNECTED = 202;
    /**
     * Disconnect camera
     */
    private static final int MSG_OPERATION_DISCONNECTED = 203;
    /**
     * Operation common success
     */
    private static final int MSG_OPERATION_SUCCESS = 204;

    /**
     * Paring stage wait
     */
    private static final int MSG_OPERATION_PAIR_WAIT = 205;

    /**
     * Operation Stop connect scan
     */
    private static final int MSG_OPERATION_STOP_SCAN = 301;

    public interface OnBleEventListener {
        /**
         * All four callbacks run on the main thread from mHandler; onCommandSuccess also receives
         * OPERATION_STATUS_PAIR_WAIT as an interim signal while pairing waits for the camera.
         */
        public void onCommandSuccess(int operation);

        public void onCommandFail(int operation, int error);

        public void onCameraConnected();

        public void onCameraDisconnected();
    }

    //ERROR
    // Common error
    public static final int OPERATION_ERR_COMMON = 100;
    // Service discovered failed error
    public static final int OPERATION_ERR_SERVICES_DISCOVER = 101;
    // Target service not found
    public static final int OPERATION_ERR_SERVICE_NOT_FOUND = 102;
    //Target characteristic not found
    public static final int OPERATION_ERR_CHARACTERISTIC_NOT_FOUND = 103;
    // Write command failed
    public static final int OPERATION_ERR_CHARACTERISTIC_WRITE = 104;
    // Read command failed
    public static final int OPERATION_ERR_CHARACTERISTIC_READ = 105;
    //Connect session failed
    public static final int OPERATION_ERR_SESSION_START = 106;
    // command time out
    public static final int OPERATION_ERR_TIME_OUT = 107;
    // bound invalid
    public static final int OPERATION_ERR_BOUND_INVALID = 108;
    // camera disconnected
    public static final int OPERATION_ERR_DISCONNECTED = 109;
    // remote cancelled pair operation
    public static final int OPERATION_ERR_BIND_CANCELLED = 110;
    // pair operation async timeout
    public static final int OPERATION_ERR_BIND_TIME_OUT = 111;
    //wrong area
    public static final int OPERATION_ERR_WRONG_AREA = 112;

    // OPERATION
    //No particular operation
    public static final int OPERATION_NONE = 0x00;
    //Request bind operation
    public static final int OPERATION_PAIR = 0x01;
    //connect only
    public static final int OPERATION_CONNECT = 0x02;
    //disconnect current camera
    public static final int OPERATION_DISCONNECT = 0x03;
    //open ap mode
    public static final int OPERATION_OPEN_AP = 0x04;
    //close ap mode
    public static final int OPERATION_CLOSE_AP = 0x05;
    //remove pair
    public static final int OPERATION_REMOVE_PAIR = 0x06;
    //sync time
    public static final int OPERATION_SYNC_TIME = 0x07;

    public static final int OPERATION_OK = 0x00;

    /**
     * Passed as the operation argument of onCommandSuccess, not as an error, so its value 100 does
     * not clash with the operation codes 0x00 to 0x07.
     */
    public static final int OPERATION_STATUS_PAIR_WAIT = 100;

    // PAIR STAGES
    private static final int STAGE_START = 100;
    private static final int STAGE_PAIR_WAITING = 101;

    // BLUETOOTH STATUS
    /**
     * Disconnected status
     */
    private static final int STATE_DISCONNECTED = 0;

    /**
     * Connecting status
     */
    private static final int STATE_CONNECTING = 1;

    /**
     * Connected status
     */
    private static final int STATE_CONNECTED = 2;

    /**
     * Scanning status
     */
    private static final int STATE_SCANNING = 3;

    /**
     * Request code for the enable-Bluetooth activity; the answer arrives in the calling Activity's
     * onActivityResult.
     */
    public static final int ACTIVITY_BLE_OPEN_REQUEST = 1000;

    /**
     * Instantiate BleManager by singleton pattern
     *
     * @return BleManager
     */
    public static synchronized BleManager getInstance() {
        // Synchronized lazy creation, so concurrent first calls still share one instance.
        if (mBleManager == null) {
            mBleManager = new BleManager();
        }

        return mBleManager;
    }

    /**
     * Initialize ble lib
     */
    public boolean initialize(Context ctx) {
        mContext = ctx;
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is fetched once and reused on later calls, while the adapter is fetched
            // again each time.
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // Resets all flow state, so any operation in progress is forgotten without notifying
        // listeners.
        mIsCameraConnected = false;
        mPairStage = STAGE_START;
        mConnectionState = STATE_DISCONNECTED;
        mOperation = OPERATION_NONE;
        reConnectedCount = 0;
        return true;
    }

    public static boolean isBleSupported(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Whether bluetooth is enabled
     */
    public boolean isBleEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * is the camera connected
     */
    public boolean isCameraConnected() {
        // Connected only if the system's GATT device list contains the stored camera MAC and a
        // handshake has completed; the result is written back, so the flag drops when the system
        // no longer lists the device.
        boolean isCameraConnected = false;
        List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : devices) {
            if (CameraManager.getInstance().getCamera().getMac().equals(device.getAddress()) && mIsCameraConnected) {
                isCameraConnected = true;
            }
        }
        mIsCameraConnected = isCameraConnected;

        // On an emulator the method returns true, but the stored flag keeps the real result, so
        // commands still see it as false.
        if (AppEnvironment.isEmulator()) {
            isCameraConnected = true;
        }

        return isCameraConnected;
    }

    private BluetoothAdapter.LeScanCallback mScanCallback;

    // find app available device
    public void startScan(BluetoothAdapter.LeScanCallback callback) {
        // The callback is kept so that stopScan stops the same scan; this scan is separate from
        // the background scan used for connecting.
        mScanCallback = callback;
        mBluetoothAdapter.startLeScan(callback);
    }

    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mScanCallback);
    }

    public void enableBle(Activity act) {
        // Asks the user to turn Bluetooth on only when it is off or no adapter exists; nothing
        // happens when it is already on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            act.startActivityForResult(enableBtIntent, ACTIVITY_BLE_OPEN_REQUEST);
        }
    }

    public static boolean isYiCamera(String bleName) {
        // A null name, common for devices that advertise none, counts as no match.
        return ((bleName != null) && (bleName.startsWith("YI_M1_") || bleName.startsWith("M1")));
    }

    /**
     * Add the command listener unless it is already added
     *
     * @param listener The command listener
     */
    public void addListener(OnBleEventListener listener) {
        // Duplicates are detected with equals, so registering the same listener twice still gives
        // one callback per event.
        if (!mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    /**
     * Remove the special command listener
     *
     * @param listener The command listener
     */
    public void removeListener(OnBleEventListener listener) {
        mListener.remove(listener);
    }

    /**
     * Remove all the command listeners
     */
    public void removeListener() {
        mListener.clear();
    }

    private void scanAndConnect() {
        Logger.info(TAG, "Scan and connect...");
        // On API levels above 19 the device is scanned for first; otherwise the connection is
        // attempted at once by posting the stop-scan message right away.
        if (Build.VERSION.SDK_INT > 19) {
            mBluetoothAdapter.startLeScan(mScanCallbackBackground);
            mConnectionState = STATE_SCANNING;
            // The delayed message is the fallback; a scan hit on the target address posts the same
            // message earlier.
            mHandler.sendEmptyMessageDelayed(MSG_OPERATION_STOP_SCAN, SCAN_PERIOD);
        } else {
            mHandler.sendEmptyMessage(MSG_OPERATION_STOP_SCAN);
        }
    }

    private void stopConnectScan() {
        Logger.info(TAG, "Stop BLE scan");
        // Drops the pending fallback so that the timer cannot start a second connection after a
        // scan hit already did.
        mHandler.removeMessages(MSG_OPERATION_STOP_SCAN);
        mBluetoothAdapter.stopLeScan(mScanCallbackBackground);
    }

    private BluetoothAdapter.LeScanCallback mScanCallbackBackground = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only devices whose name passes isYiCamera and whose address equals the target
            // address end the scan; other hits are only logged.
            if (isYiCamera(device.getName())) {
                Logger.debug(TAG, "Background scan...found device: name=" + device.getName() + " address=" + device.getAddress());
                if (device.getAddress().equals(mBluetoothDeviceAddress)) {
                    // Repeated hits can queue several stop-scan messages; the first one handled
                    // calls resetTimeout, which removes the queued duplicates.
                    mHandler.sendEmptyMessage(MSG_OPERATION_STOP_SCAN);
                }
            }
        }
    };

    // use to connect camera
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.info(TAG, "Write response:" + characteristic.getUuid().toString() + " status:" + status + " Operation:" + mOperation);
            // A response that arrives after a timeout or disconnect has reset the operation is
            // dropped.
            if (mOperation == OPERATION_NONE) {
                return;
            }
            // A failed write is only logged here; each branch of processWriteCommand decides what
            // the failure means.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.error(TAG, "Characteristic write error, uuid:" + characteristic.getUuid().toString());
            }

            processWriteCommand(characteristic, status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            Logger.info(TAG, "GATT status changed, status:" + status + " newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                Logger.info(TAG, "Connected to GATT server, status:" + status);
                // Discovery is deferred by one second and skipped if the link dropped meanwhile;
                // the Runnable sits on mHandler, so doDisconnect or resetTimeout cancels it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mConnectionState == STATE_CONNECTED) {
                            Logger.info(TAG, "Discover services...");
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.discoverServices();
                            }
                        }
                    }
                }, 1000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // These flags are cleared for every disconnect, including ones for a link that is
                // no longer current.
                mConnectionState = STATE_DISCONNECTED;
                mIsCameraConnected = false;
                Logger.info(TAG, "Disconnected from GATT server, status:" + status);
                // Waits 200 ms on the callback thread before deciding; an interrupt is only
                // printed and handling carries on.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A link that was torn down or replaced during the wait is no longer ours to handle.
                if (gatt != mBluetoothGatt) {
                    return;
                }
                // Retry path: the dead link is closed and dropped, so doConnect sees no GATT
                // object and scans again; for example, with a count of 2 the log reports 1 left,
                // then 0.
                if ((mOperation == OPERATION_CONNECT || mOperation == OPERATION_PAIR) && reConnectedCount > 0) {
                    reConnectedCount--;
                    Logger.warn(TAG, "Retry connect, left " + reConnectedCount + " times");
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    doConnect(mBluetoothDeviceAddress);
                } else {
                    // While idle, an unexpected drop triggers connectCamera, which sets
                    // OPERATION_CONNECT and resets the retry count; a drop caused by doDisconnect
                    // never gets here because the identity check returns first.
                    if (mOperation == OPERATION_NONE) {
                        Logger.warn(TAG, "Disconnected...trying to connect again");
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        connectCamera();
                    } else {
                        // A drop during any other operation, or after retries run out, ends the
                        // operation with OPERATION_ERR_DISCONNECTED.
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_DISCONNECTED));
                    }
                }

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.info(TAG, "Read response:" + characteristic.getUuid().toString() + " status:" + status);
            if (mOperation == OPERATION_NONE) {
                return;
            }
            // The error is posted here, and processReadCommand still runs, but every branch there
            // checks for GATT_SUCCESS, so a failed read produces no second outcome.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.error(TAG, "Characteristic read error, uuid:" + characteristic.getUuid().toString());
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_CHARACTERISTIC_READ));
            }
            processReadCommand(characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.info(TAG, "Notification received:" + characteristic.getUuid());
            // Notifications only matter while pairing: the camera sends the token once the user
            // accepts, and an empty value means the pairing was refused.
            if (mOperation == OPERATION_PAIR) {
                String token = getData(characteristic);
                if (!TextUtils.isEmpty(token)) {
                    CameraManager.getInstance().getCamera().setToken(token);
                    CameraManager.getInstance().getCamera().setMac(mBluetoothDeviceAddress);
                    CameraManager.getInstance().getCamera().setBindTime(System.currentTimeMillis());
                    // The token, MAC and bind time are stored before the session starts, so
                    // startSession can build its checksum from them.
                    PreferenceHelper.getInstance().putBoolean("FIRST_BIND", true);
                    startSession();
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_BIND_CANCELLED));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_SERVICES_DISCOVER));
            } else {
                // If discovery finishes with no operation pending, for example after a timeout
                // already reset it, the link is dropped rather than kept open.
                if (mOperation == OPERATION_NONE) {
                    doDisconnect();
                } else {
                    // Reading the version is always the first request after discovery; everything
                    // after it is chained from processReadCommand.
                    readCharacteristic(UUID_READ_GET_VERSION);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.info(TAG, "uuid:" + descriptor.getUuid().toString());
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only the configuration descriptor write counts, and only while pairing; it confirms
            // that token notifications are on before the pair request is sent.
            if (descriptor.getUuid().toString().equals(CLIENT_CHARACTERISTIC_CONFIG)) {
                if (mOperation == OPERATION_PAIR) {
                    doPair();
                }
            }
        }
    };

    private void processWriteCommand(BluetoothGattCharacteristic characteristic, int gattStatus) {
        String uuid = characteristic.getUuid().toString();
        // The pairing write result is only logged; the flow continues when the token notification
        // arrives.
        if (uuid.equals(UUID_WRITE_REQUEST_PARING)) {
            Logger.info(TAG, "received pairing response");
        } else if (uuid.equals(UUID_WRITE_START_SESSION)) {
            Logger.info(TAG, "received start session response");
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                // Success moves on to the access-point read, which completes both the connect and
                // the pair flow.
                readCharacteristic(UUID_READ_GET_AP_INFO);
            } else {
                // A rejected session is treated as an invalid bond; the handler then disconnects
                // fully because the operation is connect or pair.
                mBluetoothGatt.disconnect();
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_BOUND_INVALID));
            }
        } else if (uuid.equals(UUID_WRITE_SET_AP_SWITCH)) {
            Logger.info(TAG, "received ap switch response");
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(MSG_OPERATION_SUCCESS);
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_CHARACTERISTIC_WRITE));
            }
        } else if (uuid.equals(UUID_WRITE_REMOVE_PAIR)) {
            Logger.info(TAG, "received remove pair response");
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(MSG_OPERATION_SUCCESS);
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_CHARACTERISTIC_WRITE));
            }
        } else if (uuid.equals(UUID_WRITE_SYNC_TIME)) {
            Logger.info(TAG, "received sync time response");
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                // The day of the last successful sync is stored so that syncTime skips later calls
                // on the same day.
                PreferenceHelper.getInstance().putString("BLE_LAST_SYNC_TIME", DateUtils.formatDate("yyyyMMdd", System.currentTimeMillis()));
                mHandler.sendEmptyMessage(MSG_OPERATION_SUCCESS);
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_CHARACTERISTIC_WRITE));
            }
        }
    }

    private void processReadCommand(BluetoothGattCharacteristic characteristic, int gattStatus) {
        String uuid = characteristic.getUuid().toString();
        // A non-empty token starts a session at once; an empty token is only logged and leaves the
        // operation to the timeout.
        if (uuid.equals(UUID_READ_GET_TOKEN)) {
            Logger.info(TAG, "received get token response");
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                String token = getData(characteristic);
                if (!TextUtils.isEmpty(token)) {
                    CameraManager.getInstance().getCamera().setToken(token);
                    startSession();
                } else {
                    Logger.warn(TAG, "Get empty token");
                }
            }
        } else if (uuid.equals(UUID_READ_GET_AP_INFO)) {
            Logger.info(TAG, "received get ap response");
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                String str = getData(characteristic);
                Logger.debug(TAG, "Data string length: " + str.length());
                // Only the first two comma-separated fields are used, as SSID and password;
                // String.split drops trailing empty fields, so a value such as "net," gives one
                // field and is ignored until the timeout.
                String[] wifiInfos = str.split(",");
                if (wifiInfos.length >= 2) {
                    String ssid, pwd;
                    ssid = wifiInfos[0];
                    pwd = wifiInfos[1];
                    CameraManager.getInstance().getCamera().setWifiSsid(ssid);
                    CameraManager.getInstance().getCamera().setWifiPwd(pwd);
                    mIsCameraConnected = true;
                    // The same read ends both flows: connecting reports onCameraConnected, and
                    // every other operation, such as pairing, reports onCommandSuccess.
                    if (mOperation != OPERATION_CONNECT) {
                        mHandler.sendEmptyMessage(MSG_OPERATION_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(MSG_OPERATION_CONNECTED);
                    }
                }
            }
        } else if (uuid.equals(UUID_READ_GET_VERSION)) {
            Logger.info(TAG, "received get version response");
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                String str = getData(characteristic);
                Logger.info(TAG, "Data string: " + str);
                // Expects "protocol,firmware" with an optional third field; with fewer than two
                // fields nothing happens and the operation later times out.
                String[] versionInfos = str.split(",");
                if (versionInfos.length >= 2) {
                    String protocalVersion, version;
                    protocalVersion = versionInfos[0];
                    version = versionInfos[1];
                    String ca = "";
                    if (versionInfos.length == 3) {
                        ca = versionInfos[2];
                    }
                    CameraManager.getInstance().getCamera().setProtocolVersion(Integer.parseInt(protocalVersion));
                    CameraManager.getInstance().getCamera().setFirmwareVersion(version);
                    // The region is derived from the third field and the firmware string; a camera
                    // whose region differs from the app's fails with OPERATION_ERR_WRONG_AREA
                    // before any pairing or session step.
                    boolean isInt = CameraManager.isInternational(ca, version);
                    String modelName = CameraManager.getModelName(isInt);
                    CameraManager.getInstance().getCamera().setName(modelName);
                    if (isInt != AppEnvironment.isInternational()) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_WRONG_AREA));
                    } else {
                        if (mOperation == OPERATION_PAIR) {
                            // Pairing now waits for the camera: listeners get the interim
                            // PAIR_WAIT signal, the timeout restarts, and enabling the token
                            // notification leads through onDescriptorWrite to doPair.
                            mPairStage = STAGE_PAIR_WAITING;
                            mHandler.sendEmptyMessage(MSG_OPERATION_PAIR_WAIT);
                            setCharacteristicNotification(UUID_NOTIFICATION_TOKEN);
                        } else {
                            // Connecting skips pairing and reuses the refId and token already held
                            // by the camera object.
                            startSession();
                        }
                    }
                }
            }
        }
    }

    private String getData(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        Logger.info(TAG, "---data size---" + data.length);
        if (data != null && data.length > 0) {
            // Each byte becomes one char through its signed decimal text, so ASCII maps directly
            // (65 gives 'A'), while a byte such as -61 becomes char 0xFFC3 rather than being
            // decoded as UTF-8.
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            char rawDate;
            for (byte byteChar : data)
                try {
                    rawDate = (char) Integer.parseInt(Byte.toString(byteChar));
                    // Zero bytes are skipped, so NUL padding does not reach the parsed fields.
                    if (rawDate != Character.MIN_VALUE) {
                        stringBuilder.append(String.valueOf(rawDate));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // A parse failure ends the loop, and the characters gathered so far are
                    // returned.
                    break;
                }
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt,
     * android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param uuid The characteristic uuid to read from.
     */
    private void readCharacteristic(String uuid) {
        Logger.info(TAG, "read characteristic uuid: " + uuid);
        // Results arrive in onCharacteristicRead; each flow step issues its request from the
        // previous callback, so only one GATT request is outstanding at a time.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // A missing service or characteristic is reported through MSG_OPERATION_COMMON_ERR instead
        // of being thrown, so the operation ends at once.
        BluetoothGattService mService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_MAIN_CONTROL));
        if (mService != null) {
            BluetoothGattCharacteristic characteristic = mService.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                mBluetoothGatt.readCharacteristic(characteristic);
            } else {
                Logger.error(TAG, "Characteristic not found, uuid: " + uuid);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_CHARACTERISTIC_NOT_FOUND));
            }
        } else {
            Logger.error(TAG, "Service not found, uuid: " + UUID_SERVICE_MAIN_CONTROL);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_SERVICE_NOT_FOUND));
        }

    }

    /**
     * Write a string value to the characteristic with the given uuid.
     *
     * @param uuid  The characteristic uuid to write to.
     * @param value The value to write.
     */
    private void writeCharacteristic(String uuid, String value) {
        Logger.info(TAG, "write uuid: " + uuid + " value:" + value);
        // When no GATT object exists, the method returns silently and the operation can only end
        // through its timeout.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService mService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_MAIN_CONTROL));
        if (mService != null) {
            BluetoothGattCharacteristic characteristic = mService.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                // The value is sent as a string payload, and the outcome arrives in
                // onCharacteristicWrite and processWriteCommand.
                characteristic.setValue(value);
                mBluetoothGatt.writeCharacteristic(characteristic);
            } else {
                Logger.error(TAG, "Characteristic not found, uuid: " + uuid);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_CHARACTERISTIC_NOT_FOUND));
            }
        } else {
            Logger.error(TAG, "Service not found, uuid: " + UUID_SERVICE_MAIN_CONTROL);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_SERVICE_NOT_FOUND));
        }

    }

    /**
     * Enables notification on the characteristic with the given uuid.
     *
     * @param uuid The characteristic uuid to act on.
     */
    private void setCharacteristicNotification(String uuid) {
        // Same lookup and error reporting as readCharacteristic, but the result arrives later
        // through onDescriptorWrite.
        Logger.info(TAG, "set notification, uuid: " + uuid);
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService mService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_MAIN_CONTROL));
        if (mService != null) {
            BluetoothGattCharacteristic characteristic = mService.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                setCharacteristicNotification(characteristic, true);
            } else {
                Logger.error(TAG, "Characteristic not found, uuid: " + uuid);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_CHARACTERISTIC_NOT_FOUND));
            }
        } else {
            Logger.error(TAG, "Service not found, uuid: " + UUID_SERVICE_MAIN_CONTROL);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, OPERATION_ERR_SERVICE_NOT_FOUND));
        }
    }

    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Local registration routes incoming notifications to onCharacteristicChanged; the
        // descriptor write then tells the peer to start sending them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Notify camera for paring
     */
    private void doPair() {
        Logger.info(TAG, "Start paring");
        // nextInt(99999) yields 0 to 99998, so the refId has one to five digits; for example, 4821
        // gives the payload "1,4821,android".
        String refId = "" + new SecureRandom().nextInt(99999);
        // The refId is kept on the camera because startSession and removePairing send it back to
        // the camera later.
        CameraManager.getInstance().getCamera().setRefId(refId);
        writeCharacteristic(UUID_WRITE_REQUEST_PARING, "1," + refId + ",android");
    }

    /**
     * Requires a refId and token on the camera object, set during pairing, because both feed the
     * checksum.
     */
    private void startSession() {
        Logger.info(TAG, "start session");
        String refId = CameraManager.getInstance().getCamera().getRefId();
        // CRC32 over the bytes of "1", the refId and the token in that order; for refId "4821" and
        // token "abc" this checksums "14821abc", and the unsigned 32-bit result is written in
        // decimal after "1,4821,".
        CRC32 crc32 = new CRC32();
        crc32.update("1".getBytes());
        crc32.update(refId.getBytes());
        crc32.update(CameraManager.getInstance().getCamera().getToken().getBytes());
        writeCharacteristic(UUID_WRITE_START_SESSION, "1," + refId + "," + crc32.getValue());
    }


    private boolean doConnect(String address) {
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            Logger.error(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Logger.info(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                Logger.error(TAG, "Connect initialize error");
                return false;
            }
        } else {
            mBluetoothDeviceAddress = address;
            scanAndConnect();
            return true;
        }
    }

    private void doDisconnect() {
        Logger.info(TAG, "disconnect BLE connection internally");
        // Stops an active connect scan so that its callback cannot start a connection after the
        // teardown.
        if (mConnectionState == STATE_SCANNING && mBluetoothAdapter != null) {
            stopConnectScan();
        }
        // Clears the timeout, pending stop-scan messages and the deferred discovery Runnable all
        // at once.
        mHandler.removeCallbacksAndMessages(null);
        mOperation = OPERATION_NONE;
        mIsCameraConnected = false;
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Nulling the field makes the later disconnect callback for this link fail the identity
        // check, so no reconnect or error follows.
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    private boolean connect(String mac) {
        // A connect to the same MAC that is already running returns true without restarting; any
        // other running operation is torn down first.
        if (mOperation != OPERATION_CONNECT || !mac.equals(mBluetoothDeviceAddress)) {
            if (mOperation != OPERATION_NONE) {
                doDisconnect();
            }
        } else {
            return true;
        }
        mOperation = OPERATION_CONNECT;

        // The timeout is armed before the connection starts, so a failed connection attempt still
        // ends with a timeout.
        mHandler.sendEmptyMessageDelayed(MSG_OPERATION_TIME_OUT, TIME_OUT_PERIOD);
        return doConnect(mac);
    }

    private void resetTimeout() {
        // Removes every pending message and Runnable, not only the timeout, before re-arming the
        // full period.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(MSG_OPERATION_TIME_OUT, TIME_OUT_PERIOD);
    }

    public boolean connectCamera() {
        Logger.info(TAG, "Connecting to camera, mac=" + CameraManager.getInstance().getCamera().getMac());
        // Restores the retry budget on each call, including the automatic reconnect made while
        // idle.
        reConnectedCount = MAX_RETRY;
        return connect(CameraManager.getInstance().getCamera().getMac());
    }

    /**
     * Disconnect from ble device
     */
    public void disconnect() {
        Logger.info(TAG, "disconnect BLE connection");
        doDisconnect();
    }

    public boolean requestPairing(String mac) {
        Logger.info(TAG, "Request paring to device: " + mac);
        // A second request for the same MAC while pairing is already running returns true without
        // restarting.
        if (mOperation != OPERATION_PAIR || !mac.equals(mBluetoothDeviceAddress)) {
            if (mOperation != OPERATION_NONE) {
                doDisconnect();
            }
            mOperation = OPERATION_PAIR;
            reConnectedCount = 2;
            // The stage goes back to START so that a timeout before the wait is reported as an
            // ordinary timeout.
            mPairStage = STAGE_START;
            mHandler.sendEmptyMessageDelayed(MSG_OPERATION_TIME_OUT, TIME_OUT_PERIOD);
            return doConnect(mac);
        }
        return true;
    }

    public boolean removePairing(String mac) {
        Logger.info(TAG, "Remove paring of device : " + mac);
        // Runs only on an established, idle link; the refId alone is sent, and unlike the other
        // commands no timeout is armed.
        if (mIsCameraConnected && mOperation == OPERATION_NONE) {
            mOperation = OPERATION_REMOVE_PAIR;
            String refId = CameraManager.getInstance().getCamera().getRefId();
            writeCharacteristic(UUID_WRITE_REMOVE_PAIR, refId);
            return true;
        }
        return false;
    }

    public boolean openWifiAp() {
        Logger.info(TAG, "Open WiFi AP... Camera connected=" + mIsCameraConnected + " operation=" + mOperation);
        // Requires a completed handshake and no running operation; the "ON" write finishes in
        // processWriteCommand through MSG_OPERATION_SUCCESS or a write error.
        if (mIsCameraConnected && mOperation == OPERATION_NONE) {
            mHandler.sendEmptyMessageDelayed(MSG_OPERATION_TIME_OUT, TIME_OUT_PERIOD);
            mOperation = OPERATION_OPEN_AP;
            writeCharacteristic(UUID_WRITE_SET_AP_SWITCH, "ON");
            return true;
        }
        return false;
    }

    public boolean closeWifiAp() {
        // Same rules as openWifiAp, with the payload "OFF" on the same characteristic.
        if (mIsCameraConnected && mOperation == OPERATION_NONE) {
            mHandler.sendEmptyMessageDelayed(MSG_OPERATION_TIME_OUT, TIME_OUT_PERIOD);
            mOperation = OPERATION_CLOSE_AP;
            writeCharacteristic(UUID_WRITE_SET_AP_SWITCH, "OFF");
            return true;
        }
        return false;
    }

    public boolean syncTime() {
        if (mIsCameraConnected && mOperation == OPERATION_NONE) {
            String tempTime = DateUtils.formatDate("yyyyMMdd", System.currentTimeMillis());
            // Sends at most once per calendar day: today's yyyyMMdd is compared with the day
            // stored after the last successful sync, and the method returns false on a match.
            if (!tempTime.equals(PreferenceHelper.getInstance().getString("BLE_LAST_SYNC_TIME"))) {
                mHandler.sendEmptyMessageDelayed(MSG_OPERATION_TIME_OUT, TIME_OUT_PERIOD);
                mOperation = OPERATION_SYNC_TIME;
                // The payload is UTC time in whole seconds as decimal text; for example, 1234567
                // ms is written as "1234".
                writeCharacteristic(UUID_WRITE_SYNC_TIME, DateUtils.getUtcMillis() / 1000 + "");
                return true;
            }
        }
        return false;
    }

    /**
     * Bound to the main looper, so every outcome and every new connection attempt runs on the main
     * thread, while the GATT callbacks post to it from the Bluetooth thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The operation is captured first because doDisconnect resets mOperation, and
            // listeners must still learn which operation ended.
            final int operation = mOperation;
            switch (msg.what) {
                case MSG_OPERATION_TIME_OUT:
                    doDisconnect();
                    int errCode = OPERATION_ERR_TIME_OUT;
                    // A timeout while the camera awaits user confirmation is reported as
                    // OPERATION_ERR_BIND_TIME_OUT, and the stage is reset for the next attempt.
                    if (operation == OPERATION_PAIR && mPairStage == STAGE_PAIR_WAITING) {
                        errCode = OPERATION_ERR_BIND_TIME_OUT;
                        mPairStage = STAGE_START;
                    }
                    mOperation = OPERATION_NONE;
                    for (int i = mListener.size() - 1; i >= 0; i--) {
                        mListener.get(i).onCommandFail(operation, errCode);
                    }
                    break;
                case MSG_OPERATION_COMMON_ERR:
                    removeCallbacksAndMessages(null);
                    // Connect and pair failures, or any failure on a link that is already down,
                    // tear the link down; a failed command on a live link keeps the connection.
                    if (operation == OPERATION_PAIR || operation == OPERATION_CONNECT || mConnectionState == STATE_DISCONNECTED) {
                        doDisconnect();
                    }

                    mOperation = OPERATION_NONE;
                    for (int i = mListener.size() - 1; i >= 0; i--) {
                        // The error code travels as an Integer in msg.obj, set by every sender of
                        // this message.
                        mListener.get(i).onCommandFail(operation, (Integer) msg.obj);
                    }
                    break;
                case MSG_OPERATION_CONNECTED:
                    removeCallbacksAndMessages(null);
                    // Clearing the operation returns the manager to idle, which is what the
                    // command methods require before they run.
                    mOperation = OPERATION_NONE;
                    for (int i = mListener.size() - 1; i >= 0; i--) {
                        mListener.get(i).onCameraConnected();
                    }
                    break;
                case MSG_OPERATION_DISCONNECTED:
                    // Tears the link down and clears the operation before listeners learn of the
                    // disconnect.
                    doDisconnect();
                    for (int i = mListener.size() - 1; i >= 0; i--) {
                        mListener.get(i).onCameraDisconnected();
                    }

                    break;
                case MSG_OPERATION_SUCCESS:
                    Logger.info(TAG, "Operation success: " + mOperation);
                    removeCallbacksAndMessages(null);
                    mOperation = OPERATION_NONE;
                    for (int i = mListener.size() - 1; i >= 0; i--) {
                        mListener.get(i).onCommandSuccess(operation);
                    }
                    break;
                // The operation stays PAIR; only the timeout restarts, giving the user a fresh 20
                // seconds to accept on the camera.
                case MSG_OPERATION_PAIR_WAIT:
                    Logger.info(TAG, "Operation pair wait: " + mOperation);
                    for (int i = mListener.size() - 1; i >= 0; i--) {
                        mListener.get(i).onCommandSuccess(OPERATION_STATUS_PAIR_WAIT);
                    }
                    resetTimeout();
                    break;
                case MSG_OPERATION_STOP_SCAN:
                    if (Build.VERSION.SDK_INT > 19) {
                        stopConnectScan();
                    }
                    Logger.info(TAG, "Trying to create a new connection.");
                    try {
                        // The timeout is re-armed before the address is resolved, so a failure
                        // here surfaces as a timeout after 20 seconds.
                        resetTimeout();
                        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
                        // autoConnect is false, so a direct connection is attempted, and its
                        // result arrives in onConnectionStateChange.
                        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                        mConnectionState = STATE_CONNECTING;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(TAG, "Wrong BLE address");
                    }

                    break;
                default:
                    break;
            }
        }
    };
}
