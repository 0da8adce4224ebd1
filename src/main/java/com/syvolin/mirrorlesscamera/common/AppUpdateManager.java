/*
 * Two entry points send the installed versionCode to the server. checkForUpdate shows an upgrade
 * dialog for types 1 and 2 and then clears the stored update flag. checkUpdate can show a loading
 * dialog, records the flag for types 1 and 2, and shows a new-version dialog. Dismissing any of
 * these dialogs calls startDownload, which may ask for confirmation on a mobile network first;
 * downloadApk then registers the shared listener and queues the task. The listener matches events
 * by downloadId, updates the progress of notification 1101, and on completion checks the APK's
 * signature before launching the installer and ending the process.
 */
package com.syvolin.mirrorlesscamera.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.lorlelia.majid.report.listener.DownloadManagerListener;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.AppBean;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.fragment.SimpleDialogFragment;
import com.syvolin.mirrorlesscamera.fragment.SimpleDialogListener;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.util.AppInstallChecker;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Singleton that asks the server for a newer version, downloads the APK to the public download
 * directory, and starts the installer only if the APK is signed like the installed app. While
 * state is PROGRESS, new checks and downloads are ignored. DONE is set when a download completes,
 * when its connection is lost, when a download cannot be started, or when a check fails.
 */
public class AppUpdateManager {
    /**
     * Created lazily inside the synchronized getInstance.
     */
    private static AppUpdateManager instance;
    /**
     * Only downloadApk sets PROGRESS; a check that succeeds leaves this value unchanged.
     */
    private UpdateState state = UpdateState.INIT;
    private LoadingDialog loadingDialog;

    /**
     * Stays null until a download starts, and updateProgress does nothing until then.
     */
    private Notification.Builder notificationBuilder;

    private Context context;
    /**
     * Id of the most recently queued task; listener events that carry any other id are ignored.
     */
    private int downloadId;

    /**
     * Null until the first download and reset to null on completion or lost connection, so the
     * next downloadApk fetches the downloader and adds the listener again.
     */
    com.lorlelia.majid.core.DownloadManagerPro downloader;
    /**
     * One listener instance serves every download; it is removed only when a matching download
     * completes.
     */
    private DownloadManagerListener downloadListener = new DownloadManagerListener() {
        @Override
        public void OnDownloadStarted(int taskId) {
            if (downloadId == taskId) {
                showDownloadNotification();
            }
        }

        @Override
        public void OnDownloadPaused(int taskId) {

        }

        // Example: a percent of 42.7 becomes 42 in updateProgress through the int cast.
        @Override
        public void onDownloadProcess(int taskId, double percent, long downloadedLength, long speed) {
            if (downloadId == taskId) {
                updateProgress(percent);
            }
        }

        @Override
        public void OnDownloadFinished(int taskId) {

        }

        @Override
        public void OnDownloadRebuildStart(int taskId) {

        }

        @Override
        public void OnDownloadRebuildFinished(int taskId) {

        }

        // The listener is removed first so no later event for this task is handled, and the update
        // flag is cleared whether or not the signature matches.
        @Override
        public void OnDownloadCompleted(int taskId) {
            Logger.info("AppUpdateManager", "Download completed: " + taskId);
            if (downloadId == taskId) {
                DownloadManager.getInstance().removeListener(downloadListener);
                PreferenceHelper.getInstance().remove("APP_UPDATE_FLAG");
                // This name must match the file name passed to addTask in downloadApk.
                File apk = new File(AppEnvironment.publicDownloadDir, "MirrorlessCamera.apk");
                boolean signatureMatches = isSignedAsInstalledApp(apk);
                if (signatureMatches) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    // NEW_TASK is needed because context is the application context, and starting
                    // an activity from a non-activity context requires this flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    Logger.info("AppUpdateManager", "Downloaded package signature does not match: " + taskId);
                    // A mismatched APK is deleted and the process keeps running, with state
                    // already heading to DONE.
                    apk.delete();
                }

                downloader = null;
                state = UpdateState.DONE;

                // Cancels the same id 1101 that showDownloadNotification and updateProgress post
                // under.
                NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                manager.cancel(1101);

                // The process ends only after the installer activity has been started and the
                // notification cancelled.
                if (signatureMatches) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }

        // Resets the downloader and state but leaves the listener registered.
        @Override
        public void connectionLost(int taskId) {
            if (downloadId == taskId) {
                downloader = null;
                state = UpdateState.DONE;
            }
        }
    };

    private enum UpdateState {
        INIT,
        PROGRESS,
        DONE
    }

    private AppUpdateManager() {

    }

    /**
     * init runs on every call. The first context is kept, but loadingDialog is replaced with a new
     * instance each time; each check keeps the dialog that it showed.
     */
    public synchronized static AppUpdateManager getInstance() {
        // MApplication.getInstance is passed on each call, but init keeps only the first context
        // it receives.
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        instance.init(MApplication.getInstance());
        return instance;
    }

    /**
     * Because context is set only once, later calls can never replace it, while loadingDialog is
     * swapped on every call.
     */
    private void init(Context context) {
        if (this.context == null) {
            this.context = context;
        }
        this.loadingDialog = new LoadingDialog();
    }

    /**
     * Neither checks nor changes state and shows no loading dialog; server and network errors are
     * only logged.
     */
    public void checkForUpdate(final Context context, final FragmentManager fragmentManager) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtil.postShort(R.string.toast_no_network);
            return;
        }

        ServerHttpApi api = new ServerHttpApi(this);
        // getPackageInfo is dereferenced directly here, so the lookup of the app's own package
        // must succeed.
        api.checkAppUpgrade(getPackageInfo().versionCode, new ResultCallback<AppBean>() {
            @Override
            public void onSuccess(AppBean response) {
                if (null == response) return;

                // Because the switch falls through, after this path hasPendingUpdate returns false
                // whatever the upgradeType.
                switch (response.upgradeType) {
                    case 1:
                    case 2:
                        AppUpdateManager.this.showUpgradeDialog(response, fragmentManager);
                        // falls through: the update flag is cleared as well
                    case 0:
                    default:
                        PreferenceHelper.getInstance().remove("APP_UPDATE_FLAG");
                        break;
                }
            }

            @Override
            public void onCodeError(int errcode, String msg) {
                Logger.debug("AppUpdateManager", "errcode:" + errcode + " msg:" + msg);
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns at once only while a download is in PROGRESS; overlapping checks are not blocked.
     */
    public void checkUpdate(final boolean showLoading, final boolean showDialog, final FragmentManager fragmentManager) {
        if (state == UpdateState.PROGRESS) {
            return;
        }

        final ServerHttpApi api = new ServerHttpApi(this);
        final LoadingDialog dialog = loadingDialog;
        if (showLoading) {
            dialog.show(fragmentManager, "");
        }

        api.checkAppUpgrade(getPackageInfo().versionCode, new ResultCallback<AppBean>() {
            @Override
            public void onSuccess(AppBean response) {
                // When a loading dialog was asked for but is no longer visible, for example
                // because the user closed it, the result is dropped and nothing is recorded; with
                // showLoading false the method goes on.
                if (!dialog.isVisible() && showLoading) return;
                if (dialog.isVisible()) {
                    dialog.dismiss();
                }
                if (null == response) return;

                switch (response.upgradeType) {
                    // A forced update sets the flag even when showDialog is false, so
                    // hasPendingUpdate becomes true without any dialog.
                    case 2: // forced update
                        PreferenceHelper.getInstance().putString("APP_UPDATE_FLAG", "APP_UPDATE_FLAG");
                        if (showDialog) {
                            showNewVersionDialog(response, true, fragmentManager);
                        }
                        break;
                    case 1: // optional update
                        PreferenceHelper.getInstance().putString("APP_UPDATE_FLAG", "APP_UPDATE_FLAG");
                        if (showDialog) {
                            if (showLoading) {
                                showNewVersionDialog(response, false, fragmentManager);
                            } else {
                                // A background check shows the optional dialog at most once per
                                // calendar day: onDialogShown stores today's yyyyMMdd in
                                // LAST_CHECK_TIME, and a match with today's string skips the
                                // dialog.
                                String ver = PreferenceHelper.getInstance().getString("LAST_CHECK_TIME");
                                String cv = DateUtils.formatDate("yyyyMMdd", System.currentTimeMillis());
                                if (!TextUtils.equals(cv, ver)) {
                                    showNewVersionDialog(response, false, fragmentManager);
                                }
                            }
                        }
                        break;
                    case 0:
                    default:
                        PreferenceHelper.getInstance().remove("APP_UPDATE_FLAG");
                        break;
                }
            }

            @Override
            public void onCodeError(int errcode, String msg) {
                Logger.debug("AppUpdateManager", "errcode:" + errcode + " msg:" + msg);
                // Only the failure paths set DONE here; on success the state stays as it was.
                state = UpdateState.DONE;
                if (dialog.isVisible()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                state = UpdateState.DONE;
                if (dialog.isVisible()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Fails for an archive that cannot be parsed, has no signatures, or belongs to another
     * package. Arrays.equals compares the signature arrays element by element in order, so the
     * same signers in a different order also fail.
     */
    public boolean isSignedAsInstalledApp(File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !TextUtils.equals(archive.packageName, context.getPackageName())) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the app's own package cannot be found.
     */
    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Nothing is shown when the fragment manager is null or destroyed; startDownload is reached
     * only through onDialogDismissed.
     */
    private void showUpgradeDialog(final AppBean appBean, final FragmentManager fragmentManager) {
        if (null == fragmentManager || fragmentManager.isDestroyed()) {
            return;
        }

        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance();
        dialog.setTitle(context.getString(R.string.update_title))
                .setSubtitle(context.getString(R.string.low_app_version_dialog))
                .setContent(appBean.upgradeContent)
                .setCancelText(context.getString(R.string.update_update_later))
                .setConfirmText(context.getString(R.string.update_update_now))
                .setButtonListener(new SimpleDialogListener() {
                    @Override
                    public void onDialogShown(SimpleDialogFragment fragment) {
                        // This date is the value that checkUpdate compares against to show the
                        // optional dialog only once per day.
                        PreferenceHelper.getInstance().putString("LAST_CHECK_TIME", DateUtils.formatDate("yyyyMMdd", System.currentTimeMillis()));
                    }

                    @Override
                    public void onDialogDismissed(SimpleDialogFragment fragment) {
                        startDownload(fragmentManager, appBean.upgradeUrl);
                    }
                })
                .showDialog(fragmentManager);
    }

    /**
     * Both variants start the download when the dialog is dismissed; they differ in the cancel
     * text and in what happens when the dialog is shown.
     */
    private void showNewVersionDialog(final AppBean appBean, boolean forced, final FragmentManager fragmentManager) {
        if (null == fragmentManager || fragmentManager.isDestroyed()) {
            return;
        }

        if (!forced) {
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance();
            dialog.setTitle(context.getString(R.string.update_title))
                    .setSubtitle(context.getString(R.string.update_new_version_detected) + appBean.upgradeVersion)
                    .setContent(appBean.upgradeContent)
                    .setCancelText(context.getString(R.string.update_update_later))
                    .setConfirmText(context.getString(R.string.update_update_now))
                    .setButtonListener(new SimpleDialogListener() {
                        @Override
                        public void onDialogShown(SimpleDialogFragment fragment) {
                            PreferenceHelper.getInstance().putString("LAST_CHECK_TIME", DateUtils.formatDate("yyyyMMdd", System.currentTimeMillis()));
                        }

                        @Override
                        public void onDialogDismissed(SimpleDialogFragment fragment) {
                            startDownload(fragmentManager, appBean.upgradeUrl);
                        }
                    })
                    .showDialog(fragmentManager);
        } else {
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance();
            dialog.setTitle(context.getString(R.string.update_title))
                    .setSubtitle(context.getString(R.string.update_new_version_detected) + appBean.upgradeVersion)
                    .setContent(appBean.upgradeContent)
                    .setCancelText(context.getString(R.string.update_declined))
                    .setConfirmText(context.getString(R.string.update_update_now))
                    .setButtonListener(new SimpleDialogListener() {
                        @Override
                        public void onDialogShown(SimpleDialogFragment fragment) {
                            // The forced dialog calls the install checker instead of recording
                            // LAST_CHECK_TIME, so it does not count toward the once-per-day limit.
                            AppInstallChecker.install(MApplication.getInstance());
                        }

                        @Override
                        public void onDialogDismissed(SimpleDialogFragment fragment) {
                            startDownload(fragmentManager, appBean.upgradeUrl);
                        }
                    })
                    .showDialog(fragmentManager);
        }
    }

    /**
     * The PROGRESS guard stops a second dialog dismissal from queueing a second download.
     */
    private void startDownload(final FragmentManager fragmentManager, final String url) {
        if (state == UpdateState.PROGRESS) {
            return;
        }

        // On a mobile network the download starts only after a confirmation dialog is dismissed;
        // on any other network it starts at once.
        if (NetworkUtils.isMobileNetwork(context)) {
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance();
            dialog.setTitle(context.getString(R.string.update_title))
                    .setContent(context.getString(R.string.download_mobile_network_message))
                    .setCancelText(context.getString(R.string.update_update_later))
                    .setConfirmText(context.getString(R.string.download_mobile_positive))
                    .setButtonListener(new SimpleDialogListener() {
                        @Override
                        public void onDialogShown(SimpleDialogFragment fragment) {

                        }

                        @Override
                        public void onDialogDismissed(SimpleDialogFragment fragment) {
                            downloadApk(url);
                        }
                    }).showDialog(fragmentManager);
        } else {
            downloadApk(url);
        }
    }

    /**
     * PROGRESS is set before the task is queued, so a dismissal arriving in the meantime is
     * rejected by startDownload.
     */
    private void downloadApk(String url) {
        state = UpdateState.PROGRESS;
        if (downloader == null) {
            downloader = DownloadManager.getInstance().getDownloader();
            DownloadManager.getInstance().addListener(downloadListener);
        }
        // Each call queues a new task and overwrites downloadId, so events for any earlier task
        // are ignored from then on.
        downloadId = downloader.addTask("MirrorlessCamera.apk", url, 1, AppEnvironment.publicDownloadDir, true, true);

        try {
            downloader.startDownload(downloadId);
        } catch (IOException e) {
            e.printStackTrace();
            state = UpdateState.DONE;
        }
    }

    /**
     * checkUpdate sets the flag for types 1 and 2; it is removed on type 0, on every
     * checkForUpdate result, and when a download completes.
     */
    public boolean hasPendingUpdate() {
        String apk = PreferenceHelper.getInstance().getString("APP_UPDATE_FLAG");
        return !TextUtils.isEmpty(apk);
    }

    /**
     * The notification manager is fetched even when there is no builder yet, but nothing is posted
     * in that case.
     */
    private void updateProgress(double percent) {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        if (notificationBuilder != null) {
            // The scale is fixed at 100, so percent is expected in the 0 to 100 range.
            notificationBuilder.setProgress(100, (int) percent, false);
            mNotifyManager.notify(1101, notificationBuilder.build());
        }
    }

    /**
     * A fresh builder for each started download is stored for updateProgress, and posting under
     * the same id 1101 replaces the notification instead of adding another.
     */
    private void showDownloadNotification() {
        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setProgress(100, 0, false);
        Notification notification = notificationBuilder.build();
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        mNotifyManager.notify(1101, notification);
    }
}
