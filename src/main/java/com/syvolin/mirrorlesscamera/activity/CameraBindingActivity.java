/*
 * Runs the screen that finds a nearby camera over Bluetooth LE and pairs with it. Pressing the
 * next button first checks location permission and the location service, turns Bluetooth on, then
 * calls applyState, which acts on the current BindState: INIT clears the list and starts a scan
 * with a 20-second timeout, DONE hands off to the camera-connect screen, and UPGRADE checks for an
 * app update. Scan results arrive on the scan callback, are moved to the UI thread and added to
 * two parallel lists that back the on-screen device list. A single camera is paired automatically
 * after 3 seconds, and two or more are listed for the user to pick. The BleCameraManager listener
 * then shows the success or failure screen, and each outcome sets the state that the next button
 * press will apply.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppUpdateManager;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.FirmwareUpgradeManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.fragment.ConfirmDialog;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;
import com.syvolin.mirrorlesscamera.permissions.PermissionRequest;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CameraBindingActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "CameraBindingActivity";

    /**
     * Handler message codes. MSG_CONNECT_SWITCH triggers auto-pairing when exactly one camera was
     * found, and MSG_SCAN_TIMEOUT ends the scan.
     */
    private final static int MSG_SCAN_TIMEOUT   = 100;
    private final static int MSG_CONNECT_SWITCH = 101;

    /**
     * Delays in milliseconds: the scan gives up after 20000 ms, and after the first camera appears
     * the screen waits 3000 ms for others before auto-pairing.
     */
    private final static int SCAN_TIMEOUT_TIME  = 20 * 1000;
    private final static int LIST_CAMERA_TIME = 3 * 1000;

    /**
     * Codes passed to showFailure to pick the failure text; FAIL_BEHAVIOR and FAIL_TIME_OUT also
     * serve as helpCode values sent to the help screen.
     */
    private final static int FAIL_BEHAVIOR           = 100;
    private final static int FAIL_NOT_FOUND          = 101;
    private final static int FAIL_RELATED            = 102;
    private final static int FAIL_TIME_OUT           = 103;
    private final static int FAIL_BLE_ALREADY        = 104;
    private final static int FAIL_BLE_AREA           = 106;
    private final static int FAIL_BLE_UPGRADE        = 107;
    private final static int FAIL_BLE_LATEST         = 108;

    private BleCameraManager    bleManager;
    /**
     * devices and deviceNames are appended and cleared together, so index i in the adapter's names
     * is the device at index i; the list click handler depends on this.
     */
    private List<BluetoothDevice> devices;
    private List<String>        deviceNames;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Starts at INIT, so the first press of the next button starts a scan.
     */
    private BindState           state = BindState.INIT;
    /**
     * Address of the device currently being paired; reset to null when a new scan starts.
     */
    private String              deviceAddress;
    /**
     * Sent as "help_code" when the help link is tapped; only some failure cases overwrite it, so
     * others keep the previous value.
     */
    private int                 helpCode = FAIL_BEHAVIOR;

    private TextView            helpText;
    private TextView            titleText;
    private TextView            subtitleText;
    private ListView            deviceList;
    private TextView            listHeader;
    private RelativeLayout      descLayout;
    private Button              nextButton;
    private TextView            skipText;

    private ImageView           circleImage;
    private ImageView           centerImage;

    /**
     * True only between setScanning(true) and either setScanning(false) or the scan timeout; the
     * scan callback reads it before and after switching threads.
     */
    private boolean             scanning;
    /**
     * The system permission request is shown only once per activity instance; later denials open
     * PermissionsWarnActivity instead.
     */
    private boolean             firstPermissionRequest = true;

    /**
     * One callback instance is reused for every scan, and it holds the activity only weakly.
     */
    private BleScanCallback     scanCallback = new BleScanCallback(this);

    /**
     * Created on the main thread during field initialisation, so messages run on the UI thread and
     * may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT_SWITCH:
                    // Auto-pairing happens only if exactly one camera is still listed; a second
                    // camera arriving first would have shown the list instead.
                    if(devices.size() == 1) {
                        BluetoothDevice device = devices.get(0);
                        deviceAddress = device.getAddress();
                        // setScanning(false) stops the scan, drops the pending timeout and clears
                        // the spinner, so the spinner is started again to show pairing in
                        // progress.
                        setScanning(false);
                        setSearchAnimation(true);
                        Logger.info(TAG, "Connecting to device: " + device.getName());
                        boolean success = bleManager.requestPairing(deviceAddress, device.getName());
                        // A false return means the pairing request could not be started; otherwise
                        // the outcome arrives later through bleListener.
                        if (!success) {
                            showFailure(FAIL_BEHAVIOR);
                        }
                    }
                    break;

                case MSG_SCAN_TIMEOUT:
                    // Cleared before stopScan so device callbacks already queued on the UI thread
                    // see isScanning() false and are dropped.
                    scanning = false;
                    Logger.info(TAG, "BLE scan time out");
                    bleManager.stopScan();
                    setSearchAnimation(false);
                    bleManager.disconnect();

                    // Outcome depends on the count: 0 shows "not found"; 1 pairs now, removing the
                    // delayed auto-pair message first so pairing starts only once; 2 or more keep
                    // the list, relabel the button as rescan and reset state to INIT so the next
                    // press clears and rescans.
                    if(devices.size() == 0) {
                        showFailure(FAIL_NOT_FOUND);
                    } else if (devices.size() == 1) {
                        handler.removeMessages(MSG_CONNECT_SWITCH);
                        handler.sendEmptyMessage(MSG_CONNECT_SWITCH);
                    } else {
                        helpText.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        nextButton.setText(getString(R.string.binding_rescan));
                        state = BindState.INIT;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Registered in onCreate and removed in showSuccess and onDestroy; it turns pairing events and
     * errors into this screen's success or failure views.
     */
    private BleCameraManager.CameraEventListener bleListener =
            new BleCameraManager.CameraEventListener() {
                @Override
                public void onRefreshResult() {
                    Logger.info(TAG, "Camera BLE connected");
                }

                @Override
                public void onCameraStatus(String msg) {
                }

                @Override
                public void onOperationSuccess(int event) {
                    switch (event) {
                        // Event 1 leads to one of two outcomes. If the caller asked to go to live
                        // view and the firmware check fails, the activity returns RESULT_OK with
                        // "check_firmware_fail" and finishes without showing success. Otherwise
                        // the success screen is shown.
                        case 1:
                            if (getIntent().getBooleanExtra("jump_to_liveview", false)
                                    && !FirmwareUpgradeManager.getInstance().isFirmwareVersionValid()) {
                                Intent intent = new Intent();
                                intent.putExtra("check_firmware_fail", true);
                                activityContext.setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // The success screen is shown before the server bind. showSuccess
                                // also unregisters this listener, so later events no longer change
                                // the screen.
                                showSuccess();
                                CameraManager.getInstance().syncWithServer(null);
                            }
                            break;
                        // Event 4 only triggers a time sync, and event 0x64 only changes the
                        // titles to the binding-in-progress text.
                        case 4:
                            bleManager.syncTime();
                            break;
                        case 0x64:
                            titleText.setText(getString(R.string.binding_binding));
                            subtitleText.setText(getString(R.string.binding_check_camera));
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onDisconnected() {
                }

                @Override
                public void onLensInfo(String code) {
                }

                @Override
                public void onOperationError(int state, int errcode) {
                    // Errors reported with state 4 are ignored; for any other state the error code
                    // selects the failure screen, and unrecognised codes fall back to
                    // FAIL_RELATED.
                    switch (state) {
                        case 4:
                            break;
                        default:
                            switch (errcode) {
                                case 111:
                                    showFailure(FAIL_TIME_OUT);
                                    break;
                                case 110:
                                    showFailure(FAIL_BLE_ALREADY);
                                    break;
                                case 112:
                                {
                                    // The dialog title depends on whether the bound camera's model
                                    // name counts as international according to
                                    // CameraManager.isIntModel.
                                    final boolean isIntModel = CameraManager.isIntModel(CameraManager.getInstance().getCameraBean().getName());
                                    ConfirmDialog.newInstance(fragmentManager)
                                            .setTitle(getString(
                                                    isIntModel ? R.string.binding_ble_switch_to_int : R.string.binding_ble_switch_to_cn
                                            ))
                                            .setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnPositiveClickListener() {
                                                @Override
                                                public void onClick(ConfirmDialog dialog) {
                                                    // Confirming starts a background logout, switches
                                                    // the app's region to match the camera, and rescans.
                                                    // applyState sees INIT because
                                                    // showFailure(FAIL_BLE_AREA) below already ran when
                                                    // the dialog was shown. The rescan does not wait for
                                                    // the logout task to finish.
                                                    prepareConnection();
                                                    AppEnvironment.setInternational(isIntModel);
                                                    applyState();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.cancel), new ConfirmDialog.OnNegativeClickListener() {
                                                @Override
                                                public void onClick(ConfirmDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            }).show();

                                    showFailure(FAIL_BLE_AREA);
                                    break;
                                }
                                case 113:
                                    showFailure(FAIL_BLE_UPGRADE);
                                    break;
                                case 114:
                                    showFailure(FAIL_BLE_LATEST);
                                    break;
                                default:
                                    showFailure(FAIL_RELATED);
                                    break;
                            }
                            break;
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_binding);

        titleText = (TextView) findViewById(R.id.tvTitle);
        subtitleText = (TextView) findViewById(R.id.tvSubTitle);
        descLayout = (RelativeLayout) findViewById(R.id.rlDesc);
        nextButton = (Button) findViewById(R.id.btnNext);
        skipText = (TextView) findViewById(R.id.tvSkip);
        circleImage = (ImageView) findViewById(R.id.ivCircle);
        centerImage = (ImageView) findViewById(R.id.ivCenter);
        helpText = (TextView) findViewById(R.id.tvClick2Help);

        // Underlines the help text so it reads as a tappable link.
        helpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        nextButton.setOnClickListener(this);
        skipText.setOnClickListener(this);
        helpText.setOnClickListener(this);

        // The listener is attached as soon as the screen exists, but nothing scans or pairs until
        // the next button is pressed.
        bleManager = BleCameraManager.getInstance();
        bleManager.addListener(bleListener);

        initDeviceList();
    }

    /**
     * The adapter is backed by the deviceNames list itself, so adding to that list and calling
     * notifyDataSetChanged updates the view. The list stays hidden until a second camera is found.
     */
    private void initDeviceList() {
        devices = new ArrayList<BluetoothDevice>();
        deviceNames = new ArrayList<String>();
        deviceList = (ListView) findViewById(R.id.lvSelectCamera);
        listHeader = (TextView) findViewById(R.id.tvSelectCameraHeader);
        deviceAdapter = new ArrayAdapter<String>(this, R.layout.item_bluetooh_device, deviceNames);
        deviceList.setAdapter(deviceAdapter);
        listHeader.setVisibility(View.GONE);
        deviceList.setVisibility(View.GONE);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices directly because addDevice appends to devices and
                // deviceNames together.
                BluetoothDevice device = devices.get(position);
                deviceAddress = device.getAddress();
                // Stopping the scan first removes the pending timeout and auto-pair messages so
                // neither fires during pairing; the spinner is cleared and then started again to
                // show the pairing phase.
                setScanning(false);
                setSearchAnimation(false);
                setDeviceListVisible(false);
                nextButton.setVisibility(View.INVISIBLE);
                helpText.setVisibility(View.INVISIBLE);

                setSearchAnimation(true);
                Logger.info(TAG, "Connecting to device: " + device.getName());
                    boolean success = bleManager.requestPairing(deviceAddress, device.getName());
                    if (!success) {
                        showFailure(FAIL_BEHAVIOR);
                    }
            }
        });
    }

    /**
     * Swaps the device list with the description block. The next button is hidden only when the
     * list is shown, and is left as it is when the list is hidden.
     */
    private void setDeviceListVisible(boolean on) {
        if (on) {
            listHeader.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            descLayout.setVisibility(View.GONE);
        } else {
            listHeader.setVisibility(View.GONE);
            deviceList.setVisibility(View.GONE);
            descLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Three outcomes: with both location permissions granted, it either proceeds to Bluetooth or
     * asks for the location service to be turned on. On the first denial it requests the
     * permissions with code 103. After that it opens PermissionsWarnActivity listing fine
     * location.
     */
    @PermissionRequest(requestCode = 103)
    private void checkLocationAndProceed() {
        if (EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
                && PermissionChecker.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            if(CommonUtil.isLocationEnabled(getApplicationContext())){
                enableBluetoothAndApplyState();
            }else {
                showLocationServiceDialog();
            }
        }else if(firstPermissionRequest){
            EasyPermissions.requestPermissions(this, "", 103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            firstPermissionRequest = false;
        }else {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("DENIEDPMLIST", new ArrayList<String>(){{add(Manifest.permission.ACCESS_FINE_LOCATION);}});
            intent.setClass(this, PermissionsWarnActivity.class );
            startActivity(intent);
        }
    }


    /**
     * Asks for Bluetooth to be enabled if it is off, then re-checks. applyState runs only once
     * isEnabled() reports true; otherwise this call ends without scanning.
     */
    public void enableBluetoothAndApplyState() {
        if(!bleManager.isEnabled()) {
            bleManager.requestEnable(CameraBindingActivity.this);
        }
        if (bleManager.isEnabled()) {
            applyState();
        }
    }

    /**
     * When true, spins the circle image one full turn per second around its own centre, forever,
     * at constant speed. When false, stops the spin and restores the normal circle. Callers that
     * want an error or success circle must set it after calling this with false.
     */
    private void setSearchAnimation(boolean display) {
        if (display) {
            circleImage.setImageResource(R.drawable.connect_circle_search);
            RotateAnimation anime = new RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anime.setDuration(1 * 1000);
            anime.setRepeatCount(Animation.INFINITE);
            anime.setInterpolator(new LinearInterpolator());
            circleImage.startAnimation(anime);
        } else {
            circleImage.clearAnimation();
            circleImage.setImageResource(R.drawable.connect_circle_normal);
        }
    }

    /**
     * Turning on posts the timeout before starting the scan. Turning off acts only while scanning,
     * removing both pending messages so neither a timeout nor an auto-pair fires after the scan
     * has stopped.
     */
    private void setScanning(boolean on) {
        if (on) {
            handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, SCAN_TIMEOUT_TIME);
            scanning = true;
            Logger.info(TAG, "Start BLE scanning");
            BleCameraManager.getInstance().startScan(scanCallback);
            setSearchAnimation(true);
        } else if (scanning) {
            scanning = false;
            handler.removeMessages(MSG_SCAN_TIMEOUT);
            handler.removeMessages(MSG_CONNECT_SWITCH);
            Logger.info(TAG, "Stop BLE scanning");
            BleCameraManager.getInstance().stopScan();
            setSearchAnimation(false);
        }
    }

    /**
     * Every case except FAIL_BLE_UPGRADE returns state to INIT, so the next button rescans;
     * FAIL_BLE_UPGRADE sets UPGRADE, so the button re-runs the update check. Codes matching no
     * case get only the shared error images and a visible button.
     */
    private void showFailure(int failCode) {
        // The animation is stopped first because stopping it resets the circle image, which the
        // error image then replaces.
        setSearchAnimation(false);
        circleImage.setImageResource(R.drawable.connect_circle_error);
        centerImage.setImageResource(R.drawable.connect_icon_error_normal);
        nextButton.setVisibility(View.VISIBLE);

        switch (failCode) {
            case FAIL_RELATED:
                nextButton.setText(getString(R.string.binding_rebind));
                titleText.setText(getString(R.string.binding_fail));
                subtitleText.setText(getString(R.string.binding_camera_nearby));
                helpText.setVisibility(View.VISIBLE);
                helpCode = FAIL_BEHAVIOR;
                state = BindState.INIT;
                break;

            case FAIL_BLE_ALREADY:
                nextButton.setText(getString(R.string.binding_rebind));
                titleText.setText(getString(R.string.binding_fail));
                subtitleText.setText(getString(R.string.binding_ble_ignored));
                state = BindState.INIT;
                break;

            case FAIL_BLE_AREA:
                nextButton.setText(getString(R.string.binding_rebind));
                titleText.setText(getString(R.string.binding_fail));
                subtitleText.setText(getString(R.string.binding_ble_wrong_area));
                state = BindState.INIT;
                break;

            case FAIL_BLE_LATEST:
                nextButton.setText(getString(R.string.binding_rebind));
                titleText.setText(getString(R.string.binding_fail));
                subtitleText.setText(getString(R.string.connect_help_title_toggle_wifi_fail));
                state = BindState.INIT;
                helpText.setVisibility(View.VISIBLE);
                // This case sends FAIL_TIME_OUT to the help screen, while the other cases that
                // show the help link send FAIL_BEHAVIOR.
                helpCode = FAIL_TIME_OUT;
                break;

            case FAIL_BLE_UPGRADE:
                nextButton.setText(getString(R.string.update_app));
                titleText.setText(getString(R.string.binding_fail));
                subtitleText.setText(getString(R.string.binding_ble_wrong_area));
                state = BindState.UPGRADE;
                // The update check starts right away and runs again if the user presses the
                // button, through applyState's UPGRADE case.
                AppUpdateManager.getInstance().checkForUpdate(CameraBindingActivity.this, getSupportFragmentManager());
                break;

            case FAIL_NOT_FOUND:
                nextButton.setText(getString(R.string.binding_rebind));
                titleText.setText(getString(R.string.binding_fail));
                subtitleText.setText(getString(R.string.binding_camera_not_found));
                helpText.setVisibility(View.VISIBLE);
                helpCode = FAIL_BEHAVIOR;
                state = BindState.INIT;
                break;

            case FAIL_TIME_OUT:
                nextButton.setText(getString(R.string.binding_rebind));
                titleText.setText(getString(R.string.binding_fail));
                subtitleText.setText(getString(R.string.binding_ble_timeout));
                helpText.setVisibility(View.VISIBLE);
                helpCode = FAIL_BEHAVIOR;
                state = BindState.INIT;
                break;

            case FAIL_BEHAVIOR:
                nextButton.setText(getString(R.string.binding_rebind));
                titleText.setText(getString(R.string.binding_fail));
                subtitleText.setText(getString(R.string.binding_reset_camera));
                helpText.setVisibility(View.VISIBLE);
                helpCode = FAIL_BEHAVIOR;
                state = BindState.INIT;
                break;

            default:
                break;
        }
    }

    /**
     * Removing the listener keeps later BLE events from overwriting the success view. DONE makes
     * the next button open the connect screen, and makes skip or back leave the connection up.
     * RESULT_OK is set now so the caller sees success even if the user leaves by back.
     */
    private void showSuccess() {
        setSearchAnimation(false);

        bleManager.removeListener(bleListener);
        circleImage.setImageResource(R.drawable.connect_circle_succeed);
        centerImage.setImageResource(R.drawable.connect_icon_succeed_normal);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(getString(R.string.connection_title));

        titleText.setText(getString(R.string.binding_success));
        subtitleText.setText(getString(R.string.binding_success_welcome));
        descLayout.setVisibility(View.INVISIBLE);
        skipText.setText(getString(R.string.connection_cancel));
        state = BindState.DONE;
        setResult(RESULT_OK);
    }

    /**
     * setScanning(false) acts only if a scan is still running, and removing the listener again is
     * expected after a success. Clearing the handler stops a pending timeout or auto-pair from
     * touching views after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setScanning(false);
        bleManager.removeListener(bleListener);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Priority order: "jump_to_main" wins regardless of state; the status and CamMaster screens
     * are opened only after a successful bind. In every other case the activity finishes, with
     * RESULT_OK if bleManager reports a bound camera. For example, with "jump_to_camera_status"
     * set but the user skipping before success, state is INIT and the activity just finishes.
     */
    private void jumpAfterBinding() {
        boolean jumpMain = getIntent().getBooleanExtra("jump_to_main", false);
        boolean jumpCameraStatus = getIntent().getBooleanExtra("jump_to_camera_status", false);
        boolean jumpCamMaster = getIntent().getBooleanExtra("jump_cam_master", false);

        if (jumpMain) {
            ActivityNavigator.launchAndFinish(CameraBindingActivity.this, MainActivity.class);
        } else if (state == BindState.DONE && jumpCameraStatus) {
            ActivityNavigator.launchAndFinish(CameraBindingActivity.this, CameraStatusActivity.class);
        } else if (state == BindState.DONE && jumpCamMaster) {
            ActivityNavigator.launchAndFinish(CameraBindingActivity.this, CameraMasterLearnActivity.class);
        } else {
            if (bleManager.isBound()) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    /**
     * INIT resets the found devices and shows the scanning view. DONE opens CameraConnectActivity
     * with "auto_jump_to_next" false and finishes this screen. UPGRADE repeats the app update
     * check.
     */
    private void applyState() {
        switch (state) {
            case INIT:
                deviceAddress = null;
                // Both lists are cleared together to keep their indexes aligned, and the adapter
                // is notified so the visible list empties.
                devices.clear();
                deviceNames.clear();
                deviceAdapter.notifyDataSetChanged();
                centerImage.setImageResource(R.drawable.connect_icon_camera_choose_normal);
                setSearchAnimation(true);
                setScanning(true);
                nextButton.setVisibility(View.INVISIBLE);
                descLayout.setVisibility(View.INVISIBLE);
                helpText.setVisibility(View.INVISIBLE);
                titleText.setText(getString(R.string.binding_scanning));
                subtitleText.setText(getString(R.string.binding_camera_nearby));
                setDeviceListVisible(false);
                break;

            case DONE:
                // The first matching caller flag decides the extras; "jump_to_camera_status"
                // forwards both it and "jump_cam_master", and starts the next screen directly
                // instead of through ActivityNavigator.
                boolean jumpCameraLearn = getIntent().getBooleanExtra("jump_to_camera_status", false);
                boolean jumpCamMaster = getIntent().getBooleanExtra("jump_cam_master", false);
                boolean jumpLiveview = getIntent().getBooleanExtra("jump_to_liveview", false);
                Intent cConnectIntent = new Intent(activityContext,CameraConnectActivity.class);
                cConnectIntent.putExtra("auto_jump_to_next",false);

                if (jumpCameraLearn) {
                    cConnectIntent.putExtra("jump_to_camera_status",true);
                    cConnectIntent.putExtra("jump_cam_master",true);
                    startActivity(cConnectIntent);
                    finish();
                } else if (jumpCamMaster) {
                    cConnectIntent.putExtra("jump_cam_master",true);
                    ActivityNavigator.launchIntentAndFinish(activityContext,cConnectIntent);
                } else if (jumpLiveview) {
                    cConnectIntent.putExtra("jump_to_liveview",true);
                    ActivityNavigator.launchIntentAndFinish(activityContext,cConnectIntent);
                } else {
                    ActivityNavigator.launchIntentAndFinish(activityContext,cConnectIntent);
                }
                break;

            case UPGRADE:
                AppUpdateManager.getInstance().checkForUpdate(CameraBindingActivity.this, getSupportFragmentManager());
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A camera is disconnected only if binding has not succeeded; after success the connection
        // is kept for the next screen.
        if (state != BindState.DONE) {
            bleManager.disconnect();
        }
        CameraWifiManager.getInstance().setConnecting(false);
        // jumpAfterBinding may already finish or replace this activity before the default back
        // handling runs.
        jumpAfterBinding();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The next button always goes through the location and Bluetooth checks, whatever the
        // state; applyState then decides between scanning, continuing and updating.
        switch (v.getId()) {
            case R.id.btnNext:
                checkLocationAndProceed();
                break;

            case R.id.tvClick2Help:
                StatisticHelper.trackCountEvent("category_connect", "PairCameraHelp");
                // The help screen receives the code chosen by the last failure shown.
                Intent intent = new Intent(appContext, ConnectHelpActivity.class);
                intent.putExtra("help_code", helpCode);
                ActivityNavigator.launchIntent(activityContext, intent);
                break;

            case R.id.tvSkip:
                // Same as the back handling, but without the default back behaviour.
                if (state != BindState.DONE) {
                    bleManager.disconnect();
                }
                CameraWifiManager.getInstance().setConnecting(false);
                jumpAfterBinding();
                break;
        }
    }

    /**
     * Devices are matched by address because an LE scan can report the same device many times.
     */
    private boolean isDeviceListed(BluetoothDevice device) {
        for (BluetoothDevice d : devices) {
            if (d.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read by the scan callback from both the scan thread and the UI thread.
     */
    private boolean isScanning() {
        return scanning;
    }

    /**
     * Ignores devices with no name, names BleCameraManager does not accept, and repeats. The first
     * camera schedules auto-pairing in 3 seconds. The second cancels it and shows the list, and
     * later ones only refresh the list. For example, camera A at 0 s schedules pairing for 3 s,
     * then camera B at 1 s cancels it and both appear for selection.
     */
    private void addDevice(BluetoothDevice device) {
        String name = device.getName();
        if (name == null) {
            return;
        }
        if (BleCameraManager.isBleDeviceName(name) && !isDeviceListed(device)) {
            devices.add(device);
            deviceNames.add(name);
            if (devices.size() > 1) {
                if(devices.size() == 2) {
                    handler.removeMessages(MSG_CONNECT_SWITCH);
                    setSearchAnimation(false);
                    // The spinner is stopped and started again around showing the list, so it
                    // restarts from zero.
                    setDeviceListVisible(true);
                    setSearchAnimation(true);
                }
                deviceAdapter.notifyDataSetChanged();
            } else {
                handler.sendEmptyMessageDelayed(MSG_CONNECT_SWITCH, LIST_CAMERA_TIME);
            }
        }
    }

    /**
     * Shows a loading dialog on the UI thread, logs out on a background thread, and dismisses the
     * dialog when done. Callers continue immediately without waiting for the logout.
     */
    private void prepareConnection() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                CameraBindingActivity.this.showLoadingDialog(false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                AppEnvironment.logout(CameraBindingActivity.this.appContext);
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                CameraBindingActivity.this.dismissLoadingDialog();
            }
        }.execute();
    }

    /**
     * The positive button opens the system location settings with request code 1, and
     * onActivityResult repeats the location check when the user returns.
     */
    private void showLocationServiceDialog(){
        ConfirmDialog.newInstance(fragmentManager).setTitle(getString(R.string.title_need_location_service)).setPositiveButton(getString(R.string.go_open), new ConfirmDialog.OnPositiveClickListener() {
            @Override
            public void onClick(ConfirmDialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1); // 设置完成后返回到原来的界面
            }
        }).setNegativeButton(getString(R.string.cancel), new ConfirmDialog.OnNegativeClickListener() {
            @Override
            public void onClick(ConfirmDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, and the result code is ignored because the check reads
        // the current location setting again.
        if(requestCode == 1){
            checkLocationAndProceed();
        }

    }

    /**
     * Static and holding the activity through a WeakReference, so the scan callback does not keep
     * a finished activity alive.
     */
    private final static class BleScanCallback implements
            BluetoothAdapter.LeScanCallback {
        private WeakReference<Activity> activityRef;

        BleScanCallback(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Logger.info(TAG, "Found BLE device:" + device.getName() + " mac:" + device.getAddress() + " rssi:" + rssi);
            final CameraBindingActivity activity = (CameraBindingActivity) activityRef.get();

            // Scan results arrive off the UI thread. The scanning flag is checked before posting
            // and again inside the runnable, because the scan may stop between the two.
            if (activity != null && activity.isScanning()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isScanning()) {
                            return;
                        }
                        activity.addDevice(device);
                    }
                });
            }
        }
    }

    /**
     * States of camera binding.
     */
    private enum BindState {
        /**
         * INIT makes the next button start a fresh scan, DONE makes it continue to the connect
         * screen, and UPGRADE makes it run the app update check.
         */
        INIT,
        DONE,
        UPGRADE
    }
}
