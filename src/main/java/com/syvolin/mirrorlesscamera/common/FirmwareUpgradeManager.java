/*
 * Checks a server for newer camera firmware, keeps the newest entry as JSON in preferences,
 * downloads the binary to the app download directory, and shows update dialogs. It is a lazy
 * singleton, and init must run before any check or dialog because those use the stored context.
 * The in-memory currentFirmware is reloaded from preferences after each write, so the two stay in
 * step. A three-value state field stops two downloads from running at once. Results reach one
 * optional listener as numeric codes: 0 for success, 100 when a download is already running, and
 * 101 for failure.
 */
package com.syvolin.mirrorlesscamera.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.FirmwareUpdateActivity;
import com.syvolin.mirrorlesscamera.bean.FirmwareBean;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.fragment.SimpleDialogFragment;
import com.syvolin.mirrorlesscamera.fragment.SimpleDialogListener;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.io.File;
import java.io.IOException;

public class FirmwareUpgradeManager {

    private static final String TAG = "FirmwareUpgradeManager";
    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * Null when nothing is saved, when the saved text does not parse, or after clearSavedFirmware;
     * otherwise it is the parsed "SAVED_FIRMWARE_INFO" preference.
     */
    private FirmwareBean currentFirmware;
    /**
     * Replaced on every init call. It supplies the HTTP API in checkFirmwareUpdate and the dialog
     * strings, so it must be set before those run.
     */
    private Context context;

    /**
     * The id returned by addTask. Download callbacks compare against it, so events for other tasks
     * on the shared downloader are ignored.
     */
    private int downloadTaskId;//下载任务 id
    private com.lorlelia.majid.core.DownloadManagerPro downloader;

    /**
     * Set when a download starts. On completion its localPath is filled in and it is saved as the
     * current firmware.
     */
    private FirmwareBean downloadingFirmware;//下载中的固件信息
    private FirmwareDownloadListener listener;

    /**
     * INIT before any work and after a cancel, PROGRESS only while downloadFirmware's task runs,
     * and DONE once a check or download has ended.
     */
    private enum DownloadState {
        INIT, PROGRESS, DONE
    }

    private DownloadState state;

    private static FirmwareUpgradeManager instance;

    /**
     * The downloader is taken from the shared DownloadManager once, and every firmware task goes
     * through that instance.
     */
    private FirmwareUpgradeManager() {
        state = DownloadState.INIT;
        downloader = DownloadManager.getInstance().getDownloader();
    }

    public static synchronized FirmwareUpgradeManager getInstance() {
        if (instance == null) {
            instance = new FirmwareUpgradeManager();
        }
        return instance;
    }

    /**
     * 初始化上下文
     */
    public void init(Context context) {
        // Reloads currentFirmware from preferences each time, so a later init call picks up
        // whatever was last saved.
        this.context = context;
        currentFirmware = loadSavedFirmware();
    }

    public void setListener(FirmwareDownloadListener listener) {
        // Only one listener is held; a new call replaces the previous one.
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    /**
     * 查询并自动下载固件
     *
     * @param isAutoCheck 是否自动下载固件
     */
    public void checkFirmwareUpdate(final boolean isAutoCheck) {
        // A manual check (isAutoCheck false) removes the running task, detaches the callback and
        // resets to INIT before querying again. An automatic check instead reports 100 and returns
        // without any request.
        if (state == DownloadState.PROGRESS) {
            if (!isAutoCheck) {
                // A task id of 0 is treated here as no task to delete.
                if (downloader != null && downloadTaskId != 0) {
                    downloader.delete(downloadTaskId, true);
                }
                DownloadManager.getInstance().removeListener(downloadCallback);
                state = DownloadState.INIT;
            } else {
                if (listener != null) {
                    listener.onCheckResult(100, null);
                }
                return;
            }
        }

        new ServerHttpApi(context).getCameraFirmwareDownload(null, null, new ResultCallback<FirmwareBean>() {
            @Override
            public void onSuccess(FirmwareBean firmwareBean) {
                // A null body means the server offers nothing. The state becomes DONE and the
                // listener gets 0 with a null firmware.
                if (firmwareBean == null) {
                    state = DownloadState.DONE;
                    Logger.info(TAG, "No need to download firmware");
                    if (listener != null) {
                        listener.onCheckResult(0, null);
                    }
                    return;
                }
                // 判断服务器返回版本号是否高于本地或当前版本
                FirmwareBean current = currentFirmware;
                // The server entry is taken when nothing is saved, when the saved entry has no
                // downloaded file yet, or when the server code is newer. Example: saved 1.2 with a
                // localPath and server 1.3 takes this branch; server 1.2 falls to the else branch.
                if (current == null ||
                        TextUtils.isEmpty(current.localPath) ||
                        CommonUtil.isVersionNewer(firmwareBean.firmwareCode, current.firmwareCode)) {
                    // The server bean is written as it is and then read back, so
                    // getCurrentFirmware shows the new version before any file is downloaded.
                    PreferenceHelper.getInstance().putString("SAVED_FIRMWARE_INFO", new Gson().toJson(firmwareBean));
                    currentFirmware = loadSavedFirmware();

                    // Deletes the firmware.bin left by an earlier download so it is not kept next
                    // to the new record.
                    if (FirmwareUpgradeManager.this.isFirmwareFileExists("firmware.bin")) {
                        // 如果目录中有此版本的固件文件, 删除该固件文件
                        FirmwareUpgradeManager.this.deleteFirmwareFile("firmware.bin");
                    }
                    if (listener != null) {
                        listener.onCheckResult(0, firmwareBean);
                    }
                    // 有最新的下载固件，为触发自动更新步骤，开始下载固件文件
                    if (isAutoCheck) {
                        Logger.info(TAG, "Start downloading firmware, version=" + firmwareBean.firmwareCode);
                        FirmwareUpgradeManager.this.downloadFirmware(firmwareBean, true);
                    }
                } else {
                    // Reached when a downloaded copy exists and the server version is not newer.
                    state = DownloadState.DONE;
                    // 服务器返回版本号不高于本地已下载的版本号
                    Logger.info(TAG, "No need to download firmware");
                    if (listener != null) {
                        listener.onCheckResult(0, null);
                    }
                }
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                Logger.info(TAG, "errCode:" + errCode + " msg:" + msg);
                state = DownloadState.DONE;
                if (listener != null) {
                    listener.onCheckResult(101, null);
                }
                // Every error code reports 101, but only 20200 also wipes the saved record and
                // firmware.bin.
                if (errCode == 20200) {
                    clearSavedFirmware();
                }
            }

            @Override
            public void onException(Exception exception) {
                exception.printStackTrace();
                state = DownloadState.DONE;
                if (listener != null) {
                    listener.onCheckResult(101, null);
                }
            }
        });
    }

    /**
     * An empty stored string makes Gson return null, and malformed JSON is caught, so both cases
     * give null.
     */
    private FirmwareBean loadSavedFirmware() {
        FirmwareBean savedFirmware = null;
        String savedInfo = PreferenceHelper.getInstance().getString("SAVED_FIRMWARE_INFO", "");
        try {
            savedFirmware = new Gson().fromJson(savedInfo, FirmwareBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return savedFirmware;
    }

    public FirmwareBean getCurrentFirmware() {
        return currentFirmware;
    }

    public void clearSavedFirmware() {
        currentFirmware = null;
        // Writing an empty string makes the next loadSavedFirmware return null, which matches the
        // null set just above.
        PreferenceHelper.getInstance().putString("SAVED_FIRMWARE_INFO", "");
        // 删除本地固件文件
        FileUtils.deleteRecursively(new File(AppEnvironment.downloadDir, "firmware.bin").getAbsolutePath());
    }

    /**
     * 本地固件版本高于指定版本时返回本地固件版本号，否则返回 null
     */
    public String getMatchingFirmwareCode(String currentVersion) {
        // Gives the saved code only when it is strictly newer than currentVersion. Example: saved
        // "2.1" with camera "2.0" gives "2.1"; an equal version, an empty currentVersion or
        // nothing saved gives null.
        if (currentFirmware != null && !TextUtils.isEmpty(currentVersion)
                && CommonUtil.isVersionNewer(currentFirmware.firmwareCode, currentVersion)) {
            // 有更新
            return currentFirmware.firmwareCode;
        }
        return null;
    }

    public boolean isFirmwareUpdateAvailable() {
        String cameraVersion = CameraManager.getInstance().getCameraBean().getFirmwareVersion();
        String savedVersion = "";
        // False when the camera reports no version, the camera is not bound, or no server check
        // has filled currentFirmware.
        if (TextUtils.isEmpty(cameraVersion) || !CameraManager.getInstance().isBound() || currentFirmware == null) {
            return false;
        } else {
            savedVersion = currentFirmware.firmwareCode;
        }
        return CommonUtil.isVersionNewer(savedVersion, cameraVersion);
    }

    /**
     * Calls exactly one of the callback methods, unless callback is null. onNoUpdate covers the
     * unbound, unchecked, unknown-version and not-newer cases, and onUpdateAvailable is followed
     * by the dialog.
     */
    public void showUpdateDialog(final FragmentActivity activity, final boolean requestForResult, FirmwareUpdateCallback callback, final String eventLabel) {
        if (!CameraManager.getInstance().isBound()) {
            if (callback != null) {
                callback.onNoUpdate();
            }
            return;
        }

        // 获取当前固件版本
        String firmwareVersion = CameraManager.getInstance().getCameraBean().getFirmwareVersion();

        // 获取最新固件版本
        FirmwareBean latestFirmware = currentFirmware;

        // Without a prior server check there is nothing to compare, so this is reported as no
        // update.
        if (latestFirmware == null) {
            Logger.warn(TAG, "Return if server version is not checked");
            if (callback != null) {
                callback.onNoUpdate();
            }
            return;
        }

        if (TextUtils.isEmpty(firmwareVersion) || latestFirmware == null) {
            if (callback != null) {
                callback.onNoUpdate();
            }
        } else if (TextUtils.isEmpty(getMatchingFirmwareCode(firmwareVersion))) {
            if (callback != null) {
                callback.onNoUpdate();
            }
        } else {
            if (callback != null) {
                callback.onUpdateAvailable();
            }
            // The statistics event is counted under the caller's label each time the dialog is
            // offered.
            StatisticHelper.trackCountEvent("category_firmware", eventLabel);

            SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance();
            dialogFragment.setTitle(context.getString(R.string.firmware_update_title))
                    .setSubtitle(context.getString(R.string.update_new_version_detected) + latestFirmware.firmwareCode)
                    .setContent(latestFirmware.firmwareMemo)
                    .setCancelText(context.getString(R.string.update_update_later))
                    .setConfirmText(context.getString(R.string.update_update_now))
                    .setButtonListener(new SimpleDialogListener() {
                        @Override
                        public void onDialogShown(SimpleDialogFragment dialogFragment) {
                        }

                        @Override
                        public void onDialogDismissed(SimpleDialogFragment dialogFragment) {
                            if (requestForResult) {
                                activity.startActivityForResult(new Intent(activity, FirmwareUpdateActivity.class), 1);
                            } else {
                                ActivityNavigator.launch(activity, FirmwareUpdateActivity.class);
                            }

                        }
                    }).showDialog(activity.getSupportFragmentManager());
        }
    }

    /**
     * False when the camera reports no version; otherwise the answer comes from the 2.0 check in
     * CommonUtil.
     */
    public boolean isFirmwareVersionValid() {
        String firmwareVersion = CameraManager.getInstance().getCameraBean().getFirmwareVersion();
        if (TextUtils.isEmpty(firmwareVersion)) {
            Logger.warn(TAG, "should not reach this statement...");
            return false;
        }
        return CommonUtil.isVersionAtLeast2_0(firmwareVersion);
    }

    /**
     * 检查当前相机固件版本号，就决定是否需要跳转到固件升级页面进行微单升级
     *
     * @return true - 允许跳转直播页面，false - 不允许跳转直播页面
     */
    public boolean checkFirmwareVersion(FragmentActivity activity) {
        // Returns true only for a known version that passes the 2.0 check. An older version opens
        // the upgrade prompt and returns false, and an empty version returns false without a
        // prompt.
        String firmwareVersion = CameraManager.getInstance().getCameraBean().getFirmwareVersion();
        if (TextUtils.isEmpty(firmwareVersion)) {
            Logger.warn(TAG, "should not reach this statement...");
            return false;
        }
        if (CommonUtil.isVersionAtLeast2_0(firmwareVersion)) {
            return true;
        } else {
            showLiveviewUpdateDialog(activity);
            return false;
        }
    }

    /**
     * Once the prompt is dismissed, a loading dialog is shown. If the phone is on the camera's
     * Wi-Fi, the connection is switched to the internet before the server query; otherwise the
     * query runs at once.
     */
    public void showLiveviewUpdateDialog(final FragmentActivity activity) {
        SimpleDialogFragment.newInstance().setTitle(context.getString(R.string.firmware_update_title))
                .setContent(context.getString(R.string.firmware_update_liveview))
                .setCancelText(context.getString(R.string.update_update_later))
                .setConfirmText(context.getString(R.string.update_update_now))
                .setButtonListener(new SimpleDialogListener() {
                    @Override
                    public void onDialogShown(SimpleDialogFragment dialogFragment) {
                    }

                    @Override
                    public void onDialogDismissed(SimpleDialogFragment dialogFragment) {
                        final LoadingDialog dialog = LoadingDialog.newInstance(activity.getString(R.string.update_get_status), true);
                        dialog.showDialog(activity.getSupportFragmentManager());
                        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                            CameraWifiManager.getInstance().switchToInternet(new CameraWifiManager.SwitchCallback() {
                                @Override
                                public void onSuccess() {
                                    fetchAndCheckUpdate(activity, dialog);
                                }

                                @Override
                                public void onFailure() {
                                    ToastUtil.postShort(R.string.liveview_check_update_fail);
                                    dialog.dismissDialog(activity.getSupportFragmentManager());
                                }
                            });
                        } else {
                            fetchAndCheckUpdate(activity, dialog);
                        }
                    }
                }).showDialog(activity.getSupportFragmentManager());
    }

    /**
     * Unlike checkFirmwareUpdate, this path never changes the download state or files. It saves
     * the server entry only when nothing is saved or the server code is newer, then opens the
     * update screen if the saved firmware is newer than the camera's. Every other outcome shows
     * the same failure toast.
     */
    private void fetchAndCheckUpdate(final FragmentActivity activity, final LoadingDialog dialog) {
        ServerHttpApi.getInstance().getCameraFirmwareDownload(null, null, new ResultCallback<FirmwareBean>() {
            @Override
            public void onSuccess(FirmwareBean firmwareBean) {
                if (firmwareBean == null) {
                    dialog.dismiss();
                    ToastUtil.postShort(R.string.liveview_check_update_fail);
                    return;
                }
                // 判断服务器返回版本号是否高于本地或当前版本
                if (currentFirmware == null || CommonUtil.isVersionNewer(firmwareBean.firmwareCode, currentFirmware.firmwareCode)) {
                    PreferenceHelper.getInstance().putString("SAVED_FIRMWARE_INFO", new Gson().toJson(firmwareBean));
                    currentFirmware = loadSavedFirmware();
                }

                String versionCode = CameraManager.getInstance().getCameraBean().getFirmwareVersion();
                String matchedVersionCode = getMatchingFirmwareCode(versionCode);
                if (!TextUtils.isEmpty(matchedVersionCode)) {
                    // Navigation happens only while the loading dialog is still showing; if it is
                    // already gone, nothing further happens.
                    if (dialog.isVisible()) {
                        dialog.dismiss();
                        ActivityNavigator.launch(activity, FirmwareUpdateActivity.class);
                    }
                } else {
                    dialog.dismiss();
                    ToastUtil.postShort(R.string.liveview_check_update_fail);
                }
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                dialog.dismiss();
                ToastUtil.postShort(R.string.liveview_check_update_fail);
            }

            @Override
            public void onException(Exception e) {
                dialog.dismiss();
                ToastUtil.postShort(R.string.liveview_check_update_fail);
            }
        });
    }

    public void startDownload(FirmwareBean firmware) {
        // A running download is cancelled first, so downloadFirmware's PROGRESS guard does not
        // reject the new request.
        if (state == DownloadState.PROGRESS) {
            cancelDownload();
            state = DownloadState.INIT;
        }
        downloadFirmware(firmware, false);
    }

    public void cancelDownload() {
        int taskId = downloadTaskId;
        // Pauses and then deletes the task. A negative id skips both calls, but the callback is
        // still detached and the state reset.
        if (taskId >= 0) {
            downloader.pauseDownload(taskId);
            downloader.delete(taskId, true);
        }

        DownloadManager.getInstance().removeListener(downloadCallback);
        state = DownloadState.INIT;
    }

    public interface FirmwareUpdateCallback {
        void onUpdateAvailable();

        void onNoUpdate();
    }

    /**
     * The statistics event is counted even when the call is rejected because a download is already
     * running. That rejection reports 100 through onStatusChanged.
     */
    private void downloadFirmware(FirmwareBean firmware, boolean isAuto) {
        StatisticHelper.trackCountEventWithParameter("category_firmware", "StartDownloadFirmware", "Version", firmware.firmwareCode);
        if (state == DownloadState.PROGRESS) {
            if (listener != null) {
                listener.onStatusChanged(100);
            }
            return;
        }
        downloadingFirmware = firmware;
        state = DownloadState.PROGRESS;

        // The callback is registered before the task is added and started.
        DownloadManager.getInstance().addListener(downloadCallback);
        // The file is saved as tmp_firmware and renamed on completion, so a partial download never
        // carries the firmware.bin name.
        downloadTaskId = downloader.addTask("tmp_firmware", downloadingFirmware.firmwareUrl, 1,
                AppEnvironment.downloadDir, true, true);
        try {
            downloader.startDownload(downloadTaskId);
        } catch (IOException e) {
            e.printStackTrace();
            DownloadManager.getInstance().removeListener(downloadCallback);
            state = DownloadState.DONE;
            if (listener != null) {
                listener.onStatusChanged(101);
            }
        }
    }

    /**
     * Every handler acts only when the event id matches downloadTaskId; the empty handlers ignore
     * their events.
     */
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
            // On completion the temp file becomes firmware.bin, its path is stored in the saved
            // record, currentFirmware is reloaded and 0 is reported. If the temp file is missing,
            // none of that happens and no status is sent, but the state still becomes DONE.
            if (downloadTaskId == id) {
                DownloadManager.getInstance().removeListener(this);
                String savedPath = AppEnvironment.downloadDir + "/tmp_firmware";
                String destPath = AppEnvironment.downloadDir + "/firmware.bin";
                if (com.syvolin.mirrorlesscamera.util.FileUtils.isFile(savedPath)) {
                    com.syvolin.mirrorlesscamera.util.FileUtils.moveFile(savedPath, destPath);
                    downloadingFirmware.localPath = destPath;
                    PreferenceHelper.getInstance().putString("SAVED_FIRMWARE_INFO", new Gson().toJson(downloadingFirmware));
                    currentFirmware = FirmwareUpgradeManager.this.loadSavedFirmware();
                    if (listener != null) {
                        listener.onStatusChanged(0);
                    }
                }
                state = DownloadState.DONE;
            }
        }

        @Override
        public void connectionLost(int id) {
            // A lost connection reports 101, detaches the callback and ends in DONE. The saved
            // record is left as it was.
            if (downloadTaskId == id) {
                if (listener != null) {
                    listener.onStatusChanged(101);
                }
                DownloadManager.getInstance().removeListener(this);
                state = DownloadState.DONE;
            }
        }
    };

    private boolean isFirmwareFileExists(String name) {
        // Both file helpers resolve name inside AppEnvironment.downloadDir.
        String path = AppEnvironment.downloadDir + "/" + name;
        File file = new File(path);
        return file.exists();
    }

    private boolean deleteFirmwareFile(String name) {
        String path = AppEnvironment.downloadDir + "/" + name;
        File file = new File(path);
        return file.delete();
    }

    // 固件更新下载状态监听器
    public interface FirmwareDownloadListener {
        /**
         * 0 means the download finished and was saved, 100 means a download is already running,
         * and 101 means it failed to start or lost its connection.
         */
        void onStatusChanged(int status);

        /**
         * 固件检查结果
         *
         * @param errCode  - 错误码
         * @param firmware - 检查后的固件信息
         */
        void onCheckResult(int errCode, FirmwareBean firmware);

        /**
         * The values are byte counts, passed from the downloader's downloadedLength and
         * totalLength.
         */
        void onProgress(long progress, long total);
    }
}
