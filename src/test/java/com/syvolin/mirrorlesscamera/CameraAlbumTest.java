/*
 * Robolectric tests drive the app from the main screen into the album tab's camera page and check
 * that a CameraDevice serving a card folder is listed, previewed, detailed, downloaded from and
 * deleted from, plus the back key, empty-card and off-Wi-Fi cases. Most tests go through
 * openCameraAlbum: joinCamera stores a bound camera and sets the phone's Wi-Fi, the album button
 * is tapped, and cameraPage's multi-state view is awaited. rows, paths and cell then read the
 * page's adapter. Tests that need their own card swap out the shared `camera` on its port and must
 * restore it in a finally block. Two shadows stand in for the media scanner's answer and for
 * public-folder resolution.
 */
package com.syvolin.mirrorlesscamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.syvolin.mirrorlesscamera.activity.CameraDownloadActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.MoreSettingActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoDetailActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.activity.SettingRawActivity;
import com.syvolin.mirrorlesscamera.activity.SettingsActivity;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.CameraBean;
import com.syvolin.mirrorlesscamera.common.CameraAlbumManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.fragment.AlbumFragment;
import com.syvolin.mirrorlesscamera.fragment.CameraAlbumsFragment;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.view.AlbumSelectItem;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.mirrorlesscamera.widget.photodraweeview.PhotoDraweeView;
import com.syvolin.standin.camera.CameraDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera album: from the main screen's album tab, the camera page lists, previews,
 * details, downloads and deletes the files on the camera stand-in's card.
 */
@Config(shadows = {CameraAlbumTest.AnsweringMediaScanner.class, CameraAlbumTest.PublicDirsUnderStorage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAlbumTest extends AppTest {
    // joinCamera stores this as the camera's Wi-Fi and puts the phone on it only when asked; the
    // other network name differs, which gives the not-connected case.
    private static final String SSID = "M1_CAMERA";
    /** The sample card the stand-in's card is copied from. */
    private static final File CARD = new File("stubs/data/camera/card");

    @Test
    public void listsTheCameraFilesByDateWithThumbnails() throws Exception {
        View page = openCameraAlbum(true);
        List<String> expected = camera.listFiles();
        // The page must show the camera's files in exactly the order listFiles returns them.
        assertEquals(expected, paths(rows(page)));
        RecyclerView list = page.findViewById(R.id.rcv);
        // Each file brings one date header, so with four files on four different days the adapter
        // holds 8 items; two files sharing a day would break this count.
        assertEquals("one date header a day", expected.size() * 2, list.getAdapter().getItemCount());
        Uri thumbnail = Uri.parse(rows(page).get(0).thumbnail);
        // The wait ends only once the first row's thumbnail has been fetched and decoded into
        // Fresco's bitmap memory cache.
        waitFor("the first thumbnail from the camera", () -> Fresco.getImagePipeline().isInBitmapMemoryCache(thumbnail));
    }

    @Test
    public void previewSwipesZoomsAndJumpsBack() throws Exception {
        View page = openCameraAlbum(true);
        PhotoPreviewActivity preview = openPreview(page, 0);
        ViewPager pager = preview.findViewById(R.id.view_pager);
        // The main looper is idled so the page-change handling runs and date_tv shows the second
        // file's date before it is read.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2016/11/17", ((TextView) preview.findViewById(R.id.date_tv)).getText().toString());

        PhotoDraweeView photo = currentPhoto(pager);
        // The test takes the view turning enabled as the sign that the image has arrived; before
        // that, a double tap would have nothing to zoom.
        waitFor("the preview image from the camera", photo::isEnabled);
        doubleTap(photo);
        // A double tap must zoom past 1.5×, not merely change the scale.
        assertTrue("zoomed in, scale " + photo.getScale(), photo.getScale() > 1.5f);

        // Tapping the top bar must finish the preview with RESULT_OK rather than a cancel.
        tap(preview.findViewById(R.id.top_fl));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    @Test
    public void detailsShowTheFilesOwnExif() throws Exception {
        File photo = File.createTempFile("exif", ".jpg");
        // The sample JPEG is copied to a temp file so its EXIF can be rewritten without touching
        // the card.
        Files.copy(new File(CARD, "DCIM/100MEDIA/IMG_0001.JPG").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Other Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "X100");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "800");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "5.6");
        // The exposure time 0.004 s is expected back as "1/250s", because 1 / 0.004 = 250.
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.saveAttributes();
        // Under swapCamera's rule, the empty temp folder starts as a copy of the sample card, and
        // the edited photo is then added to it.
        CameraDevice own = swapCamera(Files.createTempDirectory("card").toFile());
        try {
            String added = own.addFile("IMG_0101.JPG", Files.readAllBytes(photo.toPath()));
            View page = openCameraAlbum(true);
            // addFile returns the path the camera lists. If that path is not shown, indexOf gives
            // -1 and the lookup in cell fails.
            PhotoPreviewActivity preview = openPreview(page, paths(rows(page)).indexOf(added));
            tap(preview.findViewById(R.id.detail_tv));
            PhotoDetailActivity detail = follow(preview, PhotoDetailActivity.class);
            TextView device = detail.findViewById(R.id.device_tv);
            // The detail screen fills its fields from the camera's answer later, so the model is
            // awaited before the other fields are read.
            waitFor("GetFileInfo's answer", () -> "X100".contentEquals(device.getText()));
            assertEquals("Other Maker", ((TextView) detail.findViewById(R.id.factory_tv)).getText().toString());
            assertEquals("800", ((TextView) detail.findViewById(R.id.iso_tv)).getText().toString());
            // Only the ending is checked, so any prefix the screen puts before the f-number
            // passes.
            assertTrue(((TextView) detail.findViewById(R.id.aperture_tv)).getText().toString().endsWith("5.6"));
            assertEquals("1/250s", ((TextView) detail.findViewById(R.id.shutter_speed_tv)).getText().toString());
            assertEquals("IMG_0101.JPG", ((TextView) detail.findViewById(R.id.file_name_tv)).getText().toString());
        } finally {
            // The shared camera must be back on its port for the tests that follow.
            restoreCamera(own);
        }
    }

    @Test
    public void downloadsTheRawAndJpegPairAsTheSettingAsks() throws Exception {
        // The download setting is switched to RAW plus JPEG through the settings screens before
        // the album is opened.
        MainActivity main = startToMain(true);
        tap(main.findViewById(R.id.imgSetting));
        SettingsActivity settings = follow(main, SettingsActivity.class);
        tap(settings.findViewById(R.id.setting_more));
        MoreSettingActivity more = follow(settings, MoreSettingActivity.class);
        tap(more.findViewById(R.id.rl_download_setting));
        SettingRawActivity raw = follow(more, SettingRawActivity.class);
        tap(raw.findViewById(R.id.raw_and_jpg));

        // The storage permissions are granted so the files can be written. They also start the
        // phone album's loader, whose failures PhoneAlbumQueryGap lets pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View page = openCameraAlbum(main, true);
        // On the sample card, this JPEG has a DNG of the same name next to it.
        String pair = "/DCIM/100MEDIA/IMG_0003.JPG";
        // The long press starts selection mode, which shows the download/delete bar.
        longPress(page, paths(rows(page)).indexOf(pair));
        tap(page.findViewById(R.id.download_del_rl).findViewById(R.id.download_tv));
        // The download screen starts after a delay, so the test waits for the start request before
        // following it.
        waitFor("the download screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        CameraDownloadActivity downloads = follow(main, CameraDownloadActivity.class);

        for (String name : new String[]{"IMG_0003.JPG", "IMG_0003.DNG"}) {
            File saved = new File(FileUtils.getStorageDirectory(), name);
            // A file counts as done only when it has the source's full length and has been handed
            // to the media scanner; length alone could match a file still being finished.
            waitFor(name + " on the phone", () -> saved.length() == new File(CARD, "DCIM/100MEDIA/" + name).length()
                    && AnsweringMediaScanner.scanned.contains(saved.getPath()));
            // The bytes must match the card's file exactly, not just in size.
            assertArrayEquals(Files.readAllBytes(new File(CARD, "DCIM/100MEDIA/" + name).toPath()), Files.readAllBytes(saved.toPath()));
        }
        RecyclerView queue = downloads.findViewById(R.id.rcv);
        // The queue empties only after every job in it has finished.
        waitFor("the queue emptied", () -> queue.getAdapter().getItemCount() == 0);
    }

    @Test
    public void deletesSelectedFilesOnTheCameraButKeepsProtectedOnes() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        CameraDevice own = swapCamera(card);
        String plain = "/DCIM/100MEDIA/IMG_0001.JPG", locked = "/DCIM/100MEDIA/IMG_0002.JPG";
        // Read-only permissions make the camera report this file as protected, so its cell shows
        // the lock icon.
        Files.setPosixFilePermissions(new File(card, locked).toPath(), PosixFilePermissions.fromString("r--r--r--"));
        try {
            View page = openCameraAlbum(true);
            assertEquals(View.VISIBLE, cell(page, paths(rows(page)).indexOf(locked)).findViewById(R.id.lock_iv).getVisibility());
            assertEquals(View.GONE, cell(page, paths(rows(page)).indexOf(plain)).findViewById(R.id.lock_iv).getVisibility());
            // The long press selects the plain file and starts selection mode; the tap then adds
            // the locked file to the selection.
            longPress(page, paths(rows(page)).indexOf(plain));
            tap(cell(page, paths(rows(page)).indexOf(locked)));
            tap(page.findViewById(R.id.download_del_rl).findViewById(R.id.del_tv));
            // Deletion runs only after the confirmation dialog is accepted.
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_tv));
            // Only the unprotected file may vanish from the page; the locked one stays
            // selected-but-kept.
            waitFor("the list without the unprotected file", () -> !paths(rows(page)).contains(plain));
            assertTrue(paths(rows(page)).contains(locked));
            // On the card, the locked file survives, the other two files stay in listFiles' order,
            // and the plain file is gone.
            assertEquals(Arrays.asList("/DCIM/100MEDIA/IMG_0004.MP4", "/DCIM/100MEDIA/IMG_0003.JPG", locked), own.listFiles());
        } finally {
            restoreCamera(own);
        }
    }

    @Test
    public void backFirstLeavesTheSelectionWithoutTheExitWarning() {
        MainActivity main = startToMain(true);
        View page = openCameraAlbum(main, true);
        // A long press enters selection mode; the first back press must leave that mode and not
        // show the exit warning toast.
        longPress(page, 0);
        main.onBackPressed();
        assertNotEquals(main.getString(R.string.exit_app_warn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyCardShowsTheEmptyState() throws Exception {
        File card = Files.createTempDirectory("empty-card").toFile();
        // A DCIM folder makes the card non-empty, so per swapCamera's rule it is not filled from
        // the sample copy, and the camera lists no files.
        new File(card, "DCIM").mkdirs();
        CameraDevice empty = swapCamera(card);
        try {
            MainActivity main = startToMain(true);
            // openCameraAlbum is not used here because it waits for the content state, which an
            // empty card never reaches.
            joinCamera(true);
            tap(main.findViewById(R.id.btn_picture));
            MultiStateView states = cameraPage(main).findViewById(R.id.msv);
            waitFor("the empty album", () -> states.getViewState() == MultiStateView.VIEW_STATE_EMPTY);
        } finally {
            restoreCamera(empty);
        }
    }

    /** A camera in place of the shared one, on its port, with the card in this folder (the sample card's copy when it holds none). */
    private static CameraDevice swapCamera(File card) throws Exception {
        // The port is read before the shared camera stops, so the new device serves the same
        // address the app already uses. `camera` keeps referring to the stopped device until
        // restoreCamera restarts it.
        int port = camera.port();
        camera.stop();
        return startOn(new CameraDevice(card), port);
    }

    private static void restoreCamera(CameraDevice own) throws Exception {
        // The order is to read the port, stop the swapped device, then restart the shared camera
        // on that port.
        int port = own.port();
        own.stop();
        startOn(camera, port);
    }

    /** Starts a camera on the port another one just left (the port frees once its accept thread ends). */
    private static CameraDevice startOn(CameraDevice device, int port) throws Exception {
        // Binding is retried up to 51 times, 20 ms apart (about 1 s in all). The last
        // BindException is rethrown, and any other exception ends the loop at once.
        for (int i = 0; ; i++) {
            try {
                return device.start(port);
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void phoneOffTheCameraWifiShowsNotConnected() {
        MainActivity main = startToMain(true);
        joinCamera(false);
        tap(main.findViewById(R.id.btn_picture));
        MultiStateView states = cameraPage(main).findViewById(R.id.msv);
        waitFor("the not-connected state", () -> states.getViewState() == MultiStateView.VIEW_STATE_NOT_CONNECTED);
        assertTrue(rows(cameraPage(main)).isEmpty());
    }

    // ---- the way there ----

    /** A new process holds no album yet; Robolectric keeps the app's singletons between tests. */
    @org.junit.Before
    public void noAlbumFromAnEarlierRun() {
        // The album manager's file list is emptied so rows from an earlier test don't show before
        // this test's list loads.
        CameraAlbumManager.getInstance().getFiles().clear();
        // The handler is JVM-wide and this runs before every test, so it is wrapped only once
        // instead of nesting a new layer each time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof PhoneAlbumQueryGap)) {
            Thread.setDefaultUncaughtExceptionHandler(new PhoneAlbumQueryGap(Thread.getDefaultUncaughtExceptionHandler()));
        }
    }

    /** The state a joined camera leaves: bound (saved as pairing saves it) and the phone on its Wi-Fi or not. */
    private static void joinCamera(boolean onCameraWifi) {
        // The bean is filled with the fields a finished pairing leaves, so the app treats the
        // camera as bound without going through pairing.
        CameraBean bean = CameraManager.getInstance().getCameraBean();
        bean.setToken("token-1");
        bean.setMac("00:11:22:33:44:55");
        bean.setBleName("M1INT");
        bean.setBindTime(System.currentTimeMillis());
        bean.setWifiSsid(SSID);
        bean.setWifiPwd("12345678");
        phoneOnWifi(onCameraWifi ? SSID : "HomeNet", -1);
    }

    /** Launcher → main → album tab, camera page, its list loaded. */
    private static View openCameraAlbum(boolean onCameraWifi) {
        return openCameraAlbum(startToMain(true), onCameraWifi);
    }

    private static View openCameraAlbum(MainActivity main, boolean onCameraWifi) {
        // The camera must be joined before the album button is tapped, because the page checks the
        // binding and the Wi-Fi when it loads.
        joinCamera(onCameraWifi);
        tap(main.findViewById(R.id.btn_picture));
        View page = cameraPage(main);
        MultiStateView states = page.findViewById(R.id.msv);
        // Content state means the list has loaded; the error or empty states would keep this
        // waiting until it times out.
        waitFor("the album list", () -> states.getViewState() == MultiStateView.VIEW_STATE_CONTENT);
        return page;
    }

    private static View cameraPage(MainActivity main) {
        // The camera page is a child of the AlbumFragment. An AssertionError is thrown when either
        // fragment is not attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlbumFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof CameraAlbumsFragment) return child.getView();
                }
            }
        }
        throw new AssertionError("no camera album page");
    }

    /** The files the page shows, in order. */
    private static List<AlbumFile> rows(View page) {
        RecyclerView list = page.findViewById(R.id.rcv);
        List<AlbumFile> files = new ArrayList<>();
        // Only AlbumSelectItem entries are kept, so date headers drop out: header, file, header,
        // file yields two files.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Object item = ((eu.davidea.flexibleadapter.FlexibleAdapter<?>) list.getAdapter()).getItem(i);
            if (item instanceof AlbumSelectItem) files.add(((AlbumSelectItem) item).getAlbumFile());
        }
        return files;
    }

    private static List<String> paths(List<AlbumFile> files) {
        List<String> out = new ArrayList<>();
        // originalPath is the camera-side path that the tests compare with listFiles and addFile.
        for (AlbumFile f : files) out.add(f.originalPath);
        return out;
    }

    /** The grid cell of the n-th file. */
    private static View cell(View page, int fileIndex) {
        RecyclerView list = page.findViewById(R.id.rcv);
        // The file is found by identity against a fresh rows() read, so fileIndex must refer to
        // the list as it stands now.
        AlbumFile file = rows(page).get(fileIndex);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Object item = ((eu.davidea.flexibleadapter.FlexibleAdapter<?>) list.getAdapter()).getItem(i);
            if (item instanceof AlbumSelectItem && ((AlbumSelectItem) item).getAlbumFile() == file) {
                // The list scrolls to the cell and then idles so the cell is laid out; cells off
                // screen have no view holder.
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                assertTrue("cell " + i + " not laid out", holder != null);
                return holder.itemView;
            }
        }
        throw new AssertionError("no cell for " + file.originalPath);
    }

    private static void longPress(View page, int fileIndex) {
        // Half a second of main-looper time passes first so pending posted work runs before the
        // press. The long click must report that it was handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("long press not handled", cell(page, fileIndex).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PhotoPreviewActivity openPreview(View page, int fileIndex) {
        tap(cell(page, fileIndex));
        // The page's context is the hosting MainActivity, from which the preview is started.
        return follow((Activity) page.getContext(), PhotoPreviewActivity.class);
    }

    private static PhotoDraweeView currentPhoto(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The pager keeps neighbouring pages as children; the current one is the child whose
            // left edge equals the pager's scroll offset.
            if (child.getLeft() - pager.getScrollX() == 0) return child.findViewById(R.id.pdv);
        }
        throw new AssertionError("no current page");
    }

    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps at the centre, 100 ms apart with each finger lifted after 50 ms, form one
        // double tap. The looper then idles a second so the zoom animation finishes before the
        // scale is read.
        for (long at : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * With the storage permission granted the phone album page (next to the camera page) reads the
     * media store, whose legacy thumbnail tables (Images/Video.Thumbnails: image_id, video_id)
     * Robolectric's FakeMediaProvider does not have, and whose database Robolectric closes when a
     * test ends while that loader thread may still run: such failures of the phone album's loader
     * (AlbumLoader) are let pass here; anything else goes to the app's crash handler as before.
     */
    private static class PhoneAlbumQueryGap implements Thread.UncaughtExceptionHandler {
        /**
         * Every exception that does not match the filter is passed on to this handler.
         */
        private final Thread.UncaughtExceptionHandler next;

        PhoneAlbumQueryGap(Thread.UncaughtExceptionHandler next) {
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // All three must hold: the exception is an SQLiteException or IllegalStateException, a
            // frame of the exception's own stack belongs to AlbumLoader, and a frame is in
            // android.database.sqlite. Causes are not inspected.
            boolean gap = (e instanceof android.database.sqlite.SQLiteException || e instanceof IllegalStateException)
                    && Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("util.AlbumLoader"))
                    && Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("android.database.sqlite."));
            // Matching exceptions are dropped without being reported.
            if (!gap) next.uncaughtException(t, e);
        }
    }

    /**
     * Public folders as Android makes them, new File(external storage, type): Robolectric's own
     * shadow resolves the type as a path, so the app's "/DCIM/MirrorlessCamera/" would leave the
     * emulated storage for the host's root. Other types go to Robolectric's shadow as before.
     */
    @Implements(android.os.Environment.class)
    public static class PublicDirsUnderStorage extends org.robolectric.shadows.ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            File storage = android.os.Environment.getExternalStorageDirectory();
            // Only a type starting with "/" and a known storage root is joined under storage, so
            // "/DCIM/MirrorlessCamera/" becomes <storage>/DCIM/MirrorlessCamera. A null or
            // relative type is handled by Robolectric's shadow.
            return type == null || !type.startsWith("/") || storage == null
                    ? org.robolectric.shadows.ShadowEnvironment.getExternalStoragePublicDirectory(type) : new File(storage, type);
        }
    }

    /**
     * The phone's media scanner: takes the file into the media store's scan list and answers the
     * app's callback, as the system service does (Robolectric's own shadow never answers).
     */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringMediaScanner {
        /**
         * The list is written from the download thread while the test thread reads it, hence the
         * copy-on-write list. It is static and never cleared, so paths from earlier tests stay in
         * it.
         */
        static final List<String> scanned = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Every path is recorded, then the callback is answered once per path, with a null
            // Uri, on the caller's thread.
            scanned.addAll(Arrays.asList(paths));
            if (callback != null) {
                for (String path : paths) callback.onScanCompleted(path, null);
            }
        }
    }
}
