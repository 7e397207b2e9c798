// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), which no registry serves here: only the
// members the app calls. Alipay is a billing service that is not available here: every payment
// answers unpaid (resultStatus 6001, the payer left the payment) unless a test sets its own answer;
// a paid answer is first told to the orderInfo's notify_url, as Alipay's server tells the app's server.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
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

	/**
	 * Unlike Alipay's SDK, no payment screen opens and showLoading is ignored; the answer returns
	 * at once.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		if ("9000".equals(answerStatus))
			notifyPaid(orderInfo);
		result.put("resultStatus", answerStatus);
		result.put("result", "9000".equals(answerStatus) ? orderInfo : "");
		result.put("memo", "9000".equals(answerStatus) ? "" : "用户中途取消");
		return result;
	}

	/** Posts trade_status TRADE_SUCCESS for the order's out_trade_no to its notify_url, if it names one. */
	private static void notifyPaid(String orderInfo) {
		Map<String, String> info = new HashMap<String, String>();
		try {
			for (String kv : String.valueOf(orderInfo).split("&"))
				if (kv.indexOf('=') > 0)
					info.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
			if (!info.containsKey("notify_url"))
				return;
			HttpURLConnection c = (HttpURLConnection) new URL(info.get("notify_url")).openConnection();
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(("trade_status=TRADE_SUCCESS&out_trade_no=" + URLEncoder.encode(String.valueOf(info.get("out_trade_no")), "UTF-8")).getBytes("UTF-8"));
			out.close();
			c.getResponseCode();
			c.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
