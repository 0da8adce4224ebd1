// Stand-in for MobSDK's com.mob.MobApplication (Mob's SDK is not served): the Application base class
// the app extends. MApplication calls MobSDK.init itself, so this adds nothing to Application.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
