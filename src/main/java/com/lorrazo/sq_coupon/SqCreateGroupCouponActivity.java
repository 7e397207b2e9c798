package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.activity.TimePickDialog;
import com.lorrazo.sq_common.util.DateFormatUtils;
import com.lorrazo.sq_events.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * 创建代金卷或者团购券
 */

public class SqCreateGroupCouponActivity extends Activity {
	/**
	 * These hold the picked purchase start and end times as text, which submitCoupon reads back.
	 */
	public TextView startTimeView;
	public TextView endTimeView;

	/**
	 * Shop id from the "dpId" intent extra; submitCoupon will not finish while it is null or
	 * empty.
	 */
	private String shopId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_create_groupcoupon);
		CtActEnvHelper.createCtTagUI(this, null,
				new CtActEnvHelper.OnCtViewUrlExecEvent() {

					@Override
					public boolean doExecUrl(Activity act, View view,
							String url) {
						return handleCreateCouponUrl(view, url);
					}
				});
		// findViews must run before bindTimeClickListeners, which sets listeners on the views it
		// stored.
		shopId = getIntent().getStringExtra("dpId");
		findViews();
		bindTimeClickListeners();
	}

	private void findViews() {
		startTimeView = (TextView) findViewById(R.id.et_time);
		endTimeView = (TextView) findViewById(R.id.et_endtime);
	}

	private void bindTimeClickListeners() {
		startTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				TimePickDialog dialog = new TimePickDialog(SqCreateGroupCouponActivity.this);
				dialog.setListener(new TimePickDialog.OnDateTimeSetListener() {
					@Override
					public void onDateTimeSet(int year, int month, int date, int hour, int minute) {
						// The pattern #00 pads to two digits, so month 5, day 9 and 8:03 give
						// "-05-09 08:03:00"; seconds are always 00.
						DecimalFormat df = new DecimalFormat("#00");
						startTimeView.setText(year + "-" + df.format(month) + "-" + df.format(date) + " " + df.format(hour) + ":" + df.format(minute)  + ":" + "00");
					}
				});
				dialog.show();
			}
		});
		endTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				TimePickDialog dialog = new TimePickDialog(SqCreateGroupCouponActivity.this);
				dialog.setListener(new TimePickDialog.OnDateTimeSetListener() {
					@Override
					public void onDateTimeSet(int year, int month, int date, int hour, int minute) {
						DecimalFormat df = new DecimalFormat("#00");
						endTimeView.setText(year + "-" + df.format(month) + "-" + df.format(date) + " " + df.format(hour) + ":" + df.format(minute)  + ":" + "00");
					}
				});
				dialog.show();
			}
		});
	}

	private boolean handleCreateCouponUrl(View view, String url) {
		boolean ret = false;
		if (url.startsWith("cmd://create_coupon/")) {
			submitCoupon();
			ret = true;
		}
		return ret;
	}

	private void submitCoupon() {
		String denomination = CtActEnvHelper.getCtViewValue(this, "et_denomination");// 面值
		String money = CtActEnvHelper.getCtViewValue(this, "et_money");// 金额
		String stock = CtActEnvHelper.getCtViewValue(this, "et_couponstock");// 库存
		String describe = CtActEnvHelper.getCtViewValue(this, "et_describe");// 描述
		String limit = CtActEnvHelper.getCtViewValue(this, "et_couponlimit");// 购买限量

		if ("".equals(denomination)) {

			UserApp.showMessage("优惠券面值不能为空");
		} else {
			// An empty price counts as a free coupon and is sent on as "0".
			if ("".equals(money)) {
				money = "0";
			}
			// Double.valueOf throws NumberFormatException on text that is not a number; the user
			// is told the amount is invalid.
			double moneyNum;
			double denominationNum;
			try {
				moneyNum = Double.valueOf(money);
				denominationNum = Double.valueOf(denomination);
			} catch (NumberFormatException e) {
				UserApp.showMessage("请输入有效的金额");
				return;
			}
			// The price may equal the face value but not exceed it: 50 against 50 passes, while 60
			// against 50 is refused.
			if (moneyNum > denominationNum) {
				UserApp.showMessage("购买金额不能大于券面值");
			} else if ("".equals(stock)) {
				UserApp.showMessage("券数不能为空");
			} else if (stock.equals("0")) {
				UserApp.showMessage("库存必须大于0");
			} else if (TextUtils.isEmpty(limit)) {
				UserApp.showMessage("每人限购不能为空");
			} else {
				int limitnum;
				try {
					limitnum = Integer.valueOf(limit);
				} catch (NumberFormatException e) {
					UserApp.showMessage("请输入有效的每人限购数量");
					return;
				}
				if (limitnum <= 0) {
					UserApp.showMessage("每人限购数量必须大于0");
				} else {
					if (shopId == null || "".equals(shopId)) {
						UserApp.showMessage("请选择所属店铺");
					} else {
						//购买时间
						if (TextUtils.isEmpty(startTimeView.getText().toString())) {
							UserApp.showShortToast(this, "购买开始时间不可以为空");
							return;
						}

						if (TextUtils.isEmpty(endTimeView.getText().toString())) {
							UserApp.showShortToast(this, "购买结束时间不可以为空");
							return;
						}

						// Equal start and end times pass; only an end earlier than the start is
						// refused.
						if (Long.valueOf(DateFormatUtils.parseDateToMillis(endTimeView.getText().toString())) - Long.valueOf(DateFormatUtils.parseDateToMillis(startTimeView.getText().toString())) < 0) {
							UserApp.showShortToast(this, "购买结束时间必须大于购买开始时间");
							return;
						}

						Intent intent = new Intent();
						Map<String, Object> map = new ArrayMap<>();
						map.put("addparam_denomination", denomination);
						map.put("addparam_money", money);
						map.put("addparam_couponStock", stock);
						map.put("addparam_xgnum", limit);
						map.put("addparam_describe", describe);
						map.put("addparam_dpId", shopId);

						map.put("addparam_buystartDate", startTimeView.getText().toString().trim());
						map.put("addparam_buyendDate", endTimeView.getText().toString().trim());
						// Values go out as typed, except the price, which may have become "0", and
						// the two times, which are trimmed.
						intent.putExtra("map", DataUtil.mapToString(map));
						// -1 is Activity.RESULT_OK, which tells the caller that the map extra is
						// filled.
						setResult(-1, intent);
						finish();
					}
				}
			}
		}
	}

}
