/*
 * Receives a payment's outcome; AliPayProcessor calls it on the UI thread.
 */
package com.syvolin.mirrorlesscamera.pay;

public interface PaymentCallback {

    void onSuccess();

    void onFailure();
}
