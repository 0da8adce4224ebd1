/*
 * Runs a camera firmware upgrade from one screen. A tap on the next button either downloads the
 * firmware package through FirmwareUpgradeManager or, once a local path is known, checks binding,
 * the Bluetooth link and camera Wi-Fi, then uploads firmware.bin through CameraHttpApi. The
 * UpdateState field is the shared state machine: onNextClicked dispatches on it, showError and the
 * listener callbacks move it, and both back paths read it to report whether an update got as far
 * as uploading. Reaching the camera goes through three steps in order: a Bluetooth session, then a
 * Wi-Fi connect, then startUpdate from the Wi-Fi onConnected callback.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.FirmwareBean;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.BleCameraManager.CameraEventListener;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager.SwitchCallback;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager.WifiConnectListener;
import com.syvolin.mirrorlesscamera.common.FirmwareUpgradeManager;
import com.syvolin.mirrorlesscamera.common.FirmwareUpgradeManager.FirmwareDownloadListener;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.http.callback.ApiCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.util.Logger;

import java.io.File;

import okhttp3.Call;

public class FirmwareUpdateActivity extends BaseActivity {

    private static final String TAG = "FirmwareUpdateActivity";
    /**
     * Codes known only to this class: showError maps each one to an UpdateState, a status string
     * and a button label. Camera replies such as 1504 are translated into these codes in
     * onCodeError.
     */
    private static final int ERROR_UNBIND = 1000;
    private static final int ERROR_DISCONNECTED = 1001;
    private static final int ERROR_CAMERA_STORAGE = 1002;
    private static final int ERROR_CAMERA_SD = 1003;
    private static final int ERROR_CAMERA_GENERAL = 1004;
    private static final int ERROR_UPDATE_STORAGE = 1005;
    private static final int ERROR_CHECK_STATUS = 1006;
    private static final int ERROR_CHECK_FIRMWARE = 1007;
    private static final int ERROR_UP_TO_DATE = 1008;

    private FrameLayout circleLayout;
    private ImageView circleImage;
    private ImageView centerImage;
    private TextView statusText;
    private Button nextButton;
    private TextView versionText;
    private TextView contentText;
    private TextView backText;
    private TextView titleText;
    /**
     * Read at creation and again after a download finishes. It is set to null when the local file
     * is missing, so the next tap takes the download branch of onNextClicked.
     */
    private FirmwareBean firmwareInfo;

    /**
     * Starts at INIT so that the first tap on the next button begins the whole flow.
     */
    private UpdateState state = UpdateState.INIT;

    /**
     * Created when the activity is constructed, on the main thread, so the delayed error and
     * status updates posted through it touch views on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Both hold whatever the request methods return. They are only used as tags for cancelTag in
     * onDestroy and onBackPressed.
     */
    private Object statusCall;
    private Object uploadCall;

    private CameraWifiManager connectionManager;

    private File firmwareFile;

    /**
     * Set once the firmware is local. It lets onConnected choose the upload over a download while
     * the state is CONNECTING.
     */
    private boolean readyToUpgrade;
    /**
     * Set by onUpgradeSuccess, so that a late onError from the upload callback cannot replace the
     * success screen.
     */
    private boolean uploadFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        // Read before initViews, because initViews fills the version line and the release notes
        // from it.
        firmwareInfo = FirmwareUpgradeManager.getInstance().getCurrentFirmware();

        initViews();

        connectionManager = CameraWifiManager.getInstance();
    }

    /**
     * Asks the camera whether it can accept an update. The upload is started only inside the
     * success callback, so a refused or failed check never sends the file.
     */
    private void checkCameraStatusAndUpload() {
        final CameraHttpApi http = CameraHttpApi.getInstance();

        statusText.setText(R.string.firmware_check_camera_status);

        // Keeping the return value lets onDestroy and onBackPressed cancel this pre-check.
        statusCall = http.requestCheckPreUpdate(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.debug(TAG, "---Camera Status OK---");

                if (null != firmwareInfo) {
                    StatisticHelper.trackCountEventWithParameter("category_firmware",
                            "StartUpdateFirmware",
                            "Version", firmwareInfo.firmwareCode);
                }

                uploadCall = http.requestUpdateFirmware(firmwareFile, false, new com.zhy.http.okhttp.callback.StringCallback() {
                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public void inProgress(float progress) {
                        // Each progress tick sets INPROGRESS. That makes a back press report true
                        // and keeps onCameraStatus from showing the disconnect error.
                        state = UpdateState.INPROGRESS;

                        // Progress arrives as a fraction, so a value of 0.42 is shown as 42.
                        statusText.setText(getString(R.string.firmware_uploading, (int) (progress
                                * 100)));

                        // Success is taken from progress reaching exactly 1.0, not from
                        // onResponse. onUpgradeSuccess therefore runs from this progress callback.
                        if (progress == 1) {
                            StatisticHelper.trackCountEventWithParameter(
                                    "category_firmware",
                                    "UpdateFirmware",
                                    "Result", "Success");
                            // UPDATE SUCCEED
                            Logger.debug(TAG, "---Upload Firmware Success--- : " + progress);
                            onUpgradeSuccess();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // After uploadFinished is set, an error is only printed and the DONE
                        // screen stays.
                        if (!uploadFinished) {
                            StatisticHelper.trackCountEventWithParameter(
                                    "category_firmware",
                                    "UpdateFirmware",
                                    "Result", "Fail");
                            Logger.debug(TAG, "---Upload Firmware OnError--- : ");
                            showError(ERROR_UPDATE_STORAGE);
                        }

                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onCodeError(int code, String msg) {
                Logger.debug(TAG, "---Get Camera Status Failure---" + msg);

                // Only 1504 and 1510 get their own messages. Every other code shows the general
                // failure, and all three paths leave the state at RETRY.
                switch (code) {
                    case 1504:
                        showError(ERROR_CAMERA_STORAGE);
                        break;
                    case 1510:
                        showError(ERROR_CAMERA_SD);
                        break;
                    default:
                        showError(ERROR_CAMERA_GENERAL);
                        break;
                }
            }

            @Override
            public void onException(Exception e) {
                Logger.debug(TAG, "---Camera Status NOT OK---");
                e.printStackTrace();

                // A thrown exception during the pre-check ends in RETRY with the status-check
                // failure text.
                showError(ERROR_CHECK_STATUS);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        connectionManager.addListener(connectionListener);
        BleCameraManager.getInstance().addListener(cameraLinkListener);

        // Any resume while in RETRY restarts the flow automatically. This includes a resume after
        // an error was shown, and a return from binding or connecting, since onActivityResult sets
        // RETRY on RESULT_OK. onNextClicked treats INIT and RETRY alike.
        if (state == UpdateState.RETRY) {
            state = UpdateState.INIT;
            nextButton.setText(R.string.refresh);
            onNextClicked();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The Wi-Fi and Bluetooth listeners are detached while paused and re-added in onResume.
        // The download listener is not touched here.
        connectionManager.removeListener(connectionListener);
        BleCameraManager.getInstance().removeListener(cameraLinkListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CameraHttpApi http = CameraHttpApi.getInstance();
        // Cancels the pre-check and upload requests by their stored tags.
        http.cancelTag(statusCall);
        http.cancelTag(uploadCall);

        // Stops any running download. releaseListeners then also detaches the download listener,
        // which onPause leaves in place.
        FirmwareUpgradeManager.getInstance().cancelDownload();

        releaseListeners();
    }

    /**
     * Shared by onDestroy, onBackPressed and onUpgradeSuccess. Unlike onPause, it also clears the
     * FirmwareUpgradeManager listener.
     */
    private void releaseListeners() {
        connectionManager.removeListener(connectionListener);
        FirmwareUpgradeManager.getInstance().removeListener();
        BleCameraManager.getInstance().removeListener(cameraLinkListener);
    }

    private void initViews() {
        setThemeColor(0);

        backText = (TextView) findViewById(R.id.firmware_back_tv);
        versionText = (TextView) findViewById(R.id.firmware_version_tv);
        contentText = (TextView) findViewById(R.id.update_content_tv);
        circleLayout = (FrameLayout) findViewById(R.id.circle_fl);
        centerImage = (ImageView) findViewById(R.id.center_iv);
        circleImage = (ImageView) findViewById(R.id.circle_iv);
        statusText = (TextView) findViewById(R.id.fail_tv);
        nextButton = (Button) findViewById(R.id.next_btn);
        titleText = (TextView) findViewById(R.id.firmware_title_tv);

        titleText.setText(R.string.firmware_update_title);

        if (null != firmwareInfo) {
            versionText.setText(getString(R.string.firmware_version_title, firmwareInfo.firmwareCode));
            // The notes are rendered as HTML, and the scrolling movement method lets long notes
            // scroll inside the TextView.
            contentText.setText(Html.fromHtml(firmwareInfo.firmwareMemo));
        }

        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        nextButton.setOnClickListener(clickListener);
        backText.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.next_btn: {
                    FirmwareUpdateActivity.this.onNextClicked();
                }
                break;
                case R.id.firmware_back_tv: {
                    Intent intent = new Intent();
                    // Reports true only in DONE or INPROGRESS. Unlike onBackPressed, this path
                    // does not cancel requests or disconnect Wi-Fi; the cancels happen in
                    // onDestroy.
                    if (state != UpdateState.DONE && state != UpdateState.INPROGRESS) {
                        intent.putExtra("return_from_firm_update", false);
                        setResult(RESULT_OK, intent);
                        FirmwareUpdateActivity.this.finish();
                    } else {
                        intent.putExtra("return_from_firm_update", true);
                        setResult(RESULT_OK, intent);
                        FirmwareUpdateActivity.this.finish();
                    }
                }
                break;
            }
        }
    };

    /**
     * Enters PROGRESS, shows the loading drawables, checks that the firmware file exists, and only
     * then runs the camera pre-check.
     */
    private void startUpdate() {
        state = UpdateState.PROGRESS;
        circleLayout.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        backText.setVisibility(View.INVISIBLE);
        circleImage.setBackgroundResource(R.drawable.update_circle_loading);
        centerImage.setBackgroundResource(R.drawable.update_icon_loading);

        try {
            // The upload always reads downloadDir/firmware.bin, not firmwareInfo.localPath.
            firmwareFile = getFirmwareFile();
            // A missing file clears the saved firmware and firmwareInfo and shows the download
            // failure, so the next tap downloads the firmware again.
            if (!firmwareFile.exists()) {
                FirmwareUpgradeManager.getInstance().clearSavedFirmware();
                firmwareInfo = null;
                showError(ERROR_CHECK_FIRMWARE);
                return;
            }
        } catch (Exception e) {
            // Any exception while building or checking the file is handled the same way as a
            // missing file.
            Logger.error(TAG, "-----Get File Failure-----");

            FirmwareUpgradeManager.getInstance().clearSavedFirmware();

            firmwareInfo = null;

            e.printStackTrace();
            showError(ERROR_CHECK_FIRMWARE);
            return;
        }

        checkCameraStatusAndUpload();
    }

    private void showUpgradingUi() {
        // Same loading views as startUpdate, but the state is left unchanged and no upload
        // is started.
        circleLayout.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        backText.setVisibility(View.INVISIBLE);
        circleImage.setBackgroundResource(R.drawable.update_circle_loading);
        centerImage.setBackgroundResource(R.drawable.update_icon_loading);
    }

    /**
     * Sets the success screen and the DONE state, so the next button, now labelled OK, finishes
     * the activity with true.
     */
    private void onUpgradeSuccess() {
        uploadFinished = true;

        // The refresh call sits inside the log argument, so Java evaluates it, and the cache
        // refresh runs, whatever the logging level.
        Logger.debug(
                TAG,
                "------升级成功---蓝牙刷新结果--------->"
                        + BleCameraManager.getInstance().refreshDeviceCache());

        // Passing false stops the rotation and shows the next button. The success drawables are
        // set just after, because this helper does not change them when hiding.
        setLoadingSpinnerVisible(false);
        contentText.setVisibility(View.INVISIBLE);
        circleLayout.setVisibility(View.VISIBLE);
        backText.setVisibility(View.VISIBLE);
        circleImage.setBackgroundResource(R.drawable.update_circle_succeed);
        centerImage.setBackgroundResource(R.drawable.update_icon_succeed);
        state = UpdateState.DONE;
        statusText.setText(R.string.firmware_upload_success);

        // The install hint replaces the success text 1000 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                statusText.setText(R.string.firmware_check_firmware_install);
            }
        }, 1000);

        nextButton.setText(R.string.ok);

        if (null != firmwareInfo) {
            versionText.setText(getString(R.string.firmware_version_title, firmwareInfo.firmwareCode));

            // Clears the cached firmware and protocol version on the camera bean, but only when
            // firmwareInfo is present.
            CameraManager.getInstance().getCameraBean().setFirmwareVersion("");
            CameraManager.getInstance().getCameraBean().setProtocolVersion(0);
        }

        // Drops the listeners now. onResume adds the Wi-Fi and Bluetooth listeners back, which is
        // why onConnectFailed and onCameraStatus still check for DONE.
        releaseListeners();
    }

    /**
     * With true, it sets the loading drawables, starts an endless rotation and hides the next
     * button so it cannot be tapped during work. With false, it only shows the button and stops
     * the rotation.
     */
    private void setLoadingSpinnerVisible(boolean visible) {
        if (visible) {
            circleImage.setBackgroundResource(R.drawable.update_circle_loading);
            centerImage.setBackgroundResource(R.drawable.update_icon_loading);
            circleImage.startAnimation(createRotateAnimation());
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            circleImage.clearAnimation();
        }
    }

    /**
     * UNBOUND, DISCONNECTED and RETRY are the states in which showError ignores further errors.
     * DONE is reached both by a finished upload and by the up-to-date answer.
     */
    private enum UpdateState {
        INIT, UNBOUND, DISCONNECTED, READY, DOWNLOADING, CONNECTING, PROGRESS, INPROGRESS, RETRY, DONE
    }

    /**
     * The guard lets the first error win. For example, a disconnect reported while a RETRY error
     * is on screen changes nothing until onNextClicked moves the state on. The up-to-date case
     * also uses the failure drawables, but it sets DONE.
     */
    private void showError(int errorCode) {
        if (state == UpdateState.UNBOUND ||
                state == UpdateState.DISCONNECTED ||
                state == UpdateState.RETRY) {
            return;
        }

        setLoadingSpinnerVisible(false);
        backText.setVisibility(View.VISIBLE);
        circleImage.clearAnimation();
        circleImage.setBackgroundResource(R.drawable.update_circle_fail);
        centerImage.setBackgroundResource(R.drawable.update_icon_fail);
        switch (errorCode) {
            case ERROR_UNBIND:
                state = UpdateState.UNBOUND;
                statusText.setText(R.string.firmware_camera_unbind);
                nextButton.setText(R.string.firmware_to_bind);
                break;
            case ERROR_DISCONNECTED:
                state = UpdateState.DISCONNECTED;
                statusText.setText(R.string.firmware_connect_fail);
                nextButton.setText(R.string.firmware_to_connect);
                break;
            case ERROR_CHECK_FIRMWARE:
                state = UpdateState.RETRY;
                statusText.setText(R.string.firmware_fail_download);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_UPDATE_STORAGE:
                state = UpdateState.RETRY;
                statusText.setText(R.string.firmware_upload_fail);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_CAMERA_STORAGE:
                state = UpdateState.RETRY;
                statusText.setText(R.string.firmware_fail_battery_low);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_CAMERA_SD:
                state = UpdateState.RETRY;
                statusText.setText(R.string.firmware_fail_sd_card);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_CAMERA_GENERAL:
                state = UpdateState.RETRY;
                statusText.setText(R.string.firmware_fail_general);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_CHECK_STATUS:
                state = UpdateState.RETRY;
                statusText.setText(R.string.firmware_get_status_fail);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_UP_TO_DATE:
                state = UpdateState.DONE;
                statusText.setText(R.string.firmware_no_need_update);
                nextButton.setText(R.string.ok);
                break;
            default:
                state = UpdateState.RETRY;
                break;
        }
    }

    /**
     * Checks run in order: bound, Bluetooth connected, update available, camera Wi-Fi. The unbound
     * and disconnected errors appear after 2000 ms with the spinner still turning, while
     * up-to-date shows at once.
     */
    private void checkPrerequisites() {
        if (!CameraManager.getInstance().isBound()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showError(ERROR_UNBIND);
                }
            }, 2000);
            return;
        }

        if (!BleCameraManager.getInstance().isConnected()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showError(ERROR_DISCONNECTED);
                }
            }, 2000);
            return;
        }

        if (!FirmwareUpgradeManager.getInstance().isFirmwareUpdateAvailable()) {
            showError(ERROR_UP_TO_DATE);
            return;
        }

        // Without camera Wi-Fi, a Bluetooth session is started. The upload then continues from
        // cameraLinkListener and connectionListener.
        if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            statusText.setText(R.string.firmware_connecting_camera);
            connectCamera();
        } else {
            startUpdate();
        }
    }

    private void onNextClicked() {
        Logger.debug(TAG, "Status: " + state);

        // INIT, RETRY, DOWNLOADING and CONNECTING all start the flow. READY, PROGRESS and
        // INPROGRESS fall to default, which does nothing; the spinner hides the button in those
        // states anyway.
        switch (state) {
            case INIT:
            case RETRY:
            case DOWNLOADING:
            case CONNECTING:
                contentText.setVisibility(View.INVISIBLE);
                circleLayout.setVisibility(View.VISIBLE);
                versionText.setText(R.string.firmware_update_no_operate);
                setLoadingSpinnerVisible(true);
                // A known local path chooses the upgrade branch. After a download, onStatusChanged
                // reloads firmwareInfo and calls back in here from DOWNLOADING, which then lands
                // in this branch.
                if (null != firmwareInfo && !TextUtils.isEmpty(firmwareInfo.localPath)) {
                    state = UpdateState.READY;
                    readyToUpgrade = true;

                    statusText.setText(R.string.firmware_connecting_camera);

                    Logger.info(TAG, "Begin to upgrade...");
                    checkPrerequisites();
                } else {
                    statusText.setText(getString(R.string.firmware_downloading, 0));
                    backText.setVisibility(View.INVISIBLE);

                    Logger.info(TAG, "Begin to download firmware...");
                    state = UpdateState.DOWNLOADING;

                    // While the phone is on camera Wi-Fi, it switches to the internet first. The
                    // download starts whether that switch succeeds or fails.
                    if (connectionManager.isConnectedToCamera()) {
                        connectionManager.switchToInternet(new SwitchCallback() {
                            @Override
                            public void onSuccess() {
                                startDownload();
                            }

                            @Override
                            public void onFailure() {
                                startDownload();
                            }
                        });
                    } else {
                        startDownload();
                    }
                }

                break;
            case UNBOUND:
                StatisticHelper.trackCountEventWithParameter("category_connect",
                                                             "PairCamera",
                                                             "Type",
                                                             "Firmware");
                // Both the bind and the connect screens use request code 100, which
                // onActivityResult checks.
                Intent intent = new Intent(appContext, CameraBindingActivity.class);
                startActivityForResult(intent, 100);
                break;
            case DISCONNECTED:
                Intent connectIntent = new Intent(appContext, CameraConnectActivity.class);
                startActivityForResult(connectIntent, 100);
                break;
            case DONE:
                Intent result = new Intent();
                result.putExtra("return_from_firm_update", true);
                setResult(RESULT_OK, result);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The listener is set before the check is started, so the check result reaches
     * downloadListener.
     */
    private void startDownload() {
        FirmwareUpgradeManager.getInstance().setListener(downloadListener);
        FirmwareUpgradeManager.getInstance().checkFirmwareUpdate(false);
    }

    /**
     * Rotates about the view's centre, one linear turn per 1000 ms, repeating until clearAnimation
     * is called.
     */
    private RotateAnimation createRotateAnimation() {
        RotateAnimation animation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    private void connectCamera() {
        // CONNECTING makes cameraLinkListener react to status 4, and makes a back press disconnect
        // camera Wi-Fi.
        state = UpdateState.CONNECTING;

        BleCameraManager.getInstance().startBleSession();
    }

    private String getFirmwareDirectory() {
        return AppEnvironment.downloadDir;
    }

    private File getFirmwareFile() {
        return new File(getFirmwareDirectory(), "firmware.bin");
    }

    private FirmwareDownloadListener downloadListener = new FirmwareDownloadListener() {
        @Override
        public void onCheckResult(int code, FirmwareBean firmware) {

            // Code 0 with a non-null firmware starts the download. Any other result shows the
            // download failure and sets RETRY.
            if (code == 0 && firmware != null) {
                // Download callbacks can arrive off the main thread, so all view changes go
                // through runOnUiThread. The upgrading screen comes first, so a download that
                // fails at once shows its error over it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpgradingUi();
                    }
                });
                FirmwareUpgradeManager.getInstance().startDownload(firmware);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(ERROR_CHECK_FIRMWARE);
                    }
                });
            }
        }

        @Override
        public void onProgress(long progress, final long total) {
            double percent = 0.0;
            // The guard keeps an unknown or zero total at 0 percent instead of dividing by zero.
            // For example, 3,500,000 of 7,000,000 bytes gives 0.5, shown as 50.
            if (total > 0) {
                percent = (progress * 1.0) / total;
            }
            final int percentInt = (int) (percent * 100);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(getString(R.string.firmware_downloading, percentInt));
                }
            });
        }

        @Override
        public void onStatusChanged(final int status) {
            Logger.info(TAG, "Download result:" + status);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On status 0, firmwareInfo is reloaded before onNextClicked, so its localPath
                    // check sees the new download. Any other status is a failure.
                    switch (status) {
                        case 0:
                            StatisticHelper.trackCountEventWithParameter("category_firmware",
                                                                         "DownloadFirmware",
                                                                         "Result",
                                                                         "Success");
                            firmwareInfo = FirmwareUpgradeManager.getInstance().getCurrentFirmware();
                            onNextClicked();
                            readyToUpgrade = true;
                            break;
                        default:
                            StatisticHelper.trackCountEventWithParameter("category_firmware",
                                                                         "DownloadFirmware",
                                                                         "Result",
                                                                         "Fail");
                            showError(ERROR_CHECK_FIRMWARE);
                            break;
                    }
                }
            });
        }
    };

    private WifiConnectListener connectionListener =
            new WifiConnectListener() {
                @Override
                public void onWifiOpened() {

                }

                @Override
                public void onConnected() {
                    // READY, or CONNECTING with firmware already local, starts the upload. Any
                    // other state starts a download.
                    if (state == UpdateState.READY ||
                            (state == UpdateState.CONNECTING && readyToUpgrade)) {
                        startUpdate();
                    } else {
                        startDownload();
                    }

                }

                @Override
                public void onConnectFailed(int code) {
                    // After DONE, a Wi-Fi failure no longer replaces the success screen.
                    if (state != UpdateState.DONE) {
                        showError(ERROR_DISCONNECTED);
                    }
                }
            };

    private CameraEventListener cameraLinkListener =
            new CameraEventListener() {
                @Override
                public void onRefreshResult() {

                }

                @Override
                public void onDisconnected() {

                }

                @Override
                public void onOperationSuccess(int status) {
                    // Status 4 while CONNECTING asks the Wi-Fi manager to join the camera.
                    // onOperationError does the same, so the join is tried whichever way that
                    // operation ends.
                    if (status == 4 &&
                            state == UpdateState.CONNECTING) {
                        CameraWifiManager.getInstance().connectToCamera();
                    }
                }

                @Override
                public void onOperationError(int status, int subStatus) {
                    if (status == 4 &&
                            state == UpdateState.CONNECTING) {
                        CameraWifiManager.getInstance().connectToCamera();
                    }
                }

                @Override
                public void onLensInfo(String msg) {

                }

                @Override
                public void onCameraStatus(String command) {
                    // These four strings show the disconnect error only in states outside the
                    // list: UNBOUND, DISCONNECTED, CONNECTING and RETRY. Since showError ignores
                    // the other three, only CONNECTING actually shows it.
                    switch (command) {
                        case "3":
                        case "9":
                        case "8":
                        case "7":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (state != UpdateState.INIT &&
                                            state != UpdateState.READY &&
                                            state != UpdateState.PROGRESS &&
                                            state != UpdateState.INPROGRESS &&
                                            state != UpdateState.DONE &&
                                            state != UpdateState.DOWNLOADING) {
                                        showError(ERROR_DISCONNECTED);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            };

    @Override
    public void onBackPressed() {
        // Cancels both requests and any download before leaving. super is not called; the result
        // is set and finish called directly.
        CameraHttpApi http = CameraHttpApi.getInstance();
        http.cancelTag(statusCall);
        http.cancelTag(uploadCall);
        FirmwareUpgradeManager.getInstance().cancelDownload();
        // Camera Wi-Fi is dropped only when backing out mid-connect.
        if (state == UpdateState.CONNECTING) {
            connectionManager.disconnectCameraWifi();
        }

        releaseListeners();

        Intent intent = new Intent();
        if (state != UpdateState.DONE && state != UpdateState.INPROGRESS) {
            intent.putExtra("return_from_firm_update", false);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            intent.putExtra("return_from_firm_update", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the bind and connect screens use code 100. RESULT_OK sets RETRY, and onResume,
        // which runs after this method, then restarts the flow.
        if (requestCode == 100) {

            if (resultCode == RESULT_OK) {
                state = UpdateState.RETRY;
            } else {
                // While the state is still UNBOUND or DISCONNECTED, as after a launch from
                // onNextClicked, showError returns at once, so only the button text changes.
                showError(ERROR_DISCONNECTED);
                nextButton.setText(R.string.refresh);
            }
        }
    }
}
