/*
 * Builds album entries for DNG and JPG images in a "Picture" folder under the root of the second
 * getExternalFilesDirs volume, and writes 160-px-wide JPEG thumbnails into a "Thumb" folder beside
 * them. init must supply a Context before any path method runs, because getTfMediaPath reads it on
 * every call. listAlbumFiles walks that folder and passes each candidate to buildAlbumFile, which
 * first checks the path through getValidFileName and isOnTfCard. buildAlbumFile then either
 * delegates DNG files to AlbumLoader or fills an AlbumFile itself, calling createThumbnail when no
 * thumbnail file exists yet.
 */
package com.syvolin.mirrorlesscamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.YiExifInterface;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TfCardHelper {

  private static TfCardHelper instance;
  private Context context;

  private TfCardHelper() {

  }

  public static synchronized TfCardHelper getInstance() {
    if (instance == null) {
      instance = new TfCardHelper();
    }
    return instance;
  }

  public void init(Context context) {
    this.context = context;
  }

  public boolean isOnTfCard(String filePath) {
    if (!isAvailable()) {
      return false;
    }

    Logger.debug("TFCardHelper", "path: " + filePath + "   getTFMediaPath: " + getTfMediaPath());

    // This is a substring test, not a prefix test: any path containing the media path matches.
    return filePath.contains(getTfMediaPath());
  }

  public boolean isAvailable() {

    // The path is recomputed on each call, and this may create the Picture directory as a side
    // effect.
    return !TextUtils.isEmpty(getTfMediaPath());
  }

  /**
   * 判断是否有足够的空间保存数据
   *
   * @return true 可以存储，false不可存储
   */
  public boolean hasEnoughSpace() {
    try {
      StatFs statFs = new StatFs(getTfMediaPath());
      statFs.restat(getTfMediaPath());
      // Available blocks times block size gives bytes, and dividing twice by 1024 gives whole MiB.
      // For example, 25,000 blocks of 4096 bytes is 102,400,000 bytes, which is 97 MiB, so the
      // answer is false. Any exception from StatFs is printed and treated as not enough space.
      long freeSize =
          statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / 1024 / 1024;
      if (freeSize > 100) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public String getTfMediaPath() {
    Logger.debug("TFCardHelper", "Environment.getExternalStorageState():::" + Environment.getExternalStorageState());
    File[] fs = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
    // A single entry means there is no secondary volume, so no card path exists.
    if (fs.length <= 1) {
      return null;
    }
    File file = fs[1];
    if (file == null) {
      return null;
    }
    // Takes the text before "Download" and appends "Picture/": a path ending in files/Download
    // becomes one ending in files/Picture/, always with a trailing separator.
    String path = file.getAbsolutePath().split(Environment.DIRECTORY_DOWNLOADS)[0];
    path += "Picture" + File.separator;
    File pictureDir = new File(path);
    if (!pictureDir.exists()) {
      if (pictureDir.mkdirs()) {
        return path;
      } else {
        // If the Picture directory cannot be created, a public directory for AppConfig.cameraDir
        // on primary storage is returned instead. That path then also serves isOnTfCard and
        // isAvailable.
        return Environment.getExternalStoragePublicDirectory(AppConfig.cameraDir).getAbsolutePath() + File.separator;
      }
    }
    return path;
  }

  public AlbumFile buildAlbumFile(String absolutePath) {
    String fileName = getValidFileName(absolutePath);
    if (!TextUtils.isEmpty(fileName)) {
      // The extension must equal "DNG" exactly as FileUtils returns it; such files are built by
      // AlbumLoader instead of here.
      if ("DNG".equals(FileUtils.getFileExtension(absolutePath))) {
        return new AlbumLoader(context).createRawAlbum(absolutePath);
      }
      long fileTimeStamp = new File(absolutePath).lastModified();
      AlbumFile albumFile = new AlbumFile();
      // The id is built from the last-modified millis, so two files with the same modification
      // time get the same mediaId.
      albumFile.mediaId = "TF" + fileTimeStamp;
      albumFile.originalPath = "file://" + absolutePath;
      albumFile.originalUrl = "file://" + absolutePath;
      albumFile.previewUrl = "file://" + absolutePath;
      // The thumbnail path mirrors the file name under Thumb and is set even if createThumbnail
      // later fails, since its return value is not checked.
      String thumbPath = getTfMediaPath() + "Thumb" + File.separator + fileName;
      albumFile.thumbnail = "file://" + thumbPath;
      if (!FileUtils.isFile(thumbPath)) {
        createThumbnail(absolutePath);
      }
      albumFile.fileType = AlbumFile.FileType.TYPE_NORMAL_IMG;
      albumFile.createTime = fileTimeStamp;
      albumFile.isProtected = false;
      if (albumFile.exifInterface == null) {
        albumFile.exifInterface = new YiExifInterface(absolutePath);
      }
      int length = String.valueOf(albumFile.createTime).length();
      // dayDate uses the device default zone through DateUtils.formatDate with a month/day
      // pattern.
      albumFile.dayDate = DateUtils.formatDate("MM/dd", albumFile.createTime);
      return albumFile;
    }
    return null;
  }

  public boolean isFileValid(AlbumFile albumFile) {
    int offset = "file://".length();
    return FileUtils.deleteRecursively(albumFile.originalPath.substring(offset)) &&
        FileUtils.deleteRecursively(albumFile.previewUrl.substring(offset)) &&
        FileUtils.deleteRecursively(albumFile.thumbnail.substring(offset));
  }

  public ArrayList<AlbumFile> listAlbumFiles() {
    ArrayList<AlbumFile> files = new ArrayList<>();
    if (isAvailable()) {
      File dir = new File(getTfMediaPath());
      String[] fileList = dir.list();
      if (fileList == null) {
        return files;
      }
      for (String fileName : fileList) {
        String extension = FileUtils.getFileExtension(fileName);
        // Only names whose extension FileUtils reports as exactly "DNG" or "JPG" are kept.
        if (!"DNG".equals(extension) && !"JPG".equals(extension)) {
          continue;
        }
        // getTfMediaPath ends with a separator, so appending the bare name forms the full path.
        AlbumFile albumFile = buildAlbumFile(getTfMediaPath() + fileName);
        if (albumFile != null) {
          files.add(albumFile);
        }
      }
    }
    return files;
  }

  public String createThumbnail(String absolutePath) {
    String name = FileUtils.getFileName(absolutePath);
    int THUMBNAIL_WIDTH = 160;
    String thumbPath = getTfMediaPath() + "Thumb" + File.separator + name;
    File dir = new File(thumbPath);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(absolutePath, options);
    options.inJustDecodeBounds = false;
    int srcWidth = options.outWidth;
    int srcHeight = options.outHeight;
    // The sample size is width / 160, with a minimum of 1. For example, a 4000x3000 image gives
    // 25; the decoder may round this down to a power of two. extractThumbnail then targets 160 x
    // 3000/25 = 160x120.
    options.inSampleSize = srcWidth / THUMBNAIL_WIDTH >= 1 ? srcWidth / THUMBNAIL_WIDTH : 1;
    Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
    if (bitmap == null) {
      return "";
    }
    // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the decoded bitmap, so only its result
    // is used afterwards.
    bitmap = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_WIDTH, srcHeight / options.inSampleSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    File imageFile = new File(thumbPath);
    if (imageFile.exists()) {
      imageFile.delete();
    }
    // try-with-resources closes the stream. Any failure to open or write prints the error and
    // falls through to return "".
    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      fos.flush();
      return thumbPath;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Returns null unless the card path is available, the path contains it, and the path is an
   * existing file.
   */
  public String getValidFileName(String absolutePath) {
    String name = null;
    if (isOnTfCard(absolutePath) && FileUtils.isFile(absolutePath)) {
      name = FileUtils.getFileName(absolutePath);
    }
    return name;
  }
}
