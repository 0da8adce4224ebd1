/*
 * Builds the camera's local album list from the Android MediaStore and keeps it in step with
 * thumbnails and deletions. getLocalAlbumFiles queries image and video rows whose path contains
 * the media folder and loads the thumbnail tables into id-to-path maps. It then joins each file to
 * its thumbnail, and files without one go to noThumbList. A background task scheduled by the video
 * join asks MediaStore to create the missing thumbnails, reloads both thumbnail maps, patches the
 * queued files and notifies the registered listener. The other public methods delete entries from
 * MediaStore by id or look up a single image by its path.
 */
package com.syvolin.mirrorlesscamera.util;

import com.priberex.common.util.AsyncRunner;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.common.ConstantValue;
import com.syvolin.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Album file utils
 */
public class AlbumUtil {

    /**
     * The content resolver is fetched once here and is used by every query, delete and thumbnail
     * call below.
     */
    public AlbumUtil(Context context) {
        this.context = context;
        this.cr = context.getContentResolver();
    }

    private static final String TAG = "AlbumUtil";
    private Context context;
    private ContentResolver cr;
    //图片存放本地目录
    private final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + ConstantValue.MEDIA_PATH;
    private final Uri imgThumUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    private final Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private final String[] imgThumProjection = {MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.DATA};
    private final String[] imgProjection = {MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DATE_MODIFIED};
    //与图片一致，可参考图片
    private final Uri videoThumUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    private final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private final String[] videoThumProjection = {MediaStore.Video.Thumbnails._ID,
            MediaStore.Video.Thumbnails.VIDEO_ID,
            MediaStore.Video.Thumbnails.DATA};
    private final String[] videoProjection = {MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DATE_MODIFIED};


    /**
     * Keyed by the MediaStore _ID string and rebuilt on each getImgData call; it stays null if the
     * query returned no cursor, and then arrangeImgData returns an empty list.
     */
    private HashMap<String, AlbumFile> albumImgFileHashMap;
    /**
     * Maps an image id to its thumbnail file path; it is created once, so getImgThumbnailData adds
     * to it and reArrangeThumb clears it before reloading.
     */
    private HashMap<String, String> imgThumbHashMap = new HashMap<>();
    private HashMap<String, AlbumFile> albumVideoFileHashMap;
    /**
     * Unlike the image map, this map is created only by getVideoThumbnailData, so that method must
     * run before arrangeVideoData or reArrangeThumb read it.
     */
    private HashMap<String, String> videoThumbHashMap;

    /**
     * Holds the files found without a thumbnail during the joins; the background task reads it
     * while holding the AlbumUtil monitor.
     */
    private ArrayList<AlbumFile> noThumbList = new ArrayList<>();

    /**
     * Fills albumImgFileHashMap from image rows whose DATA path contains the media folder, newest
     * DATE_MODIFIED first; the finally block closes the cursor even if a row throws.
     */
    private void getImgData() {
        //get images which have album path name
        Cursor mCursor = cr.query(imgUri,
                imgProjection,
                MediaStore.Images.Media.DATA + " like '%" + ConstantValue.MEDIA_PATH + "%'",
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc ");

        if (mCursor != null) {
            albumImgFileHashMap = new HashMap<>(mCursor.getCount());
            try {
                while (mCursor.moveToNext()) {
                    // get image path
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    String id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    long createTime = mCursor.getLong(mCursor.getColumnIndex((MediaStore.Images.Media.DATE_MODIFIED)));
                    AlbumFile albumFile = new AlbumFile();
                    albumFile.mediaId = id;
                    albumFile.originalPath = "file://" + path;
                    albumFile.createTime = createTime;
                    albumFile.previewUrl = "file://" + path;
                    // Orientation comes from the EXIF tag and falls back to 0 when the tag is
                    // absent; if the file cannot be read, the IOException is printed and
                    // orientation keeps its default.
                    try {
                        ExifInterface exifInterface = new ExifInterface(path);
                        albumFile.orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        Logger.debug(TAG, "------------begin-----------");
                        Logger.debug(TAG, "-----------------------" + albumFile.originalPath);
                        Logger.debug(TAG, "----------------------->>" + albumFile.orientation);
                        Logger.debug(TAG, "------------end-----------");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A timestamp of exactly 10 digits is treated as seconds, so 1500000000
                    // becomes 1500000000000 before formatting; a value of any other length is
                    // passed on unchanged.
                    long l = createTime;
                    // seconds to milliseconds
                    if (String.valueOf(l).length() == 10) {
                        l *= 1000;
                    }
                    // dayDate holds only the month and day, so the same day in different years
                    // gives the same label.
                    albumFile.dayDate = DateUtils.formatDate("MM/dd", l);
                    albumImgFileHashMap.put(id, albumFile);
                }
            } finally {
                mCursor.close();
            }
        }
    }

    /**
     * Runs the same query and per-row mapping as getImgData, but for videos; it marks each file as
     * TYPE_VIDEO and reads no EXIF orientation.
     */
    private void getVideoData() {
        Cursor mCursor = cr.query(videoUri,
                videoProjection,
                MediaStore.Video.Media.DATA + " like '%" + ConstantValue.MEDIA_PATH + "%'",
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc ");

        if (mCursor != null) {
            albumVideoFileHashMap = new HashMap<>(mCursor.getCount());
            try {
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    String id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    long createTime = mCursor.getLong(mCursor.getColumnIndex((MediaStore.Video.Media.DATE_MODIFIED)));
                    AlbumFile albumFile = new AlbumFile();
                    albumFile.mediaId = id;
                    albumFile.originalPath = "file://" + path;
                    albumFile.fileType = AlbumFile.FileType.TYPE_VIDEO;
                    albumFile.createTime = createTime;
                    albumFile.previewUrl = "file://" + path;
                    long l = createTime;
                    // seconds to milliseconds
                    if (String.valueOf(l).length() == 10) {
                        l *= 1000;
                    }
                    albumFile.dayDate = DateUtils.formatDate("MM/dd", l);
                    albumVideoFileHashMap.put(id, albumFile);
                }
            } finally {
                mCursor.close();
            }
        }
    }

    /**
     * Loads every image thumbnail row into imgThumbHashMap, not only those in the media folder.
     * IMAGE_ID is read as an int and turned into a string so it matches the _ID keys of
     * albumImgFileHashMap. A later row with the same IMAGE_ID overwrites the earlier path.
     */
    private void getImgThumbnailData() {
        Cursor cur = cr.query(imgThumUri, imgThumProjection, null, null, null);
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    int _idColumn = cur.getColumnIndex(MediaStore.Images.Thumbnails._ID);
                    int image_idColumn = cur.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                    int dataColumn = cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                    cur.getInt(_idColumn);
                    String image_id = String.valueOf(cur.getInt(image_idColumn));
                    String image_path = cur.getString(dataColumn);
                    imgThumbHashMap.put(image_id, image_path);
                }
            } finally {
                cur.close();
            }
        }
    }

    /**
     * Replaces videoThumbHashMap with a fresh map from VIDEO_ID to thumbnail path; if the query
     * returns null, the previous map is kept.
     */
    private void getVideoThumbnailData() {
        Cursor cur = cr.query(videoThumUri, videoThumProjection, null, null, null);
        if (cur != null) {
            videoThumbHashMap = new HashMap<>(cur.getCount());
            try {
                while (cur.moveToNext()) {
                    int video_idColumn = cur.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
                    int dataColumn = cur.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                    String video_id = String.valueOf(cur.getInt(video_idColumn));
                    String video_path = cur.getString(dataColumn);
                    videoThumbHashMap.put(video_id, video_path);
                }
            } finally {
                cur.close();
            }
        }
    }

    /**
     * Joins each image with its thumbnail by id; a missing thumbnail falls back to the original
     * file path and queues the file in noThumbList. The list follows HashMap iteration order, not
     * the date order of the query.
     */
    private ArrayList<AlbumFile> arrangeImgData() {
        ArrayList<AlbumFile> list = null;
        if (albumImgFileHashMap != null) {
            list = new ArrayList<>(albumImgFileHashMap.size());
            for (Map.Entry<String, AlbumFile> entry : albumImgFileHashMap.entrySet()) {
                AlbumFile albumFile = entry.getValue();
                String id = entry.getKey();
                if (imgThumbHashMap.containsKey(id)) {
                    albumFile.thumbnail = "file://" + imgThumbHashMap.get(id);
                } else {
                    albumFile.thumbnail = albumFile.originalPath;
                    noThumbList.add(albumFile);
                }
                list.add(albumFile);
            }
        } else {
            list = new ArrayList<>(0);
        }
        return list;
    }

    /**
     * Joins videos the same way, except that a video without a thumbnail keeps its thumbnail field
     * unchanged while it is queued.
     */
    private ArrayList<AlbumFile> arrangeVideoData() {
        ArrayList<AlbumFile> list = null;
        if (albumVideoFileHashMap != null) {
            list = new ArrayList<>(albumVideoFileHashMap.size());
            for (Map.Entry<String, AlbumFile> entry : albumVideoFileHashMap.entrySet()) {
                AlbumFile albumFile = entry.getValue();
                String id = entry.getKey();
                if (videoThumbHashMap.containsKey(id)) {
                    albumFile.thumbnail = "file://" + videoThumbHashMap.get(id);
                } else {
                    noThumbList.add(albumFile);
                }
                list.add(albumFile);
            }
            // The task locks the same monitor as getLocalAlbumFiles, so it cannot run
            // generateThumbs while that call holds the lock. It processes the image and video
            // entries queued by both joins. It is scheduled only when the video query produced a
            // cursor.
            AsyncRunner.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (AlbumUtil.this) {
                        if (!noThumbList.isEmpty()) {
                            generateThumbs();
                            Logger.debug(TAG, "---------noThumbList----------" + noThumbList.size());
                        }
                    }
                }
            });

        } else {
            list = new ArrayList<>(0);
        }
        return list;
    }

    /**
     * Each getThumbnail call asks MediaStore for a micro thumbnail by numeric id, which makes the
     * store create it if it is absent; the reload that follows picks up the new paths.
     * Long.parseLong throws if mediaId is not numeric.
     */
    private void generateThumbs() {
        for (int i = 0; i < noThumbList.size(); i++) {
            AlbumFile albumFile = noThumbList.get(i);
            if (albumFile.fileType == AlbumFile.FileType.TYPE_VIDEO) {
                //生产缩略图，不使用返回的Bitmap数据，从而节省创建、销毁Bitmap的消耗。
                MediaStore.Video.Thumbnails.getThumbnail(cr, Long.parseLong(albumFile.mediaId), MediaStore.Video.Thumbnails.MICRO_KIND, null);
            } else if (albumFile.fileType == AlbumFile.FileType.TYPE_NORMAL_IMG) {
                MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(albumFile.mediaId), MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
        }
        reArrangeThumb();
    }

    /**
     * Reloads both thumbnail tables from scratch and rewrites the thumbnail of every queued file.
     * A video gets the new path or null, an image gets the new path or its original path, and any
     * other type gets null. The listener is called last, on the thread running the background
     * task.
     */
    private void reArrangeThumb() {
        imgThumbHashMap.clear();
        videoThumbHashMap.clear();
        getImgThumbnailData();
        getVideoThumbnailData();
        for (AlbumFile albumFile : noThumbList) {
            String thumb = null;
            if (albumFile.fileType == AlbumFile.FileType.TYPE_VIDEO) {
                if (videoThumbHashMap.containsKey(albumFile.mediaId)) {
                    thumb = "file://" + videoThumbHashMap.get(albumFile.mediaId);
                }
            } else if (albumFile.fileType == AlbumFile.FileType.TYPE_NORMAL_IMG) {
                if (imgThumbHashMap.containsKey(albumFile.mediaId)) {
                    thumb = "file://" + imgThumbHashMap.get(albumFile.mediaId);
                } else {
                    thumb = albumFile.originalPath;
                }
            }
            albumFile.thumbnail = thumb;
            Logger.debug(TAG, "------生成了缩略图-----" + thumb);
        }
        if (onThumbnailGeneratedListener != null) {
            onThumbnailGeneratedListener.onThumbnailGenerated();
        }
    }

    /**
     * This is the entry point, synchronized so that a reload cannot interleave with the background
     * thumbnail task. The thumbnail maps must be loaded before the arrange calls, which read them.
     * The result lists all images first and then all videos, in a new list filled by an anonymous
     * ArrayList subclass.
     */
    public synchronized ArrayList<AlbumFile> getLocalAlbumFiles() {
        getImgData();
        getImgThumbnailData();
        getVideoData();
        getVideoThumbnailData();
        ArrayList<AlbumFile> imgThumbnailList = arrangeImgData();
        ArrayList<AlbumFile> videoThumbnailList = arrangeVideoData();
        return new ArrayList<AlbumFile>(imgThumbnailList.size() + videoThumbnailList.size()) {
            {
                addAll(imgThumbnailList);
                addAll(videoThumbnailList);
            }
        };
    }

    /**
     * Set by setOnThumbnailGeneratedListener and may be null, in which case reArrangeThumb skips
     * the callback.
     */
    private OnThumbnailGeneratedListener onThumbnailGeneratedListener;

    /**
     * Set the listener to listen the generation of thumbnails.
     * Can get thumbnails of all files.
     *
     * @param listener listener.
     */
    public void setOnThumbnailGeneratedListener(OnThumbnailGeneratedListener listener) {
        this.onThumbnailGeneratedListener = listener;
    }

    /**
     * Listen to image thumbnail generation, to render images.
     */
    public interface OnThumbnailGeneratedListener {

        void onThumbnailGenerated();

    }

    /**
     * Deletes one row by _ID from the image or video table chosen by fileType and returns true
     * when at least one row was removed. Any other fileType throws a RuntimeException before
     * anything is deleted.
     */
    public boolean delAlbumsFromMediaStore(AlbumFile albumFile) {
        int rows;
        if (albumFile.fileType == AlbumFile.FileType.TYPE_NORMAL_IMG) {
            rows = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media._ID + " = " + albumFile.mediaId, null
            );
        } else if (albumFile.fileType == AlbumFile.FileType.TYPE_VIDEO) {
            rows = cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media._ID + " = " + albumFile.mediaId, null
            );
        } else {
            throw new RuntimeException("不支持的文件格式");
        }
        Logger.debug(TAG, "AlbumUtil.delAlbumsFromMediaStore: deleted rows number-->" + rows);
        return rows > 0;
    }

    /**
     * Deletes each file in order, choosing the table the same way; row counts are only logged. An
     * unsupported fileType throws partway through, and the deletions made before it stay in place.
     */
    public void delAlbumsFromMediaStore(ArrayList<AlbumFile> albumFiles) {
        for (AlbumFile albumFile : albumFiles) {
            int rows;
            if (albumFile.fileType == AlbumFile.FileType.TYPE_NORMAL_IMG) {
                rows = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + " = " + albumFile.mediaId, null
                );
            } else if (albumFile.fileType == AlbumFile.FileType.TYPE_VIDEO) {
                rows = cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Media._ID + " = " + albumFile.mediaId, null
                );
            } else {
                throw new RuntimeException("不支持的文件格式");
            }
            Logger.debug(TAG, "AlbumUtil.delAlbumsFromMediaStore: deleted rows number-->" + rows);
        }
    }

    public AlbumFile getImageInfo(String imagePath) {
        return getImageInfo(imagePath, null);
    }

    /**
     * Finds the first image row whose DATA contains imagePath, makes sure its micro thumbnail
     * exists, then reads the thumbnail path. It returns null if there is no matching image or no
     * thumbnail row. When oldAlbumFile is given, a clone of it is updated, so its other fields
     * carry over into the result.
     */
    public AlbumFile getImageInfo(String imagePath, AlbumFile oldAlbumFile) {
        Cursor imgCursor = cr.query(imgUri,
                imgProjection,
                MediaStore.Images.Media.DATA + " like ?",
                new String[]{"%" + imagePath + "%"},
                null);

        if (imgCursor != null) {
            try {
                if (imgCursor.moveToFirst()) {
                    String id = imgCursor.getString(imgCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    long createTime = imgCursor.getLong(imgCursor.getColumnIndex((MediaStore.Images.Media.DATE_MODIFIED)));
                    imgCursor.close();
                    // The returned Bitmap is discarded; the call matters only because it makes the
                    // thumbnail row exist for the query that follows.
                    MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(id), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    Cursor thumbCursor = cr.query(imgThumUri,
                            imgThumProjection,
                            MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id,
                            null,
                            null);
                    if (thumbCursor != null && thumbCursor.moveToNext()) {
                        String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                        AlbumFile file;
                        if (oldAlbumFile == null) {
                            file = new AlbumFile();
                        } else {
                            file = (AlbumFile) oldAlbumFile.clone();
                        }
                        file.originalPath = "file://" + imagePath;
                        file.originalUrl = "file://" + imagePath;
                        file.previewUrl = "file://" + imagePath;
                        file.thumbnail = "file://" + thumbPath;
                        file.createTime = createTime;
                        file.mediaId = id;
                        file.fileType = AlbumFile.FileType.TYPE_NORMAL_IMG;
                        file.isProtected = false;
                        Logger.info(TAG, "Thumbnail path: " + thumbPath);
                        thumbCursor.close();
                        return file;
                    }
                    if (thumbCursor != null) {
                        thumbCursor.close();
                    }
                }
            } finally {
                imgCursor.close();
            }
        }
        return null;
    }

}
