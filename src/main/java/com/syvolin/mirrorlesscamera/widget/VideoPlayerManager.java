/*
 * Process-wide relay between one YiVideoView and any number of PlaybackUiListener views. Each
 * YiVideoView registers itself while inflating, so commands reach the most recently built one.
 * Every command is a no-op while no view is set. Progress, visibility and full-screen changes go
 * out to listeners in the order they were added. The seeking flag is set during a seek gesture and
 * keeps YiVideoView from auto-hiding its controller.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerManager {

    private static VideoPlayerManager instance;
    private YiVideoView videoView;
    private List<PlaybackUiListener> listeners = new ArrayList<>();
    private boolean seeking;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        if (videoView != null) {
            videoView.setActivity(activity);
        }
    }

    public void setVideoView(YiVideoView videoView) {
        this.videoView = videoView;
    }

    public void setVideoPath(String videoPath) {
        if (videoView != null) {
            videoView.setVideoPath(videoPath);
        }
    }

    public void addListener(PlaybackUiListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlaybackUiListener listener) {
        listeners.remove(listener);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void notifyVisibilityChanged(boolean visible) {
        for (PlaybackUiListener listener : listeners) {
            listener.setVisibility(visible);
        }
    }

    public boolean isFullScreen() {
        if (videoView != null) {
            return videoView.isFullScreen();
        } else {
            return false;
        }
    }

    public void dispatchProgress(int currentTime, int totalTime, int bufferPercent) {
        for (PlaybackUiListener listener : listeners) {
            listener.onPlaybackProgress(currentTime, totalTime, bufferPercent);
        }
    }

    /**
     * Marks a seek as in progress and previews the target time to listeners without moving
     * playback. stopSeeking later clears the flag and performs the real seek.
     */
    public void startSeeking(int percent) {
        seeking = true;
        dispatchPercentProgress(percent);
    }

    public void stopSeeking(int percent) {
        seeking = false;
        seekTo(percent);
    }

    public void seekTo(int percent) {
        if (videoView != null) {
            videoView.seekByPercent(percent);
        }
    }

    private void dispatchPercentProgress(int percent) {
        if (videoView != null) {
            // Converts the percent into milliseconds of the duration: 25 percent of 200000 ms
            // gives 50000.
            dispatchProgress(percent * videoView.getDuration() / 100, videoView.getDuration(), videoView.getCachePercent());
        }
    }

    public void toggleFullScreen() {
        if (videoView != null) {
            videoView.toggleFullScreen();
        }
        // Listeners read isFullScreen after the toggle, so they get the new state, or false when
        // no view is set.
        for (PlaybackUiListener listener : listeners) {
            listener.onFullScreenChanged(isFullScreen());
        }
    }

    public void play() {
        if (videoView != null) {
            videoView.play();
        }
    }

    /**
     * Consumes the back press only to leave full screen. Otherwise it returns false so the caller
     * handles it.
     */
    public boolean handleBackPressed() {
        if (isFullScreen()) {
            toggleFullScreen();
            return true;
        } else {
            return false;
        }
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void saveState() {
        if (videoView != null) {
            videoView.saveState();
        }
    }

    public void restoreState() {
        if (videoView != null) {
            videoView.restoreState();
        }
    }
}
