/*
 * Keeps static shared state: an unset handler slot and a delay written through setDelay.
 */
package com.priberex.common;

import android.os.Handler;

public class HandlerHolder {

    private static Handler handler = null;


    private static int delay;

    public static void setDelay(int delay) {
        HandlerHolder.delay = delay;
    }
}
