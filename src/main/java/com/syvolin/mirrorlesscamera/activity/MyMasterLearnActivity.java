/*
 * Shows the signed-in user's saved master learn templates in a list, backed by a local database
 * cache and synced with a server whenever the phone is not connected to the camera. onResume
 * triggers loadLocalData, which reads cached summaries on a worker thread; loadFromDb then keeps
 * only entries whose local files exist, and an empty result falls through to syncFromServer. The
 * server path gives each fetched item an updateType in resolveUpdateType, downloads whatever is
 * needed in downloadPending, and reports back through uiHandler, which reloads from the database.
 * A long press or the select action enters a multi-select mode. From there, items can be handed to
 * the camera upload screens or deleted, and server deletes that fail are queued in preferences
 * until the next pull-to-refresh.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.UpdateType;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.fragment.DeleteConfirmDialog;
import com.syvolin.mirrorlesscamera.fragment.ProgressDialog;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.http.server.ServerUtils;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.FrescoUtil;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.MyMasterLearnItem;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.mirrorlesscamera.widget.SuperSwipeRefreshLayout;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;
import com.priberex.common.util.AsyncRunner;
import com.priberex.common.util.YLinearLayoutManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives row taps and long presses from the FlexibleAdapter. Worker threads never touch views
 * directly: they report through uiHandler messages or runOnUiThread.
 */
public class MyMasterLearnActivity extends BaseActivity implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {
    private ActionBar actionBar;

    private View selectBar;
    private View toolBar;
    private TextView titleText;
    private TextView selectAllText;

    private SuperSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MultiStateView stateView;
    private FlexibleAdapter adapter;

    //My Master Learn Data
    List<MyMasterLearnItem> masterLearnItems = new ArrayList<>();

    //Master Learn Data await download
    List<Map<String, String>> serverItems;

    // Default Language and Area
    private String language;
    /**
     * The language and area the current list was built for. onResume and loadLocalData compare
     * them with the live values to spot a change made on another screen.
     */
    private boolean useDefaultArea;

    private Animation topInAnim;
    private Animation topOutAnim;
    private Animation bottomInAnim;
    private Animation bottomOutAnim;

    /**
     * 删除的progress dialog
     */
    private ProgressDialog progressDialog;
    /**
     * Set by the progress dialog's cancel callback and read by the delete worker before each item,
     * so the item already in progress still finishes.
     */
    private boolean deleteCancelled;

    /**
     * Read once when the activity is constructed, so it is empty text when nobody is signed in;
     * onResume finishes the activity in that case.
     */
    private String userId = AppState.currentUser == null ? "" : AppState.currentUser.userId;
    private ServerHttpApi masterLearnApi = new ServerHttpApi(this);

    /**
     * START_OFFSET (0) and START_PAGE (1) also serve as the level argument of resolveUpdateType:
     * level 0 only checks that files exist, and level 1 also compares versions.
     */
    private final int START_OFFSET = 0;
    private final int START_PAGE = 1;
    private final int PAGE_SIZE = 100;

    /**
     * Bundle keys under which onSaveInstanceState stores language and useDefaultArea so they
     * survive recreation.
     */
    private final String KEY_LANGUAGE = "defaultLanguage";
    private final String KEY_AREA = "defaultAera";

    // Map of Local Master Learn Data
    private Map<String, Map<String, String>> localMasterLearnMap;

    /**
     * Restores the saved language and area on recreation, so that onResume still compares against
     * what the list was built with, rather than re-reading the current values and missing a
     * change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_template);

        if (savedInstanceState != null) {
            language = savedInstanceState.getString(KEY_LANGUAGE);
            useDefaultArea = savedInstanceState.getBoolean(KEY_AREA);
        } else {
            language = LocaleHelper.getAppLanguage();
            useDefaultArea = AppEnvironment.isInternational();
        }

        // 初始化View
        initCustomActionBar();
        // Must run after initCustomActionBar, because it reads the custom view installed there.
        initActionBarViews();
        initRefreshLayout();
        initRecyclerView();
        initAnimations();
        initMultiStateView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume because userId was fixed at construction; without a user, no
        // data can be loaded.
        if (AppState.currentUser == null) {
            Logger.error("MyMasterLearnActivity", "No User,finish directly");
            finish();
            return;
        }

        // Clearing here makes the emptiness check below reload, and loadLocalData then clears the
        // stale cache on its worker thread.
        if (!LocaleHelper.getAppLanguage().equals(language) || useDefaultArea != AppEnvironment.isInternational()) {
            //在其他界面切换过语言和地区
            if (masterLearnItems != null) {
                masterLearnItems.clear();
            }
        }

        // Loads only when the list is empty, so returning from the detail screen keeps the current
        // list without a reload.
        if (masterLearnItems == null || masterLearnItems.isEmpty()) {
            loadLocalData();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyThemeBar();
    }

    /**
     * 初始化动画效果
     */
    private void initAnimations() {
        topInAnim = AnimationUtils.loadAnimation(this, R.anim.anim_top_in);
        topOutAnim = AnimationUtils.loadAnimation(this, R.anim.anim_top_out);
        bottomInAnim = AnimationUtils.loadAnimation(activityContext, R.anim.anim_bottom_in);
        bottomOutAnim = AnimationUtils.loadAnimation(activityContext, R.anim.anim_bottom_out);
    }

    private void initCustomActionBar() {
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_normal_with_select);
        }
    }

    /**
     * Without an action bar, none of the select-bar views are looked up or wired.
     */
    private void initActionBarViews() {
        if (actionBar == null) {
            return;
        }

        // The select action starts hidden; updateEmptyState shows it only once the list has items.
        getLeftTextView().setBackgroundResource(R.drawable.nav_back);
        getLeftTextView().setOnClickListener(clickListener);
        getTitleTextView().setText(R.string.master_my_template);
        getRightTextView().setOnClickListener(clickListener);
        getRightTextView().setText(R.string.select);
        getRightTextView().setVisibility(View.GONE);

        View customView = actionBar.getCustomView();
        // selectBar is shown only in select mode; its left_tv exits select mode and its right_tv
        // toggles select-all, both through clickListener.
        selectBar = customView.findViewById(R.id.action_bar_album_selected);
        titleText = (TextView) customView.findViewById(R.id.title_tv);
        customView.findViewById(R.id.left_tv).setOnClickListener(clickListener);
        selectAllText = (TextView) customView.findViewById(R.id.right_tv);
        selectAllText.setVisibility(View.VISIBLE);
        selectAllText.setOnClickListener(clickListener);
    }

    private void initRefreshLayout() {
        refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SuperSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh stops the pull indicator at once and shows the state view's syncing text
                // instead while the work runs.
                super.onRefresh();
                stopRefreshing();
                // Server work runs only while the phone is not connected to the camera; otherwise
                // a no-network toast is shown and the empty state is refreshed.
                if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
                    stateView.setViewState(3);
                    stateView.setViewText(R.id.warn_tv, getString(R.string.master_syncing));
                    // Queued offline deletes are flushed first, so the following server fetch does
                    // not bring back items the user already deleted.
                    syncOfflineDeletes();
                } else {
                    ToastUtil.showShort(R.string.master_warn_no_network);
                    updateEmptyState();
                }
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new YLinearLayoutManager(appContext));

        // The adapter wraps masterLearnItems itself, so the list is always changed in place and
        // followed by a notify call rather than being replaced.
        adapter = new FlexibleAdapter(masterLearnItems, this);
        recyclerView.setAdapter(adapter);

        // The bottom tool bar holding the upload and delete actions, made visible only in select
        // mode.
        toolBar = findViewById(R.id.tool_rl);
        findViewById(R.id.upload_tv).setOnClickListener(clickListener);
        findViewById(R.id.del_tv).setOnClickListener(clickListener);
    }

    private void initMultiStateView() {
        stateView = (MultiStateView) findViewById(R.id.msv);
        // Retrying from the empty view syncs straight from the server; unlike pull-to-refresh, it
        // does not flush queued deletes first.
        stateView.setOnEmptyRetryListener(new MultiStateView.OnEmptyRetryListener() {
            @Override
            public void onRetry() {
                if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
                    stateView.setViewState(3);
                    stateView.setViewText(R.id.warn_tv, getString(R.string.master_syncing));
                    syncFromServer();
                } else {
                    ToastUtil.showShort(R.string.master_warn_no_network);
                    updateEmptyState();
                }
            }
        });
    }

    /**
     * 加载本地数据
     */
    private void loadLocalData() {
        // State 3 is shown while loading; loadFromDb later replaces it through updateEmptyState or
        // by starting a sync.
        stateView.setViewState(3);
        AsyncRunner.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs again on the worker thread. A language or area change updates the fields
                // and clears the cached master learn data, so that content in the old locale is
                // fetched again.
                if (!LocaleHelper.getAppLanguage().equals(language) || useDefaultArea != AppEnvironment.isInternational()) {
                    //在其他界面切换过语言和地区
                    language = LocaleHelper.getAppLanguage();
                    useDefaultArea = AppEnvironment.isInternational();
                    CameraDataCache.clearMasterLearn();
                }
                // Summaries keyed by picId; resolveUpdateType and downloadPending both look up
                // local file paths and versions in this map.
                localMasterLearnMap = CameraDataCache.getMasterLearnSummaries(userId);
                // Called on the same worker thread, so it sees the map that was just loaded.
                loadFromDb();
            }
        });
    }

    /**
     * 执行网络请求，获取服务器数据
     */
    private void syncFromServer() {
        // Re-enables refresh and shows the current state without making a request when connected
        // to the camera.
        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
            refreshLayout.setEnabled(true);
            updateEmptyState();
            return;
        }

        // A single request at offset 0 with a page size of 100, so at most the first 100 server
        // items are synced per call.
        masterLearnApi.getMyPicList(userId, START_OFFSET, PAGE_SIZE, new ResultCallback<List<Map<String, String>>>() {
            @Override
            public void onSuccess(final List<Map<String, String>> result) {
                if (result == null || result.isEmpty()) {
                    //空数据，显示空视图，结束刷新状态
                    updateEmptyState();
                } else {
                    // The item comparison and the downloads run off the main thread; level
                    // START_PAGE (1) turns on the version comparison in resolveUpdateType.
                    AsyncRunner.execute(new Runnable() {
                        @Override
                        public void run() {
                            //execute sync in background&download resource
                            resolveUpdateTypes(START_PAGE, result);
                            // Assigned only after every map has its updateType, because
                            // downloadPending reads that key from each entry.
                            serverItems = result;
                            // Checked again on the worker thread because the camera may have
                            // connected after the request. When it has, downloadPending is skipped
                            // and a sync failure message is posted.
                            if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
                                downloadPending();
                            } else {
                                uiHandler.obtainMessage(MSG_SYNC_FAIL).sendToTarget();
                            }
                        }
                    });
                }
                // Re-enabled as soon as the response arrives, while the background download may
                // still be running; the MSG_SYNC_* handlers re-enable it again when that finishes.
                refreshLayout.setEnabled(true);
            }

            @Override
            public void onCodeError(int code, String message) {
                refreshLayout.setEnabled(true);
                updateEmptyState();
            }

            @Override
            public void onException(Exception e) {
                ToastUtil.showShort(R.string.toast_no_network);

                refreshLayout.setEnabled(true);
                updateEmptyState();
            }
        });
    }

    /**
     * 从数据库查询数据
     */
    private void loadFromDb() {
        // Runs on the loadLocalData worker thread and ends by posting its result to the UI thread.
        final List<Map<String, String>> totalList = CameraDataCache.getMasterLearnItems(userId);

        List<Map<String, String>> dbList = new ArrayList<>();
        if (totalList != null && !totalList.isEmpty()) {
            dbList.addAll(totalList);
        }

        final List<MyMasterLearnItem> list = new ArrayList<>();
        // Level START_OFFSET (0) means only local file existence is checked here. Entries whose
        // master learn file must be downloaded are left out of the display list.
        if (totalList != null && !totalList.isEmpty()) {
            list.addAll(filterUpToDate(START_OFFSET, totalList));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With nothing displayable locally, the whole list is pulled from the server,
                // unless the phone is on the camera connection.
                if (list.isEmpty()) {
                    if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
                        //将所有数据从服务器同步到本地
                        stateView.setViewText(R.id.warn_tv, getString(R.string.master_syncing));
                        syncFromServer();
                    } else {
                        updateEmptyState();
                    }
                } else {
                    // Replaced in place, because the adapter holds this exact list.
                    masterLearnItems.clear();
                    masterLearnItems.addAll(list);
                    adapter.notifyDataSetChanged();
                    //更新空视图
                    updateEmptyState();
                }
            }
        });
    }

    /**
     * 离线删除的操作，同步到服务器端
     */
    private void syncOfflineDeletes() {
        // The flush runs in the background; onPostExecute then starts the server sync on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The key holds comma-separated picIds written by deleteItemsInBackground when a
                // server delete failed.
                if (PreferenceHelper.getInstance().contains("del_master_learn_task")) {
                    ServerUtils.flushPendingTemplateDelete();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs whether or not the flush succeeded, so the list is always re-synced after a
                // refresh.
                syncFromServer();
            }
        }.execute();
    }

    /**
     * 根据同步优先级，比较目录下的最新文件。
     * return list of MyMasterLearnItems which are totally up-to-date
     *
     * @param level: 0: Small Update, 1: Normal Update
     * @param items: items going to be resolved
     */
    private List<MyMasterLearnItem> filterUpToDate(int level, List<Map<String, String>> items) {
        // Each map gets its updateType and is then sorted into ready or not ready; maps that are
        // not ready are also removed from the caller's list.
        List<MyMasterLearnItem> uptodates = new ArrayList<>(items.size());
        List<Map<String, String>> unreadyItems = new ArrayList<>(items.size());
        for (Map<String, String> t : items) {
            resolveUpdateType(level, t);
            // Every branch of resolveUpdateType stores an enum name under updateType, so valueOf
            // always receives a constant name here.
            UpdateType type = UpdateType.valueOf(t.get("updateType"));
            // For example, an item whose local master learn file is gone resolves to
            // UPDATE_MASTERlEARN_FILE and is held back. Items that are only missing preview images
            // (UPDATE_OTHER_FILE), or that are UPDATE_INFO or UPDATE_NONE, are shown at once.
            if (type == UpdateType.UPDATE_MASTERlEARN_FILE || type == UpdateType.UPDATE_ALL) {
                // 使用服务器文件重新覆盖本地master learn文件, 需要提前下载
                unreadyItems.add(t);
            } else {
                // 本地所有资源均为最新版，直接显示
                uptodates.add(new MyMasterLearnItem(t));
            }
        }
        // Remove outdated records
        items.removeAll(unreadyItems);
        return uptodates;
    }

    /**
     * 根据同步优先级，比较目录下的最新文件，跟服务器端进行同步。
     *
     * @param level: 0: Small Update, 1: Normal Update
     * @param items: items going to be resolved
     */
    private void resolveUpdateTypes(int level, List<Map<String, String>> items) {
        // Changes each map in place by adding an updateType key; nothing is filtered out.
        for (Map<String, String> t : items) {
            resolveUpdateType(level, t);
        }
    }

    /**
     * 根据同步优先级，比较目录下的最新文件，跟服务器端进行同步
     *
     * @param level: 0: Small Update, 1: Normal Update
     * @param t:     单个Item
     */
    private Map<String, String> resolveUpdateType(int level, Map<String, String> t) {
        // A missing picId becomes the text "null", which is not found in the local map, so such an
        // item resolves to UPDATE_ALL.
        String picId = String.valueOf(t.get("picId"));
        if (localMasterLearnMap != null && localMasterLearnMap.containsKey(picId)) {
            // 本地存在相同ID，说明存在任何资源
            Map<String, String> u = localMasterLearnMap.get(picId);
            // Copies the local master learn file URI onto the item, so a displayed item carries
            // its local path.
            String localMasterLearn = u.get("master_learn_file");
            t.put("master_learn_file", localMasterLearn);
            File localMaster = new File(localMasterLearn.substring(6));

            String listUrl = String.valueOf(u.get("listUrl"));
            File localList = new File(listUrl.substring(6));

            // Image URIs for the main picture and the shadow come from the detail record, while
            // the list image comes from the summary.
            Map<String, String> localDetail = CameraDataCache.getMasterLearnDetailById(picId);

            // A summary with no detail record needs everything downloaded again, so it returns
            // before any file check.
            if (localDetail == null || localDetail.isEmpty()) {
                // 数据库无详情数据
                t.put("updateType", UpdateType.UPDATE_ALL.toString());
                return t;
            }

            String picUrl = localDetail.get("picUrl");
            File localPic = new File(picUrl.substring(6));

            String shadowUrl = localDetail.get("shadowUrl");
            File localShadow = new File(shadowUrl.substring(6));

            // Checks run in priority order: a missing master learn file outranks missing preview
            // images, and only when all four files exist is the item provisionally UPDATE_NONE.
            if (!localMaster.exists()) {
                //master learn文件不存在
                t.put("updateType", UpdateType.UPDATE_MASTERlEARN_FILE.toString());
            } else if (!localList.exists() || !localPic.exists() || !localShadow.exists()) {
                //其他资源文件不存在
                t.put("updateType", UpdateType.UPDATE_OTHER_FILE.toString());
            } else {
                //所有资源都存在
                t.put("updateType", UpdateType.UPDATE_NONE.toString());

                // At level 0, file presence alone decides the result and versions are never
                // compared.
                if (level == START_OFFSET) {
                    //只检查本地文件是否存在
                    return t;
                }

                String netVersion = String.valueOf(t.get("version"));
                String netFileVersion = String.valueOf(t.get("fileVersion"));
                String localVersion = u.get("item_version");
                String localFileVersion = u.get("master_learn_version");

                // For example, server version "3" against local "2" with file versions "5" and "5"
                // gives UPDATE_INFO, while file versions "6" and "5" give UPDATE_MASTERlEARN_FILE
                // whatever the item version.
                if (!netVersion.equals(localVersion) || !netFileVersion.equals(localFileVersion)) {
                    // 版本不一致

                    if (!netFileVersion.equals(localFileVersion) || !localMaster.exists()) {
                        //master learn文件版本不一致
                        t.put("updateType", UpdateType.UPDATE_MASTERlEARN_FILE.toString());
                    } else {
                        //其它信息版本不一致
                        t.put("updateType", UpdateType.UPDATE_INFO.toString());
                    }
                }
            }
        } else {
            // 本地不存在,需要全部下载资源
            t.put("updateType", UpdateType.UPDATE_ALL.toString());
        }
        return t;
    }

    /**
     * 点击其中一个条目,进入详情界面或者进行选择
     *
     * @param position The position of the item within data set of the adapter
     * @return true if this callback consumed the click, false otherwise
     */
    @Override
    public boolean onItemClick(int position) {
        // The item's backing map is what gets passed to the detail screen.
        MyMasterLearnItem itemData = (MyMasterLearnItem) adapter.getItem(position);
        Map<String, String> u = itemData.getMasterLearn();
        // Mode value 2 is the one enterSelectMode sets through adapter.setMode(2). In that mode a tap
        // toggles the item instead of opening the detail screen.
        if (adapter.getMode() == 2) {
            //选择模式下
            adapter.toggleSelection(position);
            adapter.notifyItemChanged(position);

            updateSelectAllLabel();
            updateTitle();
        } else {
            // Outside select mode, the whole item map is sent to the detail screen as Gson JSON
            // under key_masterlearn.
            Intent intent = new Intent(activityContext, MasterLearnDetailActivity.class);
            intent.putExtra("key_masterlearn", AppConfig.gson.toJson(u));
            ActivityNavigator.launchIntent(activityContext, intent);
        }
        return true;
    }

    /**
     * Walks serverItems on the worker thread, fetches each item's details with a blocking request,
     * downloads or reuses its files, and writes it to the cache. The first failure stops the loop,
     * and items saved before it stay saved. A single MSG_SYNC_SUCCESS or MSG_SYNC_FAIL is posted
     * at the end.
     */
    private void downloadPending() {
        // Gson needs this TypeToken to turn the detail JSON into a Map<String, String>.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        boolean success = true;
        //同步到Server，根据updateType字段判断是否需要下载资源
        for (Map<String, String> m : serverItems) {
            UpdateType updateType = UpdateType.valueOf(m.get("updateType"));
            // Items that are already current need no detail request and no download.
            if (updateType == UpdateType.UPDATE_NONE) {
                //本地数已经是最新数据，不需要更新
                continue;
            }

            String templatePicId = String.valueOf(m.get("picId"));
            Map<String, String> detailed;

            try {
                //查询最新的details
                String message = masterLearnApi.getTemplatePicDetailSync(templatePicId, userId);
                JSONObject result = new JSONObject(message);
                int code = result.optInt("code");
                String data = result.optString("data", null);
                // Both 200 and 20000 count as success; any other code fails the whole sync at this
                // item.
                if (code != 200 && code != 20000) {
                    success = false;
                    break;
                } else {
                    detailed = AppConfig.gson.fromJson(data, type);
                }
            } catch (Exception e) {
                success = false;
                break;
            }

            // The updateType key is only a working marker and is removed so it is not saved with
            // the item.
            if (m.containsKey("updateType")) {
                m.remove("updateType");
            }

            // UPDATE_OTHER_FILE also downloads the full package, not just the images, and then
            // refreshes all files through saveMasterLearnFiles.
            if (updateType == UpdateType.UPDATE_ALL || updateType == UpdateType.UPDATE_MASTERlEARN_FILE
                    || updateType == UpdateType.UPDATE_OTHER_FILE) {

                //下载Master Learn文件
                String downFileName = userId + "_" + m.get("downFileName");
                String downUrl = detailed.get("downUrl");

                //校验下载的文件
                if (!masterLearnApi.verifyRemoteFile(downUrl, AppEnvironment.downloadDir + File.separator + downFileName)) {
                    success = false;
                    break;
                } else {
                    //save data to cache dir
                    saveMasterLearnFiles(templatePicId, m, detailed, downFileName);
                }
            } else {
                //只变更了其他数据，使用本地文件
                if (localMasterLearnMap != null) {
                    Map<String, String> u = localMasterLearnMap.get(templatePicId);
                    if (u != null) {
                        CameraDataCache.saveMasterLearnItem(m, detailed, u.get("master_learn_file"));
                    }
                }
            }
        }

        // On success the handler reloads from the database, so newly downloaded items then pass
        // the level-0 file check in loadFromDb.
        if (success) {
            uiHandler.obtainMessage(MSG_SYNC_SUCCESS).sendToTarget();
        } else {
            uiHandler.obtainMessage(MSG_SYNC_FAIL).sendToTarget();
        }
    }

    /**
     * 保存服务器同步完成的文件，并存入数据库中
     *
     * @param templatePicId 模板ID
     * @param m             同步到服务器的模板数据
     * @param detailed      同步数据详情
     * @param downFileName  整包下载文件名
     */
    private void saveMasterLearnFiles(String templatePicId, Map<String, String> m, Map<String, String> detailed,
                                      String downFileName) {
        //move file to appropriate dir
        File tempfile = new File(AppEnvironment.downloadDir + File.separator + downFileName);
        // The package is copied into masterLearnDir, and the temporary download is deleted only if
        // the copy succeeded.
        File expectFile = new File(AppEnvironment.masterLearnDir + File.separator + downFileName);

        if (FileUtils.copyFile(tempfile.getAbsolutePath(), expectFile.getAbsolutePath())) {
            FileUtils.deleteRecursively(tempfile.getAbsolutePath());
        }

        // File names are built from the picId, so for example picId 42 gives 42_itemImg.jpg,
        // 42_detailImg1.jpg and 42_detailImg2.png in itemDir.
        String itemFileName = templatePicId + "_" + "itemImg.jpg";
        String picFileName = templatePicId + "_" + "detailImg1.jpg";
        String shadowFileName = templatePicId + "_" + "detailImg2.png";
        FrescoUtil.saveImageToFile(Uri.parse(String.valueOf(detailed.get("listUrl"))), itemFileName, AppEnvironment.itemDir);
        FrescoUtil.saveImageToFile(Uri.parse(detailed.get("picUrl")), picFileName, AppEnvironment.itemDir);
        FrescoUtil.saveImageToFile(Uri.parse(detailed.get("shadowUrl")), shadowFileName, AppEnvironment.itemDir);


        //save to db
        String itemImgPath = new File(AppEnvironment.itemDir + File.separator + itemFileName).getAbsolutePath();
        String picPath = new File(AppEnvironment.itemDir + File.separator + picFileName).getAbsolutePath();
        String shadowPath = new File(AppEnvironment.itemDir + File.separator + shadowFileName).getAbsolutePath();
        m.put("listUrl", "file://" + itemImgPath);
        detailed.put("picUrl", "file://" + picPath);
        detailed.put("shadowUrl", "file://" + shadowPath);
        CameraDataCache.saveMasterLearnItem(m, detailed, "file://" + expectFile.getAbsolutePath());
    }


    /**
     * Mode 2 makes taps toggle selection in onItemClick. Pull-to-refresh is disabled so a sync
     * cannot change the list while items are selected.
     */
    private void enterSelectMode() {
        selectBar.startAnimation(topInAnim);
        selectBar.setVisibility(View.VISIBLE);

        toolBar.startAnimation(bottomInAnim);
        toolBar.setVisibility(View.VISIBLE);

        adapter.setMode(2);
        adapter.notifyDataSetChanged();
        refreshLayout.setEnabled(false);
    }

    /**
     * Resets mode, selection and the select-all label together, then re-evaluates the empty state,
     * since a delete may have emptied the list.
     */
    private void exitSelectMode() {
        selectBar.startAnimation(topOutAnim);
        selectBar.setVisibility(View.GONE);

        toolBar.setVisibility(View.GONE);

        adapter.setMode(0);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();

        selectAllText.setText(getString(R.string.album_select_all));

        refreshLayout.setEnabled(true);

        updateEmptyState();
    }

    @Override
    public void onBackPressed() {
        // In select mode, the first back press clears the selection and a second press leaves
        // select mode; otherwise back behaves normally.
        if (adapter.getMode() == 2) {
            //选择模式下,返回键动作
            if (adapter.getSelectedItemCount() > 0) {
                //全部取消选择
                adapter.clearSelection();
                updateTitle();
                updateSelectAllLabel();
            } else {
                //退出多选模式
                exitSelectMode();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The label text doubles as the select-all state: showing "select all" means the next tap
     * selects everything.
     */
    private void toggleSelectAll() {
        if (getString(R.string.album_select_all).equals(selectAllText.getText().toString())) {
            selectAllText.setText(getString(R.string.album_unselect_all));
            adapter.selectAll();
        } else {
            selectAllText.setText(getString(R.string.album_select_all));
            adapter.clearSelection();
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    /**
     * For example, 3 of 3 selected shows "unselect all". With an empty list, 0 equals 0, so it
     * also shows "unselect all".
     */
    private void updateSelectAllLabel() {
        if (adapter.getSelectedItemCount() == adapter.getItemCount()) {
            selectAllText.setText(getString(R.string.album_unselect_all));
        } else {
            selectAllText.setText(getString(R.string.album_select_all));
        }
    }

    /**
     * 删除确定框
     */
    private void confirmDelete() {
        // The yes button resets deleteCancelled before starting, so a cancel from an earlier
        // delete cannot stop this one. The progress dialog is created before the task so its
        // maximum reflects the current selection.
        DeleteConfirmDialog.newInstance(fragmentManager)
                .setTitle(getString(R.string.master_del_warn))
                .setOnPositiveClickListener(new DeleteConfirmDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(DeleteConfirmDialog dialog) {
                        deleteCancelled = false;
                        dialog.dismiss();
                        showDeleteProgress();
                        startDeleteTask();
                    }
                })
                .setOnNegativeClickListener(new DeleteConfirmDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick(DeleteConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 显示删除Progress Dialog
     */
    private void showDeleteProgress() {
        // No dialog is created once the fragment manager or the activity is destroyed.
        if (fragmentManager == null || fragmentManager.isDestroyed() || isDestroyed()) {
            return;
        }
        progressDialog = ProgressDialog.newInstance(fragmentManager);
        progressDialog.setTitle(getString(R.string.master_learn_deleting));
        // The maximum equals the number of selected items; uiHandler advances the dialog from 1 to
        // that count, one step per MSG_DELETE_PROGRESS.
        progressDialog.setMax(adapter.getSelectedItemCount());
        progressDialog.setProgressListener(new ProgressDialog.ProgressListener() {
            @Override
            public void onCancelled() {
                // Only sets the flag; the worker notices it before starting the next item.
                deleteCancelled = true;
            }

            @Override
            public void onDismissed() {

            }
        });
        progressDialog.showDialog();
    }

    /**
     * 删除任务实现
     */
    private void startDeleteTask() {
        // Runs the delete loop off the main thread because it makes blocking server calls.
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                deleteItemsInBackground();
            }
        });
    }

    /**
     * 返回选中的构件集合
     *
     * @return 选中的collection items列表
     */
    private List<MyMasterLearnItem> getSelectedItems() {
        // Indices from adapter.getSelectedPositions() are used as positions in masterLearnItems, which is the list
        // the adapter was built on. They must be read before any item is removed.
        List<Integer> selectedIdx = adapter.getSelectedPositions();
        List<MyMasterLearnItem> selectedItems = new ArrayList<>(selectedIdx.size());
        for (int index : selectedIdx) {
            selectedItems.add(masterLearnItems.get(index));
        }
        return selectedItems;
    }

    /**
     * 后台删除数据，同步到服务器端
     */
    private void deleteItemsInBackground() {
        // Reads the selected positions right away, before any removal posted to the UI thread can
        // shift them.
        final List<MyMasterLearnItem> selectedItems = getSelectedItems();
        boolean success = true;
        StringBuilder strBuilder = new StringBuilder(selectedItems.size());

        for (final MyMasterLearnItem item : selectedItems) {
            // On cancel, the remaining items are left untouched; the handler then exits select
            // mode and reloads from the database.
            if (deleteCancelled) {
                uiHandler.obtainMessage(MSG_DELETE_CANCELLED).sendToTarget();
                success = false;
                break;
            }
            String templatePicId = String.valueOf(item.getMasterLearn().get("picId"));
            // A failed server delete does not stop the loop; the id is queued below for a later
            // retry instead.
            boolean result = masterLearnApi.removeMyPic(userId, templatePicId);

            //从列表数据中移除
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    masterLearnItems.remove(item);
                    adapter.notifyDataSetChanged();
                }
            });

            //从数据库中移除
            if (!CameraDataCache.deleteMasterLearnItem(userId, templatePicId)) {
                success = false;
                uiHandler.obtainMessage(MSG_DELETE_FAIL).sendToTarget();
                break;
            }

            // Only server failures are collected, as a comma-separated list of picIds.
            if (!result) {
                //删除服务器数据失败，将id存入本地，待之后同步
                if (strBuilder.length() != 0) {
                    strBuilder.append(",");
                }
                strBuilder.append(templatePicId);
            }
            // One progress message is sent per item fully handled.
            uiHandler.obtainMessage(MSG_DELETE_PROGRESS).sendToTarget();
        }

        // A success message is sent only when the loop finished without cancel or a database
        // failure; server failures still count as success because they are queued.
        if (success) {
            uiHandler.obtainMessage(MSG_DELETE_SUCCESS).sendToTarget();
        }

        // For example, failed ids 12 and 15 with "7" already pending are stored as "7,12,15",
        // which syncOfflineDeletes flushes on the next pull-to-refresh.
        if (strBuilder.length() != 0) {
            Logger.debug("MyMasterLearnActivity", "-------离线删除的任务--------" + strBuilder.toString());
            // Ids that an earlier offline delete left pending are kept ahead of the new ones.
            String pending = PreferenceHelper.getInstance().getString("del_master_learn_task");
            if (pending != null) {
                strBuilder.insert(0, pending + ",");
            }
            PreferenceHelper.getInstance().putString("del_master_learn_task", strBuilder.toString());
        }
    }

    /**
     * An empty list also hides the select action, so select mode can then only be entered with a
     * long press.
     */
    private void updateEmptyState() {
        if (masterLearnItems.isEmpty()) {
            getRightTextView().setVisibility(View.GONE);
            stateView.setViewText(R.id.warn_tv, R.string.no_master_learn_yet);
            stateView.setViewState(2);
        } else {
            getRightTextView().setVisibility(View.VISIBLE);
            stateView.setViewState(0);
        }
    }

    /**
     * 停止刷新状态
     */
    private void stopRefreshing() {
        refreshLayout.stopRefresh();
    }


    /**
     * 更新Action Title 标题
     */
    private void updateTitle() {
        // Shows the selection count while anything is selected, and a prompt text otherwise.
        if (adapter.getSelectedItemCount() > 0) {
            titleText.setText(getString(R.string.album_select_count_title, adapter.getSelectedItemCount()));
        } else {
            titleText.setText(R.string.album_select_something_title);
        }
    }

    /**
     * 执行长按操作，进入选择状态，选中以及跟新选中状态
     *
     * @param position The position of the item within data set of the adapter
     */
    @Override
    public void onItemLongClick(int position) {
        // The first long press both enters select mode and selects the pressed row; later long
        // presses just toggle rows.
        if (adapter.getMode() != 2) {
            //进入选择模式
            enterSelectMode();
        }

        adapter.toggleSelection(position);
        adapter.notifyItemChanged(position);

        updateSelectAllLabel();
        updateTitle();
    }

    /**
     * 点击上传，处理上传逻辑
     */
    public void uploadAllMasterLearn() {
        // Hands a copy of every displayed item to the camera screens through AppState; onDestroy
        // clears it.
        AppState.cameraItems = new ArrayList<>(masterLearnItems);
        if (AppState.cameraItems.isEmpty()) {
            ToastUtil.showShort(R.string.download_masterleanr_first);
        } else {
            // A paired camera goes straight to the sync screen; otherwise the pairing screen opens
            // with jump_cam_master set and a pairing event is tracked.
            if (CameraManager.getInstance().isBound()) {
                //已配对，直接跳转到MasterLearn同步页面
                ActivityNavigator.launch(activityContext, CameraMasterLearnActivity.class);
            } else {
                //未配对，跳转到配对页面
                StatisticHelper.trackCountEventWithParameter("category_connect", "PairCamera",
                        "Type", "UploadMasterlearn");

                Intent intent = new Intent(appContext, CameraBindingActivity.class);
                intent.putExtra("jump_cam_master", true);
                ActivityNavigator.launchIntent(activityContext, intent);
            }
        }
    }

    /**
     * Public entry point for a server sync from outside this class; it skips the offline-delete
     * flush that pull-to-refresh does first.
     */
    public void refreshFromServer() {
        syncFromServer();
    }

    /**
     * Serves two sets of views: the normal bar (tv_left, tv_right) and the select bar's left_tv
     * and right_tv found in initActionBarViews, plus the tool bar's upload and delete views.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    finish();
                    break;
                case R.id.tv_right:
                    enterSelectMode();
                    break;
                case R.id.left_tv:
                    exitSelectMode();
                    break;
                case R.id.right_tv:
                    toggleSelectAll();
                    break;
                case R.id.upload_tv:
                    // Only the selected items go to the camera screens. Select mode is exited
                    // whether or not anything was selected.
                    if (adapter.getSelectedItemCount() > 0) {
                        //有选中的项
                        AppState.cameraItems = getSelectedItems();

                        // 进入配对界面，根据配对状态决定跳转
                        if (CameraManager.getInstance().isBound()) {
                            ActivityNavigator.launch(activityContext, CameraMasterLearnActivity.class);
                        } else {
                            StatisticHelper.trackCountEventWithParameter("category_connect",
                                    "PairCamera",
                                    "Type", "UploadMasterlearn");

                            Intent intent = new Intent(appContext, CameraBindingActivity.class);
                            intent.putExtra("jump_cam_master", true);
                            ActivityNavigator.launchIntent(activityContext,intent);
                        }
                    } else {
                        ToastUtil.showShort(R.string.album_select_an_item);
                    }
                    //退出选择模式
                    exitSelectMode();
                    break;
                case R.id.del_tv:
                    // Deleting needs a selection and a confirmation before the background task
                    // starts.
                    if (adapter.getSelectedItemCount() > 0) {
                        confirmDelete();
                    } else {
                        ToastUtil.showShort(R.string.album_select_an_item);
                    }
                    break;
            }
        }
    };


    /**
     * Message codes that worker threads post to uiHandler; each case below runs on the main
     * thread.
     */
    private final int MSG_DELETE_SUCCESS = 1;
    private final int MSG_DELETE_PROGRESS = 0;
    private final int MSG_DELETE_FAIL = -1;
    private final int MSG_DELETE_CANCELLED = -2;
    private final int MSG_SYNC_SUCCESS = 100;
    private final int MSG_SYNC_FAIL = -100;

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there,
     * where the views and the adapter may be touched.
     */
    private Handler uiHandler = new Handler() {

        // The next progress value for the delete dialog; it is reset to 1 after every success,
        // failure or cancel, so each delete starts counting from 1.
        int progress = 1;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DELETE_SUCCESS: {
                    progressDialog.dismiss();
                    ToastUtil.showShort(getString(R.string.master_del_success));
                    exitSelectMode();
                    progress = 1;
                    break;
                }
                case MSG_DELETE_FAIL: {
                    progressDialog.dismiss();
                    ToastUtil.showShort(getString(R.string.master_del_fail));

                    exitSelectMode();
                    // Reloads so the list matches the database after a delete that stopped
                    // partway.
                    loadLocalData();
                    progress = 1;
                    break;
                }
                case MSG_DELETE_CANCELLED: {
                    //退出选择模式，recyclerview会更新状态
                    exitSelectMode();

                    loadLocalData();
                    progress = 1;
                    break;
                }
                case MSG_DELETE_PROGRESS: {
                    // Posts 1, 2, 3 and so on for successive items, up to the maximum set in
                    // showDeleteProgress.
                    progressDialog.setProgress(progress++);
                    break;
                }
                case MSG_SYNC_SUCCESS: {
                    ToastUtil.showShort(R.string.master_sync_success);
                    // Reloading picks up the rows downloadPending wrote to the cache.
                    loadLocalData();
                    refreshLayout.setEnabled(true);
                    break;
                }
                case MSG_SYNC_FAIL: {
                    updateEmptyState();
                    refreshLayout.setEnabled(true);
                    ToastUtil.showShort(R.string.master_sync_fail);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Removes queued handler messages so that no delete or sync result is handled after destroy,
     * and drops the items handed to the camera screens.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //clear related cache data
        AppState.cameraItems = null;
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Saving the language and area used by this list lets the recreated activity detect a change
     * made while it was in the background.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save language and area info
        outState.putString(KEY_LANGUAGE, language);
        outState.putBoolean(KEY_AREA, useDefaultArea);
    }
}
