/*
 * Shows a splash screen, optionally replaced by a randomly chosen ad image, then routes to the
 * intro or main screen. startSplash starts a background load that picks an ad into splashInfo. It
 * also posts message 102 at one second and message 101 at 1.5 seconds. 102 either shows the ad
 * with a 3-second countdown and skip button, cancelling 101, or sends 101 at once. 101 moves on
 * unless back was pressed. The ad click, skip button and timer end all converge on
 * startNextActivity. onDestroy cancels the task, timer and queued messages.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pd.util.FileUtil;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SplashActivity extends BaseActivity {
    /**
     * Filled on the loader's background thread and read by message 102. It holds "imagePath" and
     * "adsUrl" when an ad was picked, or is an empty map when none matched.
     */
    private Map<String, String> splashInfo;

    private boolean showIntro;
    private TextView timerText;
    private Button skipButton;
    private SimpleDraweeView splashImageView;
    private ImageView defaultSplashView;
    /**
     * Set when the ad is tapped, so the still-running countdown's onFinish does not launch the
     * next screen a second time.
     */
    private boolean adClicked = false;
    private boolean backPressed = false;

    /**
     * Created on the thread that builds the activity, the UI thread, so its messages run where
     * views may be touched. Message 102 means show the ad or give up; 101 means leave the splash.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    // Falls back to leaving at once when no ad was chosen, its path is empty, or
                    // the image file is not on disk.
                    if (splashInfo != null
                            && !TextUtils.isEmpty(splashInfo.get("imagePath"))
                            && FileUtils.isFile(splashInfo.get("imagePath"))) {
                        // Drops the pending 1.5-second exit so the ad gets its full countdown
                        // instead.
                        handler.removeMessages(101);
                        splashImageView.setImageURI(Uri.parse("file://" + splashInfo.get("imagePath")));
                        splashImageView.setVisibility(View.VISIBLE);
                        defaultSplashView.setVisibility(View.GONE);
                        showTimer();
                        showSkipButton();

                        if (!TextUtils.isEmpty(splashInfo.get("adsUrl"))) {
                            splashImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    StatisticHelper.trackCountEvent("category_splash", "ClickAdvertisement");
                                    adClicked = true;
                                    // Launches the next screen first, then opens the ad link over
                                    // it with ACTION_VIEW. A device with no handler for the link
                                    // only prints the exception.
                                    startNextActivity();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(splashInfo.get("adsUrl"))));
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        StatisticHelper.trackCountEvent("category_splash", "EntryAdvertisement");
                    } else {
                        handler.removeMessages(101);
                        // Removes any queued 101 before sending one, so leaving happens once
                        // rather than again at 1.5 seconds.
                        handler.sendEmptyMessage(101);
                    }
                    break;
                case 101:
                    // After back is pressed the app is leaving, so no next screen is launched.
                    if (!backPressed) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        startNextActivity();
                    }
                    break;
            }
        }

        private void showSkipButton() {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(101);
                    countDownTimer.cancel();
                    StatisticHelper.trackCountEvent("category_splash", "SkipAdvertisement");
                    startNextActivity();
                }
            });
        }

        private void showTimer() {
            timerText.setVisibility(View.VISIBLE);
            timerText.setText("3" + getString(R.string.photo_shutter_speed_units));
            countDownTimer.start();
        }
    };

    private CountDownTimer countDownTimer = new CountDownTimer(3000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks arrive every 200 ms, and the label changes only on the tick that falls within
            // 200 ms after a whole second. For example, 2005 ms left gives 5 < 200 and shows 2;
            // 2205 ms left gives 205 and is skipped.
            if (millisUntilFinished % 1000 < 200) {
                timerText.setText(millisUntilFinished / 1000 + getString(R.string.photo_shutter_speed_units));
            }
        }

        @Override
        public void onFinish() {
            if (!adClicked)
                handler.sendEmptyMessage(101);
        }
    };

    /**
     * An AsyncTask instance can be executed only once, so startSplash must not run twice on the
     * same activity.
     */
    private AsyncTask<String, Integer, String> loadTask = new AsyncTask<String, Integer, String>() {

        @Override
        protected void onPreExecute() {
            Logger.debug("SplashActivity", "get splash data from db...");
        }

        @Override
        protected String doInBackground(String... params) {
            List<Map<String, String>> splashList = CameraDataCache.getActiveSplashes();
            splashInfo = pickSplash(splashList);
            return null;
        }
    };

    /**
     * Each entry carries a numeric "start".."end" range, and the last entry's "end" is taken as
     * the overall maximum. The draw is 1..max, or 1..100 when max is under 100. With max 60, a
     * draw of 75 matches no range and returns an empty map, meaning no ad this time. The first
     * entry whose range contains the draw wins. Non-numeric bounds make Integer.valueOf throw.
     */
    private Map<String, String> pickSplash(List<Map<String, String>> splashList) {
        Map<String, String> result = new LinkedHashMap<String, String>();

        Logger.debug("SplashActivity", "ChanceSelect list is " + (splashList != null && splashList.size() > 0 ? "NOT empty" : "EMPTY"));

        if (splashList != null && splashList.size() > 0) {
            int max = Integer.valueOf(splashList.get(splashList.size() - 1).get("end"));
            int random = new Random().nextInt(max >= 100 ? max : 100) + 1;

            Logger.debug("SplashActivity", "-------Max = " + max + " Random = " + random);
            String filePath;
            for (Map<String, String> item : splashList) {
                if (random >= Integer.valueOf(item.get("start")) && random <= Integer.valueOf(item.get("end"))) {
                    // The image is expected already saved under the splash_image directory as id
                    // plus the file type taken from its URL. Message 102 checks that it exists.
                    filePath = FileUtil.getDirectory(appContext, "splash_image").getAbsolutePath() + "/" + item.get("id")
                            + FileUtils.getUrlFileType(item.get("imageUrl"));
                    result.put("imagePath", filePath);
                    result.put("adsUrl", item.get("adsUrl"));
                    Logger.debug("SplashActivity", "-------Selected image Id = " + item.get("id"));
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        setSystemUiVisible(false);
        setContentView(R.layout.activity_splash);
        startSplash();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void startSplash() {
        // The intro is due when the stored intro version is lower than the current sdkVersion;
        // startNextActivity stores the new value when it shows the intro.
        showIntro = PreferenceHelper.getInstance().getInt("INTRO_VERSION", 0) < AppEnvironment.sdkVersion;
        timerText = (TextView) findViewById(R.id.splash_timer_tv);
        skipButton = (Button) findViewById(R.id.splash_skip_btn);
        splashImageView = (SimpleDraweeView) findViewById(R.id.llSplash);
        defaultSplashView = (ImageView) findViewById(R.id.default_splash_iv);

        loadTask.execute();
        // Gives the loader one second to pick an ad before 102 reads splashInfo. 101 at 1.5
        // seconds exits if 102 does not cancel it.
        handler.sendEmptyMessageDelayed(102, 1000L);
        handler.sendEmptyMessageDelayed(101, 1500L);
    }

    private void startNextActivity() {
        // Every exit path finishes this activity. A missing Bluetooth adapter, lack of BLE
        // support, or an Android version below JELLY_BEAN_MR2 shows a toast and goes nowhere
        // further.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            ToastUtil.showShort(R.string.err_ble_not_supported);
            Logger.error("SplashActivity", "BLE is not available");
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!BleCameraManager.isBleSupported(this)) {
                ToastUtil.showShort(R.string.err_ble_not_supported);
                Logger.error("SplashActivity", "BLE is not available");
                finish();
                return;
            }
            if (showIntro) {
                // Stored before launching, so the intro appears once per sdkVersion.
                PreferenceHelper.getInstance().putInt("INTRO_VERSION", AppEnvironment.sdkVersion);
                ActivityNavigator.launchAndFinish(activityContext, IntroActivity.class);
            } else {
                ActivityNavigator.launchAndFinish(activityContext, MainActivity.class);
            }
        } else {
            ToastUtil.showShort(R.string.err_android_not_supported);
            Logger.error("SplashActivity", "Android version is not supported");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the superclass handles back, so a later 101 message sees it and skips
        // launching.
        backPressed = true;
    }
}
