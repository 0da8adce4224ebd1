/*
 * Shows a vertically scrolling discover list with an image banner pager as its header, both filled
 * by two server requests that loadData starts together. The first load waits until the activity
 * exists and the page is visible to the user. Later reloads come from onResume, from
 * pull-to-refresh, and from a connectivity broadcast that reports a connection while the phone is
 * not on the camera's network. A successful response clears the network warning overlay and ends
 * the refresh spinner, while a failure shows the overlay. The banner rotates every three seconds
 * through a handler task steered by the autoScrolling flag, which user drags switch off.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pd.adapter.BaseRecyclerAdapter;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.DiscoverListAdapter;
import com.syvolin.mirrorlesscamera.adapter.IntroPagerAdapter;
import com.syvolin.mirrorlesscamera.bean.DiscoverBannerBean;
import com.syvolin.mirrorlesscamera.bean.DiscoverListItemBean;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.http.callback.ListHttpCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.kotlin.Discover.DiscoverDetailActivity;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.widget.GridDividerItemDecoration;
import com.syvolin.mirrorlesscamera.widget.PageIndicator;
import com.syvolin.mirrorlesscamera.widget.SuperSwipeRefreshLayout;
import com.syvolin.util.Logger;
import com.priberex.common.util.YLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiscoverFragment extends BaseFragment
{
    private View rootView;
    private RecyclerView recyclerView;
    private ViewPager bannerPager;
    private PageIndicator bannerIndicator;
    private SuperSwipeRefreshLayout refreshLayout;
    private DiscoverListAdapter discoverAdapter;
    private IntroPagerAdapter bannerAdapter;
    private View networkWarnView;

    private List<DiscoverBannerBean> bannerList = new ArrayList<>();
    private List<DiscoverListItemBean> discoverList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The inflated view is kept in rootView and returned as it is on later calls, so views,
        // listeners and the network receiver are set up only once per fragment instance.
        if (null == rootView)
        {
            rootView = inflater.inflate(R.layout.fragment_discover, container, false);
            initRefreshLayout();
            networkWarnView = rootView.findViewById(R.id.discover_network_warn);
            networkWarnView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    /* 防止穿透dialog点击底层view */
                }
            });
            // initRecyclerView must run before the banner setup because it creates bannerPager and
            // bannerIndicator from the list header.
            initRecyclerView();
            initBannerPageListener();
            initBanner();
            registerNetworkReceiver();
        }
        return rootView;
    }

    private void initRefreshLayout()
    {
        refreshLayout = (SuperSwipeRefreshLayout) rootView.findViewById(R.id.discover_swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SuperSwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                super.onRefresh();
                // Refresh is switched off while loading so another pull cannot start a second
                // load. stopRefresh switches it back on when a response arrives.
                refreshLayout.setEnabled(false);
                loadData();
            }
        });
    }

    private void stopRefresh()
    {
        // Does nothing when the layout has not been inflated yet.
        if (null == refreshLayout)
        {
            return;
        }
        refreshLayout.setEnabled(true);
        refreshLayout.stopRefreshing();
    }

    public void showNetworkWarn()
    {
        // While a network switch is pending the overlay stays hidden, so the warning does not
        // appear in the middle of a switch.
        if (CameraWifiManager.getInstance().isNetworkSwitchPending()) return;

        if (null != networkWarnView)
        {
            networkWarnView.setVisibility(View.VISIBLE);
        }
    }

    public void hideNetworkWarn()
    {
        if (null != networkWarnView)
        {
            networkWarnView.setVisibility(View.GONE);
        }
    }

    private void initRecyclerView()
    {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.discover_rv);
        LinearLayoutManager layoutManager = new YLinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(new GridDividerItemDecoration(getContext(), 1, DisplayUtil.dpToPx(8.0F), R.color.transparent, false));
        recyclerView.setLayoutManager(layoutManager);
        discoverAdapter = new DiscoverListAdapter(discoverList, getContext());
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.discover_banner_layout, recyclerView, false);
        bannerPager = (ViewPager) headerView.findViewById(R.id.banner_vp);
        // The banner's height is 0.5625 of the screen width. For a 1080-pixel-wide screen, 1080 ×
        // 0.5625 = 607.5, which is truncated to 607.
        bannerPager.getLayoutParams().height = (int)(DisplayUtil.getScreenWidth() * 0.5625f);
        bannerIndicator = (PageIndicator) headerView.findViewById(R.id.discover_indicator);
        // The banner pager lives inside the adapter's header view rather than in the fragment
        // layout.
        discoverAdapter.setHeaderView(headerView);
        discoverAdapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                Logger.info("------------", discoverList.get(position).title +"|||"+ position);
                DiscoverDetailActivity.Companion.start(getContext(),discoverList.get(position).id);
            }
        });
        recyclerView.setAdapter(discoverAdapter);
    }

    private void initBannerPageListener()
    {
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Dragging pauses auto-scroll so the task does not move the page under the user's
                // finger. Settling or idle turns it back on, so the next timer tick advances the
                // page again.
                switch (state)
                {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        autoScrolling = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        autoScrolling = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        autoScrolling = true;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initBanner()
    {
        List<View> bannerViewList = new ArrayList<>();
        // With no banner data a single placeholder item is shown, so the pager always has at least
        // one page.
        if (null == bannerList || bannerList.size() == 0)
        {
            bannerViewList.add(LayoutInflater.from(getContext()).inflate(R.layout.discover_banner_item, null));
        }
        else
        {
            for (DiscoverBannerBean bannerBean : bannerList)
            {
                View bannerView = LayoutInflater.from(getActivity()).inflate(R.layout.discover_banner_item, null);
                ((SimpleDraweeView)bannerView.findViewById(R.id.discover_sdv)).setImageURI(bannerBean.imageUrl);
                bannerViewList.add(bannerView);
            }
        }
        bannerAdapter = new IntroPagerAdapter(bannerViewList);
        bannerAdapter.setBannerClickListener(new IntroPagerAdapter.BannerClickListener()
        {
            @Override
            public void onBannerClicked(int position)
            {
                // The placeholder page has no bean behind it, so taps do nothing until real banner
                // data has loaded.
                if (null != bannerList && bannerList.size() > 0)
                {
                    // The bean is taken from the pager's current item, not from the callback's
                    // position argument. Only type 2 opens its link URL; every other type is
                    // ignored.
                    DiscoverBannerBean bannerBean = bannerList.get(bannerPager.getCurrentItem());
                    switch (bannerBean.type)
                    {
                        case 2:
                            ActivityNavigator.openUrl(getContext(), bannerBean.linkUrl);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(bannerPager);
        // A single page has nowhere to rotate to, so auto-scroll is off. Otherwise any pending
        // task is removed before posting, because initBanner runs again after each banner response
        // and each post would start another self-reposting chain alongside the old one.
        if (bannerAdapter.getCount() < 2)
        {
            autoScrolling = false;
        }
        else
        {
            autoScrolling = true;
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 3000);
        }
    }

    /**
     * Gates for lazy loading: the first load needs both activityCreated and userVisible, and
     * firstLoad makes loadDataIfReady fire it only once.
     */
    private boolean activityCreated;
    private boolean userVisible;
    private boolean firstLoad = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
    }

    private void loadDataIfReady()
    {
        if (!activityCreated || !userVisible)
        {
            return;
        }
        // After the first load this method does nothing; onResume, refresh and the network
        // receiver handle reloads.
        if (firstLoad)
        {
            loadData();
            firstLoad = false;
        }
    }

    private void loadData()
    {
        // Every reload path passes through here, so nothing is requested while the page is not
        // visible to the user.
        if (!getUserVisibleHint()) return;
        loadDiscoverList();
        loadBannerList();
    }

    private void loadDiscoverList()
    {
        ServerHttpApi.getInstance().getGuideList(new ListHttpCallback<DiscoverListItemBean>()
        {
            @Override
            public void onListSuccess(List<DiscoverListItemBean> body)
            {
                // The list is cleared before body is checked, so a null body leaves the list empty
                // rather than keeping the old entries.
                discoverList.clear();
                stopRefresh();
                hideNetworkWarn();
                if (null != body)
                {
                    discoverList.addAll(body);
                    // Sorting uses the beans' own Comparable ordering.
                    Collections.sort(discoverList);
                }
                if (getActivity() != null)
                {
                    // The adapter update is posted to the UI thread, and it is skipped when the
                    // fragment has no activity.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            discoverAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onCodeError(int errCode, String errMessage)
            {
                stopRefresh();
                showNetworkWarn();
            }

            @Override
            public void onException(Exception e)
            {
                stopRefresh();
                showNetworkWarn();
            }
        });
    }

    private void loadBannerList()
    {
        ServerHttpApi.getInstance().getGuideBannerList(new ListHttpCallback<DiscoverBannerBean>()
        {
            @Override
            public void onListSuccess(List<DiscoverBannerBean> body)
            {
                // Both requests call stopRefresh and hideNetworkWarn, so whichever one answers
                // first ends the spinner.
                stopRefresh();
                hideNetworkWarn();
                bannerList.clear();
                if (null != body)
                {
                    // bannerList is replaced by the response list itself rather than filled from
                    // it. A null body leaves the cleared old list in place.
                    bannerList = body;
                }
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // initBanner rebuilds the pages and the adapter from bannerList, and
                            // restarts auto-scroll when there are two or more pages.
                            initBanner();
                            bannerIndicator.setViewPager(bannerPager);
                        }
                    });
                }
            }

            @Override
            public void onCodeError(int errCode, String errMessage)
            {
                stopRefresh();
                showNetworkWarn();
            }

            @Override
            public void onException(Exception e)
            {
                // Only the banner request shows a toast on an exception, so a reload in which both
                // requests throw shows one toast.
                ToastUtil.showShort(R.string.toast_no_network);

                stopRefresh();
                showNetworkWarn();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads each time the fragment resumes. loadData itself skips the requests when the page
        // is not visible.
        loadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint())
        {
            userVisible = true;
            // While connected to the camera, the disconnect dialog comes first. Loading waits for
            // onSwitchSucceeded, while keeping the connection or a failed switch shows the network
            // warning instead.
            if (CameraWifiManager.getInstance().isConnectedToCamera() && getActivity() != null)
            {
                CameraWifiManager.getInstance().showDisconnectDialog(getActivity(), new CameraWifiManager.DisconnectCallback()
                {
                    @Override
                    public void onConfirmDisconnect()
                    {
                        stopRefresh();
                    }

                    @Override
                    public void onKeepConnection()
                    {
                        stopRefresh();
                        showNetworkWarn();
                    }

                    @Override
                    public void onSwitchSucceeded()
                    {
                        loadDataIfReady();
                    }

                    @Override
                    public void onSwitchFailed()
                    {
                        showNetworkWarn();
                    }
                });
            }
            else
            {
                loadDataIfReady();
            }
        }
        else
        {
            userVisible = false;
        }
    }

    /**
     * Set by initBanner and by the pager's scroll-state listener, and read by autoScrollTask. When
     * it is false the task skips advancing.
     */
    private boolean autoScrolling;
    private Runnable autoScrollTask = new Runnable()
    {
        @Override
        public void run()
        {
            // When active, the task advances one page and reposts itself after 3000 ms. Otherwise
            // it only reposts itself after 5000 ms, so the chain keeps running either way. The
            // modulo wraps around: with 3 pages and current item 2, (2 + 1) % 3 = 0 returns to the
            // first page.
            if (autoScrolling)
            {
                // 自动切换到下一页
                int targetIndex = (bannerPager.getCurrentItem() + 1) % bannerAdapter.getCount();
                bannerPager.setCurrentItem(targetIndex, true);
                handler.postDelayed(autoScrollTask, 3000);
            }
            else
            {
                // 5秒后再检查
                handler.postDelayed(autoScrollTask, 5000);
            }
        }
    };

    @Override
    public boolean handleBackPressed()
    {
        // Reports the back press as not handled here.
        return false;
    }

    private void registerNetworkReceiver()
    {
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, wifiFilter);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // CONNECTIVITY_ACTION broadcasts carry the network state under this extra. A reload
            // happens once that state is CONNECTED and the phone is not on the camera's network.
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (!CameraWifiManager.getInstance().isConnectedToCamera() &&
                    info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
            {
                loadData();
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so the exception is caught and
        // printed rather than breaking onDestroy.
        try
        {
            if (getActivity() != null)
                getActivity().unregisterReceiver(networkReceiver);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
