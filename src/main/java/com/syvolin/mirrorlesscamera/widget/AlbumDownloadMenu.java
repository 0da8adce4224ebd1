/*
 * Shows a clickable bar with a small thumbnail of a camera file being downloaded and a one-line
 * summary of the download queue. The constructor inflates the layout and registers the bar as its
 * own click listener, so a tap on the bar reaches the OnMenuClickListener set through
 * setMenuClickListener. showDownloadStatus chooses the text from a
 * CameraFileDownloadHelper.DownloadCounts, and setDownloadImage loads the thumbnail through
 * Fresco. The two are independent and may be called in any order.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;

public class AlbumDownloadMenu extends LinearLayout implements View.OnClickListener{

    private SimpleDraweeView downloadImage;
    private TextView statusText;

    private OnMenuClickListener menuClickListener;

    public AlbumDownloadMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumDownloadMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Inflating with this bar as the root attaches the layout's children directly to it, so
        // the findViewById calls below can find them.
        View.inflate(getContext(), R.layout.album_download_menu, this);

        downloadImage = (SimpleDraweeView) findViewById(R.id.downloading_image);
        statusText = (TextView) findViewById(R.id.entry_arrow);

        setOnClickListener(this);
    }

    /**
     * 显示下载状态
     */
    public void showDownloadStatus(CameraFileDownloadHelper.DownloadCounts lists){
        // A null counts object leaves the current text unchanged.
        if(lists != null){
            // Any active or queued download takes priority and the text shows only the total. For
            // example, downloading 1 and paused 2 still gives the normal text with the total.
            if(lists.downloading != 0 || lists.waiting != 0){
                statusText.setText(getResources().getString(R.string.downloading_info_normal,lists.total));
            }else {
                // With nothing active, paused and failed counts are reported together when both
                // are non-zero, otherwise whichever one is non-zero. When all four are 0, no
                // branch runs and the previous text stays.
                if(lists.paused != 0 && lists.error != 0){
                    statusText.setText(getResources().getString(R.string.downloading_info_error_pause, lists.error, lists.paused));
                }else if(lists.paused != 0){
                    statusText.setText(getResources().getString(R.string.downloading_info_pause,lists.paused));
                }else if(lists.error != 0){
                    statusText.setText(getResources().getString(R.string.downloading_info_error,lists.error));
                }
            }
        }
    }

    /**
     * 加载Facebook图片
     */
    private void loadThumbnail(Uri uri, int width, int height) {
        // Resize options make Fresco decode near the requested size instead of at full resolution.
        // Auto-rotate applies the file's EXIF orientation.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .setAutoRotateEnabled(true)
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(downloadImage.getController())
                .setImageRequest(request)
                .build();
        downloadImage.setController(controller);
    }

    /**
     * 设置下载占位图
     */
    public void setDownloadImage(AlbumFile albumFile) {
        // A null file or empty thumbnail keeps whatever image is already shown.
        if (albumFile != null && !TextUtils.isEmpty(albumFile.thumbnail)) {
            loadThumbnail(Uri.parse(albumFile.thumbnail), DisplayUtil.dpToPx(30), DisplayUtil.dpToPx(30));
        }
    }

    public void setMenuClickListener(OnMenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    @Override
    public void onClick(View view) {
        // Taps before a listener is set are ignored.
        if(menuClickListener != null){
            menuClickListener.onDownloadMenuClicked();
        }
    }

    public interface OnMenuClickListener{
        void onDownloadMenuClicked();
    }
}
