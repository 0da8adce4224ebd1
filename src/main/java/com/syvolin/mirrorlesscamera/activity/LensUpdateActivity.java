/*
 * Runs a lens firmware update in two phases: first it has LensUpdateManager check for and download
 * the lens firmware, switching the phone from camera Wi-Fi to the internet when needed. Then it
 * asks the camera over HTTP whether an update may start, and uploads the file to the camera. The
 * UpdateState field is the shared state. onNextClicked reads it to decide the next step, and the
 * Wi-Fi, BLE and download callbacks re-enter onNextClicked or ensureReady as each stage completes.
 * Every failure goes through showError, which moves the state into UNBOUND, DISCONNECTED, RETRY or
 * DONE. The activity returns a boolean "return_from_firm_update" extra telling the caller whether
 * an update went through.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.LensUpdateManager;
import com.syvolin.mirrorlesscamera.http.callback.ApiCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.util.Logger;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;

public class LensUpdateActivity extends BaseActivity {

    private static final String TAG = "LensUpdateActivity";

    /**
     * Local error codes understood only by showError, which maps each to a state, a message and a
     * label for the next button. They are not codes received from the camera.
     */
    private static final int ERROR_UNBOUND = 1000;
    private static final int ERROR_DISCONNECTED = 1001;
    private static final int ERROR_BATTERY_LOW = 1002;
    private static final int ERROR_SD_CARD = 1003;
    private static final int ERROR_FIRMWARE_FAIL = 1004;
    private static final int ERROR_UPLOAD_FAIL = 1005;
    private static final int ERROR_GET_STATUS_FAIL = 1006;
    private static final int ERROR_DOWNLOAD_FAIL = 1007;
    private static final int ERROR_LENS_NOT_MATCH = 1008;

    /**
     * Phase of the update flow. onNextClicked, the listeners and the back handlers all branch on
     * it, and showError will not replace UNBOUND, DISCONNECTED or RETRY once one of them is set.
     */
    private enum UpdateState {
        INIT,
        UNBOUND,
        DISCONNECTED,
        READY,
        DOWNLOADING,
        CONNECTING,
        PROGRESS,
        INPROGRESS,
        RETRY,
        DONE
    }

    /**
     * Set by showUploadSuccess so that an upload error arriving after progress reached 100% is
     * ignored.
     */
    private boolean uploadDone;
    /**
     * Becomes true once the download reports result 0. From then on onNextClicked goes straight to
     * ensureReady instead of downloading again.
     */
    private boolean downloaded;
    private UpdateState state = UpdateState.INIT;
    private TextView backText;
    private TextView titleText;
    private TextView versionText;
    private TextView contentText;
    private TextView failText;
    private FrameLayout circleLayout;
    private ImageView centerImage, circleImage;
    private Button nextButton;
    /**
     * Tags returned by the HTTP client for the status check and the upload, kept so onDestroy and
     * onBackPressed can cancel them.
     */
    private Object statusRequest, uploadRequest;
    /**
     * Parsed from the "lens_firmware" extra. The code reads the keys firmwareUrl, firmwareCode,
     * firmwareMemo and projectId from it.
     */
    private Map<String, String> firmwareInfo;
    private File firmwareFile;
    private CameraWifiManager connectionManager;
    /**
     * Created while the activity is constructed on the main thread, so delayed runnables posted
     * here can touch views.
     */
    private Handler handler = new Handler();
    private CameraHttpApi httpClient = CameraHttpApi.getInstance();

    /**
     * Listens to BLE camera events while registered between onResume and onPause. Only operation
     * results and camera status changes do any work here.
     */
    private BleCameraManager.CameraEventListener cameraStatusListener = new BleCameraManager.CameraEventListener() {
        @Override
        public void onRefreshResult() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onLensInfo(String message) {
        }

        @Override
        public void onOperationSuccess(int status) {
            // While CONNECTING, operation status 4 leads to the camera Wi-Fi connection whether
            // the BLE operation succeeded or failed. That connection's outcome then arrives in
            // connectionListener.
            if (status == 4 && state == UpdateState.CONNECTING) {
                CameraWifiManager.getInstance().connectToCamera();
            }
        }

        @Override
        public void onOperationError(int status, int subStatus) {
            if (status == 4 && state == UpdateState.CONNECTING) {
                CameraWifiManager.getInstance().connectToCamera();
            }
        }

        @Override
        public void onCameraStatus(String type) {
            // These four status types are handled alike, and any other type is ignored.
            switch (type) {
                case "3":
                case "9":
                case "8":
                case "7":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // showError itself ignores UNBOUND, DISCONNECTED and RETRY. So among
                            // the states not excluded here, only CONNECTING actually leads to the
                            // disconnect error.
                            if (state != UpdateState.INIT
                                    && state != UpdateState.READY
                                    && state != UpdateState.PROGRESS
                                    && state != UpdateState.INPROGRESS
                                    && state != UpdateState.DONE
                                    && state != UpdateState.DOWNLOADING) {
                                showError(ERROR_DISCONNECTED);
                            }
                        }
                    });
                    break;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.next_btn:
                    onNextClicked();
                    break;
                case R.id.firmware_back_tv:
                    Intent intent = new Intent();
                    // DONE covers both a finished upload and a lens mismatch. INPROGRESS means the
                    // upload has started, so the caller is told an update happened.
                    if (state == UpdateState.DONE || state == UpdateState.INPROGRESS) {
                        intent.putExtra("return_from_firm_update", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        intent.putExtra("return_from_firm_update", false);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Receives check and download events from LensUpdateManager after startDownload registers it.
     * Callbacks may arrive off the UI thread, so view changes are posted with runOnUiThread.
     */
    private LensUpdateManager.LensUpdateListener downloadListener = new LensUpdateManager.LensUpdateListener() {
        @Override
        public void onStatusChanged(int status) {
            switch (status) {
                // Status 0 starts the download. 101, 102 and 103 map to the status-failure,
                // lens-mismatch and general-failure errors. Any other status is ignored.
                case 0:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            versionText.setText(R.string.firmware_update_no_operate);
                            failText.setText("");
                            failText.setText(getString(R.string.firmware_downloading, 0));
                        }
                    });
                    // DOWNLOADING is one of the states onCameraStatus ignores, so camera events during
                    // the download do not show the disconnect error.
                    state = UpdateState.DOWNLOADING;
                    // The firmware comes from the internet, so a phone on camera Wi-Fi must switch
                    // networks first. If the switch fails, startDownload runs again and repeats
                    // its bound, network and connection checks.
                    if (CameraWifiManager.getInstance().isConnectedToCamera()){
                        connectionManager.switchToInternet(new CameraWifiManager.SwitchCallback() {
                            @Override
                            public void onSuccess() {
                                Logger.info(TAG,"switch succeed");
                                Logger.info(TAG, "try start download: " + firmwareInfo.get("firmwareUrl"));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoading();
                                    }
                                });
                                // Called on whatever thread delivers the switch callback. Only the
                                // view update is moved to the UI thread.
                                LensUpdateManager.getInstance().startLensDownload(firmwareInfo.get("firmwareUrl"));
                            }

                            @Override
                            public void onFailure() {
                                startDownload();
                            }
                        });
                    }else {
                        Logger.info(TAG, "try start download: " + firmwareInfo.get("firmwareUrl"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading();
                            }
                        });
                        LensUpdateManager.getInstance().startLensDownload(firmwareInfo.get("firmwareUrl"));
                    }
                    break;
                case 101:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(ERROR_GET_STATUS_FAIL);
                        }
                    });
                    break;
                case 102:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(ERROR_LENS_NOT_MATCH);
                        }
                    });
                    break;
                case 103:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(ERROR_FIRMWARE_FAIL);
                        }
                    });
                    break;
            }
        }

        @Override
        public void onProgress(long currentSize, final long totalSize) {
            // A total size of zero or less leaves the ratio at 0, so the text shows 0% instead of
            // dividing by zero. For example, 512 of 2048 bytes gives 0.25, shown as 25.
            double ratio = 0;
            if (totalSize > 0) {
                ratio = (double) currentSize / totalSize;
            }
            final int percent = (int) (100 * ratio);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failText.setText(getString(R.string.firmware_downloading, percent));
                }
            });
        }

        @Override
        public void onResult(final int result) {
            Logger.info(TAG, "Download result:" + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success the state is still DOWNLOADING. With downloaded now true,
                    // onNextClicked sets READY and calls ensureReady to begin sending the file to
                    // the camera.
                    if (result == 0) {
                        downloaded = true;
                        onNextClicked();
                    } else {
                        showError(ERROR_DOWNLOAD_FAIL);
                    }
                }
            });
        }
    };

    /**
     * Reports the camera Wi-Fi connection started by connectCamera or switchToInternet callers.
     * Registered in onResume and removed in onPause and unregisterListeners.
     */
    private CameraWifiManager.WifiConnectListener connectionListener = new CameraWifiManager.WifiConnectListener() {

        @Override
        public void onWifiOpened() {
        }

        @Override
        public void onConnected() {
            // After the download, a new connection lets ensureReady pass its Wi-Fi check and call
            // startUpdate. In other states onNextClicked decides. From CONNECTING before a
            // download, for example, it calls startDownload, which now finds camera Wi-Fi and
            // checks the lens over it.
            if (state == UpdateState.READY || (state == UpdateState.CONNECTING && downloaded)) {
                ensureReady();
            } else {
                onNextClicked();
            }
        }

        @Override
        public void onConnectFailed(int code) {
            // Once the upload has succeeded or the lens was found not to match, a lost connection
            // no longer counts as an error.
            if (state != UpdateState.DONE) {
                showError(ERROR_DISCONNECTED);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        connectionManager = CameraWifiManager.getInstance();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // Expects the extra to hold a JSON object whose values are all strings. initViews reads
        // this map immediately afterwards.
        firmwareInfo = AppConfig.gson.fromJson(getIntent().getStringExtra("lens_firmware"), type);
        initViews();
    }

    /**
     * Asks the camera whether the update may start. Only a successful answer leads to
     * uploadFirmware.
     */
    private void checkCameraStatus() {
        failText.setText(R.string.firmware_check_camera_status);
        statusRequest = httpClient.requestCheckPreUpdate(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debug(TAG, "---Camera Status OK---");
                uploadFirmware();
            }

            @Override
            public void onCodeError(int code, String reason) {
                Logger.debug(TAG, "---Get Camera Status Failure---" + reason);
                // Camera code 1504 is shown as the low-battery error and 1510 as the SD-card
                // error. Every other code becomes the general firmware failure.
                switch (code){
                    case 1504:
                        showError(ERROR_BATTERY_LOW);
                        break;
                    case 1510:
                        showError(ERROR_SD_CARD);
                        break;
                    default:
                        showError(ERROR_FIRMWARE_FAIL);
                }
            }

            @Override
            public void onException(Exception e) {
                Logger.debug(TAG, "---Camera Status NOT OK---");
                e.printStackTrace();
                showError(ERROR_GET_STATUS_FAIL);
            }
        });
    }

    /**
     * Sends firmwareFile to the camera. Progress callbacks, not the response body, decide success.
     */
    private void uploadFirmware() {
        uploadRequest = httpClient.requestUpdateFirmware(firmwareFile, true, new StringCallback() {
            @Override
            public void onResponse(String o) {
                onUploadResponse(o);
            }

            public void onUploadResponse(String s) {
            }

            @Override
            public void onError(Call call, Exception e) {
                Logger.debug(TAG, "---Upload Firmware OnError--- : ");
                e.printStackTrace();
                if (!uploadDone) {
                    showError(ERROR_UPLOAD_FAIL);
                }
            }

            @Override
            public void inProgress(float progress) {
                // INPROGRESS exempts the flow from the disconnect error in onCameraStatus and
                // makes the back actions report an update.
                state = UpdateState.INPROGRESS;
                // Progress is a fraction, so 0.42 is shown as 42%.
                failText.setText(getString(R.string.firmware_uploading, (int) (progress * 100)));
                // Only a progress value of exactly 1 triggers showUploadSuccess.
                if (progress == 1f) {
                    Logger.debug(TAG, "---Upload Firmware Success---");
                    showUploadSuccess();
                }
            }
        });
    }

    private void initViews() {
        // Finds the views, shows the firmware code and memo from firmwareInfo, and wires both
        // clickable views to clickListener.
        setThemeColor(0);
        titleText = (TextView) findViewById(R.id.firmware_title_tv);
        versionText = (TextView) findViewById(R.id.firmware_version_tv);
        contentText = (TextView) findViewById(R.id.update_content_tv);
        circleLayout = (FrameLayout) findViewById(R.id.circle_fl);
        centerImage = (ImageView) findViewById(R.id.center_iv);
        circleImage = (ImageView) findViewById(R.id.circle_iv);
        failText = (TextView) findViewById(R.id.fail_tv);
        nextButton = (Button) findViewById(R.id.next_btn);
        backText = (TextView) findViewById(R.id.firmware_back_tv);
        titleText.setText(R.string.firmware_lens_update_title);
        versionText.setText(getString(R.string.firmware_version_title, firmwareInfo.get("firmwareCode")));
        // Concatenating with an empty string means a missing memo reaches Html.fromHtml as the
        // text "null" rather than as a null reference.
        contentText.setText(Html.fromHtml("" + firmwareInfo.get("firmwareMemo")));
        // Makes the release notes scrollable inside the TextView.
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        nextButton.setOnClickListener(clickListener);
        backText.setOnClickListener(clickListener);
    }

    private void startUpdate() {
        // PROGRESS is not handled by onNextClicked, so the next button does nothing while the
        // camera check and upload run.
        state = UpdateState.PROGRESS;
        circleLayout.setVisibility(View.VISIBLE);
        failText.setVisibility(View.VISIBLE);
        backText.setVisibility(View.INVISIBLE);
        circleImage.setBackgroundResource(R.drawable.update_circle_loading);
        centerImage.setBackgroundResource(R.drawable.update_icon_loading);
        // A failure here is only logged, and the camera status check still runs afterwards.
        try {
            firmwareFile = getFirmwareFile();
        } catch (Exception e) {
            Logger.error(TAG, "-----Get File Failure-----");
            e.printStackTrace();
        }
        checkCameraStatus();
    }

    /**
     * Same visuals as startUpdate, but without changing state or starting any request. Used while
     * the download begins.
     */
    private void showLoading(){
        circleLayout.setVisibility(View.VISIBLE);
        failText.setVisibility(View.VISIBLE);
        backText.setVisibility(View.INVISIBLE);
        circleImage.setBackgroundResource(R.drawable.update_circle_loading);
        centerImage.setBackgroundResource(R.drawable.update_icon_loading);
    }

    private void showUploadSuccess() {
        // Listeners are removed first, so later Wi-Fi or BLE events cannot push the finished flow
        // into an error or another step.
        uploadDone = true;
        unregisterListeners();
        setLoadingSpinnerVisible(false);
        contentText.setVisibility(View.INVISIBLE);
        circleLayout.setVisibility(View.VISIBLE);
        backText.setVisibility(View.VISIBLE);
        circleImage.setBackgroundResource(R.drawable.update_circle_succeed);
        centerImage.setBackgroundResource(R.drawable.update_icon_succeed);
        // DONE makes the next button, now labelled OK, finish with the update-done result.
        state = UpdateState.DONE;
        failText.setText(R.string.firmware_upload_success);
        // The success text stays for one second, then changes to the install message.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                failText.setText(R.string.firmware_check_firmware_install);
            }
        }, 1000);
        nextButton.setText(R.string.ok);
        versionText.setText(getString(R.string.firmware_version_title, firmwareInfo.get("firmwareCode")));
        // Clears the stored lens version, since the camera is now installing new lens firmware.
        CameraManager.getInstance().getCameraBean().setLensVersion("");
    }

    private void ensureReady() {
        // Checks run in order: bound, BLE connected, then camera Wi-Fi. The first two failures
        // show their error after a two-second delay and stop the flow.
        if (!CameraManager.getInstance().isBound()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showError(ERROR_UNBOUND);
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
        // Without camera Wi-Fi it connects first. connectionListener.onConnected then calls
        // ensureReady again, which reaches startUpdate.
        if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            failText.setText(R.string.firmware_connecting_camera);
            connectCamera();
        } else {
            startUpdate();
        }
    }

    private void connectCamera() {
        // CONNECTING is the state the BLE listener and connectionListener wait for before moving
        // on to the Wi-Fi connection and the next step.
        state = UpdateState.CONNECTING;
        BleCameraManager.getInstance().startBleSession();
    }

    private void setLoadingSpinnerVisible(boolean on) {
        // Turning the spinner on hides the next button so it cannot be pressed again mid-step.
        // Turning it off shows the button and stops the rotation.
        if (on) {
            circleImage.setBackgroundResource(R.drawable.update_circle_loading);
            centerImage.setBackgroundResource(R.drawable.update_icon_loading);
            circleImage.startAnimation(createRotateAnimation());
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            circleImage.clearAnimation();
        }
    }

    //*************************************************
    // 错误处理
    //*************************************************
    private void showError(int errorCode) {
        // Keeps the first error shown. A second error cannot overwrite the state or message until
        // something resets the state.
        if (state == UpdateState.UNBOUND || state == UpdateState.DISCONNECTED || state == UpdateState.RETRY) return;
        setLoadingSpinnerVisible(false);
        backText.setVisibility(View.VISIBLE);
        circleImage.clearAnimation();
        circleImage.setBackgroundResource(R.drawable.update_circle_fail);
        centerImage.setBackgroundResource(R.drawable.update_icon_fail);
        switch (errorCode) {
            case ERROR_UNBOUND:
                state = UpdateState.UNBOUND;
                failText.setText(R.string.firmware_camera_unbind);
                nextButton.setText(R.string.firmware_to_bind);
                break;
            case ERROR_DISCONNECTED:
                state = UpdateState.DISCONNECTED;
                failText.setText(R.string.firmware_connect_fail);
                nextButton.setText(R.string.firmware_to_connect);
                break;
            case ERROR_DOWNLOAD_FAIL:
                state = UpdateState.RETRY;
                failText.setText(R.string.firmware_fail_download);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_FIRMWARE_FAIL:
                state = UpdateState.RETRY;
                failText.setText(R.string.firmware_fail_general);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_BATTERY_LOW:
                state = UpdateState.RETRY;
                failText.setText(R.string.firmware_fail_battery_low);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_SD_CARD:
                state = UpdateState.RETRY;
                failText.setText(R.string.firmware_fail_sd_card);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_GET_STATUS_FAIL:
                state = UpdateState.RETRY;
                failText.setText(R.string.firmware_get_status_fail);
                nextButton.setText(R.string.refresh);
                break;
            case ERROR_UPLOAD_FAIL:
                state = UpdateState.RETRY;
                failText.setText(R.string.firmware_upload_fail);
                nextButton.setText(R.string.refresh);
                break;
            // A lens mismatch is final. DONE makes the next button finish the activity, and the
            // version line shows the projectId from firmwareInfo.
            case ERROR_LENS_NOT_MATCH:
                state = UpdateState.DONE;
                failText.setText(R.string.firmware_update_lens_not_match);
                versionText.setText(getString(R.string.firmware_update_lens_change, firmwareInfo.get("projectId")));
                nextButton.setText(R.string.ok);
                break;
            // An unknown code still moves to RETRY, but leaves the text and icons from before
            // apart from the failure images.
            default:
                state = UpdateState.RETRY;
                break;
        }
    }

    private void onNextClicked() {
        // Central dispatcher for the next button and for internal continuation. READY, PROGRESS
        // and INPROGRESS match no case, so a press in those states does nothing.
        Logger.debug(TAG, "Status: " + state);
        // The start, retry and in-flow states share one path, which shows the progress view and
        // then resumes at either download or upload, depending on downloaded.
        switch (state) {
            case INIT:
            case RETRY:
            case DOWNLOADING:
            case CONNECTING:
                contentText.setVisibility(View.INVISIBLE);
                circleLayout.setVisibility(View.VISIBLE);
                versionText.setText(R.string.firmware_update_no_operate);
                failText.setText(R.string.firmware_connecting_camera);
                setLoadingSpinnerVisible(true);
                if (downloaded) {
                    state = UpdateState.READY;
                    Logger.info(TAG, "Begin to upgrade...");
                    ensureReady();
                } else {
                    startDownload();
                }
                break;
            // Both screens are opened with request code 100. onActivityResult turns their outcome
            // into RETRY or the disconnect error.
            case UNBOUND:
                startActivityForResult(new Intent(appContext, CameraBindingActivity.class), 100);
                break;
            case DISCONNECTED:
                startActivityForResult(new Intent(appContext, CameraConnectActivity.class), 100);
                break;
            case DONE:
                Intent intent = new Intent();
                intent.putExtra("return_from_firm_update", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Checks whether the camera is bound. With internet it needs only a BLE connection to check
     * and download. Without internet it needs BLE plus camera Wi-Fi, and connects to the camera
     * first if that Wi-Fi is missing.
     */
    private void startDownload() {
        if (!CameraManager.getInstance().isBound()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showError(ERROR_UNBOUND);
                }
            }, 2000);
            return;
        }
        if (BleCameraManager.getInstance().isNetworkAvailable()) {
            if (BleCameraManager.getInstance().isConnected()) {
                // The listener must be set before the check, since the check's status 0 is what
                // triggers the download in downloadListener.
                LensUpdateManager.getInstance().setListener(downloadListener);
                LensUpdateManager.getInstance().checkLensUpdate(firmwareInfo.get("projectId"), true);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showError(ERROR_DISCONNECTED);
                    }
                }, 2000);
            }
        } else {
            if (!BleCameraManager.getInstance().isConnected()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showError(ERROR_DISCONNECTED);
                    }
                }, 2000);
                return;
            }
            if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                LensUpdateManager.getInstance().setListener(downloadListener);
                LensUpdateManager.getInstance().checkLensUpdate(firmwareInfo.get("projectId"), false);
            } else {
                failText.setText(R.string.firmware_connecting_camera);
                connectCamera();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectionManager.addListener(connectionListener);
        BleCameraManager.getInstance().addListener(cameraStatusListener);
        // Android delivers onActivityResult before onResume. A successful return from the bind or
        // connect screen sets RETRY there, and the flow restarts here automatically.
        if (state == UpdateState.RETRY) {
            state = UpdateState.INIT;
            nextButton.setText(R.string.refresh);
            onNextClicked();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops Wi-Fi and BLE callbacks while the activity is not in the foreground. Download
        // callbacks stay registered.
        connectionManager.removeListener(connectionListener);
        BleCameraManager.getInstance().removeListener(cameraStatusListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending camera requests and the download so their callbacks do not reach the
        // destroyed activity.
        httpClient.cancelTag(statusRequest);
        httpClient.cancelTag(uploadRequest);
        LensUpdateManager.getInstance().cancelDownload();
        unregisterListeners();
    }

    private RotateAnimation createRotateAnimation() {
        // Rotates around the view's centre, one full turn per second. A repeat count of -1 repeats
        // it without end.
        RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(-1);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    private String getFirmwareDir() {
        return AppEnvironment.downloadDir;
    }

    private File getFirmwareFile() {
        // The file uploaded to the camera always has the fixed name lens.bin inside
        // AppEnvironment.downloadDir.
        return new File(getFirmwareDir(), "lens.bin");
    }

    @Override
    public void onBackPressed() {
        // Backing out while the Wi-Fi connection is being set up drops that connection.
        if (state == UpdateState.CONNECTING) {
            connectionManager.disconnectCameraWifi();
        }
        Intent intent = new Intent();
        // Reports the same result as the back text in clickListener, then also cancels requests,
        // listeners and the download.
        if (state == UpdateState.DONE || state == UpdateState.INPROGRESS) {
            intent.putExtra("return_from_firm_update", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            intent.putExtra("return_from_firm_update", false);
            setResult(RESULT_OK, intent);
            finish();
        }
        httpClient.cancelTag(statusRequest);
        httpClient.cancelTag(uploadRequest);
        unregisterListeners();
        LensUpdateManager.getInstance().cancelDownload();
    }

    private void unregisterListeners() {
        connectionManager.removeListener(connectionListener);
        BleCameraManager.getInstance().removeListener(cameraStatusListener);
        // Also drops the download listener, so no status or progress events reach this activity
        // afterwards.
        LensUpdateManager.getInstance().removeListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used for the bind and connect screens in onNextClicked.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                state = UpdateState.RETRY;
            } else {
                // showError changes nothing if the state is already UNBOUND, DISCONNECTED or
                // RETRY. The button label is still set to refresh afterwards.
                showError(ERROR_DISCONNECTED);
                nextButton.setText(R.string.refresh);
            }
        }
    }


}
