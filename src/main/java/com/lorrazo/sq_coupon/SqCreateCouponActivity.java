/*
 * Collects a coupon from a form, checks its fields in a fixed order and, only when all pass,
 * returns them with RESULT_OK and closes. The form's submit control reaches submitCoupon through
 * the URL hook given to CtActEnvHelper.createCtTagUI. The shop comes from the opening intent's
 * dpId extra, so a caller that passes none can never get a coupon back.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_events.R;

/**
 * 添加优惠券: a local form; the coupon goes back to the caller as addparam_* extras and is saved
 * with the event or goods it belongs to. Type 0 满减券, 1 直抵券, 2 折扣券 (face value in 折).
 */
public class SqCreateCouponActivity extends Activity {
	/**
	 * Read once in onCreate from the dpId extra; null when the caller passes none, which
	 * submitCoupon refuses with a message.
	 */
	private String shopId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_create_coupon);
		CtActEnvHelper.createCtTagUI(this, null,
				new CtActEnvHelper.OnCtViewUrlExecEvent() {
					@Override
					public boolean doExecUrl(Activity act, View view, String url) {
						// Only the create_coupon command is consumed here; returning false hands
						// every other URL back to CtActEnvHelper.
						if (url.startsWith("cmd://create_coupon/")) {
							submitCoupon();
							return true;
						}
						return false;
					}
				});
		shopId = getIntent().getStringExtra("dpId");
	}

	private void submitCoupon() {
		// The type is the spinner position as text, so reordering the spinner's entries changes
		// the type ids sent back.
		String typeId = String.valueOf(((Spinner) findViewById(R.id.sp_type)).getSelectedItemPosition());
		String denomination = CtActEnvHelper.getCtViewValue(this, "et_denomination");// 面值
		String conditions = CtActEnvHelper.getCtViewValue(this, "et_useconditions");// 使用条件
		String stock = CtActEnvHelper.getCtViewValue(this, "et_couponstock");// 库存
		String limit = CtActEnvHelper.getCtViewValue(this, "et_couponlimit");// 每人限领
		String describe = CtActEnvHelper.getCtViewValue(this, "et_describe");// 描述
		// Checks run in this order and only the first failure is shown; the denomination is only
		// tested for emptiness, never parsed.
		if ("".equals(denomination)) {
			UserApp.showMessage("优惠券面值不能为空");
		} else if ("0".equals(typeId) && "".equals(conditions)) {
			UserApp.showMessage("使用条件不能为空");
		} else if ("".equals(stock) || parseIntOrZero(stock) <= 0) {
			UserApp.showMessage("库存必须大于0");
		} else if ("".equals(limit) || parseIntOrZero(limit) <= 0) {
			UserApp.showMessage("每人限领数量必须大于0");
		} else if (shopId == null || "".equals(shopId)) {
			UserApp.showMessage("请选择所属店铺");
		} else {
			Intent intent = new Intent();
			intent.putExtra("addparam_typeId", typeId);
			intent.putExtra("addparam_denomination", denomination);
			intent.putExtra("addparam_useConditions", conditions);
			intent.putExtra("addparam_couponStock", stock);
			intent.putExtra("addparam_describe", describe);
			intent.putExtra("addparam_couponLimit", limit);
			intent.putExtra("addparam_dpId", shopId);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Any text Integer.parseInt rejects, including an overflowing "99999999999", becomes 0 so the
	 * callers' "> 0" checks refuse it.
	 */
	private static int parseIntOrZero(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
