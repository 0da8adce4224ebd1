// Stand-in for Xiaomi statistics' com.xiaomi.mistatistic.sdk.MiStatInterface (vendor jar, not served):
// the calls the app makes, logged locally and sent nowhere.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MiStatInterface {
    public static final int UPLOAD_POLICY_REALTIME = 0;
    private static final String TAG = "MiStatInterface";
    private static Context context;
    private static int uploadPolicy;
    private static long uploadInterval;
    private static boolean exceptionCatcher;

    public static void initialize(Context ctx, String appId, String appKey, String channel) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Log.d(TAG, "initialize appId=" + appId + " channel=" + channel);
    }

    public static void setUploadPolicy(int policy, long interval) {
        uploadPolicy = policy;
        uploadInterval = interval;
    }

    public static void enableExceptionCatcher(boolean enable) {
        exceptionCatcher = enable;
    }

    public static void recordCountEvent(String category, String key) {
        Log.d(TAG, "recordCountEvent " + category + " " + key);
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        Log.d(TAG, "recordCountEvent " + category + " " + key + " " + params);
    }

    public static void recordPageStart(Context ctx, String pageName) {
        Log.d(TAG, "recordPageStart " + ctx.getClass().getSimpleName() + " " + pageName);
    }

    public static void recordPageEnd() {
        Log.d(TAG, "recordPageEnd");
    }
}
