/*
 * Shows one master-learn template: its photo, an optional path overlay image, its shooting
 * parameters, and one progress button that leads to buying, downloading or using the template.
 * Detail data starts from the intent JSON. It then comes from CameraDataCache or from a blocking
 * server call run in an AsyncTask, and lands in detailMap, which refreshView binds to the views
 * and uses to pick the button label and updateType. onUseOrBuyClick branches on that label to open
 * login, the payment picker or the camera screen, or to run a download through DownloadManagerPro
 * or apiClient.verifyRemoteFile. Background work reports back through handler messages 1, 0 and
 * -1, and after a payment pollRunnable re-reads the detail until payStatus is "2".
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lorlelia.majid.core.DownloadManagerPro;
import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.UpdateType;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.DownloadManager;
import com.syvolin.mirrorlesscamera.common.NetworkUtils;
import com.syvolin.mirrorlesscamera.common.PosePresetNames;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.fragment.MasterLearnFragment;
import com.syvolin.mirrorlesscamera.fragment.PaymentSelectFragment;
import com.syvolin.mirrorlesscamera.http.callback.ApiCallback;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.pay.PayHelper;
import com.syvolin.mirrorlesscamera.pay.PaymentCallback;
import com.syvolin.mirrorlesscamera.pay.PaymentHandler;
import com.syvolin.mirrorlesscamera.share.ShareConstants;
import com.syvolin.mirrorlesscamera.share.ShareDialog;
import com.syvolin.mirrorlesscamera.share.ShareInfo;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.FrescoUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.MyMasterLearnItem;
import com.syvolin.mirrorlesscamera.widget.ProgressButton;
import com.syvolin.mirrorlesscamera.widget.PullScrollView;
import com.syvolin.util.Logger;
import com.priberex.common.util.AsyncRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields are shared between the main thread and background work: loadDetail's AsyncTask,
 * AsyncRunner tasks and download callbacks write detailMap, cachedTemplates, jsonInfo and
 * listInfo, while views are touched from onPostExecute, handler messages and Fresco listeners.
 */
public class MasterLearnDetailActivity extends BaseActivity {

    private RelativeLayout rootLayout;
    private PullScrollView scrollView;

    private SimpleDraweeView originalImage;
    private SimpleDraweeView pathImage;

    private SimpleDraweeView authorPortrait;

    private TextView titleText;
    private TextView labelText;
    private TextView descText;

    private TextView authorText;
    private String authorPrefix;
    private TextView authorDesText;
    //相机参数
    private TextView modeText;
    private TextView fNumberText;
    private TextView isoText;
    private TextView meteringModeText;
    //拍摄参数
    private TextView focusModeText;
    private TextView flashText;
    private TextView lensModelText;
    private TextView focalText;
    private TextView exposureText;
    private TextView exposureBiasText;
    private TextView whiteBalanceText;
    private TextView frameText;
    private TextView modelText;
    private TextView moduleText;

    private ProgressButton progressButton;

    /**
     * picId keys the cache lookups, the server calls and cachedTemplates, and loadDetail closes
     * the screen when it is empty. downFileName builds the local file name and is also the key
     * checked in AppState.settingsByKey. comeFrom is compared with MasterLearnFragment's simple
     * class name.
     */
    private String picId;
    private String downFileName;
    private String comeFrom;

    private Typeface typeface;
    private ActionBar actionBar8;
    private Drawable actionBarBackground;//actionbar背景图片
    private int topOffset;//actionbar高度 + 状态栏高度
    private int imageScrollRange;//滚动范围，图片的高度 - topOffset
    private int maxAlpha = 255;//actionbar背景图片最大透明度 255
    /**
     * Set when the original image fails and cleared when it loads. While it is set, a later
     * successful load of the path image is still replaced by the placeholder.
     */
    private boolean showFallbackImage;

    /**
     * Dialog for the payment sync only, separate from the loading dialog that dismissLoadingDialog
     * closes.
     */
    private LoadingDialog loadingDialog4;
    private Map<String, Map<String, String>> cachedTemplates;
    /**
     * Template detail with string values such as picUrl, shadowUrl, payStatus, isDown, downUrl and
     * dsId. Null or empty means no detail was loaded: refreshView then shows placeholders, and
     * startDownload reports failure.
     */
    private Map<String, String> detailMap;

    private ServerHttpApi apiClient = ServerHttpApi.getInstance();
    /**
     * Set by updateButtonState or setDefaultDownloadState. With UPDATE_NONE, onUseOrBuyClick
     * downloads through startDownload; with any other value it goes through
     * downloadTemplateInBackground.
     */
    private UpdateType updateType = UpdateType.UPDATE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_learn_detail);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Light.otf");
        setupActionBar();
        initViews();
        // setupActionBarFade uses originalImage and scrollView, so initViews must run first.
        setupActionBarFade();
    }

    private void setupActionBar() {
        tintManager.setStatusBarTintColor(ContextCompat.getColor(appContext, R.color.base_color));
        // The status bar starts fully transparent over the header image; updateActionBarAlpha
        // raises it as the page scrolls.
        tintManager.setStatusBarAlpha(0f);

        getLeftTextView().setBackgroundResource(R.drawable.nav_back);
        getLeftTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getRightTextView().setBackgroundResource(R.drawable.btn_share_nor);
        getRightTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs internet, so being joined to the camera's Wi-Fi is treated the
                // same as having no network.
                if (NetworkUtils.isConnectedToCameraWifi(MasterLearnDetailActivity.this) || !NetworkUtils.isNetworkAvailable
                        (MasterLearnDetailActivity.this)) {
                    Toast.makeText(MasterLearnDetailActivity.this, getString(R.string.toast_no_network), Toast.LENGTH_SHORT).show();
                    return;
                }
                // detailMap stays null until loadDetail has finished, so a tap before that does
                // nothing.
                if (detailMap != null) {
                    ShareDialog.Companion.newInstance(new ShareInfo.Web(ShareConstants.buildShareUrl(AppEnvironment.isChinese() ? "zh" : "en", detailMap.get("picId"), (AppState.currentUser == null ? "" : AppState.currentUser.userId)),
                            detailMap.get("picName"),
                            detailMap.get("description"),
                            detailMap.get("picUrl"))).show(getFragmentManager(), "ShareDialog");
                }
            }
        });

        // The condition comes down to "no user, or a user with an empty id"; in either case the
        // share button is hidden.
        if (AppState.currentUser == null || AppState.currentUser != null && TextUtils.isEmpty(AppState.currentUser.userId)) {
            getRightTextView().setVisibility(View.GONE); //若未登录，隐藏分享
        }
        getTitleTextView().setVisibility(View.GONE);//隐藏标题
        actionBarBackground = ContextCompat.getDrawable(appContext, R.color.base_color);
        // At alpha 0 the action bar is transparent at first. updateActionBarAlpha later changes
        // the alpha of this same Drawable instance.
        actionBarBackground.setAlpha(0);
        actionBar8 = getActionBar();
        actionBar8.setBackgroundDrawable(actionBarBackground);
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl1);
        //主体内容，可滑动的容器
        scrollView = (PullScrollView) findViewById(R.id.detail_rl);

        Intent intent = getIntent();
        // jsonInfo is the list item as JSON. cacheImagesLocally parses it again to read listUrl,
        // and downloadTemplateInBackground later replaces it with the fresh detail JSON.
        jsonInfo = intent.getStringExtra("key_masterlearn");
        comeFrom = intent.getStringExtra("come_from");

        Map<String, Object> decodeData = AppConfig.gson.fromJson(jsonInfo, new TypeToken<Map<String, Object>>() {
        }.getType());
        // When picId is absent it stays null, and loadDetail then shows an error and finishes.
        Object picIdTemp = decodeData.get("picId");
        if (picIdTemp != null) {
            picId = String.valueOf(picIdTemp);
        }

        // When the key is missing, String.valueOf returns the text "null", not null.
        downFileName = String.valueOf(decodeData.get("downFileName"));

        originalImage = (SimpleDraweeView) findViewById(R.id.original_iv);
        pathImage = (SimpleDraweeView) findViewById(R.id.path_iv);
        authorPortrait = (SimpleDraweeView) findViewById(R.id.author_portrait_iv);

        titleText = (TextView) findViewById(R.id.title_tv);
        labelText = (TextView) findViewById(R.id.label_tv);
        descText = (TextView) findViewById(R.id.desc_tv);
        authorText = (TextView) findViewById(R.id.author_tv);
        // The author label's layout text is kept as a prefix so that bindDetailViews can reset the
        // text and then append the author each time it binds.
        authorPrefix = authorText.getText().toString();
        authorDesText = (TextView) findViewById(R.id.author_des_tv);
        //相机参数
        modeText = (TextView) findViewById(R.id.tv_mode);
        fNumberText = (TextView) findViewById(R.id.tv_fNumber);
        isoText = (TextView) findViewById(R.id.tv_iso);
        meteringModeText = (TextView) findViewById(R.id.tv_metering_mode);
        //拍摄参数
        focusModeText = (TextView) findViewById(R.id.tv_focus_mode);
        flashText = (TextView) findViewById(R.id.tv_flash);
        lensModelText = (TextView) findViewById(R.id.tv_lens_model);
        focalText = (TextView) findViewById(R.id.tv_focal);
        exposureText = (TextView) findViewById(R.id.tv_exposure);
        exposureBiasText = (TextView) findViewById(R.id.tv_bias);
        whiteBalanceText = (TextView) findViewById(R.id.tv_white_b);
        frameText = (TextView) findViewById(R.id.tv_frame);
        //设备参数
        modelText = (TextView) findViewById(R.id.tv_model);
        moduleText = (TextView) findViewById(R.id.tv_module);

        progressButton = (ProgressButton) findViewById(R.id.progress_btn);
        progressButton.setTextSize(DisplayUtil.spToPx(15.0F));

        // This first label depends only on the opening screen; refreshView replaces it once detail
        // is loaded. onUseOrBuyClick branches on the label text, so the label is effectively the
        // button's mode. This class uses state 0 for idle labels, 1 while downloading and 2 for a
        // built-in template.
        if (MasterLearnFragment.class.getSimpleName().equals(comeFrom)) {
            //从MasterLearnFragment进入
            progressButton.setCurrentText(getString(R.string.master_state_download_now));
            progressButton.setState(0);
        } else {
            progressButton.setCurrentText(getString(R.string.master_state_use_now));
            progressButton.setState(0);
        }

        // Progress values are whole percentages, so the maximum is 100, matching the 0..100 check
        // in handler.
        progressButton.setMaxProgress(100);
    }

    /**
     * Called again after every image load and every placeholder, because both change the header
     * height. post defers the measurement until after layout, so the heights are real. Example: an
     * action bar of 56 px plus a status bar of 24 px gives topOffset 80, and a 600 px image then
     * gives imageScrollRange 520.
     */
    private void setupActionBarFade() {
        //布局完成后计算顶部偏移和滚动范围
        originalImage.post(new Runnable() {
            @Override
            public void run() {
                topOffset = getActionBar().getHeight() + tintManager.getConfig().getStatusBarHeight();
                imageScrollRange = originalImage.getHeight() - topOffset;
            }
        });

        //滚动时更新actionbar透明度
        scrollView.reset();
        scrollView.setOnScrollListener(new PullScrollView.OnScrollListener() {
            @Override
            public void onScroll() {
                updateActionBarAlpha();
            }
        });
    }

    /**
     * 变换actionbar的透明度
     */
    private void updateActionBarAlpha() {
        // currentTop is the root layout's screen top minus topOffset. percentage is computed by
        // integer division before it becomes a float. Example: with imageScrollRange 520 and
        // currentTop 260, percentage is 50 and alpha is 255*50/100 = 127.5, then 255 - 127.5 =
        // 127.5, which is set as 127. The status bar alpha is (100-50)/100 = 0.5.
        int[] location = new int[2];
        rootLayout.getLocationOnScreen(location);
        int currentTop = location[1];
        currentTop -= topOffset;
        // Returns while the range is unknown (0, before the posted measurement runs) or the image
        // is no taller than the bars, which also keeps the division below from dividing by zero.
        if (imageScrollRange <= 0) {
            return;
        }
        float percentage = (currentTop * 100) / imageScrollRange;
        float alpha = (maxAlpha * percentage) / 100;

        if (currentTop > 0) {
            alpha = maxAlpha - alpha;
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > maxAlpha) {
                alpha = maxAlpha;
            }
        } else {
            // Once the layout top reaches or passes topOffset, the action bar is fully opaque.
            alpha = maxAlpha;
        }

        actionBarBackground.setAlpha((int) alpha);
        getActionBar().setBackgroundDrawable(actionBarBackground);

        // A negative percentage (scrolled past the image) gives a value above 1, which is clamped
        // to 1. A percentage above 100 clamps to 0.
        float translucenceAlpha = (100 - percentage) / 100;
        translucenceAlpha = translucenceAlpha < 0 ? 0 : (translucenceAlpha > 1 ? 1 : translucenceAlpha);
        tintManager.setStatusBarAlpha(translucenceAlpha);
    }

    /**
     * Handles clicks on the progress button and on the path toggle. The toggle's selected state
     * alone decides whether pathImage is shown.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.progress_btn) {
            onUseOrBuyClick();
        } else if (id == R.id.show_path_iv) {
            v.setSelected(!v.isSelected());
            pathImage.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * User id seen at the last onResume, empty when logged out. onActivityResult compares against
     * it to detect an account switch, and payments are charged to it.
     */
    private String currentUserId;
    /**
     * Runs on loadDetail's worker thread and blocks on getTemplatePicDetailSync. It accepts result
     * code 200 or 20000 and parses the "data" object as detailMap. Any other code, or a parse
     * failure, leaves detailMap as the cache lookup left it, null or empty. The user id is sent as
     * an empty string when nobody is logged in.
     */
    private void fetchDetailFromNetwork() {
        String builder = AppState.currentUser == null ? "" : AppState.currentUser.userId;

        Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        try {
            String json = apiClient.getTemplatePicDetailSync(picId, builder);
            JSONObject rootObj = new JSONObject(json);
            int resultCode = rootObj.optInt("code");
            String dataJson = rootObj.optString("data", null);
            if (resultCode == 200 || resultCode == 20000) {
                detailMap = AppConfig.gson.fromJson(dataJson, type);

                // Only a non-empty detail has its remote images copied to local files.
                if (detailMap != null && !detailMap.isEmpty()) {
                    cacheImagesLocally();
                }
            }
        } catch (UnknownHostException e) {
            // A missing host is shown as "no network". This runs on the worker thread and uses
            // postShort, while main-thread code in this class uses showShort.
            ToastUtil.postShort(R.string.toast_no_network);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDetail() {
        // Without a picId the screen cannot load anything. The front-page, list and detail caches
        // are cleared, presumably so a broken entry is not shown again, and the screen closes.
        if (TextUtils.isEmpty(picId)) {
            ToastUtil.showShort(R.string.master_learn_info_error);
            CameraDataCache.clearFrontPages();
            CameraDataCache.clearMasterLearn();
            CameraDataCache.clearMasterLearnDetail();
            finish();
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The local cache comes first; the network is used only when the cache has no
                // non-empty entry.
                detailMap = CameraDataCache.getMasterLearnDetailById(picId);
                if (detailMap == null || detailMap.isEmpty()) {
                    fetchDetailFromNetwork();
                    // cachedTemplates is loaded in both branches, after the detail, because
                    // refreshView's updateButtonState needs it.
                    cachedTemplates = CameraDataCache.getMasterLearnSummaries(AppState.currentUser == null ? "" : AppState.currentUser.userId);
                } else {
                    cachedTemplates = CameraDataCache.getMasterLearnSummaries(AppState.currentUser == null ? "" : AppState.currentUser.userId);
                    cacheImagesLocally();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                refreshView();

                // mobileDataAllowed is set to true by the disconnect dialog in onUseOrBuyClick
                // when the user leaves the camera Wi-Fi. It is cleared here and the click is
                // replayed, now that the detail has been reloaded over the new connection.
                if (CameraWifiManager.getInstance().isMobileDataAllowed()) {
                    CameraWifiManager.getInstance().setMobileDataAllowed(false);
                    onUseOrBuyClick();
                }
            }
        }.execute();
    }

    private void refreshView() {
        Logger.debug("MasterLearnDetailActivity", "刷新模板详情");

        // Both loading dialogs are closed here, because refreshView ends both the initial load and
        // the payment sync.
        dismissLoadingDialog();
        dismissSyncLoading();

        if (detailMap == null || detailMap.isEmpty()) {
            showPlaceholderImage(originalImage);
            showPlaceholderImage(pathImage);

            // With no detail, only a screen opened from MasterLearnFragment gets the "download
            // now" state; setDefaultDownloadState then picks UPDATE_ALL for null detail.
            if (MasterLearnFragment.class.getSimpleName().equals(comeFrom)) {
                setDefaultDownloadState();
            }
        } else {
            bindDetailViews();
            updateButtonState(detailMap);
        }
    }

    /**
     * Copies detailMap's fields into the views. Missing keys set null text, which clears the view.
     */
    private void bindDetailViews() {
        loadImage(originalImage, detailMap.get("picUrl"));
        loadImage(pathImage, detailMap.get("shadowUrl"));

        titleText.setText(detailMap.get("picName"));
        labelText.setText(detailMap.get("label"));
        descText.setText(detailMap.get("description"));
        // The text is reset to the prefix before append, so binding again from onResume or
        // refreshView does not repeat the author name.
        authorText.setText(authorPrefix);
        authorText.append(detailMap.get("author"));

        //相机参数
        modeText.setText(detailMap.get("exposureProgram"));
        fNumberText.setText(detailMap.get("fNumber"));
        isoText.setText(detailMap.get("isoSpeedRatings"));
        meteringModeText.setText(detailMap.get("meteringMode"));
        //拍摄参数
        focusModeText.setText(detailMap.get("focusMode"));
        flashText.setText(detailMap.get("flash"));
        lensModelText.setText(detailMap.get("lensModel"));
        focalText.setText(detailMap.get("focalLength"));
        exposureText.setText(detailMap.get("exposureTime"));
        exposureBiasText.setText(detailMap.get("exposureBiasValue"));
        whiteBalanceText.setText(detailMap.get("lightSource"));
        frameText.setText(detailMap.get("draw"));
        //设备参数
        modelText.setText(detailMap.get("model"));
        moduleText.setText(detailMap.get("module"));

        // dsId is used only as the key into PosePresetNames for statistics events in
        // onUseOrBuyClick.
        sourceId = detailMap.get("dsId");
    }

    /**
     * 加载大图
     */
    public void loadImage(final SimpleDraweeView draweeView, String url) {
        // The scale type is set back to CENTER_CROP because showPlaceholderImage may have left
        // CENTER_INSIDE on the same view.
        GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
        if (hierarchy.getActualImageScaleType() != ScalingUtils.ScaleType.CENTER_CROP) {
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(url))
                .setOldController(draweeView.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {

                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                        super.onFinalImageSet(id, imageInfo, anim);
                        // A final image without info gives no size, so the layout is left
                        // unchanged.
                        if (imageInfo == null) {
                            return;
                        }

                        //原图显示成功
                        if (draweeView == originalImage) {
                            // A successful original clears the flag. If the path image finishes
                            // while the flag is still set, it is swapped for the placeholder, so
                            // the two views stay consistent.
                            MasterLearnDetailActivity.this.showFallbackImage = false;
                        } else if (MasterLearnDetailActivity.this.showFallbackImage) {
                            //原图加载失败时，路径图也显示占位图
                            showPlaceholderImage(draweeView);
                        }

                        // Height now wraps and the aspect ratio comes from the image info, so the
                        // view height changes. setupActionBarFade recomputes topOffset and the
                        // scroll range for the new height.
                        ViewGroup.LayoutParams originalLp = draweeView.getLayoutParams();
                        originalLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        // Example: a 1200 x 800 image gives an aspect ratio of 1.5, so the view's
                        // height becomes its width divided by 1.5.
                        draweeView.setAspectRatio(imageInfo.getWidth() / (float) imageInfo.getHeight());
                        setupActionBarFade();
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        // The failed view shows the placeholder. A failed original also forces the
                        // path image to the placeholder and sets the flag, so a later path success
                        // is replaced too.
                        showPlaceholderImage(draweeView);

                        if (draweeView == originalImage) {
                            MasterLearnDetailActivity.this.showFallbackImage = true;
                            showPlaceholderImage(pathImage);
                        }
                    }
                }).build();
        draweeView.setController(controller);
    }

    /**
     * Shows the load_err drawable at full width and 240 dp tall. CENTER_INSIDE keeps the drawable
     * uncropped. The fade range is then measured again for the new height.
     */
    private void showPlaceholderImage(SimpleDraweeView draweeView) {
        ViewGroup.LayoutParams originalLp = draweeView.getLayoutParams();
        originalLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        originalLp.height = DisplayUtil.dpToPx(240.0F);
        draweeView.setAspectRatio(originalLp.width / (float) originalLp.height);
        draweeView.setImageURI(Uri.parse("res://" + getPackageName() + "/" + R.drawable.load_err));

        GenericDraweeHierarchy loadFailedHierarchy = draweeView.getHierarchy();
        if (loadFailedHierarchy.getActualImageScaleType() != ScalingUtils.ScaleType.CENTER_INSIDE) {
            loadFailedHierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
        }

        setupActionBarFade();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scrollView != null) {
            scrollView.reset();
        }
        // The listener is registered on the shared DownloadManager, so it must be removed here, or
        // download events would keep reaching this destroyed screen.
        DownloadManager.getInstance().removeListener(downloadListener);

        if (handler != null) {
            // Passing null removes every pending message and the delayed pollRunnable, so no view
            // update or payment poll runs after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * downloadId is the current task's id; listener callbacks for any other task of the shared
     * DownloadManager are ignored. localFileName is the "userId_downFileName" name used in both
     * the download folder and the template folder.
     */
    private DownloadManagerPro downloader;
    private int downloadId;
    private String localFileName;

    private void startDownload() {
        if (detailMap == null || detailMap.isEmpty()) {
            // Failure goes through handler like any other result, so the button label is restored
            // in showDownloadResult.
            handler.obtainMessage(msgFailure).sendToTarget();
            return;
        }

        progressButton.setCurrentText(getString(R.string.master_state_downloading));
        progressButton.setState(1);
        // The downloader is created only on the first download of this screen and later calls
        // reuse it. The listener is registered again for each download.
        if (downloader == null) {
            downloader = DownloadManager.getInstance().getDownloader();
        }
        DownloadManager.getInstance().removeListener(downloadListener);
        DownloadManager.getInstance().addListener(downloadListener);

        int direction = 1;
        // A logged-in user is required; onUseOrBuyClick sends a logged-out user to login before
        // any download. Example: user "u1" and downFileName "pose.zip" give "u1_pose.zip".
        localFileName = AppState.currentUser.userId + "_" + downFileName;
        downloadId = downloader.addTask(localFileName, detailMap.get("downUrl"), direction, AppEnvironment.downloadDir, true, true);
        try {
            downloader.startDownload(downloadId);
        } catch (IOException e) {
            e.printStackTrace();
            // If start fails, failure is reported at once. The task already added to the
            // downloader is not removed here.
            handler.obtainMessage(msgFailure).sendToTarget();
        }
    }

    private void moveDownloadedFile() {
        File downloadedFile = new File(AppEnvironment.downloadDir + File.separator + localFileName);
        File targetFile = new File(AppEnvironment.masterLearnDir + File.separator + localFileName);
        if (FileUtils.copyFile(downloadedFile.getAbsolutePath(), targetFile.getAbsolutePath())) {
            FileUtils.deleteRecursively(downloadedFile.getAbsolutePath());
        }

        CameraDataCache.saveMasterLearnItem(listInfo, detailMap, "file://" + targetFile.getAbsolutePath());
    }

    /**
     * Only progress, connection loss and completion are handled. Each is passed on as a handler
     * message and never touches views directly.
     */
    private com.lorlelia.majid.report.listener.DownloadManagerListener downloadListener = new com.lorlelia.majid.report.listener.DownloadManagerListener() {
        @Override
        public void OnDownloadStarted(int taskId) {

        }

        @Override
        public void onDownloadProcess(int taskId, double percent, long downloadedLength, long currentUpdateLength) {
            if (taskId != downloadId) {
                return;
            }
            int what = msgProgress;
            Message message = handler.obtainMessage(what);
            // The double percent is truncated, so 57.9 reports 57.
            message.arg1 = (int) percent;
            message.sendToTarget();
        }

        @Override
        public void OnDownloadFinished(int taskId) {

        }

        @Override
        public void connectionLost(int taskId) {
            if (taskId != downloadId) {
                return;
            }
            handler.obtainMessage(msgFailure).sendToTarget();
        }

        @Override
        public void OnDownloadRebuildStart(int taskId) {

        }

        @Override
        public void OnDownloadRebuildFinished(int taskId) {

        }

        @Override
        public void OnDownloadPaused(int taskId) {

        }

        @Override
        public void OnDownloadCompleted(int taskId) {
            if (taskId == downloadId) {
                // Unregistered as soon as its task completes; startDownload registers it again for
                // the next download.
                DownloadManager.getInstance().removeListener(downloadListener);

                // The download is reported to the server first. Only a successful report with
                // detail present moves the file, and that runs off the main thread through
                // AsyncRunner before success is posted.
                apiClient.downloadTemplatePic(picId, AppState.currentUser.userId, new ApiCallback() {
                    @Override
                    public void onSuccess(String json) {
                        if (detailMap != null && !detailMap.isEmpty()) {
                            AsyncRunner.getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    moveDownloadedFile();
                                    cachedTemplates = CameraDataCache.getMasterLearnSummaries(AppState.currentUser == null ? "" : AppState.currentUser.userId);
                                    handler.obtainMessage(msgSuccess).sendToTarget();
                                }
                            });
                        } else {
                            handler.obtainMessage(msgFailure).sendToTarget();
                        }
                    }

                    @Override
                    public void onCodeError(int code, String error) {
                        handler.obtainMessage(msgFailure).sendToTarget();
                    }

                    @Override
                    public void onException(Exception e) {
                        handler.obtainMessage(msgFailure).sendToTarget();
                    }
                });
            }
        }
    };

    /**
     * These values must match the literal cases in handler.handleMessage: 1 is success, -1 is
     * failure and 0 is progress with arg1 as the percent.
     */
    private final int msgSuccess = 1;
    private final int msgFailure = -1;
    private final int msgProgress = 0;

    /**
     * Built with the no-argument constructor while the activity is created, so it handles messages
     * on the main thread's Looper. Background callbacks post here to update progressButton, and
     * pollRunnable is scheduled on it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showDownloadResult(true);
                    break;
                case 0:
                    // Every progress message also puts the button in the downloading state;
                    // showDownloadingState relies on this with a 0 percent message.
                    progressButton.setState(1);
                    int progress = msg.arg1;
                    // Out-of-range values still switch the state but do not change the progress or
                    // the label.
                    if (progress >= 0 && progress <= 100) {
                        progressButton.setProgress(progress);
                        progressButton.setCurrentText(getString(R.string.master_state_downloading));
                    }
                    break;
                case -1:
                    showDownloadResult(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so detail and button state are loaded again after
        // login, payment or the camera screen.
        updateActionBarAlpha();

        String mailId = AppState.currentUser == null ? "" : AppState.currentUser.userId;
        if (!TextUtils.equals(currentUserId, mailId)) {
            currentUserId = mailId;
        }

        // A template found in AppState.settingsByKey is built into the camera. Its stored map is
        // shown with state 2 and the built-in label, sharing is hidden, and no load is started.
        if (AppState.settingsByKey.containsKey(downFileName)) {
            detailMap = AppState.settingsByKey.get(downFileName);
            bindDetailViews();
            progressButton.setState(2);
            progressButton.setCurrentText(getString(R.string.master_camera_buildin));
            getRightTextView().setVisibility(View.GONE);
            return;
        }

        showCancelableLoadingDialog(false);
        // Each resume reloads the detail, and refreshView closes the dialog afterwards.
        loadDetail();
    }

    /**
     * Order of checks: a paid template (picType "1") that is not bought, or any template with no
     * user, gets "buy now". isDown "0" gives "download now" with UPDATE_NONE. A saved template
     * whose file exists gives "use now". A saved template whose file is gone gives "download now"
     * with UPDATE_MASTERlEARN_FILE. An unsaved one gives "download now" with UPDATE_ALL. Example:
     * picType "1", payStatus "2", isDown "1" and an existing file give "use now".
     */
    private void updateButtonState(Map<String, String> detailInfo) {
        String isPay = detailInfo.get("payStatus");
        String picType = detailInfo.get("picType");
        if (TextUtils.equals("1", picType) && (TextUtils.equals("0", isPay) || AppState.currentUser == null)) {
            //为0表示未购买的
            progressButton.setState(0);
            progressButton.setCurrentText(getString(R.string.master_state_buy_now));
        } else {
            // This reads detailMap rather than the parameter; refreshView passes detailMap itself,
            // so both are the same map.
            if ("0".equals(detailMap.get("isDown"))) {
                progressButton.setState(0);
                progressButton.setCurrentText(getString(R.string.master_state_download_now));
                updateType = UpdateType.UPDATE_NONE;
            } else {
                String picId = detailInfo.get("picId");
                if (cachedTemplates != null && cachedTemplates.containsKey(picId)) {
                    Map<String, String> localObj = cachedTemplates.get(picId);
                    String masterLearnFilePath = localObj.get("master_learn_file");
                    // The local file URI is copied into the detail map, so later code reading
                    // detailMap also sees it.
                    detailInfo.put("master_learn_file", masterLearnFilePath);

                    File masterLearnFile = new File(masterLearnFilePath.substring(6));
                    if (masterLearnFile.exists()) {
                        updateType = UpdateType.UPDATE_NONE;
                    } else {
                        updateType = UpdateType.UPDATE_MASTERlEARN_FILE;
                    }
                    if (updateType == UpdateType.UPDATE_NONE) {
                        progressButton.setState(0);
                        progressButton.setCurrentText(getString(R.string.master_state_use_now));
                    } else {
                        progressButton.setState(0);
                        progressButton.setCurrentText(getString(R.string.master_state_download_now));
                    }
                } else {
                    progressButton.setCurrentText(getString(R.string.master_state_download_now));
                    progressButton.setState(0);
                    updateType = UpdateType.UPDATE_ALL;
                }
            }
        }
    }

    /**
     * Acts on the button's current label: login first when no user, then "use now" opens the
     * camera, "buy now" opens the payment picker, and any other label downloads. When the phone is
     * on the camera's Wi-Fi, a disconnect dialog runs first.
     */
    private void onUseOrBuyClick() {
        if (AppState.currentUser == null) {
            Intent loginIntent = new Intent(appContext, AppEnvironment.isInternational() ? LoginFacebookActivity.class : LoginActivity.class);
            startActivityForResult(loginIntent, requestCodeLogin);
            return;
        }

        // Empty or missing names only skip the statistics event; the action goes on anyway.
        String templateName = PosePresetNames.posePresetNames.get(sourceId);
        // Comparing the shown text means any label change in refreshView, onResume or
        // showDownloadResult also changes what a click does.
        if (progressButton.getCurrentText().equals(getString(R.string.master_state_use_now))) {
            if (!TextUtils.isEmpty(templateName)) {
                StatisticHelper.trackCountEventWithParameter("category_master_learn", "TemplateTry", "TemplateName", templateName);
            }
            // When the template is not in cachedTemplates, "use now" does nothing.
            if (cachedTemplates != null && !cachedTemplates.isEmpty() && cachedTemplates.containsKey(picId)) {
                Map<String, String> map = new HashMap<>(2);
                map.put("downFileName", downFileName);
                Map<String, String> localObj = cachedTemplates.get(picId);
                map.put("master_learn_file", localObj.get("master_learn_file"));

                final MyMasterLearnItem item = new MyMasterLearnItem(map);
                // AppState.cameraItems is replaced with a one-item list built from downFileName
                // and the local file before CameraMasterLearnActivity starts.
                AppState.cameraItems = new ArrayList<MyMasterLearnItem>() {
                    {
                        add(item);
                    }
                };

                Intent intent = new Intent(appContext, CameraMasterLearnActivity.class);
                startActivityForResult(intent, requestCodeCamera);
            }
        } else if (progressButton.getCurrentText().equals(getString(R.string.master_state_buy_now))) {
            showPaymentSelect();
        } else {
            if (CameraWifiManager.getInstance().isConnectedToCamera()) {
                CameraWifiManager.getInstance().showDisconnectDialog(this, new CameraWifiManager.DisconnectCallback() {

                    @Override
                    public void onConfirmDisconnect() {
                        // Choosing to disconnect sets the flag that loadDetail's onPostExecute and
                        // pollPayStatus check to replay this click once the switch is done.
                        CameraWifiManager.getInstance().setMobileDataAllowed(true);
                    }

                    @Override
                    public void onKeepConnection() {
                        CameraWifiManager.getInstance().setMobileDataAllowed(false);
                    }

                    @Override
                    public void onSwitchSucceeded() {
                        // Success and failure of the network switch both reload the detail. The
                        // replay then happens in loadDetail's onPostExecute if the flag was set.
                        showLoadingDialog();
                        loadDetail();
                    }

                    @Override
                    public void onSwitchFailed() {
                        showLoadingDialog();
                        loadDetail();
                    }
                });
            } else {
                if (!TextUtils.isEmpty(templateName)) {
                    StatisticHelper.trackCountEventWithParameter("category_master_learn", "TemplateDownload", "TemplateName", templateName);
                }
                // The label is saved and the downloading state is shown before either download
                // path starts, so both report through showDownloadResult.
                showDownloadingState();
                if (updateType == UpdateType.UPDATE_NONE) {
                    startDownload();
                } else {
                    AsyncRunner.run(new Runnable() {
                        @Override
                        public void run() {
                            downloadTemplateInBackground();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on an AsyncRunner thread. It fetches the detail again and stores it as jsonInfo. For
     * the update types listed, it calls verifyRemoteFile with detailMap's downUrl and the local
     * path in the download folder. When that returns true, moveDownloadedFile copies from that
     * same path. Any exception is reported as failure.
     */
    private void downloadTemplateInBackground() {
        try {
            Map<String, String> detailInfo = apiClient.getTemplatePicDetailMap(picId);
            jsonInfo = AppConfig.gson.toJson(detailInfo);
            if (updateType == UpdateType.UPDATE_ALL || updateType == UpdateType.UPDATE_MASTERlEARN_FILE || updateType == UpdateType.UPDATE_OTHER_FILE) {
                localFileName = AppState.currentUser.userId + "_" + downFileName;
                String localFilePath = AppEnvironment.downloadDir + File.separator + localFileName;

                boolean sourceOk = apiClient.verifyRemoteFile(detailMap.get("downUrl"), localFilePath);
                if (sourceOk) {
                    moveDownloadedFile();
                    cachedTemplates = CameraDataCache.getMasterLearnSummaries(AppState.currentUser == null ? "" : AppState.currentUser.userId);
                    handler.obtainMessage(msgSuccess).sendToTarget();
                } else {
                    handler.obtainMessage(msgFailure).sendToTarget();
                }
            } else {
                // This branch keeps the existing local file: it saves the new detail with the
                // "master_learn_file" already in cachedTemplates.
                CameraDataCache.saveMasterLearnItem(detailInfo, detailMap, cachedTemplates.get(picId).get("master_learn_file"));
                cachedTemplates = CameraDataCache.getMasterLearnSummaries(AppState.currentUser == null ? "" : AppState.currentUser.userId);
                handler.obtainMessage(msgSuccess).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.obtainMessage(msgFailure).sendToTarget();
        }
    }

    /**
     * Label shown before the last download started, restored by showDownloadResult(false).
     */
    CharSequence buttonTextBackup;

    private void showDownloadingState() {
        // The current label is saved so a failed download can restore it, for example "download
        // now", in showDownloadResult(false).
        buttonTextBackup = progressButton.getCurrentText();
        Message message = handler.obtainMessage(msgProgress);
        message.arg1 = 0;
        message.sendToTarget();
    }

    /**
     * This only reports the download result. Success turns the button to "use
     * now"; failure resets progress and restores the saved label.
     */
    private void showDownloadResult(boolean downloadSuccess) {
        if (downloadSuccess) {
            ToastUtil.showShort(R.string.master_download_success);
            progressButton.setState(0);
            progressButton.setCurrentText(getString(R.string.master_state_use_now));
        } else {
            ToastUtil.showShort(R.string.master_download_fail);
            progressButton.setState(0);
            progressButton.setProgress(0f);
            progressButton.setCurrentText(buttonTextBackup);
        }
    }

    /**
     * requestCodeCamera and requestCodeLogin tell the two results apart in onActivityResult.
     * sourceId stays "" until bindDetailViews reads dsId.
     */
    private String jsonInfo;
    private Map<String, String> listInfo;
    private final int requestCodeCamera = 100;
    private final int requestCodeLogin = 101;
    private String sourceId = "";

    private void cacheImagesLocally() {
        listInfo = (Map<String, String>) AppConfig.gson.fromJson(jsonInfo, new TypeToken<Map<String, Object>>() {
        }.getType());

        if (listInfo == null || detailMap == null) {
            return;
        }

        // String.valueOf is used because the values come from an Object map; a missing listUrl
        // becomes the text "null".
        String listUrl = String.valueOf(listInfo.get("listUrl"));
        String originalUrl = detailMap.get("picUrl");
        String pathUrl = detailMap.get("shadowUrl");

        // Example: picId "42" gives "42_itemImg.jpg", "42_detailImg1.jpg" and "42_detailImg2.png".
        String thumbFileName = picId + "_itemImg.jpg";
        String detailFileName1 = picId + "_detailImg1.jpg";
        String detailFileName2 = picId + "_detailImg2.png";

        String imageCacheDir = AppEnvironment.itemDir;
        boolean hasNewCache = false;
        // URLs that are already local are skipped, so running this again after a cache hit copies
        // nothing and saves nothing.
        if (!TextUtils.isEmpty(originalUrl) && !originalUrl.startsWith("file://")) {
            if (FrescoUtil.copyCachedImage(Uri.parse(originalUrl), detailFileName1, imageCacheDir)) {
                hasNewCache = true;
                String absolutePath = new File(imageCacheDir + File.separator + detailFileName1).getAbsolutePath();
                detailMap.put("picUrl", "file://" + absolutePath);
            } else {
                // When no cached copy exists, the image is saved by FrescoUtil.saveImageToFile.
                // The URL stays remote and hasNewCache stays false.
                FrescoUtil.saveImageToFile(Uri.parse(originalUrl), detailFileName1, imageCacheDir);
            }
            // The thumbnail is handled only inside the original-image branch, and copying it alone
            // does not set hasNewCache.
            if (FrescoUtil.copyCachedImage(Uri.parse(listUrl), thumbFileName, imageCacheDir)) {
                String absolutePath = new File(imageCacheDir + File.separator + thumbFileName).getAbsolutePath();
                listInfo.put("listUrl", "file://" + absolutePath);
            } else {
                FrescoUtil.saveImageToFile(Uri.parse(listUrl), thumbFileName, imageCacheDir);
            }
        }

        if (!TextUtils.isEmpty(pathUrl) && !pathUrl.startsWith("file://")) {
            if (FrescoUtil.copyCachedImage(Uri.parse(pathUrl), detailFileName2, imageCacheDir)) {
                hasNewCache = true;
                String absolutePath = new File(imageCacheDir + File.separator + detailFileName2).getAbsolutePath();
                detailMap.put("shadowUrl", "file://" + absolutePath);
            } else {
                FrescoUtil.saveImageToFile(Uri.parse(pathUrl), detailFileName2, imageCacheDir);
            }
        }

        if (hasNewCache) {
            // A copy of detailMap is saved, so later changes to detailMap, such as the
            // "master_learn_file" put in updateButtonState, do not change the stored map.
            CameraDataCache.saveMasterLearnDetail(listInfo, new HashMap<>(detailMap));
        }
    }

    private void setDefaultDownloadState() {
        progressButton.setState(0);
        progressButton.setCurrentText(getString(R.string.master_state_download_now));
        // A null detail means nothing is known locally, so a later download goes the UPDATE_ALL
        // way. An empty map leaves UPDATE_NONE.
        updateType = detailMap == null ? UpdateType.UPDATE_ALL : UpdateType.UPDATE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestCodeCamera) {
            // If the camera screen finishes OK while nobody is logged in, this screen closes too.
            if (resultCode == RESULT_OK && AppState.currentUser == null) {
                finish();
            }
        } else if (requestCode == requestCodeLogin) {
            String borrowerId = AppState.currentUser == null ? "" : AppState.currentUser.userId;
            // Android calls onActivityResult before onResume, so currentUserId still holds the id
            // from before login, and any difference means the account changed.
            if (!TextUtils.equals(currentUserId, borrowerId)) {
                //切换用户登录成功之后，清空帖子缓存
                CameraDataCache.clearFrontPages();
                CameraDataCache.clearMasterLearn();
            }
        }
    }

    private PaymentSelectFragment.PaymentCallback paymentListener = new PaymentSelectFragment.PaymentCallback() {
        @Override
        public void onPaymentSelected(PaymentHandler paymentHandler) {
            // Payment goes to currentUserId, the id captured at the last onResume.
            PayHelper.getInstance(activityContext).pay(currentUserId, picId, "1", paymentHandler, payCallback);
        }
    };

    private PaymentCallback payCallback = new PaymentCallback() {
        @Override
        public void onSuccess() {
            ToastUtil.showShort(getString(R.string.pay_success));
            showSyncLoading();
            // The first check of the server's payment status waits 3 seconds.
            handler.postDelayed(pollRunnable, 3000);
        }

        @Override
        public void onFailure() {
            ToastUtil.showShort(getString(R.string.pay_fail));
        }
    };

    private void showPaymentSelect() {
        PaymentSelectFragment.newInstance(fragmentManager).setMoney("1").setPaymentListener(paymentListener).show();
    }

    /**
     * Counts the retries of the current payment poll. Each end result resets it to 0, so the next
     * payment starts fresh.
     */
    private int payRetryCount;
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollPayStatus();
        }
    };

    /**
     * Asks the server for the detail again and checks payStatus. On "2" it marks the template
     * paid, reloads cachedTemplates and refreshes the view, which also closes the sync dialog. An
     * error or exception ends the poll with a toast.
     */
    private void pollPayStatus() {
        String userId = AppState.currentUser == null ? "" : AppState.currentUser.userId;
        apiClient.getTemplatePicDetail(picId, userId, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> detailInfo) {
                // If no detail was loaded on this screen, the result is ignored and no retry is
                // scheduled.
                if (detailMap == null || detailMap.isEmpty()) {
                    return;
                }

                if (TextUtils.equals(detailInfo.get("payStatus"), "2")) {//已经购买
                    payRetryCount = 0;
                    detailMap = detailInfo;
                    CameraDataCache.markPaid(picId);
                    cachedTemplates = CameraDataCache.getMasterLearnSummaries(AppState.currentUser == null ? "" : AppState.currentUser.userId);

                    refreshView();
                    // As after loadDetail, a click held back by a network switch is replayed once
                    // the payment is confirmed.
                    if (CameraWifiManager.getInstance().isMobileDataAllowed()) {
                        CameraWifiManager.getInstance().setMobileDataAllowed(false);
                        onUseOrBuyClick();
                    }
                } else {
                    // Trace: the first poll at 3 s sees count 0 and retries at 5 s with count 1;
                    // that poll retries at 7 s with count 2; the third poll then gives up. So
                    // there are at most three polls.
                    if (payRetryCount <= 1) {
                        payRetryCount++;
                        handler.postDelayed(pollRunnable, 2000);
                    } else {
                        ToastUtil.showShort(getString(R.string.sync_payinfo_fial));
                        payRetryCount = 0;
                        dismissSyncLoading();
                    }
                }
            }

            @Override
            public void onCodeError(int errorCode, String error) {
                ToastUtil.showShort(getString(R.string.sync_payinfo_fial));
                payRetryCount = 0;
                dismissSyncLoading();
            }

            @Override
            public void onException(Exception e) {
                ToastUtil.showShort(getString(R.string.sync_payinfo_fial));
                payRetryCount = 0;
                dismissSyncLoading();
            }
        });
    }

    private void showSyncLoading() {
        loadingDialog4 = LoadingDialog.newInstance(getString(R.string.syncpayinfo), false);
        loadingDialog4.setListener(new LoadingDialog.LoadingDialogListener() {
            @Override
            public void onDismissed() {
            }

            @Override
            public boolean onBackPressed() {
                return true;
            }
        });
        loadingDialog4.show(fragmentManager);
    }

    /**
     * loadingDialog4 is null until a payment succeeds, yet refreshView calls this on every
     * refresh, so the null check is needed.
     */
    private void dismissSyncLoading() {
        if (loadingDialog4 != null) {
            loadingDialog4.dismiss(fragmentManager);
        }
    }
}
