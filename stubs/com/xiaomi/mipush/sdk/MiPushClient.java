// Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushClient (vendor jar, not served): registration,
// pause/resume, topics and aliases are kept in memory on this device; nothing is sent anywhere. Each
// command's result is broadcast to the app's push receiver, as the push service answers; messages come
// from the stand-in push server (com.syvolin.standin.push.PushServer), only while registered and not
// paused.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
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
        answer(context, "register", "regid-" + appId);
    }

    public static synchronized void pausePush(Context context, String category) {
        paused = true;
    }

    public static synchronized void resumePush(Context context, String category) {
        paused = false;
    }

    public static synchronized void subscribe(Context context, String topic, String category) {
        topics.add(topic);
        answer(context, "subscribe-topic", topic);
    }

    public static synchronized void unsubscribe(Context context, String topic, String category) {
        topics.remove(topic);
        answer(context, "unsubscibe-topic", topic);
    }

    /** Returns a copy: callers may change the list. */
    public static synchronized List<String> getAllTopic(Context context) {
        return new ArrayList<String>(topics);
    }

    /** Returns a copy: callers may change the list. */
    public static synchronized List<String> getAllAlias(Context context) {
        return new ArrayList<String>(aliases);
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        if (alias != null) aliases.add(alias);
        answer(context, "set-alias", alias);
    }

    public static synchronized void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
        answer(context, "unset-alias", alias);
    }

    /** Stand-in side: whether the push server may deliver to this device (registered, not paused). */
    public static synchronized boolean isReceiving() {
        return registeredAppId != null && !paused;
    }

    /** The command's result (success) goes to the app's push receiver. */
    private static void answer(Context context, String command, String argument) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        MiPushCommandMessage result = new MiPushCommandMessage(command, Collections.singletonList(argument), 0, "");
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, result));
    }
}
