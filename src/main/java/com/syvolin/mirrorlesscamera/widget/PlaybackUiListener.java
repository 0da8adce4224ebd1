/*
 * Callback contract through which VideoPlayerManager pushes full-screen, progress and visibility
 * changes to attached UI.
 */
package com.syvolin.mirrorlesscamera.widget;

public interface PlaybackUiListener {

    void onFullScreenChanged(boolean fullScreen);

    void onPlaybackProgress(int currentTime, int totalTime, int bufferPercent);

    void setVisibility(boolean visible);
}
