package com.pd.util;

import android.content.Context;

import com.syvolin.mirrorlesscamera.util.FileUtils;

import java.io.File;

/**
 * Folders of the photo editor and of the splash images. The folder getters make the folder when
 * it is missing; getDiskCacheDir(ctx, name) only names a path under the cache folder, which may be
 * a folder or a file.
 */
public class FileUtil {

    /** A folder under the app's files folder on external storage, else under the internal one. */
    public static File getDirectory(Context ctx, String name) {
        File dir = ctx.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(ctx.getFilesDir(), name);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The app's cache folder: the external one when storage allows, else the internal one. */
    public static File getDiskCacheDir(Context ctx) {
        String cachePath = FileUtils.getCacheDirPath(ctx);
        return cachePath != null ? new File(cachePath) : ctx.getCacheDir();
    }

    /** A path under the cache folder; nothing is made. */
    public static File getDiskCacheDir(Context ctx, String name) {
        return new File(getDiskCacheDir(ctx), name);
    }

    /** Downloaded sticker images. */
    public static File getEditStickerDir(Context ctx) {
        return getDirectory(ctx, "edit_sticker");
    }

    /** Sticker preview images (also copied from the offline assets). */
    public static File getEditStickerPreviewDir(Context ctx) {
        return getDirectory(ctx, "edit_sticker_preview");
    }

    /** Temporary pictures handed on to sharing. */
    public static File getPicEidtShareCache(Context ctx) {
        File dir = getDiskCacheDir(ctx, "pic_edit_share");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
