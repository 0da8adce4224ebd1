package com.syvolin.mirrorlesscamera.common;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs this in place of MApplication (it looks for Test + the application's class name).
 * Fresco's native loader has no libraries here, so it is put in test mode before the app starts Fresco,
 * and the app's pipeline (its network fetcher, downsampling) is set up again on Fresco's Java-only path
 * (Java memory chunks and transcoder), the path Fresco takes where its native code is disabled.
 */
public class TestMApplication extends MApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setNetworkFetcher(getAppComponent())
                .setDownsampleEnabled(true)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
