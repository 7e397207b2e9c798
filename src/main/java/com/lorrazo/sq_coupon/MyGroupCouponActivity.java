/*
 * Four pages by payment and use state. couponType "1" shows 我的代金券 with list type 5. Any other
 * value, including a missing extra, shows 我的团购券 with type 2.
 */
package com.lorrazo.sq_coupon;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_pay.PayResult;

import java.util.Map;

/**
 * 我的团购券 (couponType 0) or 我的代金券 (couponType 1), by the state of payment and use.
 */
public class MyGroupCouponActivity extends MyCouponActivity {

	@Override
	protected void initPages() {
		String[] titles = {"未支付", "已支付", "已使用", "已过期"};
		String[] ids = {"0", "1", "2", "3"};
		if ("1".equals(getIntent().getStringExtra("couponType")))
			showPages("我的代金券", titles, ids, 5);
		else
			showPages("我的团购券", titles, ids, 2);
	}

	/**
	 * GroupCouponAdapter sends the Alipay result here (what 1, obj the result map).
	 */
	@SuppressLint("HandlerLeak")
	public Handler payResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages with what 1 are handled; others are ignored.
			if (msg.what == 1) {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.parseResult();
				// Result status "9000" counts as success. The current time is stored under
				// COUPONREFRESH_ plus the user id, and any other status is reported as 支付失败.
				if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
					UserApp.showMessage("支付成功");
					UserApp.getInstance().putParam("COUPONREFRESH_" + UserApp.getInstance().getUserId(), String.valueOf(System.currentTimeMillis()));
				} else {
					UserApp.showMessage("支付失败");
				}
			}
		}
	};
}
