/*
 * Keeps the one CameraBean that describes the bound camera and reconciles it with the server.
 * syncWithServer fetches the server's camera record and compares its update time with the local
 * bind time. A newer server record overwrites or clears the local state, a newer local record is
 * pushed back through syncBindToServer, and equal times change nothing. Binding is judged only by
 * a non-empty token, so clearing the token is what unbinds locally. Static helpers decide from the
 * BLE name or the firmware version string whether the camera is the international model.
 */
package com.syvolin.mirrorlesscamera.common;

import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.bean.CameraBean;
import com.syvolin.mirrorlesscamera.bean.CameraServerBean;
import com.syvolin.mirrorlesscamera.http.callback.ApiCallback;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.util.Logger;

/**
 * Manager of current mirrorless camera
 */
public class CameraManager {
    private static CameraManager instance;

    /**
     * Creates the single instance lazily; the method is synchronized so two concurrent first calls
     * cannot build two managers.
     */
    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }

        return instance;
    }

    /**
     * The only CameraBean used here, created once in the constructor and changed in place, so
     * every caller of getCameraBean or getCamera shares the same object.
     */
    private CameraBean cameraBean;

    private CameraManager() {
        cameraBean = new CameraBean();
    }

    public CameraBean getCameraBean() {
        return cameraBean;
    }

    /**
     * Returns the same object as getCameraBean.
     */
    public CameraBean getCamera() {
        return cameraBean;
    }

    /**
     * A null or empty token both count as unbound.
     */
    public boolean isBound() {
        return !TextUtils.isEmpty(cameraBean.getToken());
    }

    /**
     * Unlike clearLocalBinding, this also clears the bind time, so a later syncWithServer compares
     * the server time against that cleared value rather than against an earlier bind.
     */
    public void clearCameraInfo() {
        cameraBean.setToken("");
        cameraBean.setMac("");
        cameraBean.clearBindTime();
        cameraBean.setBleName("");
    }

    /**
     * A non-empty BLE name decides on its own and the firmware version is then ignored; the
     * version string decides only when there is no BLE name.
     */
    public static boolean isInternational(String bleName, String fwVersion) {
        if (TextUtils.isEmpty(bleName)) {
            return isIntVersion(fwVersion);
        } else {
            return isIntModel(bleName);
        }
    }

    /**
     * Returns true only for the exact name "M1INT"; "M1CN", "M1", any other name, null and empty
     * all give false.
     */
    public static boolean isIntModel(String bleName) {
        return !TextUtils.isEmpty(bleName) && !TextUtils.equals(bleName, "M1CN")
                && !TextUtils.equals(bleName, "M1")
                && TextUtils.equals(bleName, "M1INT");
    }

    /**
     * The checks run in order, so "cn" wins over "int" and a version containing both is not
     * international. Without either marker, a version counts as international only on the Google
     * channel, in a non-Chinese environment, and when it contains "1.0.6". Null or empty gives
     * false.
     */
    public static boolean isIntVersion(String fwVersion) {
        if (!TextUtils.isEmpty(fwVersion)) {
            if (fwVersion.contains("cn")) {
                return false;
            } else if (fwVersion.contains("int")) {
                return true;
            } else {
                return AppEnvironment.isGoogleChannel() && fwVersion.contains("1.0.6") && !AppEnvironment.isChinese();
            }
        }

        return false;
    }

    /**
     * Maps true to "M1INT", the one name isIntModel accepts, and false to "M1CN".
     */
    public static String getModelName(boolean isInt) {
        return isInt?"M1INT":"M1CN";
    }

    /**
     * Completion hook for syncWithServer; each outcome handled in this class reports through one
     * of these two methods, and a null callback is allowed everywhere.
     */
    public interface Callback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Pushes local state to the server when the local record is newer. A non-empty token binds
     * with the full camera record, and an empty token unbinds for the current user. Any code error
     * or exception becomes onFailure.
     */
    private void syncBindToServer(Callback callback) {
        final ServerHttpApi serverHttpApi = ServerHttpApi.getInstance();

        if (!TextUtils.isEmpty(cameraBean.getToken())) {
            Logger.debug("CameraManager", "bind sync to server...; upload Time:"+System.currentTimeMillis());
            // Sends the raw firmware and lens version getters, whereas uploadCameraInfo sends
            // their display forms.
            serverHttpApi.bindCamera(AppState.currentUser.userId, cameraBean.getRefId(), cameraBean.getMac(),
                    cameraBean.getToken(), cameraBean.getName(),
                    cameraBean.getWifiSsid(), cameraBean.getWifiPwd(),
                    cameraBean.getFirmwareVersion(), cameraBean.getLensVersion(), new ApiCallback() {
                        @Override
                        public void onSuccess(String message) {
                            // On success the bind time is stamped from the device clock, and it
                            // becomes the local side of the next comparison in syncWithServer.
                            CameraManager.getInstance().getCameraBean().setBindTime(System.currentTimeMillis());
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onCodeError(int errCode, String msg) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onException(Exception ex) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
        } else {
            Logger.debug("CameraManager", "unbind sync to server...");
            // A successful unbind leaves the bind time untouched.
            serverHttpApi.unbindCamera(AppState.currentUser.userId, new ApiCallback() {
                @Override
                public void onSuccess(String message) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onCodeError(int errCode, String msg) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onException(Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Uploads the current record only when both a token and a Wi-Fi SSID are present. It passes
     * null as the user id, only logs the outcome, and never changes the bind time.
     */
    public void uploadCameraInfo() {
        final ServerHttpApi serverHttpApi = ServerHttpApi.getInstance();
        if (!TextUtils.isEmpty(cameraBean.getToken()) && !TextUtils.isEmpty(cameraBean.getWifiSsid())) {
            Logger.debug("CameraManager", "upload camera info to Server...");
            serverHttpApi.bindCamera(null, cameraBean.getRefId(), cameraBean.getMac(),
                    cameraBean.getToken(), cameraBean.getName(),
                    cameraBean.getWifiSsid(), cameraBean.getWifiPwd(),
                    cameraBean.getFirmwareVersion4Display(), cameraBean.getLensVersion4Display(),
                    new ApiCallback() {
                        @Override
                        public void onSuccess(String message) {
                            Logger.info("CameraManager", "upload camera info to Server onSuccess");
                        }

                        @Override
                        public void onCodeError(int errCode, String msg) {
                            Logger.info("CameraManager", "upload camera info to Server onFailure:" + msg);

                        }

                        @Override
                        public void onException(Exception ex) {
                            Logger.info("CameraManager", "upload camera info to Server onError");
                        }
                    });
        }
    }

    public void syncWithServer(Callback callback) {
        // Without a logged-in user the callback fails at once and no request is made.
        if (AppState.currentUser == null) {
            if (callback != null) {
                callback.onFailure();
            }

            return;
        }

        Logger.debug("CameraManager", "Begin sync with server...");

        final ServerHttpApi serverHttpApi = ServerHttpApi.getInstance();

        serverHttpApi.listCameras(AppState.currentUser.userId, new ResultCallback<CameraServerBean>() {
            @Override
            public void onSuccess(CameraServerBean result) {
                // A null result counts as server time 0, so any positive local bind time takes the
                // push branch. Example: server 1500 and local 1000 adopt the server record; server
                // 1000 and local 1500 push local state; equal times do nothing.
                long serverTime = result==null ? 0 : result.updatedTime;
                long lastBindTime = cameraBean.getBindTime();

                Logger.debug("CameraManager", "getCameras, serverTime:"+serverTime+"LastBindTime:"+lastBindTime);

                if (serverTime > lastBindTime) {
                    // Copying the server time first makes both times equal, so the next sync does
                    // nothing unless one side changes.
                    cameraBean.setBindTime(serverTime);

                    // An empty server token means the server holds no binding, so the local
                    // binding is cleared and the BLE connection is dropped.
                    if (TextUtils.isEmpty(result.token)) {
                        Logger.debug("CameraManager", "unbind camera...");
                        clearLocalBinding();
                        BleCameraManager.getInstance().disconnect();
                    } else {
                        Logger.debug("CameraManager", "update local from server...");
                        cameraBean.setToken(result.token);
                        cameraBean.setMac(result.bleMac);
                        // Both the BLE name and the Wi-Fi SSID are taken from the server's
                        // ssidName.
                        cameraBean.setBleName(result.ssidName);

                        cameraBean.setName(result.name);
                        cameraBean.setRefId(result.refId);

                        cameraBean.setWifiSsid(result.ssidName);
                        cameraBean.setWifiPwd(result.ssidPwd);
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else if (serverTime < lastBindTime) {
                    syncBindToServer(callback);
                } else {
                    Logger.debug("CameraManager", "do nothing...");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(Exception ex) {
                ex.printStackTrace();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Clears only the identifying fields and keeps the bind time just copied from the server,
     * unlike clearCameraInfo.
     */
    private void clearLocalBinding() {
        cameraBean.setMac("");
        cameraBean.setBleName("");
        cameraBean.setToken("");
    }
}
