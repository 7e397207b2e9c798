// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), which no registry serves here: only the
// members the app calls. Alipay is a billing service that is not available here: every payment
// answers unpaid (resultStatus 6001, the payer left the payment) unless a test sets its own answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static String answerStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** For a test's own call only: the resultStatus the next payments answer ("9000" = paid). */
	public static void setAnswer(String resultStatus) {
		answerStatus = resultStatus;
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", answerStatus);
		result.put("result", "9000".equals(answerStatus) ? orderInfo : "");
		result.put("memo", "9000".equals(answerStatus) ? "" : "用户中途取消");
		return result;
	}
}
