/*
 * Shows the album files stored on the phone in a four-column grid grouped under date headers, lets
 * the user select files to share or delete, and keeps the grid current as files arrive from camera
 * downloads, the picture editor and external imports. The shared albums list is filled on a
 * background thread by the AlbumLoader, sorted, and then turned by groupByDate into the flat items
 * list that the adapter displays. Selection lives in the adapter's albums-by-path map, keyed by
 * originalPath, and in its checked-states map for headers, keyed by adapter position. Background
 * work reports back through messageHandler, so list and dialog changes happen on the thread that
 * created the fragment. Every listener and receiver registered in onCreate is removed again in
 * onDestroy.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;

import com.pd.activity.LocalPicEditActivity;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoShareActivity;
import com.syvolin.mirrorlesscamera.adapter.AlbumSelectionAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.YiExifInterface;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;
import com.syvolin.mirrorlesscamera.permissions.PermissionRequest;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.AlbumLoader;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.TfCardHelper;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.AlbumDateHeaderItem;
import com.syvolin.mirrorlesscamera.view.AlbumSelectItem;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.mirrorlesscamera.widget.SuperSwipeRefreshLayout;
import com.syvolin.util.Logger;
import com.priberex.common.util.AsyncRunner;
import com.priberex.common.util.YSmoothScrollGridLayoutManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LocalAlbumsFragment extends AbstractAlbumsFragment implements LocalPicEditActivity.FreshEditImageListener,
        AlbumLoader.ThumbnailListener, FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {

    /**
     * Same list object that MApplication.getSelectedAlbums() returns, and replaced by it again in
     * onActivityResult. Background threads change it only inside synchronized (albums). Its sorted
     * order is the index order that openPreview hands to the preview screen.
     */
    private List<AlbumFile> albums;
    private AlbumSelectionAdapter adapter;
    private AlbumLoader repository;
    private GridLayoutManager layoutManager;

    private boolean visibleToUser;
    private boolean deleteCancelled;
    /**
     * Files that arrive while multi-select mode is on. They are held back so the grid does not
     * shift under the user, and clearSelection merges them into albums.
     */
    private List<AlbumFile> pendingAlbums = new ArrayList<>();
    /**
     * Decides in loadAlbums whether a missing storage permission is requested from the user or
     * quietly ends the refresh.
     */
    private RefreshMode refreshMode = RefreshMode.MANUALLY;
    private SuperSwipeRefreshLayout refreshLayout;
    private View downloadDelBar;
    private RecyclerView recyclerView;

    private Animation enterAnimation;
    private Animation exitAnimation;
    private ProgressDialog progressDialog;
    private LocalBroadcastManager broadcastManager;

    private AlbumsListener selectionListener;
    /**
     * The adapter receives this exact list, so rebuilding it in groupByDate and then notifying the
     * adapter is what changes the grid. groupByDate adds one AlbumSelectItem per file, each linked
     * to its date header.
     */
    private List<eu.davidea.flexibleadapter.items.IFlexible> items = new ArrayList<>();

    private MultiStateView stateView;
    private View rootView;
    /**
     * Language in effect when the list was last built. onResume compares it with the current
     * language and rebuilds, so the "today" and "yesterday" headers follow a language change.
     */
    private String albumKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAnimations();
        // The loader reports finished thumbnails through onThumbnailsRefreshed.
        repository = new AlbumLoader(activity);
        repository.setListener(this);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        // The receiver handles local deletion broadcasts, such as one sent for a file deleted from
        // the preview screen.
        broadcastManager.registerReceiver(deleteReceiver, new IntentFilter("INTENT_DEL_ALBUM_FILE"));
        albums = MApplication.getInstance().getSelectedAlbums();
        // Files that the camera download helper saves locally reach the grid through
        // mediaChangeListener.
        CameraFileDownloadHelper.getInstance().addListener(mediaChangeListener);
        //图片编辑监听 必要
        LocalPicEditActivity.setFreshEditImageListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        String[] mPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getActivity(), mPermissions)) {
            // The list is rebuilt only when nothing has been built yet or the language changed.
            // Otherwise the current grid and any selection stay as they are on every resume.
            if (items == null || items.isEmpty() || !AppEnvironment.getLanguage().equals(albumKey)) {
                albumKey = AppEnvironment.getLanguage();
                if (albums == null || albums.isEmpty()) {
                    // State 2 is also the state updateStateView uses for an empty list. Here it
                    // covers both an empty list and a missing permission.
                    stateView.setViewState(2);
                } else {
                    showGroupedList();
                }
            }
        } else {
            stateView.setViewState(2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host activity that implements AlbumsListener gets the callbacks. Otherwise
        // selectionListener stays null, and every call guarded by a null check on it is skipped.
        if (getActivity() instanceof AlbumsListener) {
            selectionListener = (AlbumsListener) getActivity();
            selectionListener.onAlbumsFragmentSelected(this);
        }
    }

    // 检查权限状态，请求读sdcard的权限
    @PermissionRequest(requestCode = 108)
    public void loadAlbums() {
        String[] mPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With permission the albums are rescanned. A manual pull-to-refresh asks for permission,
        // and an automatic refresh just stops the spinner.
        if (EasyPermissions.hasPermissions(getActivity(), mPermissions)) {
            Logger.debug("LocalAlbumsFragment", "-----具有读sdcard权限-----");
            scanMediaStore();
        } else if (refreshMode == RefreshMode.MANUALLY) {// 手动执行刷新操作，需要请求SDcard的权限
            stateView.setViewState(2);
            EasyPermissions.requestPermissions(this, "", 108, mPermissions);
        } else {// 自动刷新的时候，不处理请求权限的问题
            finishRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and kept, so a later onCreateView reuses the same views
        // but runs every init step again. That creates a new adapter and a new layout manager each
        // time.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_albums_local, container, false);
        initStateView();
        initButtons();
        initRecyclerView();
        initRefresh();
        return rootView;
    }

    private void initAnimations() {
        enterAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_bottom_in);
        exitAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_bottom_out);
    }

    private void initStateView() {
        stateView = (MultiStateView) rootView.findViewById(R.id.msv);
    }

    private void initButtons() {
        downloadDelBar = rootView.findViewById(R.id.download_del_rl);
        rootView.findViewById(R.id.share_tv).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.del_tv).setOnClickListener(itemClickListener);
    }

    // 下拉刷新
    private void initRefresh() {
        refreshLayout = (SuperSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SuperSwipeRefreshLayout.OnRefreshListener() {
            @Override
            //下拉刷新数据
            public void onRefresh() {
                super.onRefresh();
                refreshMode = RefreshMode.MANUALLY;
                loadAlbums();
            }
        });
    }

    // 初始化SelectionAdapter
    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, notifyItemChanged and range updates redraw rows in place with no
        // change animation.
        recyclerView.setItemAnimator(null);

        // The sticky header container view is handed to the adapter along with the shared items
        // list.
        adapter = new AlbumSelectionAdapter(items, this, rootView.findViewById(R.id.sticky_header_container1));
        adapter.setAutoScrollOnExpand(false).setAutoCollapseOnExpand(false);
        adapter.setStickyHeaders(true);
        adapter.initialize();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (null != adapter) {
                    // Select mode is switched on whenever scrolling stops and off while the list
                    // moves.
                    adapter.setSelectMode(newState == RecyclerView.SCROLL_STATE_IDLE);
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Fresco's image pipeline is paused during scrolling and resumed when idle, so
                    // images load only once the list settles.
                    com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
                } else {
                    com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().pause();
                }
            }
        });
    }

    // 判断每一组的内容是否是视频
    private boolean hasNonVideo(Collection<AlbumFile> albums) {
        // Returns true at the first file that is not a video. For {video, jpg} it returns true,
        // and for an empty collection it returns false.
        for (AlbumFile album : albums) {
            if (album.fileType != AlbumFile.FileType.TYPE_VIDEO) {
                return true;
            }
        }
        return false;
    }

    //检查是否处于多选模式中
    @Override
    public boolean handleBackPressed() {
        //In multi-selection mode (and fragment visible) check back button press.
        if (!visibleToUser || !adapter.isMultiSelectMode()) {
            return false;
        }
        //If some items are selected de-select them.
        if (adapter.getAlbumsByPath().size() > 0) {
            selectAllItems(false);
            updateSelectAllState();
            updateSelectionCount();
            refreshVisibleItems();
        } else {
            //Otherwise close the multi-selection mode
            clearSelection(true, true);
        }
        return true;
    }

    /**
     * Leaves multi-select mode. It deselects everything, merges pending files, hides the
     * share/delete bar, tells the listener, and re-enables pull-to-refresh.
     */
    private void clearSelection(boolean restoreSystemUiVisibility, boolean shouldSelect) {
        if (adapter != null) {
            adapter.setSelectMode(true);
            adapter.setMultiSelectMode(false);
        }
        selectAllItems(false);
        // Pending files are appended and the whole list is re-sorted. The rebuild is then posted
        // through the handler rather than run inline.
        if (pendingAlbums.size() > 0) {
            albums.addAll(pendingAlbums);
            pendingAlbums.clear();
            Collections.sort(albums);
            messageHandler.obtainMessage(MESSAGE_REFRESH_LIST).sendToTarget();
        }
        if (downloadDelBar != null) {
            downloadDelBar.setVisibility(View.GONE);
        }
        if (selectionListener != null) {
            selectionListener.onSelectionModeExited();
            selectionListener.onLoadingChanged(false);
        }
        if (selectionListener != null) {
            selectionListener.onSelectAllStateChanged(false);
        }
        if (refreshLayout != null) {
            refreshLayout.setEnabled(true);
        }
        refreshVisibleItems();
    }

    private void updateSelectionCount() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(adapter.isMultiSelectMode(), adapter.getAlbumsByPath().size());
        }
    }

    /**
     * The dialog maximum becomes the number of selected files. The background loop then walks
     * adapter.getAllAlbums(), and this method assumes showProgressDialog has already created
     * progressDialog.
     */
    private void deleteSelected() {
        if (selectionListener != null)
            selectionListener.onSelectionModeExited();
        progressDialog.setMax(adapter.getAlbumsByPath().size());
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AlbumFile> loopUpCollection = adapter.getAllAlbums();
                int i = 0;
                while (i < loopUpCollection.size()) {
                    // The flag is set from the dialog's cancel callback on the main thread and
                    // checked only between files. Files handled before a cancel stay deleted.
                    if (deleteCancelled) {
                        messageHandler.obtainMessage(MESSAGE_REFRESH_LIST2).sendToTarget();
                        return;
                    }
                    AlbumFile album = loopUpCollection.get(i);
                    // Locks albums the same way scanMediaStore does, so a scan and a delete never
                    // change the list at the same time.
                    synchronized (albums) {
                        albums.remove(album);
                    }
                    // Progress is posted before the file itself is removed, counting from 1. With
                    // three files the dialog receives 1, 2 and 3.
                    messageHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS, ++i, 0).sendToTarget();
                    TfCardHelper sm = TfCardHelper.getInstance();
                    // Files on the TF card go to TfCardHelper. Other normal images lose their file
                    // and loader record, raw images also lose their thumbnail and preview files,
                    // and each non-card file then also passes through deleteAlbums.
                    if (sm.isOnTfCard(album.originalPath.substring("file://".length()))) {
                        sm.isFileValid(album);
                    } else {
                        if (album.fileType == AlbumFile.FileType.TYPE_NORMAL_IMG) {
                            boolean deleteSync = FileUtils.deleteRecursively(album.originalPath.substring(6));
                            repository.deleteAlbum(album);
                            Logger.debug("LocalAlbumsFragment", "----删除----" + deleteSync);

                        } else if (album.fileType == AlbumFile.FileType.TYPE_RAW_IMG) {
                            FileUtils.deleteRecursively(album.originalPath.substring(6));
                            FileUtils.deleteRecursively(album.thumbnail.substring(6));
                            FileUtils.deleteRecursively(album.previewUrl.substring(6));
                            repository.deleteAlbum(album);
                        }
                        repository.deleteAlbums(new ArrayList<AlbumFile>(Collections.singletonList(album)));
                    }
                }
                // Sent only when the loop finishes without a cancel. The handler then rebuilds the
                // grid, dismisses the dialog and leaves selection mode.
                messageHandler.obtainMessage(MESSAGE_REFRESH_LIST1).sendToTarget();
            }
        });
    }

    @Override
    public void setSelectionMode(boolean restoreSystemUiVisibility, boolean shouldSelect) {
        clearSelection(restoreSystemUiVisibility, shouldSelect);
    }

    @Override
    public void setUserVisibleHint(boolean visibleToUser) {
        Logger.debug("LocalAlbumsFragment", "---->>>---------localalbumfragment--------------" + visibleToUser);
        // Loading is tied to page visibility, so a hidden page does not scan until it is shown.
        this.visibleToUser = visibleToUser;
        loadIfVisible();
    }

    @PermissionRequest(requestCode = 108)
    private void loadIfVisible() {
        if (visibleToUser) {
            if (albums == null || albums.isEmpty()) {
                String[] mPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (EasyPermissions.hasPermissions(getActivity(), mPermissions)) {
                    if (stateView != null)
                        stateView.setViewState(3);
                    scanMediaStore();
                } else {
                    if (stateView != null)
                        stateView.setViewState(2);
                    // 向上抛出请求权限代码
                    EasyPermissions.requestPermissions(this, "", 108, mPermissions);
                }
            }
            // Tells the host whether there is anything to delete, even when no scan was needed.
            if (albums != null)
                updateEmptyState(albums.isEmpty());
        }
    }

    @Override
    public void setEditMode(boolean shouldSelect) {
        // With shouldSelect true every file and header is marked selected, and with false all are
        // cleared. The host then gets the new count.
        if (visibleToUser) {
            adapter.setSelectMode(false);
            selectAllItems(shouldSelect);
            refreshVisibleItems();
            if (selectionListener != null)
                selectionListener.onSelectionChanged(adapter.isMultiSelectMode(), adapter.getAlbumsByPath().size());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unhooks every listener set up in onCreate. Nulling adapter makes the later callbacks
        // that check it, such as onThumbnailsRefreshed and the scroll listener, skip their work.
        repository.setListener(null);
        broadcastManager.unregisterReceiver(deleteReceiver);
        adapter = null;
        recyclerView = null;
        CameraFileDownloadHelper.getInstance().removeListener(mediaChangeListener);
        LocalPicEditActivity.removeFreshEditImageListener();
    }

    @Override
    public void onThumbnailsRefreshed() {
        if (adapter != null) {
            // The adapter is notified through runOnUiThread, so the update runs on the main thread
            // whichever thread the loader calls back on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    // 遍历本相册
    private void scanMediaStore() {
        // The loader query runs on AsyncRunner. The list is then refilled in place under the lock,
        // so the same list object shared with MApplication stays current.
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (null != albums) {
                    ArrayList<AlbumFile> loaded = repository.getAllAlbums();
                    synchronized (albums) {
                        albums.clear();
                        albums.addAll(loaded);
                        Collections.sort(albums);
                    }
                    // The UI is rebuilt only if the fragment is still attached when the scan ends.
                    if (null != getActivity()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showGroupedList();
                                finishRefresh();
                            }
                        });
                    }
                }
            }
        });
    }

    // 按时间分组，并显示每个分组的内容
    private void groupByDate(List<AlbumFile> albums) {
        // Rebuilds items from scratch. The HashMap gives one header object per date label, so
        // every file with the same label shares that header.
        items.clear();
        HashMap<String, AlbumDateHeaderItem> headers1 = new HashMap<>(albums.size());
        synchronized (albums) {
            for (AlbumFile album : albums) {
                long time = album.createTime;
                // A ten-digit value is taken as seconds and turned into milliseconds. For example
                // 1500000000 becomes 1500000000000 before the date checks.
                if (String.valueOf(time).length() == 10) {
                    time = time * 1000;
                }
                String date;
                // Today and yesterday get localized labels, and older files get a yyyy/MM/dd
                // label, so two files from the same older day share one header.
                if (DateUtils.isToday(time, null)) {
                    date = getString(R.string.album_today);
                } else if (DateUtils.isYesterday(time, null)) {
                    date = getString(R.string.album_yesterday);
                } else {
                    date = DateUtils.formatDate("yyyy/MM/dd", time);
                }
                if (headers1.containsKey(date)) {
                    AlbumDateHeaderItem header = headers1.get(date);
                    AlbumSelectItem item = new AlbumSelectItem(album, header);
                    items.add(item);
                } else {
                    AlbumDateHeaderItem albumDateHeaderItem = new AlbumDateHeaderItem();
                    albumDateHeaderItem.setDate(date);
                    headers1.put(date, albumDateHeaderItem);
                    AlbumSelectItem item = new AlbumSelectItem(album, albumDateHeaderItem);
                    items.add(item);
                }
            }
        }
    }

    // 文件的点击事件 e接口的方法，recyclerview的点击事件
    @Override
    public boolean onItemClick(int position) {
        // Clicks on a hidden page and header clicks outside multi-select mode return true early
        // and skip the count updates.
        if (!visibleToUser)
            return true;
        //Get the view type at the specified position
        if (adapter.getItemViewType(position) == R.layout.album_sticky_date_header) {
            // Handle the header selection only if we are already in Selection Mode
            if (!adapter.isMultiSelectMode()) {
                return true;
            }
            // A position missing from checked states counts as unchecked, so the first click on a
            // header checks it and the next click unchecks it.
            boolean headerChecked = !(adapter.getCheckedStates().containsKey(position) && adapter.getCheckedStates().get(position));
            setSectionChecked(position, headerChecked);
            // Walks the rows after the header up to the next header or the end. For a header at 5
            // with files at 6 to 8 and the next header at 9, it covers 6, 7 and 8.
            int subPosition = position + 1;
            while (subPosition < items.size() && adapter.getItemViewType(subPosition) != R.layout.album_sticky_date_header) {
                AlbumSelectItem item = (AlbumSelectItem) items.get(subPosition);
                if (headerChecked) {
                    adapter.getAlbumsByPath().put(item.getAlbumFile().originalPath, item.getAlbumFile());
                } else {
                    adapter.getAlbumsByPath().remove(item.getAlbumFile().originalPath);
                }
                subPosition++;
            }
            refreshVisibleItems();
        } else {
            // In multi-select mode a file click toggles that file and rechecks its header.
            // Otherwise it opens the preview.
            AlbumSelectItem item = (AlbumSelectItem) adapter.getItem(position);
            if (adapter.isMultiSelectMode()) {
                adapter.setSelectMode(false);
                toggleItemSelection(position, item);
                updateSectionSelection(item);
            } else {
                openPreview(item.getAlbumFile());
            }
        }
        // Runs after both header and file clicks so the host's select-all flag and count stay in
        // step.
        updateSelectAllState();
        updateSelectionCount();
        return false;
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press enters multi-select mode with the pressed file already selected.
        toggleSelection(position);
    }

    @Override
    public void refresh() {
        // Position -1 enters multi-select mode without selecting any file.
        toggleSelection(-1);
    }

    @Override
    public void onPageShown() {
        if (selectionListener != null && albums != null)
            selectionListener.onDeleteStateChanged(!albums.isEmpty());
    }

    @Override
    public void refreshList() {
        importExternalFiles();
    }

    /**
     * A position that is not a file row returns before the count, the bar and the listener are
     * touched. Pull-to-refresh is disabled for as long as selection mode lasts.
     */
    private void toggleSelection(int position) {
        if (!visibleToUser)
            return;
        if (position < 0) {
            if (adapter != null && !adapter.isMultiSelectMode()) {
                adapter.setSelectMode(true);
                adapter.setMultiSelectMode(true);
                refreshVisibleItems();
                refreshLayout.setEnabled(false);
            }
        } else if (adapter != null) {
            if (adapter.getItemViewType(position) != R.layout.album_item_view)
                return;
            AlbumSelectItem item = (AlbumSelectItem) adapter.getItem(position);
            if (!adapter.isMultiSelectMode()) {
                adapter.setSelectMode(true);
                adapter.setMultiSelectMode(true);
                // When entering multi-select mode, every row is redrawn, not only the pressed one,
                // because the mode change affects each row.
                adapter.getAlbumsByPath().put(item.getAlbumFile().originalPath, item.getAlbumFile());
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                refreshLayout.setEnabled(false);
            } else {
                adapter.setSelectMode(false);
                toggleItemSelection(position, item);
            }
            updateSectionSelection(item);
            updateSelectAllState();
        }
        updateSelectionCount();
        // Shows the share/delete bar, which clearSelection hides again.
        if (null != downloadDelBar && downloadDelBar.getVisibility() == View.GONE)
            downloadDelBar.setVisibility(View.VISIBLE);
        if (selectionListener != null)
            selectionListener.onLoadingChanged(true);
    }

    private void updateSelectAllState() {
        if (selectionListener != null)
            if (adapter.getSelectedPositions().size() == adapter.getCheckedStates().size() && !adapter.getCheckedStates().containsValue(false))
                selectionListener.onSelectAllStateChanged(true);
            else
                selectionListener.onSelectAllStateChanged(false);
    }

    /**
     * Used after every change to albums. It rebuilds items, drops adapter selection state,
     * redraws, and updates both the host's delete flag and the state view.
     */
    private void showGroupedList() {
        groupByDate(albums);

        // Refresh
        if (adapter != null) {
            adapter.resetSelection();
            adapter.notifyDataSetChanged();
        }
        updateEmptyState(albums.isEmpty());
        updateStateView();
    }

    private void updateEmptyState(boolean empty) {
        if (selectionListener != null)
            selectionListener.onDeleteStateChanged(!empty);
    }

    private void updateStateView() {
        // State 2 for an empty list, state 0 otherwise.
        if (stateView != null)
            stateView.setViewState(albums.isEmpty() ? 2 : 0);
    }

    private void openPreview(AlbumFile album) {
        // Only videos, normal images and raw images open a preview. Other file types do nothing.
        switch (album.fileType) {
            case TYPE_VIDEO:
            case TYPE_NORMAL_IMG:
            case TYPE_RAW_IMG:
                Intent intent = new Intent(activity, PhotoPreviewActivity.class);
                // The index in the sorted albums list is passed along, and the deletion
                // broadcast's "position" later removes by that same index. Request code 1 is
                // matched in onActivityResult.
                intent.putExtra("photo_preview_position", albums.indexOf(album));
                intent.putExtra("photo_preview_local_id", album.mediaId);
                intent.putExtra("photo_preview_data_from", "Local");
                startActivityForResult(intent, 1);
                break;
        }
    }

    private void toggleItemSelection(int position, AlbumSelectItem item) {
        // Selection is keyed by originalPath, so a file is tracked once no matter which adapter
        // position it has.
        if (adapter.getAlbumsByPath().containsKey(item.getAlbumFile().originalPath)) {
            adapter.getAlbumsByPath().remove(item.getAlbumFile().originalPath);
        } else {
            adapter.getAlbumsByPath().put(item.getAlbumFile().originalPath, item.getAlbumFile());
        }
        adapter.notifyItemChanged(position);
    }

    private void updateSectionSelection(AlbumSelectItem item) {
        AlbumDateHeaderItem header = (AlbumDateHeaderItem) item.getHeader();
        boolean allChecked = true;
        // The header's index in items is used as its checked-state key, the same key onItemClick
        // uses.
        int position = items.indexOf(header);
        int sub = position;
        // This scans the header's section as in onItemClick(). A section with no file rows leaves allChecked
        // true, so the header shows as checked.
        while (sub < (items.size() - 1) && adapter.getItemViewType(sub + 1) != R.layout.album_sticky_date_header) {
            AlbumSelectItem _item = (AlbumSelectItem) items.get(sub + 1);
            if (!adapter.getAlbumsByPath().containsKey(_item.getAlbumFile().originalPath)) {
                allChecked = false;
                break;
            }
            sub++;
        }
        setSectionChecked(position, allChecked);
    }

    private void setSectionChecked(int position, boolean checked) {
        // Checked states are keyed by position, so they hold only until items is rebuilt.
        // showGroupedList resets selection and clearAll clears this map for that reason.
        adapter.getCheckedStates().put(position, checked);
        adapter.notifyItemChanged(position);
    }

    private void selectAllItems(boolean select) {
        for (int i = 0; i < items.size(); i++) {
            eu.davidea.flexibleadapter.items.IFlexible item = items.get(i);
            // Header rows get only the checked flag. File rows are added to the selection map when
            // select is true.
            if (item instanceof eu.davidea.flexibleadapter.items.IHeader) {
                adapter.getCheckedStates().put(i, select);
                continue;
            }
            if (select) {
                AlbumSelectItem selectItem = (AlbumSelectItem) item;
                adapter.getAlbumsByPath().put(selectItem.getAlbumFile().originalPath, selectItem.getAlbumFile());
            } else {
                // With select false the map is cleared on every file row, which leaves it just as
                // empty as one clear.
                adapter.getAlbumsByPath().clear();
            }
        }
    }

    /**
     * Empties both selection maps and the items list, then rebuilds from albums, which the delete
     * loop has already pruned.
     */
    private void clearAll() {
        adapter.getAlbumsByPath().clear();
        adapter.getCheckedStates().clear();
        items.clear();
        showGroupedList();
        updateStateView();
    }

    /**
     * Stops the pull-to-refresh spinner and sets the state view to match the current albums.
     */
    private void finishRefresh() {
        refreshLayout.stopRefreshing();
        updateStateView();
    }

    protected GridLayoutManager createLayoutManager() {
        // Four columns. Sticky date headers and load-more rows take all four cells, and file rows
        // take one.
        GridLayoutManager mgr = new YSmoothScrollGridLayoutManager(getActivity(), 4);

        //Auto-span headers and footers by overriding the GridLayoutManager
        mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup can be called before the adapter exists or with positions outside it.
                // Both cases return a single cell.
                if (adapter == null) {
                    return 1;
                }
                if (position < 0 || position >= adapter.getItemCount()) {
                    return 1;
                }
                int viewType = adapter.getItemViewType(position);
                switch (viewType) {
                    case R.layout.item_load_more:
                        // fall through
                    case R.layout.album_sticky_date_header:
                        return 4;
                    case R.layout.album_item_view:
                        // fall through
                    default:
                        return 1;
                }
            }
        });
        return mgr;
    }

    // 删除选中的文件
    private void showDeleteDialog() {
        // The stronger warning is shown only when the adapter reports protected albums among the
        // selection.
        String warningStr = (adapter.getProtectedAlbums().size() > 0)
                ? getString(R.string.album_delete_warning)
                : getString(R.string.album_delete_without_warning);
        DeleteConfirmDialog.newInstance(getFragmentManager())
                .setTitle(warningStr)
                .setOnPositiveClickListener(new DeleteConfirmDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(DeleteConfirmDialog dialog) {
                        // The cancel flag is cleared before each run, so an earlier cancellation
                        // does not stop this one at once. The progress dialog must exist before
                        // deleteSelected sets its maximum.
                        deleteCancelled = false;
                        dialog.dismiss();
                        showProgressDialog();
                        deleteSelected();
                    }
                })
                .setOnNegativeClickListener(new DeleteConfirmDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick(DeleteConfirmDialog dialog) {
                        dialog.dismiss();
                        // Cancelling the confirmation keeps the share/delete bar visible, so the
                        // selection can still be used.
                        downloadDelBar.setVisibility(View.VISIBLE);
                    }
                }).show2();
    }

    private void showProgressDialog() {
        // Returns without creating a dialog when the fragment manager is gone or the fragment is
        // detached.
        if (getFragmentManager() == null || getFragmentManager().isDestroyed() || isDetached())
            return;
        progressDialog = ProgressDialog.newInstance(getFragmentManager());
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getString(R.string.album_del_camera_photos));
        // A provisional maximum. deleteSelected sets it again from the selected count.
        progressDialog.setMax(adapter.getAllAlbums().size());
        progressDialog.setProgressListener(new ProgressDialog.ProgressListener() {
            @Override
            public void onCancelled() {
                // Cancelling only raises the flag, and the delete loop stops before its next file.
                deleteCancelled = true;
            }

            @Override
            public void onDismissed() {
            }
        });
        progressDialog.showAllowingStateLoss();
    }

    private void loadExifAndShow(final AlbumFile infos) {
        if (null == infos) return;
        String thum = infos.originalPath;
        if (infos.originalPath.startsWith("file://")) {
            thum = infos.originalPath.substring("file://".length());
        }
        new AsyncTask<String, Void, YiExifInterface>() {
            protected YiExifInterface doInBackground(String... stringArray) {
                // EXIF is read in doInBackground, off the main thread. The result is attached in
                // onPostExecute on the main thread, and only then is the file added to the list.
                YiExifInterface exif = new YiExifInterface(stringArray[0]);
                return exif;
            }

            protected void onPostExecute(YiExifInterface exif) {
                applyExif(exif);
            }

            protected void applyExif(YiExifInterface exif) {
                super.onPostExecute(exif);
                infos.exifInterface = exif;
                onFileAdded(infos);
            }
        }.execute(thum);
    }

    /** onFileAdded on the main thread, for the scanner's and the downloader's callbacks. */
    private void postFileAdded(final AlbumFile file) {
        // Media scanner and download callbacks can arrive on other threads. Posting to
        // messageHandler moves onFileAdded onto the handler's thread.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                onFileAdded(file);
            }
        });
    }

    private void onFileAdded(AlbumFile infos) {
        // A null file means the path lookup found nothing after scanning.
        if (infos == null) {
            Logger.warn("LocalAlbumsFragment", "Failed to scan file into media store");
            return;
        }

        // 正在多选状态中，仅加入到列表中，弹窗退出的时候，才统一更新一下数据
        if (adapter.isMultiSelectMode()) {
            pendingAlbums.add(infos);
        } else if (albums == null || albums.isEmpty()) {
            scanMediaStore();
        } else {
            Logger.info("LocalAlbumsFragment", "Begin to add file to local...");
            albums.add(infos);
            Collections.sort(albums);
            messageHandler.obtainMessage(MESSAGE_REFRESH_LIST).sendToTarget();
        }
    }

    //编辑后的图片是一个新的图片，需要加入媒体库 //刷新编辑后的图片
    @Override
    public void onFresh(final String path) {
        // The MIME type comes from the path's extension, and the edited file is scanned into the
        // media store. The scan callback then looks the file up by path and adds it to the grid.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mimeType = myMime.getMimeTypeFromExtension(ext);
        MediaScannerConnection.scanFile(activity, new String[]{path}, new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                Logger.debug("LocalAlbumsFragment", "刷新编辑后图片:" + scannedPath + " uri:" + uri);
                postFileAdded(repository.findImageByPath(path));
            }
        });
    }

    private void importExternalFiles() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... uriArray) {
                // Runs in doInBackground. Each recent album is copied into the camera folder and
                // scanned, and the scan callback adds the copy to the grid.
                List<AlbumFile> list = MApplication.getInstance().getRecentAlbums();
                for (int i = 0; i < list.size(); i++) {
                    AlbumFile file = list.get(i);
                    if (!TextUtils.isEmpty(file.originalPath) && !(file.originalPath.length() <= "file://".length())) {
                        String source = file.originalPath.substring("file://".length());
                        String ext = MimeTypeMap.getFileExtensionFromUrl(source);
                        // When MimeTypeMap finds no extension, the text after the last dot is
                        // used. A path such as /sdcard/DCIM/photo with no dot, or a dot only at
                        // index 0, is skipped.
                        if (TextUtils.isEmpty(ext)) {
                            int index = source.lastIndexOf(".");
                            if (index > 0) {
                                ext = source.substring(index + 1);
                            } else
                                continue;
                        }
                        // The copy is named after the current time in milliseconds and its index in
                        // the batch, and keeps the source extension, for example import_1500000000000_0.jpg.
                        final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConfig.cameraDir + "import_" + System.currentTimeMillis() + "_" + i + "." + ext;
                        // The copy is scanned only after FileUtils.copyFile returns, so the
                        // scanner sees the new file.
                        FileUtils.copyFile(source, filePath);
                        MediaScannerConnection.scanFile(activity, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                postFileAdded(repository.findImageByPath(filePath));
                            }
                        });
                    }
                }
                return null;
            }

            protected void onPostExecute(Void cateArray) {
                super.onPostExecute(cateArray);
                // The recent list is cleared on the main thread after the loop. Scans still
                // pending hold their own filePath, so they still add their files.
                MApplication.getInstance().getRecentAlbums().clear();
            }
        }.execute();
    }


    private void refreshVisibleItems() {
        // Only the on-screen range is rebound. With rows 8 to 23 visible, 16 items are refreshed
        // from position 8.
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        adapter.notifyItemRangeChanged(firstVisible, lastVisible - firstVisible + 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches request code 1 from openPreview, and -1 is Activity.RESULT_OK. The albums
        // reference is taken again from MApplication before the grid is rebuilt.
        if (requestCode == 1 && resultCode == -1) {
            albums = MApplication.getInstance().getSelectedAlbums();
            showGroupedList();
        }
    }

    private enum RefreshMode {
        MANUALLY,  // 用户主动下拉刷新
        AUTO
    }

    /**
     * Message codes read by messageHandler. LIST1 follows a completed delete, LIST follows an
     * added file or merged pending files, and LIST2 follows a cancelled delete.
     */
    private final int MESSAGE_UPDATE_PROGRESS = 0;
    private final int MESSAGE_REFRESH_LIST1 = 1;
    private final int MESSAGE_REFRESH_LIST = 2;
    private final int MESSAGE_REFRESH_LIST2 = 3;
    private final int addState = 1;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Background threads talk to the UI through it.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_PROGRESS:
                    progressDialog.setProgress(msg.arg1);
                    break;
                case MESSAGE_REFRESH_LIST1:
                    // After a finished delete the grid is rebuilt, the progress dialog removed and
                    // selection mode left. The cancelled path does the same without touching the
                    // dialog.
                    clearAll();
                    progressDialog.dismissAndRemove();
                    clearSelection(true, false);
                    break;
                case MESSAGE_REFRESH_LIST:
                    finishRefresh();
                    showGroupedList();
                    break;
                case MESSAGE_REFRESH_LIST2:
                    clearAll();
                    clearSelection(true, false);
                    break;
            }
        }
    };

    // 选择文件的点击事件
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Share and delete both need at least one selected file. Otherwise a toast asks the
            // user to select something.
            switch (v.getId()) {
                case R.id.share_tv:
                    if (adapter.getAlbumsByPath().size() > 0) {
                        // 过滤视频类型
                        if (hasNonVideo(adapter.getAlbumsByPath().values())) {
                            Intent shareIntent = new Intent(activity, PhotoShareActivity.class);
                            shareIntent.setExtrasClassLoader(AlbumFile.class.getClassLoader());
                            shareIntent.putParcelableArrayListExtra("selectedList", adapter.getAllAlbums());
                            ActivityNavigator.launchIntent(activity, shareIntent);
                            clearSelection(true, false);
                        } else {
                            if (isAdded())
                                ToastUtil.showShort(getString(R.string.share_type_warning));
                        }
                    } else
                        ToastUtil.showShort(getString(R.string.album_select_something_title));
                    break;
                case R.id.del_tv:
                    if (adapter.getAlbumsByPath().size() > 0) {
                        showDeleteDialog();
                    } else
                        ToastUtil.showShort(getString(R.string.album_select_something_title));
                    break;
            }
        }
    };
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The position defaults to 0 when the extra is missing. Only broadcasts marked "Local"
            // are handled.
            int position = intent.getIntExtra("position", 0);
            String dataFromTypeStr = intent.getStringExtra("dataFrom");
            if ("Local".equals(dataFromTypeStr)) {
                // Removes by index from albums, deletes the file and its loader record, then
                // rebuilds the grid from the shortened list.
                final AlbumFile album = albums.remove(position);
                boolean deleteSync = FileUtils.deleteRecursively(album.originalPath.substring(6));
                repository.deleteAlbums(new ArrayList<AlbumFile>() {{
                    add(album);
                }});
                Logger.debug("LocalAlbumsFragment", "----删除----" + deleteSync);
                items.clear();
                showGroupedList();
            }
        }
    };
    /**
     * Of the download callbacks only onFileSaved does anything. It runs once a camera file has
     * been saved on the phone.
     */
    private CameraFileDownloadHelper.DownloadListener mediaChangeListener = new CameraFileDownloadHelper.DownloadListener() {
        @Override
        public void onProgress(double id, long progress) {
        }

        @Override
        public void onPauseAll() {
        }

        @Override
        public void onFileUpdated(AlbumFile infos) {
        }

        // 相机文件下载保存本地后调用
        @Override
        public void onFileSaved(AlbumFile old, AlbumFile infos) {
            if (albums == null || infos == null)
                return;
            // A video is added as it is. Other files go through loadExifAndShow so their EXIF data
            // is attached before they appear in the grid.
            if (infos.fileType == AlbumFile.FileType.TYPE_VIDEO) {
                postFileAdded(infos);
            } else {
                loadExifAndShow(infos);
            }
        }
    };
}
