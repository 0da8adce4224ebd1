/*
 * Shows the detail page for one master-learn photo: a full-size image fetched from the camera, the
 * shooting parameters returned for it, and optional title, label, description and author text read
 * from a local cache. onCreate reads the "path" extra, builds the views, wires the scroll fade and
 * starts the network request. A successful, non-empty result fills the parameter rows, loads the
 * image and fills the cached text; an empty result, an error code or an exception shows
 * placeholder images instead. Each image load or placeholder calls setupScrollFade again, because
 * the image height sets how far the page scrolls before the action bar and status bar become
 * opaque.
 */
package com.syvolin.mirrorlesscamera.activity;

import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import android.app.ActionBar;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.widget.PullScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CameraMasterLearnDetailActivity extends BaseActivity {
    private SimpleDraweeView originalImage, pathImage;
    private TextView mlTitleView, labelView, descView, authorView;
    private View dividerView;
    private RelativeLayout descLayout;
    private TextView titleView, modeView, fNumberView, isoView, meteringModeView, focusModeView, flashView,
            lensModelView, focalView, exposureView, biasView, whiteBalanceView, frameView, modelView, moduleView;
    private PullScrollView scrollView;

    /**
     * One drawable is kept for the whole screen; each scroll changes its alpha and sets it on the
     * action bar again.
     */
    private ActionBar actionBar4;
    private Drawable actionBarBackground;
    /**
     * Both stay 0 until the runnable posted in setupScrollFade runs, and a scrollRange of 0 makes
     * updateActionBarAlpha return early.
     */
    private int topOffset, scrollRange;
    /**
     * 255 is the full opacity that Drawable.setAlpha accepts.
     */
    private int maxAlpha = 0x00FF;

    /**
     * The same path is sent in the detail request, embedded in the image URL, and cut down to form
     * the cache key in fillInfoFromFilePath.
     */
    private String filePath;

    /**
     * Assigned only when the request returns a non-empty map; fillExifInfo reads it right after.
     */
    private Map<String, String> exifInfo;
    private CameraHttpApi httpClient = CameraHttpApi.getInstance();

    /**
     * Keys are matched against the trimmed ExposureMode value; any mode not listed here is shown
     * as its raw text.
     */
    private Map<String, Integer> exposureModeNames = new HashMap<String, Integer>(6){
        {
            put("Auto", R.string.master_exposure_auto);
            put("Program", R.string.master_exposure_program);
            put("Aperture", R.string.master_exposure_aperture);
            put("Shutter", R.string.master_exposure_shutter);
            put("Manual", R.string.master_exposure_manual);
            put("Scene", R.string.master_exposure_scene);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_master_learn_detail);
        // initActionBar runs before the views are built so the action bar starts transparent.
        initActionBar();

        // The path must be read before loadData, because the request and the image URL are built
        // from it.
        filePath = getIntent().getStringExtra("path");

        initViews();
        // initViews has to run first, since the fade setup uses originalImage, scrollView and
        // descLayout.
        setupScrollFade();
        loadData();
    }

    private void initActionBar() {
        tintManager.setStatusBarTintColor(ContextCompat.getColor(appContext, R.color.base_color));
        // The status bar starts invisible to match the transparent action bar background set
        // below.
        tintManager.setStatusBarAlpha(0.0f);

        getLeftTextView().setBackgroundResource(R.drawable.nav_back);
        getLeftTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getTitleTextView().setVisibility(View.GONE);

        actionBarBackground = ContextCompat.getDrawable(appContext, R.color.base_color);
        // Alpha 0 means the bar starts fully transparent over the image and only darkens as the
        // page scrolls.
        actionBarBackground.setAlpha(0);
        actionBar4 = getActionBar();
        actionBar4.setBackgroundDrawable(actionBarBackground);
    }

    private void initViews(){
        descLayout = (RelativeLayout) findViewById(R.id.des_rl);

        scrollView = (PullScrollView) findViewById(R.id.detail_rl);
        originalImage = (SimpleDraweeView) findViewById(R.id.original_iv);
        pathImage = (SimpleDraweeView) findViewById(R.id.path_iv);
        mlTitleView = (TextView) findViewById(R.id.ml_title_tv);
        labelView = (TextView) findViewById(R.id.label_tv);
        descView = (TextView) findViewById(R.id.desc_tv);
        authorView = (TextView) findViewById(R.id.author_tv);
        dividerView = findViewById(R.id.divider1);

        titleView = (TextView) findViewById(R.id.title_tv);
        modeView = (TextView) findViewById(R.id.tv_mode);
        fNumberView = (TextView) findViewById(R.id.tv_fNumber);
        isoView = (TextView) findViewById(R.id.tv_iso);
        meteringModeView = (TextView) findViewById(R.id.tv_metering_mode);
        focusModeView = (TextView) findViewById(R.id.tv_focus_mode);
        flashView = (TextView) findViewById(R.id.tv_flash);
        lensModelView = (TextView) findViewById(R.id.tv_lens_model);
        focalView = (TextView) findViewById(R.id.tv_focal);
        exposureView = (TextView) findViewById(R.id.tv_exposure);
        biasView = (TextView) findViewById(R.id.tv_bias);
        whiteBalanceView = (TextView) findViewById(R.id.tv_white_b);
        frameView = (TextView) findViewById(R.id.tv_frame);
        modelView = (TextView) findViewById(R.id.tv_model);
        moduleView = (TextView) findViewById(R.id.tv_module);
    }

    private void setupScrollFade() {
        // Posting defers the measurement until after layout, when the action bar and image heights
        // are no longer 0.
        originalImage.post(new Runnable() {
            @Override
            public void run() {
                // topOffset is the combined height of the action bar and the status bar; for
                // example, a 150 px bar and a 75 px status bar give 225.
                topOffset = getActionBar().getHeight() + tintManager.getConfig().getStatusBarHeight();
                // scrollRange is how far the description block travels before it reaches the bars;
                // for example, an 825 px image with a 225 px offset gives 600.
                scrollRange = originalImage.getHeight() - topOffset;
            }
        });

        scrollView.reset();
        // Each scroll event recomputes the bar alpha from where the description block sits on
        // screen.
        scrollView.setOnScrollListener(new PullScrollView.ScrollListener() {
            @Override
            public void onScroll() {
                updateActionBarAlpha();
            }
        });
    }

    private void updateActionBarAlpha() {
        int[] location = new int[2];
        descLayout.getLocationOnScreen(location);
        // curScrollY is how far the top of the description block still lies below the bottom of
        // the bars.
        int curScrollY = location[1] - topOffset;

        // This guards the division below when the posted measurement has not run yet or the image
        // is no taller than the bars.
        if (scrollRange <= 0) {
            return;
        }

        // Worked example: with curScrollY 300 and scrollRange 600, percent is 50, value is 127.5,
        // the bar alpha becomes 127 and the status bar alpha becomes 0.5.
        float percent = curScrollY * 100 / scrollRange;
        float value = maxAlpha * percent / 100;
        float alpha;
        // Once the block reaches or passes the bars, the bar is drawn fully opaque.
        if (curScrollY > 0) {

            alpha = maxAlpha - value;

            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > maxAlpha) {
                alpha = maxAlpha;
            }
        } else {
            alpha = maxAlpha;
        }
        actionBarBackground.setAlpha((int) alpha);
        getActionBar().setBackgroundDrawable(actionBarBackground);

        // The status bar tint alpha runs opposite to percent and is clamped to the range 0 to 1.
        float colorAlpha = 1 - percent / 100;
        if (colorAlpha < 0) {
            colorAlpha = 0;
        } else if (colorAlpha > 1) {
            colorAlpha = 1;
        }
        tintManager.setStatusBarAlpha(colorAlpha);
    }

    /**
     * Only the show_path_iv view is handled; its selected state is toggled and decides whether
     * pathImage is shown.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.show_path_iv) {
            v.setSelected(!v.isSelected());

            pathImage.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    private void loadData() {
        // The loading dialog shown here is dismissed in each of the three callback branches of
        // fetchDetail.
        showLoadingDialog();
        fetchDetail();
    }

    private void fetchDetail(){
        httpClient.requestMasterLearnDetail(filePath, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                // A null or empty result leaves the text rows unfilled and shows placeholders
                // instead.
                if(result != null && !result.isEmpty()){
                    exifInfo = result;
                    // exifInfo is assigned first, because fillExifInfo reads it.
                    fillExifInfo();
                    fillInfoFromFilePath();
                } else {
                    showPlaceholder(originalImage);
                    showPlaceholder(pathImage);
                }
                dismissLoadingDialog();
            }

            @Override
            public void onCodeError(int code, String msg) {
                dismissLoadingDialog();
                showPlaceholder(originalImage);
                showPlaceholder(pathImage);
            }

            @Override
            public void onException(Exception ex) {
                // Only the exception path shows the no-network toast; an error code just shows the
                // placeholders.
                ToastUtil.showShort(getString(R.string.master_warn_no_network));
                dismissLoadingDialog();
                showPlaceholder(originalImage);
                showPlaceholder(pathImage);
            }
        });
    }

    private void fillInfoFromFilePath(){
        // A path shorter than 16 characters yields no cache key, so the description block and its
        // divider are hidden.
        if(filePath.length() < 16){
            descLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            // Everything after the first 16 characters, with ".JPG" removed, becomes the key; for
            // example, a 16-character prefix followed by "1234.JPG" gives "1234".
            String dsId = filePath.substring(16).replace(".JPG", "");
            Map<String, String> masterLearnDetail = CameraDataCache.getMasterLearnDetailByDsId(dsId);
            // A cache miss hides the block the same way a short path does.
            if(masterLearnDetail != null && !masterLearnDetail.isEmpty()){
                // String.valueOf turns a missing entry into the text "null" rather than throwing.
                mlTitleView.setText(String.valueOf(masterLearnDetail.get("picName")));
                labelView.setText(String.valueOf(masterLearnDetail.get("label")));
                descView.setText(String.valueOf(masterLearnDetail.get("description")));
                authorView.setText(String.valueOf(masterLearnDetail.get("author")));
            } else {
                descLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        }
    }

    private void fillExifInfo(){
        // A JSON GetFile command carrying the file path is URL-encoded and sent as the data query
        // parameter of a plain HTTP request to the camera address held in CameraSettingParams.
        String str = "{\"command\":\"GetFile\",\"path\":\"" + filePath + "\",\"resulotion\":\"Original\"}";

        try {
            String urlEncode = URLEncoder.encode(str, "UTF-8");
            final String url = "http://" + CameraSettingParams.cameraIp + "/?data=" + urlEncode;
            loadImage(originalImage, url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // A missing or empty picName hides the title row instead of showing an empty one.
        if(TextUtils.isEmpty(exifInfo.get("picName"))){
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(exifInfo.get("picName"));
        }
        String exposureMode = exifInfo.get("ExposureMode");
        // The mode is trimmed before the lookup, so a value such as "Manual " with a trailing
        // space still maps to its string resource.
        Integer modeRes = exposureMode == null ? null : exposureModeNames.get(exposureMode.trim());
        if (modeRes != null) {
            modeView.setText(modeRes.intValue());
        } else {
            modeView.setText(exposureMode == null ? "" : exposureMode.trim());
        }
        fNumberView.setText("F" + exifInfo.get("FNumber").trim());
        // ISO, metering mode, focus mode and white balance are fixed values, not read from the
        // result.
        isoView.setText("AUTO");
        meteringModeView.setText(R.string.master_camera_ml_metering_mode);
        focusModeView.setText("S-AF");
        flashView.setText(exifInfo.get("Flashing").trim());
        lensModelView.setText(exifInfo.get("Lens").trim());
        focalView.setText(exifInfo.get("FocalLength").trim());
        exposureView.setText(exifInfo.get("ShutterSpeed").trim());
        biasView.setText(exifInfo.get("EV").trim() + " EV");
        whiteBalanceView.setText("AWB");
        frameView.setText(exifInfo.get("ImageAspect").trim());
        modelView.setText(exifInfo.get("Model").trim());
        // The literal "NULL" is replaced by localized no-module text; any other value is shown
        // trimmed.
        moduleView.setText("NULL".equals(exifInfo.get("Attachment").trim()) ? getString(R.string.master_no_module) : exifInfo.get("Attachment").trim());
    }

    public void loadImage(final SimpleDraweeView imageView, String url){
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
        // The scale type is written only when it differs, and CENTER_CROP is used for real images.
        if(hierarchy.getActualImageScaleType() != ScalingUtils.ScaleType.CENTER_CROP){
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }

        PipelineDraweeControllerBuilder draweeController = Fresco.newDraweeControllerBuilder();
        draweeController.setUri(Uri.parse(url));
        // Passing the old controller lets Fresco reuse it when the view is loaded again.
        draweeController.setOldController(imageView.getController());
        draweeController.setControllerListener(new BaseControllerListener<ImageInfo>(){
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                // Without image info there is no size to apply, so the layout is left unchanged.
                if (imageInfo == null) {
                    return;
                }

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // The aspect ratio comes from the decoded size; for example, 4000 by 3000 gives
                // 1.33, and the height then follows the view width.
                imageView.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());

                // The image height has changed, so topOffset and scrollRange are measured again.
                setupScrollFade();
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                // A failed load falls back to the same placeholder used for request errors.
                showPlaceholder(imageView);
            }
        });
        imageView.setController(draweeController.build());
    }

    private void showPlaceholder(SimpleDraweeView imageView){
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The placeholder has a fixed height of 240 dp.
        params.height = DisplayUtil.dpToPx(240.0f);
        imageView.setAspectRatio((float) params.width / (float) params.height);
        imageView.setImageURI(Uri.parse("res://" + getPackageName() + "/2131165827"));
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();

        // CENTER_INSIDE keeps the whole placeholder visible instead of cropping it as real photos
        // are cropped.
        if(hierarchy.getActualImageScaleType() != ScalingUtils.ScaleType.CENTER_INSIDE){
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
        }
        // The placeholder changes the image height, so the fade range is measured again.
        setupScrollFade();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before initViews assigned the
        // view.
        if(scrollView != null){
            scrollView.reset();
        }
    }
}
