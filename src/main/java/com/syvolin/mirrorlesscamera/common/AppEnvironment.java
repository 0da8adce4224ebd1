/*
 * Holds process-wide settings and paths that other code reads from static fields. init takes the
 * channel from manifest meta-data, the debuggable bit from the application info and the
 * international flag from preferences, then calls createDirectories to resolve the storage paths.
 * The testServer and international flags pick which API base URL the getters return, and a
 * non-empty server.base.url system property takes the place of all of them. logout and
 * clearDeviceInfo reset user, camera and preference state, and clearCaches deletes the directories
 * that createDirectories resolved, so it relies on init having run first.
 */
package com.syvolin.mirrorlesscamera.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.pd.util.PreferenceUtil;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.FrescoUtil;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.io.File;
import java.util.Locale;

/**
 * Environment Variables
 */
public class AppEnvironment {
    /**
     * App-specific download directory
     */
    public static String downloadDir;
    /**
     * Public download directory
     */
    public static String publicDownloadDir;
    public static String itemDir;
    public static String masterLearnDir;
    public static int sdkVersion = 2;
    public static String channel = "xiaomi";
    private static boolean debuggable;
    private static boolean testServer;
    /**
     * Packed ARGB colour; the 0xff top byte makes it fully opaque.
     */
    public static int themeColor = 0xff736f5f;
    private static boolean international;

    /**
     * The international flag falls back to false when the preference has never been written, as on
     * a first launch before setInternational is called.
     */
    public static void init(Context ctx) {
        AppEnvironment.channel = getChannel(ctx);
        AppEnvironment.debuggable = checkDebuggable(ctx);
        AppEnvironment.international = PreferenceHelper.getInstance().getBoolean("SETTING_IS_INTERNATIONAL", false);
        createDirectories(ctx);
    }

    public static void createDirectories(Context ctx) {
        // mkdirs results are ignored here and below, so a directory that cannot be created still
        // leaves its path in place.
        final File pictureDir = Environment.getExternalStoragePublicDirectory(AppConfig.cameraDir);
        if (!pictureDir.exists() || !pictureDir.isDirectory()) {
            pictureDir.mkdirs();
        }

        // getExternalFilesDir returns null when external storage is unavailable, and the cache
        // path is used instead; the same pattern repeats for itemDir and masterLearnDir.
        File downloadDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (null != downloadDir) {
            if (!downloadDir.exists() || !downloadDir.isDirectory())
                downloadDir.mkdirs();
            AppEnvironment.downloadDir = downloadDir.getAbsolutePath();
        } else {
            // If storage is missing for all three, downloadDir, itemDir and masterLearnDir all
            // hold the same cache path, and clearCaches then deletes that one path three times.
            AppEnvironment.downloadDir = FileUtils.getCacheDirPath(ctx);
        }

        File itemDir = ctx.getExternalFilesDir("itemfile");
        if (null != itemDir) {
            if (!itemDir.exists() || !itemDir.isDirectory())
                itemDir.mkdirs();
            AppEnvironment.itemDir = itemDir.getAbsolutePath();
        } else {
            AppEnvironment.itemDir = FileUtils.getCacheDirPath(ctx);
        }

        File masterLearnDir = ctx.getExternalFilesDir("masterlearn");
        if (null != masterLearnDir) {
            if (!masterLearnDir.exists() || !masterLearnDir.isDirectory())
                masterLearnDir.mkdirs();
            AppEnvironment.masterLearnDir = masterLearnDir.getAbsolutePath();
        } else {
            AppEnvironment.masterLearnDir = FileUtils.getCacheDirPath(ctx);
        }

        // AppUpdateManager saves and later reopens the downloaded APK in this directory.
        publicDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * TextUtils.equals accepts null, so a channel that was never set just compares as false.
     */
    public static boolean isEmulator() {
        return TextUtils.equals(channel, "emulator");
    }

    public static boolean isGoogleChannel() {
        return TextUtils.equals(channel, "google");
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void setInternational(boolean international) {
        AppEnvironment.international = international;
        PreferenceHelper.getInstance().putBoolean("SETTING_IS_INTERNATIONAL", international);
    }

    /**
     * Reports whether the key exists, not its value: it returns true once setInternational has
     * stored either true or false.
     */
    public static boolean loadInternationalSetting() {
        return PreferenceHelper.getInstance().contains("SETTING_IS_INTERNATIONAL");
    }

    public static boolean isInternational() {
        return international;
    }

    /**
     * System property that points the maker's server base URLs at another host, e.g.
     * -Dserver.base.url=http://127.0.0.1:8080. Unset or empty: the URLs below.
     */
    public static final String SERVER_BASE_URL_PROPERTY = "server.base.url";

    /**
     * path on the host that server.base.url gives, or url when the setting is unset or empty.
     */
    public static String serverUrl(String path, String url) {
        // Example: with the property set to base B, serverUrl("/v2", u) returns B + "/v2" and
        // ignores u; when the property is unset or empty it returns u unchanged.
        String serverBaseUrl = System.getProperty(SERVER_BASE_URL_PROPERTY);
        return TextUtils.isEmpty(serverBaseUrl) ? url : serverBaseUrl + path;
    }

    public static String getApiBaseUrl() {
        // testServer chooses the test hosts; within each pair, international chooses between the
        // two hosts.
        if (AppEnvironment.testServer) {
            return serverUrl("", AppEnvironment.international ? "https://us-test.api.example" : "http://test.api.example");
        }
        return serverUrl("", AppEnvironment.international ? "https://us.api.example" : "https://api.example");
    }

    /**
     * With the property override, the "/v2" path is appended to the base, so the result matches
     * the v2 layout of the non-test URLs.
     */
    public static String getApiBaseUrlV2() {
        if (AppEnvironment.testServer) {
            return serverUrl("/v2", AppEnvironment.international ? "https://us-test.api.example" : "http://test.api.example/v2");
        }
        return serverUrl("/v2", AppEnvironment.international ? "https://us.api.example/v2" : "https://api.example/v2");
    }

    /**
     * Base URL of the template (master learn) API: the v2 API.
     */
    public static String getTemplateBaseUrl() {
        return getApiBaseUrlV2();
    }

    private static String getChannel(Context ctx) {
        // A missing or empty CHANNEL entry falls back to the same default string that the field
        // initializer uses.
        String channel = getManifestMetaData(ctx, "CHANNEL");
        if (TextUtils.isEmpty(channel)) {
            return "xiaomi";
        }
        return channel;
    }

    private static String getManifestMetaData(Context ctx, String key) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString returns null for an absent key, and getChannel treats that null the
            // same as an empty value.
            return app.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, the error is only logged and the method returns null.
            Logger.debug("get manifest meta data error", e.toString());
        }
        return null;
    }

    private static boolean checkDebuggable(Context context) {
        try {
            ApplicationInfo app = context.getApplicationInfo();
            // Masks the single FLAG_DEBUGGABLE bit out of the flags word; any other bits set have
            // no effect.
            return (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static String getLanguage() {
        Locale l = Locale.getDefault();
        return l.getLanguage();
    }

    public static boolean isChinese() {
        // Compares only the language code, so every Chinese locale, whatever its region, counts as
        // Chinese.
        return TextUtils.equals(Locale.CHINESE.getLanguage(), getLanguage());
    }

    /**
     * Clears the named preference keys, then device info, then the whole PreferenceUtil store,
     * then camera state, and finally the caches; clearCaches clears PreferenceUtil a second time.
     */
    public static void logout(Context ctx) {
        AppState.currentUser = null;
        PreferenceHelper.getInstance().remove("USER_INFO");
        PreferenceHelper.getInstance().remove("del_master_learn_task");
        PreferenceHelper.getInstance().remove("SETTING_NETWORK");
        PreferenceHelper.getInstance().remove("FIRM_LAST_CHECK_TIME");
        PreferenceHelper.getInstance().remove("LAST_CHECK_TIME");
        PreferenceHelper.getInstance().remove("FIRST_BIND");

        AppEnvironment.clearDeviceInfo();

        PreferenceUtil.getInstance(ctx).clear();

        if (AppState.cameraItems != null) {
            AppState.cameraItems.clear();
        }
        CameraWifiManager.getInstance().disconnectCameraWifi();
        CameraFileDownloadHelper.getInstance().clearAll();

        // The MAC is read before clearCameraInfo runs below, since clearing the camera info comes
        // after the unbind that needs it.
        String mac = CameraManager.getInstance().getCameraBean().getMac();
        if (BleCameraManager.getInstance().isBound()) {
            BleCameraManager.getInstance().unbind(mac);
        }

        CameraManager.getInstance().clearCameraInfo();
        AppEnvironment.clearCaches(ctx);
        FrescoUtil.clearImageCache();
    }

    /**
     * Firmware and lens fields are reset to empty strings rather than null, so callers reading
     * them afterwards get "".
     */
    public static void clearDeviceInfo() {
        FirmwareUpgradeManager.getInstance().clearSavedFirmware();
        CameraManager.getInstance().getCameraBean().setFirmwareVersion("");
        CameraManager.getInstance().getCameraBean().setFirmwareVersion4Display("");
        CameraManager.getInstance().getCameraBean().setLensType("");
        CameraManager.getInstance().getCameraBean().setLensVersion("");
        CameraManager.getInstance().getCameraBean().setLensVersion4Display("");
    }

    /**
     * The external image cache is deleted only when it resolves and is a directory; the three app
     * directories are deleted with no such check.
     */
    private static void clearCaches(Context ctx) {
        // External storage may be unavailable
        File cacheDir = ctx.getExternalCacheDir();
        if (cacheDir != null) {
            String imgCachePath = cacheDir.getAbsolutePath();
            if (FileUtils.isDirectory2(imgCachePath)) {
                FileUtils.deleteFileOrContents(imgCachePath);
            }
        }

        // These paths come from createDirectories, so they are null if init has not run.
        FileUtils.deleteFileOrContents(AppEnvironment.downloadDir);
        FileUtils.deleteFileOrContents(AppEnvironment.itemDir);
        FileUtils.deleteFileOrContents(AppEnvironment.masterLearnDir);

        PreferenceUtil.getInstance(ctx).clear();

        CameraDataCache.clearFrontPages();
        CameraDataCache.clearMasterLearn();
        CameraDataCache.clearSplashes();
        CameraDataCache.clearLensFirmware();
    }
}
