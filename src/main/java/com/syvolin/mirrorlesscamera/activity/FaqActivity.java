/*
 * Shows the FAQ home as a three-column grid of nine category tiles. initFaqItems builds the tile
 * list, FaqAdapter binds each entry's icon and text by position, and the item click switch maps
 * the same positions to a statistics event. Each tile then opens InternalWebActivity with a URL
 * from ServerUtils.buildFaqUrl, built from a category id and the current language code. The
 * toolbar's close icon finishes the screen and its search icon opens FaqSearchActivity. If the
 * phone is on the camera's Wi-Fi when the screen opens, the disconnect dialog from
 * CameraWifiManager is shown over it.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.WindowManager;

import com.pd.adapter.BaseRecyclerAdapter;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.http.server.ServerUtils;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.LocaleHelper;
import com.syvolin.mirrorlesscamera.widget.GridDividerItemDecoration;
import com.syvolin.mirrorlesscamera.widget.NoScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ界面.
 */
public class FaqActivity extends BaseActivity {

    /**
     * A NoScrollRecyclerView, which takes its divider through addDivider.
     */
    private NoScrollRecyclerView recyclerView;
    private FaqAdapter adapter;
    /**
     * Filled once by initFaqItems. An entry's index is both its adapter position and its case in
     * the item click switch.
     */
    private List<FaqItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        initViews();

        // The dialog is shown only while CameraWifiManager reports a camera connection.
        if (CameraWifiManager.getInstance().isConnectedToCamera()) {
            CameraWifiManager.getInstance().showDisconnectDialog(this, new CameraWifiManager.DisconnectCallback() {

                @Override
                public void onConfirmDisconnect() {

                }

                @Override
                public void onKeepConnection() {

                }

                @Override
                public void onSwitchSucceeded() {

                }

                @Override
                public void onSwitchFailed() {

                }
            });
        }
    }

    /**
     * One listener serves both toolbar icons and picks the action by view id.
     */
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.faq_cancel_iv:
                    FaqActivity.this.finish();
                    break;
                case R.id.faq_search_iv:
                    // The event is logged before the search screen opens. This screen is not
                    // finished, so back returns to it.
                    StatisticHelper.trackCountEvent("category_setting", "FAQSearch");
                    ActivityNavigator.launch(activityContext, FaqSearchActivity.class);
                    break;

                default:
                    break;
            }
        }
    };

    private void initViews() {
        // Both layout flags stay on the window, then exitFullScreen clears only the fullscreen
        // flag so the status bar shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        exitFullScreen();

        // 设置监听.
        findViewById(R.id.faq_cancel_iv).setOnClickListener(toolbarClickListener);
        findViewById(R.id.faq_search_iv).setOnClickListener(toolbarClickListener);
        // The list is built before the adapter is attached, so the first layout sees all nine
        // tiles.
        initFaqItems();

        // 初始化界面.
        recyclerView = (NoScrollRecyclerView) findViewById(R.id.faq_content_rv);
        // With 3 columns, the 9 items form 3 full rows. Position 4, for example, is the middle
        // tile of the second row.
        GridLayoutManager layoutManager = new GridLayoutManager(activityContext, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addDivider(new GridDividerItemDecoration(appContext, 3, 1, R.color.faq_divide_line_cl, false));

        adapter = new FaqAdapter();
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions follow the order of items in initFaqItems. Adding, removing or
                // reordering a tile needs the same change here. Each case logs a statistic and
                // opens the category page, titled with the tile's own string.
                switch (position) {
                    case 0: {
                        // 常见问题
                        StatisticHelper.trackCountEvent("category_setting", "FAQCommonIssues");
                        // Each case passes its own category id string together with the language
                        // code from LocaleHelper, so the page follows the app's language.
                        String url = ServerUtils.buildFaqUrl("52", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_common_questions), false);
                        break;
                    }
                    case 1: {
                        // 基本设置
                        StatisticHelper.trackCountEvent("category_setting", "FAQBasicSettings");
                        String url = ServerUtils.buildFaqUrl("53", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_basic_settings), false);
                        break;
                    }
                    case 2: {
                        //相机连接
                        StatisticHelper.trackCountEvent("category_setting", "FAQCameraConnection");
                        String url = ServerUtils.buildFaqUrl("59", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_camera_connection), false);
                        break;
                    }
                    case 3: {
                        // 相机操作
                        StatisticHelper.trackCountEvent("category_setting", "FAQCameraOperation");
                        String url = ServerUtils.buildFaqUrl("54", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_camera_operations), false);
                        break;
                    }
                    case 4: {
                        // APP相关
                        StatisticHelper.trackCountEvent("category_setting", "FAQAppUsage");
                        String url = ServerUtils.buildFaqUrl("60", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_app_usage), false);
                        break;
                    }
                    case 5: {
                        // sd卡
                        StatisticHelper.trackCountEvent("category_setting", "FAQSDCardProblems");
                        String url = ServerUtils.buildFaqUrl("55", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_sdcard), false);
                        break;
                    }
                    case 6: {
                        // 固件更新
                        StatisticHelper.trackCountEvent("category_setting", "FAQFirwareUpdate");
                        String url = ServerUtils.buildFaqUrl("5", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_firmware_update), false);
                        break;
                    }
                    case 7: {
                        StatisticHelper.trackCountEvent("category_setting", "FAQChargingAndPeripheralDevices");
                        // 充电与外设
                        String url = ServerUtils.buildFaqUrl("63", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_charging_and_devices), false);
                        break;
                    }
                    case 8: {
                        StatisticHelper.trackCountEvent("category_setting", "FAQAfterSalesAndOthers");
                        // 服务与其他
                        String url = ServerUtils.buildFaqUrl("67", LocaleHelper.getLanguageCode());
                        InternalWebActivity.start(FaqActivity.this, url, getString(R.string.faq_services_and_others), false);
                        break;
                    }
                    // Positions 0 to 8 cover all nine tiles, so this branch is reached only if the
                    // list grows without a matching case.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The add order fixes each tile's position in the grid and in the click switch. Each entry
     * pairs an icon resource with the string resource that also titles its web page.
     */
    private void initFaqItems() {
        items = new ArrayList<>();
        items.add(new FaqItem(R.drawable.faq_question, R.string.faq_common_questions));
        items.add(new FaqItem(R.drawable.faq_setting, R.string.faq_basic_settings));
        items.add(new FaqItem(R.drawable.faq_connect, R.string.faq_camera_connection));
        items.add(new FaqItem(R.drawable.faq_camera, R.string.faq_camera_operations));
        items.add(new FaqItem(R.drawable.faq_app, R.string.faq_app_usage));
        items.add(new FaqItem(R.drawable.faq_sd, R.string.faq_sdcard));
        items.add(new FaqItem(R.drawable.faq_update, R.string.faq_firmware_update));
        items.add(new FaqItem(R.drawable.faq_peripherals, R.string.faq_charging_and_devices));
        items.add(new FaqItem(R.drawable.faq_other, R.string.faq_services_and_others));
    }

    // 取消全屏，显示状态栏.
    private void exitFullScreen() {
        // getAttributes returns the window's layout parameters. The change takes effect only when
        // they are passed back to setAttributes.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Only the fullscreen flag is cleared. The layout flags added in initViews stay
        // set.
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    /**
     * Every cell is inflated from item_faq_content. The adapter reads the outer items list
     * directly, so it always shows the list's current contents.
     */
    private class FaqAdapter extends BaseRecyclerAdapter {
        public FaqAdapter() {
            super(R.layout.item_faq_content);
        }

        @Override
        public void onBindViewData(ViewHolder holder, int position) {
            // The position stays below items.size(), because getItemCount reports that size.
            FaqItem item = items.get(position);
            holder.getImageView(R.id.faq_item_iv).setImageResource(item.getIconRes());
            // getString resolves the resource in the current locale, so the tile text matches the
            // language used for the FAQ URLs.
            holder.getTextView(R.id.faq_item_tv).setText(getString(item.getTextRes()));
        }

        @Override
        public int getItemCount() {
            // Returns 0 while the list is null, before initFaqItems has run.
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Holds only two resource ids, one for the tile's icon and one for its text. Both are resolved
     * when the tile is bound.
     */
    private class FaqItem {
        private int iconRes;
        private int textRes;

        FaqItem(int iconRes, int textRes) {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }
        public int getIconRes() {
            return iconRes;
        }
        public int getTextRes() {
            return textRes;
        }
    }
}
