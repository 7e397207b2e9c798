package com.lorrazo.sq_coupon;

import android.widget.BaseAdapter;

/**
 * 团购券/代金券详情 for the shop: as the coupon detail, with the buyers as records.
 * couponType 1 is a cash coupon, else a group-buy coupon.
 */
public class BusinessGroupCouponInfoActivity extends BusinessCouponInfoActivity {

	@Override
	protected BaseAdapter createRecordAdapter() {
		CouponRecordAdapter2 adapter = new CouponRecordAdapter2(this, records);
		adapter.setStatus(status);
		return adapter;
	}

	@Override
	protected String recordsKey() {
		return "购券记录";
	}
}
