// Stand-in for Xiaomi statistics' com.xiaomi.mistatistic.sdk.MiStatInterface (vendor jar, not served):
// the calls the app makes, logged locally and sent nowhere.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MiStatInterface {
    public static final int UPLOAD_POLICY_REALTIME = 0;
    private static final String TAG = "MiStatInterface";

    public static void initialize(Context ctx, String appId, String appKey, String channel) {
        Log.d(TAG, "initialize appId=" + appId + " channel=" + channel);
    }

    /**
     * Ignored in this stub; the SDK uses the policy and interval to decide when recorded events
     * are uploaded.
     */
    public static void setUploadPolicy(int policy, long interval) {
    }

    public static void enableExceptionCatcher(boolean enable) {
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
