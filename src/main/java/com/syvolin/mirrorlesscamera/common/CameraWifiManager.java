/*
 * Moves the phone's Wi-Fi between a camera's access point and an internet-capable network, and
 * reports progress to registered listeners. connectToCamera and openWifi set connectState, arm
 * timeouts and start the work. System broadcasts and, on Android M and later, a Wi-Fi
 * NetworkCallback feed checkCameraConnection, which retries or posts a result message. Every
 * listener result passes through the main-thread handler, whose cases reset connectState and
 * notify the listeners. switchToInternet leaves the camera network and queues SwitchCallbacks,
 * which a connectivity broadcast or a 10 second timer later settles. init must run on the
 * singleton before anything else, because it creates the WifiAdmin and stores the Context.
 */
package com.syvolin.mirrorlesscamera.common;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.fragment.ConfirmDialog;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;
import com.priberex.common.util.AsyncRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @desc 用于管理连接手机wifi到相机wifi时的监听事件
 */
public class CameraWifiManager {
    private static final String TAG = "YiWifiManager";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CameraWifiManager instance;
    /**
     * Listeners are notified from the main-thread handler. addListener keeps the entries unique.
     */
    private List<WifiConnectListener> listeners = new ArrayList<>();
    private WifiAdmin wifiAdmin;
    private Context context;
    /**
     * Holds one of the CONNECT_STATE_* values. Timeout and wifi-opened results reach listeners
     * only while it is not CONNECT_STATE_NONE, and retries and onLost handling act only while it
     * is CONNECT_STATE_CAMERA.
     */
    private int connectState;
    /**
     * Counts the reconnection attempts left. connectToCamera sets it to MAX_RETRY_COUNT, and
     * checkCameraConnection spends one on each check that fails.
     */
    private int retryCount;
    /**
     * Set by connectToWifi when a saved network is enabled or the WifiAdmin remove/add calls
     * report true. It is cleared at the start of each connectToCamera.
     */
    private boolean networkSwitchPending = false;
    /**
     * Refreshed by every checkCameraConnection. While true, onLost or a DISCONNECTED broadcast
     * forces one disconnect and reconnect and then clears it.
     */
    private boolean wasConnected; // 是否曾连接上相机

    /**
     * Shared between the disconnect dialog click and its SwitchCallback. It is created lazily and
     * set back to null once a switch result dismisses it, so the next switch builds a new one.
     */
    private LoadingDialog loadingDialog;
    
    /**
     * doSwitchToInternet resets this flag, so the lens info is fetched again after the next camera
     * connection.
     */
    private boolean lensInfoLoaded; // lens version 是否被加载了，如果是，不再加载

    /**
     * Static and guarded by synchronizing on the list itself, because doSwitchToInternet can add
     * from an AsyncRunner thread while the receiver and connectTimeoutTask drain it on the main
     * thread. Null entries are accepted and skipped when settled.
     */
    private static List<SwitchCallback> pendingSwitchCallbacks = new ArrayList<>();

    private boolean mobileDataAllowed = false;

    public static boolean wifiOpenRequested;

    public static boolean mobileDataEnabled;

    /**
     * Set true by connectToCamera and set false by the background step of doSwitchToInternet. It
     * is also settable through setConnecting.
     */
    private boolean connecting;
    /**
     * These are the handler's message codes. MSG_CONNECT_ERROR results are reported to listeners
     * as code 101, and MSG_CONNECT_TIMEOUT results as code 100.
     */
    private static final int MSG_CONNECT_TIMEOUT = 100;
    private static final int MSG_CONNECT_ERROR = 101;
    private static final int MSG_CONNECT_DONE = 102;
    private static final int MSG_WIFI_OPENED = 103;

    /**
     * With five retries after the first attempt, a single connectToCamera makes at most six
     * connectToWifi calls.
     */
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * Posted by doSwitchToInternet with a 10 second delay. If no CONNECTED broadcast removes it
     * first, it fails every queued SwitchCallback.
     */
    static Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (CameraWifiManager.pendingSwitchCallbacks) {
                if (CameraWifiManager.pendingSwitchCallbacks.size() > 0) {
                    for (SwitchCallback callback : pendingSwitchCallbacks) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                    // Clearing the list inside the lock means a later CONNECTED broadcast finds it
                    // empty and does not settle the same callbacks again.
                    pendingSwitchCallbacks.clear();
                }
            }
        }
    };

    /**
     * Bound to the main looper, so every listener callback runs on the UI thread, even when a
     * background thread sent the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT_DONE:
                    Logger.info(TAG, "Operation wifi connected!");
                    // This drops the pending 30 second timeout message. Because connectTimeoutTask
                    // is posted on this same handler, it also drops any queued switch timeout.
                    removeCallbacksAndMessages(null);
                    connectState = CONNECT_STATE_NONE;
                    StatisticHelper.trackCountEventWithParameter("category_connect",
                        "ConnectCamera", "Status", "Success");

                    // Iterating backwards lets a listener remove itself inside its callback
                    // without causing the remaining listeners to be skipped.
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        listeners.get(i).onConnected();
                    }

                    // 重置第一次绑定的标记
                    if (PreferenceHelper.getInstance().getBoolean("FIRST_BIND", false)) {
                        PreferenceHelper.getInstance().putBoolean("FIRST_BIND", false);
                    }
                    break;
                case MSG_CONNECT_ERROR:
                    Logger.info(TAG, "Operation wifi connect error!");
                    StatisticHelper.trackCountEventWithParameter("category_connect",
                        "ConnectCamera", "Status", "Unable to Connect Wi-Fi");
                    removeCallbacksAndMessages(null);
                    connectState = CONNECT_STATE_NONE;
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        // Code 101 marks a failure to enable Wi-Fi, as sent by openWifi and
                        // connectToCamera.
                        listeners.get(i).onConnectFailed(101);
                    }
                    break;
                case MSG_CONNECT_TIMEOUT:
                    StatisticHelper.trackCountEventWithParameter("category_connect",
                        "ConnectCamera", "Status", "Unable to Connect Wi-Fi");
                    Logger.info(TAG, "Operation timeout");
                    removeCallbacksAndMessages(null);
                    // A timeout in the middle of a camera connection spends the remaining retries
                    // and cycles the Wi-Fi, so the phone can fall back to another network.
                    if (connectState == CONNECT_STATE_CAMERA) {
                        retryCount = 0;
                        wifiAdmin.disconnectWifi();
                        wifiAdmin.reconnect();
                    }
                    // If connectState is already NONE, no connection is in progress and the
                    // timeout is ignored without notifying anyone.
                    if (connectState != CONNECT_STATE_NONE) {
                        connectState = CONNECT_STATE_NONE;
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            // Code 100 marks a timeout, as opposed to code 101 for an error.
                            listeners.get(i).onConnectFailed(100);
                        }
                    }
                    break;
                case MSG_WIFI_OPENED:
                    Logger.info(TAG, "Operation Wifi Opend");
                    removeCallbacksAndMessages(null);
                    // A wifi-opened result is delivered only while openWifi's
                    // CONNECT_STATE_WIFIOPEN request is still active.
                    if (connectState != CONNECT_STATE_NONE) {
                        connectState = CONNECT_STATE_NONE;
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            listeners.get(i).onWifiOpened();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Private, so the class is reached only through getInstance.
     */
    private CameraWifiManager() {
    }

    public boolean isNetworkSwitchPending() {
        return networkSwitchPending;
    }


    /**
     * @desc 获取CameraWifiManager的实例，获取后 {@link #init(Context)} 后生效
     */
    public static synchronized CameraWifiManager getInstance() {
        if (instance == null) {
            instance = new CameraWifiManager();
        }
        return instance;
    }

    /**
     * Creates the WifiAdmin and stores the Context used for strings and system services. It then
     * subscribes to the Wi-Fi, supplicant, connectivity and scan broadcasts handled by
     * wifiStateReceiver.
     */
    public void init(Context context) {
        wifiAdmin = new WifiAdmin(context);
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        this.context.registerReceiver(wifiStateReceiver, filter);
        // The network callback only registers on Android M and later. Older versions rely on the
        // CONNECTIVITY_ACTION branch of the receiver instead.
        registerWifiNetworkCallback();
    }

    /**
     * @desc add listener of listening wifi state
     */
    public void addListener(WifiConnectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * @desc remove listener of listening wifi state
     */
    public void removeListener(WifiConnectListener listener) {
        listeners.remove(listener);
    }

    /**
     * @desc remove all listeners
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * 显示断开相机wifi对话框，提供双按钮，用户可选择断开相机wifi或保持连接
     */
    public void showDisconnectDialog(final FragmentActivity activity, final DisconnectCallback callback) {
        // Uses the default title and always shows the loading dialog while switching.
        showDisconnectDialogDetailed(activity, null, true, callback);
    }

    /**
     * 显示断开相机wifi对话框，提供双按钮，用户可选择断开相机wifi或保持连接
     */
    public void showDisconnectDialogDetailed(final FragmentActivity activity, String title, final boolean showLoading, final DisconnectCallback callback) {
        // An empty or null title falls back to the disconnect_camera string.
        ConfirmDialog dialog = ConfirmDialog.newInstance(activity.getSupportFragmentManager()).setTitle(TextUtils.isEmpty(title) ? context.getString(R.string.disconnect_camera) : title);

        dialog.setPositiveButton(context.getString(R.string.disconnect), new ConfirmDialog.OnPositiveClickListener() {
            @Override
            public void onClick(final ConfirmDialog dialog) {
                // The dialog is dismissed and the confirmation reported before the switch starts,
                // so the caller learns of the choice even if the switch later fails.
                dialog.dismiss();
                if (callback != null) {
                    callback.onConfirmDisconnect();
                }

                // Adapts the switch result into DisconnectCallback calls and closes the loading
                // dialog.
                CameraWifiManager.SwitchCallback switchCallback = new CameraWifiManager.SwitchCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            Logger.debug(TAG, "切换成功,相机已通过移动网络或wifi连接互联网");
                            // If the activity is finishing or destroyed, the caller's UI is not
                            // touched and the method returns at once.
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                            callback.onSwitchSucceeded();
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismissAllowingStateLoss();
                            loadingDialog = null;
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (callback != null) {
                            Logger.debug(TAG, "切换失败  相机无法联网");
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                            callback.onSwitchFailed();
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismissAllowingStateLoss();
                            loadingDialog = null;
                        }
                    }
                };

                // An existing loadingDialog is reused instead of creating a second one.
                if (showLoading) {
                    if (loadingDialog == null) {
                        loadingDialog = LoadingDialog.newInstance(context.getString(R.string.switch_wifi_to_internet), false);
                    }
                    loadingDialog.show(activity.getSupportFragmentManager());
                }
                // The result arrives later through switchCallback, either from a CONNECTED
                // broadcast or after the 10 second timeout.
                switchToInternet(switchCallback);
            }
        }).setNegativeButton(context.getString(R.string.keep_connect), new ConfirmDialog.OnNegativeClickListener() {
            @Override
            public void onClick(ConfirmDialog dialog) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onKeepConnection();
                }
            }
        }).show();
    }

    public void switchToInternet(final SwitchCallback callback) {
        doSwitchToInternet(callback);

    }

    /**
     * Leaves the camera network and registers the callback to be settled by the next connectivity
     * change or by connectTimeoutTask. A null callback is allowed.
     */
    private void doSwitchToInternet(final SwitchCallback callback) {
        // The teardown of a live connection runs in the background because it sleeps.
        if (!wifiAdmin.isDisconnected()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    // Downloads are paused and given 500 ms before the network is disabled, so the
                    // transfers stop while the link is still up.
                    CameraFileDownloadHelper.getInstance().pauseAll();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    wifiAdmin.disableNetwork();
                    connecting = false;
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // onPostExecute runs on the main thread after the network is disabled, asking
                    // Wi-Fi to join another saved network.
                    wifiAdmin.reconnect();
                }

            }.execute();

        }
        // These steps run at once, without waiting for the AsyncTask. Clearing the lens data and
        // the loaded flag makes the next camera session fetch them again.
        wasConnected = false;
        wifiAdmin.disconnectWifi();
        clearLensInfo();
        lensInfoLoaded = false;
        synchronized (pendingSwitchCallbacks) {
            pendingSwitchCallbacks.add(callback);
        }
        // The 10 second limit counts from the queuing, not from the moment the background disable
        // finishes.
        handler.postDelayed(connectTimeoutTask, 10000);

    }

    /**
     * @desc open wifi, the result will be callbacked by {@link WifiConnectListener#onWifiOpened()} when coming in the message {@link #MSG_WIFI_OPENED}
     */
    public void openWifi() {
        // The state is set before the check, so that the handler's MSG_WIFI_OPENED case, which
        // requires a non-NONE state, notifies the listeners.
        connectState = CONNECT_STATE_WIFIOPEN;
        if (wifiAdmin.isWifiEnabled()) {
            handler.sendEmptyMessage(MSG_WIFI_OPENED);
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Logger.info(TAG, "Trying to open mobile wifi...");
                    // Polls up to 10 times at 500 ms intervals, giving about 5 seconds for Wi-Fi
                    // to come up before MSG_CONNECT_ERROR is sent.
                    for (int i = 0; i < 10; i++) {
                        wifiAdmin.openWifi();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (wifiAdmin.isWifiEnabled()) {
                            handler.sendEmptyMessage(MSG_WIFI_OPENED);
                            break;
                        }
                    }
                    if (!wifiAdmin.isWifiEnabled()) {
                        handler.sendEmptyMessage(MSG_CONNECT_ERROR);
                        Logger.warn(TAG, "Open mobile wifi failed");
                    }
                }
            }.start();

        }
    }

    /**
     * @desc connect to the given wifi, enabling its saved configuration or creating a new one
     */
    private void connectToWifi(String ssid, String pwd) {

        // Three paths lead to the camera network. An outdated saved configuration is replaced with
        // a new WPA one, a current one is raised in priority and enabled, and when none exists a
        // new one is added after a removeNetwork(null) call.
        WifiConfiguration wifiConfiguration = wifiAdmin.findConfiguration(ssid);
        Logger.info(TAG, "Connecting WiFi:" + ssid);
        if (null != wifiConfiguration) {
            if (wifiAdmin.isOutdated(wifiConfiguration)) {
                // The results are OR-ed in, so any single true result from remove or add leaves
                // networkSwitchPending set.
                networkSwitchPending |= wifiAdmin.removeNetwork(wifiConfiguration);
                WifiConfiguration newWifiConfiguration = wifiAdmin.createConfiguration(ssid, pwd, WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
                if (null != newWifiConfiguration) {
                    Logger.info(TAG, "Create new network");
                    networkSwitchPending |= wifiAdmin.addNetwork(newWifiConfiguration);
                } else {
                    Logger.error(TAG, "Create new network error");
                }
            } else {
                Logger.info(TAG, "Enable old network: " + wifiConfiguration.networkId);
                networkSwitchPending = true;
                // A priority of 9999 ranks the camera configuration above the other saved networks
                // before it is enabled.
                wifiConfiguration.priority = 9999;
                wifiAdmin.getWifiManager().updateNetwork(wifiConfiguration);
                wifiAdmin.enableNetwork(wifiConfiguration);
            }

        } else {
            // With no saved configuration, this removeNetwork(null) call still runs before the new
            // WPA configuration is created and added.
            networkSwitchPending |= wifiAdmin.removeNetwork(null);
            WifiConfiguration newWifiConfiguration = wifiAdmin.createConfiguration(ssid, pwd, WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
            if (null != newWifiConfiguration) {
                Logger.info(TAG, "Create new network");
                networkSwitchPending |= wifiAdmin.addNetwork(newWifiConfiguration);
            } else {
                Logger.error(TAG, "Create new network error");
            }
        }
    }

    /**
     * @desc get the current connect state of wifi
     */
    public boolean isConnectedToCamera() {
        // WifiInfo.getSSID returns a UTF-8 SSID wrapped in double quotes, so the camera's SSID is
        // quoted before comparing. The supplicant must also have reached COMPLETED.
        WifiInfo wifiInfo = wifiAdmin.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
            && wifiInfo.getSSID().equals("\"" + CameraManager.getInstance().getCameraBean().getWifiSsid() + "\"")) {
            return true;
        }

        return false;
    }

    public boolean isWifiEnabled() {
        return wifiAdmin.isWifiEnabled();
    }

    public boolean isConnectedToOtherWifi() {
        // True whenever Wi-Fi is on but not associated with the camera, including when it is on
        // with no network joined at all.
        return isWifiEnabled() && !isConnectedToCamera();
    }

    /**
     * @desc connect to camera wifi; if already connected, report it as connected
     */
    public void connectToCamera() {
        // Clearing networkSwitchPending here means that only connectToWifi calls made during this
        // attempt can set it.
        connecting = true;
        networkSwitchPending = false;
        // With Wi-Fi off the attempt fails at once with code 101. connectState is left unchanged
        // and no timeout is armed.
        if (!wifiAdmin.isWifiEnabled()) {
            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERROR, 101));
            return;
        }
        Logger.info(TAG, "Connecting camera wifi...");
        connectState = CONNECT_STATE_CAMERA;
        // The 30 second timeout covers the first attempt and all its retries. Any result message
        // cancels it through removeCallbacksAndMessages.
        handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 1000 * 30);
        retryCount = MAX_RETRY_COUNT;

        if (!isConnectedToCamera()) {
            connectToWifi(CameraManager.getInstance().getCameraBean().getWifiSsid(), CameraManager.getInstance().getCameraBean().getWifiPwd());
        } else {
            // When already on the camera network, the state is reset and success is reported after
            // 2 seconds. The state must not stay CAMERA, or the later timeout check would treat
            // the attempt as pending.
            retryCount = 0;
            connectState = CONNECT_STATE_NONE;
            handler.sendEmptyMessageDelayed(MSG_CONNECT_DONE, 2000);
        }
    }

    /**
     * @desc 断开相机wifi
     */
    public void disconnectCameraWifi() {
        Logger.info(TAG, "Disconnect camera wifi");
        // Cancels any pending timeout and result messages first, so an attempt still in progress
        // reports nothing after the disconnect.
        handler.removeCallbacksAndMessages(null);
        connectState = CONNECT_STATE_DISCONNECT;
        retryCount = 0;
        AsyncRunner.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on an AsyncRunner thread with no callback; the null entry is queued and
                // skipped when settled.
                doSwitchToInternet(null);
            }
        });

    }


    private void clearLensInfo() {
        // The lens fields are kept while BleCameraManager reports a connection.
        if (!BleCameraManager.getInstance().isConnected()) {
            CameraManager.getInstance().getCameraBean().setLensType("");
            CameraManager.getInstance().getCameraBean().setLensVersion("");
        }
    }

    /**
     * onConnectFailed receives 100 for a timeout and 101 for a failure to enable Wi-Fi.
     */
    public interface WifiConnectListener {
        void onConnected();

        void onConnectFailed(int errorCode);

        void onWifiOpened();
    }

    public interface SwitchCallback {
        /**
         * @desc 断开连接成功
         */
        void onSuccess();

        /**
         * @desc 断开连接失败
         */
        void onFailure();
    }

    /**
     * Called on each Wi-Fi availability or CONNECTED event. While connecting to the camera, it
     * either reports success or spends one retry on connectToWifi.
     */
    private void checkCameraConnection() {
        // Recorded on every call, whatever the state, so the loss handlers know whether the camera
        // link existed.
        wasConnected = isConnectedToCamera();
        if (connectState == CONNECT_STATE_CAMERA) {
            if (isConnectedToCamera()) {
                Logger.info(TAG, "Camera Wifi Connected");
                retryCount = 0;
                connectState = CONNECT_STATE_NONE;
                handler.sendEmptyMessage(MSG_CONNECT_DONE);
            } else {
                Logger.info(TAG, "Retry to connect camera, left " + retryCount + " times");
                // For example, from retryCount 5, five failed checks reconnect at counts 4 down to
                // 0. A sixth failed check does nothing, leaving the 30 second timeout to end the
                // attempt.
                if (retryCount > 0) {
                    retryCount--;
                    connectToWifi(CameraManager.getInstance().getCameraBean().getWifiSsid(), CameraManager.getInstance().getCameraBean().getWifiPwd());
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void registerWifiNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = builder.build();
            connectivityManager.registerNetworkCallback(
                networkRequest,
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(final Network network) {
                        if (isConnectedToCamera()) {
                            Logger.info(TAG, "******************bind network******************");
                            // bindProcessToNetwork routes this process's sockets over the camera
                            // Wi-Fi, even when the system prefers another network with internet.
                            connectivityManager.bindProcessToNetwork(network);
                            checkCameraConnection();
                        } else {
                            Logger.info(TAG, "Non-camera wifi connected");
                            // Passing null removes the process binding, so traffic follows the
                            // system default network again.
                            connectivityManager.bindProcessToNetwork(null);
                            checkCameraConnection();
                        }
                    }

                    @Override
                    public void onLost(final Network network) {
                        // A loss is only acted on during a camera connection. If the camera had
                        // been joined, Wi-Fi is cycled once so that checkCameraConnection's
                        // retries can run again.
                        if (connectState == CONNECT_STATE_CAMERA) {
                            Logger.info(TAG, "******************unbind network******************");
                            connectivityManager.bindProcessToNetwork(null);
                            if (wasConnected) {
                                wifiAdmin.disconnectWifi();
                                wifiAdmin.reconnect();
                                wasConnected = false;
                            }
                        }
                    }
                });
        }
    }

    /**
     * 获取lens信息，并保存起来
     */
    public void loadLensInfo() {
        // The flag is set only in onSuccess, so a failed request leaves it false and the next call
        // tries again.
        if (lensInfoLoaded) {  // 已经加载过了，不再加载
            return;
        }
        CameraHttpApi.getInstance().getLensInfo(new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> resultMap) {
                lensInfoLoaded = true;
                if (resultMap != null) {
                    String lenVer = "";
                    String lenType = "";
                    // A missing key stores an empty string. The display version is updated only
                    // for a non-empty value, so an empty one keeps the last shown version.
                    if (resultMap.containsKey("lenVer")) {
                        lenVer = resultMap.get("lenVer");
                    }
                    CameraManager.getInstance().getCameraBean().setLensVersion(lenVer);
                    if (!TextUtils.isEmpty(lenVer)) {
                        CameraManager.getInstance().getCameraBean().setLensVersion4Display(lenVer);
                    }
                    if (resultMap.containsKey("lenType")) {
                        lenType = resultMap.get("lenType");
                    }
                    
                    CameraManager.getInstance().getCameraBean().setLensType(lenType);
                }
            }

            // Errors are deliberately silent. The flag stays false and the lens fields keep their
            // previous values.
            @Override
            public void onCodeError(int code, String msg) {
            }

            @Override
            public void onException(Exception e) {
            }
        });
    }

    /**
     * onConfirmDisconnect and onKeepConnection report the user's choice. The two switch methods
     * report the later result, unless the activity is finishing or destroyed by then.
     */
    public interface DisconnectCallback {
        void onConfirmDisconnect();

        void onKeepConnection();

        /**
         * @desc 切换成功
         */
        void onSwitchSucceeded();

        /**
         * @desc 切换失败
         */
        void onSwitchFailed();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public boolean isMobileDataAllowed() {
        return mobileDataAllowed;
    }

    public void setMobileDataAllowed(boolean mobileDataAllowed) {
        this.mobileDataAllowed = mobileDataAllowed;
    }


    /**
     * Registered by init. Only the connectivity branch changes any state, while the scan and
     * supplicant branches have no effect beyond logging.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                switch (connectState) {
                    case CONNECT_STATE_NONE:
                        break;
                    case CONNECT_STATE_CAMERA:
                        break;
                    case CONNECT_STATE_DISCONNECT:
                        break;
                    case CONNECT_STATE_WIFIOPEN:
                        break;
                }
            } else if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {//网络变化
                // Reads the NetworkInfo that CONNECTIVITY_ACTION carries in EXTRA_NETWORK_INFO,
                // and logs its detailed state.
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Logger.error(TAG, "ConnectivityManager.CONNECTIVITY_ACTION coming,Network state:" + info.getDetailedState());
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    Logger.info(TAG, "Connected ssid: " + wifiAdmin.getSsid());
                    // Below Android M there is no network callback, so this broadcast drives the
                    // camera connection checks.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        checkCameraConnection();
                    }

                    if (handler != null) {
                        // Any CONNECTED event settles the queued switch callbacks and cancels the
                        // 10 second failure timer.
                        handler.removeCallbacks(connectTimeoutTask);

                        synchronized (pendingSwitchCallbacks) {
                            if (!pendingSwitchCallbacks.isEmpty()) {
                                // Success depends on whether NetworkUtils reports an active
                                // connection at that moment, not on which network joined.
                                if (NetworkUtils.isNetworkConnected(MApplication.getInstance().getApplicationContext())) {
                                    for (SwitchCallback callback : pendingSwitchCallbacks) {
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    }
                                } else {
                                    for (SwitchCallback callback : pendingSwitchCallbacks) {
                                        if (callback != null) {
                                            callback.onFailure();
                                        }
                                    }
                                }
                                pendingSwitchCallbacks.clear();
                            }
                        }
                    }
                } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    // This is the pre-M counterpart of onLost. It cycles Wi-Fi once after a camera
                    // link drops.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (wasConnected) {
                            wifiAdmin.disconnectWifi();
                            wifiAdmin.reconnect();
                            wasConnected = false;
                        }
                    }


                }
            } else if (TextUtils.equals(intent.getAction(), WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // Reads the current connection info from the system WifiManager instead of from
                // the intent, and maps the supplicant state to a log message.
                WifiManager wifiManager = (WifiManager) CameraWifiManager.this.context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info == null)
                    return;
                SupplicantState supState = info.getSupplicantState();
                String stateString;
                if (supState == SupplicantState.ASSOCIATED) {
                    stateString = "关联AP完成";
                } else if (supState.toString().equals("AUTHENTICATING")) {
                    stateString = "正在验证";
                } else if (supState == SupplicantState.ASSOCIATING) {
                    stateString = "正在关联AP...";
                } else if (supState == SupplicantState.COMPLETED) {
                    stateString = "认证完成: ";
                    int sdkInt = Build.VERSION.SDK_INT;

                } else if (supState == SupplicantState.DISCONNECTED) {
                    stateString = "已断开";
                    int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                } else if (supState == SupplicantState.DORMANT) {
                    stateString = "暂停活动";
                } else if (supState == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    stateString = "四路握手中...";
                } else if (supState == SupplicantState.GROUP_HANDSHAKE) {
                    stateString = "GROUP_HANDSHAKE";
                } else if (supState == SupplicantState.INACTIVE) {
                    stateString = "休眠中...";
                } else if (supState == SupplicantState.INVALID) {
                    stateString = "无效";
                } else if (supState == SupplicantState.SCANNING) {
                    stateString = "扫描中...";
                } else if (supState == SupplicantState.UNINITIALIZED) {
                    stateString = "未初始化";
                } else {
                    stateString = supState + "";
                }
                Logger.debug(TAG, "" + stateString);
            }
        }
    };

    /**
     * NONE means idle, CAMERA marks an active connectToCamera attempt, DISCONNECT is set by
     * disconnectCameraWifi, and WIFIOPEN marks an openWifi request.
     */
    private static final int CONNECT_STATE_NONE = 0, CONNECT_STATE_CAMERA = 1, CONNECT_STATE_DISCONNECT = 2, CONNECT_STATE_WIFIOPEN = 3;

}
