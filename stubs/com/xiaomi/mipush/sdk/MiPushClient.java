// Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushClient (vendor jar, not served): registration,
// pause/resume, topics and aliases are kept in memory on this device; nothing is sent anywhere and no
// push message ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MiPushClient {
    private static final String TAG = "MiPushClient";
    private static final Set<String> aliases = new LinkedHashSet<String>();
    private static final Set<String> topics = new LinkedHashSet<String>();
    private static String registeredAppId;
    private static boolean paused;

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        registeredAppId = appId;
        Log.d(TAG, "registerPush appId=" + appId);
    }

    public static synchronized void pausePush(Context context, String category) {
        paused = true;
    }

    public static synchronized void resumePush(Context context, String category) {
        paused = false;
    }

    public static synchronized void subscribe(Context context, String topic, String category) {
        topics.add(topic);
    }

    public static synchronized void unsubscribe(Context context, String topic, String category) {
        topics.remove(topic);
    }

    /** Returns a copy: callers may change the list. */
    public static synchronized List<String> getAllTopic(Context context) {
        return new ArrayList<String>(topics);
    }

    /** Whether pausePush was called last (a reader for the stand-in's state). */
    public static synchronized boolean isPaused() {
        return paused;
    }

    /** Returns a copy: callers may change the list. */
    public static synchronized List<String> getAllAlias(Context context) {
        return new ArrayList<String>(aliases);
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        if (alias != null) aliases.add(alias);
    }

    public static synchronized void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
    }
}
