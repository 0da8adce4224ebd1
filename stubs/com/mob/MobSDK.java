// Stand-in for MobSDK's com.mob.MobSDK (Mob's SDK is not served): init keeps the application context
// for share code that asks for it. No network.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
