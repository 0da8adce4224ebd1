package com.syvolin.mirrorlesscamera;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pd.activity.LocalPicEditActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.fragment.LocalAlbumsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo editor, reached as a user reaches it: main screen → album tab → phone page → a photo's
 * preview → edit. Each job ends on the JPEG the editor saves in the app's album folder.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest extends AppTest {
    private static final int[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    @Before
    public void phoneAlbumReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The phone has OpenGL ES 2.0, which the editor's preview asks for.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
    }

    @Test
    public void rotateThenSave() throws IOException {
        LocalPicEditActivity editor = openEditor(400, 300);
        tapTool(editor, 0);
        waitFor("the rotation", () -> editor.getApp().getBmpedit().getWidth() == 300);
        Bitmap saved = save(editor);
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // A quarter turn clockwise: the bottom-left (blue) quadrant comes to the top-left.
        assertColor(Color.BLUE, saved.getPixel(75, 100));
        assertColor(Color.RED, saved.getPixel(225, 100));
        assertColor(Color.WHITE, saved.getPixel(75, 300));
        assertColor(Color.GREEN, saved.getPixel(225, 300));
    }

    // ---- the way to the editor

    /** A w×h photo (red, green / blue, white quadrants) in the app's album folder and MediaStore, opened in the editor. */
    private LocalPicEditActivity openEditor(int w, int h) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), AppConfig.cameraDir);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File photo = new File(dir, "photo.jpg");
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(QUADRANTS[i]);
            canvas.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, paint);
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, photo.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        MainActivity main = startToMain(true);
        tap(main.findViewById(R.id.btn_picture));
        tap(main.findViewById(R.id.album_phone_rb));
        RecyclerView list = phoneAlbum(main.getSupportFragmentManager()).getView().findViewById(R.id.rcv);
        waitFor("the phone album's photo", () -> photoRow(list) != null);
        tap(photoRow(list));
        PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
        tap(preview.findViewById(R.id.edit_tv));
        LocalPicEditActivity editor = follow(preview, LocalPicEditActivity.class);
        waitFor("the photo in the editor", () -> editor.getApp().getBmpedit() != null);
        return editor;
    }

    private static View photoRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (list.getAdapter().getItemViewType(list.getChildAdapterPosition(child)) != R.layout.album_sticky_date_header) {
                return child;
            }
        }
        return null;
    }

    private static LocalAlbumsFragment phoneAlbum(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            LocalAlbumsFragment found = f instanceof LocalAlbumsFragment ? (LocalAlbumsFragment) f : phoneAlbum(f.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    // ---- editor steps

    /** Opens the tools tab and taps its item (0 rotate, 1 crop, 2.. sliders). */
    private static void tapTool(LocalPicEditActivity editor, int item) {
        tap(editor.findViewById(com.pd.R.id.btImageTool));
        RecyclerView tools = editor.findViewById(com.pd.R.id.llBottomBar).findViewById(com.pd.R.id.rvPaster);
        tap(itemView(tools, item));
    }

    private static View itemView(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps save and reads the JPEG it wrote; the album is told of it. */
    private static Bitmap save(LocalPicEditActivity editor) {
        View save = editor.findViewById(com.pd.R.id.tvSave);
        assertEquals("save shown after an edit", View.VISIBLE, save.getVisibility());
        tap(save);
        waitFor("the save", editor::isFinishing);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        File file = new File(path);
        assertTrue(path, file.getParentFile().getAbsolutePath().endsWith("DCIM/MirrorlessCamera"));
        // The phone album gives the editor no file name (AlbumLoader leaves fileName unset), so the
        // name is the edit suffix and the time alone.
        assertTrue(path, file.getName().matches(".*_pic_edit_\\d{8}_\\d{6}\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertTrue("a JPEG at " + path, saved != null);
        return saved;
    }

    private static void assertColor(int expected, int actual) {
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("colour %06x, expected %06x", actual & 0xffffff, expected & 0xffffff), d < 60);
    }

    /** MediaStore as the album reads it: images, videos and their thumbnails, in SQLite. */
    public static class MediaStoreStandIn extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String t : new String[]{"images", "video"}) {
                db.execSQL("create table " + t + " (_id integer primary key, _data text, date_modified integer)");
                db.execSQL("create table " + t + "_thumbnails (_id integer primary key, image_id integer, video_id integer, _data text)");
            }
            return true;
        }

        private static String table(Uri uri) {
            String path = uri.getPath();   // /external/images/media, /external/video/thumbnails ...
            String t = path.contains("/video/") ? "video" : "images";
            return path.endsWith("/thumbnails") ? t + "_thumbnails" : t;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
