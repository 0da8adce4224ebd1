/*
 * Offers two test actions on a debug screen. One shows a loading dialog whose message a
 * self-reposting runnable rewrites every two seconds. The other calls listCameras with a fixed
 * argument and puts the raw response text on screen. Both buttons and the back arrow share one
 * click listener switched on view id.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.util.Logger;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class TestActivity extends BaseActivity {

    private TextView resultText1;
    private TextView resultText2;
    private TextView testButton1;
    private TextView testButton2;
    private int clickCount = 0;
    private ServerHttpApi apiClient;
    /**
     * Holds the live message loop so it can be removed before a new dialog starts and in
     * onDestroy.
     */
    private Runnable messageRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        getTitleTextView().setText("接口测试");

        TextView leftTextView = getLeftTextView();
        leftTextView.setBackgroundResource(R.drawable.nav_back);
        leftTextView.setOnClickListener(clickListener);

        resultText1 = (TextView) findViewById(R.id.textResult1);
        resultText2 = (TextView) findViewById(R.id.textResult2);
        testButton1 = (TextView) findViewById(R.id.btnTest1);
        testButton2 = (TextView) findViewById(R.id.btnTest2);
        testButton1.setOnClickListener(clickListener);
        testButton2.setOnClickListener(clickListener);
        apiClient = new ServerHttpApi(TestActivity.this);

        SimpleDraweeView draweeView = (SimpleDraweeView) findViewById(R.id.sdv_iv);

    }

    /**
     * Only success is shown: onError is empty, so a failed request leaves the result text
     * unchanged.
     */
    private void requestData(String lensId) {
        apiClient.listCameras(lensId, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                showResponse(response);
            }

            public void showResponse(String response) {
                Logger.debug("LoginActivity", "Response: " + response);
                resultText2.setText(response);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnTest1:
                    startLoadingDialogTest();
                    break;
                case R.id.btnTest2:
                    requestData("27");
                    break;
                case R.id.tv_left:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Removing the previous runnable first keeps a single loop running even after repeated
     * presses. The old dialog, however, stays open with its last message.
     */
    private void startLoadingDialogTest() {
        final LoadingDialog loadingDialog = new LoadingDialog();

        loadingDialog.setMessage("初始值");
        loadingDialog.show(fragmentManager);
        if (messageRunnable != null) {
            resultText2.removeCallbacks(messageRunnable);
        }
        messageRunnable = new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShort("变");
                // clickCount is never reset, so the number keeps rising across dialogs. A second
                // dialog continues from where the first loop stopped.
                loadingDialog.setMessage("第" + (++clickCount) + "变");
                // Reposts itself on the text view's queue, so the loop runs every two seconds
                // until its callbacks are removed.
                resultText2.postDelayed(this, 2000);
            }
        };
        resultText2.postDelayed(messageRunnable, 2000);

    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting loop, which would otherwise keep running and keep touching the
        // dialog after the screen closes.
        if (messageRunnable != null) {
            resultText2.removeCallbacks(messageRunnable);
        }
        super.onDestroy();
    }

}
