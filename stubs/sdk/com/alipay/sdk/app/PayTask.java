// Stand-in for the Alipay SDK (com.alipay.sdk), which no registry serves: only the members the app
// calls. No payment service is reachable here, so every order answers "unpaid" (resultStatus 6001,
// the user left the payment).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> unpaid = new HashMap<String, String>();
        unpaid.put("resultStatus", "6001");
        unpaid.put("result", "");
        unpaid.put("memo", "用户取消支付");
        return unpaid;
    }
}
