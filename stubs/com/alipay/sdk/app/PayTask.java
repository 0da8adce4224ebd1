// Stand-in for Alipay's com.alipay.sdk.app.PayTask (Alipay's jar is not served): no payment can be made
// here, so every payment ends unpaid ("6001", cancelled); it never answers "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "No payment service in this build");
        return result;
    }
}
