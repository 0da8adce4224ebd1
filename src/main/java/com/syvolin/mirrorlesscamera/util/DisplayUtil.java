/*
 * Converts dp and sp to pixels and reads the screen width, all through one application Context
 * that setAppContext must set before any other method here is called.
 */
package com.syvolin.mirrorlesscamera.util;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {

    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, so 28.
     */
    public static int dpToPx(float dp) {
        float density = appContext.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    public static int spToPx(float sp) {
        // Unlike dpToPx, the cast truncates, so 13.9 px becomes 13.
        return  (int)android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sp, appContext.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
