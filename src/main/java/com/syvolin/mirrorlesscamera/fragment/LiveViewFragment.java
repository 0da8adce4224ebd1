package com.syvolin.mirrorlesscamera.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.LiveViewActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.ExposureModeEnableBean;
import com.syvolin.mirrorlesscamera.bean.ShootCountBean;
import com.syvolin.mirrorlesscamera.common.CameraAlbumManager;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.DoFocusValue;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.DriveModeValue;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.EVValue;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.ExposureMode;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.FNValue;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.FocusModeValue;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.ISOValue;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.ImageAspectValue;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.ShutterSpeedValue;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.WBValue;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.util.AnimEvaluators.ShootCountEvaluator;
import com.syvolin.mirrorlesscamera.view.AdjustMFView;
import com.syvolin.mirrorlesscamera.view.FloatingStatusView;
import com.syvolin.mirrorlesscamera.view.FocusView;
import com.syvolin.mirrorlesscamera.view.LiveView;
import com.syvolin.mirrorlesscamera.widget.scrollpickview.ScalePickView;
import com.syvolin.mirrorlesscamera.widget.scrollpickview.ScrollScaleView;
import com.syvolin.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The Class LiveViewFragment.
 */
public class LiveViewFragment extends LiveViewBaseFragment implements OnClickListener, OnTouchListener,
        CameraSettingController.CameraSettingListener, DriveModeSettingDialog.OnModeSelectedListener,
        ExposureModeSettingDialog.ExposureModeListener, FocusView.OnFocusPointListener {

    /**
     * 标记当前拍照已停止
     */
    public static boolean shootStopped;
    /**
     * 标记当前连拍拍照中
     */
    public static boolean continuousShooting;

    /**
     * 标记用户已放开快门
     */
    public static boolean shutterReleased;
    private FloatingStatusView statusView;
    private AdjustMFView adjustMfView;

    private LiveView liveView;
    private Animation rotateAnimation;
    private TextView closeView;
    private ImageView exposureModeView;
    private ImageView driveModeView;
    private ImageView shootingButton;
    private ImageView thumbnailLoading;
    private SimpleDraweeView latestThumbnail;
    /**
     * Seconds from the current drive mode's getTimer(), copied in doShooting2; a value above zero
     * starts the countdown animation instead of signalling item 117 at once.
     */
    private int timerSeconds;

    /**
     * Both dialogs are created lazily on first use and then reused, so each keeps the listener set
     * when it was built.
     */
    private ExposureModeSettingDialog exposureModeDialog;
    private DriveModeSettingDialog driveModeDialog;

    /**
     * 参数设置布局
     */
    private ScalePickView scalePickView;
    /**
     * Panel of preset white-balance radios, shown only while white balance (115) is the selected
     * parameter; it is hidden whenever the picker or the K-value picker is shown.
     */
    private View wbSelectorView;
    /**
     * Container for the K-value picker; wb_k_rb swaps it in for wbSelectorView, and selecting any
     * other parameter hides it again.
     */
    private View pickKWbLayout;
    private ScalePickView pickKWbView;

    /**
     * Mask shown over the preview while a Bulb or Time exposure runs (showShootingStarted) and
     * hidden by showShootingStopped.
     */
    private View liveViewMask;
    /**
     * Counts elapsed exposure time from the base set in showShootingStarted; its tick listener
     * watches the displayed text.
     */
    private Chronometer shutterTimer;
    /**
     * Wall-clock time of the last ACTION_DOWN on the shutter; ACTION_UP compares against it so
     * that, with a Time shutter, a release more than 1000 ms after the press is consumed without
     * ending the exposure.
     */
    private long pressTime;

    /**
     * Set only in onAttach when the activity implements LiveViewListener; every use below checks
     * it for null, so the fragment still works without it, just without progress events.
     */
    private LiveViewListener callback;

    private RadioButton fnumberKey;
    private RadioButton shutterSpeedKey;
    private RadioButton evKey;
    private RadioButton isoKey;
    private RadioButton wbKey;

    private RadioButton fnumberValue;
    private RadioButton shutterSpeedValue;
    private RadioButton evValue;
    private RadioButton isoValue;
    private RadioButton wbValue;

    private LinearLayout fnumberLayout;
    private LinearLayout shutterSpeedLayout;
    private LinearLayout evLayout;
    private LinearLayout isoLayout;
    private LinearLayout wbLayout;

    private RadioButton wbAutoRadio;
    private RadioButton wbSunnyRadio;
    private RadioButton wbShadowRadio;
    private RadioButton wbCloudyRadio;
    private RadioButton wbIncandescentRadio;
    private RadioButton wbKRadio;

    private FocusView focusView;
    private View rootView;

    /**
     * Shows the remaining self-timer seconds; its size and alpha are animated each second between
     * shootCountStart and shootCountEnd.
     */
    private TextView timerCountView;
    private ValueAnimator countdownAnimator;
    /**
     * Seconds still to count down; set from timerSeconds in doShooting2 and decremented at the end
     * of each one-second animation.
     */
    private int countdownRemaining;

    /**
     * Start and end frames of each countdown second: the digit shrinks from 50sp at full opacity
     * to 20sp fully transparent.
     */
    private ShootCountBean shootCountStart = new ShootCountBean(DisplayUtil.spToPx(50.0f), 1.0f);
    private ShootCountBean shootCountEnd = new ShootCountBean(DisplayUtil.spToPx(20.0f), 0f);

    private boolean initLoad;//用来标识是否首次进入此界面，需要加载缩略图

    /**
     * 标记参数改变
     */
    private boolean settingsDirty = true;

    /**
     * 标记是否第一次数据更新
     */
    private volatile boolean manualUpdate = true;

    /**
     * 标记B门拍摄中
     */
    private boolean bulbActive;

    /**
     * 标记T门拍摄中
     */
    private boolean timeActive;

    /**
     * 标记快门值已更新
     */
    private boolean needsShutterRefresh = true;

    /**
     * 标记当前正在拍摄
     */
    private boolean shootingBusy;

    /**
     * Registering with the controller here, before the view exists, means parameter results can
     * arrive before initViews; setting initLoad lets the first item 103 or 119 load the latest
     * thumbnail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraSettingController.getInstance().addListener(this);
        CameraHttpApi.getInstance().clearAll();
        initLoad = true;//初始化
    }

    /**
     * Inits the views.
     *
     * @param view the view
     */
    private void initViews(View view) {

        // initViews runs once per inflated root because onCreateView caches rootView, so the
        // listeners and callbacks attached below are not duplicated when the view is requested
        // again.
        liveView = (LiveView) view.findViewById(R.id.liveview);//根据xml控件id找到xml中对应控件

        closeView = (TextView) view.findViewById(R.id.liveview_close);//关闭按钮

        exposureModeView = (ImageView) view.findViewById(R.id.liveview_exposure_mode);//模式选择按钮

        driveModeView = (ImageView) view.findViewById(R.id.drive_mode_setting);//拍摄模式选择按钮

        shootingButton = (ImageView) view.findViewById(R.id.shooting_button);//拍照按钮

        latestThumbnail = (SimpleDraweeView) view.findViewById(R.id.latest_thumbnail_entry);//缩略图控件

        thumbnailLoading = (ImageView) view.findViewById(R.id.liveview_thumbnail_loading);//缩略图加载等待动画

        scalePickView = (ScalePickView) view.findViewById(R.id.scale_pick_view);//参数显示列表控件
        scalePickView.setOnScrollListener(fnumberScrollListener);

        wbSelectorView = view.findViewById(R.id.wb_selector);
        pickKWbLayout = view.findViewById(R.id.pick_k_wb_rl);
        pickKWbView = (ScalePickView) view.findViewById(R.id.pick_k_wb_view);
        pickKWbView.setOnScrollListener(wbScrollListener);

        focusView = (FocusView) view.findViewById(R.id.focusview);//焦点显示控件

        statusView = (FloatingStatusView) view.findViewById(R.id.floating_status_view);//顶部滚动状态显示

        adjustMfView = (AdjustMFView) view.findViewById(R.id.adjust_mf_view);//焦点调整控件
        fnumberLayout = (LinearLayout) view.findViewById(R.id.shooting_params_fnumber);//F参数所在的布局，下方一排可点击的自动参数
        shutterSpeedLayout = (LinearLayout) view.findViewById(R.id.shooting_params_shutter_speed);//快门速度所在的布局
        evLayout = (LinearLayout) view.findViewById(R.id.shooting_params_ev);//EV所在的布局
        isoLayout = (LinearLayout) view.findViewById(R.id.shooting_params_iso);//ISO所在的布局
        wbLayout = (LinearLayout) view.findViewById(R.id.shooting_params_wb);//白平衡所在的布局

        fnumberKey = (RadioButton) view.findViewById(R.id.shooting_params_fnumber_key);//F
        shutterSpeedKey = (RadioButton) view.findViewById(R.id.shooting_params_shutter_speed_key);//快门
        evKey = (RadioButton) view.findViewById(R.id.shooting_params_ev_key);//EV
        isoKey = (RadioButton) view.findViewById(R.id.shooting_params_iso_key);//ISO
        wbKey = (RadioButton) view.findViewById(R.id.shooting_params_wb_key);//白平衡

        fnumberValue = (RadioButton) view.findViewById(R.id.shooting_params_fnumber_value);//F
        shutterSpeedValue = (RadioButton) view.findViewById(R.id.shooting_params_shutter_speed_value);//快门
        evValue = (RadioButton) view.findViewById(R.id.shooting_params_ev_value);//EV
        isoValue = (RadioButton) view.findViewById(R.id.shooting_params_iso_value);//ISO
        wbValue = (RadioButton) view.findViewById(R.id.shooting_params_wb_value);//白平衡

        wbAutoRadio = (RadioButton) view.findViewById(R.id.wb_auto_rb);//白平衡Auto
        wbSunnyRadio = (RadioButton) view.findViewById(R.id.wb_sunny_rb);//白平衡Sunny
        wbShadowRadio = (RadioButton) view.findViewById(R.id.wb_shadow_rb);//白平衡Shadow
        wbCloudyRadio = (RadioButton) view.findViewById(R.id.wb_cloudy_rb);//白平衡Cloudy
        wbIncandescentRadio = (RadioButton) view.findViewById(R.id.wb_incandescent_rb);//白平衡Incandescent
        wbKRadio = (RadioButton) view.findViewById(R.id.wb_k_rb);//白平衡K
        // The K-value white-balance radio is only offered when CommonUtil reports firmware at
        // least 2.2.
        if (!CommonUtil.isFirmwareAtLeast2_2()) {
            wbKRadio.setVisibility(View.GONE);
        }
        timerCountView = (TextView) view.findViewById(R.id.timer_count);//倒计时显示

        liveViewMask = view.findViewById(R.id.liveview_mask);//拍摄中遮罩
        shutterTimer = (Chronometer) view.findViewById(R.id.time);
        shutterTimer.setOnChronometerTickListener(chronometerTickListener);

        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/DINCond-Light.otf");
        if (tf != null) {
            fnumberValue.setTypeface(tf);
            shutterSpeedValue.setTypeface(tf);
            evValue.setTypeface(tf);
            isoValue.setTypeface(tf);
            wbValue.setTypeface(tf);
            scalePickView.setTypeface(tf);
        }
        tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/DIN-Alternate-Bold.ttf");//加载字体库
        if (tf != null) {
            timerCountView.setTypeface(tf);//将倒计时字体设置成已经加载的字体库中的字体
        }

        // The shutter uses a touch listener rather than a click listener so that press and release
        // can be handled separately for continuous, Bulb and Time shooting.
        shootingButton.setOnTouchListener(this);
        focusView.setFocusListener(this);
        latestThumbnail.setOnClickListener(this);
        closeView.setOnClickListener(this);
        exposureModeView.setOnClickListener(this);
        driveModeView.setOnClickListener(this);
        fnumberLayout.setOnClickListener(this);
        shutterSpeedLayout.setOnClickListener(this);
        evLayout.setOnClickListener(this);
        isoLayout.setOnClickListener(this);
        wbLayout.setOnClickListener(this);

        wbAutoRadio.setOnClickListener(this);
        wbSunnyRadio.setOnClickListener(this);
        wbShadowRadio.setOnClickListener(this);
        wbCloudyRadio.setOnClickListener(this);
        wbIncandescentRadio.setOnClickListener(this);
        wbKRadio.setOnClickListener(this);

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // Brings every control in line with the current CameraSettingParams; this runs before
        // settingsDirty is set because refreshShootingParams clears the flag.
        refreshShootingParams();

        // Re-arming both flags makes the next refresh re-select the mode's default parameter and
        // re-check the Bulb/Time drive-mode lock with whatever the camera then reports.
        settingsDirty = true;

        needsShutterRefresh = true;

        // Remote control is started from surfaceChanged, so it waits until the preview surface has
        // a size.
        liveView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * Only surfaceChanged does work; it fires after creation and again on every size or format
     * change, and each time it restarts remote control.
     */
    private Callback surfaceCallback = new Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
            if (callback != null){
                // Item code -1 with event 103 is passed to the activity before remote control
                // starts.
                callback.onItemEvent(-1, 103);
            }
            CameraSettingController.getInstance().startRemoteControl();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * One picker serves F, shutter, EV and ISO; exposureModeCode, set by selectParam, decides
     * which setter a scrolled value goes to. Clearing manualUpdate makes the next
     * refreshShootingParams pass false as isUserOperate, so the picker the user is dragging is not
     * pulled back to an older camera value.
     */
    private ScrollScaleView.ScrollScaleListener fnumberScrollListener = new ScrollScaleView.ScrollScaleListener() {

        @Override
        public void onScrolled(String paramString) {
            manualUpdate = false;
            switch (CameraSettingParams.exposureModeCode) {
                case 111:
                    FNValue newVal = FNValue.getFNValueFromString(paramString);
                    CameraSettingController.getInstance().setFNumber(newVal);

                    updateParamDisplay(newVal, null, null, null, null,true);//更新参数显示

                    break;
                case 112:
                    ShutterSpeedValue newValue = ShutterSpeedValue.getShutterSpeedFromString(paramString);
                    CameraSettingController.getInstance().setShutterSpeed(newValue);

                    updateParamDisplay(null, newValue, null, null, null,true);//更新参数显示

                    // A scroll to Bulb or Time forces Single drive mode and disables the
                    // drive-mode button right away, before the camera confirms.
                    onShutterSpeedChanged(newValue);//判断并更新Bulb和Time的拍摄模式

                    break;
                case 113:
                    EVValue newEV = EVValue.getEVFromString(paramString);
                    CameraSettingController.getInstance().setEV(newEV);

                    updateParamDisplay(null, null, newEV, null, null,true);//更新参数显示

                    break;
                case 114:
                    ISOValue newISO = ISOValue.getISOFromString(paramString);
                    CameraSettingController.getInstance().setISO(newISO);

                    updateParamDisplay(null, null, null, newISO, null,true);//更新参数显示

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * K-value white-balance picker: the scrolled text is parsed, stored in
     * CameraSettingParams.whiteBalance, then sent and reflected in the radios, which go to the K
     * branch of updateWbButtons.
     */
    private ScrollScaleView.ScrollScaleListener wbScrollListener = new ScrollScaleView.ScrollScaleListener() {

        @Override
        public void onScrolled(String paramString) {
            manualUpdate = false;
            CameraSettingParams.whiteBalance = CameraSettingParams.WBValue.getWBValueFromString(paramString);
            setWhiteBalance(CameraSettingParams.whiteBalance);
        }
    };


    /**
     * Chronometer text is MM:SS from the base set in showShootingStarted; once it reads 30:00 the
     * fragment behaves as if the shutter were released and calls startShooting, the same call
     * finishShooting uses for Bulb and Time.
     */
    private OnChronometerTickListener chronometerTickListener = new OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
            if (chronometer.getText().toString().equals("30:00")) {
                shutterReleased = true;
                CameraSettingController.getInstance().startShooting();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across onCreateView calls, so the same views and their state are
        // returned when the view is requested again.
        if (rootView==null){
            rootView = inflater.inflate(R.layout.fragment_live_view, container, false);//把xml 文件当成View来对待。
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // callback stays null when the host activity does not implement LiveViewListener.
        if (getActivity() instanceof LiveViewListener) {
            callback = (LiveViewListener) getActivity();
            callback.onLiveViewAttached(this);
        }
    }

    /**
     * The static flags outlive this instance, so they are reset here; resetShootingState also
     * zeroes timerIndex and clears CameraSettingParams.shooting. Both this fragment and
     * adjustMfView are unregistered from the controller singleton.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        shootingBusy=false;
        shootStopped = true;
        continuousShooting=false;
        shutterReleased = false;
        resetShootingState();
        CameraSettingController.getInstance().removeListener(this);
        if (liveView!=null){
            liveView.getHolder().removeCallback(surfaceCallback);
            liveView.getHolder().getSurface().release();
            liveView=null;
        }
        if (adjustMfView!=null){
            CameraSettingController.getInstance().removeListener(adjustMfView);
        }
    }

    /**
     * Sets the image aspect.
     *
     * @param ratio the new image aspect
     */
    public void setImageAspect(ImageAspectValue ratio) {
        // Null guard because onParamChanged item 108 can arrive before the views have been
        // inflated.
        if (focusView != null) {
            focusView.setAspectRatio(ratio);
        }
    }

    /**
     * Handle back pressed.
     *
     * @return true, if successful
     */
    @Override
    public boolean handleBackPressed() {
        // During a Time exposure Back opens the stop dialog instead of leaving; during continuous
        // shooting Back is swallowed; otherwise false lets the host handle it.
        if (timeActive && activity != null) {//长时间曝光时
            ((LiveViewActivity)activity).showExposureStopDialog();
            return true;
        }
        if (continuousShooting){
            return true;
        }
        return false;
    }

    @Override
    public void refreshSelection() {
    }

    /**
     * Spinner over the thumbnail: shown and rotating while a thumbnail loads, hidden and stopped
     * otherwise.
     */
    private void setThumbnailLoading(boolean isLoading) {
        if (isLoading) {
            thumbnailLoading.setVisibility(View.VISIBLE);//显示缩略图旋转等待框
            if (rotateAnimation != null) {
                thumbnailLoading.startAnimation(rotateAnimation);//播放等待框旋转动画
            }
        } else {
            thumbnailLoading.setVisibility(View.GONE);//隐藏缩略图旋转等待框
            thumbnailLoading.clearAnimation();//清除缩略图旋转等待框动画
        }
    }

    private void showExposureModeDialog() {
        if (exposureModeDialog == null) {
            exposureModeDialog = ExposureModeSettingDialog.newInstance();
            exposureModeDialog.setListener(this);
        }
        exposureModeDialog.showIn(getFragmentManager());
    }

    private void showDriveModeDialog() {
        if (driveModeDialog == null) {
            driveModeDialog = DriveModeSettingDialog.newInstance();
            driveModeDialog.setOnModeSelectedListener(this);
        }
        driveModeDialog.show(getFragmentManager());
    }

    /**
     * Before any click is handled, the current exposure mode's enable rules are applied again with
     * selectModel false, so the selected parameter only changes if it is no longer enabled.
     */
    @Override
    public void onClick(View v) {

        applyExposureMode(CameraSettingParams.exposureMode, false);

        switch (v.getId()) {
            case R.id.liveview_close:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.liveview_exposure_mode:
                showExposureModeDialog();
                break;
            case R.id.drive_mode_setting:
                showDriveModeDialog();
                break;
            case R.id.latest_thumbnail_entry:
                StatisticHelper.trackCountEvent("category_album", "LiveviewPlaybackImage");
                Intent intent = new Intent(activity, PhotoPreviewActivity.class);
                intent.putExtra("photo_preview_data_from", "LiveView");
                // Request code 11 is matched in onActivityResult, which restarts remote control
                // when the preview screen returns.
                startActivityForResult(intent, 11);
                break;
            case R.id.shooting_params_fnumber:
                selectParam(111);
                break;
            case R.id.shooting_params_shutter_speed:
                selectParam(112);
                break;
            case R.id.shooting_params_ev:
                selectParam(113);
                break;
            case R.id.shooting_params_iso:
                selectParam(114);
                break;
            case R.id.shooting_params_wb:
                selectParam(115);
                break;
            case R.id.wb_auto_rb:
                setWhiteBalance(CameraSettingParams.WBValue.Auto);
                break;
            case R.id.wb_sunny_rb:
                setWhiteBalance(CameraSettingParams.WBValue.Sunny);
                break;
            case R.id.wb_shadow_rb:
                setWhiteBalance(CameraSettingParams.WBValue.Shadow);
                break;
            case R.id.wb_cloudy_rb:
                setWhiteBalance(CameraSettingParams.WBValue.Cloudy);
                break;
            case R.id.wb_incandescent_rb:
                setWhiteBalance(CameraSettingParams.WBValue.Incandescent);
                break;
            // Swaps the preset radios for the K picker and fills its list once. If the current
            // white balance is one of the five presets, it jumps to K2000 and sends that;
            // otherwise the stored K value is only shown.
            case R.id.wb_k_rb:
                wbSelectorView.setVisibility(View.GONE);
                pickKWbLayout.setVisibility(View.VISIBLE);

                if(pickKWbView.getRangeDataList()==null||pickKWbView.getRangeDataList().isEmpty()){
                    pickKWbView.setRangeDataList(CameraSettingController.getInstance().getWBValues());
                }
                CameraSettingParams.whiteBalance = CameraSettingParams.WBValue.getWBValueFromString(CameraSettingParams.whiteBalanceText);
                if (CameraSettingParams.whiteBalance == WBValue.Auto
                        || CameraSettingParams.whiteBalance == WBValue.Cloudy
                        || CameraSettingParams.whiteBalance == WBValue.Shadow
                        || CameraSettingParams.whiteBalance == WBValue.Sunny
                        || CameraSettingParams.whiteBalance == WBValue.Incandescent){
                    CameraSettingParams.whiteBalance = WBValue.K2000;
                    setWhiteBalance(CameraSettingParams.whiteBalance);
                }else{
                    updateWbButtons(CameraSettingParams.whiteBalance);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Marks the fragment busy and stores the whole-second shutter time, then either shoots at once
     * in MF mode or asks the camera to focus. Auto focus is sent with coordinates 0,0; otherwise
     * the stored focusDistanceIndex and exposureCompensationIndex are reused as the point.
     * Shooting continues when onParamChanged handles item 116.
     */
    private void startShooting() {
        shootingBusy=true;

        parseShutterTime();

        if (CameraSettingParams.focusMode == FocusModeValue.MF) {
            doShooting2();
        } else {
            if (CameraSettingParams.doFocus == DoFocusValue.Auto) {
                CameraSettingController.getInstance().doFocus(CameraSettingParams.doFocus, 0, 0);
            } else {
                CameraSettingController.getInstance().doFocus(CameraSettingParams.doFocus,
                        CameraSettingParams.focusDistanceIndex, CameraSettingParams.exposureCompensationIndex);
            }
        }
    }

    /**
     * Clears shootStopped so the countdown can run, stops auto focus and empties the album
     * manager's file list. Continuous mode signals 120 to the activity at once; other modes signal
     * 117 now or at the end of the countdown.
     */
    private void doShooting2() {
        Logger.debug("LiveViewFragment", "doShooting()doShooting()doShooting()doShooting()");

        shootStopped = false;
        timerSeconds = CameraSettingParams.driveMode.getTimer();
        if (callback != null&&CameraSettingParams.driveMode == DriveModeValue.Continuous) {
            callback.onItemEvent(R.string.liveview_camera_shooting, 120);
        }
        prepareShoot();
        CameraAlbumManager.getInstance().getFiles().clear();
        if (timerSeconds > 0) {
            countdownRemaining = timerSeconds;
            startCountdownAnimation();
        } else {
            if (callback != null&&CameraSettingParams.driveMode != DriveModeValue.Continuous) {
                // The message depends on the parsed shutter time: with a 2" shutter,
                // lastUpdateTime is 2 and liveview_camera_shooting is shown; with under one second
                // it stays 0 and liveview_camera_operating is shown.
                callback.onItemEvent(CameraSettingParams.lastUpdateTime<1 ? R.string.liveview_camera_operating : R.string.liveview_camera_shooting,
                        117);
            }
        }

    }

    private void prepareShoot() {
        CameraSettingController.getInstance().stopAutoFocus();
    }

    /**
     * 更新驱动模式（连拍，定时，单拍等设置）
     *
     * @param mode
     */
    @Override
    public void onModeSelected(DriveModeValue mode) {
        // A null drive mode is ignored; otherwise the mode is sent and event 110 is passed to the
        // activity, and the icon is updated when item 110 comes back.
        if (mode != null) {
            CameraSettingController.getInstance().setDriveMode(mode);

            if (callback != null) {
                callback.onItemEvent(R.string.liveview_camera_operating, 110);
            }
        }
    }

    /**
     * 更新曝光模式（P A S M等设置）
     *
     * @param mode
     */
    @Override
    public void onModeSelected(ExposureMode mode) {
        // Sends the new exposure mode; the icon and parameter enable state change only when item
        // 101 comes back through onParamChanged.
        CameraSettingController.getInstance().setExposureMode(mode);
        if (callback != null) {
            callback.onItemEvent(R.string.liveview_camera_operating, 101);
        }
    }

    /**
     * Focus point.
     *
     * @param x the x
     * @param y the y
     */
    @Override
    public void onFocusPoint(int x, int y) {
        // A versionText of "2" or "3" blocks tap-to-focus and only shows the matching lens-state
        // toast. With timerIndex at 0 the tap shows sdcard_full_warn and stops.
        if (TextUtils.equals("2", CameraSettingParams.versionText) || TextUtils.equals("3", CameraSettingParams.versionText)) {
            if (CameraSettingParams.versionText != null) {
                showLensStateWarning();
            }
        } else {
            if (CameraSettingParams.timerIndex == 0) {
                ToastUtil.showShort(activity.getString(R.string.sdcard_full_warn));
                return;
            }

            // Taps are ignored while a shot is in progress. When CameraSettingParams.shooting is
            // set, the tap also counts as a shutter press: the fragment goes busy and locks the
            // pager, and item 116 then calls doShooting2.
            if (!shootingBusy) {
                Logger.debug("LiveViewFragment", "FocusView Touched,Converted Coordinate is X: " + x + " ,Y: " + y);

                if (CameraSettingParams.shooting) {
                    shootingBusy = true;
                    if (activity != null) {
                        ((LiveViewActivity) activity).setPagerLocked(true);
                    }
                }
                CameraSettingParams.doFocus = DoFocusValue.Manual;
                CameraSettingController.getInstance().doFocus(CameraSettingParams.doFocus, x, y);
            }
        }
    }

    /**
     * 刷新当前界面参数，同步拍摄参数界面显示
     */
    private synchronized void refreshShootingParams() {
        // Order matters: applyExposureMode reads settingsDirty before it is cleared, and
        // updateParamDisplay reads manualUpdate before it is cleared, so each flag forces a picker
        // update on one refresh only. While F is selected, its value is parsed from fNumberText
        // rather than read from fNumber.
        setExposureModeIcon(CameraSettingParams.exposureMode);
        statusView.setMeteringMode(CameraSettingParams.meteringMode);
        statusView.setFocusMode(CameraSettingParams.focusMode);
        statusView.setImageQuality(CameraSettingParams.imageQuality);
        statusView.setISOValue(CameraSettingParams.statusIsoValue);
        if (CommonUtil.isFirmwareAtLeast2_2()) {
            statusView.setLeftPhotoCount(CameraSettingParams.timerIndex);
        }
        statusView.setBatteryLevel(CameraSettingParams.batteryLevel);
        setDriveModeIcon(CameraSettingParams.driveMode);
        applyExposureMode(CameraSettingParams.exposureMode, settingsDirty);//更新可点击的拍摄参数侧滑菜单列表
        settingsDirty = false;
        updateValueText(CameraSettingParams.fNumberText);
        updateParamDisplay(CameraSettingParams.exposureModeCode == 111
                        ? FNValue.getFNValueFromString(CameraSettingParams.fNumberText) : CameraSettingParams.fNumber,
                CameraSettingParams.shutterSpeed, CameraSettingParams.evCompensation, CameraSettingParams.iso,
                CameraSettingParams.whiteBalance, manualUpdate);
        manualUpdate = false;
        // The Bulb/Time drive-mode lock is re-checked only when needsShutterRefresh is set (first
        // refresh, item 101, failed item 112), not on every refresh.
        if (needsShutterRefresh) {
            onShutterSpeedChanged(CameraSettingParams.shutterSpeed);
            needsShutterRefresh = false;
        }
        setImageAspect(CameraSettingParams.imageAspect);
        // The manual-focus adjuster is shown only for MF mode when focusSupport is "2".
        updateFocusControls(CameraSettingParams.focusMode == FocusModeValue.MF
                && TextUtils.equals(CameraSettingParams.focusSupport, "2"));
    }

    /**
     * When another parameter is selected, the F value is shown as text; when F is selected and
     * CameraSettingParams.enabled is set, the picker's F list is reloaded instead.
     */
    private void updateValueText(String paramValueString) {
        if (CameraSettingParams.exposureModeCode != 111) {//未选中F参数时，F参数以文字显示
            fnumberValue.setText(paramValueString);
        } else {//选中F参数时，更新ScalePickView的数据
            if (CameraSettingParams.enabled) {
                scalePickView.setRangeDataList(CameraSettingController.getInstance().getFNumberValues());
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only below firmware 2.2, and only when timerIndex is non-zero, does becoming visible ask
        // the camera for the remaining photo count.
        if (!CommonUtil.isFirmwareAtLeast2_2()){
            if (isVisibleToUser&&CameraSettingParams.timerIndex!=0){
                CameraSettingController.getInstance().refreshSurplusPhotoCount();
            }
        }
    }

    /**
     * 更新参数显示
     */
    @Override
    public void onParamChanged(int item, int valueIndex) {
        // Every item except 102 is reported to the activity before it is handled here.
        if (callback != null&&item!=102) {
            callback.onResult(item);
        }
        switch (item) {
            case 101://更新手动模式显示层
                // valueIndex must be a valid ExposureMode ordinal, or the array lookup throws.
                ExposureMode exposureMode = ExposureMode.values()[valueIndex];

                setExposureModeIcon(exposureMode);

                applyExposureMode(CameraSettingParams.exposureMode, true);

                // These two flags make the next refresh move the picker to the camera's values and
                // re-check the Bulb/Time lock for the new mode.
                manualUpdate = true;

                needsShutterRefresh = true;
                // Switching to Auto resets focus to Auto and puts the focus view in state 201.
                if (exposureMode == ExposureMode.Auto) {//自动模式还原默认为自动对焦
                    CameraSettingParams.doFocus = DoFocusValue.Auto;
                    if (focusView != null) {
                        focusView.setFocusState(201);
                    }
                }
                break;
            case 102:
                // A pending flag turns the next refresh into a forced picker update, then is
                // consumed.
                if (CameraSettingParams.pending) {
                    manualUpdate = true;
                    CameraSettingParams.pending = false;
                }
                refreshShootingParams();
                break;
            case 103:
                // Item 103 marks settings dirty; on firmware below 2.2 it also polls the remaining
                // photo count, and on the first visit it loads the latest thumbnail.
                settingsDirty = true;
                if (!CommonUtil.isFirmwareAtLeast2_2()) {
                    CameraSettingController.getInstance().refreshSurplusPhotoCount();
                }
                if (initLoad) {
                    initLoad = false;
                    loadLatestThumbnail();//加载最后一张照片缩略图
                }
                break;
            case 104:
                // A zero timerIndex makes the shutter and focus taps show sdcard_full_warn until a
                // new value arrives.
                CameraSettingParams.timerIndex = 0;
                break;
            case 105:
                statusView.setMeteringMode(CameraSettingParams.meteringMode);
                break;
            case 106:
                statusView.setFocusMode(CameraSettingParams.focusMode);
                break;
            case 107:
                statusView.setImageQuality(CameraSettingParams.imageQuality);
                break;
            case 108:
                setImageAspect(CameraSettingParams.imageAspect);
                break;
            case 110:
                setDriveModeIcon(CameraSettingParams.driveMode);//设置拍摄模式选择（连拍、定时、单拍等）图标
                break;
            case 112:
                //更新快门记录
                CameraSettingParams.lastShutterSpeed = CameraSettingParams.shutterSpeed;
                // The drive-mode button is re-enabled only when the confirmed shutter speed is
                // neither Bulb nor Time.
                if (CameraSettingParams.lastShutterSpeed != ShutterSpeedValue.Bulb
                        &&CameraSettingParams.lastShutterSpeed != ShutterSpeedValue.Time) {
                    driveModeView.setEnabled(true);
                }
                break;

            case 115:
                CameraSettingParams.whiteBalance = CameraSettingParams.WBValue.getWBValueFromString(CameraSettingParams.whiteBalanceText);
                break;
            case 116:
                // After an Auto focus result the camera's point is drawn and the shot always
                // proceeds. After a manual focus it proceeds only for a tap-to-shoot while visible
                // or a shutter press already in progress; otherwise the pager is unlocked.
                if (valueIndex == DoFocusValue.Auto.ordinal()) {
                    focusView.setCameraFocusPoint(CameraSettingParams.focusDistanceIndex, CameraSettingParams.exposureCompensationIndex);
                    focusView.setFocusState(203);
                    doShooting2();
                } else {
                    focusView.setFocusState(203);
                    if (CameraSettingParams.shooting&&getUserVisibleHint()||shootingBusy) {
                        doShooting2();
                    } else {
                        if (activity != null) {
                            ((LiveViewActivity) activity).setPagerLocked(false);
                        }
                    }
                }
                break;
            case 117:
                // In continuous mode the pager stays locked while shots run. If ACTION_UP already
                // set shutterReleased before this item arrived, the shot is ended immediately
                // rather than waiting for another release.
                if (CameraSettingParams.driveMode == DriveModeValue.Continuous) {
                    if (activity != null) {
                        ((LiveViewActivity) activity).setPagerLocked(true);
                    }
                    continuousShooting = true;
                    if (shutterReleased) {
                        finishShooting();
                    }
                    break;
                }
                // Bulb starts the mask and timer; a release that came first ends it at once. Time
                // clears shootingBusy so the next shutter press reaches the timeActive branch of
                // onTouch.
                if (CameraSettingParams.shutterSpeed == ShutterSpeedValue.Bulb) {
                    bulbActive = true;
                    if (shutterReleased) {
                        finishShooting();
                    }
                    showShootingStarted();
                    break;
                }
                if (CameraSettingParams.shutterSpeed == ShutterSpeedValue.Time) {
                    shootingBusy = false;
                    timeActive = true;
                    showShootingStarted();
                    break;
                }
                // A plain single or timed shot is complete: busy is cleared, the pager is
                // unlocked, lastUpdateTime is reset to 0 and the thumbnail is reloaded from the
                // camera.
                shootingBusy = false;
                if (activity != null) {
                    ((LiveViewActivity) activity).setPagerLocked(false);
                }
                CameraSettingParams.lastUpdateTime = 0;

                loadLatestThumbnail();//更新缩略图

                if (!CommonUtil.isFirmwareAtLeast2_2()) {
                    CameraSettingController.getInstance().refreshSurplusPhotoCount();
                }
                break;
            case 119:
                statusView.setLeftPhotoCount(CameraSettingParams.timerIndex);
                if (initLoad) {
                    initLoad = false;
                    loadLatestThumbnail();//加载最后一张照片缩略图
                }
                break;
            // Item 120 clears every shooting flag. Only continuous, Bulb or Time shots save the
            // current live-view frame as the thumbnail before the shooting UI is stopped.
            case 120:
                shootingBusy = false;
                continuousShooting=false;
                bulbActive = false;
                timeActive = false;
                shootStopped = true;

                if (CameraSettingParams.driveMode == DriveModeValue.Continuous
                        ||CameraSettingParams.shutterSpeed == ShutterSpeedValue.Bulb
                        ||(CameraSettingParams.shutterSpeed == ShutterSpeedValue.Time)
                        ) {
                    saveLiveViewImage();
                    if (!CommonUtil.isFirmwareAtLeast2_2()) {
                        CameraSettingController.getInstance().refreshSurplusPhotoCount();
                    }
                }
                showShootingStopped();
                break;
            // Item 121 ends a continuous run: the live-view frame becomes the thumbnail, the count
            // is polled on older firmware, and the pager is unlocked.
            case 121:
                shootingBusy = false;
                continuousShooting = false;

                // 保存实时影像图片
                saveLiveViewImage();
                if (!CommonUtil.isFirmwareAtLeast2_2()) {
                    CameraSettingController.getInstance().refreshSurplusPhotoCount();
                }
                if (activity != null) {
                    ((LiveViewActivity) activity).setPagerLocked(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onParamFailed(int item) {
        // Failures are reported to the activity only outside continuous mode and never for 120 or
        // 121. Nothing else happens once the Wi‑Fi link to the camera is gone.
        if (callback != null&&CameraSettingParams.driveMode != DriveModeValue.Continuous&&(item !=120&&item !=121)) {
            callback.onResult(item);
        }

        if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            return;
        }
        switch (item) {
            case 101:
                // Setting manualUpdate on these failures makes the next refresh move the picker
                // back to the value the camera still holds.
                manualUpdate = true;
                break;
            case 111:
                manualUpdate = true;
                break;
            case 112:
                // A failed shutter change keeps the last confirmed speed and re-runs the Bulb/Time
                // drive-mode check on the next refresh.
                CameraSettingParams.lastShutterSpeed = CameraSettingParams.shutterSpeed;
                manualUpdate = true;
                needsShutterRefresh = true;
                break;
            case 113:
                manualUpdate = true;
                break;
            case 114:
                manualUpdate = true;
                break;
            case 115:
                // White balance is re-read from the camera's text so the radios show the value
                // that actually applies, and a failure toast is posted.
                CameraSettingParams.whiteBalance = CameraSettingParams.WBValue.getWBValueFromString(CameraSettingParams.whiteBalanceText);
                manualUpdate = true;
                ToastUtil.postShort(activity.getString(R.string.liveview_setting_fail));
                break;
            case 116:
                // A failed focus marks the camera point in state 204 and stops the shot without
                // calling doShooting2.
                shootingBusy = false;
                focusView.setCameraFocusPoint(CameraSettingParams.focusDistanceIndex, CameraSettingParams.exposureCompensationIndex);
                focusView.setFocusState(204);
                showShootingStopped();
                break;
            case 117:
                shootingBusy = false;
                CameraSettingParams.lastUpdateTime = 0;
                showShootingStopped();
                break;
            case 120:
                // A failed start or stop is answered by calling the same controller method again,
                // with no limit on attempts.
                CameraSettingController.getInstance().startShooting();
                break;
            case 121:
                CameraSettingController.getInstance().stopShooting();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the preview screen always restarts remote control. With result code 2 the
        // thumbnail is reloaded: queried from the camera if no latest file is cached, or loaded
        // from the cached file's thumbnail.
        if (requestCode == 11) {
            CameraSettingController.getInstance().startRemoteControl();
            if (resultCode == 2) {
                latestThumbnail.setClickable(false);
                if (CameraAlbumManager.getInstance().getLatestFile() == null) {
                    loadLatestThumbnail();
                } else {
                    setThumbnailLoading(true);
                    loadThumbnail(CameraAlbumManager.getInstance().getLatestFile().thumbnail);
                }
            }
        }
    }




    /**
     * Key and value radios are unchecked in pairs so selectParam can check exactly one pair.
     */
    private void clearParamChecks() {
        fnumberKey.setChecked(false);
        shutterSpeedKey.setChecked(false);
        evKey.setChecked(false);
        isoKey.setChecked(false);
        wbKey.setChecked(false);

        fnumberValue.setChecked(false);
        shutterSpeedValue.setChecked(false);
        evValue.setChecked(false);
        isoValue.setChecked(false);
        wbValue.setChecked(false);
    }

    /**
     * 更新选中的拍摄参数列表（可点击列表项）
     *
     * @param param 111 F，112 快门，113 EV，114 ISO，115 白平衡
     */
    private void selectParam(int param) {
        // The selected code is stored first because getParamValueString and the scroll listener
        // both read exposureModeCode. Each case shows one panel (picker, preset radios or neither)
        // and checks its key and value radios.
        CameraSettingParams.exposureModeCode = param;//记录选中的列表项

        clearParamChecks();
        switch (param) {
            case 111:
                pickKWbLayout.setVisibility(View.GONE);
                wbSelectorView.setVisibility(View.GONE);
                scalePickView.setVisibility(View.VISIBLE);
                scalePickView.setRangeDataList(CameraSettingController.getInstance().getFNumberValues());
                scalePickView.setCurrentValue(getParamValueString(CameraSettingParams.exposureModeCode));

                fnumberKey.setChecked(true);
                fnumberValue.setChecked(true);
                break;
            case 112:
                pickKWbLayout.setVisibility(View.GONE);
                wbSelectorView.setVisibility(View.GONE);
                scalePickView.setVisibility(View.VISIBLE);

                List shutterSpeeds = CameraSettingController.getInstance().getShutterSpeedValues();

                // The full shutter list is shown only in M mode on firmware 2.2 or later;
                // otherwise its first two entries are dropped, so a list of 10 speeds shows 8. The
                // list needs at least two entries for subList.
                if (CameraSettingParams.exposureMode == CameraSettingParams.ExposureMode.M&&CommonUtil.isFirmwareAtLeast2_2()){
                    scalePickView.setRangeDataList(shutterSpeeds);
                }else{
                    scalePickView.setRangeDataList(shutterSpeeds.subList(2, shutterSpeeds.size()));
                }

                scalePickView.setCurrentValue(getParamValueString(CameraSettingParams.exposureModeCode));
                shutterSpeedKey.setChecked(true);
                shutterSpeedValue.setChecked(true);


                break;
            case 113:
                pickKWbLayout.setVisibility(View.GONE);
                wbSelectorView.setVisibility(View.GONE);
                scalePickView.setVisibility(View.VISIBLE);
                scalePickView.setRangeDataList(CameraSettingController.getInstance().getEVValues());
                scalePickView.setCurrentValue(getParamValueString(CameraSettingParams.exposureModeCode));

                evKey.setChecked(true);
                evValue.setChecked(true);
                break;
            case 114:
                pickKWbLayout.setVisibility(View.GONE);
                wbSelectorView.setVisibility(View.GONE);
                scalePickView.setVisibility(View.VISIBLE);
                scalePickView.setRangeDataList(CameraSettingController.getInstance().getISOValues());
                scalePickView.setCurrentValue(getParamValueString(CameraSettingParams.exposureModeCode));

                isoKey.setChecked(true);
                isoValue.setChecked(true);

                break;
            case 115:
                pickKWbLayout.setVisibility(View.GONE);
                scalePickView.setVisibility(View.GONE);
                wbSelectorView.setVisibility(View.VISIBLE);
                CameraSettingParams.whiteBalance = CameraSettingParams.WBValue.getWBValueFromString(CameraSettingParams.whiteBalanceText);
                updateWbButtons(CameraSettingParams.whiteBalance);//更新白平衡按钮组
                wbKey.setChecked(true);
                wbValue.setChecked(true);
                break;
            default:
                break;
        }

    }

    /**
     * Codes outside 111–115 fall back to the F value.
     */
    private String getParamValueString(int param) {
        switch (param) {
            case 111:
                return CameraSettingParams.fNumber.toString();
            case 112:
                return CameraSettingParams.shutterSpeed.toString();
            case 113:
                return CameraSettingParams.evCompensation.toString();
            case 114:
                return CameraSettingParams.iso.toString();
            case 115:
                return CameraSettingParams.whiteBalance.toString();
            default:
                return CameraSettingParams.fNumber.toString();
        }
    }

    //更新相机参数显示
    private void updateParamDisplay(FNValue newvFnValue, ShutterSpeedValue newvShutterSpeedValue, EVValue newvEV,
                                    ISOValue newvISO, WBValue newvWB,boolean isUserOperate) {
        // Null arguments are skipped, so callers can update a single parameter. The picker is
        // moved only for a forced update, only when it is showing that parameter, and only when
        // its value differs, which avoids moving it under the user.
        if (newvFnValue != null) {
            fnumberValue.setText(newvFnValue.toString());//更新当前手动参数显示
            if (isUserOperate&&CameraSettingParams.exposureModeCode == 111&&!TextUtils.equals(scalePickView.getCurrentValue(),newvFnValue.toString())) {
                scalePickView.setCurrentValue(newvFnValue.toString());//更新用户可点击显示选择项
            }
        }

        if (newvShutterSpeedValue != null) {
            shutterSpeedValue.setText(newvShutterSpeedValue.toString());
            if (isUserOperate&&CameraSettingParams.exposureModeCode == 112&&!TextUtils.equals(scalePickView.getCurrentValue(),newvShutterSpeedValue.toString())) {
                scalePickView.setCurrentValue(newvShutterSpeedValue.toString());
            }
        }

        if (newvEV != null) {
            evValue.setText(newvEV.toString());
            if (isUserOperate&&CameraSettingParams.exposureModeCode == 113&&!TextUtils.equals(scalePickView.getCurrentValue(),newvEV.toString())) {
                scalePickView.setCurrentValue(newvEV.toString());
            }
        }

        if (newvISO != null) {
            isoValue.setText(newvISO.toString());
            if (isUserOperate&&CameraSettingParams.exposureModeCode == 114&&!TextUtils.equals(scalePickView.getCurrentValue(),newvISO.toString())) {
                scalePickView.setCurrentValue(newvISO.toString());
            }
        }

        // White balance changes no text here; the radios are refreshed from
        // CameraSettingParams.whiteBalance when the K picker's value differs.
        if (newvWB != null) {
            if (isUserOperate&&CameraSettingParams.exposureModeCode == 115 && !TextUtils.equals(pickKWbView.getCurrentValue(), newvWB.toString())) {
                updateWbButtons(CameraSettingParams.whiteBalance);
            }
        }
    }

    /**
     * 更新拍摄参数列表中可点击列表项的显示
     *
     * @param mode
     * @param selectModel
     */
    private void applyExposureMode(ExposureMode mode, boolean selectModel) {
        // Enable rules come from exposureModeEnableMap; a null mode or a mode with no entry leaves
        // every control as it was. Example: switching to a mode where shutter is disabled while
        // 112 is selected makes isParamEnabled false, so the mode's defaultParam is selected.
        if (mode != null) {
            ExposureModeEnableBean enableBean = CameraSettingParams.exposureModeEnableMap.get(mode);
            if (enableBean != null) {
                fnumberLayout.setClickable(enableBean.fnumber);
                fnumberKey.setEnabled(enableBean.fnumber);
                fnumberValue.setEnabled(enableBean.fnumber);

                shutterSpeedLayout.setClickable(enableBean.shutterSpeed);
                shutterSpeedKey.setEnabled(enableBean.shutterSpeed);
                shutterSpeedValue.setEnabled(enableBean.shutterSpeed);

                evLayout.setClickable(enableBean.ev);
                evKey.setEnabled(enableBean.ev);
                evValue.setEnabled(enableBean.ev);

                isoLayout.setClickable(enableBean.iso);
                isoKey.setEnabled(enableBean.iso);
                isoValue.setEnabled(enableBean.iso);

                wbLayout.setClickable(enableBean.wb);
                wbKey.setEnabled(enableBean.wb);
                wbValue.setEnabled(enableBean.wb);

                if (selectModel || !isParamEnabled(enableBean)) {
                    selectParam(enableBean.defaultParam);//更新用户可点击参数列表显示
                }
            }

        }
    }

    /**
     * Unknown selection codes count as disabled, so applyExposureMode then falls back to the
     * mode's default parameter.
     */
    private boolean isParamEnabled(ExposureModeEnableBean enableBean) {
        if (enableBean == null) {
            return false;
        }
        boolean arg = false;
        switch (CameraSettingParams.exposureModeCode) {
            case 111:
                arg = enableBean.fnumber;
                break;
            case 112:
                arg = enableBean.shutterSpeed;
                break;
            case 113:
                arg = enableBean.ev;
                break;
            case 114:
                arg = enableBean.iso;
                break;
            case 115:
                arg = enableBean.wb;
                break;
        }
        return arg;
    }

    private void setExposureModeIcon(ExposureMode mode) {
        // The mode must be non-null because the switch dereferences it; modes outside these five
        // keep the old icon.
        switch (mode) {
            case Auto:
                exposureModeView.setImageResource(R.drawable.camera_shooting_mode_full_auto_preview_selector);
                break;
            case P:
                exposureModeView.setImageResource(R.drawable.camera_shooting_mode_program_auto_preview_selector);

                break;
            case A:
                exposureModeView.setImageResource(R.drawable.camera_shooting_mode_aperture_priority_preview_selector);

                break;
            case S:
                exposureModeView.setImageResource(R.drawable.camera_shooting_mode_shutter_priority_preview_selector);

                break;
            case M:
                exposureModeView.setImageResource(R.drawable.camera_shooting_mode_manual_preview_selector);
                break;
        }
    }

    /**
     * The radios change at once, before the camera confirms; a failed item 115 re-reads the value
     * and refreshes them.
     */
    private void setWhiteBalance(WBValue newv) {
        CameraSettingController.getInstance().setWhiteBalance(newv);
        updateWbButtons(newv);//更新白平衡按钮组
    }

    private void updateWbButtons(WBValue value) {
        // Anything other than the five presets is treated as a K value. Callers in this class set
        // CameraSettingParams.whiteBalance before reaching that branch, and the K picker is
        // positioned from that field.
        if (value == WBValue.Auto) {
            wbAutoRadio.setChecked(true);
            wbValue.setButtonDrawable(R.drawable.wb_auto_selector);

        } else if (value == WBValue.Sunny) {
            wbSunnyRadio.setChecked(true);
            wbValue.setButtonDrawable(R.drawable.wb_sunny_selector);
        } else if (value == WBValue.Shadow) {
            wbShadowRadio.setChecked(true);
            wbValue.setButtonDrawable(R.drawable.wb_shadow_selector);
        } else if (value == WBValue.Cloudy) {
            wbCloudyRadio.setChecked(true);
            wbValue.setButtonDrawable(R.drawable.wb_cloudy_selector);
        } else if (value == WBValue.Incandescent) {
            wbIncandescentRadio.setChecked(true);
            wbValue.setButtonDrawable(R.drawable.wb_incandescent_selector);
        } else {//K值白平衡
            wbKRadio.setChecked(true);
            wbValue.setButtonDrawable(R.drawable.wb_k_selector);
            if (pickKWbView.getRangeDataList()==null||pickKWbView.getRangeDataList().isEmpty()){
                pickKWbView.setRangeDataList(CameraSettingController.getInstance().getWBValues());
            }
            pickKWbView.setCurrentValue(CameraSettingParams.whiteBalance.toString());
        }
    }

    private void setDriveModeIcon(DriveModeValue mode) {
        // A null mode is ignored, and drive modes not listed keep the current icon.
        if (mode != null) {
            switch (mode) {
                case Single:
                    driveModeView.setImageResource(R.drawable.drive_mode_preview_single_selector);
                    break;
                case Continuous:
                    driveModeView.setImageResource(R.drawable.drive_mode_preview_continuous_selector);
                    break;
                case Delay2:
                    driveModeView.setImageResource(R.drawable.drive_mode_preview_2seconds_selector);
                    break;
                case Delay10:
                    driveModeView.setImageResource(R.drawable.drive_mode_preview_10seconds_selector);
                    break;
            }
        }

    }

    /**
     * Each call animates one second of the countdown: 1000 ms, decelerating from shootCountStart
     * to shootCountEnd, with the remaining number set when the animation starts. The end listener
     * chains the next second. Example with a 2-second timer: "2" shown, end→1, restart shows "1",
     * end→0, then event 117 is sent.
     */
    private void startCountdownAnimation() {

        countdownAnimator = ValueAnimator.ofObject(new ShootCountEvaluator(), shootCountStart, shootCountEnd)
                .setDuration(1000);
        countdownAnimator.setInterpolator(new DecelerateInterpolator());

        countdownAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ShootCountBean shootCount = (ShootCountBean) animation.getAnimatedValue();
                timerCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, shootCount.textSize);
                timerCountView.setAlpha(shootCount.textAlpha);
            }
        });

        countdownAnimator.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                timerCountView.setVisibility(View.VISIBLE);
                timerCountView.setText(String.valueOf(countdownRemaining));
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                countdownRemaining--;

                // At zero, and only if nothing stopped the shot, the cancel dialog is dismissed
                // and the activity gets event 117, as doShooting2 does when there is no timer.
                if (countdownRemaining == 0&&!shootStopped) {//倒计时已结束
                    if (activity != null) {
                        ((LiveViewActivity) activity).dismissCancelShootingDialog();
                    }
                    timerCountView.setVisibility(View.GONE);
                    timerCountView.clearAnimation();

                    if (callback != null&&CameraSettingParams.driveMode != DriveModeValue.Continuous) {
                        callback.onItemEvent(CameraSettingParams.lastUpdateTime >= 1 ? R.string.liveview_camera_shooting
                                        : R.string.liveview_camera_operating,
                                117);
                    }
                } else {//倒计时尚未结束，继续播放
                    // The chain continues only while shootStopped is false; item 120 or onDestroy
                    // setting it ends the countdown after the current second.
                    if (!shootStopped){
                        startCountdownAnimation();
                    }
                }
                // When stopped mid-countdown, the remaining count and every shooting flag are
                // reset and the pager is unlocked, so the next press starts fresh.
                if (shootStopped&&countdownAnimator!=null){
                    countdownRemaining=0;
                    timerCountView.setVisibility(View.GONE);
                    timerCountView.clearAnimation();
                    shootingBusy = false;
                    shootStopped = true;
                    continuousShooting = false;
                    bulbActive = false;
                    timeActive = false;
                    if (activity != null) {
                        ((LiveViewActivity) activity).setPagerLocked(false);
                    }
                    CameraSettingParams.lastUpdateTime = 0;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });

        countdownAnimator.setTarget(timerCountView);
        countdownAnimator.start();
    }

    /**
     * The thumbnail is not clickable until an image is actually set; with no file on the camera,
     * the spinner stops and the image is cleared.
     */
    private void loadLatestThumbnail() {
        setThumbnailLoading(true);//显示缩略图旋转等待框
        latestThumbnail.setClickable(false);

        CameraAlbumManager.getInstance().queryLatestFile(new CameraAlbumManager.FileCallback() {
            @Override
            public void onFileReady(AlbumFile f) {
                loadThumbnail(f.thumbnail);
            }

            @Override
            public void onNoFile() {
                setThumbnailLoading(false);//停止进度转圈
                latestThumbnail.setClickable(false);
                latestThumbnail.setImageURI("");
            }
        });
    }

    /**
     * Reusing the old controller lets Fresco swap images in the same view. Only a final image with
     * non-null info makes the thumbnail clickable; a failure just stops the spinner, leaving the
     * clickable state set by the caller, which is false for every caller in this class.
     */
    private void loadThumbnail(String thumbnailUrl) {
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true)
                .setImageRequest(ImageRequest.fromUri(thumbnailUrl))
                .setOldController(latestThumbnail.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                        super.onFinalImageSet(id, imageInfo, anim);
                        setThumbnailLoading(false);//停止进度转圈
                        if (imageInfo==null){
                            latestThumbnail.setClickable(false);
                        }else{
                            latestThumbnail.setClickable(true);
                        }
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        setThumbnailLoading(false);//停止进度转圈
                    }
                }).build();


        latestThumbnail.setController(controller);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false from ACTION_DOWN means this listener gets no ACTION_UP for that gesture,
        // so plain shots and rejected presses are handled entirely here with a delayed unpress.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                shootingButton.setPressed(true);
                if (CameraSettingParams.timerIndex == 0) {
                    ToastUtil.showShort(activity.getString(R.string.sdcard_full_warn));
                    resetPressedDelayed();
                    return false;
                }
                pressTime = System.currentTimeMillis();
                // A press while busy is ignored; during a Time exposure true is returned so the
                // coming ACTION_UP can end it.
                if (shootingBusy) {
                    return false;
                } else if (timeActive){//长曝拍摄中，等待拍摄结束抬起
                    return true;
                } else {
                    if (TextUtils.equals("2", CameraSettingParams.versionText) || TextUtils.equals("3", CameraSettingParams.versionText)) {
                        if (CameraSettingParams.versionText != null) {
                            showLensStateWarning();
                        }
                        resetPressedDelayed();
                        return false;
                    } else {
                        startShooting();
                        // Continuous, Bulb and Time keep the gesture and lock the pager. A first
                        // Time press returns false because timeActive is still false here, so the
                        // exposure keeps running until a second press.
                        if (CameraSettingParams.driveMode != DriveModeValue.Continuous && CameraSettingParams.shutterSpeed != ShutterSpeedValue.Bulb
                                && CameraSettingParams.shutterSpeed != ShutterSpeedValue.Time) {
                            resetPressedDelayed();
                            return false;
                        } else {
                            if (activity != null) {
                                ((LiveViewActivity) activity).setPagerLocked(true);
                            }
                            shutterReleased = false;
                            if (CameraSettingParams.shutterSpeed == ShutterSpeedValue.Time&&!timeActive){
                                resetPressedDelayed();
                                return false;
                            }else{
                                return true;
                            }
                        }
                    }

                }
            // With a Time shutter, releasing more than 1000 ms after the press is consumed without
            // ending the shot; for example a 1500 ms hold keeps the exposure open, while a short
            // tap ends it.
            case MotionEvent.ACTION_UP:
                shootingButton.setPressed(false);

                if (CameraSettingParams.shutterSpeed == ShutterSpeedValue.Time&&System.currentTimeMillis() - pressTime > 1000){
                    return true;
                }

                if (CameraSettingParams.driveMode != DriveModeValue.Continuous
                        && CameraSettingParams.shutterSpeed != ShutterSpeedValue.Bulb
                        && CameraSettingParams.shutterSpeed != ShutterSpeedValue.Time) {
                    return true;
                }

                // shutterReleased is set even if item 117 has not arrived yet, so its handler can
                // end the shot as soon as it starts.
                shutterReleased = true;
                if (bulbActive||timeActive||continuousShooting){
                    finishShooting();
                }
                break;
        }
        return true;
    }

    /**
     * Keeps the pressed state visible for 300 ms when the gesture is not tracked to ACTION_UP.
     */
    private void resetPressedDelayed() {
        shootingButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                shootingButton.setPressed(false);
            }
        }, 300);
    }

    /**
     * Bulb and Time force Single drive mode, lock the drive-mode button and clear
     * CameraSettingParams.shooting; any other speed re-enables the button.
     */
    private void onShutterSpeedChanged(ShutterSpeedValue newSpeed) {

        CameraSettingParams.lastShutterSpeed = newSpeed;
        if (newSpeed == ShutterSpeedValue.Bulb||newSpeed == ShutterSpeedValue.Time) {//自动取消（关闭）连拍
            CameraSettingParams.driveMode = DriveModeValue.Single;
            setDriveModeIcon(CameraSettingParams.driveMode);//设置拍摄模式选择（连拍、定时、单拍等）图标
            driveModeView.setEnabled(false);
            CameraSettingParams.shooting = false;
        } else {
            driveModeView.setEnabled(true);
        }
    }

    /**
     * The base is set to now so the chronometer counts from 00:00, which the 30:00 check in the
     * tick listener depends on. Time mode also swaps the shutter icon.
     */
    private void showShootingStarted() {
        liveViewMask.setVisibility(View.VISIBLE);
        if (shutterTimer != null) {
            shutterTimer.setBase(SystemClock.elapsedRealtime());
            shutterTimer.start();
        }
        if(CameraSettingParams.shutterSpeed == ShutterSpeedValue.Time){
            shootingButton.setImageResource(R.drawable.camera_time_shoot_shutter_selector);
        }
    }

    /**
     * Restores the normal shutter icon, hides the mask and unlocks the pager; any of items 116,
     * 117 and 120 can call it.
     */
    private void showShootingStopped() {
        liveViewMask.setVisibility(View.GONE);
        if (shutterTimer != null) {
            shutterTimer.stop();
        }
        shootingButton.setImageResource(R.drawable.camera_shoot_shutter_selector);
        if (activity != null) {
            ((LiveViewActivity) activity).setPagerLocked(false);
        }
    }

    /**
     * Continuous shots with a shutter of one second or longer are stopped with stopShooting (event
     * 121). Everything else, including Bulb, Time and fast continuous, uses startShooting (event
     * 120). Example: continuous at 2" gives lastUpdateTime 2, so 121.
     */
    private void finishShooting() {
        if (CameraSettingParams.lastUpdateTime >= 1&&CameraSettingParams.shutterSpeed != ShutterSpeedValue.Bulb&&CameraSettingParams.shutterSpeed != ShutterSpeedValue.Time) {
            if (callback != null) {
                callback.onItemEvent(R.string.liveview_camera_operating, 121);
            }
            CameraSettingController.getInstance().stopShooting();
        } else {
            if (callback != null) {
                callback.onItemEvent(R.string.liveview_camera_operating, 120);
            }
            CameraSettingController.getInstance().startShooting();
        }
    }

    /**
     * Only speeds whose text contains a double quote are parsed; the quote is stripped and the
     * value truncated, so 30" gives 30 and 0.8" gives 0. Other speeds leave lastUpdateTime at its
     * previous value, which several paths reset to 0.
     */
    private void parseShutterTime() {
        if (CameraSettingParams.shutterSpeed.toString().contains("\"")) {
            CameraSettingParams.lastUpdateTime = (long) Float.parseFloat(CameraSettingParams.shutterSpeed.toString()
                    .replace("\"", ""));
        }
    }

    /**
     * versionText must be non-null because switching on a null String throws; both callers check
     * that first.
     */
    private void showLensStateWarning() {
        switch (CameraSettingParams.versionText) {
            case "0":
                ToastUtil.showShort(R.string.lens_state_detach);
                break;
            case "2":
                ToastUtil.showShort(R.string.lens_state_locked);
                break;
            case "3":
                ToastUtil.showShort(R.string.lens_state_error);
                break;
            default:
                break;
        }
    }

    /**
     * Zeroing timerIndex makes later shutter and focus taps show sdcard_full_warn until a new
     * value arrives.
     */
    private void resetShootingState() {
        CameraSettingParams.timerIndex = 0;
        CameraSettingParams.shooting = false;
    }

    /**
     * In MF mode the adjuster replaces tap focus. Otherwise tap focus is disabled when versionText
     * is "0" or "3".
     */
    private void updateFocusControls(boolean isManualMode) {
        adjustMfView.setVisibility(isManualMode ? View.VISIBLE : View.GONE);
        if (isManualMode) {
            focusView.setFocusEnable(!isManualMode);
        } else {
            focusView.setFocusEnable(TextUtils.equals(CameraSettingParams.versionText, "0") || TextUtils.equals(CameraSettingParams.versionText, "3") ? false : true);
        }
    }

    /**
     * The frame is captured on the calling thread, then written as a quality-100 JPEG to
     * last_take.jpg in the external cache on a background thread. Each save reuses that same file
     * name.
     */
    private void saveLiveViewImage() {
        CameraAlbumManager.getInstance().clearLatestFile();
        final String fileName = activity.getExternalCacheDir() + File.separator + "last_take.jpg";//保存到缓存目录

        final Bitmap bitmap = liveView.getBitmap();//截取当前实时影像画面

        // With no frame available, nothing is saved and the thumbnail is made non-clickable.
        if (bitmap == null) {
            latestThumbnail.setClickable(false);
            return;
        }

        new AsyncTask<String, Void, File>() {

            @Override
            protected File doInBackground(String... params) {
                return saveBitmap(params);
            }

            @Override
            protected void onPostExecute(File result) {
                showSavedImage(result);
            }

            protected File saveBitmap(String... params) {
                File file = new File(params[0]);
                BufferedOutputStream outStream = null;

                try {
                    outStream = new BufferedOutputStream(new FileOutputStream(file));
                    bitmap.compress(CompressFormat.JPEG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning null tells showSavedImage that the write failed, so the thumbnail
                    // is made non-clickable.
                    file = null;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return file;
            }

            protected void showSavedImage(File file) {
                super.onPostExecute(file);
                if (file != null) {
                    // The file name never changes, so its cached entry is evicted before
                    // setImageURI; otherwise the pipeline could show the previous capture for the
                    // same URI.
                    Fresco.getImagePipeline().evictFromCache(Uri.fromFile(file));
                    latestThumbnail.setImageURI("file://" + file.getAbsolutePath());
                    latestThumbnail.setClickable(true);
                } else {
                    latestThumbnail.setClickable(false);
                }
            }

        }.execute(fileName);
    }

}
