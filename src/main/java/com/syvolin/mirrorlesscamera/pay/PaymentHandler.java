/*
 * Starts a payment from a pay string and reports its outcome through the callback.
 */
package com.syvolin.mirrorlesscamera.pay;

import android.app.Activity;

public interface PaymentHandler {

    void pay(Activity activity, String paystring, PaymentCallback callback);
}
