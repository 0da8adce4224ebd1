/*
 * Runs the phone-to-camera connection screen. It checks location permission, Bluetooth, the
 * location service, Wi-Fi and camera binding in turn, then opens a Bluetooth session and joins the
 * camera's Wi-Fi network. startConnecting registers the Bluetooth and Wi-Fi listeners and runs the
 * checks. handleCurrentState acts on the shared ConnectState field, which the listener callbacks
 * and showFailure update. A failure detaches both listeners and shows an error page, and its Next
 * button goes back through startConnecting, so the new state decides what happens next. A success
 * shows a first-bind welcome, opens live view, or moves on through jumpAfterConnect, depending on
 * launch extras.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import com.syvolin.mirrorlesscamera.common.AppUpdateManager;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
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
import com.syvolin.util.PreferenceHelper;

public class CameraConnectActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used here only for the delayed unbound failure posted in handleCurrentState, and cleared of
	 * pending callbacks in onDestroy.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			switch (what) {
			default:
				break;
			}
		}
	};

	private TextView titleView;
	private TextView subTitleView;
	private TextView skipView;
	private RelativeLayout descLayout;

	private TextView helpView;
	private Button nextButton;
	private ImageView circleImage;//最外圈
	private ImageView centerImage;//中间图像
	private CameraWifiManager cameraWifi;
	private BleCameraManager cameraManager;
	/**
	 * Comes from the jump_to_liveview extra. When true, a Wi-Fi success goes toward
	 * LiveViewActivity instead of the welcome or routing, and the flag is forwarded to
	 * CameraBindingActivity.
	 */
	private boolean jumpToLiveView = false;
	/**
	 * Comes from the auto_jump_to_next extra, default true. When true, every onResume calls
	 * startConnecting, so the whole check chain runs again each time the screen returns.
	 */
	private boolean autoJumpToNext = true;

	/**
	 * Chooses what handleCurrentState does, and so what the Next button does: INIT runs the
	 * connection checks, UNBOUND opens binding, DONE moves on, UNFORGET opens Wi-Fi settings,
	 * UPGRADE checks for an app update.
	 */
	private enum ConnectState {
		INIT, DONE, UNBOUND, UNFORGET, UPGRADE
	}

	private ConnectState state = ConnectState.INIT;

	/**
	 * Help codes are sent to ConnectHelpActivity as help_code and also pick the statistics reason.
	 * Failures that have no help case leave the earlier value in place.
	 */
	private final static int CODE_UNABLE_PAIR = 100;
	private final static int CODE_UNABLE_BT = 101;
	private final static int CODE_UNABLE_WIFI = 102;
	private final static int CODE_UNABLE_AUTO = 103;
	private int helpCode = CODE_UNABLE_PAIR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_binding);
		
		// The extras keep their defaults (live view off, auto-connect on) when the intent lacks
		// them.
		Intent intent = getIntent();
		if (intent != null) {
			jumpToLiveView = intent.getBooleanExtra("jump_to_liveview", false);
			autoJumpToNext = intent.getBooleanExtra("auto_jump_to_next", true);
		}

		titleView = (TextView) findViewById(R.id.tvTitle);
		subTitleView = (TextView) findViewById(R.id.tvSubTitle);
		// 100 selects the initial welcome title and subtitle.
		updateTitle(100);
		descLayout = (RelativeLayout) findViewById(R.id.rlDesc);

		nextButton = (Button) findViewById(R.id.btnNext);
		nextButton.setText(getString(R.string.next));
		skipView = (TextView) findViewById(R.id.tvSkip);
		skipView.setText(getString(R.string.connection_cancel));
		circleImage = (ImageView) findViewById(R.id.ivCircle);
		centerImage = (ImageView) findViewById(R.id.ivCenter);
		helpView = (TextView) findViewById(R.id.tvClick2Help);
		helpView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		nextButton.setOnClickListener(this);
		skipView.setOnClickListener(this);
		helpView.setOnClickListener(this);
		
		// Shared singletons. The listeners are attached only in startConnecting, not here.
		cameraManager = BleCameraManager.getInstance();
		cameraWifi = CameraWifiManager.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On return from the Wi-Fi settings opened for failure 123, the state goes back to INIT.
		// With auto-connect off, the checks run directly here without the permission and Bluetooth
		// steps. With it on, startConnecting below runs the full chain anyway.
		if (state == ConnectState.UNFORGET) {
			state = ConnectState.INIT;
			if (!autoJumpToNext) {
				if (CommonUtil.isLocationEnabled(getApplicationContext())) {
					handleCurrentState();
				}else {
					showLocationServiceDialog();
				}
			}
		}
		if (autoJumpToNext) {
			startConnecting();
		}
	}

	/**
	 * Request code 104 is the same code passed to requestPermissions below.
	 */
	@PermissionRequest(requestCode = 104)
	private void checkPermissionsAndConnect() {
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			// If Bluetooth is off, an enable request is made. The second isEnabled check then
			// continues only if Bluetooth is already on by that point; otherwise this call does
			// nothing more.
			if (!cameraManager.isEnabled()) {
				cameraManager.requestEnable(this);
			}
			if (cameraManager.isEnabled()) {
				if (CommonUtil.isLocationEnabled(getApplicationContext())) {
					handleCurrentState();
				}else {
					showLocationServiceDialog();
				}
			}
		} else {
			// Asks for both location permissions under code 104 with a blank rationale.
			EasyPermissions.requestPermissions(this, " ", 104, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		
	}

	// 开始或停止外圈的搜索旋转动画
	private void setSearchAnimation(boolean translucent) {
		if (translucent) {
			circleImage.setImageResource(R.drawable.connect_circle_search);
			// Turns a full 360 degrees every 1000 ms about the view's own centre (pivot 0.5, 0.5),
			// repeating without end (count -1) at a constant speed.
			RotateAnimation rotate = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setRepeatCount(-1);
			rotate.setInterpolator(new LinearInterpolator());
			circleImage.startAnimation(rotate);
		} else {
			circleImage.clearAnimation();
			circleImage.setImageResource(R.drawable.connect_circle_normal);
		}
	}

	/**
	 * 100 gives the welcome texts, 101 Bluetooth pairing, 102 Wi-Fi connecting and 103 Wi-Fi
	 * opening. Any other value leaves both texts unchanged.
	 */
	private void updateTitle(int pState) {
		switch (pState) {
		case 100:
			titleView.setText(getString(R.string.connection_title));
			subTitleView.setText(getString(R.string.binding_welcome));
			break;
		case 101:
			titleView.setText(getString(R.string.connection_connecting));
			subTitleView.setText(getString(R.string.connection_ble_pairing));
			break;
		case 102:
			titleView.setText(getString(R.string.connection_connecting));
			subTitleView.setText(getString(R.string.connection_wifi_connecting));
			break;
		case 103:
			titleView.setText(getString(R.string.connection_connecting));
			subTitleView.setText(getString(R.string.connection_wifi_opening));
			break;
		}
	}

	/**
	 * Removes both listeners first, so later manager callbacks no longer reach this screen. Each
	 * code then sets the texts and the state that Next will act on. For example, 100 leaves
	 * UNBOUND so Next opens binding, while 103 to 106 and 120 leave INIT so Next retries. A code
	 * with no case still shows the error images but keeps the old texts.
	 */
	private void showFailure(int code) {
		cameraManager.removeListener(cameraListener);
		cameraWifi.removeListener(wifiListener);
		setSearchAnimation(false);
		circleImage.setImageResource(R.drawable.connect_circle_error);
		centerImage.setImageResource(R.drawable.connect_icon_error_normal);
		nextButton.setVisibility(View.VISIBLE);
		
		switch (code) {
		case 100:
			nextButton.setText(getString(R.string.binding_go_bind));
			titleView.setText(getString(R.string.connection_fail));
			subTitleView.setText(getString(R.string.binding_unbind));
			state = ConnectState.UNBOUND;
			break;
		case 102:
			nextButton.setText(getString(R.string.binding_rebind));
			titleView.setText(getString(R.string.connection_ble_fail));
			subTitleView.setText(getString(R.string.connection_ble_overwritten));
			skipView.setText(getString(R.string.binding_cancel));
			state = ConnectState.UNBOUND;
			break;
		case 103:
			nextButton.setText(getString(R.string.connection_reconnect));
			titleView.setText(getString(R.string.connection_fail));
			subTitleView.setText(getString(R.string.connection_camera_open));
			state = ConnectState.INIT;
			helpView.setVisibility(View.VISIBLE);
			helpCode = CODE_UNABLE_BT;
			break;
		case 104:
			nextButton.setText(getString(R.string.connection_reconnect));
			titleView.setText(getString(R.string.connection_ble_fail));
			subTitleView.setText(getString(R.string.binding_camera_not_found));
			state = ConnectState.INIT;
			helpView.setVisibility(View.VISIBLE);
			helpCode = CODE_UNABLE_BT;
			break;
		case 105:
			nextButton.setText(getString(R.string.connection_reconnect));
			titleView.setText(getString(R.string.connection_ble_fail));
			subTitleView.setText("");
			state = ConnectState.INIT;
			helpView.setVisibility(View.VISIBLE);
			helpCode = CODE_UNABLE_BT;
			break;
		case 106:
			nextButton.setText(getString(R.string.connection_reconnect));
			titleView.setText(getString(R.string.connection_fail));
			subTitleView.setText(getString(R.string.connection_wifi_auto));
			state = ConnectState.INIT;
			helpView.setVisibility(View.VISIBLE);
			helpCode = CODE_UNABLE_AUTO;
			break;
		case 107:
			nextButton.setText(getString(R.string.update_app));
			titleView.setText(getString(R.string.connection_fail));
			subTitleView.setText(getString(R.string.connection_ble_wrong_area));
			// The update check starts right away, and Next runs it again through the UPGRADE
			// state.
			state = ConnectState.UPGRADE;
			AppUpdateManager.getInstance().checkForUpdate(this, getSupportFragmentManager());
			break;
		case 120:
			nextButton.setText(getString(R.string.connection_reconnect));
			titleView.setText(getString(R.string.connection_fail));
			subTitleView.setText(getString(R.string.connection_wifi_timeout));
			state = ConnectState.INIT;
			helpView.setVisibility(View.VISIBLE);
			helpCode = CODE_UNABLE_WIFI;
			break;
		case 121:
			nextButton.setText(getString(R.string.connection_reconnect));
			titleView.setText(getString(R.string.connection_fail));
			subTitleView.setText(getString(R.string.connection_wifi_mobile_open));
			state = ConnectState.INIT;
			break;

		case 122:
			nextButton.setText(getString(R.string.binding_rebind));
			titleView.setText(getString(R.string.connection_ble_fail));
			subTitleView.setText(getString(R.string.connection_ble_wrong_area));
			skipView.setText(getString(R.string.binding_cancel));
			state = ConnectState.UNBOUND;
			break;
		case 123:
			nextButton.setText(getString(R.string.connection_to_wifi_setting));
			titleView.setText(getString(R.string.connection_fail));
			// The message includes the camera's Wi-Fi SSID. UNFORGET makes Next open the Wi-Fi
			// settings, and onResume resets the state to INIT on return.
			subTitleView.setText(getString(R.string.connection_wifi_forget_fail, CameraManager.getInstance().getCameraBean().getWifiSsid()));
			state = ConnectState.UNFORGET;
			break;
		}
		// Reports the reason from helpCode. This may be the initial CODE_UNABLE_PAIR or a value
		// left by an earlier failure. For example, failure 100 on a fresh screen reports Unable to
		// Pair.
		switch (helpCode) {
			case CODE_UNABLE_PAIR:
				StatisticHelper.trackCountEventWithParameter("category_connect", "UnableToConnectCamera", "Reason", "Unable to Pair");
				break;
			case CODE_UNABLE_BT:
				StatisticHelper.trackCountEventWithParameter("category_connect", "UnableToConnectCamera", "Reason", "Unable to Connect BT");
				break;
			case CODE_UNABLE_WIFI:
			case CODE_UNABLE_AUTO:
				StatisticHelper.trackCountEventWithParameter("category_connect", "UnableToConnectCamera", "Reason", "Unable to Connect Wi-Fi");
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the success page and sets DONE, so Next leads to jumpAfterConnect. RESULT_OK is
	 * recorded now, before the user leaves the screen.
	 */
	private void onWifiConnected() {
		cameraManager.removeListener(cameraListener);
		cameraWifi.removeListener(wifiListener);
		setSearchAnimation(false);
		circleImage.setImageResource(R.drawable.connect_circle_succeed);
		centerImage.setImageResource(R.drawable.connect_icon_succeed_normal);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setText(getString(R.string.connection_start_use));
		titleView.setText(getString(R.string.connection_success));
		subTitleView.setText(getString(R.string.binding_success_welcome));
		// With Skip hidden, the user leaves only through Next or back.
		skipView.setVisibility(View.INVISIBLE);
		state = ConnectState.DONE;
		
		setResult(RESULT_OK);
	}

	@Override
	public void onBackPressed() {
		// super has already begun finishing; jumpAfterConnect may still launch another screen
		// afterwards.
		super.onBackPressed();
		// Drops the camera Wi-Fi link and clears the connecting flag, the same as the Skip link.
		cameraWifi.disconnectCameraWifi();
		cameraWifi.setConnecting(false);
		jumpAfterConnect();
	}

	@Override
	protected void onDestroy() {
		// Clearing the handler removes the pending 1000 ms unbound failure, so it cannot touch
		// views after destruction.
		super.onDestroy();
		cameraWifi.removeListener(wifiListener);
		cameraManager.removeListener(cameraListener);
		if (messageHandler != null) {
			messageHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Picks the next step from launch extras in priority order. jump_to_main always wins.
	 * jump_to_camera_status applies only in DONE or INIT, and jump_cam_master only in DONE.
	 * Otherwise the screen finishes, with RESULT_OK if the phone is on the camera's Wi-Fi. For
	 * example, leaving in UNBOUND with only jump_cam_master set just finishes.
	 */
	private void jumpAfterConnect() {
		boolean fromMain = getIntent().getBooleanExtra("jump_to_main", false);
		boolean paring = getIntent().getBooleanExtra("jump_to_camera_status", false);
		boolean fromCameraMaster = getIntent().getBooleanExtra("jump_cam_master", false);
		// A Bluetooth link that is not connected is torn down before leaving.
		if (!cameraManager.isConnected()) {
			cameraManager.disconnect();
		}
		if (fromMain) {
			ActivityNavigator.launchAndFinish(this, MainActivity.class);
		} else if ((state == ConnectState.DONE || state == ConnectState.INIT)
				&& paring) {
			ActivityNavigator.launchAndFinish(this, CameraStatusActivity.class);
		}  else if (state == ConnectState.DONE && fromCameraMaster) {
			ActivityNavigator.launchAndFinish(this, CameraMasterLearnActivity.class);
		} else {
			if (cameraWifi.isConnectedToCamera()) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}

	private void handleCurrentState() {
		switch (state) {
		case INIT:// 开始连接时
			// Shows the searching ring and camera icon, and hides Next, the description and the
			// help link while the checks run.
			setSearchAnimation(true);
			centerImage.setImageResource(R.drawable.connect_icon_camera_choose_normal);
			nextButton.setVisibility(View.INVISIBLE);
			descLayout.setVisibility(View.INVISIBLE);
			helpView.setVisibility(View.INVISIBLE);
			// setSearchAnimation(true) was just called, so the spinner is stopped again here,
			// before handing off to Bluetooth enabling.
			if (!cameraManager.isEnabled()) {//蓝牙状态
				setSearchAnimation(false);
				cameraManager.requestEnable(this);
			} else if (!cameraWifi.isWifiEnabled()) {//WIFI 状态
				updateTitle(103);
				cameraWifi.openWifi();
			} else if (!CameraManager.getInstance().isBound()) {//绑定相机
				updateTitle(101);
				// After 1000 ms the unbound failure 100 replaces the pairing title, so the pairing
				// text shows briefly first.
				messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showFailure(100);
							}
						}, 1000);
			} else if (!cameraManager.isConnected()) {//蓝牙是否连接
				updateTitle(101);
				Logger.debug("CameraConnectActivity", "------connectCamera()-------");
				cameraManager.connectCamera();
			} else  {
				// On an emulator the Bluetooth session is skipped and the Wi-Fi connection is
				// attempted directly.
				if (AppEnvironment.isEmulator()) {
					cameraWifi.connectToCamera();
				}else {
					updateTitle(102);
					// The session's success callback with state 4 leads on to the Wi-Fi
					// connection.
					cameraManager.startBleSession();
				}
			} 
			break;
		case UNBOUND:
			// Opens binding on top of this screen, passing jump_to_liveview only when it is set.
			Intent intent = new Intent(activityContext,
					CameraBindingActivity.class);
			if (jumpToLiveView)
				intent.putExtra("jump_to_liveview", true);
			ActivityNavigator.launchIntent(activityContext, intent);
			break;
		case DONE:
			jumpAfterConnect();
			break;
		case UNFORGET:
			// Tries three settings screens in order, each only if the one before threw
			// ActivityNotFoundException. If none opens, the state returns to INIT so the next Next
			// press retries the connection. If one opens, the state stays UNFORGET until onResume
			// resets it.
			boolean success = false;
			try {
		        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		        success = true;
		    } catch (ActivityNotFoundException e) {
		    }
			if (!success) {
				try {
	                Intent intentX = new Intent();
	                intentX.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
	                startActivity(intentX);
	                success = true;
	            } catch (ActivityNotFoundException e) {
	            }
			}
			if (!success) {
				try {
	                startActivity(new Intent(Settings.ACTION_SETTINGS));
	                success = true;
	            } catch (ActivityNotFoundException e) {
	            }
			}
			if (!success) {
				state = ConnectState.INIT;
			}
			break;
			
		case UPGRADE:
			// The UPGRADE state checks for an app update again.
			AppUpdateManager.getInstance().checkUpdate(true,true,getSupportFragmentManager());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 comes from the location settings opened by showLocationServiceDialog and always
		// restarts connecting. Code 1000 restarts only if Bluetooth is now enabled.
		if (requestCode == 1000) {
			if (cameraManager.isEnabled()) {
				startConnecting();
			} 
		} else if (requestCode == 1) {
			startConnecting();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Logs a help event chosen by helpCode, then replaces this screen with
		// ConnectHelpActivity, which receives the same code as help_code.
		case R.id.tvClick2Help:
			switch (helpCode) {
			case CODE_UNABLE_PAIR:
				StatisticHelper.trackCountEvent("category_connect", "ConnectBTHelp");
				break;
			case CODE_UNABLE_BT:
				StatisticHelper.trackCountEvent("category_connect", "PairCameraHelp");
				break;
			case CODE_UNABLE_WIFI:
			case CODE_UNABLE_AUTO:
				StatisticHelper.trackCountEvent("category_connect", "ConnectWiFiHelp");
				break;
				default:break;
			}
			Intent intent = new Intent(appContext,
					ConnectHelpActivity.class);
			intent.putExtra("help_code", helpCode);
			ActivityNavigator.launchIntentAndFinish(activityContext, intent);
			break;
		case R.id.btnNext:
			// Goes through startConnecting so the listeners removed by showFailure are attached
			// again before handleCurrentState acts on the current state.
			startConnecting();
			break;
		case R.id.tvSkip:
			// Same clean-up and routing as back, without finishing through super first.
			cameraWifi.disconnectCameraWifi();
			cameraWifi.setConnecting(false);
			jumpAfterConnect();
			break;
		}
	}
	
	/**
	 * Listeners are added before the checks run, so callbacks triggered by the checks reach this
	 * screen.
	 */
	private void startConnecting() {
		cameraManager.addListener(cameraListener);
		cameraWifi.addListener(wifiListener);
		checkPermissionsAndConnect();
	}
	
	private CameraWifiManager.WifiConnectListener wifiListener = new CameraWifiManager.WifiConnectListener() {
		@Override
		public void onWifiOpened() {
			Logger.debug("CameraConnectActivity", "Wifi enabled");
			handleCurrentState();
		}

		@Override
		public void onConnectFailed(final int pError) {
			// Error 101 shows 121. Otherwise the result depends on whether a network switch is
			// still pending: pending gives the timeout page 120, not pending gives 123, which
			// offers the Wi-Fi settings.
			if (pError == 101) {
				showFailure(121);
			} else {
				if (!CameraWifiManager.getInstance().isNetworkSwitchPending()) {
					showFailure(123);
				} else {
					showFailure(120);
				}
			}
			
		}

		@Override
		public void onConnected() {
			Logger.debug("CameraConnectActivity", "Camera wifi connected");
			// Stops the ring and then decides between the welcome, live view and normal routing.
			setSearchAnimation(false);
			onWifiConnectedResult();
		}
	};
	
	private void onWifiConnectedResult() {
		// The first-bind flag is cleared once and the success screen is shown. In that case state
		// is DONE and the Next button leads to jumpAfterConnect.
		if (PreferenceHelper.getInstance().getBoolean("FIRST_BIND", false) && !jumpToLiveView) {
			PreferenceHelper.getInstance().putBoolean("FIRST_BIND", false);   
			onWifiConnected();
			return;
		}
		// Valid firmware opens LiveViewActivity and finishes this screen. Otherwise it returns
		// RESULT_OK with check_firmware_fail set to true and finishes.
		if (jumpToLiveView) {
			if (FirmwareUpgradeManager.getInstance().isFirmwareVersionValid()) {
				StatisticHelper.trackCountEvent("category_album", "EntryRemoteShooting"); 
				ActivityNavigator.launchAndFinish(this, LiveViewActivity.class);
			}else {
				Intent intent = new Intent();
				intent.putExtra("check_firmware_fail", true);
				activityContext.setResult(RESULT_OK, intent);
				finish();
			}
		}else {
			jumpAfterConnect();
		}
	}
	
	/**
	 * Bluetooth-side callbacks. onDisconnected and onLensInfo take no action on this screen.
	 */
	private BleCameraManager.CameraEventListener cameraListener = new BleCameraManager.CameraEventListener() {

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onRefreshResult() {
			// Starts the Bluetooth session and shows the Wi-Fi connecting title.
			updateTitle(102);
			cameraManager.startBleSession();
		}

		@Override
		public void onOperationSuccess(int pState) {
			// 4: 相机 AP 已打开
			if (pState == 4) {
				Logger.debug("CameraConnectActivity", "Camera AP is opened");
				updateTitle(102);
				// Joins the camera's Wi-Fi and syncs the camera clock once the AP is reported
				// open.
				cameraWifi.connectToCamera();
				cameraManager.syncTime();
			}
		}

		@Override
		public void onLensInfo( String res) {
		}

		@Override
		public void onOperationError( int status, int command) {
			// Maps the failing command and status to a failure page. For example, command 107 with
			// status 2 shows 104, while other statuses show 105. Unknown commands also show 105.
			switch (command) {
			case 104:
				if (status == 4) {
					showFailure(106);
				} else {
					showFailure(105);
				}
				break;
			case 107:
				if (status == 2) {
					showFailure(104);
				} else {
					showFailure(105);
				}
				break;
			case 108:
				// Commands 108 and 112 clear the stored camera info and lead to UNBOUND pages, so
				// the camera must be bound again. Command 108 also empties the download list.
				CameraManager.getInstance().clearCameraInfo();
				showFailure(102);
				// 清空下载列表
				CameraFileDownloadHelper.getInstance().clearAll();
				break;
			case 109:
				if (status == 2) {
					showFailure(104);
				} else {
					showFailure(105);
				}
				break;
			case 112:
				CameraManager.getInstance().clearCameraInfo();
				showFailure(122);
				break;
			case 113:
				showFailure(107);
				break;
			case 114:
				showFailure(106);
				break;
			default:
				showFailure(105);
				break;
			}
		}

		@Override
		public void onCameraStatus(String page) {
			// Pages 3, 9, 8 and 7 show failure 106. The work is posted with runOnUiThread because
			// showFailure changes views.
			switch (page) {
				case "3":
				case "9":
				case "8":
				case "7":
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							state = ConnectState.INIT;
							showFailure(106);
						}
					});
					break;
				default:
					break;
			}
			
		}
	};
	/**
	 * Go to settings opens the location settings with request code 1, so onActivityResult restarts
	 * connecting. Cancel only dismisses the dialog and leaves the screen as it is.
	 */
	private void showLocationServiceDialog() {
		ConfirmDialog.newInstance(fragmentManager)
				.setTitle(getString(R.string.title_need_location_service))
				.setPositiveButton(getString(R.string.go_open),
						new ConfirmDialog.OnPositiveClickListener() {

							@Override
							public void onClick(ConfirmDialog dialog) {
								dialog.dismiss();
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(intent, 1);
							}
						})
				.setNegativeButton(getString(R.string.cancel), new ConfirmDialog.OnNegativeClickListener() {

					@Override
					public void onClick(ConfirmDialog dialog) {
						dialog.dismiss();
					}
				}).show();
	}
}
