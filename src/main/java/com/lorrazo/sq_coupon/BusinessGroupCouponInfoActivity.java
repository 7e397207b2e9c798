package com.lorrazo.sq_coupon;

import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_events.R;

import java.util.Map;

/**
 * 团购券/代金券详情 for the shop: as the coupon detail, with the buyers as records.
 * couponType 1 is a cash coupon, else a group-buy coupon.
 */
public class BusinessGroupCouponInfoActivity extends BusinessCouponInfoActivity {

	@Override
	protected BaseAdapter createRecordAdapter() {
		// Buyer records use CouponRecordAdapter2 rather than the receivers' adapter.
		CouponRecordAdapter2 adapter = new CouponRecordAdapter2(this, records);
		adapter.setStatus(status);
		return adapter;
	}

	@Override
	protected void showCoupon(Map<String, Object> data) {
		// The parent fills the header and records first; only the shown amount is overwritten
		// afterwards.
		super.showCoupon(data);
		// a group-buy coupon is shown by its price, having no face value
		if (!"1".equals(getIntent().getStringExtra("couponType")))
			((TextView) headerView.findViewById(R.id.tv_denomination)).setText("￥" + DataUtil.toText(data.get("购买金额")));
	}

	@Override
	protected String recordsKey() {
		return "购券记录";
	}
}
