/*
 * Exercises the album tab's phone page against real JPEG files written to external storage and
 * registered in PhoneMediaStore, with its Scanner shadow installed for the class. placePhotos
 * builds the same four files before every test: three in the app's camera folder with staggered
 * dates, and one in the phone's DCIM gallery that the page leaves out until it is imported. Each
 * test opens the page through openPhonePage, finds cells by the file they show, then taps,
 * long-presses or reads views. The preview and share tests also check the intents the screens
 * start. NATIVE graphics mode lets Bitmap.compress write real JPEGs.
 */
package com.syvolin.mirrorlesscamera;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoDetailActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoShareActivity;
import com.syvolin.mirrorlesscamera.activity.TestActivity2;
import com.syvolin.mirrorlesscamera.adapter.AlbumSelectionAdapter;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.fragment.AlbumFragment;
import com.syvolin.mirrorlesscamera.fragment.LocalAlbumsFragment;
import com.syvolin.mirrorlesscamera.view.AlbumSelectItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone album (main screen → album tab → phone page) on photos placed in the phone's media
 * store and the app's camera folder: list by date, preview with details from EXIF, import from
 * the phone's gallery, delete, and share.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneMediaStore.Scanner.class)
public class PhoneAlbumTest extends AppTest {
    /**
     * One day in milliseconds, used to date the old photo and the gallery photo back.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Installed fresh before each test. Tests call has to check whether the app removed or added a
     * row.
     */
    private PhoneMediaStore store;
    private File cameraDir;
    private File exifPhoto, todayPhoto, oldPhoto, galleryPhoto;

    @Before
    public void placePhotos() throws IOException, InterruptedException {
        // The app drops a navigation within 400 ms of the last one, and the test before may have
        // ended on one: the phone is picked up again a moment later.
        Thread.sleep(450);
        // Both storage permissions are granted before any screen opens, so the page can read and
        // delete the files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store = PhoneMediaStore.install();
        File root = Environment.getExternalStorageDirectory();
        cameraDir = new File(root, AppConfig.cameraDir);
        long now = System.currentTimeMillis();
        // Ages are one minute, two minutes, 40 days and 3 days. The first two fall under today,
        // and newest-first gives IMG_0001, IMG_0002, then IMG_0003.
        exifPhoto = photo(new File(cameraDir, "IMG_0001.JPG"), Color.RED, now - 60_000, true);
        todayPhoto = photo(new File(cameraDir, "IMG_0002.JPG"), Color.GREEN, now - 120_000, false);
        oldPhoto = photo(new File(cameraDir, "IMG_0003.JPG"), Color.BLUE, now - 40 * DAY, false);
        // The gallery photo is outside cameraDir, so the page does not list it until it is
        // imported.
        galleryPhoto = photo(new File(root, "DCIM/Camera/gallery_1.jpg"), Color.YELLOW, now - 3 * DAY, false);
    }

    /** A small JPEG (one with the camera's EXIF), dated, and known to the media store. */
    private File photo(File file, int color, long time, boolean exif) throws IOException {
        // Writes a 64×48 JPEG of one colour at quality 90. For the EXIF photo, the tags are added
        // afterwards with saveAttributes, which rewrites the file.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (exif) {
            ExifInterface tags = new ExifInterface(file.getAbsolutePath());
            tags.setAttribute(ExifInterface.TAG_MAKE, "Maker");
            tags.setAttribute(ExifInterface.TAG_MODEL, "M1 Mirrorless");
            tags.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
            tags.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
            tags.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "400");
            tags.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "35/1");
            tags.setAttribute(ExifInterface.TAG_DATETIME, "2019:06:01 10:30:00");
            tags.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "64");
            tags.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "48");
            tags.saveAttributes();
        }
        // The date is set after saveAttributes, because rewriting the file would change its
        // modified time.
        file.setLastModified(time);
        // The store learns of the file last, with its final contents and date.
        store.add(file);
        return file;
    }

    // ---- the way there

    private MainActivity main;

    /** Launcher → main → album tab → phone page, until its list is shown. */
    private LocalAlbumsFragment openPhonePage() {
        // The activity is kept in the field so phonePage and the tests can reach it later.
        main = startToMain(true);
        tap(main.findViewById(R.id.btn_picture));
        tap(main.findViewById(R.id.album_phone_rb));
        LocalAlbumsFragment page = phonePage();
        // The list counts as shown as soon as its adapter has any item.
        waitFor("the phone album's list", () -> adapter(page).getItemCount() > 0);
        return page;
    }

    /**
     * The phone page is a child fragment of AlbumFragment, one level below main's fragments.
     */
    private LocalAlbumsFragment phonePage() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlbumFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof LocalAlbumsFragment) return (LocalAlbumsFragment) c;
                }
            }
        }
        throw new AssertionError("no phone album page");
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.rcv);
    }

    private static AlbumSelectionAdapter adapter(Fragment page) {
        return (AlbumSelectionAdapter) list(page).getAdapter();
    }

    /** The paths of the photos the list shows, in order. */
    private static List<String> shown(Fragment page) {
        return shownIn(adapter(page));
    }

    private static List<String> shownIn(AlbumSelectionAdapter adapter) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof AlbumSelectItem) {
                paths.add(((AlbumSelectItem) adapter.getItem(i)).getAlbumFile().originalPath);
            }
        }
        return paths;
    }

    /** The cell that shows that photo (the list is laid out first). */
    private static View cell(Fragment page, File photo) {
        return cellIn(list(page), photo);
    }

    private static View cellIn(RecyclerView rv, File photo) {
        AlbumSelectionAdapter adapter = (AlbumSelectionAdapter) rv.getAdapter();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            Object item = adapter.getItem(rv.getChildAdapterPosition(child));
            if (item instanceof AlbumSelectItem
                    && ((AlbumSelectItem) item).getAlbumFile().originalPath.equals("file://" + photo.getAbsolutePath())) {
                return child;
            }
        }
        throw new AssertionError("no cell for " + photo);
    }

    private static String url(File f) {
        return "file://" + f.getAbsolutePath();
    }

    // ---- jobs

    @Test
    public void phonePageListsTheAppsPhotosNewestFirstUnderDateHeaders() {
        // The gallery photo is absent. There is one header per day: today for the two recent
        // photos and a yyyy/MM/dd date for the 40-day-old one.
        LocalAlbumsFragment page = openPhonePage();
        assertEquals(List.of(url(exifPhoto), url(todayPhoto), url(oldPhoto)), shown(page));
        List<String> headers = new ArrayList<>();
        for (Object h : adapter(page).getHeaderItems()) {
            headers.add(((com.syvolin.mirrorlesscamera.view.AlbumDateHeaderItem) h).getDate());
        }
        assertEquals(List.of(main.getString(R.string.album_today),
                com.syvolin.mirrorlesscamera.util.DateUtils.formatDate("yyyy/MM/dd", oldPhoto.lastModified())), headers);
    }

    @Test
    public void previewSwipesThroughPhotosAndShowsTheExifDetails() {
        LocalAlbumsFragment page = openPhonePage();
        // Tapping the second cell opens the preview on page 1. Page 0 is the EXIF photo, whose
        // time label is its modified time as HH:mm.
        tap(cell(page, todayPhoto));
        PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
        ViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(com.syvolin.mirrorlesscamera.util.DateUtils.formatDate("HH:mm", exifPhoto.lastModified()),
                ((TextView) preview.findViewById(R.id.time_tv)).getText().toString());
        assertFalse("a phone photo offers no download", preview.findViewById(R.id.download_tv).isShown());

        // The detail screen shows the EXIF written in photo(): make, model, ISO, and the date
        // 2019:06:01 shown as 2019/06/01.
        tap(preview.findViewById(R.id.detail_tv));
        PhotoDetailActivity detail = follow(preview, PhotoDetailActivity.class);
        assertEquals("Maker", text(detail, R.id.factory_tv));
        assertEquals("M1 Mirrorless", text(detail, R.id.device_tv));
        assertEquals("400", text(detail, R.id.iso_tv));
        assertEquals("2019/06/01", text(detail, R.id.date_time_tv));
        assertTrue(text(detail, R.id.aperture_tv).endsWith("2.8"));
        // An exposure time of 0.008 s is 1/125 s, and the screen shows the 125 followed by s.
        assertEquals("Shutter 125s", text(detail, R.id.shutter_speed_tv));
        assertTrue(detail.findViewById(R.id.aperture_tv).isShown() && detail.findViewById(R.id.shutter_speed_tv).isShown());
        assertTrue(text(detail, R.id.file_name_tv).equals("IMG_0001.JPG"));
    }

    @Test
    public void deletingSelectedPhotosRemovesTheirFilesAndMediaRows() {
        LocalAlbumsFragment page = openPhonePage();
        // The long press selects today's photo and starts selection, and the tap adds the old one.
        // Confirming deletes both, leaving the EXIF photo alone in the list.
        assertTrue(cell(page, todayPhoto).performLongClick());
        tap(cell(page, oldPhoto));
        tap(page.getView().findViewById(R.id.del_tv));
        DialogFragment confirm = (DialogFragment) page.getFragmentManager().findFragmentByTag("DeleteConfirmDialog");
        tap(confirm.getView().findViewById(R.id.confirm_tv));
        waitFor("the list without the deleted photos", () -> shown(page).size() == 1);

        assertEquals(List.of(url(exifPhoto)), shown(page));
        assertFalse(todayPhoto.exists() || oldPhoto.exists());
        assertFalse(store.has(todayPhoto.getAbsolutePath()) || store.has(oldPhoto.getAbsolutePath()));
        assertTrue(exifPhoto.exists() && store.has(exifPhoto.getAbsolutePath()));
    }

    @Test
    public void deletingAVideoRemovesItsFile() throws IOException {
        // A one-byte file with an MP4 name is enough for the store and the page to list it.
        File video = new File(cameraDir, "VID_0001.MP4");
        Files.write(video.toPath(), new byte[]{0});
        store.add(video);
        LocalAlbumsFragment page = openPhonePage();
        assertTrue(cell(page, video).performLongClick());
        tap(page.getView().findViewById(R.id.del_tv));
        DialogFragment confirm = (DialogFragment) page.getFragmentManager().findFragmentByTag("DeleteConfirmDialog");
        tap(confirm.getView().findViewById(R.id.confirm_tv));
        waitFor("the list without the video", () -> !shown(page).contains(url(video)));
        assertFalse(video.exists() || store.has(video.getAbsolutePath()));
    }

    @Test
    public void aVideoInThePreviewGoesToAPlayerThatMayReadIt() throws IOException {
        File video = new File(cameraDir, "VID_0001.MP4");
        Files.write(video.toPath(), new byte[]{7});
        store.add(video);
        LocalAlbumsFragment page = openPhonePage();
        tap(cell(page, video));
        PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
        ViewPager pager = preview.findViewById(R.id.view_pager);
        View play = null;
        // The pager child whose play icon is visible is taken as the video's page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View icon = pager.getChildAt(i).findViewById(R.id.video_iv);
            if (icon.getVisibility() == View.VISIBLE) play = icon;
        }
        tap(play);
        // Through the chooser, which says so itself when no player is there.
        android.content.Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent view = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
        // The viewer gets read permission on the URI, and reading it through the content resolver
        // returns the byte 7 written above, so the URI leads to the video file.
        assertTrue((view.getFlags() & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = preview.getContentResolver().openInputStream(view.getData())) {
            assertEquals(7, in.read());
        }
    }

    @Test
    public void theDebugGridSelectsADayFromItsHeader() {
        // TestActivity2 is started on its own. After a layout pass, row 0 is a date header, and
        // tapping it turns its label into the unselect-all text.
        TestActivity2 grid = Robolectric.buildActivity(TestActivity2.class).setup().get();
        RecyclerView rcv = grid.findViewById(R.id.rcv);
        rcv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rcv.layout(0, 0, 1080, 1920);
        View header = rcv.findViewHolderForAdapterPosition(0).itemView;
        tap(header);
        assertEquals(grid.getString(R.string.album_unselect_all),
                ((TextView) header.findViewById(R.id.select_all_tv)).getText().toString());
    }

    @Test
    public void deletingInThePreviewRemovesThatPhotoAndTheAlbumFollows() {
        LocalAlbumsFragment page = openPhonePage();
        tap(cell(page, todayPhoto));
        // The started intent is kept so the preview's result can be handed back to main by hand
        // afterwards.
        android.content.Intent started = shadowOf(main).peekNextStartedActivity();
        PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
        tap(preview.findViewById(R.id.del_tv));
        DialogFragment confirm = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("DeleteConfirmDialog");
        tap(confirm.getView().findViewById(R.id.confirm_tv));

        assertFalse(todayPhoto.exists() || store.has(todayPhoto.getAbsolutePath()));
        // The pager drops from three pages to two.
        assertEquals(2, ((ViewPager) preview.findViewById(R.id.view_pager)).getAdapter().getCount());
        // The preview sets RESULT_OK. Handing that result to main brings the page to the two
        // remaining photos.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        preview.finish();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(List.of(url(exifPhoto), url(oldPhoto)), shown(page));
    }

    @Test
    public void leavingShareModeInThePreviewStaysOnThatPhoto() throws IOException {
        // With the video newest, the EXIF photo is page 1. Entering share mode and backing out
        // must leave the pager there.
        File video = new File(cameraDir, "VID_0001.MP4");   // the newest, so it comes before the photo
        Files.write(video.toPath(), new byte[]{0});
        store.add(video);
        LocalAlbumsFragment page = openPhonePage();
        tap(cell(page, exifPhoto));
        PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
        ViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        tap(preview.findViewById(R.id.share_tv));
        preview.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
    }

    /** The editor itself draws through OpenGL ES, which is not here: its save is played as it ends (file, then listener). */
    @Test
    public void editingAPhotoOpensTheEditorAndItsSavedCopyJoinsTheAlbum() throws IOException {
        LocalAlbumsFragment page = openPhonePage();
        tap(cell(page, exifPhoto));
        PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
        tap(preview.findViewById(R.id.edit_tv));
        // The editor is started with the photo's path, 1 for IS_INTERNATIONAL and IS_LOCAL false.
        // getNextStartedActivity removes it from the queue.
        android.content.Intent edit = shadowOf(preview).getNextStartedActivity();
        assertEquals(com.pd.activity.LocalPicEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(exifPhoto, new File(edit.getStringExtra(com.pd.activity.LocalPicEditActivity.PIC_PATH)));
        assertEquals(1, edit.getIntExtra(com.pd.activity.LocalPicEditActivity.IS_INTERNATIONAL, -1));
        assertFalse(edit.getBooleanExtra(com.pd.activity.LocalPicEditActivity.IS_LOCAL, true));

        // The copy is placed in Constant.MEDIA_DIR and must end up both listed on the page and
        // registered in the store.
        File saved = new File(com.pd.module.Constant.MEDIA_DIR + "IMG_0001_pic_edit_20190601103000.jpg");
        saved.getParentFile().mkdirs();
        Files.copy(exifPhoto.toPath(), saved.toPath());
        com.pd.activity.LocalPicEditActivity.mFreshEditImageListener.onFresh(saved.getAbsolutePath());
        waitFor("the saved copy in the phone album", () -> shown(page).contains(url(saved)));
        assertTrue(store.has(saved.getAbsolutePath()));
    }

    @Test
    public void importCopiesAGalleryPhotoIntoTheAppsAlbum() {
        LocalAlbumsFragment page = openPhonePage();
        // Before the import, the gallery photo is not on the page.
        assertFalse(shown(page).contains(url(galleryPhoto)));
        tap(main.findViewById(R.id.tv_import));
        android.content.Intent started = shadowOf(main).peekNextStartedActivity();
        com.syvolin.mirrorlesscamera.activity.ImageImportActivity gallery =
                follow(main, com.syvolin.mirrorlesscamera.activity.ImageImportActivity.class);
        RecyclerView grid = gallery.findViewById(R.id.import_recycler_view);
        waitFor("the gallery's photos", () -> grid.getAdapter().getItemCount() > 0);
        // The import grid lists exactly the gallery photo.
        assertEquals(List.of(url(galleryPhoto)), shownIn((AlbumSelectionAdapter) grid.getAdapter()));

        // import_select_tv enters selection, the tap selects the cell, and right_tv confirms,
        // which finishes the import screen.
        tap(gallery.findViewById(R.id.import_select_tv));
        tap(cellIn(grid, galleryPhoto));
        tap(gallery.findViewById(R.id.right_tv));
        assertTrue(gallery.isFinishing());
        // The result is handed to main by hand, after which the page grows to four entries.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);

        waitFor("the imported photo in the phone album", () -> shown(page).size() == 4);
        // Exactly one import_*.jpg copy must be in cameraDir, with the same byte length as the
        // source.
        File[] copies = cameraDir.listFiles((dir, name) -> name.startsWith("import_") && name.endsWith(".jpg"));
        assertEquals(1, copies.length);
        assertEquals(galleryPhoto.length(), copies[0].length());
        assertTrue(shown(page).contains(url(copies[0])));
        assertTrue(store.has(copies[0].getAbsolutePath()));
    }

    @Test
    public void sharingOnePhotoToWechatHandsItToShareSdk() {
        // Installing a package under WeChat's package name makes it appear installed to the app.
        android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        PhotoShareActivity share = shareFromAlbum(exifPhoto);

        tap(shareTarget(share, R.string.album_share_wechat));
        // The WeChat platform keeps its last share params, and the wait ends when they carry the
        // photo's path.
        cn.sharesdk.framework.Platform platform = cn.sharesdk.framework.ShareSDK.getPlatform(cn.sharesdk.wechat.friends.Wechat.NAME);
        waitFor("the share to WeChat", () -> platform.getLastShareParams() != null
                && exifPhoto.getAbsolutePath().equals(platform.getLastShareParams().getImagePath()));
        assertEquals(cn.sharesdk.framework.Platform.SHARE_IMAGE, platform.getLastShareParams().getShareType());
        waitFor("the success notice", () -> share.getString(R.string.album_share_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharingTwoPhotosThroughMoreOpensTheSystemChooser() {
        PhotoShareActivity share = shareFromAlbum(exifPhoto, todayPhoto);

        tap(shareTarget(share, R.string.album_share_more));
        waitFor("the system's share chooser", share::isFinishing);
        android.content.Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        List<android.net.Uri> streams = send.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals(List.of(android.net.Uri.fromFile(exifPhoto), android.net.Uri.fromFile(todayPhoto)), streams);
    }

    @Test
    public void shareOrDeleteWithNothingSelectedOnlyAsksForASelection() {
        // Selection is entered with nothing picked. Share then only shows the ask toast and starts
        // nothing, delete opens no dialog, and all three photos remain.
        LocalAlbumsFragment page = openPhonePage();
        tap(main.findViewById(R.id.tv_select));
        // Drains every start queued so far, so the null check after share sees only what share
        // would start.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start opened (the permission request) is not of this job
        }
        String ask = main.getString(R.string.album_select_something_title);
        tap(page.getView().findViewById(R.id.share_tv));
        assertEquals(ask, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        tap(page.getView().findViewById(R.id.del_tv));
        assertEquals(null, page.getFragmentManager().findFragmentByTag("DeleteConfirmDialog"));
        assertEquals(3, shown(page).size());
    }

    /** Album → select those photos (long press, then taps) → share: the share screen with its pages. */
    private PhotoShareActivity shareFromAlbum(File first, File... more) {
        LocalAlbumsFragment page = openPhonePage();
        assertTrue(cell(page, first).performLongClick());
        for (File f : more) tap(cell(page, f));
        tap(page.getView().findViewById(R.id.share_tv));
        PhotoShareActivity share = follow(main, PhotoShareActivity.class);
        ViewPager pages = share.findViewById(R.id.image_viewpager);
        // The pager's adapter being set is the sign the share screen has its photos.
        waitFor("the photos to share", () -> pages.getAdapter() != null);
        return share;
    }

    /**
     * Walks every view under share_fragment and returns the ShareItem whose label matches the
     * string resource.
     */
    private static View shareTarget(Activity activity, int label) {
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(R.id.share_fragment), found);
        for (View v : found) {
            if (v instanceof com.syvolin.mirrorlesscamera.view.ShareItem
                    && ((TextView) v.findViewById(R.id.tv)).getText().toString().equals(activity.getString(label))) {
                return v;
            }
        }
        throw new AssertionError("no share target " + activity.getString(label));
    }

    private static void collect(View v, List<View> out) {
        // Depth-first, with each parent before its children.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
