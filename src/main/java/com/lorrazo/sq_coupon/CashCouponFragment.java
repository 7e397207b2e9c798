/*
 * Shows the paged list of cash coupons. initParams sets up the shared item adapter and builds the
 * data URL from the typeId argument that newInstance stored. onResume reloads the list whenever
 * the user token or the update counter changes.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.sq_events.R;

/**
 * 代金券列表
 */

public class CashCouponFragment extends BaseListFragment {
	private String lastUserKey = "";
	private String typeId;

	public static CashCouponFragment newInstance(String typeId) {
		Bundle args = new Bundle();
		args.putString("typeId", typeId);
		CashCouponFragment fragment = new CashCouponFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void initComponents() {
		listFragment = new ListFragmentBase();
		itemAdapter = new GroupCouponItemAdapter();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void initParams() {
		// Coupon type 1 makes GroupCouponItemAdapter draw rows as cash coupons, and this URL adds
		// couponType=1 to match; the same cvId with couponType=0 gives the group-buy list.
		this.itemAdapter.setItemLayoutId(R.layout.act_sq_groupcoupon_item);
		((GroupCouponItemAdapter) this.itemAdapter).setCouponType(1);
		listLayoutName = "frg_xlistview";
		emptyText = "没有代金券";
		noMoreText = "没有更多代金劵";

		if (getArguments() != null) {
			typeId = getArguments().getString("typeId", "0");
		} else {
			typeId = "0";
		}
		// With typeId "3" the URL ends in "&addparam_type=3"; a fragment made without arguments
		// lists type "0".
		dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=13261&itemId=1&addparam_couponType=1&addparam_type="
				+ typeId;

		super.initParams();
	}

	@Override
	protected void afterInitParams() {
		super.afterInitParams();
	}

	@Override
	public void onResume() {
		super.onResume();

		String newKey = "UID="
				+ UserApp.getInstance().getUserToken()
				+ "&DTID="
				+ UserApp.getInstance().getUpdateCounter(
						"PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		// The first resume always reloads, because lastUserKey starts empty while newKey always
		// begins with "UID="; later resumes reload only after the token or the counter changed.
		if (!lastUserKey.equals(newKey)) {
			lastUserKey = newKey;
			setQueryParams("type=1");
			reload(true, true);
		}
	}
}
