/*
 * Keeps a single instance that moves the phone's Wi-Fi onto the current camera's access point and
 * back, and reports the outcome to registered listeners. initialize must be called first: it
 * builds the WifiAdmin wrapper that every other method uses, registers a broadcast receiver, and
 * on Android 6.0 and later registers a Wi-Fi network callback. Scan results and connection events
 * from those sources drive the connect and retry loop through onWifiConnected and doConnectWifi.
 * mOperation, mRetries and mLastWifiIsCamera are shared between those threads and the main-thread
 * handler. The handler turns each result into listener callbacks and clears its whole queue each
 * time, so an armed timeout is cancelled once the attempt succeeds or fails.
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.priberex.common.util.AsyncRunner;
import com.syvolin.util.PreferenceHelper;
import com.syvolin.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class YiWifiManager {

    private static final String TAG = "YiWifiManager";

    /**
     * Delay in milliseconds (30 s) for the MSG_OPERATION_TIME_OUT message that connectCameraWifi
     * queues; if no success or error message clears it first, the camera attempt is abandoned.
     */
    private static final int TIME_OUT_PERIOD = 30 * 1000;
    /**
     * Number of extra doConnectWifi attempts onWifiConnected may make when a Wi-Fi connection
     * comes up that is not the camera.
     */
    private static final int MAX_RETRY = 5;

    /**
     * Codes passed to OnWifiEventListener.onFailure; they are separate from the MSG_ codes below
     * even though the numbers overlap.
     */
    public static final int ERR_TIME_OUT = 100; // 超时
    public static final int ERR_WIFI_OFF = 101; // wifi未打开

    /**
     * The request currently in progress; the handler notifies listeners for timeout and
     * wifi-opened only while this is not OPERATION_NONE.
     */
    private static final int OPERATION_NONE = 0; // 无操作
    private static final int OPERATION_CONNECT_CAMERA = 1; // 连接相机wifi
    private static final int OPERATION_CONNECT_INTERNET = 2; // 连接外网
    private static final int OPERATION_OPEN_WIFI = 3; // 开启wifi

    /**
     * Values of Message.what handled by mHandler.
     */
    private static final int MSG_OPERATION_TIME_OUT = 100; // 超时
    private static final int MSG_OPERATION_COMMON_ERR = 101; // 通用错误
    private static final int MSG_OPERATION_CONNECTED = 102; // wifi已经连接
    private static final int MSG_OPERATION_WIFI_OPENED = 103; // wifi是否打开
    /**
     * Called on the main thread from mHandler, from the most recently added listener back to the
     * first, so a listener that removes itself inside a callback does not make the loop skip the
     * others.
     */
    public interface OnWifiEventListener {
        void onWifiEnabled();
        void onCameraConnected();
        void onFailure(int errcode);
    }

    private WifiAdmin mWifiAdmin;
    private Context mContext;

    private int mOperation;
    private int mRetries;
    /**
     * addListener ignores a listener that is already present, so each registered listener gets
     * each event once.
     */
    private List<OnWifiEventListener> mListener = new ArrayList<>();
    /**
     * Set on every Wi-Fi connection event from isCameraConnected; the disconnect and onLost paths
     * switch to another available Wi-Fi only while this is true, then clear it so the switch
     * happens once per camera drop.
     */
    private boolean mLastWifiIsCamera;

    private static YiWifiManager ourInstance;

    /**
     * synchronized so two threads calling for the first time cannot each create an instance.
     */
    public static synchronized YiWifiManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new YiWifiManager();
        }
        return ourInstance;
    }

    private YiWifiManager() {
    }

    /**
     * Every other method reads mWifiAdmin or mContext, so this must run before them.
     */
    public void initialize(Context context) {
        mWifiAdmin = new WifiAdmin(context);
        mContext = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mContext.registerReceiver(wifiStateReceiver, filter);

        // From Android 6.0 on, connect and lost events come from this callback; the receiver's
        // CONNECTIVITY_ACTION branch ignores connect and disconnect on those versions.
        listenOnWifiChange();
    }

    public WifiAdmin getWifiAdmin() {
        return mWifiAdmin;
    }

    public void addListener(OnWifiEventListener listener) {
        if (!mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    public void removeListener(OnWifiEventListener listener) {
        mListener.remove(listener);
    }

    public void removeListener(){
        mListener.clear();
    }

    /**
     * Phone Wi-Fi state saved from outside this class; restoreWIFIState reads all three fields.
     */
    public static String DEFAULTCONNECTEDSSID = null;//连接之前手机默认连接的WIFI名称
    public static boolean ISWIFIONDEFAULT = false; //连接之前WIFI是否开启，true表示开启，false表示关闭
    public static boolean HAS_BLE_WIFI_PERMISSION = false;  //判断是否有注销蓝牙连接断开后重新恢复WIFI连接的权限

    /**蓝牙连接断开后重新恢复WIFI连接**/
    public void restoreWIFIState(){
        // Does nothing unless the permission flag is set. If Wi-Fi had been on, it is turned back
        // on and the saved network for DEFAULTCONNECTEDSSID is re-enabled. If Wi-Fi had been off,
        // it is turned off again.
        if (HAS_BLE_WIFI_PERMISSION) {
            if (ISWIFIONDEFAULT) {
                if (!mWifiAdmin.isWifiEnabled()) {
                    // Calls openWifi repeatedly and returns only after Wi-Fi reports enabled.
                    while (!mWifiAdmin.isWifiEnabled()){
                        mWifiAdmin.openWifi();
                        if (mWifiAdmin.isWifiEnabled()){
                            break;
                        }
                    }
                    WifiConfiguration configuration = mWifiAdmin.getWifiConfigure(DEFAULTCONNECTEDSSID);
                    if (null != configuration)
                        mWifiAdmin.enableNetwork(configuration);
                } else {
                    // Wi-Fi is already on, so the saved network is re-enabled only when the
                    // current SSID differs from the saved one.
                    if (!DEFAULTCONNECTEDSSID.equals(mWifiAdmin.getSSID())) {
                        WifiConfiguration configuration = mWifiAdmin.getWifiConfigure(DEFAULTCONNECTEDSSID);
                        if (null != configuration)
                            mWifiAdmin.enableNetwork(configuration);
                    }
                }
            } else {
                mWifiAdmin.closeWifi();
            }
        }
    }

    public void openWifi() {
        // Setting the operation first makes the MSG_OPERATION_WIFI_OPENED branch call
        // onWifiEnabled, which it skips while the operation is OPERATION_NONE.
        mOperation = OPERATION_OPEN_WIFI;

        if (mWifiAdmin.isWifiEnabled()) {
            mHandler.sendEmptyMessage(MSG_OPERATION_WIFI_OPENED);
        } else {
            // Runs on a separate thread because it sleeps: up to 10 openWifi calls 500 ms apart,
            // so it gives up after about 5 seconds.
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();

                    Logger.info(TAG, "Trying to open mobile wifi...");
                    for (int i = 0; i < 10; ++i) {
                        mWifiAdmin.openWifi();
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (mWifiAdmin.isWifiEnabled()) {
                            mHandler.sendEmptyMessage(MSG_OPERATION_WIFI_OPENED);
                            break;
                        }
                    }
                    // On failure, listeners receive onFailure(ERR_WIFI_OFF), because that is the
                    // code the MSG_OPERATION_COMMON_ERR branch reports.
                    if (!mWifiAdmin.isWifiEnabled()) {
                        mHandler.sendEmptyMessage(MSG_OPERATION_COMMON_ERR);
                        Logger.warn(TAG, "Open mobile wifi failed");
                    }
                }
            };
            t.start();
        }
    }

    public void closeWifi() {
        mWifiAdmin.closeWifi();
    }
    private void doConnectWifi(String ssid, String password) {
        // A saved configuration is reused unless WifiAdmin marks it as having failed
        // authentication. Otherwise it is forgotten and a new WPA configuration is built from the
        // given password.
        WifiConfiguration returnConfig = mWifiAdmin.getWifiConfigure(ssid);
        Logger.info(TAG, "Connecting WiFi:" + ssid);
        // 如果之前已经使用该SSID连接过网络
        if (null != returnConfig && !mWifiAdmin.isAuthenticateFailed(returnConfig)) {
            Logger.info(TAG, "Enable old network: " + returnConfig.networkId);
            // In WifiConfiguration a higher priority makes a saved network preferred.
            // updateNetwork stores the raised value before the network is enabled.
            returnConfig.priority = 9999;
            mWifiAdmin.getWifiManager().updateNetwork(returnConfig);
            mWifiAdmin.enableNetwork(returnConfig);
        } else {
            // 清除之前已经使用该SSID连接失败的配置信息
            mWifiAdmin.forget(returnConfig);

            // 创建新的wifi配置信息
            WifiConfiguration config = mWifiAdmin.CreateWifiInfo(ssid, password, WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
            if (config != null) {
                Logger.info(TAG, "Create new network");
                mWifiAdmin.addAndEnableNetwork(config);
            } else {
                Logger.error(TAG, "Create new network error");
            }
        }
    }

    public boolean isCameraConnected() {
        WifiInfo wifiInfo = mWifiAdmin.getWifiInfo();
        // WifiInfo.getSSID returns a UTF-8 SSID wrapped in double quotes, so a camera SSID CAM_01
        // matches "\"CAM_01\"". The supplicant must also have reached COMPLETED, so an association
        // that is still in progress counts as not connected.
        return null != wifiInfo
                && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
                && wifiInfo.getSSID().equals("\"" + CameraManager.getInstance().getCamera().getWifiSsid() + "\"");
    }

    public boolean isWifiEnabled(){
        return mWifiAdmin.isWifiEnabled();
    }

    /**
     * 当此方法被调用时如果此时无相机wifi,只需要打开相机信号之后自动进行连接
     */
    public synchronized void connectCameraWifi() {
        // 先判断是否开启了wifi
        if (!mWifiAdmin.isWifiEnabled()) {
            // With Wi-Fi off, no timeout is armed and mOperation is left unchanged; listeners get
            // onFailure(ERR_WIFI_OFF) once the handler runs.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_OPERATION_COMMON_ERR, ERR_WIFI_OFF));
        } else {
            // 开启了wifi之后在判断是否已经连接上相机
            Logger.info(TAG, "Connecting camera wifi...");
            mOperation = YiWifiManager.OPERATION_CONNECT_CAMERA;
            // The timeout is queued before any attempt. Each result branch of the handler calls
            // removeCallbacksAndMessages(null), which drops it.
            mHandler.sendEmptyMessageDelayed(MSG_OPERATION_TIME_OUT, TIME_OUT_PERIOD);

            // Each call resets the retry budget to 5, whatever earlier attempts used.
            mRetries = MAX_RETRY;
            //如果没有连接上相机
            if (!isCameraConnected()) {
                //会尝试连接
                doConnectWifi(CameraManager.getInstance().getCamera().getWifiSsid(),
                        CameraManager.getInstance().getCamera().getWifiPwd());
                //判断相机是否开启了WIFI
                if (!isCameraApOn()) {
                    // If the camera network is not in the current scan list, a scan is started.
                    // The receiver's scan-results branch then connects once the camera shows up,
                    // or scans again, until the timeout fires.
                    mWifiAdmin.startScan();
                }
            } else {
                mRetries = 0;
                mOperation = OPERATION_NONE;
                // Already on the camera, so success is reported after 2 s instead of at once. The
                // timeout queued above is still pending until the CONNECTED message clears the
                // queue.
                mHandler.sendEmptyMessageDelayed(MSG_OPERATION_CONNECTED, 2000);
            }
        }
    }


    public void disconnectCameraWifi() {
        Logger.info(TAG, "Disconnect camera wifi");
        // 把网络切换到手机默认的wifi
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Drops any queued timeout or result, so an aborted connect produces no listener
                // callback.
                mHandler.removeCallbacksAndMessages(null);

                synchronized (YiWifiManager.this) {
                    mOperation = OPERATION_CONNECT_INTERNET;
                    mRetries = 0;
                }
                // 断开wifi连接
                if (!mWifiAdmin.isCurrentWifiInternet()) {
                    mWifiAdmin.disconnect();
                }
                // Cleared before the camera configurations are forgotten, so the disconnect or
                // onLost event that follows does not call connectToEnableWifi a second time.
                mLastWifiIsCamera = false;
                mWifiAdmin.forgetAllCameraWifi();
                mWifiAdmin.connectToEnableWifi();
            }
        });
    }

    private boolean isCameraDevice(String ssid) {
        // Accepts the camera SSID bare or quoted, e.g. CAM_01 or "\"CAM_01\"".
        return ssid != null && (ssid.equals("\"" + CameraManager.getInstance().getCamera().getWifiSsid() + "\"")
                || ssid.equals(CameraManager.getInstance().getCamera().getWifiSsid()));
    }

    /**
     * 判断是否有相机的wifi信号
     */
    private boolean isCameraApOn() {
        // Looks only at the scan list WifiAdmin already holds, so it can be false until a scan
        // completes.
        return mWifiAdmin.isInWifiList(CameraManager.getInstance().getCamera().getWifiSsid());

    }

    /**
     * Called for every Wi-Fi connection: from the receiver below Android 6.0 and from onAvailable
     * from 6.0 on. synchronized with connectCameraWifi and the timeout block so mOperation and
     * mRetries change together. Example: mRetries starts at 5, and each non-camera connection
     * reissues doConnectWifi and counts down. After five of them, further events only log, and the
     * 30 s timeout ends the attempt.
     */
    private synchronized void onWifiConnected() {
        mLastWifiIsCamera = isCameraConnected();
        // 如果正在连接相机
        if (mOperation == OPERATION_CONNECT_CAMERA) {
            if (isCameraConnected()) {
                // 连接成功，通知
                Logger.info(TAG, "Camera Wifi Connected");
                mRetries = 0;
                mOperation = OPERATION_NONE;
                // Reports success at once, unlike the 2 s delay used in connectCameraWifi when the
                // camera was already connected.
                mHandler.sendEmptyMessage(MSG_OPERATION_CONNECTED);
            } else { // 未连上相机，在剩余次数内重试
                Logger.info(TAG, "Retry to connect camera, left " + mRetries + " times");
                if (mRetries > 0) {
                    mRetries--;
                    doConnectWifi(CameraManager.getInstance().getCamera().getWifiSsid(),
                            CameraManager.getInstance().getCamera().getWifiPwd());
                }
            }

        }
    }

    //监听wifi状态
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // 判断当前操作是否为连接相机
                if (mOperation == OPERATION_CONNECT_CAMERA) {
                    //通过搜索当前wifi列表里面有没有找到相机的WIFI
                    if (isCameraApOn()) {
                        // 如果没有连接相机
                        if (!isCameraConnected()) {
                            // A reconnect here does not use up mRetries, so it can repeat on every
                            // scan in which the camera is visible but not yet connected.
                            doConnectWifi(CameraManager.getInstance().getCamera().getWifiSsid(),
                                    CameraManager.getInstance().getCamera().getWifiPwd());
                        }
                    } else {
                        //如果找不到相机的wifi则继续扫描，直到超时
                        mWifiAdmin.startScan();
                    }
                }
            }

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // 获取联网状态的NetworkInfo 对象
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Logger.info(TAG, "Connect status:" + info.getDetailedState());
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    Logger.info(TAG, "Connected ssid: " + mWifiAdmin.getSSID());
                    // Only below Android 6.0; on later versions the NetworkCallback from
                    // listenOnWifiChange calls onWifiConnected instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        onWifiConnected();
                    }
                } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // After the camera link drops, the phone is moved to an available Wi-Fi
                        // once, then the flag is cleared.
                        if (mLastWifiIsCamera) {
                            // 当之前是相机wifi，断开之后，需要强制切网络到当前可用的wifi
                            mWifiAdmin.connectToEnableWifi();

                            mLastWifiIsCamera = false;
                        }
                    }
                }
            } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // Only logs a readable form of the supplicant state; it changes no fields and
                // sends no messages.
                WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                SupplicantState supl_state = wifiInfo.getSupplicantState();
                String info = "";
                if (supl_state == SupplicantState.ASSOCIATED) {
                    info = "关联AP完成";
                } else if (supl_state.toString().equals("AUTHENTICATING")){
                    info = "正在验证";
                } else if (supl_state == SupplicantState.ASSOCIATING) {
                    info = "正在关联AP...";
                } else if (supl_state == SupplicantState.COMPLETED) {
                    info = "认证完成: ";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    }
                } else if (supl_state == SupplicantState.DISCONNECTED) {
                    info = "已断开";
                    intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                } else if (supl_state == SupplicantState.DORMANT) {
                    info = "暂停活动";
                } else if (supl_state == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    info = "四路握手中...";
                } else if (supl_state == SupplicantState.GROUP_HANDSHAKE) {
                    info = "GROUP_HANDSHAKE";
                } else if (supl_state == SupplicantState.INACTIVE) {
                    info = "休眠中...";
                } else if (supl_state == SupplicantState.INVALID) {
                    info = "无效";
                } else if (supl_state == SupplicantState.SCANNING) {
                    info = "扫描中...";
                } else if (supl_state == SupplicantState.UNINITIALIZED) {
                    info = "未初始化";
                } else {
                    info = String.valueOf(supl_state);
                }

                Logger.debug(TAG, info);
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    private void listenOnWifiChange() {
        // The request is limited to the Wi-Fi transport, so onAvailable and onLost fire only for
        // Wi-Fi networks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ConnectivityManager connection_manager =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connection_manager.registerNetworkCallback(request.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (isCameraConnected()) {
                        Logger.info(TAG, "******************bind network******************");
                        // bindProcessToNetwork routes this process's network traffic over the
                        // camera network even when the system default network is a different one.
                        connection_manager.bindProcessToNetwork(network);
                        onWifiConnected();
                    } else {
                        Logger.info(TAG, "Non-camera wifi connected");
                        onWifiConnected();
                    }
                }

                @Override
                public void onLost(Network network) {
                    Logger.info(TAG, "******************unbind network******************");
                    // Passing null removes the binding, so traffic follows the system default
                    // again. This runs on any Wi-Fi loss, camera or not.
                    connection_manager.bindProcessToNetwork(null);
                    if (mLastWifiIsCamera) {
                        mWifiAdmin.connectToEnableWifi();

                        mLastWifiIsCamera = false;
                    }
                }
            });
        }
    }

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posted
     * the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_OPERATION_TIME_OUT:
                    Logger.info(TAG, "Operation timeout");
                    //连接超时，则将WIFI移除
                    mHandler.removeCallbacksAndMessages(null);
                    synchronized (YiWifiManager.this) {
                        if (mOperation == OPERATION_CONNECT_CAMERA) {
                            mRetries = 0;
                            //清除所有的小蚁相机的WIFI
                            mWifiAdmin.forgetAllCameraWifi();
                            mWifiAdmin.connectToEnableWifi();
                        }

                        // A timeout that arrives after the operation already ended notifies no
                        // one.
                        if (mOperation != OPERATION_NONE) {
                            mOperation = OPERATION_NONE;
                            for (int i = mListener.size() - 1; i >= 0; --i) {
                                mListener.get(i).onFailure(ERR_TIME_OUT);
                            }
                        }
                    }
                    break;
                case MSG_OPERATION_COMMON_ERR:
                    mHandler.removeCallbacksAndMessages(null);

                    // Resets the operation and reports ERR_WIFI_OFF both when connectCameraWifi
                    // finds Wi-Fi off and when openWifi fails to enable it.
                    mOperation = OPERATION_NONE;
                    for (int i = mListener.size() - 1; i >= 0; --i) {
                        mListener.get(i).onFailure(ERR_WIFI_OFF);
                    }
                    break;
                case MSG_OPERATION_CONNECTED:
                    mHandler.removeCallbacksAndMessages(null);

                    mOperation = OPERATION_NONE;
                    for (int i = mListener.size() - 1; i >= 0; --i) {
                        mListener.get(i).onCameraConnected();
                    }
                    // The FIRST_BIND flag defaults to false when missing. It is set back to false
                    // only if it was true, so only the first successful connection changes it.
                    boolean isFirst = PreferenceHelper.getInstance().getBoolean("FIRST_BIND", false);
                    if (isFirst) {
                        PreferenceHelper.getInstance().putBoolean("FIRST_BIND", false);
                    }

                    break;
                case MSG_OPERATION_WIFI_OPENED:
                    mHandler.removeCallbacksAndMessages(null);
                    // Notifies only when an operation is pending; openWifi always sets one before
                    // posting this message.
                    if (mOperation != OPERATION_NONE) {
                        mOperation = OPERATION_NONE;
                        for (int i = mListener.size() - 1; i >= 0; --i) {
                            mListener.get(i).onWifiEnabled();
                        }
                    }
                    break;
            }
        }
    };
}
