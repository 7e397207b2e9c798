package com.lorrazo.sq_coupon;

/**
 * The shop's 优惠券 (from my shops' popup): the coupons it created, current (STATUS 0) or expired,
 * as CouponPagerAdapter pages of type 1.
 */
public class BusinessCouponActivity extends MyCouponActivity {

	@Override
	protected void initPages() {
		// Page ids 0 and 1 are the expired filter; type 1 picks the shop's coupon list.
		showPages("优惠券", new String[]{"未过期", "已过期"}, new String[]{"0", "1"}, 1);
	}
}
