/*
 * Drives a MultiStateView by hand. onClick() maps each of six button ids to its own state number
 * for setViewState() and ignores any other id. The retry control switches the view between two
 * states.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.View;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;

public class TestActivity3 extends BaseActivity {
    private MultiStateView stateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test3);
        stateView=(MultiStateView)findViewById(R.id.msv);
        // The listener is attached to the child with id retry_tv. On retry it sets state 3, blocks
        // the calling thread for 200 ms, then sets state 0.
        stateView.setOnRetryClickListener(R.id.retry_tv, new MultiStateView.OnRetryClickListener() {
            @Override
            public void onRetry() {
                stateView.setViewState(3);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                stateView.setViewState(0);
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bind:
                stateView.setViewState(4);
                break;
            case R.id.connect:
                stateView.setViewState(5);
                break;
            case R.id.content:
                stateView.setViewState(0);
                break;
            case R.id.empty:
                stateView.setViewState(2);
                break;
            case R.id.error:
                stateView.setViewState(1);
                break;
            case R.id.loading:
                stateView.setViewState(3);
                break;
        }
    }
}
