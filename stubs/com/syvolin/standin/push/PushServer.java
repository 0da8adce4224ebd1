// Stand-in for Xiaomi's push server (a host program, not part of the app): it sends a notification to
// this device, which shows it and reports it to the app's push receiver; the user may then tap it.
package com.syvolin.standin.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.HashMap;
import java.util.Map;

public final class PushServer {
    private PushServer() {
    }

    /** Sends a notification with the given extras; false (nothing delivered) unless the device receives pushes. */
    public static boolean notify(Context context, Map<String, String> extra) {
        if (!MiPushClient.isReceiving()) return false;
        broadcast(context, PushMessageReceiver.ACTION_MESSAGE_ARRIVED, extra);
        return true;
    }

    /** The user taps the notification. */
    public static void click(Context context, Map<String, String> extra) {
        broadcast(context, PushMessageReceiver.ACTION_RECEIVE_MESSAGE, extra);
    }

    private static void broadcast(Context context, String action, Map<String, String> extra) {
        MiPushMessage message = new MiPushMessage();
        message.setExtra(new HashMap<String, String>(extra));
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }
}
