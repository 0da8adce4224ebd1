/*
 * Wraps android.util.Log under the single tag "YiLog" and prefixes each message with the caller's
 * tag class and, when enabled, the calling method, file and line. configure sets two process-wide
 * switches: enabled turns debug output off completely and drops the location from the other
 * levels, and stackTraceEnabled controls whether the location is built. Each method returns Log's
 * result, or -2 when tag or message is null; debug returns -1 when disabled.
 */
package com.syvolin.util;

import android.util.Log;

public class Logger {

    private static boolean enabled = true;
    private static boolean stackTraceEnabled = true;

    public static void configure(boolean enabled, boolean stackTraceEnabled) {
        Logger.enabled = enabled;
        Logger.stackTraceEnabled = stackTraceEnabled;
    }

    public static int debug(String tagClass, String msg) {
        if (tagClass == null || msg == null) {
            return -2;
        }
        if (enabled) {
            return Log.d("YiLog", tagClass + ":" + callerLocation() + msg);
        }
        return -1;
    }

    public static int info(String tagClass, String msg) {
        if (tagClass == null || msg == null) {
            return -2;
        }
        if (enabled) {
            return Log.i("YiLog", tagClass + ":" + callerLocation() + msg);
        } else {
            return Log.i("YiLog", tagClass + ":" + msg);
        }
    }

    public static int warn(String tagClass, String msg) {
        if (tagClass == null || msg == null) {
            return -2;
        }
        if (enabled) {
            return Log.w("YiLog", tagClass + ":" + callerLocation() + msg);
        } else {
            return Log.w("YiLog", tagClass + ":" + msg);
        }
    }

    public static int error(String tagClass, String msg) {
        if (tagClass == null || msg == null) {
            return -2;
        }
        if (enabled) {
            return Log.e("YiLog", tagClass + ":" + callerLocation() + msg);
        } else {
            return Log.e("YiLog", tagClass + ":" + msg);
        }
    }

    private static String callerLocation() {
        if (!stackTraceEnabled) {
            return "";
        }
        StackTraceElement[] stackTraces = new Exception().getStackTrace();
        // Index 0 is callerLocation and index 1 the Logger method, so index 2 is the code that
        // called Logger; calling this from any other depth would report the wrong frame.
        StackTraceElement caller = stackTraces[2];
        String clsName = "at .";
        clsName += caller.getMethodName();
        clsName += "(";
        clsName += caller.getFileName();
        clsName += ":";
        clsName += caller.getLineNumber();
        clsName += ")  ";
        return clsName;
    }

}
