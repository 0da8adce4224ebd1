/*
 * Static helpers that start Glide loads into ImageViews, or fetch Bitmaps by blocking. Camera
 * loads wrap the URL in GlideCameraUrl and need the loader that initGlide registers, so initGlide
 * must run first. Other loads hand Glide a string URL, a file path or a MediaStore URI. An
 * optional YiImageConfig, built by chaining setters, adjusts caching, fixed size, animation and
 * cropping. Most view loads are skipped when the context is an Activity that is finishing.
 */
package com.priberex.common.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class YiImageLoader {

    private static String SCHEME_FILE_PREF = "file://";

    public static void initGlide(Context context) {
        // Maps GlideCameraUrl models to InputStream data through CameraFactory, so Glide can fetch
        // camera URLs.
        Glide.get(context).register(GlideCameraUrl.class, InputStream.class, new CameraFactory());
    }

    public static void loadCameraImage(Context context, String url, ImageView imageView,
                                       int defaultRes) {
        loadCameraImage(context, url, imageView, defaultRes, null);
    }

    public static void loadCameraImage(Context context, String url, ImageView imageView,
                                       int defaultRes, YiImageConfig config) {
        // Non-Activity contexts always load. An Activity context loads only while it is not
        // finishing.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            DrawableRequestBuilder builder = Glide.with(context)
                    .load(new GlideCameraUrl(url))
                    .placeholder(defaultRes)
                    .error(defaultRes);
            // needAnim defaults to false. So animation stays off unless a config calls
            // setAnim(true).
            if (config == null) {
                builder.dontAnimate();
            } else {
                if (config.noCache) {
                    // Skipping both memory and disk cache makes every load fetch the image again.
                    builder = builder.skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                }
                // Resizing applies only when both sides are positive. For example, setResize(200,
                // 0) leaves the size to the view.
                if (config.width > 0 && config.height > 0) {
                    builder.override(config.width, config.height);
                }
                if (!config.needAnim) {
                    builder.dontAnimate();
                }
                if (config.centerCrop) {
                    builder.centerCrop();
                }
            }
            builder.into(imageView);
        }
    }

    public static void loadYiImage(Context context, String url, ImageView imageView,
                                       int defaultRes) {
        loadYiImage(context, url, imageView, defaultRes, null,  null);
    }

    public static void loadYiImage(Context context, String url, ImageView imageView,
                                       int defaultRes, LoadCallback callback) {
        loadYiImage(context, url, imageView, defaultRes, callback, null);
    }

    public static void loadYiImage(Context context, String url, ImageView imageView,
                                   int defaultRes, YiImageConfig config) {
        loadYiImage(context, url, imageView, defaultRes, null, config);
    }

    /**
     * The callback and config are both optional; either may be null.
     */
    public static void loadYiImage(final Context context, final String url, ImageView imageView,
                                   int defaultRes, final LoadCallback callback, YiImageConfig config) {
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            DrawableRequestBuilder builder = Glide.with(context)
                    .load(url)
                    .placeholder(defaultRes)
                    .error(defaultRes)
                    .dontAnimate() //关闭动画
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            if (callback != null){ callback.onError();}
                            // Returning false lets Glide still show the error drawable. The
                            // callback is only notified.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (callback != null){ callback.onSuccess();}
                            // Returning false lets Glide still set the image on the view itself.
                            return false;
                        }
                    });
            if (config != null) {
                if (config.noCache) {
                    // The reassignment keeps the chain on the builder returned by these calls.
                    builder = builder.skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                }
                if (config.width > 0 && config.height > 0) {
                    builder.override(config.width, config.height);
                }
                if (!config.needAnim) {
                    builder.dontAnimate();
                }
                if (config.centerCrop) {
                    builder.centerCrop();
                }
            } else {
                builder.dontAnimate();
            }
            builder.into(imageView);
        }
    }

    public static void loadFileImage(Context context, String file, ImageView imageView, int defaultRes){
        loadFileImage(context, file, imageView, defaultRes, null);
    }

    public static void loadFileImage(Context context, String file, ImageView imageView, int defaultRes, YiImageConfig yiImageSize){
        // The path gets the file scheme prefix and then follows the same path as a URL load, with
        // no callback.
        loadYiImage(context, SCHEME_FILE_PREF+file, imageView, defaultRes, yiImageSize);
    }

    /**
     * Loads a content URI through Glide's MediaStore path, with no placeholder, error image or
     * finishing check.
     */
    public static void loadMediaStore(Context context, String uri, ImageView imageView) {
        Glide.with(context)
                .loadFromMediaStore(Uri.parse(uri))
                .into(imageView);
    }

    /**
     * get() blocks until the image is decoded at its original size, so this cannot run on the main
     * thread. It returns null if the wait is interrupted or the load fails.
     */
    public static Bitmap syncLoadCameraBitmap(Context context, String url){
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Blocks like syncLoadCameraBitmap and also returns null on interruption or failure.
     */
    public static Bitmap syncLoadYiBitmap(Context context, String url){
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Decodes to a Bitmap preferring ARGB_8888, four bytes per pixel, instead of Glide's default
     * lower-depth format. It skips the finishing-Activity check.
     */
    public static void loadYiImageByARGB8888(Context context, String url, ImageView imageView,
                                         int defaultRes) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(defaultRes)
                .error(defaultRes)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .dontAnimate() //关闭动画
                .into(imageView);
    }

    /**
     * Obtained only through instance(). Each setter returns this, for example
     * instance().setResize(100, 100).setCenterCrop(true). Unset fields mean caching on, no
     * animation, no resize and no crop.
     */
    public static class YiImageConfig {
        private boolean noCache;
        private boolean needAnim = false;
        private int width;
        private int height;
        private boolean centerCrop;
        private YiImageConfig(){
        }

        public static YiImageConfig instance(){
            return new YiImageConfig();
        }

        public YiImageConfig setCenterCrop(boolean centerCrop) {
            this.centerCrop = centerCrop;

            return this;
        }

        public YiImageConfig setNoCache(boolean noCache) {
            this.noCache = noCache;

            return this;
        }

        /**
         * Both values must be above zero for the loaders to apply them.
         */
        public YiImageConfig setResize(int width, int height) {
            this.width = width;
            this.height = height;

            return this;
        }

        public YiImageConfig setAnim(boolean needAnim) {
            this.needAnim = needAnim;

            return this;
        }
    }


    /**
     * At most one of these methods runs per load. Neither one receives the image or the error
     * detail.
     */
    public interface LoadCallback {
        void onError();

        void onSuccess();
    }
}
