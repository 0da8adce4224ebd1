/*
 * Creates a payment order on the server, then hands the returned pay string to a PaymentHandler.
 * pay sends the caller's payType with a channel code chosen from the handler's class. On success
 * it reads "alipaystring" from the result map and calls the handler with the stored activity and
 * the callback. An empty map, empty string, code error or exception is only logged, and the
 * PaymentCallback is not called on those paths.
 */
package com.syvolin.mirrorlesscamera.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.util.Logger;

import java.util.Map;

/**
 * 支付工具类
 */

public class PayHelper {
    // 支付宝
    private final String payType1 = "1";
    private final String payType2 = "2";
    private final String payType3 = "3";

    private static PayHelper instance;
    private Activity activity;

    public PayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The instance is created once with the first activity passed in. Later calls return that
     * instance and ignore their argument.
     */
    public static PayHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new PayHelper(activity);
        }
        return instance;
    }

    /**
     * 创建支付订单并调起支付
     */
    public void pay(String payType, String productId, String uuid, final PaymentHandler paymentHandler, final PaymentCallback callback) {
        ServerHttpApi.getInstance().createPayOrder(payType, getPayType(paymentHandler), productId, uuid,
                new ResultCallback<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> result) {
                        if (result != null && !result.isEmpty()) {
                            String payString = result.get("alipaystring");
                            if (!TextUtils.isEmpty(payString)) {
                                paymentHandler.pay(activity, payString, callback);
                            } else {
                                Logger.debug("PayHelper", "返回的payString为空");
                            }
                        }
                    }

                    @Override
                    public void onCodeError(int code, String codeMessge) {
                        Logger.debug("PayHelper", "获取payString失败 " + codeMessge);
                    }

                    @Override
                    public void onException(Exception e) {
                        Logger.debug("PayHelper", "获取payString失败 " + e.getMessage());
                    }
                });
    }

    /**
     * AliPayProcessor maps to "1"; any other handler gets an empty string.
     */
    private String getPayType(PaymentHandler paymentHandler) {
        if (paymentHandler instanceof AliPayProcessor) {
            return payType1;
        }
        return "";
    }
}
