/*
 * Runs a full-screen, four-page intro pager with one indicator dot per page. The region, read from
 * a saved setting or inferred from the device language, decides both the page layouts and which
 * entry buttons are bound. Those buttons become visible only on the last page. Every button opens
 * MainActivity and finishes the intro, and the two region buttons also store the chosen region
 * first.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.IntroPagerAdapter;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends BaseActivity {

    private ViewPager viewPager;
    private List<View> pageViews;
    private IntroPagerAdapter pagerAdapter;
    /**
     * Replaced by the international layouts in initViews when that region is set; its length fixes
     * the page count, the dot count and which page is last.
     */
    private int[] layoutIds = new int[]{
            R.layout.intro_view_1,
            R.layout.intro_view_2,
            R.layout.intro_view_3,
            R.layout.intro_view_4
    };
    private ImageView[] dotViews;
    /**
     * Index of the page whose dot is enabled; onPageSelected uses it to disable the previous dot.
     */
    private int currentPage;
    private TextView enterTextView;
    private TextView chinaTextView;
    private TextView intlTextView;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.enter_tv:
                    ActivityNavigator.launchAndFinish(activityContext,MainActivity.class);
                    break;
                case R.id.intro_china_tv:
                    AppEnvironment.setInternational(false);
                    ActivityNavigator.launchAndFinish(activityContext,MainActivity.class);
                    break;
                case R.id.intro_int_tv:
                    AppEnvironment.setInternational(true);
                    ActivityNavigator.launchAndFinish(activityContext,MainActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        setSystemUiVisible(false);
        setContentView(R.layout.activity_intro);
        initViews();
    }

    private void initViews() {
        pageViews = new ArrayList<>();
        // The region must be settled first, because the page layouts and the buttons bound in
        // initEntryButtons both depend on it.
        initDefaultRegion();
        if (AppEnvironment.isInternational()) {
            layoutIds[0] = R.layout.intro_int_view_1;
            layoutIds[1] = R.layout.intro_int_view_2;
            layoutIds[2] = R.layout.intro_int_view_3;
            layoutIds[3] = R.layout.intro_int_view_4;
        }
        initEntryButtons();
        for (int layoutId : layoutIds) {
            // Inflated with no parent; IntroPagerAdapter receives the finished views.
            View view = LayoutInflater.from(this).inflate(layoutId, null);
            pageViews.add(view);
        }
        viewPager = (ViewPager) findViewById(R.id.intro_vp);
        pagerAdapter = new IntroPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Moves the enabled state from the old dot to the new one. For example, going from
                // page 1 to page 2 disables dot 1 and enables dot 2.
                dotViews[currentPage].setEnabled(false);
                currentPage = position;
                dotViews[currentPage].setEnabled(true);
                // With four layouts the buttons appear only at index 3. INVISIBLE rather than GONE
                // on other pages keeps their space in the layout, and only the buttons bound for
                // the current region are touched.
                if (position == layoutIds.length - 1) {
                    if (!AppEnvironment.isInternational()) {
                        enterTextView.setVisibility(View.VISIBLE);
                    } else {
                        chinaTextView.setVisibility(View.VISIBLE);
                        intlTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!AppEnvironment.isInternational()) {
                        enterTextView.setVisibility(View.INVISIBLE);
                    } else {
                        chinaTextView.setVisibility(View.INVISIBLE);
                        intlTextView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setupDots();
    }

    /**
     * Runs only when loadInternationalSetting returns false. The language code "cn" selects the
     * domestic region, and any other code selects international.
     */
    private void initDefaultRegion() {
        if (!AppEnvironment.loadInternationalSetting()) {
            String currentLanguage = LocaleHelper.getLanguageCode();
            switch (currentLanguage) {
                case "cn":
                    AppEnvironment.setInternational(false);
                    break;
                default:
                    AppEnvironment.setInternational(true);
                    break;
            }
        }
    }

    private void initEntryButtons() {
        if (!AppEnvironment.isInternational()) {
            enterTextView = (TextView) findViewById(R.id.enter_tv);
            enterTextView.setOnClickListener(clickListener);
        } else {
            chinaTextView = (TextView) findViewById(R.id.intro_china_tv);
            chinaTextView.setOnClickListener(clickListener);
            intlTextView = (TextView) findViewById(R.id.intro_int_tv);
            intlTextView.setOnClickListener(clickListener);
        }
    }

    /**
     * Expects dots_ll to have at least as many children as there are layouts. Every dot starts
     * disabled and only the first is enabled, matching the pager's initial page 0.
     */
    private void setupDots() {
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.dots_ll);
        dotViews = new ImageView[layoutIds.length];
        for (int k = 0; k < layoutIds.length; k++) {
            dotViews[k] = (ImageView) dotsLayout.getChildAt(k);
            dotViews[k].setEnabled(false);
        }
        currentPage = 0;
        dotViews[currentPage].setEnabled(true);
    }
}
