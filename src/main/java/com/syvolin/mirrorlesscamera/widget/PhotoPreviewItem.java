/*
 * Shows one photo or video entry. A thumbnail from planUrl, with rotation options built from the
 * given rotation, loads under a spinner while a zoomable view loads the full file; the zoomable
 * view takes over once its final image arrives. Until then an overlay sits on top, so taps still
 * reach the item listener, and afterwards the zoomable view's tap listener forwards them. For
 * videos a play control is shown, and clicking it hands the stored URL to an external player.
 * Callers set the video flag and URL, then call setImageUrl.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.FrescoUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.widget.photodraweeview.OnViewTapListener;
import com.syvolin.mirrorlesscamera.widget.photodraweeview.PhotoDraweeView;

public class PhotoPreviewItem extends FrameLayout {

    private PhotoDraweeView touchImageView;

    private OnItemClickListener onItemClickListener;

    /**
     * Play control from the layout; shown only after setVideo(true), and a click does nothing
     * while videoUrl is null or empty.
     */
    private View view;

    private boolean isVideo;
    private String videoUrl;

    private SimpleDraweeView mThumbIV;
    /**
     * Click-catching overlay; it is hidden only after the full image loads, so until then taps on
     * the item go through it rather than the zoomable view.
     */
    private View mTouchView;
    private ProgressBar mLoading;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Kept from the constructor for the play control's startActivity call.
     */
    private Context context;

    public PhotoPreviewItem(Context context) {
        super(context);
        // initLayout must run before initUI, because the lookups in initUI need the inflated
        // children.
        initLayout(context);
        initUI();
    }

    public PhotoPreviewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
        initUI();
    }

    public PhotoPreviewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
        initUI();
    }

    private void initLayout(Context context) {
        this.context = context;
        inflate(context, R.layout.item_photo_preview, this);
    }

    private void initUI() {
        touchImageView = (PhotoDraweeView) findViewById(R.id.pdv);
        mThumbIV = (SimpleDraweeView) findViewById(R.id.thumb_iv);
        mTouchView = findViewById(R.id.touch_view);
        mTouchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onItemClickListener) {
                    onItemClickListener.onClick();
                }
            }
        });
        mLoading = (ProgressBar) findViewById(R.id.loading_pb);
        view = findViewById(R.id.video_iv);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(videoUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The fixed MIME type makes the system pick an app that handles mp4 video; the
                    // URL is parsed as given.
                    intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
                    context.startActivity(intent);
                }

            }
        });
        touchImageView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (null != onItemClickListener) {
                    onItemClickListener.onClick();
                }
            }
        });

    }

    /**
     * The rotation applies only to the thumbnail request; fileUrl is loaded into the zoomable view
     * without rotation options, and new controllers replace whatever each view showed before.
     */
    public void setImageUrl(final String planUrl, final String fileUrl, int rotation) {
        mLoading.setVisibility(View.VISIBLE);
        mTouchView.bringToFront();

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(planUrl))
                .setRotationOptions(FrescoUtil.getRotationOptions(rotation))
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .build();
        mThumbIV.setController(controller);

        // Stays disabled until onFinalImageSet receives real image info and enables it.
        touchImageView.setEnabled(false);
        touchImageView.setMaximumScale(11);
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        // On failure Fresco keeps the image the view last showed instead of clearing it.
        builder.setRetainImageOnFailure(true);
        builder.setImageRequest(ImageRequest.fromUri(fileUrl));
        builder.setOldController(touchImageView.getController());
        builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                // With no image info the spinner goes away, but the view stays disabled and the
                // thumbnail and overlay remain visible.
                if (imageInfo == null) {
                    mLoading.setVisibility(View.GONE);
                    return;
                }
                touchImageView.update(imageInfo.getWidth(), imageInfo.getHeight());
                touchImageView.setEnabled(true);
                mLoading.setVisibility(View.GONE);
                mThumbIV.setVisibility(GONE);
                mTouchView.setVisibility(GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                mLoading.setVisibility(View.GONE);
                ToastUtil.showShort(R.string.album_load_photo_fail);
            }
        });
        touchImageView.setController(builder.build());
    }

    public void setVideo(boolean video) {
        isVideo = video;
        // Only toggles the play control; the URL it opens must be set separately through
        // setVideoUrl.
        view.setVisibility(isVideo ? VISIBLE : GONE);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public PhotoDraweeView getPhotoDraweeView() {
        return touchImageView;
    }

    public interface OnItemClickListener {

        public void onClick();
    }
}
