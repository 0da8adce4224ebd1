/*
 * Shows a bound camera's battery, storage, Wi-Fi, body firmware and lens firmware state, and
 * offers connect, retry, unbind and update actions. On each resume, refreshStatus either reads
 * status over HTTP when the phone is on the camera's Wi-Fi or switches the screen to a
 * disconnected state. A successful status reply is written into the shared CameraManager camera
 * bean and CameraSettingParams before showBattery draws the ring. Lens and body firmware rows are
 * rebuilt from that bean, and LensUpdateManager decides in the background whether the lens row
 * becomes tappable. BLE events from BleCameraManager arrive through a listener that is registered
 * in onCreate and removed in onDestroy.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.FirmwareUpgradeManager;
import com.syvolin.mirrorlesscamera.common.LensUpdateManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.widget.RoundProgressBar;
import com.syvolin.util.Logger;

import java.util.Map;

/**
 * 说明：设备状态
 */

public class CameraStatusActivity extends BaseActivity {
    /**
     * Outer ring image; it swaps between the no-device, normal, low-power and charging drawables,
     * and it carries the rotation animation while the camera is charging.
     */
    private ImageView circleImage;
    private RoundProgressBar batteryProgress;
    private TextView percentText, batteryRemainText,
            remainStorageText, wifiText, wifiNameText, firmVersionText,
            firmVerText, masterLearnText, lensVersionText, lensVerText,
            noDeviceText, batteryChargingText;
    private ImageView percentNotationImage, chargingLightningImage;
    private FrameLayout lensLayout;
    private View bodyFirmwarePoint, lensFirmwarePoint;
    /**
     * Set only by showDisconnected: true makes the no-device text open the connect screen, and
     * false makes it retry the status request instead.
     */
    private boolean canConnect = true;
    /**
     * Lens firmware data loaded off the main thread by loadLensInfoAsync, and sent as JSON to
     * LensUpdateActivity when the lens row is tapped; it stays null until the first load finishes.
     */
    private Map<String, String> lensInfo;
    /**
     * Set from the result of a firmware or lens update screen and used up by the next
     * refreshStatus, which then skips the HTTP request and shows the disconnected state.
     */
    private boolean returnFromFirmUpdate = false;
    /**
     * Any message posted here runs a quiet refresh with no loading dialog; onDestroy clears its
     * pending messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            refreshStatus(false);
        }
    };
    /**
     * Tag returned by the last status request, kept so that onPause can cancel that request.
     */
    private Object statusTag;
    /**
     * Assigned on the first requestStatus call, so onPause checks it for null before cancelling.
     */
    private CameraHttpApi cameraApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_status);
        initViews();
        // Shows the firmware update dialog at once; an update check runs only when the phone is
        // not on the camera's Wi-Fi.
        FirmwareUpgradeManager.getInstance().showUpdateDialog(activityContext, true, null, "PairDeviceUpdateFirmware");
        if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            FirmwareUpgradeManager.getInstance().checkFirmwareUpdate(false);
        }
        // Callback
        BleCameraManager.getInstance().addListener(cameraEventListener);
    }

    private void initViews() {
        getTitleTextView().setText(R.string.camera_yi_M1);
        TextView leftText = getLeftTextView();
        leftText.setBackgroundResource(R.drawable.nav_back);
        leftText.setOnClickListener(clickListener);
        findViewById(R.id.unbind_btn).setOnClickListener(clickListener);
        noDeviceText = findViewById(R.id.no_device_tv);
        noDeviceText.setOnClickListener(clickListener);
        percentText = findViewById(R.id.percent_number_tv);
        // Loads the typeface from assets each time the screen is created; only the battery
        // percentage uses it.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Light.otf");
        percentText.setTypeface(typeface);
        percentText.setTextColor(getColorCompat(R.color.white));
        percentNotationImage = findViewById(R.id.percent_notation_iv);
        chargingLightningImage = findViewById(R.id.charging_lightning_iv);
        batteryChargingText = findViewById(R.id.battery_charging_tv);
        batteryRemainText = findViewById(R.id.battery_remain_tv);
        wifiText = findViewById(R.id.wifi_tv);
        wifiNameText = findViewById(R.id.wifi_name_tv);
        firmVersionText = findViewById(R.id.firm_version_tv);
        firmVerText = findViewById(R.id.firm_ver_tv);
        lensVerText = findViewById(R.id.lens_ver_tv);
        lensLayout = findViewById(R.id.lens_fl);
        lensVersionText = findViewById(R.id.lens_version_tv);
        bodyFirmwarePoint = findViewById(R.id.body_firmware_point);
        lensFirmwarePoint = findViewById(R.id.lens_firmware_point);
        circleImage = findViewById(R.id.outer_circle_iv);
        remainStorageText = findViewById(R.id.remain_storage_tv);
        masterLearnText = findViewById(R.id.manage_master_learn_tv);
        masterLearnText.setOnClickListener(clickListener);
        // 进度环
        batteryProgress = findViewById(R.id.roundProgressBar01_id);
        batteryProgress.setShowTextPercent(false);
        batteryProgress.setClockwise(false);
        // The battery widgets and the no-device prompt all start hidden; refreshStatus in onResume
        // later chooses between showBattery and showDisconnected.
        batteryProgress.setVisibility(View.GONE);
        percentText.setVisibility(View.GONE);
        percentNotationImage.setVisibility(View.GONE);
        batteryRemainText.setVisibility(View.GONE);
        remainStorageText.setVisibility(View.GONE);
        noDeviceText.setVisibility(View.GONE);
        circleImage.setImageResource(R.drawable.setting_binding_battery_nodevice);
        refreshLensInfo();
    }


    /**
     * 刷新镜头信息
     */

    private void refreshLensInfo() {
        // Both values come from the shared camera bean, which requestStatus updates from the
        // camera's reply.
        String mLensVersion = CameraManager.getInstance().getCameraBean().getLensVersion();
        String mLensType = CameraManager.getInstance().getCameraBean().getLensType();
        // 显示逻辑，优先显示版本信息，其次使用缓存信息
        if (TextUtils.isEmpty(mLensVersion)) {
            if (!TextUtils.isEmpty(CameraManager.getInstance().getCameraBean().getLensVersion4Display())) {
                showLensVersion("", CameraManager.getInstance().getCameraBean().getLensVersion4Display());
            } else {
                hideLensInfo();
            }
        } else {
            showLensVersion(mLensType, mLensVersion);
            // The background compatibility check runs only when a live version is present, since
            // only then can the row become tappable.
            loadLensInfoAsync();
        }
    }

    /**
     * 隐藏镜头信息
     */
    private void hideLensInfo() {
        lensLayout.setVisibility(View.GONE);
    }

    /**
     * 显示镜头信息
     */
    private void showLensVersion(String mLensType, String mLensVersion) {
        lensLayout.setVisibility(View.VISIBLE);
        lensVersionText.setTextColor(getColorCompat(R.color.black80));
        lensVerText.setTextColor(getColorCompat(R.color.black80));
        lensVerText.setText(mLensVersion);
        // An empty formatted name shows the plain title; otherwise the type is added in brackets
        // at 85% size.
        String lensTypeName = CommonUtil.formatLensName(mLensType);
        if (TextUtils.isEmpty(lensTypeName)) {
            lensVersionText.setText(R.string.lens_firmware_version);
        } else {
            // Title
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            String title = getString(R.string.lens_firmware_version);
            String lensType = "(" + lensTypeName + ")";
            ssb.append(title);
            ssb.append(lensType);
            // Worked example: a 16-character title with the name "AB" gives "(AB)" of length 4, so
            // the smaller span covers indexes 16 to 20.
            int startIndex = title.length();
            int endIndex = title.length() + lensType.length();
            ssb.setSpan(new RelativeSizeSpan(0.85f), startIndex, endIndex, 0);
            lensVersionText.setText(ssb);
        }
    }

    /**
     * 获取摄像头状态
     *
     * @param showLoading 是否需要显示进度条
     */

    private void requestStatus(boolean showLoading) {
        // Also stores the API for onPause, which cancels the request by its tag.
        cameraApi = CameraHttpApi.getInstance();
        if (showLoading) {
            showLoadingDialogText(R.string.camera_get_status, false);
        }
        // The callbacks below update views directly, so the ResultCallback has to deliver them on
        // the UI thread.
        statusTag = cameraApi.requestCameraStatus(new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> response) {
                Logger.debug("CameraStatusActivity", "Response: " + response);
                if (response != null) {
                    // 以下字段为必传字段
                    int battery = Integer.valueOf(response.get("batteryLevel"));
                    int storage = Integer.valueOf(response.get("SurplusPhotoCnts"));
                    Logger.debug("CameraStatusActivity", "battery " + battery + " storage " + storage);
                    // Update params
                    CameraSettingParams.batteryLevel = battery;
                    CameraSettingParams.timerIndex = storage;
                    // 以下字段为可选字段
                    String lensVersion = "", lensType = "";
                    if (response.containsKey("lenVer")) {
                        lensVersion = response.get("lenVer");
                    }
                    if (response.containsKey("lenType")) {
                        lensType = response.get("lenType");
                    }
                    // 设置镜头信息Model
                    CameraManager.getInstance().getCameraBean().setLensVersion(lensVersion);
                    if (!TextUtils.isEmpty(lensVersion)) {
                        CameraManager.getInstance().getCameraBean().setLensVersion4Display(lensVersion);
                    }
                    CameraManager.getInstance().getCameraBean().setLensType(lensType);
                    Logger.debug("CameraStatusActivity", "battery " + battery + " storage " + storage + " lensVersion " + lensVersion);
                    // showBattery also refreshes the lens row and starts the lens compatibility
                    // check, so the lens values must be written above first.
                    showBattery(battery, storage);
                }
                // The dialog is closed even when the response is null, but in that case the
                // battery ring is not redrawn.
                dismissLoadingDialog();
            }

            @Override
            public void onCodeError(int code, String desc) {
                Logger.debug("CameraStatusActivity", "-----onFailure----");
                // Off the camera's Wi-Fi, the prompt offers to connect; on it, the request failed
                // for another reason, so the prompt offers a retry.
                showDisconnected(!CameraWifiManager.getInstance().isConnectedToCamera());
                dismissLoadingDialog();
                ToastUtil.showShort(R.string.camera_get_status_fail);
            }

            @Override
            public void onException(Exception e) {
                Logger.debug("CameraStatusActivity", "-----onError----");
                showDisconnected(!CameraWifiManager.getInstance().isConnectedToCamera());
                dismissLoadingDialog();
                ToastUtil.showShort(R.string.camera_get_status_fail);
            }
        });
    }

    /**
     * Sets colours for the Wi-Fi and master-learn rows: when available, master-learn gets the
     * arrow and can be clicked; when unavailable, everything is greyed and it cannot be clicked.
     * The SSID comes from the bean in both cases.
     */
    private void updateWifiUi(boolean isAvailable) {
        String wifiName = CameraManager.getInstance().getCameraBean().getWifiSsid();
        if (isAvailable) {
            wifiText.setTextColor(getColorCompat(R.color.black80));
            wifiNameText.setTextColor(getColorCompat(R.color.black80));
            masterLearnText.setTextColor(getColorCompat(R.color.black80));
            masterLearnText.setClickable(true);
            masterLearnText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(appContext, R.drawable.setting_icon_next_normal), ContextCompat.getDrawable(appContext, R.drawable.setting_line));
            wifiNameText.setText(wifiName);
        } else {
            wifiText.setTextColor(getColorCompat(R.color.black30));
            wifiNameText.setTextColor(getColorCompat(R.color.black30));
            firmVersionText.setTextColor(getColorCompat(R.color.black30));
            firmVerText.setTextColor(getColorCompat(R.color.black30));
            masterLearnText.setTextColor(getColorCompat(R.color.black30));
            masterLearnText.setClickable(false);
            masterLearnText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(appContext, R.drawable.setting_line));
            wifiNameText.setText(wifiName);
        }
        // Runs last so that the firmware row, which the unavailable branch greys out, is set back
        // to dark text and rechecked.
        updateFirmwareUi();
    }


    /**
     * 更新固件信息UI
     */
    private void updateFirmwareUi() {
        String mFirmwareVersion = CameraManager.getInstance().getCameraBean().getFirmwareVersion();
        String mFirmwareVersion4Display = CameraManager.getInstance().getCameraBean().getFirmwareVersion4Display();
        // A non-empty code means a newer body firmware matches the current version, and this
        // decides whether the row is tappable.
        String firmwareCode = FirmwareUpgradeManager.getInstance().getMatchingFirmwareCode(mFirmwareVersion);
        // 更新固件版本
        firmVersionText.setTextColor(getColorCompat(R.color.black80));
        firmVerText.setTextColor(getColorCompat(R.color.black80));
        // The display copy of the version is used when the live version is empty.
        if (!TextUtils.isEmpty(mFirmwareVersion)) {
            firmVerText.setText(mFirmwareVersion);
        } else {
            firmVerText.setText(mFirmwareVersion4Display);
        }
        // This looks up the same view as firmVersionText.
        TextView bodyFirmwareVersionText = findViewById(R.id.firm_version_tv);
        // Both branches change the red dot, the click listener and the arrow together, so the
        // three always agree.
        if (!TextUtils.isEmpty(firmwareCode)) {
            // 若固件有新版本，将固件版本项显示为可点击（显示右侧箭头），更新固件状态小红点（body）显示
            bodyFirmwarePoint.setVisibility(View.VISIBLE);
            setArrowDrawable(bodyFirmwareVersionText, true);
            bodyFirmwareVersionText.setOnClickListener(clickListener);
        } else {
            // 设置固件版本项为不可点击，更新固件状态小红点（body）隐藏
            bodyFirmwarePoint.setVisibility(View.INVISIBLE);
            bodyFirmwareVersionText.setOnClickListener(null);
            setArrowDrawable(bodyFirmwareVersionText, false);
        }
    }

    /**
     * Click handler shared by the back button, unbind button, no-device text, master-learn row
     * and, when an update is available, the firmware and lens rows.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.no_device_tv:
                    // canConnect is set by showDisconnected; after a failed request on the
                    // camera's Wi-Fi it is false, and tapping retries with a loading dialog.
                    if (canConnect) {
                        ActivityNavigator.launch(activityContext, CameraConnectActivity.class);
                    } else {
                        //获取时显示loading
                        requestStatus(true);
                    }
                    break;
                case R.id.tv_left:
                    finish();
                    break;
                case R.id.unbind_btn:
                    ActivityNavigator.launch(activityContext, CameraUnbindingActivity.class);
                    break;
                // Both update screens use request code 1, and onActivityResult reads the same
                // extra from either one.
                case R.id.firm_version_tv:
                    Intent firmUpdate = new Intent(CameraStatusActivity.this, FirmwareUpdateActivity.class);
                    startActivityForResult(firmUpdate, 1);
                    break;
                case R.id.lens_fl:
                    Intent lensUpdate = new Intent(CameraStatusActivity.this, LensUpdateActivity.class);
                    // lensInfo is null until loadLensInfoAsync completes, and Gson then serialises
                    // it as null.
                    lensUpdate.putExtra("lens_firmware", AppConfig.gson.toJson(lensInfo));
                    startActivityForResult(lensUpdate, 1);
                    break;
                case R.id.manage_master_learn_tv:
                    StatisticHelper.trackCountEvent("category_setting", "TemplateManagement");
                    ActivityNavigator.launch(activityContext, CameraMasterLearnActivity.class);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Listener for BLE events. Refresh and disconnect events re-evaluate the firmware row; status
     * and lens events handle only certain codes, and the other callbacks do nothing.
     */
    private BleCameraManager.CameraEventListener cameraEventListener = new BleCameraManager.CameraEventListener() {
        @Override
        public void onRefreshResult() {
            updateFirmwareUi();
        }

        @Override
        public void onDisconnected() {
            updateFirmwareUi();
        }

        @Override
        public void onCameraStatus(String code) {
            // Only these four status codes change the screen; any other code is ignored.
            switch (code) {
                case "3":
                case "9":
                case "8":
                case "7":
                    // View changes are posted to the UI thread because the callback can arrive on
                    // another thread.
                    runOnUiThread(() -> {
                        showDisconnected(true);
                        updateWifiUi(false);
                    });
                    loadLensInfoAsync();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onOperationSuccess(int percent) {

        }

        @Override
        public void onOperationError(int cost, int left) {

        }

        @Override
        public void onLensInfo(String code) {
            // Only code "3" redraws the lens row; other codes are ignored.
            if (code.equals("3")) {
                runOnUiThread(() -> refreshLensInfo());
            }
        }
    };

    /**
     * Reads lens info on a background thread, then sets the lens red dot, click listener and arrow
     * from isLensCompatible on the UI thread.
     */
    private void loadLensInfoAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // 镜头信息
                lensInfo = LensUpdateManager.getInstance().getLensInfo();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // Compatibility is asked of the manager again after the load, not worked out from
                // lensInfo.
                if (LensUpdateManager.getInstance().isLensCompatible()) {
                    lensFirmwarePoint.setVisibility(View.VISIBLE);
                    lensLayout.setOnClickListener(clickListener);
                    setArrowDrawable(lensVersionText, true);
                } else {
                    lensFirmwarePoint.setVisibility(View.INVISIBLE);
                    lensLayout.setOnClickListener(null);
                    setArrowDrawable(lensVersionText, false);
                }
            }
        }.execute();
    }

    /**
     * Picks how to refresh: after an update returns it shows the offline state with no request;
     * otherwise it requests status or shows offline depending on the camera Wi-Fi connection.
     */
    private void refreshStatus(boolean showLoading) {
        // The flag is reset first, so only the first refresh after an update takes this path.
        if (returnFromFirmUpdate) {
            returnFromFirmUpdate = false;
            showDisconnected(true);
            updateWifiUi(false);
            // 获取镜头信息
            if (!TextUtils.isEmpty(CameraManager.getInstance().getCameraBean().getLensVersion4Display())) {
                showLensVersion(CameraManager.getInstance().getCameraBean().getLensType(),
                        CameraManager.getInstance().getCameraBean().getLensVersion4Display());
            } else {
                hideLensInfo();
            }
            // 更新镜头固件
            if (lensFirmwarePoint.isShown()) {
                lensFirmwarePoint.setVisibility(View.INVISIBLE);
                lensLayout.setOnClickListener(null);
            }
        } else {
            // The loading dialog appears only when requested and only on the camera's Wi-Fi; the
            // Wi-Fi row becomes available at once, before the reply arrives.
            if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                // 成功连接时更新为实际电量
                requestStatus(showLoading);
                updateWifiUi(true);
            } else {
                showDisconnected(true);
                updateWifiUi(false);
            }
            // 更新镜头固件
            loadLensInfoAsync();
            // 获取镜头信息
            if (BleCameraManager.getInstance().isConnected()) {
                refreshLensInfo();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device cache is refreshed before the bound check so that a camera unbound on another
        // screen closes this one.
        BleCameraManager.getInstance().refreshDeviceCache();
        if (!CameraManager.getInstance().isBound()) {
            finish();
        } else {
            refreshStatus(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the status request so that its callback does not update this screen while it is
        // paused; cameraApi stays null until a request has been made.
        if (cameraApi != null) {
            cameraApi.cancelTag(statusTag);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed here because onCreate added it to the shared BleCameraManager.
        BleCameraManager.getInstance().removeListener(cameraEventListener);
        // Drops any queued refresh messages so none run after the activity is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 显示相应电池状态
     *
     * @param battery 电池电量
     * @param storage 剩余空间
     */
    private void showBattery(int battery, int storage) {
        batteryProgress.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);
        percentNotationImage.setVisibility(View.VISIBLE);
        batteryRemainText.setVisibility(View.VISIBLE);
        remainStorageText.setVisibility(View.VISIBLE);
        noDeviceText.setVisibility(View.GONE);
        chargingLightningImage.setVisibility(View.INVISIBLE);
        batteryChargingText.setVisibility(View.INVISIBLE);
        // Example: 20 gives the low colour and low-power ring, 60 the normal ring; both stop any
        // charging rotation and set progress and text.
        if (battery >= 0 && battery <= 100) {
            if (battery <= 25) {
                batteryProgress.setCircleProgressColor(getColorCompat(R.color.battery_low_cl));
                circleImage.setImageResource(R.drawable.setting_binding_battery_lowpower);
                setChargingAnimation(false);
            } else {
                batteryProgress.setCircleProgressColor(getColorCompat(R.color.battery_cl));
                circleImage.setImageResource(R.drawable.setting_binding_battery);
                setChargingAnimation(false);
            }
            batteryProgress.setProgress(battery);
            remainStorageText.setText(getString(R.string.camera_remaining_photos, storage));
            percentText.setText(battery + "");
        } else if (battery == 101) {
            batteryProgress.setVisibility(View.GONE);
            circleImage.setImageResource(R.drawable.setting_binding_battery_charging);
            remainStorageText.setText(getString(R.string.camera_remaining_photos, storage));
            percentText.setVisibility(View.INVISIBLE);
            percentNotationImage.setVisibility(View.GONE);
            chargingLightningImage.setVisibility(View.VISIBLE);
            batteryRemainText.setVisibility(View.INVISIBLE);
            batteryChargingText.setVisibility(View.VISIBLE);
            setChargingAnimation(true);
        } else {
            Logger.error("CameraStatusActivity", "----- Illegal parameters from CAMERA: <BatteryPercentage> -----" + battery);
        }
        // Each status reply also refreshes the lens row and its compatibility state.
        refreshLensInfo();
        loadLensInfoAsync();
    }

    /**
     * 充电动画
     */
    private boolean charging;

    /**
     * charging records whether the rotation is running, so repeated charging replies do not
     * restart the animation; turning charging off always clears it and resets the flag.
     */
    private void setChargingAnimation(boolean chargingState) {
        if (chargingState) {
            // 显示充电动画
            if (!charging) {
                circleImage.startAnimation(createRotateAnimation());
                charging = true;
            }
        } else {
            // 结束充电动画
            circleImage.clearAnimation();
            charging = false;
        }
    }

    private RotateAnimation createRotateAnimation() {
        // Rotates a full turn around the image centre every 2.5 seconds with linear speed,
        // repeating until clearAnimation is called.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2500);
        rotate.setRepeatCount(Animation.INFINITE);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        return rotate;
    }

    /**
     * 显示断开连接的提示
     *
     * @param isConnect true 提示连接 false 提示重试
     */
    private void showDisconnected(boolean isConnect) {
        // Hides every battery widget, shows the no-device ring and prompt, and stops any charging
        // animation before setting the prompt text.
        batteryProgress.setVisibility(View.GONE);
        percentText.setVisibility(View.GONE);
        percentNotationImage.setVisibility(View.GONE);
        batteryRemainText.setVisibility(View.GONE);
        remainStorageText.setVisibility(View.GONE);
        noDeviceText.setVisibility(View.VISIBLE);
        circleImage.setImageResource(R.drawable.setting_binding_battery_nodevice);
        chargingLightningImage.setVisibility(View.INVISIBLE);
        batteryChargingText.setVisibility(View.INVISIBLE);
        setChargingAnimation(false);
        // The chosen prompt is stored in canConnect, which decides what the next tap on the
        // no-device text does.
        if (isConnect) {
            noDeviceText.setText(R.string.camera_click_to_connect);
            canConnect = true;
        } else {
            noDeviceText.setText(R.string.camera_click_to_retry);
            canConnect = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1 sets the flag; onResume then runs refreshStatus,
        // which uses it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            returnFromFirmUpdate = data.getBooleanExtra("return_from_firm_update", false);
        }
    }

    /**
     * Both states keep the divider line below the text, and only the enabled state adds the right
     * arrow.
     */
    private void setArrowDrawable(TextView textView, boolean isEnabled) {
        if (isEnabled) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(appContext, R.drawable.setting_icon_next_normal), ContextCompat.getDrawable(appContext, R.drawable.setting_line));
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(appContext, R.drawable.setting_line));
        }
    }

}
