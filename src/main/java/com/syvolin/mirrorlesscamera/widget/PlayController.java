/*
 * Shows video playback controls: elapsed and total time, a seek bar, and a full-screen toggle.
 * Through PlaybackUiListener, the player pushes progress and full-screen changes into this bar,
 * while user actions go to the VideoPlayerManager singleton. Dragging the seek bar calls
 * startSeeking on each step and stopSeeking on release, and tapping the orientation area toggles
 * full screen.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;

public class PlayController extends RelativeLayout implements View.OnClickListener, PlaybackUiListener{

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    private RelativeLayout orientationLayout;

    public PlayController(Context context) {
        super(context);
        inflateLayout(context);
    }

    public PlayController(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public PlayController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // Binding runs after inflation because it looks up the inflated children.
        inflate(context, R.layout.yi_play_controller, this);
        bindViews();
    }

    private void bindViews() {
        currentTimeView = (TextView) findViewById(R.id.current_time_tv);
        totalTimeView = (TextView) findViewById(R.id.total_time_tv);

        progressBar = (SeekBar) findViewById(R.id.progress_sb);
        orientationLayout = (RelativeLayout) findViewById(R.id.ori_rl);

        // Progress is kept on a 0–100 percent scale, matching the value computed in
        // onPlaybackProgress.
        progressBar.setMax(100);

        orientationLayout.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(seekListener);
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress from onPlaybackProgress also fires this callback with fromUser false;
            // only user drags start a seek, so playback updates do not feed back into the player.
            if (fromUser) {
                VideoPlayerManager.getInstance().startSeeking(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final percent position is taken from the bar when the finger lifts.
            VideoPlayerManager.getInstance().stopSeeking(seekBar.getProgress());
        }
    };

    @Override
    public void onPlaybackProgress(int current, int total, int secondaryProgress) {
        formatTime(currentTimeView, current);
        formatTime(totalTimeView, total);
        // Multiplying before dividing keeps the integer percent accurate; for example, 30000 of
        // 120000 ms gives 25. The secondary progress is applied unscaled, so it must already be on
        // the 0–100 scale.
        progressBar.setProgress(current * 100 / total);
        progressBar.setSecondaryProgress(secondaryProgress);
    }

    private void formatTime(TextView textView, int time) {
        // Milliseconds are truncated to whole seconds. For example, 3725400 ms gives 3725 s, which
        // is 1 h 2 m 5 s and shows "01:02:05", while 125000 ms has no hours and shows "02:05".
        int diff =  time / 1000;
        int h = diff / 3600;
        int m = (diff % 3600) / 60;
        int s = diff % 60;

        String value = (h == 0) ?
                String.format("%02d:%02d", m, s) :
                String.format("%02d:%02d:%02d", h, m, s);

        textView.setText(value);
    }

    @Override
    public void onClick(View v) {
        VideoPlayerManager.getInstance().toggleFullScreen();
    }

    @Override
    public void setVisibility(boolean isVisible) {
        // The boolean form from PlaybackUiListener forwards to View's own int form; false gives
        // GONE, so the hidden bar takes no space.
        setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        // Full screen hides the orientation button and sets 10dp of right padding. Otherwise
        // the right padding is reset to 0, replacing any value from the layout.
        orientationLayout.setVisibility(fullScreen ? GONE : VISIBLE);
        if(fullScreen){
            setPadding(getPaddingLeft(), getPaddingTop(), DisplayUtil.dpToPx(10), getPaddingBottom());
        }else {
            setPadding(getPaddingLeft(), getPaddingTop(), 0, getPaddingBottom());
        }
    }
}
