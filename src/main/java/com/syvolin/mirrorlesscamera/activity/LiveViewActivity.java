/*
 * Runs the camera live-view screen as a three-page pager (settings, live view, filter) that opens
 * on the middle page, and reacts to camera, Wi-Fi and settings-controller events while it is open.
 * onCreate pauses background download and album work, builds the pages, and registers a BLE camera
 * listener, a connectivity receiver and the activity itself as a CameraSettingController listener;
 * onDestroy removes all three. Settings results arrive through onParamChanged and onParamFailed,
 * which show or clear the communication dialogs and finish the screen once a requested release
 * completes. One tagged loading dialog is shared by onItemEvent and onResult, and
 * CameraSettingParams.settingsReady is set true only on code 103 and cleared on the back,
 * disconnect and failure paths.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraAlbumManager;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.mirrorlesscamera.fragment.CameraSettingFragment;
import com.syvolin.mirrorlesscamera.fragment.ConfirmDialog;
import com.syvolin.mirrorlesscamera.fragment.FilterFragment;
import com.syvolin.mirrorlesscamera.fragment.LiveViewBaseFragment;
import com.syvolin.mirrorlesscamera.fragment.LiveViewFragment;
import com.syvolin.mirrorlesscamera.fragment.LiveViewListener;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.fragment.SingleButtonDialog;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.widget.HackyViewPager;
import com.syvolin.mirrorlesscamera.widget.PageIndicator;
import com.syvolin.util.PreferenceHelper;

public class LiveViewActivity extends BaseActivity implements
        CameraSettingController.CameraSettingListener, LiveViewListener {

    private HackyViewPager viewPager;
    private PageIndicator indicator;

    /**
     * Starts at 1 to match setCurrentItem(1); onBackPressed reads it to send the user to the
     * middle page before leaving.
     */
    private int currentPage = 1;
    /**
     * -1 means no page was restored, which onLiveViewAttached treats like the live-view page.
     */
    private int savedPage = -1;
    private CameraSettingFragment cameraSettingFragment;
    private LiveViewFragment liveViewFragment;
    private FilterFragment filterFragment;
    /**
     * Receives back presses and refreshSelection calls; while it is null, onBackPressed does
     * nothing at all.
     */
    private LiveViewBaseFragment currentFragment;

    /**
     * The three single-button dialogs are built lazily on first show and then reused, so repeated
     * failures re-show one instance.
     */
    private SingleButtonDialog wifiDisconnectDialog;
    private SingleButtonDialog commFailDialog;
    /**
     * Holds at most one loading dialog; its request tag links it to the onResult call that may
     * close it.
     */
    private LoadingDialog loadingDialog2;
    private SingleButtonDialog refreshDialog;

    /**
     * Rebuilt on every showExposureStopDialog call; result code 117, success or failure, dismisses
     * whichever instance is current.
     */
    private ConfirmDialog stopExposureDialog;
    private ConfirmDialog cancelShootingDialog;

    //断开链接之后是否需要重连
    private boolean retryConnect;
    //断开之后是否关闭本界面
    private boolean finishAfterDisconnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarMode(true);
        setContentView(R.layout.activity_live_view);
        // Background download and album work is stopped and the application executor is reset
        // before any page is built.
        CameraFileDownloadHelper.getInstance().pauseSilently();
        CameraAlbumManager.getInstance().cancelRequests();
        MApplication.getInstance().getAppComponent().resetExecutor();

        // The fields are null on a fresh instance, so new fragments are made here;
        // onLiveViewAttached later overwrites them with whichever instances report themselves
        // attached.
        if (cameraSettingFragment == null) {
            cameraSettingFragment = new CameraSettingFragment();
        }
        if (liveViewFragment == null) {
            liveViewFragment = new LiveViewFragment();
        }
        if (filterFragment == null) {
            filterFragment = new FilterFragment();
        }

        setupViewPager();
        setupGuideView();

        BleCameraManager.getInstance().addListener(cameraEventListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on appContext, so onDestroy must unregister it on that same context or the
        // receiver outlives the activity.
        appContext.registerReceiver(networkReceiver, intentFilter);
        CameraSettingController.getInstance().addListener(this);
        // Restores the page written by onSaveInstanceState under "album_pos"; viewPager is already
        // set because setupViewPager ran above.
        if (savedInstanceState != null) {
            savedPage = savedInstanceState.getInt("album_pos");
            if (viewPager != null) {
                viewPager.setCurrentItem(savedPage);
            }
        }
    }

    private void setupGuideView() {
        // The guide is shown once; confirming stores the flag so later launches return here.
        if (PreferenceHelper.getInstance().getBoolean("liveview_guide_show", false)) {
            return;
        }
        findViewById(R.id.liveview_guide_view).setVisibility(View.VISIBLE);
        findViewById(R.id.liveview_guide_confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance().putBoolean("liveview_guide_show", true);
                findViewById(R.id.liveview_guide_page_rl).setVisibility(View.GONE);
            }
        });
    }

    /**
     * The page listener is added before setCurrentItem(1), so moving from the default item 0 to
     * the middle page goes through onPageSelected and sets currentPage and currentFragment.
     */
    private void setupViewPager() {
        viewPager = (HackyViewPager) findViewById(R.id.liveview_pager);
        viewPager.setAdapter(new LiveViewPagerAdapter(fragmentManager));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions outside 0..2 keep the previous currentFragment, which is still
                // refreshed below.
                currentPage = position;
                switch (position) {
                    case 0:
                        currentFragment = cameraSettingFragment;
                        break;
                    case 1:
                        currentFragment = liveViewFragment;
                        break;
                    case 2:
                        currentFragment = filterFragment;
                        break;
                    default:
                        break;
                }
                if (currentFragment != null) {
                    currentFragment.refreshSelection();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(1);
        // 初始化指示器
        indicator = (PageIndicator) findViewById(R.id.indicator);
        indicator.setIndicatorSrcId(R.drawable.liveview_indicator_selector);
        indicator.setViewPager(viewPager);
    }

    /**
     * Replaces any open loading dialog; index -1 shows no message, any other value is read as a
     * string resource id. synchronized with onResult so both never change loadingDialog2 at once.
     */
    @Override
    public synchronized void onItemEvent(int index, Object tag) {
        if (loadingDialog2 != null) {
            loadingDialog2.dismissDialog(fragmentManager);
            loadingDialog2 = null;
        }
        loadingDialog2 = LoadingDialog.newInstance(index == -1 ? null : getString(index), false);
        loadingDialog2.setRequestTag(tag);
        loadingDialog2.setListener(loadingListener);
        loadingDialog2.showDialog(fragmentManager);
    }

    @Override
    public synchronized void onResult(Object tag) {
        // Tags are compared by identity: onResult(Integer.valueOf(117)) matches a dialog tagged
        // with a boxed 117 because Integer caches values from -128 to 127, but a tag object made
        // any other way never matches.
        if (loadingDialog2 != null && loadingDialog2.getRequestTag() == tag) {
            loadingDialog2.dismissDialog(fragmentManager);
            loadingDialog2 = null;
        }
    }

    /**
     * Pages report themselves on attach; only the first call that finds currentFragment null picks
     * one, e.g. savedPage 0 after recreation selects the settings fragment, and -1 selects live
     * view.
     */
    @Override
    public void onLiveViewAttached(LiveViewBaseFragment fragment) {
        if (fragment instanceof CameraSettingFragment) {
            cameraSettingFragment = (CameraSettingFragment) fragment;
        } else if (fragment instanceof LiveViewFragment) {
            liveViewFragment = (LiveViewFragment) fragment;
        } else if (fragment instanceof FilterFragment) {
            filterFragment = (FilterFragment) fragment;
        }
        if (currentFragment == null) {
            switch (savedPage) {
                case 0:
                    currentFragment = cameraSettingFragment;
                    break;
                case 1:
                    currentFragment = liveViewFragment;
                    break;
                case 2:
                    currentFragment = filterFragment;
                    break;
                default:
                    currentFragment = liveViewFragment;
                    break;
            }
        }
    }

    /**
     * getItem returns the activity's fields, and FragmentPagerAdapter only calls it for pages the
     * FragmentManager does not already hold.
     */
    class LiveViewPagerAdapter extends FragmentPagerAdapter {
        public LiveViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                super.finishUpdate(container);
            } catch (NullPointerException nullPointerException) {
                System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
            }
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return cameraSettingFragment;
                case 1:
                    return liveViewFragment;
                case 2:
                    return filterFragment;
                default:
                    return liveViewFragment;
            }
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching positions 0..2 used by onPageSelected and
            // onLiveViewAttached.
            return 3;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved position comes from currentFragment's type rather than currentPage, and is -1
        // when no fragment has been chosen yet.
        super.onSaveInstanceState(outState);
        int position = -1;
        if (currentFragment instanceof CameraSettingFragment) {
            position = 0;
        } else if (currentFragment instanceof LiveViewFragment) {
            position = 1;
        } else if (currentFragment instanceof FilterFragment) {
            position = 2;
        }
        outState.putInt("album_pos", position);
    }

    /**
     * Order matters: the current fragment may consume the press, then any side page returns to
     * live view, then open error dialogs decide, and only then does the camera get released.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment == null || currentFragment.handleBackPressed()) {
            return;
        }
        if (currentPage != 1) {
            viewPager.setCurrentItem(1);
        } else {
            // With a disconnect or communication-failure dialog showing, the screen closes at once
            // without releasing the camera.
            if ((wifiDisconnectDialog != null && wifiDisconnectDialog.isAdded())
                    || (commFailDialog != null && commFailDialog.isAdded())) {
                CameraSettingParams.settingsReady = false;
                finish();
            } else if (refreshDialog != null && refreshDialog.isAdded()) {
                // The refresh dialog stays up rather than letting back bypass it.
                refreshDialog.show();
            } else {
                // While still on the camera network, the release runs behind a loading dialog and
                // finishing waits for its result via finishAfterDisconnect.
                if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                    showLoadingDialogRes(R.string.liveview_camera_operating);
                    releaseCamera();
                    retryConnect = false;
                    finishAfterDisconnect = true;
                } else {
                    CameraSettingParams.settingsReady = false;
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The disconnect dialog is dismissed only when both camera connection and Wi-Fi are up;
        // otherwise a toast is shown and any dialog stays open.
        if (CameraWifiManager.getInstance().isConnectedToCamera()
                && CameraWifiManager.getInstance().isWifiEnabled()) {
            if (wifiDisconnectDialog != null) {
                wifiDisconnectDialog.dismiss();
            }
        } else {
            ToastUtil.showShort(R.string.album_camera_disconnect);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before release so the controller does not call back into a
        // destroyed activity.
        super.onDestroy();
        if (cameraEventListener != null) {
            BleCameraManager.getInstance().removeListener(cameraEventListener);
        }
        if (networkReceiver != null) {
            appContext.unregisterReceiver(networkReceiver);
        }
        CameraSettingController.getInstance().removeListener(this);
        CameraSettingController.getInstance().release();
    }

    /**
     * Clears pending camera HTTP requests first, then stops remote control; the refresh dialog's
     * button calls this again to retry.
     */
    private void releaseCamera() {
        CameraHttpApi.getInstance().clearAll();
        CameraSettingController.getInstance().stopRemoteControl();
    }

    private BleCameraManager.CameraEventListener cameraEventListener = new BleCameraManager.CameraEventListener() {
        @Override
        public void onOperationSuccess(int batteryLevel) {

        }

        // Record states "3", "7", "8" and "9" mark settings unready and show the disconnect
        // dialog; the work is posted with runOnUiThread because it touches dialogs.
        @Override
        public void onCameraStatus(String recordState) {
            if (TextUtils.equals("3", recordState) || TextUtils.equals("7", recordState)
                    || TextUtils.equals("8", recordState)
                    || TextUtils.equals("9", recordState)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraSettingParams.settingsReady = false;
                        showWifiDisconnectDialog();
                    }
                });
            }
        }

        @Override
        public void onLensInfo(String photoState) {

        }

        @Override
        public void onOperationError(int pictureNum, int videoNum) {

        }

        @Override
        public void onRefreshResult() {

        }

        @Override
        public void onDisconnected() {

        }
    };

    /**
     * Any CONNECTIVITY_ACTION whose NetworkInfo is DISCONNECTED closes the loading dialog and
     * shows the Wi-Fi disconnect dialog.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.DetailedState detailedState = info.getDetailedState();
                if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                    CameraSettingParams.settingsReady = false;
                    if (loadingDialog2 != null) {
                        loadingDialog2.dismissDialog(fragmentManager);
                        loadingDialog2 = null;
                    }
                    showWifiDisconnectDialog();
                }
            }
        }
    };

    /**
     * The close button dismisses and finishes the activity; later calls re-show the same instance.
     */
    public void showWifiDisconnectDialog() {
        if (wifiDisconnectDialog == null) {
            wifiDisconnectDialog = SingleButtonDialog.newInstance(getSupportFragmentManager());
            wifiDisconnectDialog.setTitle(getString(R.string.liveview_wifi_disconnect))
                    .setPositiveButton(getString(R.string.faq_close), new SingleButtonDialog.OnClickListener() {
                        @Override
                        public void onClick(SingleButtonDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        }
        wifiDisconnectDialog.show();
    }

    /**
     * Same single-instance pattern as the Wi-Fi dialog, with the communication-failure title.
     */
    public void showCommFailDialog() {
        if (commFailDialog == null) {
            commFailDialog = SingleButtonDialog.newInstance(getSupportFragmentManager());
            commFailDialog.setTitle(getString(R.string.liveview_communication_fail))
                    .setPositiveButton(getString(R.string.faq_close), new SingleButtonDialog.OnClickListener() {
                        @Override
                        public void onClick(SingleButtonDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        }
        commFailDialog.show();
    }

    @Override
    public void onParamChanged(int paramCode, int retCode) {
        switch (paramCode) {
            case 103:
                // Remote control is on: the live view may now take frames (cleared on every way out).
                CameraSettingParams.settingsReady = true;
                if (commFailDialog != null) {
                    commFailDialog.dismiss();
                }
                if (refreshDialog != null) {
                    refreshDialog.dismiss();
                }
                break;
            case 120:
                onResult(Integer.valueOf(117));
                break;
            case 117:
                if (stopExposureDialog != null) {
                    stopExposureDialog.dismiss();
                }
                break;
            // Runs the network switch if requested, then closes the loading dialog and finishes
            // when the back path asked for it.
            case 104:
                if (refreshDialog != null) {
                    refreshDialog.dismiss();
                }
                if (retryConnect) {
                    registerCameraCallback();
                }
                dismissLoadingDialog();
                if (finishAfterDisconnect) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onParamFailed(int paramCode) {
        switch (paramCode) {
            case 103:
                ToastUtil.showShort(getString(R.string.liveview_communication_fail));
                showCommFailDialog();
                break; //通信异常
            case 104:
                if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                    showRefreshDialog();
                } else {
                    CameraSettingParams.settingsReady = false;
                    finish();
                }
                break;
            case 117:
                if (stopExposureDialog != null) {
                    stopExposureDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Either outcome closes the loading dialog, but only success finishes the screen when
     * finishAfterDisconnect is set.
     */
    private void registerCameraCallback() {
        CameraWifiManager.getInstance().switchToInternet(new CameraWifiManager.SwitchCallback() {
            @Override
            public void onSuccess() {
                dismissLoadingDialog();
                if (finishAfterDisconnect) {
                    finish();
                }
            }

            @Override
            public void onFailure() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Shares the communication-failure title with commFailDialog, but its button retries
     * releaseCamera instead of closing the screen.
     */
    private void showRefreshDialog() {
        if (refreshDialog == null) {
            refreshDialog = SingleButtonDialog.newInstance(getSupportFragmentManager());
            refreshDialog.setTitle(getString(R.string.liveview_communication_fail))
                    .setPositiveButton(getString(R.string.refresh), new SingleButtonDialog.OnClickListener() {
                        @Override
                        public void onClick(SingleButtonDialog dialog) {
                            dialog.dismiss();
                            releaseCamera();
                        }
                    });
        }
        refreshDialog.show();
    }

    /**
     * Does nothing if called before setupViewPager has created the pager.
     */
    public void setPagerLocked(boolean locked) {
        if (viewPager != null) {
            viewPager.setLocked(locked);
        }
    }

    /**
     * A fresh dialog is built on each call; confirming calls
     * CameraSettingController.startShooting, cancelling only dismisses.
     */
    public void showExposureStopDialog() {
        stopExposureDialog = ConfirmDialog.newInstance(fragmentManager)
                .setTitle(getString(R.string.stop_exposure_window_title))
                .setPositiveButton(null, new ConfirmDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                        CameraSettingController.getInstance().startShooting();
                    }
                })
                .setNegativeButton(null, new ConfirmDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                });
        stopExposureDialog.show();
    }

    /**
     * Confirming closes a loading dialog tagged 117 and sets the static
     * LiveViewFragment.shootStopped flag; cancelling only dismisses.
     */
    public void showCancelShootingDialog() {
        cancelShootingDialog = ConfirmDialog.newInstance(fragmentManager)
                .setTitle(getString(R.string.cancel_shooting_window_title))
                .setPositiveButton(null, new ConfirmDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                        onResult(Integer.valueOf(117));
                        LiveViewFragment.shootStopped = true;
                    }
                })
                .setNegativeButton(null, new ConfirmDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                });
        cancelShootingDialog.show();
    }

    /**
     * Safe to call before the dialog exists; it only dismisses a dialog already built.
     */
    public void dismissCancelShootingDialog() {
        if (cancelShootingDialog != null) {
            cancelShootingDialog.dismiss();
        }
    }

    private LoadingDialog.LoadingDialogListener loadingListener = new LoadingDialog.LoadingDialogListener() {
        @Override
        public boolean onBackPressed() {
            if (CameraSettingParams.apiQueryCount >= 1L) {
                return true;
            } else if (loadingDialog2 != null && (loadingDialog2.getRequestTag() == Integer.valueOf(117)
                    || loadingDialog2.getRequestTag() == Integer.valueOf(120))) {
                if (CameraSettingParams.driveMode == CameraSettingParams.DriveModeValue.Delay2 ||
                        CameraSettingParams.driveMode == CameraSettingParams.DriveModeValue.Delay10) {
                    showCancelShootingDialog();
                } else {
                    showExposureStopDialog();
                }
                return true;
            }
            return true;
        }

        @Override
        public void onDismissed() {
        }
    };
}
