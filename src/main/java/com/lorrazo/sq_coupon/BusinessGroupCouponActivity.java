package com.lorrazo.sq_coupon;

/**
 * The shop's 团购券 (couponType 0, pages of type 3) or 代金券 (couponType 1, pages of type 6),
 * current (STATUS 0) or expired.
 */
public class BusinessGroupCouponActivity extends MyCouponActivity {

	@Override
	protected void initPages() {
		String[] titles = {"未过期", "已过期"};
		String[] ids = {"0", "1"};
		// Only "1" gives cash coupons; a missing or other couponType shows group-buy coupons.
		if ("1".equals(getIntent().getStringExtra("couponType")))
			showPages("代金券", titles, ids, 6);
		else
			showPages("团购券", titles, ids, 3);
	}
}
