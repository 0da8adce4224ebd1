/*
 * Shows a list of learning entries that combines server pages with locally bundled entries,
 * reloading on resume, on pull-to-refresh and when scrolling near the end. onResume fills the list
 * from local settings and cached front pages, then SyncDataTask clears stale caches off the main
 * thread before loadRemoteList fetches the first page. loadMoreFromServer appends later pages at
 * the offset held in serverItemCount. Successful fetches are written back to CameraDataCache on a
 * background runner, and first-page entries that are new or changed since the cache also have
 * their detail fetched and saved. Entries with picType "1" are dropped before display and before
 * caching.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.MasterLearnDetailActivity;
import com.syvolin.mirrorlesscamera.activity.MasterLearnHelpActivity;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.LoadMoreItem;
import com.syvolin.mirrorlesscamera.view.MasterLearnItem;
import com.syvolin.mirrorlesscamera.widget.SuperSwipeRefreshLayout;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;
import com.priberex.common.util.AsyncRunner;
import com.priberex.common.util.YLinearLayoutManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own item-click and endless-scroll listener for the FlexibleAdapter, which renders
 * detailItems directly, so changes to that list show up after an adapter notify call.
 */
public class MasterLearnFragment extends BaseFragment implements FlexibleAdapter.EndlessScrollListener,FlexibleAdapter.OnItemClickListener{
    private View rootView;
    private ImageView helpEntryView;
    private ImageView helpCancelView;
    private RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter; changed by onResume, the fetch callbacks and
     * loadLocalDetailsAsync.
     */
    private List<MasterLearnItem> detailItems = new ArrayList<>();
    private FlexibleAdapter adapter;
    private SuperSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Requests are tied to this fragment and cancelled together in onDestroy.
     */
    private ServerHttpApi masterLearnApi = new ServerHttpApi(this);
    /**
     * Entries built from AppState.settingsList in onResume; later code uses them to keep these
     * entries at the end of the list and to tell when only local entries are shown.
     */
    private List<MasterLearnItem> localDetails;
    private View networkWarnView;

    private final String defaultLanguageKey = "defaultLanguage";
    private final String defaultAreaKey = "defaultAera";
    /**
     * The AppEnvironment.isInternational value that the current list and cache belong to; it is
     * saved and restored so that a region change while the fragment was gone still triggers a
     * reload.
     */
    private boolean lastAreaFlag;

    private String currentUserId;
    /**
     * Used as the limit for both the first-page request and every later-page request.
     */
    private final int pageSize = 100;
    /**
     * Offset for the next page request; it counts raw server results, so filtered picType "1"
     * entries do not shift the offset.
     */
    private int serverItemCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored flag keeps the old region, so onResume can compare it against the current
        // one.
        if (null != savedInstanceState){
            lastAreaFlag = savedInstanceState.getBoolean(defaultAreaKey);
        }else{
            lastAreaFlag = AppEnvironment.isInternational();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept across view recreation, so inflation and listener setup happen
        // once; the init helpers read rootView and must run after it is set.
        if (null == rootView){
            rootView = inflater.inflate(R.layout.fragment_master_learn, container, false);
            initHelpViews();
            initRecyclerView();
            initRefreshLayout();
            networkWarnView = rootView.findViewById(R.id.network_warn);
        }
        return rootView;
    }

    private void initHelpViews(){
        helpEntryView = (ImageView)rootView.findViewById(R.id.master_help_tv);
        helpEntryView.setOnClickListener(helpClickListener);
        helpCancelView = (ImageView)rootView.findViewById(R.id.master_help_cancel_iv);
        helpCancelView.setOnClickListener(helpClickListener);
    }

    private void initRecyclerView(){
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        YLinearLayoutManager layoutManager = new YLinearLayoutManager(activity, YLinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FlexibleAdapter<>(detailItems, this);
        recyclerView.setAdapter(adapter);
        // LoadMoreItem is the row the adapter shows while onLoadMore is running.
        adapter.setEndlessScrollListener(this,new LoadMoreItem());
        adapter.setEndlessScrollThreshold(1);
    }

    private void initRefreshLayout(){
        swipeRefreshLayout = (SuperSwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SuperSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                // Disabled so that another pull cannot start a second sync before finishRefresh
                // enables it again.
                swipeRefreshLayout.setEnabled(false);
                new SyncDataTask().execute();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        String newUserId = "";
        if (AppState.currentUser == null){
            newUserId = "";
        }else{
            newUserId = AppState.currentUser.userId;
        }
        // A change of user clears the list so it reloads, since currentUserId is sent with every
        // list request; a signed-out user is the empty string, and the first resume also lands
        // here because currentUserId starts null.
        if (!TextUtils.equals(currentUserId, newUserId)){
            if (detailItems != null)
                detailItems.clear();
            currentUserId = newUserId;
        }

        // The help entry and its cancel icon stay visible until either of them sets
        // MASTER_HELP_CLICKED.
        boolean help_clicked = PreferenceHelper.getInstance().getBoolean("MASTER_HELP_CLICKED", false);
        helpEntryView.setVisibility(help_clicked ? View.GONE : View.VISIBLE);
        helpEntryView.setImageResource(LocaleHelper.getLanguageCode().equals("cn") ?
                R.drawable.home_pop_chinese : R.drawable.home_pop_english);
        helpCancelView.setVisibility(PreferenceHelper.getInstance().getBoolean("MASTER_HELP_CLICKED", false) ? View.GONE : View.VISIBLE);

        // A region change empties the list so it reloads below; lastAreaFlag itself is updated
        // later in SyncDataTask, which also clears the cached pages.
        if(lastAreaFlag != AppEnvironment.isInternational() && detailItems != null){
            detailItems.clear();
        }


        // The list reloads only when empty, so a normal return to the fragment keeps it without a
        // request. Example: with 3 local settings and 5 cached pages, the list becomes 5 cached
        // entries followed by 3 local ones, and serverItemCount is 5.
        if (null == detailItems || detailItems.isEmpty()){
            // load local config details
            CommonUtil.loadLearnData(getActivity());
            localDetails = toDetailItems(AppState.settingsList);
            detailItems.addAll(localDetails);

            // load last results
            List<Map<String, String>> frontPages = CameraDataCache.getFrontPages();
            serverItemCount = (frontPages != null) ? frontPages.size() : 0;
            if (frontPages != null && frontPages.size() > 0){
                // Cached pages go in at index 0 so that the local entries stay last.
                detailItems.addAll(0,toDetailItems(frontPages));
            }
            adapter.notifyDataSetChanged();
            // load remote results
            new SyncDataTask().execute();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(defaultAreaKey, lastAreaFlag);
    }

    /**
     * Both controls set the flag so the entry stays hidden on later resumes; only the entry opens
     * the help screen, while cancel hides both views at once.
     */
    View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.master_help_tv:
                    PreferenceHelper.getInstance().putBoolean("MASTER_HELP_CLICKED", true);
                    ActivityNavigator.launch(activity, MasterLearnHelpActivity.class);
                    break;
                case R.id.master_help_cancel_iv:
                    PreferenceHelper.getInstance().putBoolean("MASTER_HELP_CLICKED", true);
                    helpEntryView.setVisibility(View.GONE);
                    helpCancelView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Always requests from offset 0; the result replaces the server part of the list.
     */
    private void loadRemoteList(){
        masterLearnApi.getTemplatePicList(
                0, pageSize, currentUserId, new ResultCallback<List<Map<String, String>>>() {
                    @Override
                    public void onSuccess(final List<Map<String, String>> results) {
                        // Null or empty results leave the current list as it is, apart from
                        // re-adding local entries below.
                        if (null != results && !results.isEmpty()){
                            AsyncRunner.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The merge must run before saveToDatabase, because it
                                        // compares the results against the previously cached
                                        // pages; saving first would make every item look unchanged
                                        // and skip its detail fetch. Failures are only logged.
                                        saveDetailPictures(mergeNewDetails(results, CameraDataCache.getFrontPages()));
                                        saveToDatabase(results);
                                    } catch (Exception e) {
                                        Logger.error("MasterLearnFragment", e.getMessage());
                                    }
                                }
                            });
                            // The first page replaces the list, and the offset is reset to its raw
                            // size so that load-more continues after it.
                            detailItems.clear();
                            detailItems.addAll(toDetailItems(results));
                            serverItemCount = results.size();
                        }
                        // Local entries are appended at the tail whenever they are missing,
                        // including after the list was just replaced.
                        if (!detailItems.containsAll(localDetails)){
                            detailItems.addAll(detailItems.size(), localDetails);
                        }
                        adapter.notifyDataSetChanged();
                        finishRefresh();
                        if (null != activity){
                            hideNetworkWarning();
                        }
                    }

                    @Override
                    public void onCodeError(int code, String msg) {
                        // On failure the cached pages are inserted at the top when only the
                        // local entries are currently shown.
                        loadLocalDetailsAsync();
                        finishRefresh();
                        if (null != activity){
                            hideNetworkWarning();
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        // Unlike onCodeError, a network exception shows a toast and shows the
                        // warning view instead of hiding it, but only when there is nothing to
                        // display.
                        ToastUtil.showShort(R.string.toast_no_network);
                        loadLocalDetailsAsync();
                        finishRefresh();
                        if (detailItems.isEmpty() && null != activity){
                            showNetworkWarning();
                        }
                    }
                });
    }

    public void showNetworkWarning(){
        // The warning view exists only after onCreateView, so these calls do nothing before then.
        if (null != networkWarnView){
            networkWarnView.setVisibility(View.VISIBLE);
        }
    }

    public void hideNetworkWarning(){
        if (null != networkWarnView){
            networkWarnView.setVisibility(View.GONE);
        }
    }

    // keeps only the entries that are new or changed compared to the cache
    private List<MasterLearnItem> mergeNewDetails(List<Map<String, String>> items, List<Map<String, String>> cache){
        // This local list shadows the field of the same name; the field is not touched here.
        List<MasterLearnItem> detailItems = new ArrayList<>();
        for (Map<String,String> maps : items) {
            boolean append = true;
            if (null != cache){
                for (Map<String,String> oldItem : cache) {
                    // String.valueOf turns a missing key into "null", so two entries that both
                    // lack dsId or updatedTime compare as equal on that key.
                    String oldId = String.valueOf(oldItem.get("dsId"));
                    String oldTime = String.valueOf(oldItem.get("updatedTime"));
                    String newId = String.valueOf(maps.get("dsId"));
                    String newTime = String.valueOf(maps.get("updatedTime"));

                    // An item is skipped only when both id and time match a cached entry. Example:
                    // new dsId 7 with updatedTime t2 against cached dsId 7 with t1 is returned as
                    // changed.
                    if (oldId.equals(newId) && oldTime.equals(newTime)){
                        append = false;
                        break;
                    }
                }
            }
            if (append){
                Logger.debug("MasterLearnFragment", "MasterLearnDetail to Save : DsId = " + maps.get("dsId"));
                detailItems.add(new MasterLearnItem(maps));
            }
        }
        return detailItems;
    }


    /**
     * Stores the language so that SyncDataTask can drop cached details when it changes, then sends
     * one detail request per item that has a picId and saves each reply keyed by the item's map.
     */
    private void saveDetailPictures(final List<MasterLearnItem> details){
        final String userId = (AppState.currentUser == null) ? "" : AppState.currentUser.userId;
        PreferenceHelper.getInstance().putString("MASTER_LEARN_DETAIL_LOCALE", LocaleHelper.getAppLanguage());
        for (final MasterLearnItem item : details) {
            Object picId = item.getMasterLearn().get("picId");
            if (picId != null){
                final String id = String.valueOf(picId);
                masterLearnApi.getTemplatePicDetail(id, userId, new ResultCallback<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> stringStringMap) {
                        CameraDataCache.saveMasterLearnDetail(item.getMasterLearn(), stringStringMap);
                    }

                    @Override
                    public void onCodeError(int code, String msg) {
                        Logger.debug("MasterLearnFragment", "-----Get MasterLearnDetail <onFailure> ID = " + id + "\n" + msg);
                    }

                    @Override
                    public void onException(Exception e) {
                        Logger.debug("MasterLearnFragment", "-----Get MasterLearnDetail <onError> ID = " + id);
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Keeps the input order and skips excluded entries.
     */
    private List<MasterLearnItem> toDetailItems(List<Map<String, String>> items){
        List<MasterLearnItem> learnDetails = new ArrayList<>();
        for (Map<String, String> item : items) {
            if (isExcludedPicType(item))
                continue;
            learnDetails.add(new MasterLearnItem(item));
        }
        return learnDetails;
    }

    // excluded picType=1
    private boolean isExcludedPicType(Map<String, String> map){
        String picType = map.get("picType");
        // A missing or empty picType is never excluded; only the exact value "1" is.
        return !TextUtils.isEmpty(picType) ? TextUtils.equals(picType, "1") : false;
    }

    private void saveToDatabase(final List<Map<String, String>> items){
        // The cache holds only filtered pages, so readers of getFrontPages see the same filtering.
        CameraDataCache.saveFrontPages(filterExcludedPics(items));
    }

    private List<Map<String, String>> filterExcludedPics(List<Map<String, String>> items){
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> map : items) {
            if (isExcludedPicType(map))
                continue;
            result.add(map);
        }
        return result;
    }

    /**
     * Does cache housekeeping in the background and then fetches on the main thread. Because the
     * clearing finishes before loadRemoteList, a region change leaves mergeNewDetails an empty
     * cache, so every result counts as new and its detail is fetched again.
     */
    private class SyncDataTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            if(lastAreaFlag != AppEnvironment.isInternational()){
                lastAreaFlag = AppEnvironment.isInternational();
                CameraDataCache.clearFrontPages();
            }
            // On the first run the stored locale is unset and differs from the app language, so
            // the cached details are cleared once.
            String lastLocale = PreferenceHelper.getInstance().getString("MASTER_LEARN_DETAIL_LOCALE");
            if (!TextUtils.equals(lastLocale, LocaleHelper.getAppLanguage())){
                CameraDataCache.clearMasterLearnDetail();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadRemoteList();
        }
    }

    private void finishRefresh(){
        // Re-enables the swipe that onRefresh disabled, and ends the spinner.
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.stopRefreshing();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onLoadMore() {
        loadMoreFromServer();
    }

    @Override
    public boolean onItemClick(int position) {
        // The position is used directly as an index into detailItems; the item's map travels to
        // the detail screen as Gson JSON.
        MasterLearnItem item = detailItems.get(position);
        Intent intent = new Intent(activity, MasterLearnDetailActivity.class);
        intent.putExtra("key_masterlearn", AppConfig.gson.toJson(item.getMasterLearn()));
        intent.putExtra("come_from", getClass().getSimpleName());
        ActivityNavigator.launchIntent(activity, intent);
        return true;
    }

    private void loadMoreFromServer(){
        // The offset counts server items only: the number of items the server has returned so
        // far, including filtered ones. For example, after a first page of 100 the offset is
        // 100, the next page after the first 100.
        masterLearnApi.getTemplatePicList(serverItemCount, pageSize, currentUserId, new ResultCallback<List<Map<String, String>>>() {
            @Override
            public void onSuccess(final List<Map<String, String>> results) {
                if (null != results && !results.isEmpty()){
                    AsyncRunner.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            saveToDatabase(results);
                        }
                    });
                    // Local entries are removed before appending the page and re-added after it,
                    // so they stay last. Example: [100 server, 3 local] plus a page of 40 gives
                    // [140 server, 3 local] and an offset of 140.
                    if (detailItems.containsAll(localDetails)){
                        detailItems.removeAll(localDetails);
                    }
                    detailItems.addAll(detailItems.size(), toDetailItems(results));
                    serverItemCount += results.size();
                    adapter.notifyDataSetChanged();
                }
                if (!detailItems.containsAll(localDetails)){
                    detailItems.addAll(detailItems.size(), localDetails);
                }
                // Ends the loading state without handing items to the adapter, since detailItems
                // was already changed directly.
                adapter.onLoadMoreComplete((List) null);
            }

            @Override
            public void onCodeError(int code, String msg) {
                // Failures also end loading, so that a later scroll can try again.
                adapter.onLoadMoreComplete((List) null);
            }

            @Override
            public void onException(Exception e) {
                adapter.onLoadMoreComplete((List) null);
            }
        });
    }

    /**
     * Reads the front-page cache off the main thread and inserts the result at the top on the main
     * thread when only the local entries are shown. A null cache changes nothing.
     */
    private void loadLocalDetailsAsync() {
        new AsyncTask<Void, Void, List<MasterLearnItem>>() {
            @Override
            protected List<MasterLearnItem> doInBackground(Void... params) {
                List<Map<String, String>> frontPages = CameraDataCache.getFrontPages();
                if (frontPages != null){
                    return toDetailItems(frontPages);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<MasterLearnItem> result) {
                super.onPostExecute(result);
                // Example: with 3 local entries and a list of size 3, a cache of 5 makes 8 items,
                // and the offset becomes 5.
                if (null != result && detailItems.size() <= localDetails.size()){
                    detailItems.addAll(0, result);
                    serverItemCount = result.size();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels outstanding list and detail requests made through this api.
        masterLearnApi.cancel();
    }
}
