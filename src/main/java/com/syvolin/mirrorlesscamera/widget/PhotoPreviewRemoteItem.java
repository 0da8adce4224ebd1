/*
 * Shows a preview page for an image fetched from a URL, in a zoomable PhotoDraweeView loaded
 * through Fresco. loadImage shows a spinner, raises a touch-catching overlay above the photo and
 * disables the photo view until the final image arrives. The controller listener then passes the
 * image size to the view, enables it and removes the overlay. Taps on either the overlay or the
 * loaded photo reach the same TapListener, so the page responds to taps while loading too.
 * Outcomes go to the SelectionListener: onImageLoaded on success, onSelectionEnd on failure or an
 * empty result. The video icon here only shows a warning toast.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.SelectionListener;
import com.syvolin.mirrorlesscamera.widget.photodraweeview.PhotoDraweeView;
import com.syvolin.mirrorlesscamera.widget.photodraweeview.OnViewTapListener;

public class PhotoPreviewRemoteItem extends FrameLayout{
    /**
     * Used for the warning string in the video icon's toast.
     */
    private Context context;
    private PhotoDraweeView photoView;
    private View touchView;
    private TapListener itemClickListener;
    private SelectionListener imageLoadListener;
    private ProgressBar loadingBar;
    private boolean isVideo;
    private String videoUrl;
    private View videoIcon;

    public void setOnItemClickListener(TapListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public PhotoPreviewRemoteItem(Context context) {
        super(context);
        inflateLayout(context);
        bindViews();
    }

    public PhotoPreviewRemoteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        bindViews();
    }

    public PhotoPreviewRemoteItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
        bindViews();
    }

    private void inflateLayout(Context context) {
        this.context = context;
        inflate(context, R.layout.item_photo_preview, this);
    }

    private void bindViews() {
        photoView = (PhotoDraweeView) findViewById(R.id.pdv);
        touchView = findViewById(R.id.touch_view);
        // The overlay takes taps while the photo view is disabled during loading.
        touchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    itemClickListener.onClick();
                }
            }
        });
        loadingBar = (ProgressBar) findViewById(R.id.loading_pb);
        videoIcon = findViewById(R.id.video_iv);
        videoIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(videoUrl)){
                    return;
                }
                // A video cannot be played from this page, so a tap with a URL set only shows the
                // warning.
                Toast.makeText(getContext(),context.getString(R.string.preview_type_warning), Toast.LENGTH_SHORT).show();
            }
        });

        // Handles taps once the image has loaded and the overlay is gone.
        photoView.setOnViewTapListener(new OnViewTapListener(){
            @Override
            public void onViewTap(View view, float x, float y) {
                if (null != itemClickListener) {
                    itemClickListener.onClick();
                }
            }
        });
    }

    public void loadImage(String thumbnailUrl, String url, int type) {
        // These four steps must run before the new request starts: the spinner shows, the overlay
        // is raised above the photo so it receives touches, and the photo view stops taking
        // gestures.
        loadingBar.setVisibility(VISIBLE);
        touchView.setVisibility(VISIBLE);
        touchView.bringToFront();
        photoView.setEnabled(false);
        // Allows zooming up to 11 times.
        photoView.setMaximumScale(11);
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        // If the request fails, the image already on screen is kept instead of being cleared.
        builder.setRetainImageOnFailure(true);
        builder.setImageRequest(ImageRequest.fromUri(url));
        // Passing the old controller lets Fresco reuse it for the new request.
        builder.setOldController(photoView.getController());
        builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                     @Override
                     public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                         super.onFinalImageSet(id, imageInfo, animatable);
                         // A null result hides the spinner and reports the end of loading, but
                         // returns before enabling the photo view, so the overlay stays up and
                         // keeps taking taps.
                         if(imageInfo == null){
                             loadingBar.setVisibility(GONE);
                             if(imageLoadListener != null){
                                 imageLoadListener.onSelectionEnd();
                             }
                             return;
                         }else {
                             if(imageLoadListener != null){
                                 // Success is reported before the view is sized and enabled.
                                 imageLoadListener.onImageLoaded();
                             }
                         }
                         // The decoded width and height go to photoView.update before the view is
                         // enabled.
                         photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                         photoView.setEnabled(true);
                         loadingBar.setVisibility(GONE);
                         // Removing the overlay lets gestures reach the photo view.
                         touchView.setVisibility(GONE);
                     }

                     @Override
                     public void onFailure(String id, Throwable throwable) {
                         // On failure the spinner goes and a toast appears, while the overlay
                         // stays up and the photo view stays disabled.
                         super.onFailure(id, throwable);
                         if(imageLoadListener != null){
                             imageLoadListener.onSelectionEnd();
                         }
                         loadingBar.setVisibility(GONE);
                         ToastUtil.showShort(R.string.album_load_photo_fail);
                     }
        });
        // Setting the controller starts the request; the callbacks above run when it finishes.
        photoView.setController(builder.build());
    }

    public void setVideo(boolean isVideo){
        this.isVideo = isVideo;
        videoIcon.setVisibility(isVideo ? VISIBLE : GONE);
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    /**
     * May be left null; the load callbacks then skip reporting.
     */
    public void setImageLoadListener(SelectionListener listener){
        this.imageLoadListener = listener;
    }
}
