/*
 * Binds one AlbumFile to a download-list row. setCameraFile fills in the name, a Fresco thumbnail,
 * a type tag, a progress bar with a done/total text, a transfer speed and a state icon. Select
 * mode and row selection are set separately through setSelectMode and setTaskSelect.
 * setItemTypeStyle reads selectMode, so the mode has to be set before binding for the tag size and
 * icons to match. The speed figure relies on lastProgress and lastSpeedTime, which persist across
 * binds of the same view and are refreshed at most about once a second.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.FileUtils;

public class DownloadAlbumItem extends RelativeLayout {

    private SimpleDraweeView thumbnailView;
    private TextView itemTypeView;
    private View maskView;
    private CheckBox checkBox;
    private TextView fileNameView;
    private ImageView stateIcon;
    private TextView progressText;
    private TextView downloadSpeedView;
    private ProgressBar progressBar;
    private TextView stateText;

    /**
     * Both progress drawables are loaded once here, and setTaskMode swaps between them by download
     * state.
     */
    private Drawable normalProgressDrawable;
    private Drawable selectedProgressDrawable;
    private Context context;
    //标记多选功能是否打开
    private boolean selectMode;
    private AlbumFile cameraFile;
    /**
     * Copied from the bound file on each setCameraFile so callers can map the row back to its list
     * index.
     */
    public int position;

    /**
     * Baseline for the speed estimate: the wall-clock time and the progress at the last speed
     * refresh. Both start at 0.
     */
    private long lastSpeedTime;
    private long lastProgress;

    /**
     * Every constructor inflates the layout before looking up views, because findViews needs the
     * inflated children.
     */
    public DownloadAlbumItem(Context context) {
        super(context);
        initContext(context);
        findViews();
    }

    public DownloadAlbumItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
        findViews();
    }

    public DownloadAlbumItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContext(context);
        findViews();
    }

    private void initContext(Context context) {
        this.context = context;
        // Inflates with this row as the root, so the layout's children attach directly to it.
        RelativeLayout.inflate(context, R.layout.album_download_item_view, this);
        normalProgressDrawable = ContextCompat.getDrawable(context, R.drawable.progressbar_download_normal);
        selectedProgressDrawable = ContextCompat.getDrawable(context, R.drawable.progressbar_download_selected);
    }

    private void findViews() {
        thumbnailView = (SimpleDraweeView) findViewById(R.id.sdv_iv);
        itemTypeView = (TextView) findViewById(R.id.item_type_tv);
        maskView = findViewById(R.id.mask);
        checkBox = (CheckBox) findViewById(R.id.cb);
        fileNameView = (TextView) findViewById(R.id.file_name_tv);
        stateIcon = (ImageView) findViewById(R.id.state_iv);
        progressText = (TextView) findViewById(R.id.progress_tv);
        downloadSpeedView = (TextView) findViewById(R.id.download_speed_tv);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        stateText = (TextView) findViewById(R.id.state_tv);
    }

    /**
     * The max is the file size and the progress is the amount done, so the bar fills in proportion
     * without any percentage conversion.
     */
    private void setProgressValue(int progress, int total) {
        progressBar.setVisibility(VISIBLE);
        progressBar.setMax(total);
        progressBar.setProgress(progress);
    }

    private void setFileName(String fileName) {
        fileNameView.setText(fileName);
    }

    /**
     * Each step overwrites the views left by any previous bind, except where a helper skips: an
     * empty thumbnail URI or a download state that is not listed.
     */
    public void setCameraFile(AlbumFile cameraFile) {
        this.cameraFile = cameraFile;
        position = cameraFile.position;
        setFileName(cameraFile.fileName);
        setImageUri(cameraFile.thumbnail);
        setItemTypeStyle(cameraFile);
        setProgressValue(cameraFile.progress, cameraFile.fileSize);
        setDownloadDes(cameraFile);
        setTaskMode(cameraFile);
    }

    /**
     * The done/total text always updates. The speed part divides the progress gained since the
     * last refresh by the elapsed milliseconds.
     */
    private void setDownloadDes(AlbumFile cameraFile) {
        String total = String.valueOf(FileUtils.formatFileSize(cameraFile.fileSize));
        String progress = String.valueOf(FileUtils.formatFileSize(cameraFile.progress));
        progressText.setVisibility(VISIBLE);
        progressText.setText(context.getString(R.string.album_divide_notation, progress, total));
        long dTime = System.currentTimeMillis() - lastSpeedTime;
        // Guards the division below when two binds land in the same millisecond.
        if (dTime == 0) return;
        // Scaled to a per-second rate. For example, 1,000,000 more units over 1,250 ms gives
        // 1,000,000 * 1000 / 1250 = 800,000 per second.
        long sppedSize = (cameraFile.progress - lastProgress) * 1000L / dTime;
        String speed = String.valueOf(FileUtils.formatFileSize(sppedSize));
        // Under one second, the previous speed text and baseline are kept, so the figure is
        // averaged over at least a second. The baseline moves only when the text is refreshed.
        if (dTime > 1000) {
            downloadSpeedView.setText(context.getString(R.string.album_download_speed, speed));
            lastProgress = cameraFile.progress;
            lastSpeedTime = System.currentTimeMillis();
        }
    }

    public AlbumFile getCameraFile() {
        return cameraFile;
    }

    /**
     * An empty or null URI skips loading and leaves whatever the drawee already showed.
     */
    private void setImageUri(String uriStr) {
        if (!TextUtils.isEmpty(uriStr)) {
            Uri uri = Uri.parse(uriStr);
            loadThumbnail(uri, DisplayUtil.dpToPx(70.0F), DisplayUtil.dpToPx(47.0F));
        }
    }

    /**
     * Decodes at the row's thumbnail size (70 x 47 dp converted to pixels) and rotates by the
     * image's orientation metadata. Passing the old controller lets Fresco reuse it instead of
     * starting from scratch.
     */
    private void loadThumbnail(Uri uri, int width, int height) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .setAutoRotateEnabled(true)
                .build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(thumbnailView.getController())
                .setImageRequest(request).build();
        thumbnailView.setController(controller);
    }

    /**
     * Only DOWNLOADING uses the normal bar drawable and clears the selected flag. Pause, waiting
     * and error share the selected drawable. Any state not listed leaves the icon, text and bar as
     * they were.
     */
    private void setTaskMode(AlbumFile cameraFile) {
        switch (cameraFile.downloadState) {
            case DOWNLOAD_DOWNLOADING:
                stateIcon.setImageResource(R.drawable.photo_download_suspend_normal);
                stateText.setText(R.string.album_downloading);
                progressBar.setSelected(false);
                progressBar.setProgressDrawable(normalProgressDrawable);
                break;
            case DOWNLOAD_PAUSE:
                stateIcon.setImageResource(R.drawable.ic_video_play);
                stateText.setText(R.string.album_download_pause);
                progressBar.setProgressDrawable(selectedProgressDrawable);
                break;
            case DOWNLOAD_WAITING:
                stateIcon.setImageResource(R.drawable.photo_download_wait_normal);
                stateText.setText(R.string.album_download_waiting);
                progressBar.setProgressDrawable(selectedProgressDrawable);
                break;
            case DOWNLOAD_ERROR:
                stateIcon.setImageResource(R.drawable.photo_download_replay_normal);
                stateText.setText(R.string.album_download_error);
                progressBar.setProgressDrawable(selectedProgressDrawable);
                break;
        }
    }

    /***
     * 设置item是否被选中
     */
    public void setTaskSelect(boolean isSelect) {
        // Checking the box and showing the mask overlay go together, so a selected row always has
        // both.
        if (isSelect) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        maskView.setVisibility(isSelect ? VISIBLE : GONE);
    }

    /**
     * 设置多选功能是否打开
     */
    public void setSelectMode(boolean selectMode) {
        // Turning the mode off hides the checkbox and the mask but keeps the checkbox's checked
        // state. Turning it on leaves the mask to setTaskSelect. The tag style is not redrawn
        // until the next setCameraFile.
        this.selectMode = selectMode;
        checkBox.setVisibility(selectMode ? VISIBLE : GONE);
        if (!selectMode) {
            maskView.setVisibility(GONE);
        }
    }

    private void setItemTypeStyle(AlbumFile cameraFile) {
        // The smaller 9sp text goes with the small icon variants chosen below for select mode.
        if (selectMode) {
            itemTypeView.setTextSize(9.0F);
        } else {
            itemTypeView.setTextSize(10.0F);
        }
        // The RAW case keeps whatever text and icon it already had. The video, burst and
        // time-lapse cases show the tag again, since a recycled row may have hidden it.
        switch (cameraFile.fileType) {
            // Plain images carry no tag and hide it.
            case TYPE_NORMAL_IMG:
                itemTypeView.setVisibility(View.GONE);
                break;

            case TYPE_RAW_IMG:
                itemTypeView.setVisibility(View.VISIBLE);
                break;
            case TYPE_VIDEO:
                itemTypeView.setVisibility(View.VISIBLE);
                if (selectMode) {
                    itemTypeView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.photo_video_small_normal), null, null, null);
                } else {
                    itemTypeView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.photo_video_normal), null, null, null);
                }
                // The video tag shows the duration string exactly as the file holds it.
                itemTypeView.setText(cameraFile.video_duration);
                break;
            case TYPE_BURST_SHOOT:
                itemTypeView.setVisibility(View.VISIBLE);
                if (selectMode) {
                    itemTypeView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.photo_continuous_small_normal), null, null, null);
                } else {
                    itemTypeView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.photo_continuous_normal), null, null, null);
                }
                // The burst count is formatted into the album_continuous_shot string.
                itemTypeView.setText(context.getString(R.string.album_continuous_shot,
                        cameraFile.burst_count));
                break;
            case TYPE_DELAY_SHOOT:
                itemTypeView.setVisibility(View.VISIBLE);
                if (selectMode) {
                    itemTypeView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.photo_timelapse_small_normal), null, null, null);
                } else {
                    itemTypeView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.photo_timelapse_normal), null, null, null);
                }
                itemTypeView.setText(context.getString(R.string.album_delay));
                break;
        }
    }
}
