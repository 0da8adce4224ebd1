/*
 * Works with Fresco's image pipeline: looks up an image's encoded cache entry in the main or the
 * small-image disk cache, copies a cached file out, or fetches and decodes the image and writes
 * the bitmap to a file. The file copy goes through FileUtils.copyFile, so the copy rules there
 * apply. setAppContext must be called first, because downloadImageToFile passes that context into
 * the fetch. saveImageToFile tries the cache before starting a download.
 */
package com.syvolin.mirrorlesscamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FrescoUtil {

    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }
    public static boolean isImageCached(Uri uri) {
        if (uri == null) {
            return false;
        }

        // The key comes from a plain request for the URI with no caller context, so it matches
        // entries stored for that URI under the default key factory.
        ImageRequest imageRequest = ImageRequest.fromUri(uri);
        CacheKey cacheKey =
                DefaultCacheKeyFactory.getInstance()
                        .getEncodedCacheKey(imageRequest, null);

        // checks both disk caches of the pipeline
        return ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey) ||
                ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(cacheKey);
    }

    /**
     * Looks in the main disk cache first and then the small-image cache, and returns null when the
     * URI is null or neither cache has the entry.
     */
    public static File getCachedFile(Uri uri) {
        File cachedFile = null;
        if (uri != null) {
            ImageRequest imageRequest = ImageRequest.fromUri(uri);
            CacheKey cacheKey =
                    DefaultCacheKeyFactory.getInstance()
                            .getEncodedCacheKey(imageRequest, null);
            if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
                if (resource != null) {
                    // The cast relies on the disk cache returning file-backed resources.
                    cachedFile = ((FileBinaryResource) resource).getFile();
                }
            } else if (ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(cacheKey)) {
                BinaryResource resource = ImagePipelineFactory.getInstance().getSmallImageFileCache().getResource(cacheKey);
                if (resource != null) {
                    cachedFile = ((FileBinaryResource) resource).getFile();
                }
            }
        }
        return cachedFile;
    }

    /**
     * Returns true only when a cached file is found and copied.
     */
    public static boolean copyCachedImage(Uri uri, String newFileName, String newDir) {
        boolean copySuccess = false;
        if (isImageCached(uri)) {
            File cachedFile = getCachedFile(uri);
            if (cachedFile != null) {
                copySuccess = FileUtils.copyFile(cachedFile.getAbsolutePath(), newDir + File.separator + newFileName);
            }
        }
        return copySuccess;
    }

    /**
     * Falls back to a download only when no cached file is found. A failed copy of a found file is
     * neither reported nor retried.
     */
    public static void saveImageToFile(Uri uri, String newFileName, String newDir) {
        if (isImageCached(uri)) {
            File cachedFile = getCachedFile(uri);
            if (cachedFile != null) {
                FileUtils.copyFile(cachedFile.getAbsolutePath(), newDir + File.separator + newFileName);
            } else {
                downloadImageToFile(uri, newFileName, newDir);
            }
        } else {
            downloadImageToFile(uri, newFileName, newDir);
        }
    }

    /**
     * Fetches and decodes the image, then writes the bitmap to newDir/newFileName. The callback
     * runs on whichever thread delivers the result, so the file appears some time after this call
     * returns.
     */
    public static void downloadImageToFile(Uri uri, final String newFileName, final String newDir) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true).build();
        DataSource dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, appContext);
        BaseBitmapDataSubscriber subscriber = new BaseBitmapDataSubscriber() {

            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (bitmap == null) {
                    Log.e("FrescoUtil", "保存图片失败啦,无法下载图片");
                    return;
                }
                File dir = new File(newDir);
                if (!dir.exists()) {
                    // mkdir creates only the last directory level, so newDir's parent must already
                    // exist.
                    dir.mkdir();
                }
                File file = new File(dir, newFileName);
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(file);
                    assert bitmap != null;
                    // Only names ending in "jpg", in any case, are saved as JPEG; every other
                    // name, including ".jpeg", is saved as PNG. PNG ignores the quality of 100.
                    bitmap.compress(newFileName.toLowerCase().endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                            100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // A partly written file is removed after a write failure.
                    file.delete();
                }
            }

            // Fetch failures are ignored, so no file is written and the caller is not told.
            @Override
            public void onFailureImpl(DataSource dataSource) {
            }
        };
        dataSource.subscribe(subscriber, CallerThreadExecutor.getInstance());
    }

    /**
     * Clears both Fresco's memory and disk caches, so isImageCached returns false for every URI
     * until images are fetched again.
     */
    public static void clearImageCache() {
        Fresco.getImagePipeline().clearCaches();
    }


    /**
     * Turns an EXIF orientation into a forced rotation. Values other than 90, 180 and 270,
     * including flips, force a rotation of 0 degrees, which leaves the image as decoded.
     */
    public static RotationOptions getRotationOptions(int orientation) {
        RotationOptions ro;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                ro = RotationOptions.forceRotation(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                ro = RotationOptions.forceRotation(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                ro = RotationOptions.forceRotation(270);
                break;
            default:
                ro = RotationOptions.forceRotation(0);
        }
        return ro;
    }
}
