/*
 * Video player widget that layers a play-status button, a thin progress bar and a dim mask over an
 * Android VideoView. MediaPlayer callbacks and taps become integer play statuses, which are posted
 * to a main-looper Handler. The handler's setPlayStatus updates the button, starts the progress
 * loop or tells VideoPlayerManager listeners to hide. The same Handler refreshes progress on a
 * timer and hides the controller after delays. Pause, resume and seek all rely on currentPosition,
 * and full screen needs an Activity to change orientation and window flags.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.util.Logger;

public class YiVideoView extends FrameLayout implements View.OnClickListener {

    private VideoView videoView;
    private PlayStatusView playStatusView;
    private ProgressBar progressBar;
    private View maskView;
    /**
     * Playback position in milliseconds. It is kept across pause, error, saveState and seek so
     * that resume can return to it.
     */
    private int currentPosition;
    /**
     * Latest buffered percentage reported by the MediaPlayer, shown as secondary progress.
     */
    private int cachePercent;

    private String videoPath;
    private boolean fullScreen;
    /**
     * Milliseconds before the controller auto-hides. It is also the interval between progress
     * refreshes.
     */
    private long controllerHideDelay = 3000;
    private Activity activity;

    private final int statusIdle = 0;
    private final int statusPlaying = 1;
    private final int statusPaused = 2;
    private final int statusCompleted = 3;
    private final int statusError = 4;

    /**
     * -1 means no status has been set yet, or that saveState interrupted playback. restoreState
     * resumes only in this state.
     */
    private int playStatus = -1;

    public YiVideoView(Context context) {
        super(context);
        initView(context);
    }

    public YiVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public YiVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.yi_video_view_layout, this);
        // Registers this view with the manager, so the latest constructed player receives all
        // manager commands.
        VideoPlayerManager.getInstance().setVideoView(this);
        bindViews();
    }

    private void bindViews() {
        videoView = (VideoView) findViewById(R.id.vv);
        playStatusView = (PlayStatusView) findViewById(R.id.video_status_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // A max of 100 lets progress values be percentages of the duration.
        progressBar.setMax(100);
        maskView = findViewById(R.id.mask);

        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnPreparedListener(preparedListener);
        playStatusView.setOnClickListener(controlClickListener);
        setOnClickListener(this);

    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        videoView.setVideoURI(Uri.parse(videoPath));
    }

    protected void play() {
        if (!videoView.isPlaying()) {
            Logger.debug("YiVideoView", "开始播放");
            videoView.start();
            // Posts idle rather than playing. The playing status arrives later from the info
            // listener, when rendering starts or buffering ends.
            postPlayStatus(statusIdle);
        }
    }

    protected void pause() {
        if (videoView.isPlaying()) {
            Logger.debug("YiVideoView", "暂停");
            videoView.pause();
            // Saved so that resume can seek back to this spot.
            currentPosition = videoView.getCurrentPosition();
            postPlayStatus(statusPaused);
        }
    }

    protected void resume() {
        Logger.debug("YiVideoView", "继续播放");
        Logger.debug("YiVideoView", "mCurrentPosition:::" + currentPosition);
        // Stops and reloads the same path before seeking, so this also recovers from the error
        // state. seekTo after start jumps to currentPosition.
        videoView.stopPlayback();
        setVideoPath(videoPath);
        videoView.start();
        videoView.seekTo(currentPosition);
        postPlayStatus(statusIdle);
    }

    protected void replay() {
        Logger.debug("YiVideoView", "重播");
        // Reloads the source without seeking, so playback restarts from the beginning.
        videoView.stopPlayback();
        setVideoPath(videoPath);
        videoView.start();
        postPlayStatus(statusIdle);
    }

    protected void saveState() {
        currentPosition = videoView.getCurrentPosition();
        // Only active playback is marked -1, so that restoreState resumes it. The change applies
        // when the posted message is handled, not at once.
        if (playStatus == statusPlaying) {
            postPlayStatus(-1);
        }
    }

    protected void restoreState() {
        if (playStatus == -1) {
            resume();
        }
    }

    protected void setPlayStatus(int playStatus) {
        Logger.debug("PlayStatus", "PlayStatus-->>>>" + playStatus);
        this.playStatus = playStatus;
        playStatusView.setPlayStatus(this.playStatus);
        // Case 0 is the idle value, which is also posted when buffering starts. Error, completed,
        // idle and -1 all tell listeners to hide; paused only updates the button.
        switch (this.playStatus) {
            case statusPlaying: {
                // Starts the progress loop and hides the controller one second later.
                messageHandler.sendEmptyMessage(MESSAGE_PROGRESS);
                messageHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLLER, 1000);
            }
            break;
            case statusError: {
                // Kept so that tapping the error button resumes near where playback failed.
                currentPosition = videoView.getCurrentPosition();
                VideoPlayerManager.getInstance().notifyVisibilityChanged(false);
            }
            break;
            case statusCompleted: {
                currentPosition = 0;
                // Clears the saved position and the buffer percentage once playback has ended.
                cachePercent = 0;
                VideoPlayerManager.getInstance().notifyVisibilityChanged(false);
            }
            break;
            case 0: {
                VideoPlayerManager.getInstance().notifyVisibilityChanged(false);
            }
            break;
            case -1: {
                VideoPlayerManager.getInstance().notifyVisibilityChanged(false);
            }
            break;
        }
    }

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            postPlayStatus(statusCompleted);
            // Queued after the status post, so the completed status is applied before the bar is
            // filled and full screen is left.
            messageHandler.sendEmptyMessage(MESSAGE_PLAY_COMPLETED);
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.debug("onError-->", "what-->>>>" + what + "  extra-->>>" + extra);
            postPlayStatus(statusError);
            // Returning true marks the error as handled, so the MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.debug("onInfo-->", "what----->>>" + what + "  extra-->>>>" + extra);
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    postPlayStatus(0);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Logger.debug("YiVideoView", "---------变为播放模式---------");
                    postPlayStatus(statusPlaying);
                    break;
            }
            return false;
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // The MediaPlayer object is only handed to callbacks, so the buffering listener is
            // attached here once the player is prepared.
            mp.setOnBufferingUpdateListener(bufferingListener);
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            cachePercent = percent;
        }
    };

    @Override
    public void onClick(View v) {
        // && binds tighter than ||, so taps toggle the controller while playing or paused, and
        // while idle only in full screen.
        if (playStatus == statusPlaying || playStatus == statusPaused || playStatus == statusIdle && fullScreen) {
            messageHandler.sendEmptyMessage(MESSAGE_TOGGLE_CONTROLLER);
        }
    }

    private View.OnClickListener controlClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (playStatus) {
                case statusPlaying:
                    pause();
                    break;
                case statusCompleted:
                    replay();
                    break;
                case statusPaused:
                    resume();
                    break;
                case statusError:
                    // Both paused and error resume from the saved currentPosition.
                    resume();
                    break;
                default:
                    break;
            }
        }
    };

    protected void toggleFullScreen() {
        // Without an Activity nothing changes here, though the manager still notifies listeners
        // with the unchanged state.
        if (activity == null) {
            return;
        }
        if (fullScreen) {
            fullScreen = false;
            // 去除全屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Back in portrait, the player returns to full width and a fixed height of 300 dp.
            resize(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(300.0F));
            // 取消全屏后，顶部出现状态栏
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 去除透明状态栏以恢复状态栏颜色
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            fullScreen = true;
            resize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Cleared first because FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // 全屏显示，隐藏状态栏
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    protected void resize(int width, int height) {
        // Needs existing layout params, so the view must already have been added to a parent.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    protected boolean isFullScreen() {
        return fullScreen;
    }

    protected void seekByPercent(int percent) {
        Logger.debug("--->", "updatePlayProgress");
        // Seeks only from a known status, not from error or -1.
        if (playStatus == statusPlaying || playStatus == statusPaused || playStatus == statusIdle || playStatus == statusCompleted) {
            // Stops the progress loop; setPlayStatus restarts it once the reloaded video reports
            // playing.
            messageHandler.removeMessages(MESSAGE_PROGRESS);
            messageHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLLER, controllerHideDelay);
            // Converts percent to milliseconds: 40 percent of 120000 ms gives 48000, which resume
            // then seeks to.
            currentPosition = percent * videoView.getDuration() / 100;
            resume();
        }
    }

    protected void setControllerDisTime(long delayMills) {
        // Changes both the auto-hide delay and the progress refresh period.
        this.controllerHideDelay = delayMills;
    }

    protected int getDuration() {
        return videoView.getDuration();
    }

    protected int getCachePercent() {
        return cachePercent;
    }

    private void toggleController() {
        // 取消延迟隐藏控制条的消息
        messageHandler.removeMessages(MESSAGE_HIDE_CONTROLLER);
        // 如果已显示控制条则隐藏,反之显示
        if (playStatusView.getVisibility() == View.VISIBLE) {
            // Hiding the controller brings back the thin progress bar. Showing it hides that bar
            // only when some listener is registered.
            maskView.setVisibility(View.GONE);
            playStatusView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            VideoPlayerManager.getInstance().notifyVisibilityChanged(false);
        } else {
            maskView.setVisibility(View.VISIBLE);
            playStatusView.setVisibility(View.VISIBLE);
            VideoPlayerManager.getInstance().notifyVisibilityChanged(true);
            if (VideoPlayerManager.getInstance().hasListeners()) {
                progressBar.setVisibility(View.GONE);
            }
            // 播放模式下点击界面后，延迟一定时间隐藏控制条
            if (playStatus == statusPlaying) {
                messageHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLLER, controllerHideDelay);
            }
        }
    }

    private void hideController() {
        // Auto-hides only during playback, so the controller stays up when paused or finished.
        if (playStatus == statusPlaying) {
            maskView.setVisibility(View.GONE);
            playStatusView.setVisibility(View.GONE);
            // 通知标题栏UI变化
            VideoPlayerManager.getInstance().notifyVisibilityChanged(false);
            if (VideoPlayerManager.getInstance().hasListeners()) {
                progressBar.setVisibility(View.VISIBLE);
            }
            messageHandler.removeMessages(MESSAGE_HIDE_CONTROLLER);
        }
    }

    /**
     * 通过消息发送播放状态
     *
     * @param playStatus 播放状态
     */
    private void postPlayStatus(int playStatus) {
        Message message = messageHandler.obtainMessage();
        message.what = MESSAGE_SET_PLAY_STATUS;
        message.arg1 = playStatus;
        // Every status change goes through the handler, so MediaPlayer callbacks and taps take
        // effect in posting order on the main thread.
        message.sendToTarget();
    }

    //所有消息处理均在主线程执行
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SET_PLAY_STATUS:
                    setPlayStatus(msg.arg1);
                    break;
                case MESSAGE_TOGGLE_CONTROLLER:
                    toggleController();
                    break;
                case MESSAGE_HIDE_CONTROLLER:
                    // Skips the auto-hide while the manager reports a seek gesture, so the
                    // controller stays visible during a drag.
                    if (!VideoPlayerManager.getInstance().isSeeking()) {
                        hideController();
                    }
                    break;
                case MESSAGE_PLAY_COMPLETED:
                    progressBar.setProgress(100);
                    progressBar.setSecondaryProgress(100);
                    // Reports full progress to listeners, with the current time equal to the
                    // duration and the buffer at 100.
                    VideoPlayerManager.getInstance().dispatchProgress(videoView.getDuration(), videoView.getDuration(), 100);
                    // 播放完毕时如果是全屏，退出全屏
                    if (fullScreen) {
                        toggleFullScreen();
                    }
                    break;
                case MESSAGE_PROGRESS:
                    if (videoView.isPlaying()) {
                        // Percent played: 30000 ms of 120000 ms gives 25.
                        progressBar.setProgress(videoView.getCurrentPosition() * 100 / videoView.getDuration());
                        progressBar.setSecondaryProgress(cachePercent);
                        VideoPlayerManager.getInstance().dispatchProgress(videoView.getCurrentPosition(), videoView.getDuration(), cachePercent);
                    }
                    // The loop reschedules itself only while playing, so any other status ends it
                    // until setPlayStatus starts it again.
                    if (playStatus == statusPlaying) {
                        // 播放模式下每隔一定时间刷新进度
                        sendEmptyMessageDelayed(MESSAGE_PROGRESS, controllerHideDelay);
                    } else {
                        // 暂停模式下停止刷新进度
                        removeMessages(MESSAGE_PROGRESS);
                    }
                    break;
            }
        }
    };

    /**
     * These message codes must stay distinct, because handleMessage dispatches on them.
     */
    private final static int MESSAGE_SET_PLAY_STATUS = 0;
    private final static int MESSAGE_PLAY_COMPLETED = 4;
    private final static int MESSAGE_TOGGLE_CONTROLLER = 1;
    private final static int MESSAGE_HIDE_CONTROLLER = 2;
    private final static int MESSAGE_PROGRESS = 3;
}
