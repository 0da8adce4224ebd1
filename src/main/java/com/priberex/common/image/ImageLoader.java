package com.priberex.common.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.b.j;
import com.bumptech.glide.f.f;
import com.bumptech.glide.g_2;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.concurrent.ExecutionException;

public class ImageLoader {

    private static String filePrefix = "file://";

    /**
     * Same as the full overload, with no callback.
     */
    public static void load(final Context context, String url, final ImageView target, int placeHolder,
                            LoadOptions options) {
        load(context, url, target, placeHolder, null, options);
    }

    /**
     * Loads url into target, using placeHolder for both placeholder calls. callback may be null.
     * options may be null, which is handled like options with animate off.
     */
    public static void load(final Context context, String url, final ImageView target, int placeHolder,
                            final ImageLoadCallback callback, LoadOptions options) {
        // A finishing Activity gets no request at all, so neither callback method runs.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        c_2 bitmapRequestBuilder = g_2.b(context).a(url)
                .a(placeHolder)
                .b(placeHolder)
                .d()
                .a(new f<String, com.bumptech.glide.load.resource.a.b>() {
                    // Only tells the callback, if any, and returns false.
                    @Override
                    public boolean a(Exception e, String model, j<com.bumptech.glide.load.resource.a.b> target, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return false;
                    }

                    @Override
                    public boolean a(com.bumptech.glide.load.resource.a.b resource, String model, j<com.bumptech.glide.load.resource.a.b> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        return false;
                    }
                });

        // Options are applied after the base chain, so their settings come later than the defaults
        // above.
        if (options != null) {
            if (options.skipDiskCache) {
                // Only this call keeps the returned builder; the others below use the same builder
                // and drop the result.
                bitmapRequestBuilder = bitmapRequestBuilder.a(true).a(DiskCacheStrategy.NONE);
            }
            // Size is applied only when both sides are positive; the default 0 leaves it unset.
            if (options.width > 0 && options.height > 0) {
                bitmapRequestBuilder.a(options.width, options.height);
            }
            // animate defaults to false, so a fresh obtain() takes this branch, like the null case
            // below.
            if (!options.animate) {
                bitmapRequestBuilder.d();
            }
            if (options.asBitmap) {
                bitmapRequestBuilder.a();
            }
        } else {
            bitmapRequestBuilder.d();
        }
        bitmapRequestBuilder.a(target);
    }

    /**
     * Same as the full loadSource overload, with no callback.
     */
    public static void loadSource(final Context context, String url, final ImageView target, int placeHolder,
                                  LoadOptions options) {
        loadSource(context, url, target, placeHolder, null, options);
    }

    /**
     * Like load, but the base chain sets DiskCacheStrategy.SOURCE instead of calling d().
     */
    public static void loadSource(final Context context, String url, final ImageView target, int placeHolder,
                                  final ImageLoadCallback callback, LoadOptions options) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        c_2 bitmapRequestBuilder = g_2.b(context).a(url)
                .a(placeHolder)
                .b(placeHolder)
                .a(DiskCacheStrategy.SOURCE)
                .a(new f<String, com.bumptech.glide.load.resource.a.b>() {
                    @Override
                    public boolean a(Exception e, String model, j<com.bumptech.glide.load.resource.a.b> target, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return false;
                    }

                    @Override
                    public boolean a(com.bumptech.glide.load.resource.a.b resource, String model, j<com.bumptech.glide.load.resource.a.b> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        return false;
                    }
                });

        if (options != null) {
            // Runs after the SOURCE strategy is set, so skipDiskCache replaces it with NONE.
            if (options.skipDiskCache) {
                bitmapRequestBuilder = bitmapRequestBuilder.a(true).a(DiskCacheStrategy.NONE);
            }
            if (options.width > 0 && options.height > 0) {
                bitmapRequestBuilder.a(options.width, options.height);
            }
            if (!options.animate) {
                bitmapRequestBuilder.d();
            }
            if (options.asBitmap) {
                bitmapRequestBuilder.a();
            }
        } else {
            bitmapRequestBuilder.d();
        }
        bitmapRequestBuilder.a(target);
    }

    /**
     * local file
     */
    public static void loadFile(Context context, String url, ImageView target, int placeHolder, LoadOptions options) {
        load(context, filePrefix + url, target, placeHolder, options);
    }

    /**
     * Blocks the calling thread until get() returns. Returns null if interrupted or if the load
     * fails; the error is only printed.
     */
    public static Bitmap loadBitmap(Context context, String url) {
        Bitmap bitmap = null;
        try {
            bitmap = (Bitmap) g_2.b(context).a(url)
                    .j()
                    .c(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Built only through obtain(); each call returns a new instance, and the setter returns it for
     * chaining.
     */
    public static class LoadOptions {

        private boolean skipDiskCache;

        private boolean animate = false;

        private boolean asBitmap;

        private int width = 0;

        private int height = 0;

        private LoadOptions() {
        }

        public static LoadOptions obtain() {
            return new LoadOptions();
        }

        public LoadOptions setAsBitmap(boolean asBitmap) {
            this.asBitmap = asBitmap;
            return this;
        }

    }

    public interface ImageLoadCallback {

        void onSuccess();

        void onFailure();

    }
}
