/*
 * Wraps Glide in static calls that load a URL into an ImageView, using the placeholder for both
 * loading and error states. load and loadSource skip finishing Activities and build the same
 * listener, which forwards results to an optional ImageLoadCallback. They then apply LoadOptions
 * before starting the request with into. loadSource also caches the original downloaded data on
 * disk. loadFile turns a local path into a file URI and delegates to load. loadBitmap fetches a
 * bitmap synchronously.
 */
package com.priberex.common.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.concurrent.ExecutionException;

public class ImageLoader {

    private static String filePrefix = "file://";

    public static void load(final Context context, String url, final ImageView target, int placeHolder,
                            LoadOptions options) {
        load(context, url, target, placeHolder, null, options);
    }

    public static void load(final Context context, String url, final ImageView target, int placeHolder,
                            final ImageLoadCallback callback, LoadOptions options) {
        // No request is started for an Activity that is already finishing, and the callback is not
        // invoked in that case.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        DrawableRequestBuilder bitmapRequestBuilder = Glide.with(context).load(url)
                .placeholder(placeHolder)
                .error(placeHolder)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        // Returning false leaves the event unhandled, so Glide still applies the
                        // error drawable or the loaded image to the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        return false;
                    }
                });

        if (options != null) {
            if (options.skipDiskCache) {
                // Despite the option's name, both the memory cache and the disk cache are
                // bypassed.
                bitmapRequestBuilder = bitmapRequestBuilder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            // A size is forced only when both dimensions are positive; for example, width 200 with
            // height 0 is ignored.
            if (options.width > 0 && options.height > 0) {
                bitmapRequestBuilder.override(options.width, options.height);
            }
            if (!options.animate) {
                bitmapRequestBuilder.dontAnimate();
            }
            // asBitmap only turns off animation here; the request still decodes to a
            // GlideDrawable.
            if (options.asBitmap) {
                bitmapRequestBuilder.dontAnimate();
            }
        } else {
            bitmapRequestBuilder.dontAnimate();
        }
        // This starts the load and binds it to the view, and Glide replaces any earlier request on
        // that view.
        bitmapRequestBuilder.into(target);
    }

    public static void loadSource(final Context context, String url, final ImageView target, int placeHolder,
                                  LoadOptions options) {
        loadSource(context, url, target, placeHolder, null, options);
    }

    public static void loadSource(final Context context, String url, final ImageView target, int placeHolder,
                                  final ImageLoadCallback callback, LoadOptions options) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        DrawableRequestBuilder bitmapRequestBuilder = Glide.with(context).load(url)
                .placeholder(placeHolder)
                .error(placeHolder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        return false;
                    }
                });

        if (options != null) {
            if (options.skipDiskCache) {
                // This replaces the SOURCE strategy set above, so no caching applies for this
                // request.
                bitmapRequestBuilder = bitmapRequestBuilder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            if (options.width > 0 && options.height > 0) {
                bitmapRequestBuilder.override(options.width, options.height);
            }
            // animate starts false and LoadOptions has no setter for it, so any options object
            // reaching here turns animation off.
            if (!options.animate) {
                bitmapRequestBuilder.dontAnimate();
            }
            if (options.asBitmap) {
                bitmapRequestBuilder.dontAnimate();
            }
        } else {
            bitmapRequestBuilder.dontAnimate();
        }
        bitmapRequestBuilder.into(target);
    }

    /**
     * local file
     */
    public static void loadFile(Context context, String url, ImageView target, int placeHolder, LoadOptions options) {
        // Here url is a filesystem path, not a URL; the prefix makes it a file URI before it
        // reaches load.
        load(context, filePrefix + url, target, placeHolder, options);
    }

    /**
     * Blocks the calling thread until Glide finishes. Integer.MIN_VALUE for both sides is Glide's
     * original-size value, so no downscaling is requested. Returns null if the wait is interrupted
     * or the load fails.
     */
    public static Bitmap loadBitmap(Context context, String url) {
        Bitmap bitmap = null;
        try {
            bitmap = (Bitmap) Glide.with(context).load(url)
                    .asBitmap()
                    .into(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Instances come only from obtain because the constructor is private. Fields are read directly
     * by ImageLoader, and from outside only asBitmap has a setter.
     */
    public static class LoadOptions {

        private boolean skipDiskCache;

        private boolean animate = false;

        private boolean asBitmap;

        private int width = 0;

        private int height = 0;

        private LoadOptions() {
        }

        /**
         * Each call returns a new instance with default values; options objects are not pooled or
         * shared.
         */
        public static LoadOptions obtain() {
            return new LoadOptions();
        }

        /**
         * Returns this so calls can be chained after obtain.
         */
        public LoadOptions setAsBitmap(boolean asBitmap) {
            this.asBitmap = asBitmap;
            return this;
        }

    }

    /**
     * This is called from Glide's request listener: onSuccess when a resource is ready, onFailure
     * when loading throws.
     */
    public interface ImageLoadCallback {

        void onSuccess();

        void onFailure();

    }
}
