/*
 * One cell of an album grid. It shows a Fresco-loaded thumbnail for an AlbumFile, with a checkbox,
 * a selection mask, a lock icon and a file-type badge. The owner drives it through setters:
 * setPosition must come before setAlbumFile, which copies the position into the file, and
 * setAlbumFile must come before setItemSelected, which reads the file to draw the badges. Entering
 * selection mode shrinks the inner child to 95% and shows the checkbox; leaving it animates back
 * to full size. A failed local thumbnail falls back to a size-limited load of the preview URL.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.FrescoUtil;
import com.syvolin.util.Logger;

public class AlbumItem extends FrameLayout {
    public TextView downloadText;
    private Context context;
    private View maskView;
    private CheckBox checkBox;
    private SimpleDraweeView thumbnailView;
    private ImageView lockIcon;
    private AlbumFile albumFile;
    /**
     * Grid index supplied by the owner; setAlbumFile copies it into albumFile.
     */
    private int position;
    /**
     * Current selection mode. updateTypeIcon reads it to pick the small badge variants, and
     * setSelectedMode compares against it to tell entering the mode from staying in it.
     */
    private boolean selectedMode;
    private View childView;
    /**
     * When true, entering selection mode animates the shrink instead of snapping to it.
     */
    private boolean needAnim;
    private ImageView typeIcon;

    public AlbumItem(Context context) {
        super(context);
        initContext(context);
        bindViews();
    }

    public AlbumItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
        bindViews();
    }

    public AlbumItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initContext(context);
        bindViews();
    }

    private void initContext(Context context) {
        this.context = context;
        inflate(context, R.layout.album_item_view, this);
    }

    private void bindViews() {
        maskView = findViewById(R.id.mask);
        checkBox = (CheckBox) findViewById(R.id.check_cb);
        downloadText = (TextView) findViewById(R.id.download_tv);
        thumbnailView = (SimpleDraweeView) findViewById(R.id.sdv_iv);
        lockIcon = (ImageView) findViewById(R.id.lock_iv);
        childView = findViewById(R.id.child);
        typeIcon = (ImageView) findViewById(R.id.type_icon_iv);
    }

    public void setSelectedMode(boolean selectedMode) {
        if (selectedMode) {
            // Skips the work when the child is already at 0.95 on both axes. It animates only on a
            // real transition (needAnim set and the previous mode off); otherwise it snaps.
            if (ViewCompat.getScaleX(childView) != 0.95f || ViewCompat.getScaleY(childView) != 0.95f) {
                if (needAnim && !this.selectedMode) {
                    animateScale(childView, 0.95f);
                } else {
                    setScale(childView, 0.95f);
                }
            }
        } else {
            if (ViewCompat.getScaleX(childView) != 1f || ViewCompat.getScaleY(childView) != 1f) {
                // Leaving selection mode always animates when the scale is not already 1, whatever
                // needAnim is.
                animateScale(childView, 1f);
            }
        }
        // Stored after the scale decision, because the check above compares against the previous
        // mode.
        this.selectedMode = selectedMode;
        checkBox.setVisibility(selectedMode ? VISIBLE : GONE);
    }

    public void setItemSelected(boolean selected) {
        checkBox.setChecked(selected);
        // The mask follows the checkbox's resulting state. The badges are then redrawn, which
        // requires albumFile to be set.
        maskView.setVisibility(checkBox.isChecked() ? VISIBLE : GONE);
        updateTypeIcon();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDownload(boolean downloaded) {
        downloadText.setVisibility(downloaded ? VISIBLE : GONE);
    }

    public void setAlbumFile(AlbumFile albumFile) {
        // Writes the position into the given file, so it holds whatever setPosition last stored.
        albumFile.position = position;
        this.albumFile = albumFile;
        // A null or empty thumbnail string uses the placeholder drawable instead of a URI.
        if (!TextUtils.isEmpty(this.albumFile.thumbnail)) {
            setThumbnail(Uri.parse(this.albumFile.thumbnail));
        } else {
            setThumbnail(R.drawable.album_place_holder);
        }
    }

    public AlbumFile getAlbumFile() {
        return albumFile;
    }

    private void setThumbnail(final Uri uri) {
        // Rotation comes from the EXIF orientation and defaults to 0 when the file has no
        // exifInterface; all three loaders use this rule.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setRotationOptions(FrescoUtil.getRotationOptions(albumFile.exifInterface == null ? 0 : albumFile.exifInterface.orientation)).build();
        loadImage(imageRequest, new BaseControllerListener() {
            @Override
            public void onFailure(String s, Throwable throwable) {
                super.onFailure(s, throwable);
                // Local file thumbnail failed: fall back to the preview URL
                if (uri.toString().startsWith("f")) {
                    // Only a URI whose text starts with "f", such as a file: URI, falls back;
                    // other schemes stay failed. The fallback ignores its own failure, so there is
                    // at most one retry.
                    setThumbnail2(Uri.parse(albumFile.previewUrl));
                }
            }
        });
    }

    private void setThumbnail(int resId) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(resId)
                .setRotationOptions(FrescoUtil.getRotationOptions(albumFile.exifInterface == null ? 0 : albumFile.exifInterface.orientation)).build();
        loadImage(imageRequest, new BaseControllerListener() {
            @Override
            public void onFailure(String s, Throwable throwable) {
                super.onFailure(s, throwable);
                Logger.error("AlbumItem", "thumbnail image res id is invalid");
            }
        });
    }

    private void loadImage(ImageRequest imageRequest, BaseControllerListener controllerListener) {
        // Passing the current controller as the old one lets Fresco reuse it for the new request.
        // The casts bring each builder call back to PipelineDraweeControllerBuilder so the chain
        // can continue.
        AbstractDraweeController draweeController = ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder)
                Fresco.newDraweeControllerBuilder()
                        .setOldController(thumbnailView.getController())).setImageRequest(imageRequest))
                .setControllerListener(controllerListener)).build();
        thumbnailView.setController(draweeController);
    }

    private void setThumbnail2(Uri uri) {
        // Both sides are 86 dp converted to pixels, so ResizeOptions has the pipeline downsample
        // the preview toward that size when decoding.
        int w = DisplayUtil.dpToPx(86f);
        int h = DisplayUtil.dpToPx(86f);
        loadThumbnailSized(uri, w, h);
    }

    private void loadThumbnailSized(Uri uri, int w, int h) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(w, h))
                .setRotationOptions(FrescoUtil.getRotationOptions(albumFile.exifInterface == null ? 0 : albumFile.exifInterface.orientation)).build();
        AbstractDraweeController draweeController = ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder)
                Fresco.newDraweeControllerBuilder()
                        .setOldController(thumbnailView.getController())).setImageRequest(imageRequest))
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onFailure(String s, Throwable throwable) {
                        super.onFailure(s, throwable);
                    }
                })).build();
        thumbnailView.setController(draweeController);
    }

    private void updateTypeIcon() {
        // The lock badge follows albumFile.isProtected, whatever the file type.
        lockIcon.setVisibility(albumFile.isProtected ? VISIBLE : GONE);
        // Made visible first so that each case only sets the image. Only normal images hide it,
        // and a type not listed keeps whatever image it had before.
        typeIcon.setVisibility(VISIBLE);
        switch (albumFile.fileType) {
            case TYPE_NORMAL_IMG:
                typeIcon.setVisibility(GONE);
                break;
            case TYPE_RAW_IMG:
                // Selection mode uses the smaller drawable for each type.
                if (selectedMode) {
                    typeIcon.setImageResource(R.drawable.photo_raw_small_normal);
                } else {
                    typeIcon.setImageResource(R.drawable.photo_raw_normal);
                }
                break;
            case TYPE_RAW_N_JPG:
                if (selectedMode) {
                    typeIcon.setImageResource(R.drawable.photo_rawjpg_small_normal);
                } else {
                    typeIcon.setImageResource(R.drawable.photo_rawjpg_normal);
                }
                break;
            case TYPE_VIDEO:
                if (selectedMode) {
                    typeIcon.setImageResource(R.drawable.photo_video_small_normal);
                } else {
                    typeIcon.setImageResource(R.drawable.photo_video_normal);
                }
                break;
            case TYPE_BURST_SHOOT:
                if (selectedMode) {
                    typeIcon.setImageResource(R.drawable.photo_continuous_small_normal);
                } else {
                    typeIcon.setImageResource(R.drawable.photo_continuous_normal);
                }
                break;
            case TYPE_DELAY_SHOOT:
                if (selectedMode) {
                    typeIcon.setImageResource(R.drawable.photo_timelapse_small_normal);
                } else {
                    typeIcon.setImageResource(R.drawable.photo_timelapse_normal);
                }
                break;
            case TYPE_PANORAMA:
                if (selectedMode) {
                    typeIcon.setImageResource(R.drawable.photo_panorama_small_normal);
                } else {
                    typeIcon.setImageResource(R.drawable.photo_panorama_normal);
                }
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // DOWN passes through to the children, but UP is intercepted. A child that took the press
        // then gets ACTION_CANCEL instead of the release, so children such as the checkbox do not
        // toggle themselves on a tap.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return false;
            case MotionEvent.ACTION_UP:
                return true;
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    public void setNeedAnim(boolean needAnim) {
        this.needAnim = needAnim;
    }

    private void animateScale(View view, final float scale) {
        // Animates both axes over 300 ms and then sets the final scale directly, so the view rests
        // exactly at the target. A cancelled animation leaves the scale wherever it stopped.
        ViewCompat.animate(view).setDuration(300).scaleX(scale).scaleY(scale).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
            }

            @Override
            public void onAnimationEnd(View view) {
                setScale(view, scale);
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        });
    }

    private void setScale(View view, float scale) {
        ViewCompat.setScaleX(view, scale);
        ViewCompat.setScaleY(view, scale);
    }
}
