package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.YiExifInterface;

import java.io.File;

public class PhotoPreviewLocalItem extends FrameLayout{
    private SubsamplingScaleImageView imageView;
    private SimpleDraweeView thumbnailView;
    private View videoIcon;
    private TapListener itemClickListener;
    private boolean isVideo;
    private String videoUrl;
    /**
     * Kept for the FileProvider lookup and startActivity in the play icon's click handler.
     */
    private Context context;

    public void setOnItemClickListener(TapListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public PhotoPreviewLocalItem(Context context) {
        super(context);
        inflateLayout(context);
        bindViews();
    }

    public PhotoPreviewLocalItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        bindViews();
    }

    public PhotoPreviewLocalItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
        bindViews();
    }

    private void inflateLayout(Context context) {
        // Saved before inflating, so the click handlers set up in bindViews can rely on it.
        this.context = context;
        inflate(context, R.layout.item_photo_local_preview, this);
    }

    private void bindViews() {
        imageView = (SubsamplingScaleImageView) findViewById(R.id.pdv);
        thumbnailView = (SimpleDraweeView) findViewById(R.id.thumb_iv);
        videoIcon = findViewById(R.id.video_iv);
        videoIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no URL set, tapping the play icon does nothing.
                if(TextUtils.isEmpty(videoUrl)){
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(videoUrl);
                // A local file goes out as a content URI that the player may read, since newer
                // platforms refuse to hand file URIs to other apps.
                if ("file".equals(uri.getScheme())) {
                    // The authority is the package name plus ".fileprovider" and must match a
                    // provider declared for this app. getUriForFile throws
                    // IllegalArgumentException for a path that provider does not cover.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
                    // Grants the receiving player read access to this content URI only.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The type is fixed as video/mp4 so the chooser offers video players whatever the
                // URI's extension; with no player it says so instead of failing.
                intent.setDataAndType(uri, "video/mp4");
                context.startActivity(Intent.createChooser(intent, null));
            }
        });

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    // Image taps before a listener is set are ignored.
                    itemClickListener.onClick();
                }
            }
        });

    }

    public void setMedia(String thumbnail, String url, YiExifInterface yiExif, AlbumFile.FileType type) {
        switch (type) {
            case TYPE_VIDEO:
                // A video is shown as its thumbnail still, and only when that thumbnail is a local
                // file URI.
                if(!TextUtils.isEmpty(thumbnail) && thumbnail.startsWith("file://")){
                    imageView.setImage(ImageSource.uri(thumbnail));
                }
                break;

            case TYPE_RAW_IMG:
                // RAW files load directly, with no orientation or dimensions applied.
                if(url != null && url.startsWith("file://")){
                    imageView.setImage(ImageSource.uri(url));
                }
                break;

            case TYPE_NORMAL_IMG:
                // A normal image also needs EXIF data; without it nothing is shown, even for a
                // valid local URL.
                if(url != null && url.startsWith("file://") && yiExif != null){
                    // The EXIF orientation code is converted to degrees and set on the view before
                    // the image, so the first draw is already rotated.
                    int orientation = CommonUtil.exifOrientationToDegrees(yiExif.orientation);
                    imageView.setOrientation(orientation);
                    if(yiExif.imageWidth > 0 && yiExif.imageHeight > 0) {
                        // 已知尺寸时先显示缩略图预览
                        imageView.setImage(ImageSource.uri(url).dimensions(yiExif.imageWidth, yiExif.imageHeight), ImageSource.uri(thumbnail));
                    }else {
                        // Without positive dimensions, the thumbnail preview is skipped and only
                        // the full image loads.
                        imageView.setImage(ImageSource.uri(url));
                    }
                }
                break;
        }
    }

    public void setVideo(boolean isVideo){
        this.isVideo = isVideo;
        // GONE rather than INVISIBLE, so a hidden icon takes no space.
        videoIcon.setVisibility(isVideo ? VISIBLE : GONE);
    }

    public void setVideoUrl(String url) {
        // Read only when the icon is tapped, so it may be set before or after setVideo.
        videoUrl = url;
    }
}
