/*
 * File helpers built on java.io and path-string parsing: stream writing, copy and move, name and
 * extension parsing, recursive delete, size formatting, storage directory choice, and caching of
 * splash images under the "splash_image" directory. copyFile opens the source and hands it to
 * writeStream, which creates the parent directories and closes both streams. moveFile tries a
 * rename and falls back to copy and delete. A splash image is stored as dbId plus the URL path's
 * extension; the download, delete and ensure methods all rebuild that same name, so they must keep
 * agreeing on it. Downloads go through FrescoUtil, which writes the file later and asynchronously.
 */
package com.syvolin.mirrorlesscamera.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.pd.util.FileUtil;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class FileUtils {
    /**
     * Up to two decimals, with trailing zeros dropped: 1.50 prints as "1.5" and 2.00 as "2".
     */
    static final DecimalFormat sizeFormat = new DecimalFormat("0.##");

    public static boolean writeStream(String filePath, InputStream stream) {
        return writeStream(filePath, stream, false);
    }
    /**
     * A null path gives a null File to writeStreamToFile.
     */
    public static boolean writeStream(String filePath, InputStream stream, boolean append) {
        File file = null;
        if (null != filePath) {
            file = new File(filePath);
        }
        return writeStreamToFile(file, stream, append);
    }

    /**
     * Copies the stream to the file in 1 KB chunks, replacing or appending as the flag says. It
     * returns false on an IO failure, and both streams are closed in every case, so callers must
     * not reuse the input stream.
     */
    public static boolean writeStreamToFile(File file, InputStream stream,
                                            boolean append) {
        boolean result = true;
        FileOutputStream outSm = null;

        try {
            // The result is ignored here: if the directories could not be made, the open below
            // fails and the method returns false.
            createParentDirs(file.getAbsolutePath());
            outSm = new FileOutputStream(file, append);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = stream.read(buffer)) != -1) {
                outSm.write(buffer, 0, len);
            }
            outSm.flush();
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {

            result = false;
        } finally {
            IoUtils.close(outSm);
            IoUtils.close(stream);
        }
        return result;
    }


    /**
     * Empty paths are logged and nothing is moved.
     */
    public static void moveFile(String sourceFilePath, String destFilePath) {
        if (TextUtils.isEmpty(sourceFilePath) || TextUtils.isEmpty(destFilePath)) {
            Logger.error("FileUtils","Both sourceFilePath and destFilePath cannot be null.");
            return;
        }
        moveFile(new File(sourceFilePath), new File(destFilePath));
    }
    /**
     * renameTo can fail, for example across file systems. The fallback copies the file and
     * deletes the source only when the copy succeeded.
     */
    public static void moveFile(File srcFile, File destFile) {
        boolean rename = srcFile.renameTo(destFile);
        if (!rename) {
            if (copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath())) {
                deleteRecursively(srcFile.getAbsolutePath());
            }
        }
    }


    /**
     * The destination is overwritten, not appended to. A source that vanishes between the isFile
     * check and the open makes this throw a RuntimeException instead of returning false.
     */
    public static boolean copyFile(String sourceFilePath, String destFilePath) {
        if (TextUtils.isEmpty(sourceFilePath) || TextUtils.isEmpty(destFilePath)) {
            Logger.error("FileUtils","Both sourceFilePath and destFilePath cannot be null.");
            return false;
        }
        if (!isFile(sourceFilePath)) {
            Logger.error("FileUtils","sourceFile not exist");
            return false;
        }
        InputStream inSm = null;
        try {
            inSm = new FileInputStream(sourceFilePath);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("FileNotFoundException occurred. ", e);
        }
        return writeStream(destFilePath, inSm);
    }

    /**
     * "/a/b.txt" gives "b". "b.txt" gives "b". "/a.d/c" gives "c", because a dot before the last
     * separator is not an extension.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        int extenPosi = filePath.lastIndexOf(".");
        int filePosi = filePath.lastIndexOf(File.separator);
        if (filePosi == -1) {
            return (extenPosi == -1 ? filePath : filePath.substring(0, extenPosi));
        }
        if (extenPosi == -1) {
            return filePath.substring(filePosi + 1);
        }
        return (filePosi < extenPosi ? filePath.substring(filePosi + 1, extenPosi)
                : filePath.substring(filePosi + 1));
    }

    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        int filePosi = filePath.lastIndexOf(File.separator);
        return (filePosi == -1) ? filePath : filePath.substring(filePosi + 1);
    }
    /**
     * "/sdcard/x.jpg" gives "/sdcard". A path with no separator, and "/x", both give "".
     */
    public static String getParentPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        int lastSlash = path.lastIndexOf(File.separator);
        return lastSlash == -1 ? "" : path.substring(0, lastSlash);
    }
    /**
     * Returns the text after the last dot without the dot. "/a/b.tar.gz" gives "gz", and "/a.b/c"
     * gives "".
     */
    public static String getFileExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }

        int extenPosi = filePath.lastIndexOf(".");
        int filePosi = filePath.lastIndexOf(File.separator);
        if (extenPosi == -1) {
            return "";
        }
        return (filePosi >= extenPosi) ? "" : filePath.substring(extenPosi + 1);
    }

    /**
     * False when the path has no parent part, as with "photo.jpg" or "/photo.jpg". True when the
     * directory already exists; otherwise it returns the result of mkdirs.
     */
    public static boolean createParentDirs(String filePath) {
        String parentDir = getParentPath(filePath);
        if (TextUtils.isEmpty(parentDir))
            return false;
        File file = new File(parentDir);
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        return file.mkdirs();
    }
    public static boolean prepareParentDir(String filePath) {
        return createParentDirs(filePath);
    }


    public static boolean isFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;
        File file = new File(filePath);
        return (file.exists() && file.isFile());
    }

    public static boolean isDirectory2(String filePath) {

        if (TextUtils.isEmpty(filePath))
            return false;
        File file = new File(filePath);
        return (file.exists() && file.isDirectory());
    }


    /**
     * An empty path or a missing file counts as deleted (true). Child deletions are not checked: a
     * child that cannot be removed leaves the directory non-empty, and then the final delete,
     * which is the result, returns false.
     */
    public static boolean deleteRecursively(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return true;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (!file.isDirectory()) {
            return false;
        }

        for (File child : file.listFiles()) {
            if (child.isFile()) {
                child.delete();
            } else if (child.isDirectory()) {
                deleteRecursively(child.getAbsolutePath());
            }
        }
        return file.delete();
    }


    /**
     * -1 for an empty path, a missing file or a directory.
     */
    public static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return -1;
        File file = new File(filePath);
        return (file.exists() && file.isFile() ? file.length() : -1);
    }

    /**
     * Values of 0 or less print "0M". 1536 gives "1.5K", 3*1024*1024 gives "3M", and 500 gives
     * "500B".
     */
    public static CharSequence formatFileSize(long size) {
        if (size <= 0)
            return "0M";
        if (size >= 1024 * 1024) {
            return new StringBuilder(16).append(sizeFormat.format(size / (double) (1024 * 1024)))
                    .append("M");
        } else if (size >= 1024) {
            return new StringBuilder(16).append(sizeFormat.format(size / 1024.0d)).append("K");
        } else {
            return size + "B";
        }
    }

    public static String getCacheDirPath(Context context) {
        if (context == null) {
            return null;
        }
        String cachePath = null;
        // Uses the external cache when external storage is mounted or not removable. If
        // getExternalCacheDir returns null in that branch, the result is null and the internal
        // cache is not tried.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            final File extFir = context.getExternalCacheDir();
            if (extFir != null) {
                cachePath = extFir.getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    /**
     * The TF card path is used only when the card is available, has enough space and its path is
     * an existing directory. Otherwise the public directory named by AppConfig.cameraDir is used,
     * and only that path gets a trailing separator.
     */
    public static String getStorageDirectory() {
        String actureDir;
        if (TfCardHelper.getInstance().isAvailable() && TfCardHelper.getInstance().hasEnoughSpace()) {
            String tfDir = TfCardHelper.getInstance().getTfMediaPath();
            if (!TextUtils.isEmpty(tfDir) && isDirectory2(tfDir)) {
                actureDir = tfDir;
            } else {
                actureDir = Environment.getExternalStoragePublicDirectory(
                        AppConfig.cameraDir).getAbsolutePath() + File.separator;
            }
        } else {
            actureDir = Environment.getExternalStoragePublicDirectory(
                    AppConfig.cameraDir).getAbsolutePath() + File.separator;
        }
        return actureDir;
    }

    /**
     * Adds the lengths of all files below dir, recursing into subdirectories; directory entries
     * add nothing themselves.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;
        File flist[] = dir.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    /**
     * Like deleteRecursively for files, but a directory is emptied and kept, and the result is
     * true whatever the children's deletions returned.
     */
    public static boolean deleteFileOrContents(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return true;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (!file.isDirectory()) {
            return false;
        }

        for (File child : file.listFiles()) {
            if (child.isFile()) {
                child.delete();
            } else if (child.isDirectory()) {
                deleteRecursively(child.getAbsolutePath());
            }
        }
        return true;
    }


    /** ".ext" of the URL's path, or "" when the path has none. */
    public static String getUrlFileType(String urlSrc) {
        String ext = getFileExtension(Uri.parse(urlSrc).getPath());
        return TextUtils.isEmpty(ext) ? "" : "." + ext;
    }

    /**
     * The local name is dbId plus the extension of the URL path, dot included. A path without an
     * extension gives no suffix. Any existing copy is deleted first so the download does not collide with
     * it.
     */
    public static void downloadSplashImage(Context ctx, String urlSrc, String dbId, String tag) {
        File localDir = FileUtil.getDirectory(ctx, "splash_image");
        String dir = localDir.getAbsolutePath();

        String fileType = getUrlFileType(urlSrc);

        // For debug
        Logger.debug(tag, "----------download splash image id = " + dbId + "\n" +
                " imageUrl = " + urlSrc);

        // The same dbId and extension make the same file name, so a leftover copy is removed
        // before the new download is written.
        if (isFile(dir + "/" + dbId + fileType)) {
            // For debug
            Logger.debug(tag, "----------delete duplicate file exists in the folder id = " + dbId);
            deleteSplashImage(ctx, urlSrc, dbId, tag);
        }

        // The download runs asynchronously, so the file may not exist yet when this method
        // returns.
        FrescoUtil.downloadImageToFile(Uri.parse(urlSrc), dbId + fileType, dir);
    }

    public static void deleteSplashImage(Context ctx, String urlSrc, String dbId, String tag) {
        String fileType = getUrlFileType(urlSrc);
        File localDir = FileUtil.getDirectory(ctx, "splash_image");
        String dir = localDir.getAbsolutePath();
        // Must match the name built in downloadSplashImage, or the wrong file or no file is
        // removed.
        String filePath = dir + "/" + dbId + fileType;

        // For debug
        Logger.debug(tag, "---------delete splash image id = " + dbId);

        // A missing file counts as deleted, so calling this when nothing was downloaded does no
        // harm.
        deleteRecursively(filePath);
    }

    /**
     * Starts a download only when no file with the expected name exists yet, so an existing splash
     * image is kept as it is.
     */
    public static void ensureSplashImage(Context ctx, String urlSrc, String dbId, String tag) {
        String fileType = getUrlFileType(urlSrc);
        File localDir = FileUtil.getDirectory(ctx, "splash_image");
        String dir = localDir.getAbsolutePath();

        if (!isFile(dir + "/" + dbId + fileType)) {
            downloadSplashImage(ctx, urlSrc, dbId, tag);
        }
    }
}
