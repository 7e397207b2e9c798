/*
 * Builds a ViewPager of coupon lists plus a row of tabs from one call to showPages. onCreate finds
 * the pager and tab row before calling initPages, which subclasses override to pass their own
 * title, page titles, ids and list type. Tab taps move the pager, and page changes recolour the
 * tabs through markTab, so both stay in step.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_events.R;

/**
 * 我的优惠券: one page per coupon state, each a CouponPagerAdapter list of the given type.
 */
public class MyCouponActivity extends CtFragmentActivity {
	protected ViewPager pager;
	protected LinearLayout tabLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_coupon_pager);
		CtActEnvHelper.createCtTagUI(this, null, null);
		pager = (ViewPager) findViewById(R.id.vp_coupon);
		tabLayout = (LinearLayout) findViewById(R.id.ll_tabs);
		initPages();
	}

	protected void initPages() {
		// Titles and ids pair by index: 未使用 goes with "0", 已使用 with "1" and 已过期 with "2".
		showPages("我的优惠券", new String[]{"未使用", "已使用", "已过期"}, new String[]{"0", "1", "2"}, 0);
	}

	/**
	 * titles and ids go to CouponPagerAdapter together; type picks the list fragment of every page.
	 */
	protected void showPages(String title, String[] titles, String[] ids, int type) {
		CtActEnvHelper.setViewValue(this, "middle_title", title);
		pager.setAdapter(new CouponPagerAdapter(getSupportFragmentManager(), titles, ids, type));
		// Each title gets one tab with width 0 and weight 1, so the tabs share the row evenly;
		// with three titles each takes a third.
		for (int i = 0; i < titles.length; i++) {
			final int index = i;
			TextView tab = new TextView(this);
			tab.setText(titles[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(index);
				}
			});
			tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		// Swiping pages also recolours the tabs, not just tapping them.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markTab(position);
			}
		});
		// The pager opens on page 0, so the first tab is marked at once.
		markTab(0);
	}

	/**
	 * Gives the tab at position the lr_red colour and every other tab dark grey.
	 */
	private void markTab(int position) {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			((TextView) tabLayout.getChildAt(i)).setTextColor(i == position ? getResources().getColor(R.color.lr_red) : Color.DKGRAY);
		}
	}
}
