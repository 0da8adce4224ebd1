package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvolin.mirrorlesscamera.R;

/**
 * A row of dots, one per page of a ViewPager; the current page's dot is selected. Each dot shows
 * the indicator drawable, a selector whose selected state marks the current page.
 */
public class PageIndicator extends LinearLayout {
    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    private int indicatorSrcId = R.drawable.page_indicator_dot_selector;
    private int dotMargin;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectDot(position);
        }
    };

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildDots();
        }
    };

    public PageIndicator(Context context) {
        super(context);
        init();
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        dotMargin = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Follows this pager: one dot per page, rebuilt when its adapter changes. Calling it again
     * (also with the same pager) drops the previous pager's listener first.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
            observedAdapter = null;
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            observedAdapter = pager.getAdapter();
            if (observedAdapter != null) {
                observedAdapter.registerDataSetObserver(adapterObserver);
            }
        }
        rebuildDots();
    }

    /**
     * Drawable (normally a selector on the selected state) used for every dot.
     */
    public void setIndicatorSrcId(int drawableId) {
        indicatorSrcId = drawableId;
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(drawableId);
        }
    }

    /**
     * Space in pixels on each side of every dot.
     */
    public void setDotMargin(int px) {
        dotMargin = px;
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
            params.setMargins(px, 0, px, 0);
            getChildAt(i).setLayoutParams(params);
        }
    }

    private void rebuildDots() {
        removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(indicatorSrcId);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(dotMargin, 0, dotMargin, 0);
            addView(dot, params);
        }
        selectDot(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    private void selectDot(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
