/*
 * Checks whether the attached lens has an expected type and downloads a lens firmware file. The
 * type check runs one of two ways: through camera notifications handled by bleCheckCallback when
 * isWifiConnection is true, or through an HTTP camera status request otherwise. A single state
 * field covers both the notification check and the download, and resetState returns it to INIT and
 * detaches the notification listener. One optional listener receives status codes for checks, and
 * onResult codes plus byte progress for downloads. Results for both check paths come from the lens
 * type and version held on the shared camera bean.
 */
package com.syvolin.mirrorlesscamera.common;

import android.content.Context;
import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LensUpdateManager {

    /**
     * Set by checkLensUpdate, compared against the camera's reported type, and cleared by
     * resetState.
     */
    private String lensType;

    private int downloadTaskId;//下载任务 id
    /**
     * Fetched lazily in downloadLensFile together with registering downloadCallback, and set to
     * null after completion, connection loss, a failed start or a cancel. A non-null value
     * therefore means the callback is registered.
     */
    private com.lorlelia.majid.core.DownloadManagerPro downloader;

    private LensUpdateListener listener;

    private enum LensUpdateState {
        INIT, BLECHECKING, PROGRESS, DONE
    }

    private LensUpdateState state;

    private static LensUpdateManager instance;

    private LensUpdateManager() {
        state = LensUpdateState.INIT;
    }

    public static synchronized LensUpdateManager getInstance() {
        if (instance == null) {
            instance = new LensUpdateManager();
        }
        return instance;
    }

    /**
     * Only the first non-null call to init sets it; later calls are ignored.
     */
    private Context context;

    /**
     * 初始化上下文
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    public void setListener(LensUpdateListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    /**
     * onResult reports download outcomes: 0 completed, 100 already downloading, 101 failed to
     * start, and 104 connection lost.
     */
    public interface LensUpdateListener {
        // 0 成功，100 正在下载，101 错误，102 镜头型号不匹配，103 镜头不存在
        void onStatusChanged(int status);

        void onProgress(long progress, long total);// 固件下载进度监听器

        void onResult(int result);
    }

    // 检查镜头型号时接收相机指令结果的回调
    private BleCameraManager.CameraEventListener bleCheckCallback = new BleCameraManager.CameraEventListener() {
        @Override
        public void onRefreshResult() {
        }

        @Override
        public void onCameraStatus(String s) {
            switch (s) {
                case "3":
                case "9":
                case "8":
                case "7":
                    resetState();
                    if (listener != null) {
                        listener.onStatusChanged(101);
                    }
                    break;
            }
        }

        @Override
        public void onOperationSuccess(int state) {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onOperationError(int errCode, int cmdType) {
            resetState();
            if (listener != null) {
                listener.onStatusChanged(101);
            }
        }

        @Override
        public void onLensInfo(String s) {
            // Only the value "3" settles the check; other values leave the state at BLECHECKING.
            // The check then gives 103 if the type or version is empty, 0 for a type match and 102
            // for a mismatch, and resets even when no listener is set.
            switch (s) {
                case "3":
                    if (listener != null) {
                        if (TextUtils.isEmpty(CameraManager.getInstance().getCameraBean().getLensType()) ||
                                TextUtils.isEmpty(CameraManager.getInstance().getCameraBean().getLensVersion())) {
                            listener.onStatusChanged(103);
                        } else if (TextUtils.equals(CameraManager.getInstance().getCameraBean().getLensType(), lensType)) {
                            listener.onStatusChanged(0);
                        } else {
                            listener.onStatusChanged(102);
                        }
                    }
                    resetState();
                    break;
            }
        }
    };

    // 下载监听器
    private com.lorlelia.majid.report.listener.DownloadManagerListener downloadCallback = new com.lorlelia.majid.report.listener.DownloadManagerListener() {
        @Override
        public void OnDownloadStarted(int id) {

        }

        @Override
        public void OnDownloadPaused(int id) {

        }

        @Override
        public void onDownloadProcess(int id, double percent, long downloadedLength, long totalLength) {
            if (downloadTaskId == id && listener != null) {
                listener.onProgress(downloadedLength, totalLength);
            }
        }

        @Override
        public void OnDownloadFinished(int id) {

        }

        @Override
        public void OnDownloadRebuildStart(int id) {

        }

        @Override
        public void OnDownloadRebuildFinished(int id) {

        }

        @Override
        public void OnDownloadCompleted(int id) {
            // Nulling the downloader makes the next download fetch it again and re-register this
            // callback.
            if (downloadTaskId == id) {
                if (listener != null) {
                    listener.onResult(0);
                }
                DownloadManager.getInstance().removeListener(downloadCallback);
                downloader = null;
                state = LensUpdateState.DONE;
            }
        }

        @Override
        public void connectionLost(int id) {
            if (downloadTaskId == id) {
                if (listener != null) {
                    listener.onResult(104);
                }
                DownloadManager.getInstance().removeListener(downloadCallback);
                downloader = null;
                state = LensUpdateState.DONE;
            }
        }
    };

    /**
     * 获取本地缓存内容
     */
    public Map<String, String> getLensInfo() {
        // If the cache lookup throws, the empty map created above is returned instead.
        Map<String, String> localMap = new HashMap<String, String>();
        try {
            localMap = CameraDataCache.getLensFirmwareByProjectId(CameraManager.getInstance().getCameraBean().getLensType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localMap;
    }

    /**
     * 检查镜头型号
     */
    public void checkLensUpdate(String lensType, boolean isWifiConnection) {
        // The expected type is stored before either path starts, because both paths compare
        // against it when results arrive.
        this.lensType = lensType;
        if (isWifiConnection) {
            startBleCheck(bleCheckCallback);
        } else {
            checkLensTypeOnline(lensType);
        }
    }

    // 通过相机指令检查镜头型号
    private void startBleCheck(BleCameraManager.CameraEventListener callback) {
        // A second call during a notification check returns silently. Otherwise the listener is
        // attached and notifications are enabled, and the result arrives through bleCheckCallback.
        if (state == LensUpdateState.BLECHECKING) {
            return;
        }
        state = LensUpdateState.BLECHECKING;
        BleCameraManager.getInstance().addListener(callback);
        BleCameraManager.getInstance().enableInitiativeNotification();
    }

    private void checkLensTypeOnline(final String lensType) {
        // This guard looks at the download state, so a check during a download reports 100 and
        // sends no request. The online path itself never changes the state.
        if (state == LensUpdateState.PROGRESS) {
            if (listener != null) {
                listener.onStatusChanged(100);
            }
            return;
        }

        CameraHttpApi.getInstance().requestCameraStatus(new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> maps) {
                String originLensVersion = "";
                String originLensType = "";

                // Missing keys leave empty strings on the camera bean, which then give 103.
                // Example: {"lenType":"A"} with no "lenVer" reports 103.
                if (maps.containsKey("lenVer")) {
                    originLensVersion = maps.get("lenVer");
                }
                if (maps.containsKey("lenType")) {
                    originLensType = maps.get("lenType");
                }

                CameraManager.getInstance().getCameraBean().setLensVersion(originLensVersion);
                CameraManager.getInstance().getCameraBean().setLensType(originLensType);

                // 判断镜头型号是否与指定型号一致
                if (listener != null) {
                    if (TextUtils.isEmpty(CameraManager.getInstance().getCameraBean().getLensType()) ||
                            TextUtils.isEmpty(CameraManager.getInstance().getCameraBean().getLensVersion())) {
                        listener.onStatusChanged(103);
                    } else if (TextUtils.equals(CameraManager.getInstance().getCameraBean().getLensType(), lensType)) {
                        listener.onStatusChanged(0);
                    } else {
                        listener.onStatusChanged(102);
                    }
                }

            }

            @Override
            public void onCodeError(int errCode, String msg) {
                Logger.debug("LensUpdateManager", "---Check Lens Type Failure---" + msg);
                if (listener != null) {
                    listener.onStatusChanged(101);
                }
            }

            @Override
            public void onException(Exception exception) {
                Logger.debug("LensUpdateManager", "---Check Lens Type Error---");
                exception.printStackTrace();
                if (listener != null) {
                    listener.onStatusChanged(101);
                }
            }
        });
    }

    public void startLensDownload(String url) {
        // cancelDownload already resets through resetState, which also clears lensType and removes
        // the notification listener.
        if (state == LensUpdateState.PROGRESS) {
            cancelDownload();
            state = LensUpdateState.INIT;
        }
        // The old lens.bin is deleted first so the new task writes to an empty path.
        if (lensFileExists("lens.bin")) {
            this.deleteLensFile("lens.bin");
        }
        downloadLensFile(url, false);
    }

    public void cancelDownload() {
        // A task id of 0 is treated as no task. After this method the state is INIT, because
        // resetState runs last.
        if (downloader != null && downloadTaskId != 0) {
            downloader.pauseDownload(downloadTaskId);
            downloader.delete(downloadTaskId, true);
        }
        downloader = null;
        state = LensUpdateState.DONE;
        DownloadManager.getInstance().removeListener(downloadCallback);
        resetState();
    }

    public void resetState() {
        this.state = LensUpdateState.INIT;
        this.lensType = "";
        BleCameraManager.getInstance().removeListener(bleCheckCallback);
    }

    /**
     * A second call during a download reports 100 through onResult and does not add another task.
     */
    private void downloadLensFile(String url, boolean isAuto) {
        if (state == LensUpdateState.PROGRESS) {
            if (listener != null) {
                listener.onResult(100);
            }
            return;
        }
        state = LensUpdateState.PROGRESS;

        // The callback is registered only when a new downloader is fetched. Every ending path
        // nulls the downloader, so each new download registers again.
        if (downloader == null) {
            downloader = DownloadManager.getInstance().getDownloader();
            DownloadManager.getInstance().addListener(downloadCallback);
        }
        downloadTaskId = downloader.addTask("lens.bin", url, 1,
                AppEnvironment.downloadDir, true, true);
        try {
            downloader.startDownload(downloadTaskId);
        } catch (IOException e) {
            e.printStackTrace();
            DownloadManager.getInstance().removeListener(downloadCallback);
            downloader = null;
            state = LensUpdateState.DONE;
            if (listener != null) {
                listener.onResult(101);
            }
        }
    }

    private boolean lensFileExists(String name) {
        String path = AppEnvironment.downloadDir + "/" + name;
        File file = new File(path);
        return file.exists();
    }

    private boolean deleteLensFile(String name) {
        String path = AppEnvironment.downloadDir + "/" + name;
        File file = new File(path);
        return file.delete();
    }

    /**
     * 判断本地缓存的镜头固件版本是否高于当前镜头版本
     */
    public boolean isLensCompatible() {
        // True only when the camera is bound and the cached firmwareCode is newer than the lens
        // version. Example: cached "1.1" with lens "1.0" gives true; an equal version or an empty
        // value gives false.
        String currentVersion = CameraManager.getInstance().getCameraBean().getLensVersion();
        String compareVersion = getLensInfo().get("firmwareCode");
        if (TextUtils.isEmpty(compareVersion) || TextUtils.isEmpty(currentVersion) || !CameraManager.getInstance().isBound()) {
            return false;
        }
        return CommonUtil.isVersionNewer(compareVersion, currentVersion);
    }
}
