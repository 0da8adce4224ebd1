/*
 * Keeps one BLE link to a camera: it scans, connects by MAC or by advertised name, and runs the
 * pair, session and Wi-Fi-credential handshake over one GATT service. Public entry points such as
 * requestPairing, connectCamera, openWifiAp, removePairing and syncTime set the operation field,
 * usually arm a 20-second timeout message, and then start a connection or queue a write. GATT
 * callbacks push reads, writes and notification subscriptions through a queue that runs one
 * request at a time, and each step's result chooses the next step. Final outcomes go through a
 * main-looper Handler, which resets operation and notifies the registered CameraEventListeners.
 * Tokens, Wi-Fi credentials and versions are stored on the shared camera bean obtained from
 * CameraManager.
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

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.receiver.YiMessageReceiver;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;
import com.priberex.common.util.AsyncRunner;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Used as a process-wide singleton through getInstance; init must be called with a Context before
 * scanning or connecting, because bluetoothAdapter and context stay null until then.
 */
public class BleCameraManager {
    private static final String TAG = "BleManager";

    private static BleCameraManager instance;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The single live GATT client. It is replaced on every connectGatt and nulled by closeGatt,
     * and every queued read, write and subscription goes through it.
     */
    private BluetoothGatt gatt;
    /**
     * Device the next connection uses: the background scan sets it when matching by name, and the
     * by-MAC branch resolves it from deviceAddress.
     */
    private BluetoothDevice bleDevice;
    private Context context;
    /**
     * MAC of the target camera. connect stores it only when the argument matches the MAC pattern,
     * and the by-MAC branches and the retry path reuse it.
     */
    private String deviceAddress;
    private String bleName;
    /**
     * True when the last connect call got a non-MAC address plus a name. The scan callback and
     * message 301 then match and connect by name instead of by address.
     */
    private boolean connectByName;
    /**
     * UUID of the GATT service used for every read, write, subscription and lens check;
     * characteristics are always looked up inside this service.
     */
    private String serviceUuid = "41106dd9-25ad-477b-a884-5038b6de4649";
    private String unusedUuidB = "41106day-25ad-477b-a884-5038b6de4649";
    private String unusedUuidC = "41106dax-25ad-477b-a884-5038b6de4649";
    private String unusedUuidD = "41106dax-25ad-477b-a884-5038b6de4649";
    private String unusedUuidE = "41106dax-25ad-477b-a884-5038b6de4649";
    private String unusedUuidF = "41106dax-25ad-477b-a884-5038b6de4649";
    private String unusedUuidG = "41106dax-25ad-477b-a884-5038b6de4649";
    private String unusedUuidH = "41106dax-25ad-477b-a884-5038b6de4649";
    /**
     * Handshake characteristics, compared as strings against the characteristic UUID in the read
     * and write callbacks. Pairing, start-session, AP switch, remove-pair and sync-time are
     * written; token, version and get-AP are handled as reads.
     */
    private String pairingUuid = "41106da0-25ad-477b-a884-5038b6de4649";
    private String tokenUuid = "41106da1-25ad-477b-a884-5038b6de4649";
    private String versionUuid = "41106da2-25ad-477b-a884-5038b6de4649";
    private String unusedUuidL = "41106da3-25ad-477b-a884-5038b6de4649";
    private String startSessionUuid = "41106da4-25ad-477b-a884-5038b6de4649";
    private String apSwitchUuid = "41106da5-25ad-477b-a884-5038b6de4649";
    private String getApUuid = "41106da6-25ad-477b-a884-5038b6de4649";
    private String removePairUuid = "41106da9-25ad-477b-a884-5038b6de4649";
    private String syncTimeUuid = "41106dac-25ad-477b-a884-5038b6de4649";
    /**
     * Client Characteristic Configuration descriptor. enableNotification writes
     * ENABLE_NOTIFICATION_VALUE into it so the camera starts sending notifications for that
     * characteristic.
     */
    private String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Guarded by synchronizing on the list itself in add, remove, clear and snapshot.
     */
    private List<CameraEventListener> listeners = new ArrayList<CameraEventListener>();
    /**
     * Becomes true only after the get-AP read yields an SSID and a password, which is the end of a
     * successful handshake; disconnects clear it. openWifiAp, syncTime and removePairing refuse to
     * run while it is false.
     */
    private boolean cameraConnected = false;
    /**
     * 100 at rest. It is set to 101 just before the pairing request goes out, so the timeout
     * handler can report 111 instead of 107 for a pairing that stalls after that point.
     */
    private int pairStep = 100;
    /**
     * Holds one of the CONNECTION_STATE_* constants. The delayed discovery runnable and
     * connectInternal compare it to skip stale discovery and duplicate connects.
     */
    private int connectionState = 0;
    /**
     * Current high-level operation: 0 idle, 1 pairing (requestPairing), 2 reconnect
     * (connectInternal), 4 Wi-Fi AP on, 6 remove pairing, 7 time sync. GATT callbacks ignore
     * results while it is 0, and the handler's result messages reset it to 0.
     */
    private int operation = 0;
    /**
     * Reconnect attempts left after an unexpected disconnect during pairing or reconnect.
     * requestPairing and connectCamera both set it to 2, so the link can drop twice before the
     * failure is reported.
     */
    private int retryCount = 0;

    /**
     * A GATT client handles one outstanding request at a time, so reads, writes and subscriptions
     * wait here. driveQueue starts the next one only when currentOperation is null.
     */
    private ConcurrentLinkedQueue<GattOperation> operationQueue = new ConcurrentLinkedQueue<>();
    /**
     * The request in flight. It is cleared by the read, write and descriptor-write callbacks, by
     * reportCharacteristicNotFound, or by operationTimeout.
     */
    private GattOperation currentOperation = null;
    /**
     * Posted 3 seconds after each request starts. If no callback arrives by then, it drops the
     * stuck request and starts the next queued one, so the queue cannot stall for good.
     */
    private Runnable operationTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "Ble Command TimeOut");
            setCurrentOperation(null);
            driveQueue();
        }
    };


    /**
     * Set by checkLensCharacteristic after service discovery. It is true only when the camera
     * service exposes the ...daf characteristic, and it gates the extra notification
     * subscriptions.
     */
    private boolean lensSupported = false;

    /**
     * Creates the shared instance on first use; synchronized on the class so two threads cannot
     * each create one.
     */
    public static synchronized BleCameraManager getInstance() {
        if (instance == null) {
            instance = new BleCameraManager();
        }

        return instance;
    }

    /**
     * Drops queued requests and the in-flight marker, so nothing queued for the old link runs
     * against a new one. Its caller, disconnectInternally, removes the pending timeout runnable
     * afterwards.
     */
    private synchronized void clearOperations() {
        operationQueue.clear();
        setCurrentOperation(null);
    }

    /**
     * Looks up the BluetoothManager only the first time, but fetches the adapter again and resets
     * the flags, operation, pairStep and retryCount on every call. It returns false if either
     * system object is missing, and the flags are then left unchanged.
     */
    public boolean init(Context context) {
        this.context = context;
        if (bluetoothManager == null) {
            bluetoothManager =
                    (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        cameraConnected = false;
        pairStep = 100;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        operation = 0;
        retryCount = 0;

        return true;
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Reports connected only when the system lists a GATT device whose address equals the bound
     * camera MAC and the handshake flag is also set; in every other case it clears
     * cameraConnected. On an emulator it returns true whatever the Bluetooth state.
     */
    public boolean isConnected() {
        boolean isConnect = false;
        List<BluetoothDevice> devices =
                bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : devices) {
            if (TextUtils.equals(CameraManager.getInstance().getCameraBean().getMac(),
                    device.getAddress())) {
                if(cameraConnected){
                    isConnect = true;
                }
            }
        }
        cameraConnected = isConnect;

        return AppEnvironment.isEmulator() || cameraConnected;
    }

    /**
     * The callback is stored first, and the actual startLeScan runs on a background runner. The
     * runner checks the stored callback again, so a stopScan or another startScan issued before it
     * runs prevents this older scan from starting.
     */
    public void startScan(final BluetoothAdapter.LeScanCallback callback) {
        synchronized (this) {
            leScanCallback = callback;
        }
        AsyncRunner.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BleCameraManager.this) {
                    if (leScanCallback == callback) {
                        bluetoothAdapter.startLeScan(callback);
                    }
                }
            }
        });
    }

    /**
     * Callback of the caller-driven scan started by startScan; separate from
     * backgroundScanCallback, which startScanAndConnect uses.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Stops the current callback and clears it, which also cancels a startScan whose background
     * task has not run yet.
     */
    public void stopScan() {
        synchronized (this) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            leScanCallback = null;
        }
    }

    /**
     * 1000 is the request code the activity receives back in onActivityResult.
     */
    public void requestEnable(Activity activity) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1000);
        }
    }

    /**
     * Filters scan results by the prefix of the advertised name; a null name is rejected.
     */
    public static boolean isBleDeviceName(String name) {
        return name != null && (name.startsWith("YI_M1_") || name.startsWith("M1"));
    }

    /**
     * Listeners are called in reverse registration order, either from the main-looper handler or,
     * for lens info and camera status, directly from the GATT callback.
     */
    public interface CameraEventListener {

        void onRefreshResult();

        /**
         * operation is the value the operation field had when the result was handled. 100 is also
         * sent as an interim success when the pairing request is about to go out.
         */
        void onOperationSuccess(int operation);

        /**
         * errorCode is the number carried in message 201, or 107 or 111 from the 20-second
         * timeout.
         */
        void onOperationError(int operation, int errorCode);

        /**
         * Receives the second comma-separated field of an "ac,..." notification from the camera.
         */
        void onCameraStatus(String status);

        void onDisconnected();

        /**
         * Receives the first field of the lens notification; only "3" triggers it.
         */
        void onLensInfo(String lensInfo);
    }

    /**
     * A listener that is already registered is not added again, so it is called at most once per
     * event.
     */
    public void addListener(CameraEventListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(CameraEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }

    }

    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * The copy is taken under the lock, so the GATT callback can iterate without holding the lock
     * while listeners run.
     */
    private List<CameraEventListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<CameraEventListener>(listeners);
        }
    }

    /**
     * On APIs above KitKat, a background scan looks for the camera for up to 10 seconds, after
     * which message 301 connects anyway. On older APIs it skips scanning and posts 301 at once.
     */
    public void startScanAndConnect() {
        Logger.info(TAG, "Scan and connect...");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            bluetoothAdapter.startLeScan(backgroundScanCallback);
            connectionState = CONNECTION_STATE_SCANNING;
            handler.sendEmptyMessageDelayed(301, 10000);
        } else {
            handler.sendEmptyMessage(301);
        }
    }

    /**
     * Removes the pending 10-second 301 so the end of the scan window cannot start a second
     * connect.
     */
    private void stopBleScan() {
        Logger.info(TAG, "Stop BLE scan");
        handler.removeMessages(301);
        bluetoothAdapter.stopLeScan(backgroundScanCallback);
    }

    /**
     * Sends 301 as soon as a matching device appears: by name when connectByName is set (also
     * remembering the device), otherwise by exact MAC. Example: scanning for "YI_M1_A1B2" also
     * accepts an advertised "M1_A1B2", because isSameName compares the last four characters.
     */
    private BluetoothAdapter.LeScanCallback backgroundScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    Logger.warn(TAG, "<-----------mOperation--------->" + operation);
                    if (!BleCameraManager.isBleDeviceName(device.getName())) {
                        return;
                    }

                    Logger.debug(TAG, "Background scan...found device: name=" + device
                            .getName() + " address=" + device.getAddress());
                    if (connectByName && isSameName(device.getName(), bleName)) {
                        bleDevice = device;
                        handler.sendEmptyMessage(301);
                    } else if (TextUtils.equals(device.getAddress(), deviceAddress)) {
                        handler.sendEmptyMessage(301);
                    }
                }
            };

    /**
     * These callbacks do not run on the main looper. Results that end an operation are handed to
     * the handler as messages.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.warn(TAG, "<-----------mOperation--------->" + operation);
            Logger.info(TAG, "GATT status changed, status:" + status + " newState:" +
                    newState);
            // removeCallbacksAndMessages also cancels the 20-second timeout and any pending 301,
            // so neither can tear down or repeat a connection that has just come up.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = CONNECTION_STATE_CONNECTED;
                handler.removeCallbacksAndMessages(null);

                Logger.info(TAG, "Connected to GATT server, status:" + status);
                // Attempts to discover services after successful connection.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionState == CONNECTION_STATE_CONNECTED) {
                            Logger.info(TAG, "Discover services...");
                            if (BleCameraManager.this.gatt != null) {
                                BleCameraManager.this.gatt.discoverServices();
                            }
                        }
                    }
                }, 1000);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = CONNECTION_STATE_DISCONNECTED;
                cameraConnected = false;

                Logger.info(TAG, "Disconnected from GATT server, status:" + status);
                // Short pause before deciding whether to reconnect; it blocks the callback thread
                // for 200 ms.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Three outcomes. Pairing or reconnect with retries left reconnects to the stored
                // address or name. An idle link (operation 0) reconnects through connectCamera,
                // which sets retryCount to 2 and turns it into operation 2. Anything else fails
                // with 109. Example: retryCount 2 allows two reconnects, and the third drop
                // reports 109.
                if ((operation == 2 || operation == 1) && (retryCount > 0)) {
                    retryCount--;
                    Logger.warn(TAG, "Retry connect, left " + retryCount + " times");
                    closeGatt();
                    connect(deviceAddress, bleName);
                } else if (operation == 0) {
                    Logger.warn(TAG, "Disconnected...trying to connect again");
                    if (BleCameraManager.this.gatt != null) {
                        BleCameraManager.this.gatt.disconnect();
                        closeGatt();
                    }
                    connectCamera();
                } else {
                    handler.sendMessage(handler.obtainMessage(201, 109));
                }
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            Logger.warn(TAG, "<-----------mOperation--------->" + operation);
            Logger.info(TAG, "onServicesDiscovered: device:" + gatt
                    .toString() + ", status:" + status);
            // A failed discovery ends the operation with error 101 through message 201.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handler.sendMessage(handler.obtainMessage(201, 101));
            } else {
                if (null != gatt) {
                    checkLensCharacteristic(gatt);
                }

                // With no operation running there is nothing to do on the link, so it is dropped;
                // otherwise the handshake starts by reading the version characteristic.
                if (operation == 0) {
                    disconnectInternally();
                } else {
                    readCharacteristic(versionUuid);
                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Logger.warn(TAG, "<-----------mOperation--------->" + operation);
            Logger.info(TAG, "Read response:" + characteristic.getUuid()
                    .toString() + " status:" + status);

            // The queue is advanced before the result is examined, so the next request starts even
            // when this result is ignored or is an error.
            setCurrentOperation(null);
            driveQueue();

            // Results that arrive after the operation finished or was cancelled are dropped.
            if (operation == 0) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.error(TAG, "Characteristic read error, uuid:" + characteristic
                        .getUuid().toString());
                handler.sendMessage(handler.obtainMessage(201, 105));
            } else {
                handleReadResult(characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Logger.warn(TAG, "<-----------mOperation--------->" + operation);
            Logger.info(TAG, "Write response:" + characteristic.getUuid().toString() +
                    " status:" + status + " Operation:" + operation);

            setCurrentOperation(null);
            driveQueue();

            if (operation == 0) {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.error(TAG, "Characteristic write error, uuid:" + characteristic
                        .getUuid().toString());
                // A failed start-session write is not reported here. It goes on to
                // handleWriteResult, which disconnects and reports 108 instead of 114.
                if (!TextUtils.equals(startSessionUuid, characteristic.getUuid().toString())) {
                    handler.sendMessage(handler.obtainMessage(201, 114));
                    return;
                }
            }

            handleWriteResult(characteristic, status);
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Logger.warn(TAG, "<-----------mOperation--------->" + operation);
            Logger.info(TAG, "Notification received:" + characteristic.getUuid() +
                    "  mOperation:" + operation);
            // Notifications are told apart by the characteristic UUID string rather than through
            // the queue, because the camera sends them on its own initiative.
            switch (characteristic.getUuid().toString()) {
                case "41106da7-25ad-477b-a884-5038b6de4649"://配对后通过认证值
                    // Acted on only during pairing. The camera delivers the token here after the
                    // pairing request, and the token, MAC, name and bind time are stored before
                    // the session starts. An empty token fails with 110 after 200 ms.
                    if (operation == 1) {
                        String token = BleCameraManager.this.readValue(characteristic);
                        if (!TextUtils.isEmpty(token)) {
                            CameraManager.getInstance().getCameraBean().setToken(token);
                            CameraManager.getInstance().getCameraBean().setMac(gatt.getDevice().getAddress());
                            CameraManager.getInstance().getCameraBean().setBleName(bleName);
                            CameraManager.getInstance().getCameraBean().setBindTime(System
                                    .currentTimeMillis());
                            PreferenceHelper.getInstance().put("FIRST_BIND", true);
                            startSession();
                        } else {
                            handler.sendMessageDelayed(handler.obtainMessage(201, 110), 200);
                        }
                    }
                    break;
                case "41106dae-25ad-477b-a884-5038b6de4649":
                    Logger.info(TAG, "received get lens notification!");
                    String values = BleCameraManager.this.readValue(characteristic);
                    Logger.info(TAG, "Get Lens Data string: " + values);
                    // Expected forms: "3,x" clears the lens fields, and "3,x,1.2,T" stores 1.2 as
                    // the version and T as the type. Other lengths leave the fields unchanged but
                    // still notify listeners.
                    String[] values1 = values.split(",");
                    if (values1[0] != null) {
                        switch (values1[0]) {
                            case "3":
                                if (values1.length == 2) {
                                    CameraManager.getInstance().getCameraBean().setLensVersion4Display("");
                                    CameraManager.getInstance().getCameraBean().setLensVersion("");
                                    CameraManager.getInstance().getCameraBean().setLensType("");
                                } else if (values1.length == 4) {
                                    String lensType = values1[3];
                                    String lensVer = values1[2];
                                    CameraManager.getInstance().getCameraBean().setLensVersion4Display(lensVer);
                                    CameraManager.getInstance().getCameraBean().setLensVersion(lensVer);
                                    CameraManager.getInstance().getCameraBean().setLensType(lensType);

                                }
                                List<CameraEventListener> lensListeners = snapshotListeners();
                                for (int i = lensListeners.size() - 1; i >= 0; i--) {
                                    lensListeners.get(i).onLensInfo(values1[0]);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    break;
                case "41106daf-25ad-477b-a884-5038b6de4649"://触发某动作,设备主动进行通知
                    // When the lens characteristic exists, every notification here queues another
                    // subscription to the same characteristic.
                    if (isLensSupported()) {
                        setNotification("41106daf-25ad-477b-a884-5038b6de4649");
                    }
                    String value1 = BleCameraManager.this.readValue(characteristic);
                    Logger.info(TAG, "CAMERA_INITIATIVE Notification received:  value:" + value1);
                    if (!TextUtils.isEmpty(value1)) {
                        String values2[] = value1.split(",");
                        // Only messages starting with "ac" that have a second field are handled.
                        // The inner switch has no breaks. "8" and "9" close the GATT, then, like
                        // "7", drop the camera Wi-Fi and clear the connecting flag, then, like
                        // "3", show a toast if the phone is still on the camera's Wi-Fi. Other
                        // codes do nothing here but still reach listeners.
                        if (TextUtils.equals(values2[0], "ac") && values2.length > 1) {
                            switch (values2[1]) {
                                case "3":
                                case "7":
                                case "8":
                                case "9":
                                    switch (values2[1]){
                                        case "8":
                                        case "9":
                                            closeGatt();
                                        case "7":
                                            CameraWifiManager.getInstance().disconnectCameraWifi();
                                            CameraWifiManager.getInstance().setConnecting(false);
                                        case "3":
                                            if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                                                ToastUtil.postLong(R.string.album_disconnect_camera);
                                            }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            List<CameraEventListener> statusListeners = snapshotListeners();
                            for (int i = statusListeners.size() - 1; i >= 0; i--) {
                                statusListeners.get(i).onCameraStatus(values2[1]);
                            }
                        }
                    }
                    break;
                default:
                    break;

            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            // Completes a NotificationSet request from the queue, so the next queued request can
            // start.
            Logger.info(TAG, "uuid:" + descriptor.getUuid().toString());
            super.onDescriptorWrite(gatt, descriptor, status);
            setCurrentOperation(null);
            driveQueue();
        }
    };

    /**
     * Values stored in connectionState.
     */
    private static final int CONNECTION_STATE_DISCONNECTED = 0;
    private static final int CONNECTION_STATE_CONNECTING = 1;
    private static final int CONNECTION_STATE_CONNECTED = 2;
    private static final int CONNECTION_STATE_SCANNING = 3;

    /**
     * Main-looper handler that serializes outcomes: 200 timeout, 201 error with an Integer code in
     * obj, 202 handshake finished during operation 2, 203 disconnected, 204 other success, 205
     * pairing request pending, 301 start a connection.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Captured before any branch resets operation, so listeners get the operation that
            // just ended.
            int back = operation;
            Logger.warn(TAG, "<-----------mOperation--------->" + operation);
            switch (msg.what) {
                case 201:
                    Logger.debug(TAG, "common error");
                    reportConnectError(back);
                    handler.removeCallbacksAndMessages(null);
                    // Pairing and reconnect errors always drop the link. Errors of other
                    // operations keep the link unless it is already disconnected.
                    if (back == 1 || back == 2 || connectionState == CONNECTION_STATE_DISCONNECTED) {
                        disconnectInternally();
                    }
                    operation = 0;
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        listeners.get(i).onOperationError(back, ((int) msg.obj));
                    }

                    break;
                case 202:
                    // Clears pending timeouts, then refreshes the system's GATT cache for the
                    // device before telling listeners.
                    handler.removeCallbacksAndMessages(null);
                    operation = 0;
                    Logger.debug(TAG, "---连接时------蓝牙刷新结果--------->" +
                            BleCameraManager.getInstance().refreshDeviceCache());
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        listeners.get(i).onRefreshResult();
                    }
                    break;
                case 203:
                    disconnectInternally();
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        listeners.get(i).onDisconnected();
                    }
                    break;
                case 204:
                    Logger.info(TAG, "Operation success: " + operation);
                    handler.removeCallbacksAndMessages(null);
                    operation = 0;
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        listeners.get(i).onOperationSuccess(back);
                    }
                    break;
                // The 20-second timeout fired. Example: a pairing (operation 1) that already sent
                // its request has pairStep 101, so listeners get 111 and pairStep goes back to
                // 100; any other stall reports 107.
                case 200:
                    Logger.debug(TAG, "time out");
                    reportConnectError(back);
                    disconnectInternally();
                    int error = 107;
                    if (back == 1) {
                        if (pairStep == 101) {
                            error = 111;
                            pairStep = 100;
                        }
                    }
                    operation = 0;
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        listeners.get(i).onOperationError(back, error);
                    }
                    break;
                // Interim result. Listeners get onOperationSuccess(100), and the timeout restarts
                // with a fresh 20 seconds for the camera-side pairing step.
                case 205:
                    Logger.info(TAG, "Operation pair wait: " + operation);
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        listeners.get(i).onOperationSuccess(100);
                    }
                    handler.removeMessages(200);
                    handler.sendEmptyMessageDelayed(200, 20000);
                    break;
                case 301:
                    // Ends the scan window first, which also removes any other queued 301, so only
                    // one connect starts.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        stopBleScan();
                    }
                    Logger.info(TAG, "Trying to create a new connection.");
                    // A name-based connect uses the scanned device and records its MAC in the
                    // camera bean. Otherwise the stored MAC is resolved, fetching the adapter
                    // again if init did not set it, and an invalid address is only logged.
                    if (connectByName && bleDevice != null) {
                        gatt = bleDevice.connectGatt(context, false, gattCallback);
                        CameraManager.getInstance().getCameraBean().setMac(bleDevice.getAddress());
                        connectionState = CONNECTION_STATE_CONNECTING;
                    } else {
                        Logger.info(TAG, "stop scan and connect by mac");
                        try {
                            // Clears every pending message and restarts the 20-second timeout for
                            // this attempt.
                            resetOperationTimeout();
                            if (BleCameraManager.this.bluetoothAdapter == null) {
                                if (BleCameraManager.this.bluetoothManager == null && context != null) {
                                    BleCameraManager.this.bluetoothManager = (BluetoothManager)
                                            context.getSystemService(Context
                                                    .BLUETOOTH_SERVICE);
                                }
                                BleCameraManager.this.bluetoothAdapter = bluetoothManager
                                        .getAdapter();
                            }
                            bleDevice = bluetoothAdapter.getRemoteDevice
                                    (deviceAddress);
                            gatt = bleDevice.connectGatt(context, false, gattCallback);
                            connectionState = CONNECTION_STATE_CONNECTING;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(TAG, "Wrong BLE address");
                        }
                    }
                    break;
                default:
                    break;
            }

            Logger.warn(TAG, "<-----------mOperation--------->" + operation);
        }
    };

    /**
     * Runs after the queue has advanced; each branch chooses the next step of the handshake or
     * posts the final result. A pairing write response is only logged, because the token arrives
     * later as a notification.
     */
    private synchronized void handleWriteResult(BluetoothGattCharacteristic characteristic, int
            status) {
        Logger.warn(TAG, "<-----------mOperation--------->" + operation);
        String uuid = characteristic.getUuid().toString();
        if (TextUtils.equals(uuid, pairingUuid)) {
            Logger.info(TAG, "received pairing response");

        } else if (TextUtils.equals(uuid, startSessionUuid)) {//开启会话
            Logger.info(TAG, "received start session response");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readCharacteristic(getApUuid);
            } else {
                gatt.disconnect();
                handler.sendMessage(handler.obtainMessage(201, 108));
            }
        } else if (TextUtils.equals(uuid, apSwitchUuid)) {//wifi 开关
            Logger.info(TAG, "received ap switch response");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.sendEmptyMessage(204);
            } else {
                handler.sendMessage(handler.obtainMessage(201, 104));
            }
        } else if (TextUtils.equals(uuid, removePairUuid)) {//断开配对
            Logger.info(TAG, "received remove pair response " + (status ==
                    BluetoothGatt.GATT_SUCCESS));
            // disconnect resets operation to 0, so the value is saved and put back, and message
            // 204 or 201 then reports operation 6 to listeners. disconnect also clears pending
            // messages, so the result message has to be sent after it.
            int unpairOperation = operation;
            disconnect();
            operation = unpairOperation;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.sendEmptyMessage(204);
            } else {
                handler.sendMessage(handler.obtainMessage(201, 104));
            }
        } else if (TextUtils.equals(uuid, syncTimeUuid)) {//同步时间
            Logger.info(TAG, "received sync time response");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.sendEmptyMessage(204);
            } else {
                handler.sendMessage(handler.obtainMessage(201, 104));
            }
        }
    }

    /**
     * Like handleWriteResult, this runs after the queue has advanced. The version read starts each
     * handshake, and the get-AP read finishes it.
     */
    private synchronized void handleReadResult(BluetoothGattCharacteristic characteristic,
                                               int status) {
        Logger.warn(TAG, "<-----------mOperation--------->" + operation);
        String uuid = characteristic.getUuid().toString();
        if (TextUtils.equals(uuid, tokenUuid)) {
            Logger.info(TAG, "received get token response");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String token = BleCameraManager.this.readValue(characteristic);
                if (!TextUtils.isEmpty(token)) {

                    CameraManager.getInstance().getCameraBean().setToken(token);
                    startSession();
                } else {
                    Logger.warn(TAG, "Get empty token");
                }

            }
        } else if (TextUtils.equals(uuid, getApUuid)) {
            Logger.info(TAG, "received get ap response");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String value = readValue(characteristic);
                Logger.debug(TAG, "Data string received, length: " + value.length());
                String[] values = value.split(",");
                // Needs "ssid,password"; with fewer fields no message is sent, so only the
                // 20-second timeout can end the operation. Example: "CAM_1234,secret" sets SSID
                // CAM_1234 and password secret.
                if (values.length >= 2) {
                    CameraManager.getInstance().getCameraBean().setWifiSsid(values[0]);
                    CameraManager.getInstance().getCameraBean().setWifiPwd(values[1]);
                    YiMessageReceiver.setMiPushAlias(context.getApplicationContext());
                    cameraConnected = true;
                    // A reconnect ends with 202, which also refreshes the device cache; pairing
                    // and other operations end with 204.
                    if (operation != 2) {
                        handler.sendEmptyMessage(204);
                    } else {
                        handler.sendEmptyMessage(202);
                    }
                }
            }
        } else if (TextUtils.equals(uuid, versionUuid)) {//判断版本
            Logger.info(TAG, "received get version response");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                String value = readValue(characteristic);
                Logger.info(TAG, "Data string: " + value);
                // The format is "protocol,firmware[,serial[,lens]]": with three fields the third
                // is the serial, and with four the fourth is also the lens version. For example,
                // "1,2.0.3,SN9,1.1" gives protocol 1, firmware 2.0.3, serial SN9 and lens version
                // 1.1. The serial and firmware decide the international flag and the model name.
                String[] values = value.split(",");
                String sn = "";
                String lensVer = "";
                boolean international;
                if (values.length >= 2) {
                    String hwVersion = values[0];
                    //版本信息
                    String swVersion = values[1];

                    if (values.length == 3) {
                        sn = values[2];
                    }
                    if (values.length == 4) {
                        sn = values[2];
                        lensVer = values[3];
                    }
                    CameraManager.getInstance().getCameraBean().setProtocolVersion(Integer
                            .parseInt(hwVersion));
                    CameraManager.getInstance().getCameraBean().setFirmwareVersion(swVersion);
                    CameraManager.getInstance().getCameraBean().setFirmwareVersion4Display
                            (swVersion);
                    CameraManager.getInstance().getCameraBean().setLensVersion4Display(lensVer);
                    international = CameraManager.isInternational(sn, swVersion);
                    String cameraName = CameraManager.getModelName(international);
                    CameraManager.getInstance().getCameraBean().setName(cameraName);
                    // A protocol above 1 fails with 113, and a region that differs from the app's
                    // fails with 112. Only a match goes on to pairing or straight to the session.
                    if (CameraManager.getInstance().getCameraBean().getProtocolVersion() > 1) {
                        handler.sendMessage(handler.obtainMessage(201, 113));
                    } else if (international !=
                            AppEnvironment.isInternational()) {
                        handler.sendMessage(handler.obtainMessage(201, 112));
                    } else {
                        // Pairing sends 205, subscribes to the token notification, then queues the
                        // pairing request; the queue keeps the subscription ahead of the write.
                        if (operation == 1) {
                            pairStep = 101;
                            handler.sendEmptyMessage(205);
                            setNotification("41106da7-25ad-477b-a884-5038b6de4649");
                            requestPairingCode();
                        } else {
                            startSession();
                        }
                    }
                    // Whichever branch was taken above, a camera with the lens characteristic gets
                    // its notifications queued behind the handshake requests.
                    if (isLensSupported()) {
                        setNotification("41106daf-25ad-477b-a884-5038b6de4649");
                        enableInitiativeNotification();
                    }

                    CameraManager.getInstance().uploadCameraInfo();
                }
            }
        }
    }

    /**
     * Subscribes to the lens-info characteristic, then queues the "3" request whose reply arrives
     * as the lens notification handled in onCharacteristicChanged.
     */
    public void enableInitiativeNotification() {
        setNotification("41106dae-25ad-477b-a884-5038b6de4649");
        writeCharacteristic("41106dad-25ad-477b-a884-5038b6de4649", "3");

    }

    public boolean isLensSupported() {
        return lensSupported;
    }

    /** Whether the phone has a network connection (the lens check then needs BLE only). */
    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Turns each byte into the char with the same numeric value and skips zero bytes; for example,
     * bytes 72, 0, 105 become "Hi". An empty value gives "".
     */
    private String readValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        Logger.info(TAG, "---data size---" + data.length);
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                try {
                    char c = (char) Integer.parseInt(Byte.toString(byteChar));
                    if (c != (char) 0) {
                        stringBuilder.append(String.valueOf(c));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    break;
                }
            }

            return stringBuilder.toString();
        }

        return "";
    }

    /**
     * Synchronized so the queue and the timeout runnable see the same in-flight request.
     */
    public synchronized void setCurrentOperation(GattOperation operation) {
        Logger.debug(TAG, "设置currentOperation 为 " + operation);
        currentOperation = operation;
    }

    /**
     * Adds the request and tries to start it at once, so it runs immediately when nothing is in
     * flight.
     */
    public synchronized void enqueueOperation(GattOperation operation) {
        operationQueue.add(operation);
        Logger.debug(TAG, "Queueing Gatt operation, size will now become: " +
                operationQueue.size());
        driveQueue();
    }

    /**
     * Starts at most one request. It returns early if one is in flight and cancels the timeout
     * when the queue is empty; otherwise it polls the head and arms a fresh 3-second timeout
     * before issuing it.
     */
    private synchronized void driveQueue() {
        if (currentOperation != null) {
            Logger.debug(TAG, "tried to drive, but currentOperation was not null, " +
                    currentOperation.uuid);
            return;
        }

        if (operationQueue.size() == 0) {
            Logger.debug(TAG, "Queue empty, drive loop stopped.");
            setCurrentOperation(null);
            handler.removeCallbacks(operationTimeout);
            return;
        }

        GattOperation operationP = operationQueue.poll();
        Logger.debug(TAG, "Driving Gatt queue, size will now become: " +
                operationQueue.size());
        setCurrentOperation(operationP);
        handler.removeCallbacks(operationTimeout);
        handler.postDelayed(operationTimeout, 3000);

        executeCurrent();
    }

    /**
     * Issues the request on the current GATT. If the GATT or the service is missing, it returns
     * without clearing currentOperation, so only the 3-second timeout moves the queue on. A
     * missing characteristic reports 103 and moves on at once.
     */
    private synchronized void executeCurrent() {
        if (currentOperation != null) {
            if (gatt == null) {
                return;
            }
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            if (service == null) {
                return;
            }

            switch (currentOperation.type) {
                case CharacteristicWrite:
                    BluetoothGattCharacteristic bluetoothGattCharacteristic1 =
                            service.getCharacteristic(UUID.fromString(currentOperation.uuid));
                    if (bluetoothGattCharacteristic1 != null) {
                        bluetoothGattCharacteristic1.setValue(currentOperation.value);
                        gatt.writeCharacteristic(bluetoothGattCharacteristic1);
                    } else {
                        reportCharacteristicNotFound(currentOperation.uuid);
                    }

                    break;
                case CharacteristicRead:
                    BluetoothGattCharacteristic bluetoothGattCharacteristic2 =
                            service.getCharacteristic(UUID.fromString(currentOperation.uuid));
                    if (bluetoothGattCharacteristic2 != null) {
                        gatt.readCharacteristic(bluetoothGattCharacteristic2);
                    } else {
                        reportCharacteristicNotFound(currentOperation.uuid);
                    }
                    break;
                case NotificationSet:
                    BluetoothGattCharacteristic bluetoothGattCharacteristic =
                            service.getCharacteristic(UUID.fromString(currentOperation.uuid));
                    if (bluetoothGattCharacteristic != null) {
                        // Completion comes back through onDescriptorWrite, which advances the
                        // queue.
                        enableNotification(bluetoothGattCharacteristic, true);
                    } else {
                        reportCharacteristicNotFound(currentOperation.uuid);
                    }
                    break;
            }
        }
    }

    /**
     * Posts error 103 and frees the queue slot so later requests still run.
     */
    private void reportCharacteristicNotFound(String uuid) {
        Logger.error(TAG, "Characteristic not found, uuid: " +
                uuid);
        handler.sendMessage(handler.obtainMessage(201, 103));
        setCurrentOperation(null);
        driveQueue();
    }

    /**
     * Checks the adapter, GATT and service before queueing. Without the service it fails the
     * operation with 102 right away instead of queueing a request that cannot run.
     */
    private synchronized void readCharacteristic(String uuid) {
        Logger.warn(TAG, "<-----------mOperation--------->" + operation);
        Logger.info(TAG, "read characteristic uuid: " +
                uuid);
        if (bluetoothAdapter == null || gatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }

        BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUuid));
        if (gattService == null) {
            Logger.error(TAG, "Service not found, uuid: " +
                    serviceUuid);
            handler.sendMessage(handler.obtainMessage(201, 102));
            return;
        }

        enqueueOperation(GattOperation.createRead(uuid));
        return;
    }

    /**
     * Same checks as readCharacteristic; the string value is set on the characteristic only when
     * the request is executed from the queue.
     */
    private synchronized void writeCharacteristic(final String uuid, String value) {
        Logger.warn(TAG, "<-----------mOperation--------->" + operation);
        Logger.info(TAG, "write uuid: " + uuid + " value:" +
                value);
        if (bluetoothAdapter == null || gatt == null) {
            Logger.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUuid));
        if (gattService == null) {
            Logger.error(TAG, "Service not found, uuid: " +
                    serviceUuid);
            handler.sendMessage(handler.obtainMessage(201, 102));
            return;
        }
        enqueueOperation(GattOperation.createWrite(uuid, value));
        return;
    }

    private synchronized void setNotification(final String uuid) {
        Logger.info(TAG, "set notification, uuid: " +
                uuid);
        if (bluetoothAdapter == null || gatt == null) {
            Logger.error(TAG, "BluetoothAdapter not initialized");
            return;
        }

        BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUuid));
        if (gattService == null) {
            Logger.error(TAG, "Service not found, uuid: " +
                    serviceUuid);
            handler.sendMessage(handler.obtainMessage(201, 102));
            return;
        }

        enqueueOperation(GattOperation.createNotificationSet(uuid));
        return;
    }


    /**
     * Enables local delivery, then writes the configuration descriptor so the camera sends
     * notifications. If the descriptor is absent, no write happens and no onDescriptorWrite
     * arrives, so the queue waits for the 3-second timeout.
     */
    private synchronized void enableNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        if (bluetoothAdapter == null || gatt == null) {
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID.fromString(descriptorUuid));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The random reference id (0 to 99998) is stored in the camera bean and reused by startSession
     * and removePairing. Example payload with protocol 1 and id 4821: "1,4821,android".
     */
    private void requestPairingCode() {
        Logger.info(TAG, "Start paring");
        String refId = "" + new SecureRandom().nextInt(99999);
        CameraManager.getInstance().getCameraBean().setRefId(refId);
        writeCharacteristic(pairingUuid, CameraManager.getInstance().getCameraBean()
                .getProtocolVersion() + "," + refId + ",android");
    }

    /**
     * Builds a CRC32 over "1", the reference id and the token, in that order, and sends
     * "protocol,refId,crc" with the CRC as an unsigned decimal. Needs refId and token already set
     * in the bean by pairing or an earlier bind.
     */
    private void startSession() {
        Logger.info(TAG, "start session");
        String refId = CameraManager.getInstance().getCameraBean().getRefId();

        CRC32 crc = new CRC32();
        crc.update("1".getBytes());
        crc.update(refId.getBytes());
        crc.update(CameraManager.getInstance().getCameraBean().getToken().getBytes());
        writeCharacteristic(startSessionUuid, CameraManager.getInstance().getCameraBean()
                .getProtocolVersion() +
                "," + refId + "," + crc.getValue());
    }

    //根据mac 或者 name
    private boolean connect(final String address, String name) {
        // Chooses how to reach the camera. A string that is not a MAC scans by name if a name is
        // given. A MAC reuses the existing GATT when it targets the same address, and otherwise
        // opens a new connection. Example: "AA:BB:CC:DD:EE:FF" connects by MAC, while "" with name
        // "M1_A1B2" scans.
        this.bleName = name;
        if (!isMacAddress(address)) {
            if (!TextUtils.isEmpty(name)) {
                connectByName = true;
                Logger.debug(TAG, "根据name来连接");
                startScanAndConnect();
                return true;
            } else {
                return false;
            }
        }

        connectByName = false;
        if (bluetoothAdapter == null || TextUtils.isEmpty(address)) {
            Logger.error(TAG, "BluetoothAdapter not initialized or unspecified address" +
                    ".");
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (deviceAddress != null && TextUtils.equals(address, deviceAddress)
                && gatt != null) {
            Logger.info(TAG, "Trying to use an existing mBluetoothGatt for " +
                    "connection.");
            if (gatt.connect()) {
                connectionState = CONNECTION_STATE_CONNECTING;
                return true;
            } else {
                Logger.error(TAG, "Connect initialize error");
                return false;
            }
        }

        deviceAddress = address;
        Logger.debug(TAG, "根据mac来连接");
        connectByMac();
        return true;
    }

    /**
     * Resets the timeout before opening the link. getRemoteDevice throws on an invalid address;
     * the exception is caught and only logged.
     */
    private void connectByMac() {
        Logger.debug(TAG, " connectioning .....");
        try {
            resetOperationTimeout();
            gatt = bluetoothAdapter.getRemoteDevice(deviceAddress).connectGatt(context, false, gattCallback);
            connectionState = CONNECTION_STATE_CONNECTING;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "Wrong BLE address");
        }
    }

    /**
     * Accepts six hex pairs separated by ':' or '-', such as "aa-bb-cc-dd-ee-ff"; null is
     * rejected.
     */
    private boolean isMacAddress(String address) {
        Pattern pattern = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
        return address != null && pattern.matcher(address).find();
    }

    /**
     * Full teardown: it clears the queue, refreshes the cache, stops the scan, removes every
     * pending message and timeout, resets operation and the connected flag, then disconnects and
     * closes the GATT so the old link sends no further callbacks.
     */
    private void disconnectInternally() {
        clearOperations();
        Logger.info(TAG, "disconnect BLE connection internally");
        Logger.debug(TAG, "-------doDisconnect------刷新---" +
                refreshDeviceCache());
        if (connectionState == CONNECTION_STATE_SCANNING &&
                bluetoothAdapter != null) {
            stopBleScan();
        }
        handler.removeCallbacksAndMessages(null);

        operation = 0;
        cameraConnected = false;

        if (gatt != null) {
            gatt.disconnect();
            closeGatt();
        }
    }

    /**
     * Starts a reconnect (operation 2) unless one to the same address is already connecting or
     * scanning. Any other running operation is torn down first, then the 20-second timeout is
     * armed.
     */
    private boolean connectInternal(String address, String name) {
        Logger.debug(TAG, "------mOperation-----" + operation + ": address: " + address
                + " " +
                "mBluetoothDeviceAddress: " + deviceAddress);
        Logger.debug(TAG, "-----mConnectionState-------" +
                connectionState);
        if (operation == 2 &&
                (connectionState == CONNECTION_STATE_CONNECTING || connectionState ==
                        CONNECTION_STATE_SCANNING) && TextUtils.equals(address, deviceAddress)) {
            Logger.debug(TAG, "------已经在连接-------");
            return true;
        }

        if (operation != 0) {
            disconnectInternally();
        }
        operation = 2;

        handler.sendEmptyMessageDelayed(200, 20000);
        return connect(address, name);
    }

    /**
     * removeCallbacksAndMessages(null) also cancels the delayed discovery and the GATT queue
     * timeout, not just the 20-second timeout.
     */
    private void resetOperationTimeout() {
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(200, 20000);
    }

    /** Drops the pending operation timeout, so it cannot end the link later. */
    public void resetTimeout() {
        // Removes only message 200; queued GATT requests and their 3-second timeout keep running.
        handler.removeMessages(200);
    }

    /**
     * Connect to camera.
     */
    public boolean connectCamera() {
        // Reconnects to the camera stored in the bean, by MAC or, if the stored MAC is not valid,
        // by BLE name, with two retries.
        Logger.debug(TAG, "----connectCamera------刷新---" +
                refreshDeviceCache());
        Logger.info(TAG, "Connecting to camera, mac=" +
                CameraManager.getInstance().getCameraBean().getMac());

        retryCount = 2;
        return connectInternal(CameraManager.getInstance().getCameraBean().getMac(),
                CameraManager.getInstance().getCameraBean().getBleName());
    }

    public void disconnect() {
        Logger.info(TAG, "disconnect BLE connection");
        disconnectInternally();
    }

    public boolean isBound() {
        return CameraManager.getInstance().isBound();
    }

    public boolean unbind(String address) {
        return removePairing(address);
    }

    public boolean startBleSession() {
        return openWifiAp();
    }

    /**
     * Returns true without restarting if pairing with the same address is already running.
     * Otherwise it tears down any other operation, resets retries and pairStep, and arms the
     * timeout before connecting.
     */
    public boolean requestPairing(String address, String name) {
        Logger.info(TAG, "Request paring to device: " + address);

        if (operation == 1 && TextUtils.equals(address,
                deviceAddress)) {
            return true;
        }

        if (operation != 0) {
            disconnectInternally();
        }
        operation = 1;
        retryCount = 2;
        pairStep = 100;
        handler.sendEmptyMessageDelayed(200, 20000);
        return connect(address, name);
    }

    /**
     * 断开配对关系
     */
    public boolean removePairing(String address) {
        Logger.info(TAG, "Remove paring of device : " + address);
        // Needs a finished handshake and no running operation; otherwise it returns false without
        // writing. The write response is handled in handleWriteResult, which disconnects.
        if (!cameraConnected || operation != 0) {
            return false;
        }

        operation = 6;
        String refId = CameraManager.getInstance().getCameraBean().getRefId();
        writeCharacteristic(removePairUuid, refId);
        return true;
    }

    public boolean openWifiAp() {
        Logger.info(TAG, "Open WiFi AP... Camera connected=" + cameraConnected
                + " operation=" + operation);

        // Success ends with 204 from the AP switch write response; failure ends with 104 or the
        // 20-second timeout.
        if (!cameraConnected || operation != 0) {
            return false;
        }

        handler.sendEmptyMessageDelayed(200, 20000);

        operation = 4;
        writeCharacteristic(apSwitchUuid, "ON");
        return true;
    }

    /**
     * 同步时间
     */
    public boolean syncTime() {
        // Sends UTC seconds as decimal text; for example, 5000 ms becomes "5".
        if (!cameraConnected || operation != 0) {
            return false;
        }

        Logger.debug(TAG, "syncTime!");

        handler.sendEmptyMessageDelayed(200, 20000);
        operation = 7;
        writeCharacteristic(syncTimeUuid, DateUtils.getUtcMillis() / 1000 + "");
        return true;
    }

    /**
     * Matches equal names or, when both are longer than four characters, equal last four
     * characters. For example, "YI_M1_A1B2" and "M1_A1B2" match, but "M1_A" and "YI_M1_A" do not,
     * because one has only four characters.
     */
    private boolean isSameName(String name1, String name2) {
        if (TextUtils.isEmpty(name1) || TextUtils.isEmpty(name2)) {
            return false;
        }

        if (TextUtils.equals(name1, name2)) {
            return true;
        } else if (name1.length() > 4 && name2.length() > 4) {
            String n1 = name1.substring(name1.length() - 4, name1.length());
            String n2 = name2.substring(name2.length() - 4, name2.length());
            if (TextUtils.equals(n1, n2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the flag to true at the first ...daf characteristic found in the camera service, and to
     * false if the service or that characteristic is absent.
     */
    private synchronized void checkLensCharacteristic(BluetoothGatt gatt) {
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            if (!TextUtils.equals(serviceUuid, gattService.getUuid().toString())) {
                continue;
            }

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (TextUtils.equals("41106daf-25ad-477b-a884-5038b6de4649", gattCharacteristic
                        .getUuid().toString())) {
                    lensSupported = true;
                    return;
                }
            }
        }

        lensSupported = false;
    }

    /**
     * Counts a failed pairing separately from any other failed connection.
     */
    private void reportConnectError(int operation) {
        if (operation == 1) {
            StatisticHelper.trackCountEventWithParameter("category_connect",
                    "ConnectCamera", "Status", "Unable to Pair");
        } else {
            StatisticHelper.trackCountEventWithParameter("category_connect",
                    "ConnectCamera", "Status", "Unable to Connect BT");
        }
    }

    /**
     * Invokes BluetoothGatt's refresh method through reflection, because it is not part of the
     * public API. Any exception, or a missing GATT, returns false.
     */
    public synchronized boolean refreshDeviceCache() {
        if (null != gatt) {
            try {
                final BluetoothGatt localBluetoothGatt = gatt;
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh",
                        new Class[0]);
                if (localMethod != null) {

                    boolean bool = (Boolean) localMethod.invoke(localBluetoothGatt, new
                            Object[0]);
                    return bool;
                }
            } catch (Exception localException) {
                Logger.debug(TAG, "An exception occured while refreshing device");
            }
        } else {
            Logger.debug(TAG, "-------BleManager---refreshDeviceCache---mBluetoothGatt" +
                    " is null");
        }
        return false;
    }

    //关闭gatt
    public void closeGatt() {
        // Releases the GATT client and nulls the field so later calls see no connection; callers
        // that need a clean close call disconnect first.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

}
