/*
 * Application subclass that, when the process starts, stores itself in a static field, then
 * initializes libraries and the app's camera, firmware, download and cache managers in a set
 * order. It then starts a background job and installs a default uncaught-exception handler. It
 * also owns album lists shared through getters and a static Handler that turns message codes 101
 * to 103 into a web page or activity launch. Last, it lazily creates a single analytics tracker.
 */
package com.syvolin.mirrorlesscamera.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.facebook.appevents.AppEventsLogger;
import com.mob.MobApplication;
import com.mob.MobSDK;
import com.pd.util.download.AlgDownloadManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.FirmwareUpdateActivity;
import com.syvolin.mirrorlesscamera.activity.InternalWebActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.http.server.ServerUtils;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;
import com.syvolin.mirrorlesscamera.util.AppInstallChecker;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.FrescoUtil;
import com.syvolin.mirrorlesscamera.util.TfCardHelper;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;
import com.priberex.common.util.AsyncRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 自定义的Application
 */
public class MApplication extends MobApplication {

    /**
     * Only this list is wrapped in a synchronized view; the other two are plain ArrayLists. The
     * getters return these live instances, so callers mutate the shared lists directly.
     */
    private List<AlbumFile> selectedAlbums = Collections.synchronizedList(new ArrayList<AlbumFile>());
    private List<AlbumFile> albumFiles = new ArrayList<AlbumFile>();
    private List<AlbumFile> recentAlbums = new ArrayList<AlbumFile>();

    private static MApplication instance;
    private static com.google.android.gms.analytics.Tracker analyticsTracker;

    private HttpUrlImageFetcher appComponent;
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initSdks so that code running during initialization can already reach
        // getInstance. Before onCreate it returns null.
        instance = this;
        initSdks();
        AppConfig.locale = getResources().getConfiguration().locale;
        // Initial setup to crash report
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, ahead of onCreate, so classes in secondary dex files can load
        // before any initialization code touches them.
        android.support.multidex.MultiDex.install(this);
    }

    public static MApplication getInstance() {
        return instance;
    }

    private void initSdks() {
        MobSDK.init(this);
        ToastUtil.init(this);
        DisplayUtil.setAppContext(this);
        EasyPermissions.init(this);
        // Must come before initPush, which reads PreferenceHelper.getInstance().
        PreferenceHelper.init(getApplicationContext(), Context.MODE_PRIVATE);
        AppEnvironment.init(this);
        // Depends on AppEnvironment.init on the line above for the debuggable flag.
        Logger.configure(AppEnvironment.isDebuggable(), AppEnvironment.isDebuggable());
        // Created before Fresco is initialized because it is passed in as the pipeline's network
        // fetcher, and it stays reachable through getAppComponent.
        appComponent = new HttpUrlImageFetcher();
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this,
                com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(this)
                .setNetworkFetcher(appComponent)
                .setDownsampleEnabled(true)
                .build());
        FrescoUtil.setAppContext(this);
        initStatistics();
        initXiaomiStatistics();
        initPush();

        // init google analytic tracker
        if (AppEnvironment.isGoogleChannel()) {
            // The analytics tracker is created here only for the Google channel. Elsewhere
            // getTracker creates it on first call.
            initTracker();
        }
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        PreferenceHelper.init(getApplicationContext(), Context.MODE_PRIVATE);

        CameraWifiManager.getInstance().init(this);

        BleCameraManager.getInstance().init(this);

        FirmwareUpgradeManager.getInstance().init(this);
        LensUpdateManager.getInstance().init(this);

        AlgDownloadManager.getInstance().initialize(this);
        CameraFileDownloadHelper.getInstance().init(this);

        CameraDataCache.init(this);

        TfCardHelper.getInstance().init(this);

        CommonUtil.loadLearnData(this);

        // Runs after CameraFileDownloadHelper is initialized, because the background job calls its
        // clearAll.
        initBackgroundTasks();

        // Replaces any default uncaught-exception handler installed earlier in the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    private void initBackgroundTasks() {
        // Moves network loads and cleanup off the calling thread.
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                // The three server loads run only when loadInternationalSetting returns true.
                // clearAll below runs either way.
                if (AppEnvironment.loadInternationalSetting()) {
                    ServerUtils.loadSplashImages();
                    ServerUtils.flushPendingTemplateDelete();
                    ServerUtils.loadLensFirmwareInfo();
                }
                CameraFileDownloadHelper.getInstance().clearAll();
            }
        });
    }

    private void initStatistics() {
        MobclickAgent.enableEncrypt(true);
        MobclickAgent.openActivityDurationTrack(false);
    }

    private void initXiaomiStatistics() {
        com.xiaomi.mistatistic.sdk.MiStatInterface.initialize(this, "" + AppIdConfig.appId, "YOUR_XIAOMI_APP_KEY", null);
        com.xiaomi.mistatistic.sdk.MiStatInterface.setUploadPolicy(0, 0L);
        com.xiaomi.mistatistic.sdk.MiStatInterface.enableExceptionCatcher(true);
    }

    private void initPush() {
        // Push registration happens only when AppInstallChecker.isInstalled returns true.
        if (AppInstallChecker.isInstalled(this)) {
            com.xiaomi.mipush.sdk.MiPushClient.registerPush(this, "" + AppIdConfig.appId, "YOUR_XIAOMI_APP_KEY");
        }

        //当用户在app内关闭了通知
        if (!PreferenceHelper.getInstance().getBoolean("setting_message_switch", true)) {
            // The preference defaults to true when missing, so push is paused only after the
            // switch was saved as false.
            com.xiaomi.mipush.sdk.MiPushClient.pausePush((Context) this, (String) null);
        }
    }

    /**
     * Created with the no-argument constructor, so it binds to the Looper of whichever thread
     * first loads this class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent;
            switch (msg.what) {
                case 101:
                    // Reads "linkUrl" from the message bundle, which gives null if the sender did
                    // not set it.
                    String linkUrl = msg.getData().getString("linkUrl");
                    InternalWebActivity.startFromPush(linkUrl, null);
                    break;
                case 102:
                    // Uses the static instance as context, so it relies on onCreate having run.
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-Activity context. Codes other than 101 to 103 are ignored.
                    intent = new Intent(instance, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    instance.startActivity(intent);
                    break;
                case 103:
                    intent = new Intent(instance, FirmwareUpdateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    instance.startActivity(intent);
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    private void initTracker() {
        getTracker(this);
    }

    public List<AlbumFile> getSelectedAlbums() {
        return selectedAlbums;
    }

    public List<AlbumFile> getAlbumFiles() {
        return albumFiles;
    }

    public List<AlbumFile> getRecentAlbums() {
        return recentAlbums;
    }

    public HttpUrlImageFetcher getAppComponent() {
        return appComponent;
    }

    /**
     * Synchronized so concurrent first callers cannot create two trackers. The context is used
     * only on the call that creates it.
     */
    public synchronized static com.google.android.gms.analytics.Tracker getTracker(Context context) {
        if (analyticsTracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
            analyticsTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return analyticsTracker;
    }
}
