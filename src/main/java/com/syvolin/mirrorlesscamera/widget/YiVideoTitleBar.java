/*
 * Title bar shown over the video only in full screen. It reacts to the visibility and full-screen
 * changes that VideoPlayerManager relays. A tap anywhere on it toggles full screen through that
 * manager.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvolin.mirrorlesscamera.R;

public class YiVideoTitleBar extends RelativeLayout implements View.OnClickListener, PlaybackUiListener {

    public YiVideoTitleBar(Context context) {
        super(context);
        initView(context);
    }

    public YiVideoTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public YiVideoTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.video_title_bar_layout, this);
        setOnClickListener(this);
    }

    @Override
    public void setVisibility(boolean visible) {
        // Overloads View.setVisibility(int). The bar is shown only when the controller is visible
        // and the player is in full screen; otherwise it is GONE.
        setVisibility(VideoPlayerManager.getInstance().isFullScreen() && visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        // Visibility follows only the manager's full-screen state, whatever fullScreen is.
        setVisibility(VideoPlayerManager.getInstance().isFullScreen() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        VideoPlayerManager.getInstance().toggleFullScreen();
    }

    /**
     * The title bar ignores progress updates.
     */
    @Override
    public void onPlaybackProgress(int currentTime, int duration, int bufferPercent) {

    }
}
