/*
 * Shows the user's pushed messages in a paged list that loads 10 at a time from ServerHttpApi.
 * onCreate sets up the views and then loads the first page, unless the phone is on the camera's
 * Wi-Fi, in which case a disconnect dialog decides whether loading starts. Each page is added to
 * messages, and showMessages sorts that list and rebuilds items, the list the FlexibleAdapter was
 * built on. Scrolling to the end fires onLoadMore, which asks for the next 10 starting at
 * loadedCount while hasMore holds. updateEmptyState then picks the state view and enables
 * pull-to-refresh only when something is shown.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.MessageBean;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.http.callback.ListHttpCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.LoadMoreItem;
import com.syvolin.mirrorlesscamera.view.MessageImageItem;
import com.syvolin.mirrorlesscamera.view.MessageTextItem;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.mirrorlesscamera.widget.SuperSwipeRefreshLayout;
import com.syvolin.util.Logger;
import com.priberex.common.util.YLinearLayoutManager;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyMessageActivity extends BaseActivity implements FlexibleAdapter.EndlessScrollListener, FlexibleAdapter.OnItemClickListener {

  private SuperSwipeRefreshLayout refreshLayout;
  private MultiStateView stateView;
  private RecyclerView recyclerView;
  private FlexibleAdapter adapter;

  /**
   * Offset for the next page request, equal to the number of messages fetched so far.
   */
  private int loadedCount;
  /**
   * Every message received across pages, so each new page can be merged and re-sorted with the
   * earlier ones.
   */
  private List<MessageBean> messages = new ArrayList<>();
  /**
   * The same list instance the adapter was built on, so it is refilled in place and followed by
   * notifyDataSetChanged rather than replaced.
   */
  private List<IFlexible> items = new ArrayList<>();
  /**
   * True only while the last page came back full with 10 items; once false, loadNextPage just
   * closes the load-more round.
   */
  private boolean hasMore = true;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_message);
    initToolbar();
    initStateView();
    initRefreshLayout();

    initRecyclerView();

    // While on the camera's Wi-Fi, loading waits for the dialog. A switch that succeeds or fails
    // both load, keeping the connection only refreshes the empty state, and confirming a
    // disconnect loads nothing here.
    if (CameraWifiManager.getInstance().isConnectedToCamera()) {
      CameraWifiManager.getInstance().showDisconnectDialog(this, new CameraWifiManager.DisconnectCallback() {
        @Override public void onConfirmDisconnect() {
        }

        @Override public void onKeepConnection() {
          updateEmptyState();
        }

        @Override public void onSwitchSucceeded() {
          loadFirstPage();
        }

        @Override public void onSwitchFailed() {
          loadFirstPage();
        }
      });
    } else {
      loadFirstPage();
    }
  }

  private void initRecyclerView() {
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    YLinearLayoutManager layoutManager = new YLinearLayoutManager(appContext);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new FlexibleAdapter(items, this);
    // LoadMoreItem is the footer the adapter shows during a load-more round, and a threshold of 1
    // requests more as the end of the list is reached.
    adapter.setEndlessScrollListener(this, new LoadMoreItem());
    adapter.setEndlessScrollThreshold(1);
    recyclerView.setAdapter(adapter);
  }

  private void initToolbar() {
    getTitleTextView().setText(getString(R.string.setting_my_message));
    TextView leftTv = getLeftTextView();
    leftTv.setBackgroundResource(R.drawable.nav_back);
    leftTv.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        finish();
      }
    });
  }

  private void initStateView() {
    stateView = (MultiStateView) findViewById(R.id.msv);
    stateView.setOnEmptyRetryListener(new MultiStateView.OnEmptyRetryListener() {
      @Override public void onEmptyRetry() {
        // Retry reloads only when not on the camera's Wi-Fi; otherwise it shows a no-network toast
        // and keeps the current state.
        if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
          stateView.setViewState(3);
          loadFirstPage();
        } else {
          ToastUtil.showShort(R.string.master_warn_no_network);
        }
      }
    });
  }

  private void initRefreshLayout() {
    refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    refreshLayout.setOnRefreshListener(new SuperSwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        super.onRefresh();
        // The pull indicator is stopped at once, and the state view takes over while the reload
        // runs.
        stopRefreshing();
        if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
          stateView.setViewState(3);
          loadFirstPage();
        } else {
          ToastUtil.showShort(R.string.master_warn_no_network);
        }
      }
    });
  }

  private void stopRefreshing() {
    refreshLayout.stopRefreshing();
  }

  @Override public boolean onItemClick(int position) {
    // Other item types, such as the load-more footer, yield no message and return false, so the
    // click is not consumed.
    IFlexible item = (IFlexible) adapter.getItem(position);
    MessageBean message = null;
    if (item instanceof MessageImageItem) {
      message = ((MessageImageItem) item).getMessage();
    } else if (item instanceof MessageTextItem) {
      message = ((MessageTextItem) item).getMessage();
    }
    if (message == null) {
      return false;
    } else {
      // type 1: firmware message, type 0: promotion with a link
      if (message.type == 1) {
        Logger.debug("MyMessageActivity", "Firmware do Nothing");
      } else if (message.type == 0 && !TextUtils.isEmpty(
          message.linkUrl)) {
        Logger.debug("MyMessageActivity", "Going to promotion activity,Url：" + message.linkUrl);
        InternalWebActivity.start(this, message.linkUrl, null, true);
      }
      // The click counts as handled for every message, including a promotion with an empty link
      // that opens nothing.
      return true;
    }
  }

  @Override public void onLoadMore() {
    loadNextPage();
  }

  public void updateEmptyState() {
    // An empty list shows state 2 and blocks pull-to-refresh, which leaves the state view's retry
    // as the only way to reload. Otherwise it shows state 0 with refresh enabled.
    if (items.isEmpty()) {
      refreshLayout.setEnabled(false);
      stateView.setViewState(2);
    } else {
      refreshLayout.setEnabled(true);
      stateView.setViewState(0);
    }
  }

  private void showMessages(List<MessageBean> messages) {
    List<IFlexible> list = new ArrayList<>();
    // Sorts the caller's list in place, so after a later page messages itself is reordered. All
    // items are rebuilt from scratch on each call, with type 0 becoming an image item and every
    // other type a text item.
    Collections.sort(messages);
    for (MessageBean message : messages) {
      if (message.type == 0) {
        list.add(new MessageImageItem(message));
      } else {
        list.add(new MessageTextItem(message));
      }
    }
    items.clear();
    items.addAll(list);
    adapter.notifyDataSetChanged();
    updateEmptyState();
  }

  private void loadFirstPage() {
    stateView.setViewState(3);
    ServerHttpApi.getInstance().getPushMessages(0, 10, new ListHttpCallback<MessageBean>() {
      @Override public void onListSuccess(List<MessageBean> messageList) {
        // Cleared on success so a reload from retry or refresh starts from an empty set.
        messages.clear();
        if (messageList == null || messageList.isEmpty()) {
          loadedCount = 0;
          hasMore = false;
          showMessages(messages);
          return;
        }
        messages.addAll(messageList);
        loadedCount = messages.size();
        // A full page of 10 means more may exist; a reply of 7 gives loadedCount 7 and hasMore
        // false.
        hasMore = messages.size() == 10;
        // At this point messageList holds the same elements as messages.
        showMessages(messageList);
      }

      // On failure the previous items stay, and only the state view is refreshed.
      @Override public void onCodeError(int code, String codeMsg) {
        updateEmptyState();
      }
      @Override public void onException(Exception e) {
        updateEmptyState();
      }
    });

  }

  private void loadNextPage() {
    if (hasMore) {
      stateView.setViewState(3);
      // After two pages of 10, loadedCount is 20 and this asks for 20 to 30. A reply of 3 then
      // sets hasMore to false and loadedCount to 23.
      ServerHttpApi.getInstance().getPushMessages(loadedCount, loadedCount + 10,
          new ListHttpCallback<MessageBean>() {
            @Override public void onListSuccess(List<MessageBean> messageList) {
              // A null reply changes nothing but still ends the load-more round below.
              if (messageList != null) {
                hasMore = messageList.size() == 10;
                loadedCount += messageList.size();
                messages.addAll(messageList);
                if (messages != null && !messages.isEmpty()) {
                  showMessages(messages);
                }
              }
              updateEmptyState();
              // Every outcome, including hasMore being false, ends with this same adapter.onLoadMoreComplete(null)
              // call.
              adapter.onLoadMoreComplete((List) null);
            }

            @Override public void onCodeError(int code, String codeMsg) {
              adapter.onLoadMoreComplete((List) null);
              updateEmptyState();
            }
            @Override public void onException(Exception e) {
              adapter.onLoadMoreComplete((List) null);
              updateEmptyState();
            }
          });
    } else {
      // With hasMore false the round is closed at once, so the footer does not stay.
      adapter.onLoadMoreComplete((List) null);
    }
  }
}
