/*
 * Runs the camera unbind flow, with a state field that decides what the next and back controls do.
 * The next button first passes a location permission check. The unbind step then clears download
 * and device data, asks the BLE manager to unbind if a link is up, and after two seconds
 * completeUnbind blanks the camera bean, syncs it with the server, shows success and drops the BLE
 * and camera Wi-Fi links. In the DONE state, next and back lead to MainActivity. A BLE scan path
 * feeds results through a weakly held callback onto the UI thread, and a handler message ends the
 * scan after ten seconds, showing failure if no device address was found.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;
import com.syvolin.mirrorlesscamera.permissions.PermissionRequest;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.util.Logger;

import java.lang.ref.WeakReference;

/**
 * 取消绑定相机.
 */
public class CameraUnbindingActivity extends BaseActivity implements View.OnClickListener {

  /**
   * INIT means the next button starts the unbind. DONE means the next and back controls lead to
   * MainActivity.
   */
  private enum ConnectionState {
    INIT, // 初始态.
    DONE, // 断开完成.
  }

  private TextView titleView;
  private TextView subtitleView;
  private RelativeLayout descLayout;
  private Button nextButton;
  private ImageView circleImage;
  private ImageView centerImage;
  private TextView backView;
  /**
   * Only completeUnbind moves this to DONE. showFailure puts it back to INIT.
   */
  private ConnectionState state = ConnectionState.INIT;

  // 蓝牙相关成员.
  private BleCameraManager deviceManager;
  /**
   * Set by onDeviceFound. The scan timeout treats a null value as "no camera found" and shows the
   * failure view.
   */
  private String deviceAddress;
  /**
   * True only between starting and stopping a scan. onDeviceFound drops results while it is false,
   * and toggleBleScan(false) does nothing unless it is true.
   */
  private boolean scanning;
  /**
   * Built in the field initializer so it gets this activity, which the callback casts back to
   * CameraUnbindingActivity.
   */
  private BleScanCallback scanCallback = new BleScanCallback(this);
  /**
   * Created with the activity on the main thread, so its messages and posted runnables run there.
   * What 100 is the ten-second scan timeout sent by toggleBleScan. The two-second unbind runnable
   * is also posted here.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 100:
          scanning = false;
          Logger.info("CameraBindingActivity", "BLE scan time out");
          BleCameraManager.getInstance().stopScan();
          setLoadingAnimation(false);
          if (deviceAddress == null) {
            // 显示连接失败提示.
            showFailure();
          }
          break;
      }
    }

  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is set, so this comes ahead of
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera_unbinding);

    titleView = (TextView) findViewById(R.id.tvTitle);
    subtitleView = (TextView) findViewById(R.id.tvSubTitle);
    descLayout = (RelativeLayout) findViewById(R.id.rlDesc);
    nextButton = (Button) findViewById(R.id.btnNext);
    circleImage = (ImageView) findViewById(R.id.ivCircle);
    centerImage = (ImageView) findViewById(R.id.ivCenter);
    backView = (TextView) findViewById(R.id.tvBack);
    backView.setOnClickListener(this);

    nextButton.setOnClickListener(this);
    deviceManager = BleCameraManager.getInstance();
  }

  /**
   * 检查定位权限，已授权则进入下一步.
   */
  @PermissionRequest(requestCode = 105)
  private void checkPermissionAndProceed() {
    // Both the fine and the coarse location permissions must be granted, because Android needs
    // location permission for BLE scanning. The request code matches the annotation's 105.
    final String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    if (EasyPermissions.hasPermissions(this, perms)) {
      // 开启进入下一步操作.
      this.handleNextClick();
    } else {
      // 请求权限.
      EasyPermissions.requestPermissions(this, "", 105, perms);
    }
  }

  /**
   * Passing true swaps in the loading ring and spins it. Passing false stops the spin and shows
   * the success ring. Callers such as showFailure then replace that image.
   */
  private void setLoadingAnimation(boolean translucent) {
    if (translucent) {
      circleImage.setImageResource(R.drawable.remove_circle_loading);
      // Rotates 0 to 360 degrees about the image's own centre (0.5, 0.5 relative to self). Each
      // turn takes 1000 ms and repeats without end, and the linear interpolator keeps the speed
      // constant.
      RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
      rotateAnimation.setDuration(1000);
      rotateAnimation.setRepeatCount(Animation.INFINITE);
      rotateAnimation.setInterpolator(new LinearInterpolator());
      circleImage.startAnimation(rotateAnimation);
    } else {
      circleImage.clearAnimation();
      circleImage.setImageResource(R.drawable.remove_circle_succeed);
    }
  }

  /**
   * 开启或者关闭蓝牙扫描.
   *
   * @param enable 是否开启扫描.
   */
  private void toggleBleScan(boolean enable) {
    if (enable) {
      // 10秒超时
      handler.sendEmptyMessageDelayed(100, 10 * 1000);
      scanning = true;
      Logger.info("CameraBindingActivity", "Start BLE scanning");
      BleCameraManager.getInstance().startScan(scanCallback);
      setLoadingAnimation(true);
    } else if (scanning) {
      scanning = false;
      handler.removeMessages(100);
      Logger.info("CameraBindingActivity", "Stop BLE scanning");
      BleCameraManager.getInstance().stopScan();
      setLoadingAnimation(false);
    }
  }

  /**
   * The loading animation is stopped first, so the error ring is not left spinning. Resetting to
   * INIT lets the button, relabelled "rebind", start the unbind again.
   */
  private void showFailure() {
    setLoadingAnimation(false);
    circleImage.setImageResource(R.drawable.connect_circle_error);
    centerImage.setImageResource(R.drawable.connect_icon_error_normal);
    nextButton.setVisibility(View.VISIBLE);
    nextButton.setText(R.string.binding_rebind);
    titleView.setText(R.string.binding_fail);
    subtitleView.setText(R.string.binding_reset_camera);
    state = ConnectionState.INIT;
  }

  /**
   * Runs on the main thread two seconds after handleNextClick starts the unbind. Token, MAC and
   * BLE name are set to empty strings. The bind time is set to now if a user is logged in and
   * cleared otherwise. The bean is then synced with the server before the UI switches to success
   * and state becomes DONE.
   */
  private void completeUnbind () {
    CameraManager.getInstance().getCameraBean().setToken("");
    CameraManager.getInstance().getCameraBean().setMac("");
    if ( AppState.currentUser != null ) {
      CameraManager.getInstance().getCameraBean().setBindTime(System.currentTimeMillis());
    } else {
      CameraManager.getInstance().getCameraBean().clearBindTime();
    }
    CameraManager.getInstance().getCameraBean().setBleName("");

    CameraManager.getInstance().syncWithServer( null);
    setLoadingAnimation(false);
    nextButton.setVisibility(View.VISIBLE);
    circleImage.setImageResource(R.drawable.remove_circle_succeed);
    centerImage.setImageResource(R.drawable.remove_icon_disconnect);
    titleView.setText(R.string.binding_unbind_success);
    nextButton.setText(R.string.binding_unbind_complete);
    state = ConnectionState.DONE;

    // disconnect is only called while the BLE manager reports a live link. The camera Wi-Fi is
    // dropped either way.
    if (BleCameraManager.getInstance().isConnected()) {
      BleCameraManager.getInstance().disconnect();
    }
    CameraWifiManager.getInstance().disconnectCameraWifi();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the pending scan timeout and the two-second unbind runnable, so neither touches
    // views after the activity is gone.
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * 处理下一步状态操作.
   */
  private void handleNextClick() {
    switch (state) {
      case INIT:
        StatisticHelper.trackCountEvent("category_setting", "UnPairCamera");
        // The MAC is read here because completeUnbind later blanks it in the bean.
        String deviceId = CameraManager.getInstance().getCameraBean().getMac();

        // 显示连接进度
        setLoadingAnimation(true);
        titleView.setText(R.string.binding_is_unbinding);
        // Hidden while unbinding so the step cannot start twice. completeUnbind shows it
        // again.
        nextButton.setVisibility(View.INVISIBLE);

        CameraFileDownloadHelper.getInstance().clearAll();

        AppEnvironment.clearDeviceInfo();
        // The unbind request goes out only over a connected link. The delayed completeUnbind below
        // runs whether or not it was sent.
        if (deviceManager.isConnected()) {
          deviceManager.unbind(deviceId);
        }
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            completeUnbind();
          }
        }, 2 * 1000);// 延时2s
        break;
      case DONE:
        // After a finished unbind, the button opens the main screen and closes this one.
        ActivityNavigator.launch(activityContext, MainActivity.class);
        finish();
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnNext:
        // Goes through the permission check, which calls handleNextClick once location access is
        // granted.
        checkPermissionAndProceed();
        break;
      case R.id.tvBack:
        // After a finished unbind, back opens the main screen first. In every state this screen
        // then closes.
        if (state == ConnectionState.DONE) {
          ActivityNavigator.launch(activityContext, MainActivity.class);
        }
        finish();
        break;
    }
  }

  /**
   * 当找到设备.
   *
   * @param device 当前找到的BLE设备.
   */
  private void onDeviceFound(BluetoothDevice device) {

    // Ignores results that arrive after the scan was stopped or timed out.
    if (!scanning) {
      return;
    }

    // The first device whose name passes isBleDeviceName ends the scan. toggleBleScan(false) also
    // cancels the timeout, and the spinner is restarted because that stop cleared it. A false
    // result from connectCamera shows the failure view.
    if (BleCameraManager.isBleDeviceName(device.getName())) {
      deviceAddress = device.getAddress();
      toggleBleScan(false);
      setLoadingAnimation(true);
      Logger.info("CameraBindingActivity", "Found device: " + device.getName());
      if (!deviceManager.connectCamera()) {
        showFailure();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Once unbound, back goes to the main screen instead of the previous one.
    if (state == ConnectionState.DONE) {
      ActivityNavigator.launchAndFinish(activityContext, MainActivity.class);
      finish();
    } else {
      super.onBackPressed();
    }
  }
  /**
   * BLE扫描回调.
   *
   */
  private static final class BleScanCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * A weak reference, so a running scan does not keep the destroyed activity reachable. get()
     * returns null once it has been collected.
     */
    private WeakReference<Activity> activityRef;

    BleScanCallback(Activity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      Logger.info("CameraBindingActivity", "Found BLE device:" + device.getName()
              + " mac:" + device.getAddress() + " rssi:" + rssi);

      final CameraUnbindingActivity activity = (CameraUnbindingActivity) activityRef.get();

      // Results after the activity is collected are dropped. Otherwise the work is moved onto the
      // UI thread, because onDeviceFound reads fields and changes views.
      if (activity == null) {
        return;
      }

      // 在主线程处理找到的设备.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.onDeviceFound(device);
        }
      });
    }
  }
}
