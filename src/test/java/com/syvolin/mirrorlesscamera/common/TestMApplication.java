package com.syvolin.mirrorlesscamera.common;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs this in place of MApplication (it looks for Test + the application's class name).
 * Fresco's native loader has no libraries here, so it is put in test mode before the app starts Fresco.
 */
public class TestMApplication extends MApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
