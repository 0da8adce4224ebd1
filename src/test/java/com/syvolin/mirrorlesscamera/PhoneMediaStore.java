package com.syvolin.mirrorlesscamera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The phone's media store as the app meets it: a provider for the "media" authority over SQLite
 * (image, video and file rows with their paths and dates, and image/video thumbnail tables). Loading
 * an image's thumbnail makes a small JPEG beside the store and records it in the thumbnail table,
 * and deleting a row deletes its file, as the platform's media provider does. {@link Scanner} plays
 * the media scanner: a scanned file becomes a row, and the caller is told its content URI.
 */
public class PhoneMediaStore extends ContentProvider {
    /**
     * Set by install and read by the Scanner thread; null until a test installs a store, in which
     * case scans report a null URI.
     */
    private static PhoneMediaStore current;
    private SQLiteDatabase db;
    private File thumbDir;

    /** Registers a fresh, empty media store for this test. */
    public static PhoneMediaStore install() {
        current = Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        return current;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each install starts with empty tables and
        // nothing outlives the test.
        db = SQLiteDatabase.create(null);
        // One table serves image, video and plain file URIs; media_type tells them apart, and rows
        // inserted through a file URI leave it null.
        db.execSQL("create table files (_id integer primary key autoincrement, _data text, date_modified integer,"
                + " media_type integer, mime_type text)");
        db.execSQL("create table thumbnails (_id integer primary key autoincrement, image_id integer, _data text, kind integer)");
        db.execSQL("create table videothumbnails (_id integer primary key autoincrement, video_id integer, _data text, kind integer)");
        thumbDir = new File(getContext().getCacheDir(), "media-thumbs");
        thumbDir.mkdirs();
        return true;
    }

    /** A file on the phone becomes a media row (images and videos by extension), as a scan does. */
    public Uri add(File file) {
        // The extension is lowercased, so "PHOTO.JPG" gives "jpg", an image/jpeg row and the
        // images URI; an unknown extension gives a null mime type and a plain file row.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        boolean video = ext.equals("mp4") || ext.equals("mov");
        boolean image = ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png");
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        // File times are in milliseconds and the column holds seconds, so 1500000000123 is stored
        // as 1500000000.
        values.put("date_modified", file.lastModified() / 1000);
        values.put("mime_type", video ? "video/mp4" : image ? "image/" + (ext.equals("png") ? "png" : "jpeg") : null);
        Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
        // The insert goes through the content resolver rather than straight to db, so it reaches
        // insert below, where media_type is filled in from the URI.
        return getContext().getContentResolver().insert(base, values);
    }

    /** Whether a media row names that path. */
    public boolean has(String path) {
        // Matches the exact path string across every media type.
        try (Cursor c = db.rawQuery("select _id from files where _data = ?", new String[]{path})) {
            return c.moveToFirst();
        }
    }

    private static final class Target {
        String table;
        String where;
        /**
         * An id of -1 means the URI named no row; a mediaType of 0 means the URI was not an images
         * or video media URI; a null where means every row of the table.
         */
        long id = -1;
        int mediaType;
    }

    // content://media/<volume>/images|video/media|thumbnails[/id], content://media/<volume>/file[/id]
    private static Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        Target t = new Target();
        int idAt;
        if (seg.size() >= 2 && seg.get(1).equals("file")) {
            t.table = "files";
            idAt = 2;
        } else if (seg.size() >= 3 && seg.get(2).equals("media")) {
            t.table = "files";
            t.mediaType = seg.get(1).equals("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            t.where = "media_type = " + t.mediaType;
            idAt = 3;
        } else if (seg.size() >= 3 && seg.get(2).equals("thumbnails")) {
            t.table = seg.get(1).equals("video") ? "videothumbnails" : "thumbnails";
            idAt = 3;
        } else {
            throw new IllegalArgumentException("unknown media uri " + uri);
        }
        if (seg.size() > idAt) {
            // A non-numeric id segment throws NumberFormatException.
            t.id = Long.parseLong(seg.get(idAt));
            t.where = (t.where == null ? "" : t.where + " and ") + "_id = " + t.id;
        }
        return t;
    }

    /**
     * The parentheses keep an OR in the caller's selection from escaping the URI's own filter.
     */
    private static String and(String a, String b) {
        if (a == null) return b;
        if (b == null) return a;
        return "(" + a + ") and (" + b + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Target t = target(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t.table);
        return qb.query(db, projection, and(t.where, selection), args, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        // Typed URIs stamp their media type so the row later matches the same URI's filter;
        // thumbnail and file URIs leave values unchanged.
        if (t.mediaType != 0) values.put("media_type", t.mediaType);
        long id = db.insert(t.table, null, values);
        // The new id is appended to the URI as given, so images/media with id 7 becomes
        // images/media/7; if db.insert fails it returns -1 and that is what gets appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        Target t = target(uri);
        // Paths are read before the rows go, because once they are deleted the files can no longer
        // be found; a file that cannot be removed is skipped silently.
        try (Cursor c = db.query(t.table, new String[]{"_data"}, and(t.where, selection), args, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete(t.table, and(t.where, selection), args);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        Target t = target(uri);
        return db.update(t.table, values, and(t.where, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** An image's thumbnail: made once (a JPEG at most 96 px wide) and recorded, then served. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
            throws FileNotFoundException {
        Target t = target(uri);
        // Only an images/media URI with an id gets a thumbnail; thumbnail, video and file URIs are
        // refused.
        if (t.id < 0 || t.mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            throw new FileNotFoundException("no thumbnail for " + uri);
        }
        File thumb = ensureThumbnail(t.id);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /**
     * Synchronized with the other provider methods, so two opens of the same image cannot both
     * miss the cache and insert two thumbnail rows.
     */
    private synchronized File ensureThumbnail(long imageId) throws FileNotFoundException {
        try (Cursor c = db.rawQuery("select _data from thumbnails where image_id = ?", new String[]{String.valueOf(imageId)})) {
            // A recorded thumbnail is served as is, even if its file has since been deleted.
            if (c.moveToFirst()) return new File(c.getString(0));
        }
        String path;
        try (Cursor c = db.rawQuery("select _data from files where _id = ?", new String[]{String.valueOf(imageId)})) {
            if (!c.moveToFirst()) throw new FileNotFoundException("no image " + imageId);
            path = c.getString(0);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new FileNotFoundException("not an image: " + path);
        int width = Math.min(96, bitmap.getWidth());
        // The width is capped at 96 and the height keeps the aspect ratio in integer math: 400×300
        // becomes 96×72, a 4×4 image stays 4×4, and a very wide strip still gets at least one row.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        File thumb = new File(thumbDir, imageId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            small.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        values.put("_data", thumb.getAbsolutePath());
        values.put("kind", MediaStore.Images.Thumbnails.MICRO_KIND);
        db.insert("thumbnails", null, values);
        return thumb;
    }

    /** The media scanner: each scanned file becomes a row, then the caller hears of it off the main thread. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
                                       final MediaScannerConnection.OnScanCompletedListener callback) {
            // The scan runs on its own thread, so the listener is called off the main thread, once
            // per path and in the order given.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String path : paths) {
                        Uri uri = current == null ? null : current.add(new File(path));
                        if (callback != null) callback.onScanCompleted(path, uri);
                    }
                }
            }, "media-scanner").start();
        }
    }
}
