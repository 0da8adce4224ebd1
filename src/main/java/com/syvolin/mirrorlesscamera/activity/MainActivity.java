/*
 * Runs the app's main screen: a two-page ViewPager (home and album fragments) driven by a custom
 * bottom tab bar, whose third tab opens camera binding, connection or live view instead of a page.
 * A custom action bar holds three overlays (home bar, album bar, selection bar).
 * updateActionBarVisibility chooses among them from currentTab and selectionMode, which tab
 * selections and album callbacks set before calling it. On creation the activity restores the
 * saved tab, loads the stored user, requests permissions and starts a firmware check. It also
 * registers a BLE camera listener and a connectivity receiver, which onDestroy removes. Camera
 * events from both sources set the tab bar's camera button image.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.FirmwareBean;
import com.syvolin.mirrorlesscamera.bean.MarginBean;
import com.syvolin.mirrorlesscamera.bean.User;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.AppUpdateManager;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraAlbumManager;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.FirmwareUpgradeManager;
import com.syvolin.mirrorlesscamera.common.LensUpdateManager;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.fragment.AbstractAlbumsFragment;
import com.syvolin.mirrorlesscamera.fragment.AlbumFragment;
import com.syvolin.mirrorlesscamera.fragment.AlbumsListener;
import com.syvolin.mirrorlesscamera.http.server.ServerUtils;
import com.syvolin.mirrorlesscamera.kotlin.HomeFragment;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;
import com.syvolin.mirrorlesscamera.permissions.PermissionRequest;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.AnimEvaluators;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.widget.MainActivityTabLayout;
import com.syvolin.util.BadgeView;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import com.priberex.common.util.AsyncRunner;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Album callbacks arrive through AlbumsListener and bottom-bar callbacks through
 * OnTabClickListener. This class's own onClick serves the selection-bar buttons and the right-hand
 * title text, while tabClickListener serves the home and album bar views.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AlbumsListener,
        MainActivityTabLayout.OnTabClickListener {
    /**
     * Bottom margin, in dp, kept under the pager so pages end above the tab bar. onLoadingChanged
     * converts it to pixels and drops it to zero while loading hides the tab frame.
     */
    private final int BOTTOM_MARGIN_DP = 45;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to choose
     * what to do when the launched screen returns.
     */
    private final int REQUEST_LOGIN = 100;
    private final int REQUEST_IMPORT = 101;
    private final int REQUEST_BIND_CAMERA = 102;
    private final int REQUEST_CONNECT_CAMERA = 103;

    private ViewPager viewPager;

    private FrameLayout tabFrameLayout;

    private MainActivityTabLayout tabLayout;

    /**
     * Assigned either by onAttachFragment, when the fragment manager re-attaches restored
     * fragments, or by initFragments on a fresh start. The pager and the listeners therefore
     * always work on the instances actually shown.
     */
    private HomeFragment homeFragment;
    private AlbumFragment albumFragment;

    private MainPagerAdapter pagerAdapter;
    private ActionBar actionBar;
    private BadgeView badgeView;

    /**
     * selection mode actionbar view
     */

    private View selectedActionBar;
    private View actionBarMainView;
    private View actionBarAlbumView;
    private TextView actionBarLeftText;
    private TextView actionBarRightText;
    private View homeBarView;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    private TextView cancelButton;
    private TextView selectAllButton;
    private TextView titleTextView;

    private RadioButton albumCameraRadio;
    private RadioButton albumPhoneRadio;

    private TextView selectTextView;
    private TextView importButton;

    // home 相关的layout
    private ImageView settingImage;
    private TextView masterGuideText;
    private TextView discoverText;
    private ImageView masterPlateImage;
    /**
     * Subscription to the home fragment's type stream. onDestroy disposes it so the consumer stops
     * writing to this activity's header views.
     */
    private Disposable homeSubscription;

    /**
     * Shared BLE manager, assigned in onCreate after the view setup and the state restore. Every
     * click handler ends by calling resetTimeout on it.
     */
    private BleCameraManager cameraManager;

    /**
     * Together with currentTab, this is one of the two inputs of updateActionBarVisibility.
     * currentTab only ever holds 0 (home page) or 1 (album page), because tab 2 launches another
     * activity without storing its index.
     */
    private boolean selectionMode;
    private int currentTab;

    /**
     * Checked as a set in requestPermissions. A camera connection is attempted there only when
     * every entry is already granted.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Registered at the end of onCreate and removed in onDestroy. It chains the camera link: a
     * refresh result asks the camera to open its Wi-Fi access point, and the matching success
     * callback then joins the phone to that network.
     */
    private BleCameraManager.CameraEventListener cameraListener = new BleCameraManager.CameraEventListener() {
        @Override
        public void onRefreshResult() {
            Logger.info("MainActivity", "Camera BLE connected");
            // The outcome of this request comes back through onOperationSuccess or
            // onOperationError.
            cameraManager.openWifiAp();
        }

        @Override
        public void onDisconnected() {
            Logger.warn("MainActivity", "Camera BLE disconnected");
        }

        @Override
        public void onOperationSuccess(int state) {
            // Only this state value continues the chain; the log line ties it to the access point
            // being open. Every other value is ignored here.
            if (state == 4) {
                Logger.info("MainActivity", "Camera AP is open");
                CameraWifiManager.getInstance().connectToCamera();
            }
        }

        @Override
        public void onOperationError(int operation, int code) {
            Logger.error("MainActivity", "Operation " + operation + " failed, code = " + code);
        }

        @Override
        public void onCameraStatus(String cameraState) {
            // These four status strings mark the camera button as disconnected, and any other
            // status leaves the button unchanged. The update is posted with runOnUiThread so the
            // tab bar view is touched on the UI thread, whatever thread delivers the status.
            if (TextUtils.equals("3", cameraState)
                    || TextUtils.equals("7", cameraState)
                    || TextUtils.equals("8", cameraState)
                    || TextUtils.equals("9", cameraState)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCameraButtonState(false);
                    }
                });
            }
        }

        @Override
        public void onLensInfo(String cameraMode) {
        }
    };

    /**
     * Shared handler for the home and album action-bar views. The right-hand text and the template
     * image both lead to the login-or-my-templates flow, and each radio button selects the
     * matching album page.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_right:
                case R.id.imgMasterPlate: {
                    StatisticHelper.trackCountEvent("category_master_learn", "ViewMyTemplate");
                    // With no stored user, login is launched for a result. onActivityResult then
                    // opens MyMasterLearnActivity if a user is set afterwards, so the user still
                    // lands on the screen they tapped. International builds use the Facebook login
                    // screen.
                    if (AppState.currentUser == null) {
                        Intent intent = new Intent(appContext, AppEnvironment.isInternational() ? LoginFacebookActivity.class : LoginActivity.class);
                        startActivityForResult(intent, REQUEST_LOGIN);
                    } else {
                        ActivityNavigator.launch(activityContext, MyMasterLearnActivity.class);
                    }
                }
                break;
                case R.id.imgSetting:
                    ActivityNavigator.launch(activityContext, SettingsActivity.class);
                    break;
                case R.id.tvMasterGuide:
                    if (homeFragment != null) {
                        homeFragment.selectType(HomeFragment.Type.MasterGuide);
                    }
                    break;
                case R.id.tvDiscover:
                    if (homeFragment != null) {
                        homeFragment.selectType(HomeFragment.Type.Discover);
                    }
                    break;
                case R.id.album_camera_rb:
                    if (albumFragment != null) {
                        // Page 0 is the camera album and page 1 the phone album.
                        // AlbumPageListener, set in initFragments, then syncs the radio buttons
                        // and the import button.
                        albumFragment.selectPage(0);
                    }
                    break;
                case R.id.album_phone_rb:
                    if (albumFragment != null) {
                        albumFragment.selectPage(1);
                    }
                    break;
                case R.id.tv_import: {
                    StatisticHelper.trackCountEvent("category_album", "ImportLocalAlbum");
                    Intent intent = new Intent(activityContext, ImageImportActivity.class);
                    // REQUEST_IMPORT makes onActivityResult refresh the local albums when the
                    // import screen returns, so imported images appear.
                    startActivityForResult(intent, REQUEST_IMPORT);
                    overridePendingTransition(R.anim.right_in_anim, R.anim.zoom_fade_out);
                }
                break;
                case R.id.tv_select:
                    if (albumFragment != null) {
                        albumFragment.refreshCurrent();
                    }
                    break;
                default:
                    break;
            }
            // Runs after every click, including ids that match no case.
            cameraManager.resetTimeout();
        }
    };

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof HomeFragment) {
            homeFragment = (HomeFragment) fragment;
        }
        if (fragment instanceof AlbumFragment) {
            albumFragment = (AlbumFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of these calls matters. initViews must come before initFragments, which needs
        // the pager. loadAnimations must come before initActionBar, whose
        // updateActionBarVisibility call may start the slide animations. The restore below calls
        // onTabSelected, which needs the action bar views.
        setContentView(R.layout.activity_main);

        loadAnimations();
        initViews();
        initFragments();

        initActionBar();

        // restore from last state.
        if (savedInstanceState != null) {
            // Both values come from onSaveInstanceState. onTabSelected also sets currentTab and
            // the tab bar, and re-syncs the action bars for the restored tab.
            if (viewPager != null) {
                viewPager.setCurrentItem(savedInstanceState.getInt("viewpager_pos"));
            }
            if (tabLayout != null) {
                onTabSelected(savedInstanceState.getInt("tab_layout_pos"));
            }
        }

        // The restore above does not need this field, because onTabSelected reaches the BLE
        // manager through getInstance. requestPermissions and the listener registration below do
        // need it.
        cameraManager = BleCameraManager.getInstance();
        // Done before any click handler or result handler reads AppState.currentUser.
        loadUserInfo();

        CameraManager.getInstance().syncWithServer(null);

        // If permissions are already held, this may start a BLE connection right away, which is
        // why cameraManager is assigned first.
        requestPermissions();

        showTips();
        checkForFirmwareUpdate();

        // Runs on AsyncRunner's executor rather than on the UI thread that onCreate runs on.
        AsyncRunner.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ServerUtils.flushPendingTemplateDelete();
            }
        });

        cameraManager.addListener(cameraListener);
        registerNetworkReceiver();

        postFirmwareVersion();
    }

    /**
     * A check result shows the firmware dialog on the UI thread. The dialog's callback then starts
     * the app update check, passing false as the second flag when a firmware update is available
     * and true when there is none. The listener calls removeListener on its first result; onPause
     * and the camera tab call it too.
     */
    private void checkForFirmwareUpdate() {

        final FirmwareUpgradeManager.FirmwareUpdateCallback callback = new FirmwareUpgradeManager.FirmwareUpdateCallback() {
            @Override
            public void onUpdateAvailable() {
                AppUpdateManager.getInstance().checkUpdate(false, false, getSupportFragmentManager());
            }

            @Override
            public void onNoUpdate() {
                AppUpdateManager.getInstance().checkUpdate(false, true, getSupportFragmentManager());
            }
        };

        FirmwareUpgradeManager.getInstance().setListener(new FirmwareUpgradeManager.FirmwareDownloadListener() {
            @Override
            public void onProgress(long currentSize, long totalSize) {

            }

            @Override
            public void onStatusChanged(int status) {

            }

            @Override
            public void onCheckResult(int code, FirmwareBean bean) {
                // The dialog is requested for every result, whatever code or bean is passed in.
                FirmwareUpgradeManager.getInstance().removeListener();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareUpgradeManager.getInstance().showUpdateDialog(MainActivity.this,
                                false,
                                callback,
                                "PopUpDialogUpdateFirmware");
                    }
                });
            }
        });

        // Started only after the listener is set, so a result cannot arrive before anything is
        // listening.
        FirmwareUpgradeManager.getInstance().checkFirmwareUpdate(false);

    }

    /**
     * toolbar init
     */
    private void initActionBar() {
        // Builds the custom action bar and wires its views. The home bar and album bar get
        // tabClickListener, and the selection bar and right-hand text get this activity's onClick.
        // The final updateActionBarVisibility call sets the first overlay state from currentTab,
        // which is 0 on a fresh start.
        actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setCustomView(R.layout.action_bar_layout_main_activity);
        }

        // action bar for main screen.
        actionBarMainView = actionBar.getCustomView().findViewById(R.id.action_bar_main);
        actionBarLeftText = this.getTitleTextView();
        actionBarRightText = this.getRightTextView();
        actionBarMainView.setVisibility(View.GONE);
        homeBarView = actionBar.getCustomView().findViewById(R.id.rlHome);
        settingImage = (ImageView) findViewById(R.id.imgSetting);
        masterGuideText = (TextView) findViewById(R.id.tvMasterGuide);
        discoverText = (TextView) findViewById(R.id.tvDiscover);
        masterPlateImage = (ImageView) findViewById(R.id.imgMasterPlate);
        settingImage.setOnClickListener(tabClickListener);
        masterGuideText.setOnClickListener(tabClickListener);
        discoverText.setOnClickListener(tabClickListener);
        masterPlateImage.setOnClickListener(tabClickListener);

        // action bar for album tab.
        actionBarAlbumView = actionBar.getCustomView().findViewById(R.id.action_bar_album);
        albumCameraRadio = (RadioButton) findViewById(R.id.album_camera_rb);
        albumPhoneRadio = (RadioButton) findViewById(R.id.album_phone_rb);
        albumCameraRadio.setOnClickListener(tabClickListener);
        albumPhoneRadio.setOnClickListener(tabClickListener);
        selectTextView = (TextView) findViewById(R.id.tv_select);
        selectTextView.setOnClickListener(tabClickListener);
        importButton = (TextView) findViewById(R.id.tv_import);
        importButton.setOnClickListener(tabClickListener);

        // action bar for selection mode.
        selectedActionBar = actionBar.getCustomView().findViewById(R.id.action_bar_selected);
        titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.title_textview);
        cancelButton = (TextView) actionBar.getCustomView().findViewById(R.id.cancel_button);
        selectAllButton = (TextView) actionBar.getCustomView().findViewById(R.id.select_all_button);
        actionBarRightText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        updateActionBarVisibility();
    }

    /**
     * Tab 0 shows only the home bar. Tab 1 shows the album bar and slides the selection bar in or
     * out to match selectionMode. Any other currentTab value leaves every overlay as it is.
     */
    private void updateActionBarVisibility() {
        switch (currentTab) {
            case 0:
                selectedActionBar.setVisibility(View.GONE);
                actionBarAlbumView.setVisibility(View.GONE);
                homeBarView.setVisibility(View.VISIBLE);
                break;
            case 1:
                actionBarAlbumView.setVisibility(View.VISIBLE);
                homeBarView.setVisibility(View.GONE);
                if (selectionMode) {
                    // The animation starts only on a real change of visibility, so repeated calls,
                    // such as one per onSelectionChanged count update, do not replay it.
                    if (selectedActionBar.getVisibility() == View.GONE) {
                        selectedActionBar.setVisibility(View.VISIBLE);

                        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }
                        });
                        selectedActionBar.startAnimation(slideInAnimation);
                    }
                } else {
                    if (selectedActionBar.getVisibility() == View.VISIBLE) {
                        selectedActionBar.setVisibility(View.GONE);
                        selectedActionBar.startAnimation(slideOutAnimation);
                    }
                }
                break;
        }
    }

    private void loadAnimations() {
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_top_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_top_out);
    }

    /**
     * Parses the JSON stored under USER_INFO into AppState.currentUser. A missing or empty string
     * leaves currentUser untouched. Malformed JSON is logged and the stored value is blanked, so
     * later launches skip the parse instead of failing again.
     */
    private void loadUserInfo() {
        String userStr = PreferenceHelper.getInstance().getString("USER_INFO");
        if (!TextUtils.isEmpty(userStr)) {
            try {
                AppState.currentUser = AppConfig.gson.fromJson(userStr, User.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                PreferenceHelper.getInstance().putString("USER_INFO", "");
            }
        }
    }

    /**
     * Starts a BLE connection only when a camera is bound. It is reached from requestPermissions
     * and from the 1000 result below, each time only when the BLE manager is enabled.
     */
    private void connectCamera2() {
        if (CameraManager.getInstance().isBound()) {
            Logger.debug("MainActivity", "============connectCamera()===========");
            cameraManager.connectCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is not one of the constants above. When that request returns and the BLE manager is
        // enabled, a camera connection is tried again.
        if (requestCode == 1000) {
            if (cameraManager.isEnabled()) {
                connectCamera2();
            }
        } else if (requestCode == REQUEST_LOGIN) {
            if (AppState.currentUser != null) {
                ActivityNavigator.launch(activityContext, MyMasterLearnActivity.class);
            }
        } else if (requestCode == REQUEST_IMPORT) {
            if (albumFragment != null) {
                albumFragment.refreshLocalAlbums();
            }
        } else if (requestCode == REQUEST_BIND_CAMERA) {
            // The binding and connect screens report a failed firmware check with the
            // check_firmware_fail extra. After binding, the live-view update dialog follows if a
            // camera is now bound; after connecting, the version check repeats if BLE is
            // connected. The result code is not examined.
            if (data != null && data.getBooleanExtra("check_firmware_fail", false)) {
                if (CameraManager.getInstance().isBound()) {
                    FirmwareUpgradeManager.getInstance().showLiveviewUpdateDialog(activityContext);
                }
            }
        } else if (requestCode == REQUEST_CONNECT_CAMERA) {
            if (data != null && data.getBooleanExtra("check_firmware_fail", false)) {
                if (cameraManager.isConnected()) {
                    FirmwareUpgradeManager.getInstance().checkFirmwareVersion(activityContext);
                }
            }
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabFrameLayout = (FrameLayout) findViewById(R.id.tab_fl);
        tabLayout = (MainActivityTabLayout) findViewById(R.id.tab_layout);
        // Bottom-bar taps and long presses come back to this activity through onTabSelected and
        // onTabLongPress.
        tabLayout.setOnTabClick(this);
    }

    /**
     * Reuses any fragment already captured by onAttachFragment. The home subscription colours the
     * header of the selected type red and the other header in the normal title colour.
     */
    private void initFragments() {
        // home fragment page
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        homeSubscription = homeFragment.getObservable().subscribe(new Consumer<HomeFragment.Type>() {
            @Override
            public void accept(HomeFragment.Type type) {
                masterGuideText.setTextColor(type == HomeFragment.Type.MasterGuide
                        ? getColorCompat(R.color.red_text_color) : getColorCompat(R.color.album_title_normal));
                discoverText.setTextColor(type == HomeFragment.Type.Discover
                        ? getColorCompat(R.color.red_text_color) : getColorCompat(R.color.album_title_normal));
            }
        });

        // album fragment page
        if (albumFragment == null) {
            albumFragment = new AlbumFragment();
        }
        // Keeps the radio buttons in step when the album pages are swiped. The import button shows
        // only on the phone page.
        albumFragment.setPageListener(new AlbumFragment.AlbumPageListener() {
            @Override
            public void onLocalPageSelected() {
                // local import page.
                albumPhoneRadio.setChecked(true);
                importButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCameraPageSelected() {
                // camera page.
                albumCameraRadio.setChecked(true);
                importButton.setVisibility(View.GONE);
            }
        });

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            // Setting the offscreen limit to the page count (2) keeps both fragments alive while
            // tabs switch, so neither reloads.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        }
    }

    /**
     * Tabs 0 and 1 switch the pager without a scroll animation. Going home also leaves album
     * selection mode, so the selection bar cannot reappear on return. Tab 2 changes neither the
     * pager nor currentTab; it opens another screen, and every intent it starts carries
     * jump_to_liveview set to true.
     */
    @Override
    public void onTabSelected(int index) {
        if (tabLayout != null) {
            tabLayout.setCurrentTab(index);
        }
        switch (index) {
            case 0:
                viewPager.setCurrentItem(0, false);
                currentTab = 0;
                if (albumFragment != null) {
                    albumFragment.setSelectionMode(false, false);
                }
                updateActionBarVisibility();
                break;
            case 1:
                viewPager.setCurrentItem(1, false);
                currentTab = 1;
                updateActionBarVisibility();
                break;
            case 2:
                FirmwareUpgradeManager.getInstance().removeListener();

                if (albumFragment != null) {
                    albumFragment.setSelectionMode(false, false);
                }
                Intent intent = new Intent();
                intent.putExtra("jump_to_liveview", true);
                // Taken when neither BLE nor camera Wi-Fi is connected, or when phone Wi-Fi is
                // off. Example: BLE connected, Wi-Fi on and not joined to the camera gives (false
                // && true) || false, which is false. That case goes to the else branch and, if the
                // firmware check passes, to CameraConnectActivity.
                if ((!BleCameraManager.getInstance().isConnected() && !CameraWifiManager.getInstance().isConnectedToCamera())
                        || !CameraWifiManager.getInstance().isWifiEnabled()) {
                    CameraSettingParams.resetShootingState();
                    // In order: no bound camera goes to binding; bound but without BLE goes to
                    // connect, both for a result. BLE connected here means the camera Wi-Fi link
                    // or phone Wi-Fi is missing, so connect opens only after the firmware check
                    // passes.
                    if (!CameraManager.getInstance().isBound()) {
                        intent.setClass(activityContext, CameraBindingActivity.class);
                        startActivityForResult(intent, REQUEST_BIND_CAMERA);
                    } else if (!BleCameraManager.getInstance().isConnected()) {
                        intent.setClass(activityContext, CameraConnectActivity.class);
                        startActivityForResult(intent, REQUEST_CONNECT_CAMERA);
                    } else {
                        if (FirmwareUpgradeManager.getInstance().checkFirmwareVersion(activityContext)) {
                            intent.setClass(activityContext, CameraConnectActivity.class);
                            ActivityNavigator.launchIntent(activityContext, intent);
                        }
                    }
                } else {
                    if (FirmwareUpgradeManager.getInstance().checkFirmwareVersion(activityContext)) {
                        // Only a live camera Wi-Fi link reaches live view. Before it opens,
                        // pending camera album requests are cancelled and the app component's
                        // executor is reset.
                        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                            CameraAlbumManager.getInstance().cancelRequests();
                            MApplication.getInstance().getAppComponent().resetExecutor();

                            intent.setClass(activityContext, LiveViewActivity.class);
                            ActivityNavigator.launchIntent(activityContext, intent);
                        } else {
                            intent.setClass(activityContext, CameraConnectActivity.class);
                            ActivityNavigator.launchIntent(activityContext, intent);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabLongPress(int index) {
        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
            CameraWifiManager.getInstance().showDisconnectDialogDetailed(this, null, false, null);
        } else {
            ToastUtil.showShort(R.string.connect_camera_first_warn);
        }
    }

    @Override
    public void onSelectAllStateChanged(boolean on) {
        selectAllButton.setText(on ? R.string.album_unselect_all : R.string.album_select_all);
        selectAllButton.setSelected(on);
    }

    @Override
    public void onSelectionModeExited() {
        selectionMode = false;
        updateActionBarVisibility();
    }

    @Override
    public void onAlbumsFragmentSelected(AbstractAlbumsFragment fragment) {

    }

    @Override
    public void onDeleteRequested() {
        if (albumFragment != null) {
            albumFragment.updateDownloadBar();
        }
    }

    @Override
    public void onSelectionChanged(boolean selectionMode, int count) {
        this.selectionMode = selectionMode;
        updateActionBarVisibility();
        if (selectionMode) {
            if (count > 0) {
                titleTextView.setText(getString(R.string.album_selected_count_title, count));
            } else {
                titleTextView.setText(R.string.album_select_an_item);
            }
        }
    }

    @Override
    public void onDeleteStateChanged(boolean visible) {
        selectTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        tabFrameLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        if (albumFragment != null) {
            albumFragment.setPagingLocked(loading);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int dp = DisplayUtil.dpToPx(BOTTOM_MARGIN_DP);
        params.setMargins(0, 0, 0, loading ? 0 : dp);
        viewPager.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                if (currentTab == 1 && selectionMode) {
                    cancelSelection();
                }
                break;
            case R.id.select_all_button:
                if (currentTab == 1 && selectionMode) {
                    // The selected state is flipped first and then read back. Going from
                    // unselected to selected sets the text to unselect-all and calls
                    // setEditMode(true).
                    v.setSelected(!v.isSelected());
                    ((TextView) v).setText(getString(v.isSelected() ? R.string.album_unselect_all : R.string.album_select_all));
                    if (albumFragment != null) {
                        albumFragment.setEditMode(v.isSelected());
                    }
                }
                break;
            case R.id.tv_right:
                if (currentTab == 0) {
                    if (AppState.currentUser == null) {
                        startActivityForResult(new Intent(appContext, AppEnvironment.isInternational() ? LoginFacebookActivity.class : LoginActivity.class), REQUEST_LOGIN);
                    } else {
                        ActivityNavigator.launch(activityContext, MyMasterLearnActivity.class);
                    }
                }
                break;
        }
        cameraManager.resetTimeout();
    }

    /**
     * onSelectionModeExited clears the flag and hides the bar, then the fragment is told to leave
     * selection mode. The select-all button is reset so the next selection starts from "select
     * all".
     */
    private void cancelSelection() {
        onSelectionModeExited();
        if (albumFragment != null) {
            albumFragment.setSelectionMode(false, false);
        }
        selectAllButton.setSelected(false);
        selectAllButton.setText(R.string.album_select_all);
    }

    /**
     * The annotation's request code matches the one passed to EasyPermissions.requestPermissions
     * below. When every permission is held and BLE is enabled, a camera connection is tried.
     * Otherwise only the request is made, with an empty rationale.
     */
    @PermissionRequest(requestCode = 101)
    private void requestPermissions() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            if (cameraManager.isEnabled()) {
                connectCamera2();
            }
        } else {
            EasyPermissions.requestPermissions(this, "", 101, permissions);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CameraWifiManager.getInstance().disconnectCameraWifi();
        CameraFileDownloadHelper.getInstance().clearAll();
        BleCameraManager.getInstance().disconnect();
        cameraManager.removeListener(cameraListener);
        CameraWifiManager.getInstance().clearListeners();
        cameraManager.resetTimeout();
        // Uses appContext, the same context registerNetworkReceiver registered with; a receiver
        // must be unregistered from the context that registered it.
        appContext.unregisterReceiver(networkReceiver);

        homeFragment = null;
        if (homeSubscription != null) {
            homeSubscription.dispose();
            homeSubscription = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FirmwareUpgradeManager.getInstance().removeListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 固件升级和app升级的红点
        if (badgeView != null) {
            if (FirmwareUpgradeManager.getInstance().isFirmwareUpdateAvailable() ||
                    AppUpdateManager.getInstance().hasPendingUpdate() ||
                    PreferenceHelper.getInstance().getFlag("NOTIFICATION_FLAG")) {
                badgeView.show();
            } else {
                badgeView.hide();
            }
            AsyncRunner.run(new Runnable() {
                @Override
                public void run() {
                    if (!badgeView.isShown()) {
                        if (LensUpdateManager.getInstance().isLensCompatible()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    badgeView.show();
                                }
                            });
                        }
                    }
                }
            });
        }

        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
            CameraWifiManager.getInstance().loadLensInfo();
        }
        // Re-evaluated on every resume: the Discover header is hidden in international builds.
        discoverText.setVisibility(AppEnvironment.isInternational() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyThemeBar();
    }

    /**
     * show guide tips
     */
    private void showTips() {
        // Shows the first-run guide overlay once. When the tips_main flag is already set it
        // returns at once; a tap on the overlay sets the flag, hides it and cancels both bounce
        // animators. The tips are placed and animated after the right-hand text's first layout
        // pass.
        boolean isTipsShown = PreferenceHelper.getInstance().getBoolean("tips_main", false);
        if (isTipsShown) {
            return;
        }
        findViewById(R.id.tips_view).setVisibility(View.VISIBLE);
        findViewById(R.id.tip_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance().putBoolean("tips_main", true);
                v.setVisibility(View.GONE);
                if (tipsMasterLearnAnimator != null) {
                    tipsMasterLearnAnimator.cancel();
                }
                if (tipsLiveViewAnimator != null) {
                    tipsLiveViewAnimator.cancel();
                }
            }
        });

        final TextView masterLearnTip = (TextView) findViewById(R.id.tips_my_masterlearn);
        final TextView liveViewTip = (TextView) findViewById(R.id.tips_liveview);

        getRightTextView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed on its first call so the margins are set and the animators started only
                // once. Otherwise every layout pass would start another pair of endless animators.
                getRightTextView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) masterLearnTip.getLayoutParams();
                params2.setMarginEnd(DisplayUtil.dpToPx(8));
                masterLearnTip.setLayoutParams(params2);

                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) liveViewTip.getLayoutParams();
                // Puts the live-view tip's start edge 20dp left of the screen's horizontal centre.
                params3.setMarginStart(DisplayUtil.getScreenWidth() / 2 - DisplayUtil.dpToPx(20));
                liveViewTip.setLayoutParams(params3);

                // The master-learn tip swings by 6dp through its top margin, and the live-view tip
                // by 6dp through its bottom margin.
                MarginBean start2 = new MarginBean(params2.leftMargin, params2.topMargin, params2.rightMargin, params2.bottomMargin);
                MarginBean end2 = new MarginBean(params2.leftMargin, params2.topMargin + DisplayUtil.dpToPx(6), params2.rightMargin, params2.bottomMargin);

                MarginBean start3 = new MarginBean(params3.leftMargin, params3.topMargin, params3.rightMargin, params3.bottomMargin);
                MarginBean end3 = new MarginBean(params3.leftMargin, params3.topMargin, params3.rightMargin, params3.bottomMargin + DisplayUtil.dpToPx(6));

                tipsMasterLearnAnimator = startMarginAnimation(masterLearnTip, start2, end2);
                tipsLiveViewAnimator = startMarginAnimation(liveViewTip, start3, end3);
            }
        });

    }

    /**
     * Kept so the overlay's click handler can cancel them. Both stay null until the layout
     * callback runs, hence the null checks there.
     */
    private ValueAnimator tipsMasterLearnAnimator = null;
    private ValueAnimator tipsLiveViewAnimator = null;

    /**
     * start margin animation
     */
    private ValueAnimator startMarginAnimation(final View view, MarginBean start, MarginBean end) {
        // MarginEvaluator interpolates between the two MarginBeans, and each frame writes the
        // result back into the view's layout params. The animation runs 800ms linearly and then
        // reverses, repeating forever, so one full swing out and back takes 1600ms until it is
        // cancelled.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new AnimEvaluators.MarginEvaluator(), start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                MarginBean result = (MarginBean) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.setMargins((int) result.getLeftMargin(), (int) result.topMargin, (int) result.getRightMargin(), (int) result.getBottomMargin());
                view.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.setTarget(view);
        valueAnimator.setDuration(800);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.start();
        return valueAnimator;
    }

    @Override
    public void onBackPressed() {
        // The album fragment handles back first, and nothing more happens if it consumes the
        // press. Otherwise the album tab returns to home and the home tab falls to the
        // double-press exit. With no album fragment, the exit logic runs directly.
        if (albumFragment != null && !albumFragment.handleBackPressed()) {
            if (tabLayout.getCurrentTab() == 1) {
                onTabSelected(0);
            } else {
                handleBackExit();
            }
        } else if (albumFragment == null) {
            handleBackExit();
        }
    }

    /**
     * Called by CameraAlbumsFragment when the camera is unbound or off its Wi-Fi: the camera button
     * and the action bars are brought back in line with the current state.
     */
    public void refreshTab() {
        setCameraButtonState(CameraWifiManager.getInstance().isConnectedToCamera());
        updateActionBarVisibility();
    }

    private void setCameraButtonState(boolean connected) {
        // Only swaps the image. It is called from BLE status events, network broadcasts and
        // refreshTab.
        tabLayout.setCameraBtnImage(connected ?
                R.drawable.home_tab_bar_camera_connected : R.drawable.home_tab_bar_camera_disconnected);
    }

    /**
     * Created with the activity so register and unregister act on the same instance.
     */
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Runs on the main thread, since it is registered without a Handler, so it updates the tab bar
     * directly. DISCONNECTED marks the camera button as disconnected, CONNECTED re-checks the
     * camera Wi-Fi link, and any other detailed state is ignored.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    setCameraButtonState(false);
                } else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    setCameraButtonState(CameraWifiManager.getInstance().isConnectedToCamera());
                }
            }
        }
    }


    /**
     * Two fixed pages backed by the activity's fragment fields. FragmentPagerAdapter asks getItem
     * only for positions the fragment manager does not already hold, so restored fragments are
     * reused. Any position other than 0 or 1 falls back to home.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        private MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return homeFragment;
                case 1:
                    return albumFragment;
            }
            return homeFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * 0 means no recent back press; 1 means a warning toast was shown in the last two seconds.
     * Example: presses at 0s and 1.5s exit, while presses at 0s and 2.5s only show the warning
     * again.
     */
    private int exitPressState = 0;
    private void handleBackExit() {


        if (exitPressState == 0) {
            ToastUtil.showShort(R.string.exit_app_warn);
            exitPressState = 1;
            new Thread() {
                @Override
                public void run() {
                    // A background thread waits 2000ms and then reopens the window. The reset sits
                    // in finally, so an interrupt still returns the state to 0.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        exitPressState = 0;
                    }
                }
            }.start();
        } else {
            // The second press inside the window drops camera Wi-Fi and BLE before finishing.
            CameraWifiManager.getInstance().disconnectCameraWifi();
            BleCameraManager.getInstance().disconnect();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the LiveViewPreview source is handled: it opens the album tab on its camera page
        // (index 0). Other values and a missing extra change nothing.
        String source = intent.getStringExtra("start_from");
        if ("LiveViewPreview".equals(source)) {
            onTabSelected(1);
            if (albumFragment != null) {
                albumFragment.selectPage(0);
            }
        }
    }

    private void postFirmwareVersion() {
        // The capacity of 2 matches the two keys. Both body and lens display versions travel as
        // params of one statistics event.
        Map<String, String> keyValues = new HashMap<>(2);
        keyValues.put("body_firmware_version", CameraManager.getInstance().getCameraBean().getFirmwareVersion4Display());
        keyValues.put("lens_firmware_version", CameraManager.getInstance().getCameraBean().getLensVersion4Display());
        Logger.debug("MainActivity", "-----postFirmwareVersion--------" +keyValues.toString());
        StatisticHelper.trackCountEventWithParams("category_firmware_version", "key_firmware_version" , keyValues);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate: the pager item goes straight to the pager, and the tab index is
        // replayed through onTabSelected.
        outState.putInt("viewpager_pos", viewPager.getCurrentItem());
        outState.putInt("tab_layout_pos", tabLayout.getCurrentTab());
    }
}
