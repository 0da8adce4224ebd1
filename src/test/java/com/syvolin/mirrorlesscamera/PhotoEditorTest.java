/*
 * Runs the photo editor end to end on Robolectric with native graphics, starting from a
 * four-colour test photo that openEditor writes into the album folder and registers in a fresh
 * PhoneMediaStore. Each test applies one editor action, such as rotate, crop, a sticker, an AI
 * style or quitting, and then checks the result. Saving goes through save, which reads back the
 * single path reported to ShadowMediaScannerConnection and decodes it. The expected sizes and
 * colours come from the known quadrant layout. assertColor allows some difference so that JPEG
 * re-encoding does not fail a check. Setup before each test grants storage permissions, installs
 * the store and reports OpenGL ES 2.0 support.
 */
package com.syvolin.mirrorlesscamera;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pd.activity.LocalPicEditActivity;
import com.pd.util.FileUtil;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.fragment.LocalAlbumsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    /**
     * Indexed so that i % 2 is the column and i / 2 the row, which puts red top-left, green
     * top-right, blue bottom-left and white bottom-right.
     */
    private static final int[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    private PhoneMediaStore mediaStore;

    @Before
    public void phoneAlbumReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installed before each test so every test starts with an empty media table and its own
        // thumbnail folder.
        mediaStore = PhoneMediaStore.install();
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
        // A 400×300 photo is 300 wide only after a quarter turn, so this width marks the rotation
        // as done.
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


    @Test
    public void cropThenSave() throws IOException {
        LocalPicEditActivity editor = openEditor(400, 300);
        tapTool(editor, 1);
        // The crop frame starts at 10 % in from each side; OK cuts it out.
        tap(textView(editor, editor.getString(android.R.string.ok)));
        // 10 % off each side of 400 leaves 400 − 2×40 = 320, and of 300 leaves 300 − 2×30 = 240.
        waitFor("the crop", () -> editor.getApp().getBmpedit().getWidth() == 320);
        Bitmap saved = save(editor);
        assertEquals(320, saved.getWidth());
        assertEquals(240, saved.getHeight());
        // Points 20 px in from the crop's corners map to the original (60, 50), (340, 50), (60,
        // 270) and (340, 270), one per quadrant.
        assertColor(Color.RED, saved.getPixel(20, 20));
        assertColor(Color.GREEN, saved.getPixel(300, 20));
        assertColor(Color.BLUE, saved.getPixel(20, 220));
        assertColor(Color.WHITE, saved.getPixel(300, 220));
    }

    @Test
    public void cropToAnEmptyRectangleIsRefused() throws IOException {
        LocalPicEditActivity editor = openEditor(4, 4);
        tapTool(editor, 1);
        // On a 4×4 photo the frame's corner, dragged as far as it goes, leaves a rectangle under
        // half a pixel wide: CropUnit refuses it and the photo stays as it was.
        ViewGroup content = editor.findViewById(com.pd.R.id.content);
        // The crop view is taken as the first child of the last view added to the editor's
        // content.
        View cropView = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        int vw = cropView.getWidth(), vh = cropView.getHeight();
        assertTrue("crop view laid out", vw > 0 && vh > 0);
        // The crop view is drawn once into an offscreen bitmap before the drag, as a screen would
        // draw it before any touch.
        cropView.draw(new Canvas(Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888)));
        // fit is the scale at which the 4×4 photo fits the view, and left and top are its centred
        // offsets; for a 1080×1500 view, fit = 270, left = 0 and top = 210.
        float fit = Math.min(vw / 4f, vh / 4f), left = (vw - 4 * fit) / 2, top = (vh - 4 * fit) / 2;
        // 3.6 = 4 − 10 % of 4, so the drag starts on the frame's bottom-right corner and pulls it
        // to the photo's top-left.
        drag(cropView, left + 3.6f * fit, top + 3.6f * fit, left, top);
        tap(textView(editor, editor.getString(android.R.string.ok)));
        // Gives any work posted by the OK tap a second to run before the photo is checked for
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, editor.getApp().getBmpedit().getWidth());
        assertEquals(4, editor.getApp().getBmpedit().getHeight());
        assertFalse(editor.getApp().isEdited());
        assertTrue(editor.findViewById(com.pd.R.id.tvSave).getVisibility() != View.VISIBLE);
        tap(editor.findViewById(com.pd.R.id.back));
        assertTrue("unchanged: back leaves without asking", editor.isFinishing());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void stickerThenSave() throws IOException {
        LocalPicEditActivity editor = openEditor(400, 300);
        View panel = stickerPanel(editor);
        RecyclerView items = panel.findViewById(com.pd.R.id.rvPaster);
        tap(itemView(items, 0));
        ViewGroup decal = editor.findViewById(com.pd.R.id.ivWaterMarkView);
        waitFor("the sticker on the photo", () -> decal.getChildCount() == 1);
        // The first item of the sticker list is expected to store its preview under this name; the
        // saved middle pixel is compared against that image.
        File stickerFile = new File(FileUtil.getEditStickerPreviewDir(editor), "701_v.png");
        Bitmap sticker = BitmapFactory.decodeFile(stickerFile.getPath());
        assertTrue("sticker fetched from the server's list", sticker != null);
        tap(editor.findViewById(com.pd.R.id.ivOk));
        // The sticker counts as drawn in once the editor reports an edit and the panel's OK button
        // has left the view tree.
        waitFor("the sticker drawn in", () -> editor.getApp().isEdited() && editor.findViewById(com.pd.R.id.ivOk) == null);
        Bitmap saved = save(editor);
        assertEquals(400, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // Placed in the middle of the photo; its corners keep the photo's colours.
        assertColor(sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2), saved.getPixel(200, 150));
        assertColor(Color.RED, saved.getPixel(5, 5));
        assertColor(Color.WHITE, saved.getPixel(395, 295));
    }

    @Test
    public void aStickerLeftAfterAnotherIsDeletedStillMoves() throws IOException {
        LocalPicEditActivity editor = openEditor(400, 300);
        View panel = stickerPanel(editor);
        RecyclerView items = panel.findViewById(com.pd.R.id.rvPaster);
        ViewGroup decal = editor.findViewById(com.pd.R.id.ivWaterMarkView);
        // Item 1 is placed first and item 0 second, so deleting child 0 removes item 1 and leaves
        // item 0, whose preview is decoded below.
        tap(itemView(items, 1));
        waitFor("the first sticker", () -> decal.getChildCount() == 1);
        tap(itemView(items, 0));
        waitFor("the second sticker", () -> decal.getChildCount() == 2);
        tap(decal.getChildAt(0).findViewById(com.pd.R.id.img_cancel_view));
        assertEquals(1, decal.getChildCount());
        // The one left goes a quarter of the photo left and up: its middle then lies in the red
        // quarter's middle.
        View image = panel.findViewById(com.pd.R.id.ivImage);
        // The move is a quarter of the image view's width and height, which in photo terms is
        // (400/4, 300/4) = (100, 75), the middle of the red quadrant.
        drag(decal.getChildAt(0).findViewById(com.pd.R.id.rl_decal_container), 500, 500,
                500 - image.getWidth() / 4f, 500 - image.getHeight() / 4f);
        Bitmap sticker = BitmapFactory.decodeFile(new File(FileUtil.getEditStickerPreviewDir(editor), "701_v.png").getPath());
        tap(editor.findViewById(com.pd.R.id.ivOk));
        waitFor("the sticker drawn in", () -> editor.getApp().isEdited() && editor.findViewById(com.pd.R.id.ivOk) == null);
        Bitmap saved = save(editor);
        assertColor(sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2), saved.getPixel(100, 75));
    }

    @Test
    public void aiStyleUploadsThePhotoAndDownloadsTheStyledResult() throws IOException {
        LocalPicEditActivity editor = openEditor(400, 300);
        tap(editor.findViewById(com.pd.R.id.btAlgFilter));
        RecyclerView styles = editor.findViewById(com.pd.R.id.llBottomBar).findViewById(com.pd.R.id.rvPaster);
        waitFor("the server's styles", () -> styles.getAdapter().getItemCount() == 3);
        // The count is taken before the tap so that only this tap's upload is checked.
        int before = server.algUploads().size();
        tap(itemView(styles, 0));
        File result = FileUtil.getDiskCacheDir(editor, "algEdit/mono.jpg");
        waitFor("the styled picture", () -> result.exists() && editor.findViewById(com.pd.R.id.adjust_seekbar) != null
                && editor.findViewById(com.pd.R.id.adjust_seekbar).isShown());
        // The photo went up (long side at most 800, sides multiples of 4) and the server's result came down.
        assertEquals(before + 1, server.algUploads().size());
        Map<String, String> upload = server.algUploads().get(before);
        assertEquals("mono", upload.get("style"));
        // A 400×300 photo already has its long side at most 800 and both sides multiples of 4, so
        // it is sent at its own size.
        assertEquals("400", upload.get("width"));
        assertEquals("300", upload.get("height"));
        Bitmap styled = BitmapFactory.decodeFile(result.getPath());
        assertEquals(400, styled.getWidth());
        assertColor(Color.rgb(76, 76, 76), styled.getPixel(100, 75));     // red in grey
        assertColor(Color.rgb(29, 29, 29), styled.getPixel(100, 225));    // blue in grey
        // The blend slider is open; its save renders the blend through OpenGL (GPUView.getbmp), which
        // cannot run here, so the job ends at the downloaded result.
        assertTrue(editor.findViewById(com.pd.R.id.adjust_seekbar).isShown());
    }

    @Test
    public void quitUnchangedLeavesAtOnce() throws IOException {
        LocalPicEditActivity editor = openEditor(400, 300);
        tap(editor.findViewById(com.pd.R.id.back));
        assertTrue(editor.isFinishing());
        // No dialog and no scanned path shows that back neither asked anything nor wrote a file.
        assertTrue(dialogs(editor).isEmpty());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void quitAfterAnEditAsksFirst() throws IOException {
        LocalPicEditActivity editor = openEditor(400, 300);
        tapTool(editor, 0);
        waitFor("the rotation", () -> editor.getApp().getBmpedit().getWidth() == 300);
        tap(editor.findViewById(com.pd.R.id.back));
        assertFalse(editor.isFinishing());
        assertEquals(1, dialogs(editor).size());
        // Cancel dismisses the dialog and leaves the editor open, so the second back has to show a
        // fresh dialog.
        tap(dialogs(editor).get(0).getView().findViewById(com.pd.R.id.cancel_tv));
        assertFalse("stays on no", editor.isFinishing());
        assertTrue(dialogs(editor).isEmpty());
        tap(editor.findViewById(com.pd.R.id.back));
        tap(dialogs(editor).get(0).getView().findViewById(com.pd.R.id.confirm_tv));
        assertTrue("leaves on yes", editor.isFinishing());
        File[] album = new File(Environment.getExternalStorageDirectory(), AppConfig.cameraDir).listFiles();
        // Only the test's own photo.jpg remains in the folder.
        assertEquals("nothing saved", 1, album.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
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
            // For w = 400, h = 300 and i = 3 (white), the rectangle runs from (200, 150) to (400,
            // 300).
            canvas.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, paint);
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Quality 100 keeps the quadrant colours close to pure, so the tolerance in
            // assertColor is enough after the editor re-encodes.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Without a media row the phone album has nothing to list, and photoRow would never find
        // the photo.
        mediaStore.add(photo);

        MainActivity main = startToMain(true);
        tap(main.findViewById(R.id.btn_picture));
        tap(main.findViewById(R.id.album_phone_rb));
        RecyclerView list = phoneAlbum(main.getSupportFragmentManager()).getView().findViewById(R.id.rcv);
        // The album may load its rows after the tab opens, so photoRow is polled until a photo row
        // appears.
        waitFor("the phone album's photo", () -> photoRow(list) != null);
        tap(photoRow(list));
        PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
        tap(preview.findViewById(R.id.edit_tv));
        LocalPicEditActivity editor = follow(preview, LocalPicEditActivity.class);
        waitFor("the photo in the editor", () -> editor.getApp().getBmpedit() != null);
        return editor;
    }

    private static View photoRow(RecyclerView list) {
        // Measuring and laying out a full 1080×1920 area makes the RecyclerView bind its rows as
        // children, so they can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Date header rows are skipped; the first other row is the photo, and null means none
            // has loaded yet.
            if (list.getAdapter().getItemViewType(list.getChildAdapterPosition(child)) != R.layout.album_sticky_date_header) {
                return child;
            }
        }
        return null;
    }

    private static LocalAlbumsFragment phoneAlbum(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // Depth-first through each fragment's child manager, since the album fragment can sit
            // inside another fragment.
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

    /** Opens the sticker panel, once the server's two stickers are listed in it. */
    private static View stickerPanel(LocalPicEditActivity editor) {
        tap(editor.findViewById(com.pd.R.id.btImageDecoration));
        // The sticker panel lies over the editor; its item row is its own rvPaster.
        View panel = editor.findViewById(com.pd.R.id.ivOk);
        while (panel.getParent() != editor.findViewById(com.pd.R.id.content)) panel = (View) panel.getParent();
        RecyclerView items = panel.findViewById(com.pd.R.id.rvPaster);
        waitFor("the server's stickers", () -> items.getAdapter().getItemCount() == 2);
        return panel;
    }

    private static View itemView(RecyclerView list, int position) {
        // A 4000×400 layout is wide enough that a horizontal row binds the wanted position; a
        // position with no holder fails with a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps save and reads the JPEG it wrote; the album is told of it. */
    private static Bitmap save(LocalPicEditActivity editor) {
        // Save is only tapped once the progress overlay from the last edit has gone.
        waitFor("the progress overlay to go", () -> editor.findViewById(com.pd.R.id.rlprogress).getVisibility() != View.VISIBLE);
        View save = editor.findViewById(com.pd.R.id.tvSave);
        assertEquals("save shown after an edit", View.VISIBLE, save.getVisibility());
        tap(save);
        waitFor("the save", editor::isFinishing);
        // Exactly one scanned path means the save wrote one file and told the album of it.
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

    private static List<DialogFragment> dialogs(LocalPicEditActivity editor) {
        // Runs pending transactions first, so a dialog just shown or dismissed is reflected in the
        // list.
        editor.getSupportFragmentManager().executePendingTransactions();
        List<DialogFragment> out = new ArrayList<>();
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded()) out.add((DialogFragment) f);
        }
        return out;
    }

    private static TextView textView(Activity activity, String text) {
        TextView tv = findText(activity.getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" shown", tv != null);
        return tv;
    }

    private static TextView findText(View v, String text) {
        // Only shown views match, so hidden copies of the same text are passed over; contentEquals
        // also matches styled text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger from one point to another. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // All four events share one down time, so the view treats them as a single gesture: down,
        // a move to the midpoint, a move to the end, then up, 50 ms apart.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void assertColor(int expected, int actual) {
        // The sum of the absolute red, green and blue differences, ignoring alpha; for red (255,
        // 0, 0) against (240, 10, 5) it is 15 + 10 + 5 = 30, under the limit of 60.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("colour %06x, expected %06x", actual & 0xffffff, expected & 0xffffff), d < 60);
    }
}
