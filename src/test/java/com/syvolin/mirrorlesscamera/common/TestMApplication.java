package com.syvolin.mirrorlesscamera.common;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import org.robolectric.Shadows;

/**
 * Robolectric runs this in place of MApplication (it looks for Test + the application's class name).
 * Fresco's native loader has no libraries here, so it is put in test mode before the app starts Fresco.
 */
public class TestMApplication extends MApplication {
    @Override
    public void onCreate() {
        // No Google Play services here: binding to its advertising-id service fails, as on such a phone, instead of
        // Robolectric's bind that never connects, which left the Facebook SDK's install report blocking one AsyncTask
        // thread per test until the JVM-wide pool was full and no later AsyncTask (the Xiaomi sign-in) ran.
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        SoLoader.setInTestMode();
        super.onCreate();
        // Nor is its native code (memory chunks, decoders): the app's pipeline is set up again on Java code.
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setNetworkFetcher(getAppComponent())
                .setDownsampleEnabled(true).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
    }
}
