// Stand-in for the Alipay SDK (not served by any registry): PayTask. There is no Alipay client in
// this build to take the payment, so every order comes back unpaid: resultStatus 4000 (支付失败),
// never 9000, in the result map the SDK hands back (keys resultStatus, result, memo).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        // Always 4000, unlike the SDK's real outcome.
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "订单支付失败");
        return result;
    }
}
