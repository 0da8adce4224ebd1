/*
 * Shows the camera download queue held by CameraFileDownloadHelper as a list. The user can start
 * or pause one file or all files, and can select and delete files in an edit mode. Helper
 * callbacks arrive through downloadListener. Progress goes as a what-0 message to handler, which
 * refreshes the one visible row. The other callbacks run on the UI thread and update items, the
 * adapter and the start/pause-all control. Selection lives in the adapter's task album map keyed
 * by originalPath, which the selection, delete and file-saved code all read and change. onCreate
 * registers the listener, and onDestroy removes it and drops queued messages.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.DownloadAlbumAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.AlbumFileItem;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.priberex.common.util.YLinearLayoutManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Row taps arrive through onItemClick; every view click in the screen goes through the single
 * clickListener below.
 */
public class CameraDownloadActivity extends BaseActivity implements FlexibleAdapter.OnItemClickListener {
    
    private RecyclerView recyclerView;
    
    /**
     * Rows built from the helper's file list in initDownloadList. Entries are removed here when a
     * file is saved or deleted, and its size is compared with the selection map to choose the
     * select-all label.
     */
    private List<AlbumFileItem> items = new ArrayList<>();
    
    private DownloadAlbumAdapter adapter;
    
    private LinearLayoutManager layoutManager;
    
    private RelativeLayout controlLayout;
    
    private ImageView allStateIcon;
    
    private TextView allStateText;
    
    private MultiStateView multiStateView;
    
    private ActionBar actionBar3;
    
    private TextView rightText;
    
    private View selectedLayout;
    
    private TextView titleText;
    
    private View deleteLayout;
    
    /**
     * Dispatches by view id. tv_left and tv_right are reached through the BaseActivity getters,
     * while left_tv and right_tv belong to the selection bar in the custom action bar view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.tv_left:
                finish();
                break;
                case R.id.tv_right:
                enterEditMode();
                break;
                case R.id.right_tv:
                // The label tells which action is next. If it reads select-all, isSelectAll is
                // true, the label switches to unselect-all and every item goes into the map;
                // otherwise the map is cleared and the label goes back to select-all.
                boolean isSelectAll = rightText.getText().equals(getString(R.string.album_select_all));
                updateSelectAllText(!isSelectAll);
                selectAll(isSelectAll);
                updateSelectedCount();
                break;
                case R.id.left_tv:
                exitEditMode();
                break;
                case R.id.control_rl:
                // A start-all label means nothing is running, so a tap starts all; any other label
                // pauses all.
                boolean isStartAll = allStateText.getText().equals(getString(R.string.album_start_all));
                toggleAllDownload(isStartAll);
                notifyItemsChanged();
                break;
                case R.id.del_tv:
                // Deleting needs at least one selected entry; with none, only a toast is shown.
                if (adapter.getTaskAlbums().size() > 0) {
                    deleteSelected();
                } else {
                    ToastUtil.showShort(getString(R.string.album_select_something_title));
                }
                break;
            }
        }
    };
    
    private CameraFileDownloadHelper.DownloadListener downloadListener = new CameraFileDownloadHelper.DownloadListener() {
        
        @Override
        public void onProgress(double progress, long totalSize) {
            // Both values travel as ints in arg1 and arg2. The progress fraction is cut toward
            // zero, and a long size keeps only its low 32 bits, which the handler ignores when
            // they read as zero or negative.
            Message message = handler.obtainMessage(0, (int) progress, (int) totalSize);
            handler.sendMessage(message);
        }
        
        @Override
        public void onFileSaved(final AlbumFile removed, AlbumFile current) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Walks backwards so removing index i does not shift the indexes still to be
                    // visited, and drops the path from the selection map so the count and delete
                    // never see a file that is gone.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        String originalPath = items.get(i).getAlbumFile().originalPath;
                        if (originalPath.equals(removed.originalPath)) {
                            items.remove(i);
                            if (adapter.getTaskAlbums().containsKey(originalPath)) {
                                adapter.getTaskAlbums().remove(originalPath);
                            }
                        }
                    }
                    updateSelectedCount();
                    // With no rows left, exitEditMode also shows the empty state and hides the
                    // controls; otherwise every row is redrawn.
                    if (adapter.getItemCount() == 0) {
                        exitEditMode();
                    } else {
                        notifyItemsChanged();
                    }
                    updateAllStateView(CameraFileDownloadHelper.getInstance().hasPendingFiles());
                }
            });
        }
        
        @Override
        public void onFileUpdated(AlbumFile current) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    updateAllStateView(CameraFileDownloadHelper.getInstance().hasPendingFiles());
                }
            });
        }
        
        @Override
        public void onPauseAll() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    updateAllStateView(!CameraWifiManager.getInstance().isConnectedToCamera());
                }
            });
        }
    };
    
    /**
     * Created as a field with the activity, so its messages are handled on the thread that built
     * the activity; only what 0 from onProgress is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Progress is applied to the helper's current file, not to a file carried in the
                // message.
                AlbumFile download = CameraFileDownloadHelper.getInstance().getCurrentFile();
                if (download == null) {
                    return;
                }
                // Values are copied into the current file only while the helper reports its
                // download not yet completed. If arg2 is zero or negative, the stored progress and
                // size stay as they were, but the row is still refreshed.
                if (!CameraFileDownloadHelper.getInstance().isCurrentDownloadCompleted()) {
                    if (msg.arg2 > 0) {
                        download.progress = msg.arg1;
                        download.fileSize = msg.arg2;
                    }
                    updateItemProgress(download);
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters. initActionBarLayout sets actionBar3, which initActionBarViews needs.
        // initMultiStateView must run before initDownloadList, which sets its state on an empty
        // list.
        setContentView(R.layout.camera_download_activity);
        initActionBarLayout();
        initActionBarViews();
        initMultiStateView();
        initDownloadList();
        // Registered only after the list and adapter exist, because every callback touches items,
        // adapter or the control views.
        CameraFileDownloadHelper.getInstance().addListener(downloadListener);
        if (CameraHttpApi.getInstance().isBusy()) {
            CameraFileDownloadHelper.getInstance().resumeSilently();
        }
    }
    
    /**
     * When there is no action bar, actionBar3 stays null, so initActionBarViews leaves rightText,
     * titleText and selectedLayout unset; the edit-mode methods use them and depend on an action
     * bar being present.
     */
    private void initActionBarLayout() {
        actionBar3 = getActionBar();
        if (actionBar3 == null) {
            return;
        }
        actionBar3.setCustomView(R.layout.actionbar_normal_with_select);
    }
    
    private void initActionBarViews() {
        if (actionBar3 == null) {
            return;
        }
        getLeftTextView().setBackgroundResource(R.drawable.nav_back);
        getLeftTextView().setOnClickListener(clickListener);
        getTitleTextView().setText(R.string.download);
        // right text
        getRightTextView().setText(R.string.select);
        getRightTextView().setOnClickListener(clickListener);
        View actionBarView = actionBar3.getCustomView();
        selectedLayout = actionBarView.findViewById(R.id.action_bar_album_selected);
        titleText = (TextView) actionBarView.findViewById(R.id.title_tv);
        // left text
        actionBarView.findViewById(R.id.left_tv).setOnClickListener(clickListener);
        // right text
        rightText = (TextView) actionBarView.findViewById(R.id.right_tv);
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(clickListener);
    }
    
    private void initDownloadList() {
        recyclerView = ((RecyclerView) findViewById(R.id.rcv));
        layoutManager = new YLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the frequent notifyItemChanged calls from progress updates redraw
        // rows without change animations.
        recyclerView.setItemAnimator(null);
        List<AlbumFile> list = CameraFileDownloadHelper.getInstance().getFileList();
        if (!list.isEmpty()) {
            for (AlbumFile info : list) {
                items.add(new AlbumFileItem(info));
            }
        }
        adapter = new DownloadAlbumAdapter(items, this);
        recyclerView.setAdapter(adapter);
        deleteLayout = findViewById(R.id.del_rl);
        findViewById(R.id.del_tv).setOnClickListener(clickListener);
        controlLayout = (RelativeLayout) findViewById(R.id.control_rl);
        controlLayout.setOnClickListener(clickListener);
        allStateIcon = (ImageView) findViewById(R.id.all_state_iv);
        allStateText = (TextView) findViewById(R.id.all_state_tv);
        updateAllStateView(CameraFileDownloadHelper.getInstance().hasPendingFiles());
        // The same view state 2 is set by exitEditMode when the last row goes away.
        if (items.isEmpty()) {
            multiStateView.setViewState(2);
        }
    }
    
    private void initMultiStateView() {
        multiStateView = (MultiStateView) findViewById(R.id.msv);
        multiStateView.setBindClickListener(R.id.bind_tv, new MultiStateView.OnBindClickListener() {
            @Override
            public void onClick() {
                ActivityNavigator.launch(activityContext, CameraBindingActivity.class);
            }
        });
        multiStateView.setConnectClickListener(R.id.connect_tv, new MultiStateView.OnConnectClickListener() {
            @Override
            public void onClick() {
                ActivityNavigator.launch(activityContext, CameraConnectActivity.class);
            }
        });
    }
    
    /**
     * 设置右侧全选/取消全选按钮的文字
     */
    private void updateSelectAllText(boolean mIsSelectedAll) {
        if (mIsSelectedAll) {
            rightText.setText(getString(R.string.album_select_all));
        } else {
            rightText.setText(getString(R.string.album_unselect_all));
        }
    }
    
    /**
     * Hides the start/pause-all control while selecting. updateEditUi then shows the selection bar
     * and the delete bar.
     */
    private void enterEditMode() {
        adapter.setSelectMode(true);
        controlLayout.setVisibility(View.GONE);
        notifyItemsChanged();
        updateEditUi();
    }
    
    /**
     * Clears the selection before updateEditUi reads the mode. When rows remain, the control comes
     * back; otherwise the right action text is hidden and the empty state is shown.
     */
    private void exitEditMode() {
        adapter.setSelectMode(false);
        if (adapter != null) {
            adapter.getTaskAlbums().clear();
            adapter.notifyDataSetChanged();
        }
        updateEditUi();
        if (adapter.getItemCount() > 0) {
            controlLayout.setVisibility(View.VISIBLE);
        } else {
            controlLayout.setVisibility(View.GONE);
            getRightTextView().setVisibility(View.GONE);
            multiStateView.setViewState(2);
        }
    }
    
    /**
     * Views change only when the bar's visibility actually flips, so calling this again in edit
     * mode does not reset the label or title in the middle of a selection.
     */
    private void updateEditUi() {
        if (adapter.isSelectMode()) {
            if (selectedLayout.getVisibility() == View.GONE) {
                selectedLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.VISIBLE);
                rightText.setText(getString(R.string.album_select_all));
                titleText.setText(R.string.album_select_an_item);
            }
        } else {
            if (selectedLayout.getVisibility() == View.VISIBLE) {
                selectedLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Hides the start/pause-all control and the right action text whenever the list is empty,
        // for example after files were saved while this screen was in the background.
        controlLayout.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        getRightTextView().setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * The helper gets a copy of the selected files first, because removeSelectedItems then empties
     * the map; exitEditMode runs after that on the reduced list.
     */
    private void deleteSelected() {
        CameraFileDownloadHelper.getInstance().removeFiles(new ArrayList<>(adapter.getTaskAlbums().values()));
        removeSelectedItems();
        exitEditMode();
        controlLayout.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        getRightTextView().setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CameraFileDownloadHelper.getInstance().removeListener(downloadListener);
        if (handler != null) {
            // Drops progress messages still queued so none are handled after the activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }
    
    /**
     * Finds the first row whose path matches and stops there, refreshing it only when it is on
     * screen. For example, with rows 3 to 8 visible and a match at 10, nothing is redrawn and the
     * loop ends.
     */
    private void updateItemProgress(AlbumFile file) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AlbumFileItem item = adapter.getItem(i);
            if (!file.originalPath.equals(item.getAlbumFile().originalPath)) {
                continue;
            }
            // only refresh the row if it is currently on screen
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            if (i >= first && i <= last) {
                item.setAlbumFile(file);
                adapter.notifyItemChanged(i);
            }
            break;
        }
    }
    
    /**
     * @param startAll whether to start download all files
     */
    private void toggleAllDownload(boolean startAll) {
        updateAllStateView(startAll);
        if (startAll) {
            if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
                ToastUtil.showShort(R.string.download_connect_camera_first);
            }
            CameraFileDownloadHelper.getInstance().startAll();
        } else {
            CameraFileDownloadHelper.getInstance().pauseAll();
        }
    }
    
    /**
     * true shows the pause-all label with the icon deselected; false shows the start-all label
     * with the icon selected.
     */
    private void updateAllStateView(boolean isDownloading) {
        // icon
        allStateIcon.setSelected(!isDownloading);
        // text
        allStateText.setText(getString(isDownloading ? R.string.album_pause_all : R.string.album_start_all));
    }
    
    /**
     * In edit mode a tap toggles selection. Otherwise it moves the file to its next state, lets
     * controlDownload act on it and refreshes the control. It returns false in both cases.
     */
    @Override
    public boolean onItemClick(int position) {
        AlbumFileItem item = adapter.getItem(position);
        if (adapter.isSelectMode()) {
            toggleItemSelection(item.getAlbumFile());
        } else {
            if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
                ToastUtil.showShort(R.string.download_connect_camera_first);
            }
            switchDownloadState(item.getAlbumFile());
            controlDownload(item.getAlbumFile());
            updateAllStateView(CameraFileDownloadHelper.getInstance().hasPendingFiles());
        }
        adapter.notifyItemChanged(position);
        return false;
    }
    
    /**
     * The label shows unselect-all once the map holds as many entries as there are rows. For
     * example, with 3 rows, selecting the third sets the size to 3, so updateSelectAllText(false)
     * is called.
     */
    private void toggleItemSelection(AlbumFile file) {
        if (adapter.getTaskAlbums().containsKey(file.originalPath)) {
            adapter.getTaskAlbums().remove(file.originalPath);
        } else {
            adapter.getTaskAlbums().put(file.originalPath, file);
        }
        updateSelectAllText(adapter.getTaskAlbums().size() != items.size());
        updateSelectedCount();
    }
    
    private void updateSelectedCount() {
        int selectedCount = adapter.getTaskAlbums().size();
        if (selectedCount > 0) {
            titleText.setText(getString(R.string.album_selected_count_title, selectedCount));
        } else {
            titleText.setText(R.string.album_select_an_item);
        }
    }
    
    /**
     * 切换单个文件的下载状态
     */
    private void switchDownloadState(AlbumFile file) {
        if (file != null) {
            boolean isPending = CameraFileDownloadHelper.getInstance().isDownloading();
            switch(file.downloadState) {
                case DOWNLOAD_WAITING:
                file.downloadState = AlbumFile.DownloadState.DOWNLOAD_PAUSE;
                break;
                case DOWNLOAD_PAUSE:
                if (isPending) {
                    file.downloadState = AlbumFile.DownloadState.DOWNLOAD_WAITING;
                } else {
                    file.downloadState = AlbumFile.DownloadState.DOWNLOAD_DOWNLOADING;
                }
                break;
                case DOWNLOAD_DOWNLOADING:
                file.downloadState = AlbumFile.DownloadState.DOWNLOAD_PAUSE;
                break;
                case DOWNLOAD_ERROR:
                if (isPending) {
                    file.downloadState = AlbumFile.DownloadState.DOWNLOAD_WAITING;
                } else {
                    file.downloadState = AlbumFile.DownloadState.DOWNLOAD_DOWNLOADING;
                }
                break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Branches on the number of child views attached to the RecyclerView, not on the list size.
     * With more than one child, pausing acts only when the file is the helper's current file, and
     * it then pauses and skips past it. With one child or none, pausing calls pauseInternal
     * without that check.
     */
    public void controlDownload(AlbumFile file) {
        if (recyclerView.getChildCount() > 1) {
            if (file.downloadState == AlbumFile.DownloadState.DOWNLOAD_DOWNLOADING) {
                CameraFileDownloadHelper.getInstance().startDownload(file.position);
            }
            if (file.downloadState == AlbumFile.DownloadState.DOWNLOAD_PAUSE
                    && CameraFileDownloadHelper.getInstance().getCurrentFile() == file) {
                CameraFileDownloadHelper.getInstance().pauseInternal();
                CameraFileDownloadHelper.getInstance().skipToNext(file);
            }
        } else {
            if (file.downloadState == AlbumFile.DownloadState.DOWNLOAD_PAUSE) {
                CameraFileDownloadHelper.getInstance().pauseInternal();
            } else if (file.downloadState == AlbumFile.DownloadState.DOWNLOAD_DOWNLOADING) {
                CameraFileDownloadHelper.getInstance().startDownload(file.position);
            }
        }
    }
    
    /**
     * When the map size equals the row count, both are simply cleared. Otherwise it walks
     * backwards and stops once the map is empty. For example, with 5 rows and rows 1 and 3
     * selected, it visits 4, 3 (removed), 2 and 1 (removed), then breaks at 0.
     */
    private void removeSelectedItems() {
        Map<String, AlbumFile> tasks = adapter.getTaskAlbums();
        if (tasks.size() == items.size()) {
            tasks.clear();
            items.clear();
        } else {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (!tasks.isEmpty()) {
                    String path = items.get(i).getAlbumFile().originalPath;
                    if (tasks.containsKey(path)) {
                        items.remove(i);
                        tasks.remove(path);
                    }
                } else {
                    break;
                }
            }
        }
    }
    
    /**
     * With isSelectAll false, the map is cleared on each pass, which has the same effect as
     * clearing it once; all rows are redrawn afterwards so their check marks follow.
     */
    private void selectAll(boolean isSelectAll) {
        for (int i = 0; i < items.size(); i++) {
            AlbumFileItem item = items.get(i);
            if (isSelectAll) {
                adapter.getTaskAlbums().put(item.getAlbumFile().originalPath, item.getAlbumFile());
            } else {
                adapter.getTaskAlbums().clear();
            }
        }
        notifyItemsChanged();
    }
    
    /**
     * Redraws every current row in place without replacing the data set, so the layout positions
     * stay where they are.
     */
    private void notifyItemsChanged() {
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }
    
    /**
     * In edit mode the first back press clears the selection, the next one leaves edit mode, and
     * only outside edit mode does back close the screen.
     */
    @Override
    public void onBackPressed() {
        if (adapter.isSelectMode()) {
            if (adapter.getTaskAlbums().size() > 0) {
                adapter.getTaskAlbums().clear();
                updateSelectAllText(true);
                updateSelectedCount();
                notifyItemsChanged();
            } else {
                exitEditMode();
            }
        } else {
            super.onBackPressed();
        }
    }
}
