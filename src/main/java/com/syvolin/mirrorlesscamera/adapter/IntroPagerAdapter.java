package com.syvolin.mirrorlesscamera.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of ready-made views: the intro pages (IntroActivity) and the discover banners
 * (DiscoverFragment). A tap on a page is reported to the banner listener when one is set.
 */
public class IntroPagerAdapter extends PagerAdapter {

    private List<View> pageViews;
    private BannerClickListener bannerClickListener;

    public IntroPagerAdapter(List<View> pageViews) {
        this.pageViews = pageViews;
    }

    public void setBannerClickListener(BannerClickListener bannerClickListener) {
        this.bannerClickListener = bannerClickListener;
    }

    @Override
    public int getCount() {
        return pageViews == null ? 0 : pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = pageViews.get(position);
        container.addView(page);
        // Pages stay plain (not clickable) without a listener, as the intro pages do.
        if (bannerClickListener != null) {
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerClickListener != null) {
                        bannerClickListener.onBannerClicked(position);
                    }
                }
            });
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface BannerClickListener {
        void onBannerClicked(int position);
    }
}
