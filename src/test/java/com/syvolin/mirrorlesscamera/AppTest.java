package com.syvolin.mirrorlesscamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.syvolin.standin.camera.CameraDevice;
import com.syvolin.standin.server.MakerServer;

import android.support.v4.view.ViewPager;

import com.syvolin.mirrorlesscamera.activity.IntroActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.priberex.common.util.AsyncRunner;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its users start it: both stand-ins (the maker's server and the camera) run on
 * this machine, the settings point the app at them, and each test starts from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final MakerServer server;
    protected static final CameraDevice camera;

    static {
        // The SDKs the app starts (Facebook, Bugly) call their own servers: every connection to a
        // host other than this machine goes to a closed local port instead.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                boolean local = "127.0.0.1".equals(host) || "localhost".equals(host);
                return Collections.singletonList(local ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            server = MakerServer.start();
            camera = new CameraDevice(Files.createTempDirectory("camera-card").toFile()).start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        setSettings();
    }

    /**
     * The settings point the app at this class's stand-ins. A test class in another Robolectric
     * sandbox (another graphics mode) has stand-ins of its own, so each test sets them again.
     */
    @Before
    public void pointAppAtStandIns() {
        setSettings();
    }

    private static void setSettings() {
        System.setProperty("server.base.url", server.baseUrl());
        System.setProperty("camera.address", "127.0.0.1:" + camera.port());
    }

    @Before
    public void phoneHasBle() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** A crash on a background thread, kept for the test instead of ending the JVM as the app's handlers would. */
    private static volatile Throwable crash;

    @Before
    public void keepCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crash = e;
        });
    }

    @After
    public void noCrash() {
        Throwable e = crash;
        crash = null;
        if (e != null) {
            throw new AssertionError("crashed on a background thread", e);
        }
    }

    /**
     * Robolectric starts a new application for each test, but the app's singletons and its signed-in
     * user are static: they go, so the next test starts as a fresh app does.
     */
    @After
    public void forgetAppState() {
        // The test's background work ends first, or it would find the next test's fresh singletons.
        long end = System.currentTimeMillis() + 5_000;
        while (!(idle(AsyncRunner.getExecutor()) && idle(AsyncTask.THREAD_POOL_EXECUTOR))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
        for (Class<?> c : new Class<?>[]{CameraManager.class, BleCameraManager.class, CameraWifiManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(CameraHttpApi.class, "instance", ReflectionHelpers.callConstructor(CameraHttpApi.class));
        ReflectionHelpers.setStaticField(CameraHttpApi.class, "busy", false);
        AppState.currentUser = null;
    }

    private static boolean idle(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs the main looper and waits for background work until the condition holds (30 s at most, for a busy machine). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone joined to a Wi-Fi network; a network id of -1 is what a connection info holds unless one is set. */
    protected static void phoneOnWifi(String ssid, int networkId) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A user's tap: a moment after the last one (the app drops taps closer than 400 ms), then the click. */
    protected static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sleep(450);
        assertTrue("tap not handled", view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's intent, resolved through the manifest as the launcher resolves it. */
    protected static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertTrue("no launcher activity", info != null);
        return intent.setClassName(app, info.activityInfo.name);
    }

    /** Starts the activity the previous one started, and brings it to the front. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from.getClass().getSimpleName(), next != null);
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Launcher → splash → (first run: the intro, where the region is chosen) → the main screen. */
    protected static MainActivity startToMain(boolean international) {
        Activity next = startFromLauncher();
        if (next instanceof IntroActivity) {
            ((ViewPager) next.findViewById(R.id.intro_vp)).setCurrentItem(3, false);
            tap(next.findViewById(international ? R.id.intro_int_tv : R.id.intro_china_tv));
            return follow(next, MainActivity.class);
        }
        return (MainActivity) next;
    }

    /** Launcher → splash (its timer runs out) → the screen it leads to. */
    protected static Activity startFromLauncher() {
        return afterSplash(splash());
    }

    /** The launcher starts the splash screen. */
    protected static Activity splash() {
        return build(launcherIntent());
    }

    /** The splash's timer (or its ad's countdown) runs out, and the screen it starts comes to the front. */
    protected static Activity afterSplash(Activity splash) {
        waitFor("the splash to end", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return build(shadowOf(splash).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
