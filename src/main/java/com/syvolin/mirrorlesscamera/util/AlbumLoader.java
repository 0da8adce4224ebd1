/*
 * Builds the app's gallery list from the Android MediaStore: it queries image, video and generic
 * file rows and joins each image or video to its micro thumbnail by media id. DNG files get JPEG
 * thumbnail and preview images rendered under the app's external files directory, and TF card
 * entries are appended last. getAllAlbums and getNonCameraAlbums run the load steps in a fixed
 * order under the object lock, then hand media without a thumbnail to a task passed to
 * AsyncRunner.execute. That task asks MediaStore to create the thumbnails, reloads the thumbnail
 * maps under the same lock and then calls the ThumbnailListener. The other public methods look up,
 * create or delete single entries.
 */
package com.syvolin.mirrorlesscamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.AlbumFile.FileType;
import com.syvolin.mirrorlesscamera.bean.YiExifInterface;
import com.syvolin.mirrorlesscamera.bean.YiMirrorlessDNG;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.util.Logger;
import com.priberex.common.util.AsyncRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumLoader {
    private Context context;

    /**
     * Called from the thumbnail task given to AsyncRunner.execute, inside its block synchronized
     * on this loader, after the queued entries' thumbnail fields were rewritten.
     */
    public interface ThumbnailListener {
        public void onThumbnailsRefreshed();
    }

    private ThumbnailListener listener;
    /**
     * Camera folder on primary external storage; DNG entries append their bare file name to it
     * with no separator in between.
     */
    private final String cameraDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConfig.cameraDir;
    private final Uri imageThumbUri = Images.Thumbnails.EXTERNAL_CONTENT_URI;
    private final Uri imageUri = Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Thumbnail rows link back to their media row through IMAGE_ID (VIDEO_ID for videos), which is
     * the join key used by the build methods.
     */
    private final String[] imageThumbProjection = {Images.Thumbnails._ID, Images.Thumbnails.IMAGE_ID,
            Images.Thumbnails.DATA};
    private final String[] imageProjection = {Images.Media._ID, Images.Media.DATA, Images.Media.DATE_MODIFIED};
    private final Uri videoThumbUri = Video.Thumbnails.EXTERNAL_CONTENT_URI;
    private final Uri videoUri = Video.Media.EXTERNAL_CONTENT_URI;
    private final String[] videoThumbProjection = {Video.Thumbnails._ID, Video.Thumbnails.VIDEO_ID,
            Video.Thumbnails.DATA};
    private final String[] videoProjection = {Video.Media._ID, Video.Media.DATA, Video.Media.DATE_MODIFIED};

    private ContentResolver resolver;
    /**
     * Keyed by the MediaStore _ID read as a string; loadImages replaces the whole map on each
     * call.
     */
    private HashMap<String, AlbumFile> imageAlbums;
    /**
     * Image id to thumbnail file path; loadImageThumbs only adds to it, so refreshThumbnails
     * clears it before reloading.
     */
    private HashMap<String, String> imageThumbs = new HashMap<String, String>();
    private HashMap<String, AlbumFile> videoAlbums;
    /**
     * Created by loadVideoThumbs and replaced on each call, so it stays null until that method has
     * seen a non-null cursor.
     */
    private HashMap<String, String> videoThumbs;
    /**
     * Entries with no thumbnail row, appended by both build methods and read by the background
     * task; the task copies it and rewrites its entries only while holding this loader's lock.
     */
    private ArrayList<AlbumFile> noThumbAlbums = new ArrayList<AlbumFile>();
    /**
     * JPEG files whose path contains the camera folder; the two placeholders are bound to "%.jpg"
     * and "%.JPG" only inside loadImages.
     */
    private String imageSelection = Images.ImageColumns.DATA + " like '%"
            + AppConfig.cameraDir + "%'" + "and (" + Images.ImageColumns.DATA
            + " like ?" + "or " + Images.ImageColumns.DATA + " like ?)";
    /**
     * Files under the DCIM folder whose path does not start with the camera folder path; it has no
     * placeholders, so loadImages passes null arguments for it.
     */
    private String otherSelection = Images.ImageColumns.DATA + " like '%"
            + AppConfig.dcimDir + "%'" + "and "
            + Images.ImageColumns.DATA + "  not like '"
            + Environment.getExternalStorageDirectory().getAbsolutePath()
            + AppConfig.cameraDir + "%'";

    /**
     * The context is kept because the DNG methods need getExternalFilesDir.
     */
    public AlbumLoader(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
    }

    /**
     * 加载照片信息
     */
    private void loadImages(String selection) {
        String[] extraArgs = null;
        // TextUtils.equals compares string content, so only imageSelection gets the two LIKE
        // arguments.
        if (TextUtils.equals(selection, imageSelection)) {
            extraArgs = new String[]{"%.jpg", "%.JPG"};
        }
        // Rows come newest first, but that order is not kept once they are put in the HashMap.
        Cursor cursor = resolver.query(imageUri, imageProjection, selection, extraArgs, Images.ImageColumns.DATE_MODIFIED + " desc ");
        if (cursor != null) {
            // A fresh map replaces the previous results; when the cursor is null the earlier map
            // stays in place.
            imageAlbums = new HashMap<String, AlbumFile>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndex(Images.ImageColumns.DATA));
                    String imageId = cursor.getString(cursor.getColumnIndex(Images.ImageColumns._ID));
                    // DATE_MODIFIED is in seconds; formatDate gets milliseconds, e.g. 1500000000 s
                    // becomes 1500000000000 ms.
                    long timestampSec = cursor.getLong(cursor.getColumnIndex(Images.ImageColumns.DATE_MODIFIED));
                    AlbumFile albumFile = new AlbumFile();
                    albumFile.mediaId = imageId;
                    albumFile.originalPath = "file://" + filePath;
                    albumFile.createTime = timestampSec;
                    albumFile.previewUrl = "file://" + filePath;
                    albumFile.exifInterface = new YiExifInterface(filePath);
                    Logger.debug("AlbumUtil", "originalPath-->" + albumFile.originalPath);
                    albumFile.dayDate = DateUtils.formatDate("MM/dd", timestampSec * 1000L);
                    imageAlbums.put(imageId, albumFile);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * 加载视频信息
     */
    private void loadVideos() {
        // Only videos whose path contains the camera folder are read, with no extension filter,
        // and each one is tagged TYPE_VIDEO.
        Cursor cursor = resolver.query(videoUri, videoProjection, Video.VideoColumns.DATA
                + " like '%" + AppConfig.cameraDir + "%'", null, Video.VideoColumns.DATE_MODIFIED + " desc ");
        if (cursor != null) {
            videoAlbums = new HashMap<String, AlbumFile>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndex(Video.VideoColumns.DATA));
                    String videoId = cursor.getString(cursor.getColumnIndex(Video.VideoColumns._ID));
                    long dateModified = cursor.getLong(cursor.getColumnIndex(Video.VideoColumns.DATE_MODIFIED));
                    AlbumFile albumFile = new AlbumFile();
                    albumFile.mediaId = videoId;
                    albumFile.originalPath = "file://" + filePath;
                    albumFile.fileType = FileType.TYPE_VIDEO;
                    albumFile.createTime = dateModified;
                    albumFile.previewUrl = "file://" + filePath;
                    albumFile.dayDate = DateUtils.formatDate("MM/dd", dateModified * 1000L);
                    videoAlbums.put(videoId, albumFile);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * 加载图片的小缩略图
     */
    private void loadImageThumbs() {
        // With no selection this reads every image thumbnail row on external storage, not only
        // camera ones.
        Cursor cursor = resolver.query(imageThumbUri, imageThumbProjection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idColumn = cursor.getColumnIndex(Images.Thumbnails._ID);
                    int imageIdColumn = cursor.getColumnIndex(Images.Thumbnails.IMAGE_ID);
                    int pathColumn = cursor.getColumnIndex(Images.Thumbnails.DATA);
                    int thumbId = cursor.getInt(idColumn);
                    // IMAGE_ID is read as an int and turned into a string so it matches the _ID
                    // keys read with getString, e.g. 42 becomes "42".
                    String imageId = String.valueOf(cursor.getInt(imageIdColumn));
                    String filePath = cursor.getString(pathColumn);
                    // When several thumbnail rows share one image id, the row read last wins.
                    imageThumbs.put(imageId, filePath);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * 加载视频的小缩略图
     */
    private void loadVideoThumbs() {
        Cursor cursor = resolver.query(videoThumbUri, videoThumbProjection, null, null, null);
        if (cursor != null) {
            videoThumbs = new HashMap<String, String>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    int videoColumn = cursor.getColumnIndex(Video.Thumbnails.VIDEO_ID);
                    int columnIndex = cursor.getColumnIndex(Video.Thumbnails.DATA);
                    String videoId = String.valueOf(cursor.getInt(videoColumn));
                    String path = cursor.getString(columnIndex);
                    videoThumbs.put(videoId, path);
                }
            } finally {
                cursor.close();
            }
        }
    }

    // 缩略图未生成时先将目录下图片文件作为缩略图，再创建小缩略图
    private ArrayList<AlbumFile> buildImageAlbums() {
        // imageAlbums is null until loadImages has run with a non-null cursor; then an empty list
        // is returned.
        if (imageAlbums != null) {
            ArrayList<AlbumFile> list = new ArrayList<AlbumFile>(imageAlbums.size());
            for (Map.Entry<String, AlbumFile> entry : imageAlbums.entrySet()) {
                String imageId = entry.getKey();
                AlbumFile albumFile = entry.getValue();
                // An image with no thumbnail row shows its original file meanwhile and is queued
                // for generation.
                if (imageThumbs.containsKey(imageId)) {
                    albumFile.thumbnail = "file://" + imageThumbs.get(imageId);
                } else {
                    albumFile.thumbnail = albumFile.originalPath;
                    noThumbAlbums.add(albumFile);
                }
                list.add(albumFile);
            }
            return list;
        } else {
            return new ArrayList<AlbumFile>(0);
        }
    }

    /**
     * Joins videos to thumbnails like buildImageAlbums, but a video with no row keeps whatever
     * thumbnail it already had. It then schedules generation for everything queued, including
     * images queued by buildImageAlbums, with flag false so videos are handled too.
     */
    private ArrayList<AlbumFile> buildVideoAlbums() {
        if (videoAlbums != null) {
            ArrayList<AlbumFile> list = new ArrayList<AlbumFile>(videoAlbums.size());
            for (Map.Entry<String, AlbumFile> entry : videoAlbums.entrySet()) {
                String videoId = entry.getKey();
                AlbumFile albumFile = entry.getValue();
                if (videoThumbs.containsKey(videoId)) {
                    albumFile.thumbnail = "file://" + videoThumbs.get(videoId);
                } else {
                    noThumbAlbums.add(albumFile);
                }
                list.add(albumFile);
            }
            AsyncRunner.execute(new Runnable() {
                @Override
                public void run() {
                    if (!noThumbAlbums.isEmpty()) {
                        generateMissingThumbnails(false);
                        Logger.debug("AlbumUtil", "---------noThumbList----------" + noThumbAlbums.size());
                    }
                }
            });
            return list;
        } else {
            return new ArrayList<AlbumFile>(0);
        }
    }

    /**
     * 生成缩略图
     *
     * @param flag 为true时只处理图片
     */
    private void generateMissingThumbnails(boolean flag) {
        // The slow getThumbnail calls work on a copy, without the lock; only the shared maps and
        // list are read and written under it, as getAllAlbums does.
        ArrayList<AlbumFile> pending;
        synchronized (this) {
            pending = new ArrayList<AlbumFile>(noThumbAlbums);
        }
        // getThumbnail asks MediaStore for a micro thumbnail and creates one when missing; the
        // returned bitmap is dropped, since only the new thumbnail row matters here. Videos are
        // skipped when flag is true.
        for (int i = 0; i < pending.size(); i++) {
            try {
                AlbumFile albumFile = pending.get(i);
                if (albumFile.fileType == FileType.TYPE_VIDEO) {
                    if (!flag) {
                        Video.Thumbnails.getThumbnail(resolver, Long.parseLong(albumFile.mediaId),
                                Video.Thumbnails.MICRO_KIND, null);
                    }
                } else if (albumFile.fileType == FileType.TYPE_NORMAL_IMG) {
                    Images.Thumbnails.getThumbnail(resolver, Long.parseLong(albumFile.mediaId),
                            Images.Thumbnails.MICRO_KIND, null);
                }
            } catch (NumberFormatException ex) {
                // A mediaId that is not a number skips only that entry, and the loop goes on.
                ex.printStackTrace();
            }
        }
        // Reloading under the lock keeps the map rebuild from interleaving with getAllAlbums or
        // getNonCameraAlbums.
        synchronized (this) {
            refreshThumbnails(flag);
        }
    }

    /**
     * 刷新缩略图信息
     */
    private void refreshThumbnails(boolean flag) {
        // The caller must hold this loader's lock. With flag true only image thumbnails are
        // reloaded.
        imageThumbs.clear();
        if (!flag) {
            videoThumbs.clear();
        }
        loadImageThumbs();
        if (!flag) {
            loadVideoThumbs();
        }
        // Rewrites each queued entry from the fresh maps: an image with no row falls back to its
        // original path, and a video with no row keeps its current thumbnail.
        for (AlbumFile albumFile : noThumbAlbums) {
            String thumbnail = null;
            if (albumFile.fileType == FileType.TYPE_VIDEO) {
                if (!flag) {
                    thumbnail = videoThumbs.containsKey(albumFile.mediaId)
                            ? "file://" + videoThumbs.get(albumFile.mediaId) : albumFile.thumbnail;
                }
            } else if (albumFile.fileType == FileType.TYPE_NORMAL_IMG) {
                if (imageThumbs.containsKey(albumFile.mediaId)) {
                    thumbnail = "file://" + imageThumbs.get(albumFile.mediaId);
                } else {
                    thumbnail = albumFile.originalPath;
                }
            }
            albumFile.thumbnail = thumbnail;
            Logger.debug("AlbumUtil", "------生成了缩略图-----" + thumbnail);
        }
        // 通知监听者缩略图已刷新
        if (listener != null) {
            listener.onThumbnailsRefreshed();
        }
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    /**
     * Thumbnail maps must be loaded before the build steps because those join on them.
     * buildVideoAlbums also schedules the background thumbnail task.
     */
    public synchronized ArrayList<AlbumFile> getAllAlbums() {
        loadImages(imageSelection);
        loadImageThumbs();
        loadVideos();
        loadVideoThumbs();
        ArrayList<AlbumFile> imageAlbums = buildImageAlbums();
        ArrayList<AlbumFile> videoAlbums = buildVideoAlbums();
        // The DNG scan may decode DNG files to render missing JPEGs, all while the lock is held.
        ArrayList<AlbumFile> rawAlbums = scanDngFiles();
        ArrayList<AlbumFile> tfAlbums = TfCardHelper.getInstance().listAlbumFiles();
        // The local lists shadow the HashMap fields of the same name, and the initializer block
        // fills the list with camera JPEGs, then videos, DNGs and TF card entries. Within the
        // first two parts the order follows HashMap iteration.
        ArrayList<AlbumFile> albumList = new ArrayList<AlbumFile>(imageAlbums.size() + videoAlbums.size() + rawAlbums.size() + tfAlbums.size()) {
            {
                addAll(imageAlbums);
                addAll(videoAlbums);
                addAll(rawAlbums);
                addAll(tfAlbums);
            }
        };
        return albumList;
    }

    /**
     * 获取非相机拍摄相册（包括系统相机以及手机其他相机）
     */
    public synchronized ArrayList<AlbumFile> getNonCameraAlbums() {
        // Replaces imageAlbums with non-camera images; the video maps are left as they are.
        loadImages(otherSelection);
        loadImageThumbs();
        ArrayList<AlbumFile> imageAlbums = buildImageAlbums();
        // flag true limits generation and refresh to images.
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (!noThumbAlbums.isEmpty()) {
                    generateMissingThumbnails(true);
                    Logger.debug("AlbumUtil", "---------noThumbList----------" + noThumbAlbums.size());
                }
            }
        });
        final ArrayList<AlbumFile> albumList = new ArrayList<AlbumFile>(imageAlbums.size()) {
            {
                addAll(imageAlbums);
            }
        };
        return albumList;
    }

    /**
     * 在相册中删除一个文件
     *
     * @param albumFile
     * @return 删除成功返回true
     */
    public boolean deleteAlbum(AlbumFile albumFile) {
        // -1 marks failure: an unsupported type throws and is caught, which gives false. Any row
        // count from the delete, 0 included, gives true.
        int deletedRows = -1;
        try {
            if (albumFile.fileType == FileType.TYPE_NORMAL_IMG) {
                deletedRows = resolver.delete(Images.Media.EXTERNAL_CONTENT_URI, Images.ImageColumns._ID
                        + " = " + albumFile.mediaId, null);
            } else if (albumFile.fileType == FileType.TYPE_VIDEO) {
                deletedRows = resolver.delete(Video.Media.EXTERNAL_CONTENT_URI, Video.VideoColumns._ID
                        + " = " + albumFile.mediaId, null);
            } else if (albumFile.fileType == FileType.TYPE_RAW_IMG) {
                // DNG rows live in the generic Files table, so they are deleted by _ID there.
                deletedRows = resolver.delete(MediaStore.Files.getContentUri("external"),
                        MediaStore.Files.FileColumns._ID + " = " + albumFile.mediaId, null);
            } else {
                throw new RuntimeException("不支持的文件格式");
            }
        } catch (RuntimeException e) {
            Logger.debug("AlbumUtil", "-----albumFile.fileType------>" + albumFile.fileType);
            e.printStackTrace();
            deletedRows = -1;
        }
        Logger.debug("AlbumUtil", "AlbumUtil.delAlbumsFromMediaStore: deleted rows number-->" + deletedRows);
        return deletedRows != -1 ? true : false;
    }

    /**
     * 在相册中删除多个文件
     *
     * @param albumFiles
     */
    public void deleteAlbums(ArrayList<AlbumFile> albumFiles) {
        // Each file is handled on its own, and an exception only logs and moves on to the next
        // one. Unsupported types are skipped, and DNG entries also have their generated thumbnail
        // and preview files removed.
        for (AlbumFile file : albumFiles) {
            int deletedRows = -1;
            try {
                if (file.fileType == FileType.TYPE_NORMAL_IMG) {
                    deletedRows = resolver.delete(Images.Media.EXTERNAL_CONTENT_URI, Images.ImageColumns._ID
                            + " = " + file.mediaId, null);
                } else if (file.fileType == FileType.TYPE_VIDEO) {
                    deletedRows = resolver.delete(Video.Media.EXTERNAL_CONTENT_URI, Video.VideoColumns._ID
                            + " = " + file.mediaId, null);
                } else if (file.fileType == FileType.TYPE_RAW_IMG) {
                    deletedRows = resolver.delete(MediaStore.Files.getContentUri("external"),
                            MediaStore.Files.FileColumns._ID + " = " + file.mediaId, null);
                    FileUtils.deleteRecursively(file.thumbnail.substring(6));
                    FileUtils.deleteRecursively(file.previewUrl.substring(6));
                } else {
                    deletedRows = -1;
                }
            } catch (Exception e) {
                Logger.debug("AlbumUtil", "del error");
            }
            Logger.debug("AlbumUtil", "AlbumUtil.delAlbumsFromMediaStore: deleted rows number-->" + deletedRows);
        }
    }

    /**
     * 通过照原始片路径生成一个视频AlbumFile实体
     *
     * @param filePath
     * @return
     */
    public AlbumFile findVideoByPath(String filePath, AlbumFile albumFileTemplate) {
        // This is a substring match, so any path containing filePath qualifies, and with no sort
        // order the first returned row is used.
        String videoSelection = Video.VideoColumns.DATA + " like ?";
        Cursor cursor = resolver.query(videoUri, videoProjection, videoSelection, new String[]{"%" + filePath + "%"}, null);
        if (cursor != null && cursor.moveToFirst()) {
            String videoId = cursor.getString(cursor.getColumnIndex(Video.VideoColumns._ID));
            long timestamp = cursor.getLong(cursor.getColumnIndex(Video.VideoColumns.DATE_MODIFIED));
            // The cursor is closed before the slow thumbnail generation.
            cursor.close();
            // The thumbnail is generated first so the following query can find its row.
            Video.Thumbnails.getThumbnail(resolver, Long.parseLong(videoId), Video.Thumbnails.MICRO_KIND, null);
            Cursor thumbCursor = resolver.query(videoThumbUri, videoThumbProjection, Video.Thumbnails.VIDEO_ID + " = " + videoId, null, null);
            AlbumFile album;
            // With a template, the fields set below go onto its clone rather than onto the
            // template itself.
            if (albumFileTemplate == null) {
                album = new AlbumFile();
            } else {
                album = (AlbumFile) albumFileTemplate.clone();
            }
            album.fileType = FileType.TYPE_VIDEO;
            album.originalPath = "file://" + filePath;
            album.originalUrl = "file://" + filePath;
            album.previewUrl = "file://" + filePath;
            album.isProtected = false;
            album.mediaId = videoId; //视频id号 图片的不一样喔
            album.createTime = timestamp ;
            if (thumbCursor != null && thumbCursor.moveToFirst()) {
                String path = thumbCursor.getString(thumbCursor.getColumnIndex(Video.Thumbnails.DATA));
                thumbCursor.close();
                album.thumbnail = "file://" + path;
            } else {
                if (thumbCursor != null) {
                    thumbCursor.close();
                }
                // An empty string marks a video whose thumbnail row could not be found.
                album.thumbnail = "";
            }
            return album;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // null means no video row matched filePath.
            return null;
        }
    }

    /**
     * 通过照原始片路径生成一个相冊对象
     *
     * @param filePath
     * @return
     */
    public AlbumFile findImageByPath(String filePath) {
        return queryImageByPath(filePath, null);
    }

    /**
     * 相冊文件对象生成
     *
     * @param filePath
     * @return
     */
    public AlbumFile queryImageByPath(String filePath, AlbumFile albumFileTemplate) {
        // Returns null when no image matches or when no thumbnail row exists even after
        // generation.
        AlbumFile file = null;
        String selection = Images.ImageColumns.DATA + " like ?";
        Cursor cursor = resolver.query(imageUri, imageProjection, selection, new String[]{"%" + filePath + "%"}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String originalImageId = cursor.getString(cursor.getColumnIndex(Images.ImageColumns._ID));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(Images.ImageColumns.DATE_MODIFIED));
                    cursor.close();
                    // 先生成缩略图，再进行查询
                    Images.Thumbnails.getThumbnail(resolver,
                            Long.parseLong(originalImageId), Images.Thumbnails.MICRO_KIND, null);
                    Cursor thumbCursor = resolver.query(imageThumbUri, imageThumbProjection,
                            Images.Thumbnails.IMAGE_ID + " = " + originalImageId, null, null);
                    if (thumbCursor != null && thumbCursor.moveToNext()) {
                        String thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndex(Images.Thumbnails.DATA));
                        if (albumFileTemplate == null) {
                            file = new AlbumFile();
                        } else {
                            file = (AlbumFile) albumFileTemplate.clone();
                        }
                        file.originalPath = "file://" + filePath;
                        file.originalUrl = "file://" + filePath;
                        file.previewUrl = "file://" + filePath;    //预览图和原图的路径
                        file.thumbnail = "file://" + thumbnailPath;
                        file.createTime = timestamp;
                        file.mediaId = originalImageId;
                        file.fileType = FileType.TYPE_NORMAL_IMG;
                        file.isProtected = false;
                        // An exif object carried over from the template is kept, not reread from
                        // disk.
                        if (file.exifInterface == null) {
                            file.exifInterface = new YiExifInterface(filePath);
                        }
                        Logger.info("AlbumUtil", "Thumbnail path: " + thumbnailPath);
                        thumbCursor.close();
                    } else if (thumbCursor != null) {
                        thumbCursor.close();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return file;
    }

    private ArrayList<AlbumFile> scanDngFiles() {
        Uri fileUri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED
        };
        Logger.debug("AlbumUtil", "+>>>---------开始扫描---------");
        // SQLite LIKE ignores ASCII case, so ".dng" paths also match here; the check on the split
        // name then keeps only uppercase "DNG".
        Cursor cursor = resolver.query(fileUri, projection, MediaStore.Files.FileColumns.DATA + " like '%" + AppConfig.cameraDir + "%.DNG'",
                null, MediaStore.Files.FileColumns.DATE_MODIFIED + " desc ");
        ArrayList<AlbumFile> files = new ArrayList<AlbumFile>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    // Splitting on dots, e.g. ".../IMG_0001.DNG", gives two parts; a path with any
                    // other dot, in a folder or in the name, is skipped.
                    String[] fileNames = filePath.split("\\.");
                    if (fileNames.length != 2) {
                        continue;
                    }
                    if (!"DNG".equals(fileNames[1])) {
                        continue;
                    }
                    // Takes the text after the last slash, e.g. "IMG_0001", which names both
                    // generated JPEGs: "IMG_0001.JPG".
                    String title = fileNames[0].substring(fileNames[0].lastIndexOf("/") + 1);
                    String id = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                    long timestampSec = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                    AlbumFile file = new AlbumFile();
                    file.mediaId = id;
                    file.fileType = FileType.TYPE_RAW_IMG;
                    file.fileName = title + ".DNG";
                    file.createTime = timestampSec;
                    String dngThumbFilesPath = context.getExternalFilesDir(null) + File.separator + "dng_thumb_" + File.separator;
                    String dngPreviewFilesPath = context.getExternalFilesDir(null) + File.separator + "dng_preview_" + File.separator;
                    String previewFileName = title + ".JPG";
                    // The JPEGs are cached between scans, so a DNG is decoded only when its
                    // thumbnail or preview is missing.
                    if (!FileUtils.isFile(dngThumbFilesPath + previewFileName) || !FileUtils.isFile(dngPreviewFilesPath + previewFileName)) {
                        YiMirrorlessDNG yiMirrorlessDNG = new YiMirrorlessDNG(filePath);

                        if (!FileUtils.isFile(dngThumbFilesPath + previewFileName)) {
                            String thumbFilePath = context.getExternalFilesDir(null) + File.separator + "dng_thumb_";
                            yiMirrorlessDNG.generateThumbnail(thumbFilePath, title + ".JPG");
                        }
                        if (!FileUtils.isFile(dngPreviewFilesPath + previewFileName)) {
                            String previewFilePath = context.getExternalFilesDir(null) + File.separator + "dng_preview_";
                            yiMirrorlessDNG.generatePreview(previewFilePath, title + ".JPG");
                        }

                    }
                    // The original path is rebuilt from cameraDirPath and the name, not taken from
                    // the row's DATA value.
                    file.originalPath = "file://" + cameraDirPath + file.fileName;
                    file.originalUrl = "file://" + cameraDirPath + file.fileName;
                    file.previewUrl = "file://" + dngPreviewFilesPath + previewFileName;
                    file.thumbnail = "file://" + dngThumbFilesPath + previewFileName;
                    file.dayDate = DateUtils.formatDate("MM/dd", timestampSec * 1000L);
                    files.add(file);
                    Logger.debug("AlbumUtil", "+>>>---------扫描到了文件---------");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return files;
    }

    /**
     * 根据源文件生成一个AlbumFile
     *
     * @param filePath
     * @param albumFileTemplate
     * @return
     */
    public AlbumFile createDngAlbum(String filePath, AlbumFile albumFileTemplate) {
        // albumFileTemplate must be non-null: its fileName names the JPEGs, while filePath is used
        // only for decoding.
        YiMirrorlessDNG yiMirrorlessDNG = new YiMirrorlessDNG(filePath);
        String dngThumbFilePath = context.getExternalFilesDir(null) + File.separator + "dng_thumb_";
        String dngPreviewFilePath = context.getExternalFilesDir(null) + File.separator + "dng_preview_";
        String[] title = albumFileTemplate.fileName.split("\\.");
        boolean thumbSuccess = yiMirrorlessDNG.generateThumbnail(dngThumbFilePath, title[0] + ".JPG");
        // The preview is rendered only after a successful thumbnail; if either fails the method
        // returns null.
        if (thumbSuccess && yiMirrorlessDNG.generatePreview(dngPreviewFilePath, title[0] + ".JPG")) {
            AlbumFile file = (AlbumFile) albumFileTemplate.clone();
            file.originalPath = "file://" + cameraDirPath + file.fileName;
            file.originalUrl = "file://" + cameraDirPath + file.fileName;
            // The output folders have no trailing separator, so one is added between folder and
            // file name.
            file.previewUrl = "file://" + dngPreviewFilePath + File.separator + file.fileName.split("\\.")[0] + ".JPG";
            file.thumbnail = "file://" + dngThumbFilePath + File.separator + file.fileName.split("\\.")[0] + ".JPG";
            file.fileType = FileType.TYPE_RAW_IMG;
            // In seconds, like the DATE_MODIFIED values scanDngFiles stores.
            file.createTime = System.currentTimeMillis() / 1000L;
            file.isProtected = false;
            file.dayDate = DateUtils.formatDate("MM/dd", file.createTime * 1000L);
            return file;
        } else {
            return null;
        }
    }

    public AlbumFile createRawAlbum(String filePath) {
        // Builds an entry for a DNG on the TF card, with its JPEGs in "Thumb" and "Preview"
        // folders under the card's media path.
        String dngThumbFilePath = TfCardHelper.getInstance().getTfMediaPath() + "Thumb";
        String dngPreviewFilePath = TfCardHelper.getInstance().getTfMediaPath() + "Preview";
        String title = FileUtils.getFileNameWithoutExtension(filePath);
        String name = FileUtils.getFileName(filePath);
        long timestamps = new File(filePath).lastModified();
        AlbumFile file = new AlbumFile();
        // The id is "TF" plus the file's last-modified milliseconds; File.lastModified returns 0
        // when the file does not exist.
        file.mediaId = "TF" + timestamps;
        file.originalPath = "file://" + TfCardHelper.getInstance().getTfMediaPath() + name;
        file.originalUrl = "file://" + TfCardHelper.getInstance().getTfMediaPath() + name;
        String previewPath = dngThumbFilePath + File.separator + title + ".JPG";
        String thumbPath = dngPreviewFilePath + File.separator + title + ".JPG";
        // The decoder is created only when at least one of the two JPEGs is missing.
        if (!FileUtils.isFile(previewPath) || !FileUtils.isFile(thumbPath)) {
            YiMirrorlessDNG yiMirrorlessDNG = new YiMirrorlessDNG(filePath);

            if (!FileUtils.isFile(previewPath)) {
                yiMirrorlessDNG.generateThumbnail(dngThumbFilePath, title + ".JPG");
            }
            if (!FileUtils.isFile(thumbPath)) {
                yiMirrorlessDNG.generatePreview(dngPreviewFilePath, title + ".JPG");
            }
        }
        file.previewUrl = "file://" + thumbPath;
        file.thumbnail = "file://" + previewPath;
        file.fileType = FileType.TYPE_RAW_IMG;
        // Unlike the MediaStore entries, createTime here is in milliseconds, so formatDate gets it
        // unscaled.
        file.createTime = timestamps;
        file.isProtected = false;
        file.dayDate = DateUtils.formatDate("MM/dd", timestamps);
        return file;
    }
}
