/*
 * Shows a full-screen pager of photos and videos from one of four sources chosen by the
 * "photo_preview_data_from" extra: the camera album, the local album, a live-view capture, or a
 * single imported file. initViews fills albumFiles and picks a remote or local adapter, and the
 * bottom-bar buttons then act on the pager's current item: delete, detail, download, edit or
 * share. Share mode temporarily swaps in PhotoPagerAdapter over a filtered list and shrinks the
 * pager with an animated margin, while selectedPaths records the chosen files for ShareFragment.
 * Camera parameter callbacks with id 104 append the newest camera file to the live-view list.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pd.activity.LocalPicEditActivity;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.ImagePreviewLocalAdapter;
import com.syvolin.mirrorlesscamera.adapter.ImagePreviewRemoteAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.MarginBean;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.CameraAlbumManager;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.fragment.DeleteConfirmDialog;
import com.syvolin.mirrorlesscamera.fragment.ShareFragment;
import com.syvolin.mirrorlesscamera.http.callback.ApiCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;
import com.syvolin.mirrorlesscamera.permissions.PermissionRequest;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.AlbumLoader;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.TfCardHelper;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.util.AnimEvaluators.MarginEvaluator;
import com.syvolin.mirrorlesscamera.view.RetryView;
import com.syvolin.mirrorlesscamera.view.SelectionListener;
import com.syvolin.mirrorlesscamera.widget.HackyViewPager;
import com.syvolin.mirrorlesscamera.widget.TapListener;
import com.priberex.common.util.AsyncRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class PhotoPreviewActivity extends BaseActivity implements CameraSettingController.CameraSettingListener, SelectionListener {
    /**
     * Backing list for both pager adapters. Every handler indexes it with
     * viewPager.getCurrentItem(), so its order must match the pages shown by the main adapter.
     */
    private List<AlbumFile> albumFiles = new ArrayList<>();
    private View topLayout;// 顶部区域
    private View bottomLayout;// 底部区域
    private TextView dateTextView, timeTextView;
    private TextView cameraAlbumEntry;
    /**
     * Source tag read once from the intent. It selects the adapter in initViews and the branch
     * taken by delete, detail, date formatting and connection warnings.
     */
    private String dataFrom;
    private ShareFragment shareFragment;
    private HackyViewPager viewPager;
    /**
     * True between enterShareMode and exitShareMode. While it is set, toggleBars only hides the
     * bars and back press leaves share mode instead of closing the screen.
     */
    private boolean inShareMode = false;
    private TextView titleTextView;
    private TextView leftTextView;
    private TextView detailTextView;
    private TextView shareTextView;
    private TextView editTextView;
    /**
     * originalPath values of the files ticked in share mode. Membership is tested with contains,
     * so a path counts once for display, and the list is emptied on each exit from share mode.
     */
    private ArrayList<String> selectedPaths;
    private AbstractImagePreviewAdapter adapter;
    private RetryView retryView;

    /**
     * One listener serves every bar button and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // A tap on the top area closes the preview with RESULT_OK and suppresses the exit
                // transition.
                case R.id.top_fl:
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);
                    break;
                case R.id.left_tv: {
                    exitShareMode();
                    break;
                }
                case R.id.del_tv: {
                    int currentItem = viewPager.getCurrentItem();
                    if (albumFiles.size() <= currentItem) return;
                    // Protected files may only be deleted when they come from the local album; for
                    // any other source a toast is shown and no dialog opens.
                    if (albumFiles.get(currentItem).isProtected && !TextUtils.equals("Local", dataFrom)) {
                        ToastUtil.showLong(getString(R.string.photo_protected));
                        return;
                    }
                    showDeleteDialog();
                    break;
                }
                case R.id.detail_tv: {
                    // Details need either local data or a live camera connection; without both,
                    // the preview simply closes.
                    if ("Local".equals(dataFrom) || CameraWifiManager.getInstance().isConnectedToCamera()) {
                        showDetail();
                    } else {
                        finish();
                    }
                    break;
                }
                case R.id.download_tv: {
                    if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
                        ToastUtil.postLong(R.string.album_disconnect_camera);
                        return;
                    }
                    downloadCurrentPhoto();
                    break;
                }
                case R.id.share_tv: {
                    // enterShareMode sets inShareMode first, so the following toggleBars always
                    // takes its hide branch.
                    enterShareMode();
                    toggleBars();
                    break;
                }
                case R.id.edit_tv: {
                    StatisticHelper.trackCountEvent("category_album", "EditImage");
                    openEditor();
                    break;
                }
                case R.id.camera_album_entry: {
                    StatisticHelper.trackCountEvent("category_album", "PlaybackEntryCameraAlbum");
                    // Opens MainActivity tagged with a "start_from" extra instead of returning to
                    // the caller.
                    Intent intent = new Intent(appContext, MainActivity.class);
                    intent.putExtra("start_from", "LiveViewPreview");
                    ActivityNavigator.launchIntent(activityContext, intent);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        // Registers for camera parameter callbacks before the views exist; onDestroy removes the
        // listener again.
        CameraSettingController.getInstance().addListener(this);
        initViews();
        setThemeColor(Color.TRANSPARENT);
    }

    private void initViews() {
        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        // Keeps one page on each side alive, which lets swipes show the neighbouring image
        // straight away.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMargin(DisplayUtil.dpToPx(20));
        topLayout = findViewById(R.id.top_fl);
        bottomLayout = findViewById(R.id.bottom_fl);
        dateTextView = (TextView) findViewById(R.id.date_tv);
        timeTextView = (TextView) findViewById(R.id.time_tv);
        topLayout.setOnClickListener(clickListener);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        leftTextView = (TextView) findViewById(R.id.left_tv);
        cameraAlbumEntry = (TextView) findViewById(R.id.camera_album_entry);

        // The share panel lives in the layout but starts hidden; only enterShareMode shows it.
        shareFragment = (ShareFragment) fragmentManager.findFragmentById(R.id.share_fragment);
        shareFragment.updateTextColor(R.color.white80);
        fragmentManager.beginTransaction().hide(shareFragment).commit();

        detailTextView = (TextView) findViewById(R.id.detail_tv);
        detailTextView.setOnClickListener(clickListener);
        shareTextView = (TextView) findViewById(R.id.share_tv);
        shareTextView.setOnClickListener(clickListener);
        editTextView = (TextView) findViewById(R.id.edit_tv);
        editTextView.setOnClickListener(clickListener);

        findViewById(R.id.del_tv).setOnClickListener(clickListener);
        findViewById(R.id.download_tv).setOnClickListener(clickListener);

        leftTextView.setOnClickListener(clickListener);
        cameraAlbumEntry.setOnClickListener(clickListener);

        Intent intent = getIntent();
        dataFrom = intent.getStringExtra("photo_preview_data_from");
        //相机
        if ("Camera".equals(dataFrom)) {
            shareTextView.setVisibility(View.GONE);
            findViewById(R.id.download_tv).setVisibility(View.VISIBLE);
            editTextView.setVisibility(View.GONE);
            // Camera source: copies the camera album list and pauses background downloads while
            // previewing; onDestroy resumes them.
            albumFiles.addAll(CameraAlbumManager.getInstance().getFiles());
            CameraFileDownloadHelper.getInstance().pauseSilently();
            adapter = new ImagePreviewRemoteAdapter(albumFiles);
        }
        //本地
        else if ("Local".equals(dataFrom)) {
            MApplication application = (MApplication) getApplication();
            // Local source: albumFiles is filled from the application's selected albums in the
            // same order, which deleteCurrentPhoto relies on when it removes by index from both
            // lists.
            albumFiles.addAll(application.getSelectedAlbums());
            adapter = new ImagePreviewLocalAdapter(albumFiles);
        }
        // 直播
        else if ("LiveView".equals(dataFrom)) {
            shareTextView.setVisibility(View.GONE);
            editTextView.setVisibility(View.GONE);
            findViewById(R.id.download_tv).setVisibility(View.GONE);
            setDetailAndDeleteVisible(false);
            adapter = new ImagePreviewRemoteAdapter(albumFiles);
            ((ImagePreviewRemoteAdapter) adapter).setImageLoadListener(this);
            CameraSettingController.getInstance().stopRemoteControl();
        }
        //导入
        else if ("Import".equals(dataFrom)) {
            detailTextView.setVisibility(View.GONE);
            shareTextView.setVisibility(View.GONE);
            editTextView.setVisibility(View.GONE);
            findViewById(R.id.download_tv).setVisibility(View.GONE);
            findViewById(R.id.del_tv).setVisibility(View.GONE);

            MApplication application = (MApplication) getApplication();
            // Import source shows only the one file at the given position; an out-of-range
            // position leaves the list empty rather than throwing.
            int mImportAlbumPosition = intent.getIntExtra("photo_preview_position", 0);
            List<AlbumFile> files = application.getAlbumFiles();
            // 防止异常
            if (files != null && files.size() > mImportAlbumPosition) {
                albumFiles.add(files.get(mImportAlbumPosition));
            }
            adapter = new ImagePreviewLocalAdapter(albumFiles);
        }
        // Built after albumFiles is filled so refreshShareSelection below can set the initial
        // "select something" title.
        selectedPaths = new ArrayList<>(albumFiles.size());
        refreshShareSelection();

        // A tap on a page shows or hides the top and bottom bars.
        adapter.setPreviewListener(new TapListener() {
            @Override
            public void onClick() {
                toggleBars();
            }
        });
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both the date labels and the button set depend on the selected file, so both are
                // refreshed on every page change.
                updateDateTime();
                updateTypeButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        int currentIndex = intent.getIntExtra("photo_preview_position", 0);
        // For local data the starting page is found by mediaId. For example, if the extra id
        // matches the third file, currentIndex becomes 2 whatever position was passed; with no
        // match the position extra is kept.
        if ("Local".equals(dataFrom) && albumFiles.size() > 0) {
            String mediaId = intent.getStringExtra("photo_preview_local_id");
            for (int i = 0; i < albumFiles.size(); i++) {
                if (TextUtils.equals(albumFiles.get(i).mediaId, mediaId)) {
                    currentIndex = i;
                    break;
                }
            }
        }
        viewPager.setCurrentItem(currentIndex);
        // Called directly because setCurrentItem on a fresh adapter may not fire onPageSelected
        // for the first page.
        updateDateTime();
        updateTypeButtons();

        retryView = (RetryView) findViewById(R.id.retry_view);
    }

    /**
     * Button visibility per file type and source: details are hidden for videos and for imports,
     * while edit and share appear only for non-video local files. Nothing changes when the list is
     * empty or the index is past its end.
     */
    private void updateTypeButtons() {
        if (albumFiles.size() > 0 && albumFiles.size() > viewPager.getCurrentItem()) {
            AlbumFile albumFile = albumFiles.get(viewPager.getCurrentItem());
            detailTextView.setVisibility(albumFile.fileType == AlbumFile.FileType.TYPE_VIDEO ||
                    "Import".equals(dataFrom) ? View.GONE : View.VISIBLE);
            editTextView.setVisibility(albumFile.fileType != AlbumFile.FileType.TYPE_VIDEO &&
                    "Local".equals(dataFrom) ? View.VISIBLE : View.GONE);
            shareTextView.setVisibility(albumFile.fileType == AlbumFile.FileType.TYPE_VIDEO ||
                    !"Local".equals(dataFrom) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The bars are hidden whenever they are visible or share mode is on, and shown only when they
     * are hidden outside share mode. Each change runs a slide animation.
     */
    private void toggleBars() {
        if (topLayout.getVisibility() == View.VISIBLE || inShareMode) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            topLayout.startAnimation(AnimationUtils.loadAnimation(PhotoPreviewActivity.this, R.anim.anim_top_out));
            bottomLayout.startAnimation(AnimationUtils.loadAnimation(PhotoPreviewActivity.this, R.anim.anim_bottom_out));
        } else if (!inShareMode) {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            topLayout.startAnimation(AnimationUtils.loadAnimation(PhotoPreviewActivity.this, R.anim.anim_top_in));
            bottomLayout.startAnimation(AnimationUtils.loadAnimation(PhotoPreviewActivity.this, R.anim.anim_bottom_in));
        }
    }

    // 进入分享模式
    private void enterShareMode() {
        // Does nothing when there is no current file, so share mode never starts on an empty
        // pager.
        int position = viewPager.getCurrentItem();
        if (albumFiles == null || albumFiles.isEmpty() || albumFiles.size() <= position) return;
        inShareMode = true;
        // Lets pages draw outside the pager's bounds, so neighbours stay visible in the margins
        // while the pager shrinks.
        viewPager.setClipChildren(false);

        MarginBean start = new MarginBean(0, 0, 0, 0);
        // The pager shrinks to 25 dp on each side, 46 dp at the top and 110 dp at the bottom,
        // leaving room for the title and share panel, while the page gap narrows from 20 dp to 13
        // dp.
        MarginBean end = new MarginBean(DisplayUtil.dpToPx(25), DisplayUtil.dpToPx(46),
                DisplayUtil.dpToPx(25), DisplayUtil.dpToPx(110));

        int startPageMargin = DisplayUtil.dpToPx(20);
        int endPageMargin = DisplayUtil.dpToPx(13);

        animateMargins(viewPager, start, end, startPageMargin, endPageMargin);

        AlbumFile albumFile = albumFiles.get(position);
        // The photo on screen when share mode starts is preselected.
        selectedPaths.add(albumFile.originalPath);
        refreshShareSelection();

        // Share mode pages over the list returned by filterVideos instead of albumFiles, so pager
        // indexes differ from albumFiles indexes until exitShareMode maps them back.
        ArrayList<AlbumFile> shareFiles = PhotoShareActivity.filterVideos(albumFiles);
        int index = shareFiles.indexOf(albumFile);
        viewPager.setAdapter(new PhotoPagerAdapter(shareFiles));
        viewPager.setCurrentItem(index);

        fragmentManager.beginTransaction().show(shareFragment).commit();

        titleTextView.setVisibility(View.VISIBLE);
        leftTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves share mode: reverses the margin animation, restores the main adapter at the same file,
     * shows the bars again and drops the selection.
     */
    public void exitShareMode() {
        inShareMode = false;
        // Converts the share pager's index back to an albumFiles index through the file object, so
        // filterVideos must yield the same list here as in enterShareMode.
        int position = albumFiles.indexOf(PhotoShareActivity.filterVideos(albumFiles).get(viewPager.getCurrentItem()));
        viewPager.setClipChildren(false);
        // Runs the enterShareMode animation in reverse: margins from 25/46/25/110 dp back to zero
        // and the page gap from 13 dp back to 20 dp.
        MarginBean start = new MarginBean(DisplayUtil.dpToPx(25), DisplayUtil.dpToPx(46),
                DisplayUtil.dpToPx(25), DisplayUtil.dpToPx(110));
        MarginBean end = new MarginBean(0, 0, 0, 0);

        int startPageMargin = DisplayUtil.dpToPx(13);

        int endPageMargin = DisplayUtil.dpToPx(20);

        animateMargins(viewPager, start, end, startPageMargin, endPageMargin);
        viewPager.setAdapter(adapter);
        // The share-list index has been mapped back to the same file's index in albumFiles.
        viewPager.setCurrentItem(position);
        fragmentManager.beginTransaction().hide(shareFragment).commit();
        titleTextView.setVisibility(View.GONE);
        leftTextView.setVisibility(View.GONE);
        // inShareMode is already false and the bars were hidden on entry, so this toggle shows
        // them again.
        toggleBars();
        clearSelection();
    }

    private void showDeleteDialog() {

        // The dialog is shown only while the fragment manager and the activity are alive, which
        // avoids committing a fragment on a destroyed host.
        if (fragmentManager != null && !fragmentManager.isDestroyed() && !isDestroyed()) {
            DeleteConfirmDialog.newInstance(fragmentManager)
                    .setTitle(getString(R.string.album_delete_confirmation))
                    .setOnPositiveClickListener(new DeleteConfirmDialog.OnPositiveClickListener() {
                        @Override
                        public void onClick(DeleteConfirmDialog dialog) {
                            // Deletion runs before the dialog is dismissed; for camera sources it
                            // only sends the request, and the result arrives in the callback.
                            deleteCurrentPhoto();
                            dialog.dismiss();
                        }
                    })
                    .setOnNegativeClickListener(new DeleteConfirmDialog.OnNegativeClickListener() {
                        @Override
                        public void onClick(DeleteConfirmDialog dialog) {
                            dialog.dismiss();
                        }
                    }).show2();
        }
    }

    /**
     * Deletes the current file in a way that depends on the source. Local files are removed on the
     * device at once, while camera and live-view files go through an HTTP request whose callback
     * updates state or closes the screen.
     */
    private void deleteCurrentPhoto() {
        int position = viewPager.getCurrentItem();
        //本地
        if (TextUtils.equals("Local", dataFrom)) {

            // Without write permission the local delete returns silently and the dialog is still
            // dismissed by its caller.
            boolean hasPermission = EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            if (!hasPermission) return;

            AlbumFile albumFile = albumFiles.remove(position);
            ((MApplication) getApplication()).getSelectedAlbums().remove(position);
            AlbumLoader loader = new AlbumLoader(activityContext);
            TfCardHelper tfCardHelper = TfCardHelper.getInstance();
            // 如果存在TF卡并且原始文件路径在TF卡上
            if (tfCardHelper.isAvailable() && tfCardHelper.isOnTfCard(albumFile.originalPath.substring("file://".length()))) {
                tfCardHelper.isFileValid(albumFile);
            } else if (albumFile.fileType == AlbumFile.FileType.TYPE_NORMAL_IMG) {
                String originalPath = albumFile.originalPath;
                FileUtils.deleteRecursively(originalPath.substring("file:/".length()));
                loader.deleteAlbum(albumFile);
            } else if (albumFile.fileType == AlbumFile.FileType.TYPE_RAW_IMG) {
                String originalPath = albumFile.originalPath;
                String thumbnail = albumFile.thumbnail;
                String previewUrl = albumFile.previewUrl;
                // A RAW entry owns three files on disk, so the original, thumbnail and preview are
                // all removed before the album entry is deleted.
                FileUtils.deleteRecursively(originalPath.substring("file:/".length()));
                FileUtils.deleteRecursively(thumbnail.substring("file:/".length()));
                FileUtils.deleteRecursively(previewUrl.substring("file:/".length()));
                loader.deleteAlbum(albumFile);
            } else {
                loader.deleteAlbum(albumFile);
            }
            // Moves the pager to the page that now holds the next file at the same index.
            adjustCurrentPage(position);
            adapter.notifyDataSetChanged();
            setResult(RESULT_OK);

            // Closes the preview once the last local file is gone, since there is nothing left to
            // show.
            if (albumFiles.size() <= 0) finish();
        }
        //相机
        else if (TextUtils.equals("Camera", dataFrom)) {
            if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
                ToastUtil.postLong(R.string.album_disconnect_camera);
                return;
            }
            // The index is checked only after the connection test, so a disconnected camera always
            // shows the disconnect toast.
            if (albumFiles.size() <= position) return;
            String[] filePaths = new String[]{albumFiles.get(position).originalPath};
            CameraHttpApi api = CameraHttpApi.getInstance();
            showCancelableLoadingDialog(false);
            api.requestDeleteFiles(filePaths, new ApiCallback() {
                @Override
                public void onSuccess(String message) {
                    dismissLoadingDialog();
                    ToastUtil.showShort(R.string.album_del_photos_success);
                    // Removes the deleted file from the download queue, then drops it from the
                    // shared camera album list at the same index.
                    CameraFileDownloadHelper.getInstance().removeFiles(new ArrayList<AlbumFile>() {
                        {
                            add(albumFiles.get(position));
                        }
                    });
                    adapter.setPosition(position);
                    CameraAlbumManager.getInstance().getFiles().remove(position);
                    adjustCurrentPage(position);
                    adapter.notifyDataSetChanged();
                    setResult(RESULT_OK);
                }

                @Override
                public void onCodeError(int resultCode, String errorMessage) {
                    dismissLoadingDialog();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtil.showShort(errorMessage);
                    } else {
                        ToastUtil.showShort(getString(R.string.album_del_photos_error));
                    }

                }

                @Override
                public void onException(Exception e) {
                    dismissLoadingDialog();
                    ToastUtil.showShort(getString(R.string.album_del_photos_error));
                }
            });
        }
        //直播
        else if (TextUtils.equals("LiveView", dataFrom)) {
            if (albumFiles.size() <= position) return;
            String[] filePaths = new String[]{albumFiles.get(position).originalPath};
            CameraHttpApi api = CameraHttpApi.getInstance();
            showCancelableLoadingDialog(false);
            api.requestDeleteFiles(filePaths, new ApiCallback() {
                @Override
                public void onSuccess(String message) {
                    dismissLoadingDialog();
                    ToastUtil.showShort(R.string.album_del_photos_success);
                    CameraFileDownloadHelper.getInstance().removeFiles(new ArrayList<AlbumFile>() {
                        {
                            add(albumFiles.get(position));
                        }
                    });
                    // A live-view capture is a single file, so a successful delete clears the
                    // cached latest file and closes with result code 2 instead of staying on an
                    // empty pager.
                    CameraAlbumManager.getInstance().clearLatestFile();
                    setResult(2);
                    finish();
                }

                @Override
                public void onCodeError(int resultCode, String errorMessage) {
                    dismissLoadingDialog();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtil.showShort(errorMessage);
                    } else {
                        ToastUtil.showShort(getString(R.string.album_del_photos_error));
                    }

                }

                @Override
                public void onException(Exception e) {
                    dismissLoadingDialog();
                    ToastUtil.showShort(getString(R.string.album_del_photos_error));
                }
            });
        }
    }

    private void showDetail() {
        int position = viewPager.getCurrentItem();
        if (albumFiles.size() <= position) return;
        AlbumFile albumFile = albumFiles.get(position);
        if ("Local".equals(dataFrom)) {
            // Local files need EXIF data with a make value before details open; otherwise a "no
            // EXIF" toast is shown.
            if (albumFile.exifInterface == null || albumFile.exifInterface.make == null) {
                ToastUtil.showShort(R.string.photo_none_exif);
                return;
            }
        }
        // The file and its source travel to PhotoDetailActivity as extras.
        Intent intent = new Intent("INTENT_DEL_ALBUM_FILE");
        intent.putExtra("albumFile", albumFile);
        intent.putExtra("photo_preview_data_from", dataFrom);
        ActivityNavigator.launchWithClass(activityContext, intent, PhotoDetailActivity.class);
    }

    @Override
    public void onBackPressed() {
        // Back press first leaves share mode and only closes the screen on a second press.
        if (inShareMode) {
            exitShareMode();
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the pauseSilently call made for the camera source in initViews.
        CameraFileDownloadHelper.getInstance().resumeSilently();
        if (adapter != null) {
            // Clears the tap listener before dropping the adapter reference.
            adapter.setPreviewListener(null);
            adapter = null;
        }
        CameraSettingController.getInstance().removeListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars each time the window regains focus, for example on return from the
        // editor, which openEditor had shown.
        if (hasFocus) setSystemUiVisible(false);
    }

    /**
     * Pager used only in share mode. Each page shows a preview image with a checkbox bound to
     * selectedPaths, so page state is rebuilt from that list whenever a page is recreated.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        private List<AlbumFile> photos;

        public PhotoPagerAdapter(List<AlbumFile> photos) {
            this.photos = photos;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.item_share_viewpager, null);
            AlbumFile photo = photos.get(position);
            SimpleDraweeView sdv = (SimpleDraweeView) view.findViewById(R.id.sdv);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
            // Restores the tick for a page rebuilt after scrolling off screen, because the
            // checkbox itself is not kept.
            if (inShareMode && selectedPaths.contains(photo.originalPath)) {
                checkBox.setChecked(true);
            }
            sdv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the image flips both the checkbox and the path's membership in
                    // selectedPaths, then refreshes the title and the share panel.
                    checkBox.setChecked(!checkBox.isChecked());
                    if (selectedPaths.contains(photo.originalPath)) {
                        selectedPaths.remove(photo.originalPath);
                    } else {
                        selectedPaths.add(photo.originalPath);
                    }
                    refreshShareSelection();
                }
            });

            String previewUrl = photo.previewUrl;
            // Pages load previewUrl, so RAW files show their preview rather than the original.
            loadImage(Uri.parse(previewUrl), sdv);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view returned by instantiateItem, which isViewFromObject
            // compares by identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Loads the image progressively with Fresco. Any final or intermediate failure goes to
     * showConnectionWarning, and each decoded image resizes the view to its own aspect ratio.
     */
    private void loadImage(Uri uri, final SimpleDraweeView sdv) {
        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                showConnectionWarning();
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                super.onIntermediateImageFailed(id, throwable);
                showConnectionWarning();
            }

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                adjustAspectRatio(sdv, (ImageInfo) imageInfo);
            }

            @Override
            public void onIntermediateImageSet(String id, Object imageInfo) {
                adjustAspectRatio(sdv, (ImageInfo) imageInfo);
            }
        };
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true).build();
        PipelineDraweeControllerBuilder draweeController = (PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setImageRequest(request);
        draweeController = (PipelineDraweeControllerBuilder) draweeController.setControllerListener(listener);
        sdv.setController(draweeController.build());
    }

    private void adjustAspectRatio(final SimpleDraweeView sdv, ImageInfo infoEvent) {
        if (infoEvent == null) return;
        // Height becomes WRAP_CONTENT so the view's aspect ratio decides it: a 6000 by 4000 image
        // gives a ratio of 1.5 and a height of two thirds of the width.
        sdv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Float division, so a zero height yields infinity or NaN instead of throwing.
        sdv.setAspectRatio((float) infoEvent.getWidth() / infoEvent.getHeight());
    }

    /**
     * Syncs the title and the share panel with selectedPaths; it is called after every selection
     * change and once during setup.
     */
    private void refreshShareSelection() {
        if (selectedPaths.isEmpty()) {
            titleTextView.setText(R.string.album_select_something_title);
        } else {
            // The count comes from selectedPaths, so two files that share one originalPath count
            // once.
            titleTextView.setText(getString(R.string.album_select_count_title, selectedPaths.size()));
        }
        ArrayList<AlbumFile> selectedFiles = new ArrayList<>();
        // Edits are made on clone() results instead of the entries in albumFiles, and each RAW
        // copy gets previewUrl as originalPath so the preview is what gets shared.
        for (AlbumFile file : getSelectedFiles()) {
            AlbumFile cloneFile = (AlbumFile) file.clone();
            // 不使用原始文件做分享
            if (cloneFile.fileType == AlbumFile.FileType.TYPE_RAW_IMG) {
                cloneFile.originalPath = cloneFile.previewUrl;
            }
            selectedFiles.add(cloneFile);
        }
        shareFragment.setSelectedFiles(selectedFiles);
    }

    /**
     * Walks albumFiles in order, so the result follows album order rather than the order of
     * ticking.
     */
    private ArrayList<AlbumFile> getSelectedFiles() {
        ArrayList<AlbumFile> files = new ArrayList<>();
        for (AlbumFile file : albumFiles) {
            if (selectedPaths.contains(file.originalPath)) {
                files.add(file);
            }
        }
        return files;
    }

    private void clearSelection() {
        selectedPaths.clear();
    }

    /**
     * Shows the current file's creation time. Camera and import values are formatted in UTC, and
     * local files use the device's default zone.
     */
    private void updateDateTime() {
        int currentPosition = viewPager.getCurrentItem();
        if (albumFiles.isEmpty() || albumFiles.size() <= currentPosition) return;
        long time = albumFiles.get(currentPosition).createTime;
        String timeStr = String.valueOf(time);
        // A 10-digit value is taken as seconds: 1500000000 becomes 1500000000000 milliseconds.
        // Values of any other length are used as they are.
        if (timeStr.length() == 10) {
            time = time * 1000;
        }
        if (!"Local".equals(dataFrom)) {
            dateTextView.setText(DateUtils.formatDateInZone("yyyy/MM/dd", time, TimeZone.getTimeZone("UTC")));
            timeTextView.setText(DateUtils.formatDateInZone("HH:mm", time, TimeZone.getTimeZone("UTC")));
        } else {
            dateTextView.setText(DateUtils.formatDate("yyyy/MM/dd", time));
            timeTextView.setText(DateUtils.formatDate("HH:mm", time));
        }
    }

    /**
     * Animates the pager's outer margins and its gap between pages together over 500 ms.
     */
    private void animateMargins(final ViewPager viewPager, MarginBean start, MarginBean end,
                                int startPageMargin, int endPageMargin) {
        // MarginEvaluator interpolates between the two MarginBean values, and each frame writes
        // the result into the pager's layout params.
        ValueAnimator marginAnim = ValueAnimator.ofObject(new MarginEvaluator(), start, end);
        marginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                MarginBean margin = (MarginBean) valueAnimator.getAnimatedValue();
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
                marginLayoutParams.setMargins((int) margin.getLeftMargin(),
                        (int) margin.topMargin,
                        (int) margin.getRightMargin(),
                        (int) margin.getBottomMargin());
                // setLayoutParams is called again so the changed margins trigger a new layout.
                viewPager.setLayoutParams(marginLayoutParams);
            }
        });
        ValueAnimator pageMarginAnim = ValueAnimator.ofInt(startPageMargin, endPageMargin);
        pageMarginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                viewPager.setPageMargin((Integer) valueAnimator.getAnimatedValue());
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setTarget(viewPager);
        animatorSet.setDuration(500);
        animatorSet.playTogether(marginAnim, pageMarginAnim);
        animatorSet.start();
    }

    /**
     * The request code 106 matches the one passed to requestPermissions below.
     */
    @PermissionRequest(requestCode = 106)
    public void downloadCurrentPhoto() {
        // Both storage permissions are needed before a file is queued; without them a request is
        // made and nothing is queued now.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean hasPermission = EasyPermissions.hasPermissions(this, perms);
        if (hasPermission) {
            addToDownloadList();
        } else {
            EasyPermissions.requestPermissions(this, "", 106, perms);
        }
    }

    private void addToDownloadList() {
        int currentItem = viewPager.getCurrentItem();
        // Does nothing when there is no current file.
        if (albumFiles.size() <= currentItem) return;
        final AlbumFile file = albumFiles.get(currentItem);
        // Queuing runs on AsyncRunner, so the toasts use postLong rather than the showShort calls
        // used elsewhere.
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                // addFiles returns a list: if it is empty the file counts as newly queued and all
                // downloads start, otherwise the "already in download list" toast is shown.
                boolean noDuplicated = CameraFileDownloadHelper.getInstance().addFiles(new ArrayList<AlbumFile>(1) {
                    {
                        add(file);
                    }
                }).isEmpty();
                if (noDuplicated) {
                    ToastUtil.postLong(getString(R.string.photo_added_to_download_list));
                    CameraFileDownloadHelper.getInstance().startAll();
                } else {
                    ToastUtil.postLong(getString(R.string.photo_in_download_list));
                }
            }
        });
    }

    private void openEditor() {
        // Shows the system bars before the editor opens; onWindowFocusChanged hides them again on
        // return.
        setSystemUiVisible(true);
        int currentItem = viewPager.getCurrentItem();
        if (albumFiles != null && albumFiles.size() > currentItem) {
            AlbumFile file = albumFiles.get(currentItem);
            // RAW files are edited through their preview image, and the "file:/" prefix is cut off
            // so the editor gets a plain path.
            String photoPath = (file.fileType == AlbumFile.FileType.TYPE_RAW_IMG
                    ? file.previewUrl : file.originalPath);
            Intent intent = new Intent(this, LocalPicEditActivity.class);
            intent.putExtra("china", 0);
            intent.putExtra("pic_path", photoPath.substring("file:/".length()));
            intent.putExtra("pic_name", file.fileName);
            intent.putExtra("is_local", false);
            boolean isInternational = AppEnvironment.isInternational();
            intent.putExtra("is_international", isInternational ? 1 : 0);
            ActivityNavigator.launchIntent(this, intent);
            overridePendingTransition(R.anim.anim_bottom_in_to_edit, R.anim.zoom_fade_out);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only for camera data with a live connection: the retry view is hidden and the pages
        // reload, for example after the user comes back from the connect screen.
        if (!CameraWifiManager.getInstance().isConnectedToCamera()
                || !"Camera".equals(dataFrom)) return;
        retryView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void showConnectionWarning() {
        // No warning appears for local data or while connected to the camera.
        if (CameraWifiManager.getInstance().isConnectedToCamera()
                || "Local".equals(dataFrom)) return;
        retryView.setVisibility(View.VISIBLE);
        TextView warnTextView = retryView.getWarnTextView();
        TextView retryTextView = retryView.getRetryTextView();
        // Missing binding is checked first, so an unbound camera shows the bind message even when
        // Wi-Fi is also down.
        if (!CameraManager.getInstance().isBound()) {
            warnTextView.setText(R.string.album_camera_unbind);
            retryTextView.setText(R.string.binding_go_bind);
        } else if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            warnTextView.setText(R.string.album_camera_disconnect);
            retryTextView.setText(R.string.connection_go_connect);
        }
        retryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry action checks binding again when clicked and opens either the binding
                // or the connection screen.
                if (!CameraManager.getInstance().isBound()) {
                    startActivity(new Intent(activityContext, CameraBindingActivity.class));
                } else {
                    startActivity(new Intent(activityContext, CameraConnectActivity.class));
                }
            }
        });
    }

    /**
     * Picks the page to show after a removal at position; setCurrentItem clamps an index past the
     * end to the last page.
     */
    private void adjustCurrentPage(int position) {
        if (position == albumFiles.size() - 1) {
            viewPager.setCurrentItem(albumFiles.size() - 1);
        } else {
            viewPager.setCurrentItem(position);
        }
    }

    private void registerNewPhotoListener() {
        // Asks the album manager for the newest file; onFileReady appends the manager's cached
        // latest file, not the callback argument.
        CameraAlbumManager.getInstance().queryLatestFile(new CameraAlbumManager.FileCallback() {
            @Override
            public void onFileReady(AlbumFile file) {
                if (CameraAlbumManager.getInstance().getLatestFile() != null) {
                    albumFiles.add(CameraAlbumManager.getInstance().getLatestFile());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateDateTime();
                }
            }

            // With no file to show, the detail and delete buttons stay hidden.
            @Override
            public void onNoFile() {
                setDetailAndDeleteVisible(false);
            }
        });
    }

    /**
     * Called through SelectionListener by the live-view adapter once its image has loaded, so the
     * buttons appear only when there is something to act on.
     */
    @Override
    public void onImageLoaded() {
        setDetailAndDeleteVisible(true);
    }

    @Override
    public void onSelectionEnd() {
        setDetailAndDeleteVisible(false);
    }

    /**
     * Only shows or hides the detail and delete buttons.
     */
    private void setDetailAndDeleteVisible(boolean visible) {
        findViewById(R.id.detail_tv).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.del_tv).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onParamChanged(int paramId, int value) {
        // Parameter 104 reveals the camera album entry and adds the newest file to the pager,
        // either straight from the cache or after an asynchronous query.
        if (paramId == 104) {
            cameraAlbumEntry.setVisibility(View.VISIBLE);
            // 已获取到最新的文件，直接添加
            if (CameraAlbumManager.getInstance().getLatestFile() != null) {
                albumFiles.add(CameraAlbumManager.getInstance().getLatestFile());
                adapter.notifyDataSetChanged();
                // 适配布局
                updateDateTime();
                // Both refreshes are needed because appending a page does not fire onPageSelected.
                updateTypeButtons();
            } else {
                registerNewPhotoListener();
            }
        }
    }

    @Override
    public void onParamFailed(int paramId) {
        // A failure for the same parameter hides the album entry and shows a load-failure toast.
        if (paramId == 104) {
            cameraAlbumEntry.setVisibility(View.GONE);
            ToastUtil.showShort(R.string.album_load_photo_fail);
        }
    }
}
