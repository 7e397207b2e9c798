package com.lorrazo.sq_coupon;

/**
 * 优惠活动 (event list rows of 消息类别 14): the coupons on offer of the row's category (of any from
 * the main screen), as a CouponPagerAdapter page of type 1.
 */
public class CouponEventsActivity extends MyCouponActivity {

	@Override
	protected void initPages() {
		String title = getIntent().getStringExtra("title");
		String typeId = getIntent().getStringExtra("typeId");
		// A missing typeId becomes an empty id, so the single page lists coupons of any category.
		showPages(title == null ? "优惠活动" : title, new String[]{"优惠券"}, new String[]{typeId == null ? "" : typeId}, 1);
	}
}
