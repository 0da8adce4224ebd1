/*
 * Shows toasts from one shared application context, cancelling the previous toast and dropping a
 * repeat of the same text within two seconds. init must run first to set the context and a
 * main-looper Handler; the show methods use Toast directly, while the post variants hand the same
 * calls to the main thread. lastMessage and lastShowTime are shared by all show methods, so short,
 * long, resource and string calls suppress each other.
 */
package com.syvolin.mirrorlesscamera.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    private static Context context;
    private static Toast toast;

    private static Handler handler;

    public static void init(Context appContext){
        context = appContext;
        handler = new Handler(Looper.getMainLooper());
    }

    public static void showShort(int resId) {
        // Compares resolved text, so a resource id and the identical plain string count as the
        // same message.
        if(context.getString(resId).equals(lastMessage) &&
                System.currentTimeMillis() - lastShowTime < 2 * 1000){
            return;
        }
        // Only shown toasts update the timestamp: text shown at 0 ms and repeated at 1500 ms is
        // skipped, and repeated again at 2100 ms is shown.
        lastShowTime = System.currentTimeMillis();
        lastMessage = context.getString(resId);
        // Cancelling the previous toast keeps only the newest one on screen instead of queueing
        // them.
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(context,resId,Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showLong(int resId) {
        if(context.getString(resId).equals(lastMessage) &&
                System.currentTimeMillis() - lastShowTime < 2 * 1000){
            return;
        }
        lastShowTime = System.currentTimeMillis();
        lastMessage = context.getString(resId);
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(context,resId,Toast.LENGTH_LONG);
        toast.show();
    }

    private static String lastMessage;
    private static long lastShowTime;

    public static void showShort(final String message) {
        // A null message is ignored; posted null messages are dropped the same way once they run.
        if(message == null){return;}
        if(message.equals(lastMessage) &&
                System.currentTimeMillis() - lastShowTime < 2 * 1000){
            return;
        }
        lastShowTime = System.currentTimeMillis();
        lastMessage = message;
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(context,message,Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showLong(final String message) {
        if(message == null){return;}
        if(message.equals(lastMessage) &&
                System.currentTimeMillis() - lastShowTime < 2 * 1000){
            return;
        }
        lastShowTime = System.currentTimeMillis();
        lastMessage = message;
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(context,message,Toast.LENGTH_LONG);
        toast.show();
    }

    public static void postShort(final String message) {
        // Posting to the main looper lets background threads call this; the toast appears only
        // when the main thread handles the message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showShort(message);
            }
        });
    }

    public static void postShort(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showShort(resId);
            }
        });
    }

    public static void postLong(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLong(message);
            }
        });
    }

    public static void postLong(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLong(resId);
            }
        });
    }

}
