/*
 * Plays one remote video through the VideoPlayerManager singleton. Two views from the layout act
 * as its playback listeners. Both are registered before the path is set and play() is called, and
 * onDestroy() removes those same two views from the shared player. Touches on the ss view are
 * consumed only while the player reports full screen.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.widget.PlaybackUiListener;
import com.syvolin.mirrorlesscamera.widget.VideoPlayerManager;

public class TestActivity4 extends BaseVideoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test4);
        PlaybackUiListener myPlaybackUiListener = (PlaybackUiListener) findViewById(R.id.yc);
        PlaybackUiListener myPlaybackUiListener2 = (PlaybackUiListener) findViewById(R.id.yvtb);
        VideoPlayerManager.getInstance().addListener(myPlaybackUiListener);
        VideoPlayerManager.getInstance().addListener(myPlaybackUiListener2);

        VideoPlayerManager.getInstance().setVideoPath("http://hd.yinyuetai.com/uploads/videos/common/61940149B7DD67F18AEFCC989C2DAB17.flv?sc\\u003dca91f3b6a8e8c1f6\\u0026br\\u003d1096\\u0026vid\\u003d2182577\\u0026aid\\u003d154\\u0026area\\u003dHT\\u0026vst\\u003d3");
        VideoPlayerManager.getInstance().play();

        findViewById(R.id.ss).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch, so the ss view swallows every event while the
                // player is full screen. Returning false leaves the event to the view's normal
                // handling.
                return VideoPlayerManager.getInstance().isFullScreen();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player outlives this screen, so its views leave the player's listeners with it.
        VideoPlayerManager.getInstance().removeListener((PlaybackUiListener) findViewById(R.id.yc));
        VideoPlayerManager.getInstance().removeListener((PlaybackUiListener) findViewById(R.id.yvtb));
    }
}
