/*
 * Lists the current user's downloaded templates that are not already in AppState.names and lets
 * the user pick some or all of them to return. loadData calls loadLocalTemplates inside
 * AsyncRunner.execute. That refills templateList, which backs the adapter, and posts UI updates
 * with runOnUiThread. The MultiStateView is set to 3 while loading, 2 when the list is empty and 0
 * once there are items. The adapter starts in mode 2, so taps toggle selection. Upload hands the
 * selection over in AppState.cameraItems with RESULT_OK, while cancel finishes without setting a
 * result.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.UpdateType;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.MyMasterLearnItem;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.priberex.common.util.AsyncRunner;
import com.priberex.common.util.YLinearLayoutManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyLocalMasterLearnCanUploadActivity extends BaseActivity implements FlexibleAdapter.OnItemClickListener {
    /**
     * The adapter's backing list. It is refilled inside AsyncRunner.execute, and the adapter is
     * only notified afterwards on the UI thread.
     */
    List<MyMasterLearnItem> templateList = new ArrayList<>();
    private FlexibleAdapter adapter;
    private ActionBar actionBar;
    private RecyclerView recyclerView;
    private MultiStateView multiStateView;
    private TextView rightTextView;//右文字，选择全部
    private View albumSelectedView;
    private TextView titleTextView;
    /**
     * Read once when the activity is constructed, and set to an empty string if nobody is logged
     * in.
     */
    private String currentUserId = AppState.currentUser == null ? "" : AppState.currentUser.userId;
    private View toolView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_template_can_upload);
        initActionBar();
        setupActionBarView();
        initRecyclerView();
        initMultiStateView();
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshOnStart();
    }


    private void initActionBar() {
        actionBar = getActionBar();
        // With no action bar, setupActionBarView returns early and leaves titleTextView and
        // rightTextView unset. The click and selection methods rely on both.
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_normal_with_select);
        }
    }

    private void setupActionBarView() {
        if (actionBar == null) {
            return;
        }
        View actionBarView = actionBar.getCustomView();
        albumSelectedView = actionBarView.findViewById(R.id.action_bar_album_selected);
        albumSelectedView.setVisibility(View.VISIBLE);
        titleTextView = (TextView) actionBarView.findViewById(R.id.title_tv);
        actionBarView.findViewById(R.id.left_tv).setOnClickListener(clickListener);
        rightTextView = (TextView) actionBarView.findViewById(R.id.right_tv);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setOnClickListener(clickListener);

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_tv://取消选择
                    cancelSelection();
                    break;
                case R.id.right_tv://全选
                    toggleSelectAll();
                    break;
                case R.id.upload_tv://上传配方
                    // At least one item must be selected. The selection goes back through
                    // AppState.cameraItems rather than the result intent.
                    if (adapter.getSelectedItemCount() > 0) {
                        AppState.cameraItems = getSelectedTemplates();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showShort(R.string.album_select_an_item);
                    }
                    break;
            }
        }
    };
    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new YLinearLayoutManager(appContext));
        adapter = new FlexibleAdapter<>(templateList, this);
        recyclerView.setAdapter(adapter);
        // Starting in mode 2 means onItemClick toggles selection. The detail-screen branch only
        // runs in another mode.
        adapter.setMode(2);
        findViewById(R.id.upload_tv).setOnClickListener(clickListener);
        toolView = findViewById(R.id.tool_rl);
    }

    private void initMultiStateView() {
        multiStateView = (MultiStateView) findViewById(R.id.msv);
        multiStateView.setOnBindClickListener(R.id.bind_tv, new MultiStateView.OnBindClickListener() {
            @Override
            public void onBindClick() {
                ActivityNavigator.launch(activityContext, CameraBindingActivity.class);
            }
        });
        multiStateView.setOnConnectClickListener(R.id.connect_tv, new MultiStateView.OnConnectClickListener() {
            @Override
            public void onConnectClick() {
                ActivityNavigator.launch(activityContext, CameraConnectActivity.class);
            }
        });
        multiStateView.setOnRetryClickListener(R.id.retry_tv, new MultiStateView.OnRetryClickListener() {
            @Override
            public void onRetryClick() {
                loadData();

            }
        });

    }

    private void loadData() {
        multiStateView.setViewState(3);
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                loadLocalTemplates();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        // An empty list keeps the empty state that loadLocalTemplates posted.
                        if (!templateList.isEmpty()) {
                            // The empty state posted by loadLocalTemplates is only overridden here
                            // when there is at least one item.
                            multiStateView.setViewState(0);
                        }
                    }
                });
            }
        });
    }

    private void loadLocalTemplates() {
        // Needs a logged-in user, since userId is read from AppState.currentUser directly. A null
        // list leaves templateList as it was, and the emptiness check below then works on the old
        // contents.
        List<Map<String, String>> list = CameraDataCache.getDownloadedMasterLearnItems(AppState.currentUser.userId);
        if (list != null) {
            templateList.clear();
            templateList.addAll(toItems(list));
        }
        // Besides showing the empty state, this hides the select-all label and the bottom tool bar
        // and resets the title, since there is nothing to select.
        if (templateList.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    multiStateView.setViewState(2);
                    rightTextView.setVisibility(View.GONE);
                    toolView.setVisibility(View.GONE);
                    titleTextView.setText(R.string.master_my_template);
                }
            });
        }
    }

    private List<MyMasterLearnItem> toItems(List<Map<String, String>> list) {

        // Filters the list in place before conversion, so the caller's list also loses the removed
        // entries.
        removeDownloaded(list);
        List<MyMasterLearnItem> items = new ArrayList<>(list.size());
        for (Map<String, String> map : list) {
            // Each map is marked UPDATE_NONE before being wrapped, and this overwrites any
            // updateType value it already had.
            map.put("updateType", UpdateType.UPDATE_NONE.toString());
            items.add(new MyMasterLearnItem(map));
        }
        return items;
    }

    private void removeDownloaded(List<Map<String, String>> list) {
        // Walks backwards so removing an entry does not shift the ones not yet visited. Names are
        // upper-cased before the lookup, and a missing downFileName becomes "NULL" through
        // String.valueOf. For example, "tpl_a" becomes "TPL_A" and is dropped if AppState.names
        // contains "TPL_A".
        for (int i = list.size() - 1; i >= 0; i--) {
            Map<String, String> map = list.get(i);
            String name = String.valueOf(map.get("downFileName")).toUpperCase();
            if (AppState.names.contains(name)) {
                list.remove(map);
            }
        }
    }

    @Override
    public boolean onItemClick(int position) {
        MyMasterLearnItem item = (MyMasterLearnItem) adapter.getItem(position);
        Map<String, String> masterLearn = item.getMasterLearn();
        // In mode 2 a tap toggles the item and refreshes the select-all label and the title. In
        // any other mode it opens MasterLearnDetailActivity with the item's map as JSON.
        if (adapter.getMode() == 2) {
            adapter.toggleSelection(position);
            adapter.notifyItemChanged(position);
            updateSelectAllText();
            updateTitle();
        } else {
            Intent intent = new Intent(activityContext, MasterLearnDetailActivity.class);
            intent.putExtra("key_masterlearn", AppConfig.gson.toJson(masterLearn));
            ActivityNavigator.launchIntent(activityContext, intent);
        }
        return true;
    }


    /**
     * 取消选择
     */
    private void cancelSelection() {
        // Leaves the screen without calling setResult, so the caller gets the default result and
        // AppState.cameraItems is left untouched.
        adapter.setMode(0);
        adapter.clearSelection();
        rightTextView.setText(getString(R.string.album_select_all));
        finish();
    }


    @Override
    public void onBackPressed() {
        // The first back press with a selection clears it. A back press with nothing selected
        // cancels and closes the screen.
        if (adapter.getMode() == 2) {//选择模式解除
            if (adapter.getSelectedItemCount() > 0) {
                adapter.clearSelection();
                updateTitle();
            } else {
                cancelSelection();
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * 切换全选未选
     */
    private void toggleSelectAll() {
        // The label's current text is the only record of the state: if it reads select-all,
        // everything gets selected and the label switches to unselect-all.
        if (getString(R.string.album_select_all).equals(rightTextView.getText().toString())) {
            rightTextView.setText(getString(R.string.album_unselect_all));
            adapter.selectAll();
        } else {
            rightTextView.setText(getString(R.string.album_select_all));
            adapter.clearSelection();
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateSelectAllText() {
        // With 3 items and all 3 selected, the label shows unselect-all; at 2 of 3 it goes back to
        // select-all.
        if (adapter.getSelectedItemCount() == adapter.getItemCount()) {
            rightTextView.setText(getString(R.string.album_unselect_all));
        } else {
            rightTextView.setText(getString(R.string.album_select_all));
        }
    }

    private List<MyMasterLearnItem> getSelectedTemplates() {
        // Adapter positions index straight into templateList, because the adapter was built on
        // that same list.
        List<Integer> selectedList = adapter.getSelectedPositions();
        List<MyMasterLearnItem> list = new ArrayList<>(selectedList.size());
        for (int position : selectedList) {
            list.add(templateList.get(position));
        }
        return list;
    }

    private void updateTitle() {
        if (adapter.getSelectedItemCount() > 0) {
            // Shows the selected count in the title. With nothing selected it shows the generic
            // select prompt instead.
            titleTextView.setText(getString(R.string.album_select_count_title, adapter.getSelectedItemCount()));
        } else {
            titleTextView.setText(R.string.album_select_something_title);
        }
    }
}
