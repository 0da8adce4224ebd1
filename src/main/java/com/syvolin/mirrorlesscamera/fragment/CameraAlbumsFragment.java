/*
 * Shows the files on the bound camera as a four-column grid under date headers, with
 * pull-to-refresh, paged loading, multi-select, download and delete. Visibility changes, resume,
 * pull-to-refresh, retry buttons, Wi-Fi results and connectivity broadcasts mostly lead into
 * loadAlbumList, which either asks the camera managers to connect or asks the CameraAlbumManager
 * singleton to reload. File results and camera status events are mostly posted to uiHandler, which
 * regroups the albumFiles list (taken from that manager in onCreate) into items through
 * showGroupedList. Selection lives in the adapter's path-keyed file map and position-keyed header
 * check map, and each change is reported to the host activity through AlbumsListener. The Wi-Fi
 * and BLE listeners are attached when the page becomes visible and detached when it is hidden, and
 * all manager listeners are dropped in onDestroy.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.CameraBindingActivity;
import com.syvolin.mirrorlesscamera.activity.CameraConnectActivity;
import com.syvolin.mirrorlesscamera.activity.CameraDownloadActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.adapter.AlbumSelectionAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraAlbumManager;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;
import com.syvolin.mirrorlesscamera.permissions.PermissionRequest;
import com.syvolin.mirrorlesscamera.view.AlbumDateHeaderItem;
import com.syvolin.mirrorlesscamera.view.AlbumSelectItem;
import com.syvolin.mirrorlesscamera.view.LoadMoreItem;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.mirrorlesscamera.widget.SuperSwipeRefreshLayout;
import com.syvolin.util.Logger;
import com.priberex.common.util.AsyncRunner;
import com.priberex.common.util.YSmoothScrollGridLayoutManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * 显示当前相机中的媒体文件列表
 */

public class CameraAlbumsFragment extends AbstractAlbumsFragment implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {
    private static final String TAG = "CameraAlbumsFragment";

    private RecyclerView recyclerView;
    /**
     * Switches between numbered screens; this class sets states 0 to 5 and reads back state 5
     * before starting a delete.
     */
    private MultiStateView multiStateView;
    private SuperSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Holds the selection: getAlbumsByPath maps each file's originalPath to the file,
     * getCheckedStates maps a header's position to its check flag. It is nulled in onDestroy,
     * hence the null checks in callbacks that can arrive later.
     */
    private AlbumSelectionAdapter adapter;
    private CameraAlbumManager albumDataManager;
    /**
     * Set in onAttach only when the activity implements AlbumsListener, so every call through it
     * is null-guarded.
     */
    private AlbumsListener albumsHost; // Fragment--Activity 通信主机
    /**
     * Rows handed to the adapter; groupByDate clears it and refills it with AlbumSelectItem rows,
     * each linked to its date header.
     */
    private List<eu.davidea.flexibleadapter.items.IFlexible> items = new ArrayList<>();
    /**
     * Taken from the album manager in onCreate; showGroupedList groups it into items, and delete
     * confirmations remove entries from it one by one.
     */
    private ArrayList<AlbumFile> albumFiles;
    /**
     * Set when a next page is requested by the touch listener or loadMoreListener; cleared by
     * loadFinishedMessage, a load-more error or stopRefreshing, so those paths do not stack page
     * requests.
     */
    private boolean isLoadingMore; //处理：加载更多过程中 又滑动
    /**
     * Reset to false when a delete is confirmed and set true if the progress dialog is cancelled;
     * while true, each delete confirmation regroups the list at once instead of waiting for the
     * last one.
     */
    private boolean isDeleting;
    private View rootView;
    /**
     * Combines this fragment's visibility hint with the parent fragment's; most loading and state
     * updates return early while it is false.
     */
    private boolean isUserVisible; // 用来表示Fragment用户可见or不可见 的状态
    private Fragment parentFragment; // 父 fragment
    private View downloadDelLayout;

    /**
     * Language used for the last grouping; the Today and Yesterday labels come from string
     * resources, so checkConnectionState regroups when the language has changed.
     */
    private String lastAlbumKey;

    /**
     * Created per delete; its progress counts delete confirmations and its max is the number of
     * selected files.
     */
    private ProgressDialog progressDialog;
    /**
     * True from loadAlbumList's connect branch until a Wi-Fi connect result or reconnectMessage;
     * while true refreshConnectionState returns without touching the views.
     */
    private boolean isConnecting;

    // 消息类型
    private final int refreshMessage = 1;
    /**
     * Message codes for uiHandler; each matches one case in handleMessage.
     */
    private final int deleteErrorMessage = 2;
    private final int deleteItemMessage = 3;
    private final int loadFinishedMessage = 4;
    private final int reconnectMessage = 5;

    /**
     * onActivityResult regroups the list when the preview started with this code returns
     * RESULT_OK.
     */
    private static final int photoPreviewRequestCode = 100;
    private Animation bottomInAnimation;
    private Animation bottomOutAnimation;
    /**
     * Kept so refreshVisibleItems can find the first and last visible rows.
     */
    private GridLayoutManager layoutManager;


    /**
     * Registered with BleCameraManager while the page is visible; only status reports are acted
     * on.
     */
    private BleCameraManager.CameraEventListener cameraStateListener = new BleCameraManager.CameraEventListener() {

        @Override
        public void onRefreshResult() {

        }

        @Override
        public void onOperationSuccess(int action) {

        }

        @Override
        public void onCameraStatus(String state) {
            // Statuses "3", "9", "8" and "7" post reconnectMessage, so the reconnect handling runs
            // on uiHandler's looper rather than on the callback's thread; other statuses are
            // ignored.
            switch (state) {
                case "3":
                case "9":
                case "8":
                case "7":
                    uiHandler.obtainMessage(reconnectMessage).sendToTarget();
                    break;
            }
        }

        @Override
        public void onOperationError(int action, int code) {

        }

        @Override
        public void onLensInfo(String message) {

        }

        @Override
        public void onDisconnected() {

        }
    };

    /**
     * Given to the album manager through setListener whenever the page becomes visible, and
     * removed in onDestroy.
     */
    private CameraAlbumManager.Listener albumLoadListener = new CameraAlbumManager.Listener() {
        @Override
        public void onFileResult(int msgCode, AlbumFile albumFile) {
            Message msg;
            // Code 100 triggers a regroup, 103 reports one deleted file, 101 the end of a page
            // load; other codes are ignored.
            switch (msgCode) {
                case 100:
                    uiHandler.obtainMessage(refreshMessage).sendToTarget();
                    break;
                case 103:
                    msg = uiHandler.obtainMessage(deleteItemMessage);
                    msg.obj = albumFile;
                    msg.sendToTarget();
                    // The host is told about each deleted file here, on the callback's thread,
                    // while the list change itself goes through the handler.
                    if (albumsHost != null) {
                        albumsHost.onDeleteRequested();
                    }
                    break;
                case 101:
                    Logger.debug(TAG, "-->现有照片数--" + albumFiles.size());
                    uiHandler.obtainMessage(loadFinishedMessage).sendToTarget();
                    break;
            }
        }

        @Override
        public void onStatus(int action, int code) {
            // Unlike action 103, which is posted to the handler, actions 100, 101 and 104 are
            // handled in place on the caller's thread.
            switch (action) {
                case 100:
                    onConnectionError();
                    break;
                case 101:
                    Logger.debug(TAG, "Load more error: " + code);
                    // Clearing the flag lets the next scroll or swipe request the page again;
                    // onLoadMoreComplete with null ends the adapter's endless-scroll loading.
                    isLoadingMore = false;
                    if (adapter != null) {
                        adapter.onLoadMoreComplete((List) null);
                    }
                    break;
                case 103:
                    uiHandler.obtainMessage(deleteErrorMessage).sendToTarget();
                    break;
                case 104:
                    // Emptied before showGroupedList so the grouping produces no rows.
                    albumFiles.clear(); // 确保数据已经被清空
                    stopRefreshing();
                    showGroupedList();
                    // Overrides the state showGroupedList chose: with albumFiles empty,
                    // updateViewState sets state 2 and disables refresh, and this replaces it with
                    // state 1.
                    multiStateView.setViewState(1);
                    break;
            }
        }
    };

    /**
     * 监测Wifi连接状态
     */
    private CameraWifiManager.WifiConnectListener connectionListener = new CameraWifiManager.WifiConnectListener() {

        @Override
        public void onWifiOpened() {

        }

        @Override
        public void onConnected() {
            // Either result ends the connect attempt, and the listener removes itself, so it must
            // be added again by setUserVisibleHint before the next attempt is heard.
            isConnecting = false;
            CameraWifiManager.getInstance().removeListener(connectionListener);
            loadAlbumList();
        }

        @Override
        public void onConnectFailed(int result) {
            isConnecting = false;
            CameraWifiManager.getInstance().removeListener(connectionListener);
            // isConnecting was cleared just above, so refreshConnectionState is not skipped and
            // shows the state for the failed connection.
            refreshConnectionState();
        }
    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.download_tv:
                    // Download needs at least one selected file; otherwise a toast asks the user
                    // to select something.
                    if (adapter.getAlbumsByPath().size() > 0) {
                        downloadSelected();
                    } else {
                        ToastUtil.showShort(getString(R.string.album_select_something_title));
                    }
                    break;
                case R.id.del_tv:
                    if (adapter.getAlbumsByPath().size() <= 0) {
                        ToastUtil.showShort(getString(R.string.album_select_something_title));
                        return;
                    }
                    // 如果选中的全部是受保护的
                    if (adapter.getProtectedAlbums().size() == adapter.getAlbumsByPath().size()) {
                        ToastUtil.showShort(getString(R.string.album_select_all_protected));
                        return;
                    }
                    showDeleteConfirm();
                    // The bar is hidden while the confirmation is up; the negative button shows it
                    // again if multi-select is still on.
                    downloadDelLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 这样onCreate方法只运行一次，在横竖屏切换时不会执行多次
        setRetainInstance(true);
        loadAnimations();
        albumDataManager = CameraAlbumManager.getInstance();
        // albumFiles refers to the list the manager returns; this class never reassigns it, only
        // clears and edits it.
        albumFiles = albumDataManager.getFiles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the retained instance is asked for a view again, the inflated rootView is returned
        // as is, skipping setup and a second receiver registration.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_albums_camera, container, false);
            initMultiStateView();
            initDownloadViews();
            initRecyclerView();
            initSwipeRefresh();
            // Registered on the application context, and onDestroy unregisters from the
            // application context too.
            registerConnectivityReceiver(container.getContext().getApplicationContext());
        }
        return rootView;
    }

    private void loadAnimations() {
        bottomInAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_bottom_in);
        bottomOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_bottom_out);
    }

    private void initMultiStateView() {
        multiStateView = (MultiStateView) rootView.findViewById(R.id.msv);

        // 画面按钮
        multiStateView.setOnBindClickListener(R.id.bind_tv, new MultiStateView.OnBindClickListener() {
            @Override
            public void onBindClick() {
                ActivityNavigator.launch(activity, CameraBindingActivity.class);
            }
        });
        multiStateView.setOnConnectClickListener(R.id.connect_tv, new MultiStateView.OnConnectClickListener() {
            @Override
            public void onConnectClick() {
                ActivityNavigator.launch(activity, CameraConnectActivity.class);
            }
        });
        multiStateView.setOnRetryClickListener(R.id.retry_tv, new MultiStateView.OnRetryClickListener() {
            @Override
            public void onRetryClick() {
                // Retry and empty-retry both set state 3 before reloading.
                multiStateView.setViewState(3);
                loadAlbumList();
            }
        });
        multiStateView.setOnEmptyRetryListener(new MultiStateView.OnEmptyRetryListener() {
            @Override
            public void onEmptyRetry() {
                multiStateView.setViewState(3);
                loadAlbumList();
            }
        });
    }

    private void initDownloadViews() {
        downloadDelLayout = rootView.findViewById(R.id.download_del_rl);
        rootView.findViewById(R.id.download_tv).setOnClickListener(actionClickListener);
        rootView.findViewById(R.id.del_tv).setOnClickListener(actionClickListener);
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the frequent notifyItemChanged calls during selection redraw rows
        // without change animations.
        recyclerView.setItemAnimator(null);
        // The adapter gets the items list and the container that holds the sticky header view.
        adapter = new AlbumSelectionAdapter(items, this, rootView.findViewById(R.id.sticky_header_container0));
        adapter.setAutoScrollOnExpand(false).setAutoCollapseOnExpand(false);
        adapter.setStickyHeaders(true);
        adapter.initialize();
        // Headers linked to the photo items are shown as rows from the first display.
        adapter.setDisplayHeadersAtStartUp(true);
        // 加载更多监听
        adapter.setEndlessScrollListener(loadMoreListener, new LoadMoreItem());
        adapter.setEndlessScrollThreshold(4);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (adapter != null) {
                    // The adapter's select-mode flag follows scrolling: true only while the list
                    // is idle, false while dragging or settling.
                    adapter.setSelectMode(newState == RecyclerView.SCROLL_STATE_IDLE);
                }
            }
        });

        initLoadMoreTouch();
    }

    private void initSwipeRefresh() {
        swipeRefreshLayout = (SuperSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SuperSwipeRefreshLayout.OnRefreshListenerAdapter() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                // Setting the connecting flag lets loadAlbumList start a camera connection if the
                // Wi-Fi link is down.
                CameraWifiManager.getInstance().setConnecting(true);
                // Disabled so a second pull cannot start while loading; stopRefreshing or
                // updateViewState turns it back on. It also keeps loadAlbumList from switching to
                // state 3, so the old grid stays on screen during the pull.
                swipeRefreshLayout.setEnabled(false);
                loadAlbumList();
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // Back in multi-select: with files selected the first press only deselects them and stays
        // in multi-select; with none selected it leaves the mode. Either way the press is
        // consumed.
        if (isUserVisible && adapter != null && adapter.isMultiSelectMode()) {
            if (adapter.getAlbumsByPath().size() > 0) {
                setAllSelected(false);
                updateSelectAllState();
                notifySelectionCount();
                refreshVisibleItems();
            } else {
                clearSelection();
            }
            return true;
        }
        return false;
    }

    /**
     * 清除选中状态
     */
    public void clearSelection() {
        // Leaves multi-select, empties both selection maps and redraws every row, then hides the
        // bar, tells the host and re-enables pull-to-refresh.
        if (adapter != null) {
            adapter.setSelectMode(true);
            adapter.setMultiSelectMode(false);
            adapter.getAlbumsByPath().clear();
            adapter.getCheckedStates().clear();
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
        if (downloadDelLayout != null) {
            downloadDelLayout.setVisibility(View.GONE);
        }
        if (albumsHost != null) {
            albumsHost.onSelectionModeExited();
            albumsHost.onLoadingChanged(false); // 选择模式
        }
        if (albumsHost != null) { // 全选：不选中
            albumsHost.onSelectAllStateChanged(false);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    // 在选择的文件个数 发生变化时调用
    private void notifySelectionCount() {
        // Reports whether multi-select is on and how many files are selected.
        if (albumsHost != null) {
            albumsHost.onSelectionChanged(adapter.isMultiSelectMode(),
                    adapter.getAlbumsByPath().size());
        }
    }

    // 点击日期头或相片
    @Override
    public boolean onItemClick(int position) {
        // Header clicks only matter in multi-select, where they toggle the whole date group; photo
        // clicks open the preview outside multi-select and toggle one file inside it.
        int viewType = adapter.getItemViewType(position);
        if (viewType == R.layout.album_sticky_date_header) {
            // 当选中日期 如果不是处于选择模式，直接忽略
            if (!adapter.isMultiSelectMode()) {
                return true;
            }
            // header是否被选中 toggle去反
            boolean headerSelected = !(adapter.getCheckedStates().containsKey(position)
                    && (Boolean) adapter.getCheckedStates().get(position));
            setHeaderChecked(position, headerSelected);
            // 同步设置header下的所有相片
            for (int i = position; i < items.size() - 1; i++) {
                // 到下一个header停住
                if (adapter.getItemViewType(i + 1) == R.layout.album_sticky_date_header) {
                    break;
                }
                eu.davidea.flexibleadapter.items.IFlexible item = items.get(i + 1);
                if (item instanceof AlbumSelectItem) {
                    AlbumSelectItem albumSelectItem = (AlbumSelectItem) item;
                    // 选择操作
                    if (headerSelected) {
                        adapter.getAlbumsByPath().put(albumSelectItem.getAlbumFile().originalPath, albumSelectItem.getAlbumFile());
                    } else {
                        // 取消选中操作
                        adapter.getAlbumsByPath().remove(albumSelectItem.getAlbumFile().originalPath);
                    }
                }
            }
            refreshVisibleItems();
        } else { // 点击相片
            eu.davidea.flexibleadapter.items.IFlexible item = (eu.davidea.flexibleadapter.items.IFlexible) adapter.getItem(position);
            if (item instanceof AlbumSelectItem) {
                AlbumSelectItem albumSelectItem = (AlbumSelectItem) item;
                if (!adapter.isMultiSelectMode()) {
                    // 1. 跳入预览界面 进行播放
                    openPhotoPreview(albumSelectItem.getAlbumFile());
                } else {
                    // 多选模式
                    adapter.setSelectMode(false);
                    // 1. 设置选中/撤销选中状态
                    toggleItemSelection(position, albumSelectItem);
                    // 2. 设置headerItem中Check状态
                    updateHeaderSelection((AlbumDateHeaderItem) (albumSelectItem.getHeader()));
                }
            }
        }
        // 不论进入选择模式和撤销选择模式都要调用
        updateSelectAllState();
        // 更新选中文件个数
        notifySelectionCount();
        // Returns false for every click, including the consumed header ones above.
        return false;
    }

    /**
     * 1、预览photo 2、播放 视频
     */
    private void openPhotoPreview(AlbumFile selectedFile) {
        // Only these file types open the preview; any other type does nothing.
        switch (selectedFile.fileType) {
            case TYPE_PANORAMA:
            case TYPE_RAW_IMG:
            case TYPE_NORMAL_IMG:
            case TYPE_RAW_N_JPG:
            case TYPE_VIDEO:
                // Pending list requests are cancelled and the queued thumbnail fetches dropped before leaving
                // for the preview.
                albumDataManager.cancelRequests();
                MApplication.getInstance()
                        .getAppComponent()
                        .resetExecutor();
                Intent intent = new Intent(activity, PhotoPreviewActivity.class);
                // The index in albumFiles is passed with the source "Camera"; it is -1 if the file
                // is no longer in the list.
                int clickIndex = albumFiles.indexOf(selectedFile);
                intent.putExtra("photo_preview_position", clickIndex);
                intent.putExtra("photo_preview_data_from", "Camera");
                startActivityForResult(intent, photoPreviewRequestCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press selects the photo at that position, entering multi-select first if needed.
        selectItemAt(position);
    }

    @Override
    public void refresh() {
        // A negative position enters multi-select without selecting any file.
        selectItemAt(-1);
    }

    /**
     * 当相册页面显示时
     */
    @Override
    public void onPageShown() {
        // Tells the host whether there are files, with the same sense as updateAlbumsHostState but
        // without the visibility check.
        if (albumsHost != null && albumFiles != null) {
            // 实时 跟新外层的UI状态
            albumsHost.onDeleteStateChanged(!albumFiles.isEmpty());
        }
    }

    private void selectItemAt(int position) {
        // Entering multi-select by this path leaves the selection empty and only redraws the
        // visible rows.
        if (position < 0) {
            if (adapter != null && !adapter.isMultiSelectMode()) {
                // 进入选择模式
                adapter.setSelectMode(true);
                adapter.setMultiSelectMode(true);
                // 刷新所有可见的item
                refreshVisibleItems();
                // 禁用下拉刷新
                swipeRefreshLayout.setEnabled(false);
            }
        } else {
            // 当选中header的时候 不需要刷新
            if (adapter.getItemViewType(position) != R.layout.album_item_view) {
                return;
            }

            eu.davidea.flexibleadapter.items.IFlexible item = (eu.davidea.flexibleadapter.items.IFlexible) adapter.getItem(position);
            if (item instanceof AlbumSelectItem) {
                AlbumSelectItem albumSelectItem = (AlbumSelectItem) item;
                // 1、当处于非选择模式状态
                if (!adapter.isMultiSelectMode()) {
                    adapter.setSelectMode(true);
                    // 设置进入选择模式状态
                    adapter.setMultiSelectMode(true);
                    // 选中当前相片
                    adapter.getAlbumsByPath().put(albumSelectItem.getAlbumFile().originalPath, albumSelectItem.getAlbumFile());
                    // 刷新所有可见的item
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    // 禁用下拉刷新
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    // 2、如果已经是多选模式 直接去反选中状态
                    adapter.setSelectMode(false);
                    toggleItemSelection(position, albumSelectItem);
                }
                // 2. 设置headerItem中Check状态
                updateHeaderSelection((AlbumDateHeaderItem) (albumSelectItem.getHeader()));
                // Select-all is recomputed only in the position branch; the negative branch only
                // reports the count.
                updateSelectAllState();
            }
        }
        // -------------------------------------统一进行处理------------------------------------
        // 更新选中文件个数
        notifySelectionCount();
        // 显示下载删除框
        if (downloadDelLayout.getVisibility() == View.GONE) {
            downloadDelLayout.setVisibility(View.VISIBLE);
        }
        // 选择模式
        if (albumsHost != null) {
            albumsHost.onLoadingChanged(true);
        }
    }

    // 设置选中 或者 取消选中相片
    private void toggleItemSelection(int position, AlbumSelectItem item) {
        // 1. 如果已经包含 进行删除
        if (adapter.getAlbumsByPath().containsKey(item.getAlbumFile().originalPath)) {
            adapter.getAlbumsByPath().remove(item.getAlbumFile().originalPath);
        } else {
            // 2. 不包含添加
            adapter.getAlbumsByPath().put(item.getAlbumFile().originalPath, item.getAlbumFile());
        }
        adapter.notifyItemChanged(position);
    }

    // 单张相片选择变化后 更新
    private void updateHeaderSelection(AlbumDateHeaderItem dateItem) {
        // The header counts as checked only if every photo under it is selected; a header with no
        // photos stays checked.
        boolean isSelected = true;
        int dateIndex = items.indexOf(dateItem);
        for (int i = dateIndex; i < items.size() - 1; i++) {
            // 到下一个header或加载更多时停住
            if (adapter.getItemViewType(i + 1) == R.layout.album_sticky_date_header
                    || adapter.getItemViewType(i + 1) == R.layout.item_load_more) {
                break;
            }
            eu.davidea.flexibleadapter.items.IFlexible item2 = items.get(i + 1);
            if (item2 instanceof AlbumSelectItem) {
                AlbumSelectItem photoItem = (AlbumSelectItem) item2;
                if (!adapter.getAlbumsByPath().containsKey(photoItem.getAlbumFile().originalPath)) {
                    isSelected = false;
                    break;
                }
            }
        }
        setHeaderChecked(dateIndex, isSelected);
    }

    private void setHeaderChecked(int position, boolean checked) {
        // Checks are keyed by position, so they stay valid only while rows keep their positions.
        adapter.getCheckedStates().put(position, checked);
        adapter.notifyItemChanged(position);
    }

    /**
     * Select-all holds only when every header has a check entry, none is false, and the selected
     * count equals the full file count. Example: 2 headers both checked and 10 of 10 files
     * selected gives true; after a page of 10 more loads, 10 of 20 gives false.
     */
    private void updateSelectAllState() {
        if (albumsHost != null) {
            // 当全部相片个数 和选中相片个数一致的时候
            if (adapter.getHeaderItems().size() == adapter.getCheckedStates().size()
                    && adapter.getAlbumsByPath().size() == albumFiles.size()
                    && !adapter.getCheckedStates().containsValue(false)) {
                albumsHost.onSelectAllStateChanged(true);
            } else {
                albumsHost.onSelectAllStateChanged(false);
            }
        }
    }

    // 全选、清除 中使用
    private void setAllSelected(boolean selected) {
        // Headers found in items get the flag by index; for photos, selecting adds each file,
        // while deselecting clears the whole map at each photo.
        for (int index = 0; index < items.size(); index++) {
            eu.davidea.flexibleadapter.items.IFlexible item = items.get(index);
            // 设置所有headerItem选中状态
            if (item instanceof eu.davidea.flexibleadapter.items.IHeader) {
                adapter.getCheckedStates().put(index, selected);
            } else if (item instanceof AlbumSelectItem) { // 设置所有photo选中状态
                if (selected) {
                    AlbumSelectItem photoItem = (AlbumSelectItem) item;
                    adapter.getAlbumsByPath().put(photoItem.getAlbumFile().originalPath, photoItem.getAlbumFile());
                } else {
                    adapter.getAlbumsByPath().clear();
                }
            }
        }
    }

    //==================================下载功能=================================================

    @PermissionRequest(requestCode = 107)
    public void downloadSelected() {
        // Downloading needs both storage permissions; without them a request is made with code
        // 107, the same code as this method's annotation.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            downloadFiles();
        } else {
            EasyPermissions.requestPermissions(this, "",
                    107, perms);
        }
    }

    /**
     * 添加选中文件到下载队列
     */
    private void downloadFiles() {
        // The selected files are read before the background task runs and before clearSelection
        // below resets the selection.
        final ArrayList<AlbumFile> finalSelectPhotos = adapter.getAllAlbums();
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                // 去重操作
                List<AlbumFile> repeatAlbumFiles = CameraFileDownloadHelper.getInstance().addFiles(finalSelectPhotos);
                CameraFileDownloadHelper.getInstance().startAll();
                if (!repeatAlbumFiles.isEmpty()) {
                    // postLong is used because this runs on the AsyncRunner thread, not the UI
                    // thread.
                    ToastUtil.postLong(getString(R.string.album_download_duplicate_warn, repeatAlbumFiles.size()));
                }
                albumDataManager.cancelRequests();
                StatisticHelper.trackCountEvent("category_album", "DownloadManagement");
                // 跳转到下载界面
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityNavigator.launch(activity, CameraDownloadActivity.class);
                    }
                });
            }
        });
        clearSelection();
        if (albumsHost != null) {
            albumsHost.onDeleteRequested();
        }
    }

    // ===================================删除功能=============================================
    private void deleteFromCamera(List<AlbumFile> selectedPhotos) {
        // Results come back through albumLoadListener: code 103 from onFileResult for each deleted
        // file, or action 103 from onStatus on failure.
        if (albumsHost != null) {
            albumsHost.onSelectionModeExited();
        }
        albumDataManager.deleteFiles(selectedPhotos);
    }

    @Override
    public void setSelectionMode(boolean isMultiMode, boolean isClickAll) {
        // Both arguments are ignored; any call simply leaves multi-select.
        clearSelection();
    }

    /**
     * 必须检测mActivity是否为空，不为空才进行初始化
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visible only when both this page and its parent fragment are visible.
        if (parentFragment != null) {
            isUserVisible = isVisibleToUser && parentFragment.getUserVisibleHint();
        } else {
            isUserVisible = isVisibleToUser;
        }
        Logger.debug(TAG, "---->>>---------cameraalbumfragment--------------" + isUserVisible);

        // Without an attached activity nothing is registered, so a hint that arrives before attach
        // loads nothing.
        if (isUserVisible && activity != null) {
            // 绑定监听器
            BleCameraManager.getInstance().addListener(cameraStateListener);
            CameraWifiManager.getInstance().addListener(connectionListener);
            // Marks the Wi-Fi manager as connecting so loadAlbumList may start a camera
            // connection.
            CameraWifiManager.getInstance().setConnecting(true);
            if (multiStateView != null) {
                multiStateView.setViewState(3);
            }
            if (albumDataManager != null) {
                albumDataManager.setListener(albumLoadListener);
            }
            Logger.debug(TAG, "---is visible to user");
            if (albumFiles != null) {
                updateAlbumsHostState(albumFiles.isEmpty());
                loadAlbumList();
            }
        } else {
            // Hiding the page detaches the Wi-Fi and BLE listeners and clears the connecting flag;
            // the album manager listener stays set.
            CameraWifiManager.getInstance().removeListener(connectionListener);
            BleCameraManager.getInstance().removeListener(cameraStateListener);
            CameraWifiManager.getInstance().setConnecting(false);
        }
    }

    @Override
    public void setEditMode(boolean all) {
        // Applies select-all when all is true and select-none when false, only while the page is
        // visible.
        if (isUserVisible) {
            // 全选or反选
            adapter.setSelectMode(false);
            setAllSelected(all);
            refreshVisibleItems();
            if (albumsHost != null) {
                albumsHost.onSelectionChanged(adapter.isMultiSelectMode(),
                        adapter.getAlbumsByPath().size());
            }
        }
    }

    private void loadAlbumList() {
        // The album can load only when a camera is bound, BLE or camera Wi-Fi is connected, and
        // Wi-Fi is on; otherwise refreshConnectionState shows why.
        if (CameraManager.getInstance().isBound() &&
                (BleCameraManager.getInstance().isConnected() || CameraWifiManager.getInstance().isConnectedToCamera()) &&
                CameraWifiManager.getInstance().isWifiEnabled()) {
            // Example: bound, BLE connected, not on the camera's Wi-Fi and the connecting flag set
            // starts a BLE scan and Wi-Fi connect, and connectionListener continues. With the flag
            // clear, the reload below is tried instead.
            if (CameraManager.getInstance().isBound() && !CameraWifiManager.getInstance().isConnectedToCamera() &&
                    CameraWifiManager.getInstance().isConnecting()) {
                if (multiStateView != null) {
                    multiStateView.setViewState(3);
                }
                BleCameraManager.getInstance().startScanAndConnect();
                CameraWifiManager.getInstance().connectToCamera();
                isConnecting = true;
            } else {
                if (isUserVisible) {
                    // State 3 is skipped while pull-to-refresh is disabled, for example during a
                    // pull or in multi-select, so the grid stays visible.
                    if (multiStateView != null && swipeRefreshLayout.isEnabled()) {
                        multiStateView.setViewState(3);
                    }
                    albumDataManager.reload();
                }
            }
        } else {
            refreshConnectionState();
        }
    }

    // 根据日期进行分组 不能覆盖
    private void groupByDate(List<AlbumFile> fileList) {
        // Builds one header per date label, reused through the map; photos keep the order of
        // fileList, so a label seen again later joins the earlier header.
        HashMap<String, AlbumDateHeaderItem> dateHeaderMap = new HashMap<>(fileList.size());
        items.clear();
        for (AlbumFile file : fileList) {
            long time = file.createTime;
            // A 10-digit value is taken as seconds and made milliseconds, so 1500000000 becomes
            // 1500000000000; other lengths are used as milliseconds.
            if (String.valueOf(time).length() == 10) {
                time *= 1000;
            }
            String dateStr;
            // Today, yesterday and dates are all judged in GMT, not the device time zone.
            if (DateUtils.isToday(time, TimeZone.getTimeZone("GMT"))) {
                dateStr = getString(R.string.album_today);
            } else if (DateUtils.isYesterday(time, TimeZone.getTimeZone("GMT"))) {
                dateStr = getString(R.string.album_yesterday);
            } else {
                dateStr = DateUtils.formatDateInZone("yyyy/MM/dd", time,
                        TimeZone.getTimeZone("GMT"));
            }
            // 在相应分组下 添加photoItem元素
            if (dateHeaderMap.containsKey(dateStr)) {
                AlbumDateHeaderItem dateHeaderItem = dateHeaderMap.get(dateStr);
                AlbumSelectItem photoItem = new AlbumSelectItem(file, dateHeaderItem);
                items.add(photoItem);
            } else {
                AlbumDateHeaderItem dateHeaderItem = new AlbumDateHeaderItem();
                dateHeaderItem.setDate(dateStr);
                dateHeaderMap.put(dateStr, dateHeaderItem);
                AlbumSelectItem photoItem = new AlbumSelectItem(file, dateHeaderItem);
                items.add(photoItem);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a visible page checks the connection and resumes pending downloads on resume.
        if (isUserVisible) {
            checkConnectionState();
            // 继续下载相关操作
            CameraFileDownloadHelper.getInstance().resumeSilently();
        }
    }

    private void checkConnectionState() {
        if (CameraManager.getInstance().isBound() &&
                (BleCameraManager.getInstance().isConnected() || CameraWifiManager.getInstance().isConnectedToCamera()) &&
                CameraWifiManager.getInstance().isWifiEnabled()) {
            // When the connection holds but the connecting flag is clear, the state is refreshed
            // and the flag set, and loading waits for the next call.
            if (!CameraWifiManager.getInstance().isConnecting()) {
                refreshConnectionState();
                CameraWifiManager.getInstance().setConnecting(true);
                return;
            }
            if (albumFiles.isEmpty()) {
                multiStateView.setViewState(3);
                loadAlbumList();
            } else {
                // Regroups when there are no rows yet or the language changed since the last
                // grouping; otherwise only the visible rows are redrawn.
                if (items == null || items.isEmpty() || !AppEnvironment.getLanguage().equals(lastAlbumKey)) {
                    lastAlbumKey = AppEnvironment.getLanguage();
                    multiStateView.setViewState(3);
                    showGroupedList();
                } else {
                    refreshVisibleItems();
                }
            }
        } else {
            refreshConnectionState();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is stored only if the activity implements AlbumsListener, and it is told this
        // fragment is selected.
        if (getActivity() instanceof AlbumsListener) {
            albumsHost = (AlbumsListener) getActivity();
            albumsHost.onAlbumsFragmentSelected(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared file list and rows, cancels pending requests and detaches every
        // manager listener.
        albumFiles.clear();
        items.clear();
        recyclerView = null;
        albumDataManager.cancelRequests();
        CameraWifiManager.getInstance().removeListener(connectionListener);
        albumDataManager.removeListener();
        if (adapter != null) {
            adapter = null;
        }
        // unregisterReceiver throws when the receiver was never registered, for example if no view
        // was created; the catch lets destroy continue.
        try {
            getContext().getApplicationContext().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BleCameraManager.getInstance().removeListener(cameraStateListener);
    }

    //======================================辅助方法=====================================================
    private void stopRefreshing() {
        // Also clears isLoadingMore, so a refresh result ends any page request started before it.
        isLoadingMore = false;
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.finishRefreshing();
    }

    // 根据数据刷新界面的实现方法
    private void showGroupedList() {
        // Rebuilds rows from albumFiles, picks the view state, resets the adapter's selection,
        // redraws everything and reports emptiness to the host.
        groupByDate(albumFiles);
        updateViewState();
        if (adapter != null) {
            adapter.resetSelection();
            adapter.notifyDataSetChanged();
        }
        updateAlbumsHostState(albumFiles.isEmpty());
    }

    private void updateAlbumsHostState(boolean showWarning) {
        // Tells a visible page's host whether there are files; showWarning true means none.
        if (albumsHost != null && isUserVisible) {
            // 实时 跟新外层的UI状态
            albumsHost.onDeleteStateChanged(!showWarning);
        }
    }

    private void clearItems() {
        albumFiles.clear();
        items.clear();
        if (adapter != null) {
            // Notifies the old row count after clearing, using the adapter's current count.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    private void updateViewState() {
        // An empty list shows state 2 with pull-to-refresh off; otherwise state 0 with it on.
        multiStateView.setViewState(albumFiles.isEmpty() ? // 相册为空时
                2 : 0);
        swipeRefreshLayout.setEnabled(!albumFiles.isEmpty());
    }

    private void refreshConnectionState() {
        // Skipped while hidden, while a connection attempt is running, or without an activity.
        if (!isUserVisible) {
            Logger.debug(TAG, "not visible to user.");
            return;
        }
        if (isConnecting) {
            Logger.debug(TAG, "connecting...");
            return;
        }
        if (activity == null) {
            Logger.debug(TAG, "mActivity is null");
            return;
        }
        stopRefreshing();
        clearItems();
        // Not bound shows state 4, bound but not on the camera's Wi-Fi shows state 5; both disable
        // pull-to-refresh and refresh the main activity's tabs. Otherwise it shows state 3 and
        // loads.
        if (!CameraManager.getInstance().isBound()) {
            multiStateView.setViewState(4);
            updateAlbumsHostState(true);
            swipeRefreshLayout.setEnabled(false);
            ((MainActivity) activity).refreshTab();
        } else if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            multiStateView.setViewState(5);
            updateAlbumsHostState(true);
            ((MainActivity) activity).refreshTab();
            swipeRefreshLayout.setEnabled(false);
        } else {
            multiStateView.setViewState(3);
            loadAlbumList();
        }
        // A connection change always ends multi-select.
        if (adapter != null && adapter.isMultiSelectMode()) {
            clearSelection();
        }
    }

    /**
     * Like refreshConnectionState but without the visibility and connecting guards, without
     * refreshing the tabs, and ending in state 1 instead of reloading.
     */
    private void onConnectionError() {
        if (activity == null) {
            Logger.debug(TAG, "mActivity is null");
            return;
        }
        stopRefreshing();
        clearItems();
        if (!CameraManager.getInstance().isBound()) {
            multiStateView.setViewState(4);
            updateAlbumsHostState(true);
            swipeRefreshLayout.setEnabled(false);
        } else if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            multiStateView.setViewState(5);
            updateAlbumsHostState(true);
            swipeRefreshLayout.setEnabled(false);
        } else {
            multiStateView.setViewState(1);
        }
        if (adapter.isMultiSelectMode()) {
            clearSelection();
        }
    }

    protected GridLayoutManager createLayoutManager() {
        // Four columns; setSpanSizeLookup gives headers and the load-more row all 4 spans.
        GridLayoutManager gridLayoutManager = new YSmoothScrollGridLayoutManager(getActivity(), 4);
        setSpanSizeLookup(gridLayoutManager);
        return gridLayoutManager;
    }

    private void setSpanSizeLookup(GridLayoutManager gridLayoutManager) {
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Photos take 1 span, so a date with 6 photos shows a header row, a row of 4 and a
                // row of 2. Missing adapter or out-of-range positions fall back to 1.
                if (adapter == null) {
                    return 1;
                }
                if (position < 0 || position >= adapter.getItemCount()) {
                    return 1;
                }
                switch (adapter.getItemViewType(position)) {
                    case R.layout.album_item_view:
                        return 1;
                    case R.layout.album_sticky_date_header:
                        return 4;
                    case R.layout.item_load_more:
                        return 4;
                    default:
                        return 1;
                }
            }
        });
    }

    /**
     * 监听RecyclerView滑动，到底部时加载更多
     */
    private void initLoadMoreTouch() {
        // A second path to paging: an upward swipe of more than 100 pixels when the list cannot
        // scroll further down loads the next page. Example: down at y 800, move to 650, and 150
        // passes the test.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        if ((startY - event.getY()) > 100) {// 手指向上滑动
                            //如果正在加载更多过程中，跳过该次触摸事件
                            if (!isLoadingMore && !ViewCompat.canScrollVertically(recyclerView, 1)) {
                                isLoadingMore = true;
                                albumDataManager.loadNextPage();
                                // Resetting startY to 0 makes later moves in the same gesture fail
                                // the test, so one gesture asks for one page.
                                startY = 0;
                            }
                        }
                        break;
                }
                // Returning false leaves the event to the RecyclerView, so scrolling still works.
                return false;
            }
        });
    }


    /**
     * "加载更多"的回调事件
     */
    private FlexibleAdapter.EndlessScrollListener loadMoreListener = new FlexibleAdapter.EndlessScrollListener() {
        @Override
        public void onLoadMore() {
            Logger.debug(TAG, "Load more files...");
            // Ignored while a page request is running; when there are no more pages the footer is
            // closed instead.
            if (isLoadingMore) {
                return;
            }
            if (albumDataManager.hasMore()) {
                isLoadingMore = true;
                albumDataManager.loadNextPage();
            } else {
                if (adapter != null) {
                    // 隐藏加载更多
                    Logger.warn(TAG, "------------no more files-------------");
                    adapter.onLoadMoreComplete((List) null);
                }
                Logger.debug(TAG, "-->总照片数--" + albumFiles.size());
            }
        }
    };

    private void showDeleteConfirm() {
        String message;
        // The message warns when any selected file is protected.
        if (adapter.getProtectedAlbums().size() > 0) {
            message = getString(R.string.album_delete_warning);
        } else {
            message = getString(R.string.album_delete_without_warning);
        }
        DeleteConfirmDialog.newInstance(getFragmentManager())
                .setTitle(message)
                .setOnPositiveClickListener(new DeleteConfirmDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(DeleteConfirmDialog dialog) {
                        // The Fresco image pipeline is paused during the delete and resumed when
                        // it finishes or is cancelled.
                        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().pause();
                        isDeleting = false;
                        dialog.dismiss();
                        // State 5 is the one set when the camera's Wi-Fi is not connected; no
                        // delete is sent then.
                        if (multiStateView.getViewState() != 5) {
                            showDeleteProgress();
                            deleteFromCamera(adapter.getAllAlbums());
                        }
                    }
                })
                .setOnNegativeClickListener(new DeleteConfirmDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick(DeleteConfirmDialog dialog) {
                        dialog.dismiss();
                        if (adapter != null && adapter.isMultiSelectMode()) {
                            downloadDelLayout.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .show2();
    }

    private void showDeleteProgress() {
        // The dialog is shown only while the fragment manager is alive and the fragment is
        // attached; showAllowingStateLoss tolerates a saved state.
        if (getFragmentManager() != null
                && !getFragmentManager().isDestroyed()
                && !isDetached()) {
            progressDialog = ProgressDialog.newInstance(getFragmentManager());
            progressDialog.setCancelable(false);
            progressDialog.setTitle(getString(R.string.album_del_camera_photos));
            // Max is the number of selected files, matching one delete confirmation per file.
            progressDialog.setMax(adapter.getAllAlbums().size());
            progressDialog.setProgressListener(new ProgressDialog.ProgressListener() {
                @Override
                public void onCancelled() {
                    com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
                    // After cancel, later delete confirmations regroup the list one by one, since
                    // the dialog no longer closes it out.
                    isDeleting = true;
                    albumDataManager.stopLoading();
                    clearSelection();
                }

                @Override
                public void onDismissed() {

                }
            });
            progressDialog.showAllowingStateLoss();
        }
    }

    private void refreshVisibleItems() {
        if (adapter != null && layoutManager != null) {
            // Example: rows 8 to 19 visible notifies 12 rows, then scrolls row 8 back to the top
            // so the redraw does not shift the view.
            int startPos = layoutManager.findFirstVisibleItemPosition();
            int endPos = layoutManager.findLastVisibleItemPosition();
            // The count is endPos - startPos + 1, so the row at endPos itself is notified too.
            adapter.notifyItemRangeChanged(startPos, endPos - startPos + 1);
            layoutManager.scrollToPositionWithOffset(startPos, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the preview regroups; other results leave the list as it
        // is.
        if (requestCode == photoPreviewRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                showGroupedList();
            }
        }
    }

    /**
     * 刷新adapter中所有headerView的选中状态
     */
    private void refreshAllHeaders() {
        // Recomputes the check of every header from its photos; used after new pages arrive in
        // multi-select.
        for (eu.davidea.flexibleadapter.items.IHeader headerItem : adapter.getHeaderItems()) {
            updateHeaderSelection((AlbumDateHeaderItem) headerItem);
        }
    }

    @Override
    public void refreshList() {

    }

    public void setParentFragment(Fragment fragment) {
        // Used by setUserVisibleHint to include the parent's visibility.
        this.parentFragment = fragment;
    }

    // 监听网络变化
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // A disconnect, or a connection to a network other than the camera, refreshes the
                // connection state; other states are ignored.
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED ||
                        (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED &&
                                !CameraWifiManager.getInstance().isConnectedToCamera())) {
                    refreshConnectionState();
                }
            }
        }
    };

    private void registerConnectivityReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, intentFilter);
    }


    /**
     * Created with the looper of the thread that built the fragment; every message type is handled
     * here.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case refreshMessage:
                    stopRefreshing();
                    showGroupedList();
                    break;
                case deleteErrorMessage:
                    ToastUtil.showShort(getString(R.string.album_del_photos_error));
                    // 如果正在删除相片，遇到错误，直接取消
                    if (progressDialog != null) {
                        // A delete error closes the dialog, regroups the remaining files and
                        // leaves multi-select.
                        progressDialog.dismissAndRemove();
                    }
                    showGroupedList();
                    clearSelection();
                    break;
                case deleteItemMessage:
                    AlbumFile albumFile = (AlbumFile) msg.obj;
                    if (progressDialog != null) {
                        // Progress counts every confirmation, protected files included, so the
                        // dialog reaches max once each selected file has reported.
                        progressDialog.setProgress(progressDialog.getProgress() + 1);
                    }
                    // Protected files stay both in the list and in the download queue.
                    if (!albumFile.isProtected) {
                        CameraFileDownloadHelper.getInstance().removeFileByPath(albumFile.originalPath);
                    }
                    // 从数据集合中移除
                    if (!albumFile.isProtected && albumFiles.contains(albumFile)) {
                        albumFiles.remove(albumFile);
                        if (isDeleting) {
                            showGroupedList();
                        }
                        Logger.debug(TAG, "---------从数据集中删除照片--------" + albumFile.originalPath);
                    }
                    // Example: 5 selected with 2 protected gives max 5; after the fifth message 3
                    // files are removed and the delete finishes. An empty list afterwards starts a
                    // reload.
                    if (progressDialog != null && progressDialog.getProgress() == progressDialog.getMax()) {
                        ToastUtil.showShort(R.string.album_del_photos_success);
                        progressDialog.dismissAndRemove();
                        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
                        // 将数据集合  重新丢给items
                        showGroupedList();
                        clearSelection();
                        if (albumFiles == null || albumFiles.isEmpty()) {
                            multiStateView.setViewState(3);
                            loadAlbumList();
                        }
                    }
                    break;
                case loadFinishedMessage:
                    // Ends the page request, closes the footer and regroups with the new files.
                    isLoadingMore = false;
                    if (adapter != null) {
                        adapter.onLoadMoreComplete((List) null);
                    }
                    showGroupedList();
                    // showGroupedList rebuilt the rows and updateViewState re-enabled
                    // pull-to-refresh, so multi-select mode disables it again and recomputes
                    // header checks and the select-all state for the new rows.
                    if (adapter != null && adapter.isMultiSelectMode()) { // 检查选中状态
                        swipeRefreshLayout.setEnabled(false);
                        updateSelectAllState();
                        refreshAllHeaders();
                    }
                    break;
                case reconnectMessage:
                    // Cleared first so refreshConnectionState is not skipped; then the Wi-Fi
                    // manager's connecting flag is cleared as well.
                    isConnecting = false;
                    // 相机状态改变时调用
                    refreshConnectionState();
                    CameraWifiManager.getInstance().setConnecting(false);
                    break;
            }
        }
    };
}
