/*
 * Runs an Alipay payment for an order string. payV2 blocks, so it runs on a new thread; the result
 * map is logged there and then turned into a callback on the UI thread.
 */
package com.syvolin.mirrorlesscamera.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.util.Logger;

import java.util.Map;

public class AliPayProcessor implements PaymentHandler {

    @Override
    public void pay(final Activity activity, final String payInfo, final PaymentCallback callback) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                final Map<String, String> payResult = alipay.payV2(payInfo, true);
                Logger.debug("AliPay", "payResult:" + AppConfig.gson.toJson(payResult));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the result is only logged.
                        if (callback != null) {
                            String str = payResult.get("resultStatus");
                            // 9000 支付成功
                            if (TextUtils.equals(str, "9000")) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                        }
                    }
                });
            }
        };

        final Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
