/*
 * Walks a first launch under Robolectric's native graphics mode, so views really draw and the
 * saved images hold pixels. The test goes from splash to each intro page, then to the main screen
 * after choosing the international region, capturing each screen along the way. screenshot renders
 * an activity's decor view into a bitmap and writes it as a PNG; it is static and package-private.
 */
package com.syvolin.mirrorlesscamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syvolin.mirrorlesscamera.activity.IntroActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertTrue;

/**
 * The start, as README's start command runs it: launcher → splash → first-run intro (region
 * choice) → main screen with its two tabs. Each screen is saved under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void launcherLeadsThroughSplashAndIntroToTheMainScreen() throws IOException {
        Activity splash = splash();
        screenshot(splash, "splash");
        Activity first = afterSplash(splash);
        assertTrue("first run shows the intro, not " + first, first instanceof IntroActivity);
        ViewPager pages = first.findViewById(R.id.intro_vp);
        // Each intro page is shown without animation before its capture, so image i+1 holds page
        // i.
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i, false);
            screenshot(first, "intro-" + (i + 1));
        }
        tap(first.findViewById(R.id.intro_int_tv));
        // Tapping the international option must set the region before main opens.
        assertTrue(AppEnvironment.isInternational());

        MainActivity main = follow(first, MainActivity.class);
        waitFor("the home tab's lists", () -> main.findViewById(R.id.viewpager) != null);
        screenshot(main, "main-home");
    }

    static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Width and height are raised to at least 1 because createBitmap rejects zero sizes, which
        // a decor view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
