/*
 * Lists the master-learn templates stored on a connected camera in a three-column grid, lets the
 * user multi-select and delete them, and uploads templates cached in AppState.cameraItems once the
 * camera's list has arrived. Loading starts in onResume through connectAndLoadList, which either
 * shows a bind or connect state, starts a camera Wi-Fi connection whose listener then calls
 * requestList, or calls refreshData directly. Delete and upload callbacks post codes to
 * messageHandler, which drives the progress dialogs and select mode. Selection lives in the
 * adapter's mode (2 while selecting) and is mirrored in the action bar title, the select-all label
 * and the bottom tool layout.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.SelectModeAdapter;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.fragment.DeleteConfirmDialog;
import com.syvolin.mirrorlesscamera.fragment.ProgressDialog;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.http.camera.CameraRequestID;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.CameraMasterLearnItem;
import com.syvolin.mirrorlesscamera.view.MyMasterLearnItem;
import com.syvolin.mirrorlesscamera.widget.GridDividerItemDecoration;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.mirrorlesscamera.widget.SuperSwipeRefreshLayout;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 相机中的模板学习
 */

public class CameraMasterLearnActivity extends BaseActivity implements FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener {

    private MultiStateView stateView;
    /**
     * Passed to the adapter at construction; adapter positions are used as indexes into this list,
     * so rows and items must stay in the same order.
     */
    private List<CameraMasterLearnItem> items = new ArrayList<>();
    private SuperSwipeRefreshLayout refreshLayout;
    private SelectModeAdapter adapter;
    /**
     * Requests it sends are cancelled by request ID through removeRequests when a delete or upload
     * fails, is cancelled, or the activity is destroyed.
     */
    private CameraHttpApi requestManager = CameraHttpApi.getInstance();

    /**
     * Each dialog is created only when shown and stays null if the activity or fragment manager
     * was already destroyed, which is why the handler checks both for null.
     */
    private ProgressDialog deleteDialog;
    private ProgressDialog uploadDialog;

    /**
     * Only onCameraStatus acts: a status of "3" posts MSG_REFRESH, so resetList and exitSelectMode
     * run on the handler rather than inside this callback.
     */
    private BleCameraManager.CameraEventListener cameraEventListener = new BleCameraManager.CameraEventListener() {
        @Override
        public void onRefreshResult() {

        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onLensInfo(String msg) {
        }

        @Override
        public void onCameraStatus(String msg) {
            if (TextUtils.equals("3", msg)) {
                messageHandler.obtainMessage(MSG_REFRESH).sendToTarget();
            }
        }

        @Override
        public void onOperationError(int operation, int errorCode) {
        }

        @Override
        public void onOperationSuccess(int operation) {
        }
    };
    /**
     * Registered only while a connection started by connectAndLoadList or refreshData is pending,
     * and removed on either outcome. Success loads the list and re-enables pull-to-refresh, which
     * refreshData had disabled; failure clears the grid.
     */
    private CameraWifiManager.WifiConnectListener cameraStateListener = new CameraWifiManager.WifiConnectListener() {
        @Override
        public void onConnected() {
            CameraWifiManager.getInstance().removeListener(cameraStateListener);
            requestList();
            refreshLayout.setEnabled(true);
        }

        @Override
        public void onConnectFailed(int code) {
            CameraWifiManager.getInstance().removeListener(cameraStateListener);
            resetList();
        }

        @Override
        public void onWifiOpened() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_masterlearn);
        // connectAndLoadList reads this flag: while it is false the method only resets state.
        // onDestroy sets it back to false.
        CameraWifiManager.getInstance().setConnecting(true);
        initActionBar();
        initEditBar();
        initRecyclerView();
        initAnimations();
        initStateView();
        // Paired with removeListener in onDestroy.
        BleCameraManager.getInstance().addListener(cameraEventListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyThemeBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only when the grid is empty, so returning from the detail screen keeps the current
        // list without a new request.
        if (items.isEmpty()) {
            connectAndLoadList();
        }
    }

    /**
     * Picks one of four paths. Example: BLE connected, phone Wi-Fi on, connecting flag true, not
     * yet on camera Wi-Fi: starts a BLE session, registers cameraStateListener, connects and shows
     * state 3; the listener then loads the list.
     */
    private void connectAndLoadList() {
        // True when neither BLE nor camera Wi-Fi is connected, or when phone Wi-Fi is off,
        // whatever the BLE state.
        if ((!BleCameraManager.getInstance().isConnected() && !CameraWifiManager.getInstance().isConnectedToCamera())
                || !CameraWifiManager.getInstance().isWifiEnabled()) {
            showNotConnected();
            return;
        }
        // With the flag false this call only clears the selection and picks a view state. It then
        // sets the flag, so the next call (a retry button, for example) goes on to load.
        if (!CameraWifiManager.getInstance().isConnecting()) {
            resetSelectionState();
            CameraWifiManager.getInstance().setConnecting(true);
            return;
        }
        if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            BleCameraManager.getInstance().startBleSession();
            CameraWifiManager.getInstance().addListener(cameraStateListener);
            CameraWifiManager.getInstance().connectToCamera();
            stateView.setViewState(3);
            return;
        } else {
            // Already on camera Wi-Fi, so refreshData requests the list without reconnecting.
            stateView.setViewState(3);
            refreshData();
        }
    }

    /**
     * Loaded once and reused by every enter and exit of select mode.
     */
    private void initAnimations() {
        bottomInAnim = AnimationUtils.loadAnimation(activityContext, R.anim.anim_bottom_in);
        bottomOutAnim = AnimationUtils.loadAnimation(activityContext, R.anim.anim_bottom_out);
        topInAnim = AnimationUtils.loadAnimation(this, R.anim.anim_top_in);
        topOutAnim = AnimationUtils.loadAnimation(this, R.anim.anim_top_out);
    }

    /**
     * Retry and empty-list retry both rerun the whole connect-and-load sequence rather than only
     * the list request.
     */
    private void initStateView() {
        // 绑定相机
        stateView = (MultiStateView) findViewById(R.id.msv);
        stateView.setButtonListener(R.id.bind_tv, new MultiStateView.OnBindClickListener() {

            @Override
            public void onClick() {
                ActivityNavigator.launch(activityContext, CameraBindingActivity.class);
            }
        });
        // 连接相机
        stateView.setButtonListener(R.id.connect_tv, new MultiStateView.OnConnectClickListener() {

            @Override
            public void onClick() {
                ActivityNavigator.launch(activityContext, CameraConnectActivity.class);
            }
        });
        // 重试
        stateView.setButtonListener(R.id.retry_tv, new MultiStateView.OnRetryClickListener() {
            @Override
            public void onClick() {
                connectAndLoadList();
            }
        });
        // 列表为空
        stateView.setOnEmptyRetryListener(new MultiStateView.OnEmptyRetryListener() {
            @Override
            public void onRetry() {
                connectAndLoadList();
            }
        });
    }

    /**
     * The Select button stays hidden until updateViewState finds at least one item.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.action_bar_layout_edit_parent);
        }
        getLeftTextView().setBackgroundResource(R.drawable.nav_back);
        getLeftTextView().setOnClickListener(clickListener);
        getTitleTextView().setText(R.string.master_camera_template);
        getRightTextView().setText(R.string.select);
        getRightTextView().setOnClickListener(clickListener);
        getRightTextView().setVisibility(View.GONE);
    }

    /**
     * The two bars come from the custom view set in initActionBar, so this must run after it.
     */
    private void initEditBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;

        editBar = actionBar.getCustomView().findViewById(R.id.actionbar_edit);
        selectedBar = actionBar.getCustomView().findViewById(R.id.action_bar_album_selected);
        selectedBar.findViewById(R.id.left_tv).setOnClickListener(clickListener);

        selectAllTv = (TextView) selectedBar.findViewById(R.id.right_tv);
        selectAllTv.setOnClickListener(clickListener);
        titleTv = (TextView) selectedBar.findViewById(R.id.title_tv);

    }

    /**
     * The selection bar slides in over the edit bar; the edit bar is hidden only when the
     * animation ends. The listener is set on the shared topInAnim on each call.
     */
    private void showEditBar() {
        if (selectedBar.getVisibility() == View.GONE) {
            selectedBar.setVisibility(View.VISIBLE);
            topInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            selectedBar.startAnimation(topInAnim);
        }
    }

    /**
     * Unlike showEditBar, the edit bar returns at once. The select-all label is reset so the next
     * selection starts from "select all".
     */
    private void hideEditBar() {
        if (selectedBar.getVisibility() == View.VISIBLE) {
            selectedBar.setVisibility(View.GONE);
            selectedBar.startAnimation(topOutAnim);
            editBar.setVisibility(View.VISIBLE);
            selectAllTv.setSelected(false);
            selectAllTv.setText(R.string.album_select_all);
        }
    }

    private void initRecyclerView() {
        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh goes through refreshData, which reconnects Wi-Fi first when needed.
        refreshLayout.setOnRefreshListener(new SuperSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                refreshData();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        GridLayoutManager glm = new GridLayoutManager(appContext, 3);
        recyclerView.setLayoutManager(glm);
        recyclerView.addItemDecoration(new GridDividerItemDecoration(appContext, 3, DisplayUtil.dpToPx(1.5f), R.color.transparent, false));

        adapter = new SelectModeAdapter(items, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Passes true only when scrolling has stopped, and false while the list is moving.
                if (adapter != null)
                    adapter.setSelectMode(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });
        // Holds the delete button; shown only in select mode.
        toolLayout = findViewById(R.id.tool_rl);
        findViewById(R.id.del_tv).setOnClickListener(clickListener);
    }

    /**
     * Disables pull-to-refresh until a result or failure re-enables it. A connection is started
     * only when BLE is connected and phone Wi-Fi is on but the camera's Wi-Fi is not joined;
     * otherwise the list is requested as things stand, and a failure clears the grid.
     */
    private void refreshData() {
        refreshLayout.setEnabled(false);
        if (BleCameraManager.getInstance().isConnected() && CameraWifiManager.getInstance().isWifiEnabled()
                && !CameraWifiManager.getInstance().isConnectedToCamera()) {
            BleCameraManager.getInstance().startBleSession();
            CameraWifiManager.getInstance().addListener(cameraStateListener);
            CameraWifiManager.getInstance().connectToCamera();
        } else {
            requestList();
        }
    }

    private void requestList() {
        // On success the grid is rebuilt first. Then the upload cache is reconciled: with no
        // logged-in user, a non-null cache is dropped with a toast; otherwise entries the camera
        // already has are removed and the rest are uploaded.
        requestManager.requestMasterLearns(new ResultCallback<List<Map<String, String>>>() {
            @Override
            public void onSuccess(List<Map<String, String>> result) {
                // A null result keeps the previous items, but the adapter, refresh control and
                // view state are still updated.
                if (result != null)
                    fillItems(result);
                adapter.notifyDataSetChanged();
                stopRefresh();
                updateViewState();
                if (AppState.currentUser == null) {
                    if (AppState.cameraItems != null) {
                        ToastUtil.showLong(R.string.master_upload_fail_login);
                        AppState.cameraItems = null;
                    }
                    return;
                }
                // Example: 3 cached templates, 1 already on the camera. tmp is 3 and the size
                // drops to 2, so the "cleared existing" toast shows and 2 uploads start. If all 3
                // match, the cache empties, the plural "no need" string is used because tmp > 1,
                // and uploadLocal returns at once.
                boolean cacheNotEmpty = AppState.cameraItems != null && !AppState.cameraItems.isEmpty();
                if (cacheNotEmpty) {
                    int tmp = AppState.cameraItems.size();
                    if (result != null)
                        removeUploadedLocal(result);
                    cacheNotEmpty = !AppState.cameraItems.isEmpty();
                    if (!cacheNotEmpty) {
                        ToastUtil.showShort(getString(tmp > 1 ?
                                R.string.master_no_need_to_upload : R.string.master_no_need_to_upload2));
                    } else if (tmp != AppState.cameraItems.size()) {
                        ToastUtil.showShort(getString(R.string.master_clear_exist_masterlearn));
                    }
                    uploadLocal();
                }
            }

            @Override
            public void onCodeError(int code, String msg) {
                resetList();
            }

            @Override
            public void onException(Exception e) {
                resetList();
            }
        });
    }

    /**
     * stopRefresh re-enables pull-to-refresh, so it is disabled again at the end. The view state
     * comes from resetSelectionState: 4, 5 or 1 depending on binding and Wi-Fi.
     */
    private void resetList() {
        stopRefresh();
        // Adapter rows are removed before the backing list is cleared.
        adapter.removeRange(0, adapter.getItemCount());
        items.clear();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        resetSelectionState();
        getRightTextView().setVisibility(View.GONE);
        refreshLayout.setEnabled(false);
    }

    /**
     * State 2 is used when the list is empty and state 0 when it has items. Select and
     * pull-to-refresh are available only in the latter case.
     */
    private void updateViewState() {
        if (items == null || items.isEmpty()) {
            stateView.setViewState(2);
            getRightTextView().setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        } else {
            stateView.setViewState(0);
            getRightTextView().setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
        }
    }

    /**
     * Replaces rather than appends: each map becomes one item, in the order received.
     */
    private void fillItems(List<Map<String, String>> data) {
        items.clear();
        for (Map<String, String> item : data) {
            items.add(new CameraMasterLearnItem(item));
        }
    }

    /**
     * Clears the grid like resetList, then shows state 4 if no camera is bound and state 5 if
     * bound but off camera Wi-Fi. When bound and still on camera Wi-Fi (phone Wi-Fi reported off),
     * it falls through to refreshData.
     */
    private void showNotConnected() {
        stopRefresh();
        adapter.removeRange(0, adapter.getItemCount());
        items.clear();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        getRightTextView().setVisibility(View.GONE);
        refreshLayout.setEnabled(false);
        if (!CameraManager.getInstance().isBound()) {
            stateView.setViewState(4);
        } else if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            stateView.setViewState(5);
        } else {
            refreshData();
        }
    }

    /**
     * Also runs before the adapter exists, so the selection step is guarded. The view state is 4
     * when unbound, 5 when bound but not on camera Wi-Fi, and 1 otherwise.
     */
    private void resetSelectionState() {
        if (adapter != null) {
            adapter.clearSelection();
            updateSelectAllText();
            updateTitle();
        }
        if (!CameraManager.getInstance().isBound()) {
            stateView.setViewState(4);
        } else if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            stateView.setViewState(5);
        } else {
            stateView.setViewState(1);
        }
    }

    @Override
    public boolean onItemClick(int position) {
        // Toggles the item in mode 2; outside it opens the template's detail. The title is
        // refreshed either way.
        if (adapter.getMode() == 2) {
            // In mode 2 a tap toggles the row instead of opening it.
            adapter.setSelectMode(false);
            adapter.toggleSelection(position);
            adapter.notifyItemChanged(position);
            updateSelectAllText();
        } else {
            // Opens the detail screen with the item's "path" value under the extra key "path".
            ActivityNavigator.launchWithClass(this, new Intent().putExtra("path", (String) items.get(position).getMasterLearn().get("path")),
                    CameraMasterLearnDetailActivity.class);
        }
        updateTitle();
        return true;
    }

    /**
     * Outside mode 2, a long press enters select mode with the pressed row selected; in mode 2 it
     * toggles the row like a tap.
     */
    @Override
    public void onItemLongClick(int position) {
        if (adapter.getMode() != 2) {
            enterSelectMode(position);
        } else {
            adapter.setSelectMode(false);
            adapter.toggleSelection(position);
            adapter.notifyItemChanged(position);
            updateSelectAllText();
        }
        updateTitle();
    }

    /**
     * Example: 3 rows selected in mode 2 gives album_selected_count_title formatted with 3; with 0
     * selected the prompt string is shown.
     */
    private void updateTitle() {
        if (adapter.getMode() != 2) {
            titleTv.setText(R.string.master_camera_template);
        } else {
            int count = adapter.getSelectedItemCount();
            if (count > 0) {
                String str = getString(R.string.album_selected_count_title, count);
                titleTv.setText(str);
            } else {
                titleTv.setText(R.string.album_select_an_item);
            }
        }
    }

    /**
     * The label reads "unselect all" only when the selected count equals the row count; an empty
     * grid with nothing selected also matches.
     */
    private void updateSelectAllText() {
        if (adapter.getSelectedItemCount() == adapter.getItemCount()) {
            selectAllTv.setText(R.string.album_unselect_all);
        } else {
            selectAllTv.setText(R.string.album_select_all);
        }
    }

    /**
     * The action bar Select button passes NO_POSITION, which enters the mode with nothing
     * selected. Pull-to-refresh is disabled so the list cannot reload during selection.
     */
    private void enterSelectMode(int position) {
        adapter.setSelectMode(true);
        adapter.setMode(2);
        if (position != RecyclerView.NO_POSITION)
            adapter.toggleSelection(position);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        toolLayout.setVisibility(View.VISIBLE);
        toolLayout.startAnimation(bottomInAnim);
        showEditBar();
        refreshLayout.setEnabled(false);
    }

    /**
     * Returns the adapter to mode 0, hides the tool layout and bars, and re-enables
     * pull-to-refresh.
     */
    private void exitSelectMode() {
        adapter.setSelectMode(true);
        adapter.setMode(0);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        adapter.clearSelection();
        updateTitle();
        toolLayout.setVisibility(View.GONE);
        toolLayout.startAnimation(bottomOutAnim);
        hideEditBar();
        refreshLayout.setEnabled(true);
    }

    /**
     * Re-enables pull-to-refresh as well, so callers that need it off disable it afterwards.
     */
    private void stopRefresh() {
        refreshLayout.setEnabled(true);
        refreshLayout.stopRefreshing();
    }

    /**
     * Back steps out in stages: with rows selected it only clears them; with none selected it
     * leaves select mode; outside mode 2 it finishes with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (adapter.getMode() == 2) {
            if (adapter.getSelectedItemCount() > 0) {
                adapter.setSelectMode(false);
                adapter.clearSelection();
                updateTitle();
                updateSelectAllText();
            } else {
                exitSelectMode();
            }
        } else {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();
        }
    }

    /**
     * The warning title is used when any selected item is locked. Progress max is the selected
     * count minus the locked count, which is the number of requests deleteSelected sends. Example:
     * 5 selected, 2 locked gives max 3.
     */
    private void showDeleteConfirm() {
        int lockedCount = getLockedItems().size();
        String title = lockedCount > 0 ? getString(R.string.master_delete_warning) :
                getString(R.string.master_delete_without_warning);
        DeleteConfirmDialog.newInstance(fragmentManager)
                .setTitle(title)
                .setOnPositiveClickListener(new DeleteConfirmDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(DeleteConfirmDialog dlg) {
                        dlg.dismiss();
                        String title = getString(R.string.master_learn_deleting);
                        int count = adapter.getSelectedItemCount() - getLockedItems().size();
                        showDeleteProgress(title, count);
                        deleteSelected();
                    }
                })
                .setOnNegativeClickListener(new DeleteConfirmDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick(DeleteConfirmDialog dlg) {
                        dlg.dismiss();
                    }
                })
                .show();
    }

    /**
     * Skipped if the activity or fragment manager is already destroyed. Cancelling stops pending
     * delete requests and leaves select mode without waiting for their results.
     */
    private void showDeleteProgress(String message, int totalCount) {
        if (fragmentManager == null || fragmentManager.isDestroyed() || isDestroyed())
            return;
        deleteDialog = ProgressDialog.newInstance(fragmentManager);
        deleteDialog.setTitle(message);
        deleteDialog.setCancelable(false);
        deleteDialog.setMax(totalCount);
        deleteDialog.setProgressListener(new ProgressDialog.ProgressListener() {
            @Override
            public void onCancelled() {
                requestManager.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_DELETE_MASTERLEARN);
                exitSelectMode();
            }

            @Override
            public void onDismissed() {
            }
        });
        deleteDialog.showAllowingStateLoss();
    }

    /**
     * Sends one delete request per unlocked selected item, walking from the last selected position
     * to the first. Each success removes the item, notifies the adapter and advances the progress;
     * the success that brings pending to zero posts MSG_DELETE_SUCCESS. Any failure posts
     * MSG_DELETE_FAIL, which cancels the remaining requests.
     */
    private void deleteSelected() {
        final List<CameraMasterLearnItem> lockedItems = getLockedItems();
        // A one-element array so the anonymous callbacks can change a count captured from this
        // method.
        final int pending[] = {0};
        final List selected = adapter.getSelectedPositions();
        // No selection is reported as a failed delete.
        if (selected == null || selected.isEmpty()) {
            messageHandler.obtainMessage(MSG_DELETE_FAIL).sendToTarget();
            return;
        }
        for (int i = selected.size() - 1; i >= 0; i--) {
            final int position = (Integer) selected.get(i);
            final CameraMasterLearnItem item = items.get(position);
            if (lockedItems.contains(item))
                continue;
            final String path = (String) item.getMasterLearn().get("path");
            // Counts only requests actually sent; locked items are skipped above and never
            // counted.
            pending[0]++;
            requestManager.requestDeleteMasterLearn(path, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    --pending[0];
                    items.remove(item);
                    adapter.notifyItemRemoved(position);
                    // The Integer cast selects List.remove(Object), so the position value itself
                    // is removed rather than the entry at that index.
                    if (selected.contains(position))
                        selected.remove((Integer) position);
                    messageHandler.obtainMessage(MSG_DELETE_PROGRESS).sendToTarget();
                    if (pending[0] == 0) {
                        messageHandler.obtainMessage(MSG_DELETE_SUCCESS).sendToTarget();
                    }
                }

                @Override
                public void onCodeError(int code, String msg) {
                    messageHandler.obtainMessage(MSG_DELETE_FAIL).sendToTarget();
                }

                @Override
                public void onException(Exception e) {
                    messageHandler.obtainMessage(MSG_DELETE_FAIL).sendToTarget();
                }
            });
        }
    }

    /**
     * Does nothing when the cache is null or empty, so no dialog appears for a cache that was
     * fully reconciled.
     */
    private void uploadLocal() {
        if (AppState.cameraItems == null || AppState.cameraItems.isEmpty()) {
            return;
        }
        showUploadProgress();
        uploadPending();
    }

    /**
     * Max is the cache size when uploading starts; each success adds 1 through
     * MSG_UPLOAD_PROGRESS.
     */
    private void showUploadProgress() {
        if (fragmentManager == null || fragmentManager.isDestroyed() || isDestroyed())
            return;
        uploadDialog = ProgressDialog.newInstance(fragmentManager);
        uploadDialog.setCancelable(false);
        uploadDialog.setTitle(getString(R.string.master_upload_local));
        uploadDialog.setMax(AppState.cameraItems.size());
        uploadDialog.setProgressListener(new ProgressDialog.ProgressListener() {
            @Override
            public void onCancelled() {
                messageHandler.obtainMessage(MSG_UPLOAD_CANCEL).sendToTarget();
            }

            @Override
            public void onDismissed() {
            }
        });
        uploadDialog.showAllowingStateLoss();
    }

    /**
     * Sends all uploads at once, last cached item first. Example: 2 cached items give two
     * requests; the first success leaves 1 and advances progress, and the second empties the cache
     * and posts MSG_UPLOAD_SUCCESS.
     */
    private void uploadPending() {
        for (int i = AppState.cameraItems.size() - 1; i >= 0; i--) {
            final MyMasterLearnItem item = AppState.cameraItems.get(i);
            Map<String, String> data = item.getMasterLearn();
            // String.valueOf turns a missing value into the text "null" instead of throwing.
            String fileName = String.valueOf(data.get("downFileName"));
            String filePath = String.valueOf(data.get("master_learn_file"));
            // Drops the first six characters, so the stored value needs at least six characters or
            // substring throws.
            filePath = filePath.substring(6);
            requestManager.requestUploadMasterLearn(
                    new File(filePath), fileName, new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            AppState.cameraItems.remove(item);
                            messageHandler.obtainMessage(MSG_UPLOAD_PROGRESS).sendToTarget();
                            if (AppState.cameraItems.isEmpty()) {
                                messageHandler.obtainMessage(MSG_UPLOAD_SUCCESS).sendToTarget();
                            }
                        }

                        @Override
                        public void onCodeError(int code, String msg) {
                            messageHandler.obtainMessage(MSG_UPLOAD_FAIL).sendToTarget();
                        }

                        @Override
                        public void onException(Exception e) {
                            messageHandler.obtainMessage(MSG_UPLOAD_FAIL).sendToTarget();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag set in onCreate. While this flag is false, connectAndLoadList only resets
        // state. Pending delete and upload requests are cancelled, and queued handler messages are
        // dropped.
        CameraWifiManager.getInstance().setConnecting(false);
        requestManager.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_DELETE_MASTERLEARN);
        requestManager.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_UPLOAD_MASTERLEARN);
        // Both singletons keep listeners after this activity ends unless they are removed here.
        BleCameraManager.getInstance().removeListener(cameraEventListener);
        CameraWifiManager.getInstance().removeListener(cameraStateListener);
        if (messageHandler != null)
            messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * An item counts as locked only when its "isLock" value equals "true" exactly; 9 is only the
     * initial capacity.
     */
    private List<CameraMasterLearnItem> getLockedItems() {
        List<CameraMasterLearnItem> lockedItems = new ArrayList<>(9);
        for (int position : adapter.getSelectedPositions()) {
            CameraMasterLearnItem item = items.get(position);
            if ("true".equals(item.getMasterLearn().get("isLock"))) {
                lockedItems.add(item);
            }
        }
        return lockedItems;
    }

    /**
     * 删除相机中已经上传的本地模板学习
     */
    private void removeUploadedLocal(List<Map<String, String>> maps) {
        // Matches each cached item, last first, against the remote list using the upper-cased
        // local downFileName and the remote path minus its first 15 characters. A cached item
        // counts as uploaded on an exact match, or when the names differ only in the first
        // character and the local one is not greater. Example: local "2ABC" against remote "3ABC"
        // gives 2 <= 3, so it is dropped; "4ABC" against "3ABC" is kept. A matched remote map is
        // removed so it cannot match a second cached item.
        for (int i = AppState.cameraItems.size() - 1; i >= 0; i--) {
            MyMasterLearnItem item = AppState.cameraItems.get(i);
            String fileName = String.valueOf(item.getMasterLearn().get("downFileName"))
                    .toUpperCase();
            boolean next = false;
            for (int j = maps.size() - 1; j >= 0; j--) {
                Map<String, String> map = maps.get(j);
                String path = map.get("path");
                // The remote side is not upper-cased, so it must already be upper case to match,
                // and each path needs at least 15 characters.
                String fn = path.substring(15);
                if (fileName.equals(fn)) {
                    maps.remove(map);
                    next = true;
                    break;
                } else if (fileName.substring(1).equals(fn.substring(1))) {
                    // Integer.valueOf throws NumberFormatException unless both first characters
                    // are digits.
                    int localIndex = Integer.valueOf(fileName.substring(0, 1));
                    int remoteIndex = Integer.valueOf(fn.substring(0, 1));
                    if (localIndex <= remoteIndex) {
                        maps.remove(map);
                        next = true;
                        break;
                    }
                }
            }
            if (next) {
                AppState.cameraItems.remove(item);
            }
        }
    }

    private Animation topInAnim;
    private Animation topOutAnim;
    private Animation bottomInAnim;
    private Animation bottomOutAnim;
    private View toolLayout;
    private View editBar;
    private View selectedBar;
    private TextView selectAllTv;
    private TextView titleTv;

    /**
     * Serves the back and Select buttons, the delete button, and the selection bar's cancel and
     * select-all buttons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case R.id.tv_right:
                    enterSelectMode(RecyclerView.NO_POSITION);
                    break;
                case R.id.del_tv:
                    // Deleting needs camera Wi-Fi; without it the screen leaves select mode and
                    // clears the grid instead of sending requests.
                    if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                        if (adapter.getSelectedItemCount() > 0) {
                            int lockedCount = getLockedItems().size();
                            // If every selected item is locked, only a toast shows and no dialog
                            // opens.
                            if (lockedCount == adapter.getSelectedItemCount()) {
                                ToastUtil.showShort(getString(R.string.master_select_all_protected));
                            } else {
                                showDeleteConfirm();
                            }
                        } else {
                            ToastUtil.showShort(R.string.album_select_an_item);
                        }
                    } else {
                        exitSelectMode();
                        resetList();
                    }
                    break;
                case R.id.left_tv:
                    exitSelectMode();
                    break;
                case R.id.right_tv:
                    adapter.setSelectMode(false);
                    // Decides the direction from the label's current text, so the label must
                    // always be one of the two strings.
                    if (selectAllTv.getText().equals(getString(R.string.album_select_all))) {
                        adapter.selectAll();
                        selectAllTv.setText(R.string.album_unselect_all);
                    } else {
                        adapter.clearSelection();
                        selectAllTv.setText(R.string.album_select_all);
                    }
                    updateTitle();
                    break;
            }
        }
    };

    /**
     * Handler message codes; each value is distinct so the switch in messageHandler maps it to one
     * action.
     */
    private final int MSG_DELETE_FAIL = -1;
    private final int MSG_DELETE_PROGRESS = 0;
    private final int MSG_DELETE_SUCCESS = 1;
    private final int MSG_EXIT_EDIT = -3;
    private final int MSG_UPLOAD_SUCCESS = 2;
    private final int MSG_UPLOAD_FAIL = -2;
    private final int MSG_UPLOAD_PROGRESS = 3;
    private final int MSG_UPLOAD_CANCEL = -4;
    private final int MSG_REFRESH = 5;

    /**
     * Created while the activity is constructed, so its messages are handled on that thread;
     * callbacks post here instead of touching views directly.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELETE_SUCCESS:
                    ToastUtil.showShort(getString(R.string.master_del_success));
                    exitSelectMode();
                    if (deleteDialog != null) {
                        // Fills the bar to its max before dismissing, so it ends full even if
                        // progress messages are still queued.
                        deleteDialog.setProgress(deleteDialog.getMax());
                        deleteDialog.dismissAndRemove();
                    }
                    // Deleting the last items leaves the same empty state updateViewState uses,
                    // with Select hidden.
                    if (items.isEmpty()) {
                        getRightTextView().setVisibility(View.GONE);
                        stateView.setViewState(2);
                    }
                    break;
                case MSG_DELETE_PROGRESS:
                    if (deleteDialog != null) {
                        deleteDialog.setProgress(deleteDialog.getProgress() + 1);
                    }
                    break;
                case MSG_UPLOAD_SUCCESS:
                    if (uploadDialog != null) {
                        uploadDialog.setProgress(uploadDialog.getMax());
                        uploadDialog.dismissAndRemove();
                    }
                    ToastUtil.showShort(getString(R.string.master_upload_success));
                    // Reruns connectAndLoadList so the new uploads appear in the grid.
                    AppState.cameraItems.clear();
                    connectAndLoadList();
                    break;
                case MSG_UPLOAD_FAIL:
                    // A single failure cancels every remaining upload; items not yet uploaded stay
                    // in the cache.
                    requestManager.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_UPLOAD_MASTERLEARN);
                    if (uploadDialog != null)
                        uploadDialog.dismissAndRemove();
                    ToastUtil.showShort(getString(R.string.master_upload_fail));
                    break;
                case MSG_UPLOAD_PROGRESS:
                    if (uploadDialog != null) {
                        uploadDialog.setProgress(uploadDialog.getProgress() + 1);
                    }
                    break;
                case MSG_DELETE_FAIL:
                    ToastUtil.showShort(getString(R.string.master_del_fail));
                    requestManager.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_DELETE_MASTERLEARN);
                    if (deleteDialog != null) {
                        deleteDialog.dismissAndRemove();
                    }
                    break;
                case MSG_EXIT_EDIT:
                    exitSelectMode();
                    break;
                case MSG_UPLOAD_CANCEL:
                    // Unlike a failure, cancelling drops the whole cache, so those items are not
                    // offered for upload again.
                    requestManager.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_UPLOAD_MASTERLEARN);
                    ToastUtil.showShort(getString(R.string.master_upload_cancel));
                    AppState.cameraItems.clear();
                    connectAndLoadList();
                    break;
                case MSG_REFRESH:
                    // Clears the grid and leaves select mode after the BLE camera status change.
                    resetList();
                    exitSelectMode();
                    break;
            }
        }
    };
}
