/*
 * Shows the paged list of group-buy coupons through GroupCouponItemAdapter, which draws rows as
 * group-buy coupons while its coupon type stays at the default 0. initParams sets the layout,
 * texts and data URL before calling the base version. onResume reloads whenever the user token or
 * the current user's update counter changes.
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
 * 团购券列表
 */
public class GroupBuyCouponFragment extends BaseListFragment {

	private String lastUserKey = "";
	private String typeId;

	public static GroupBuyCouponFragment newInstance(String typeId) {
		Bundle args = new Bundle();
		args.putString("typeId", typeId);
		GroupBuyCouponFragment fragment = new GroupBuyCouponFragment();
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
		this.itemAdapter.setItemLayoutId(R.layout.act_sq_groupcoupon_item);
		listLayoutName = "frg_xlistview";
		emptyText = "没有团购券";
		noMoreText = "没有更多团购劵";

		if (getArguments() != null) {
			typeId = getArguments().getString("typeId", "0");
		} else {
			typeId = "0";
		}
		// Same source as the cash coupon list but with couponType=0, so typeId "4" yields
		// "...&addparam_type=4&addparam_couponType=0".
		dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=13261&itemId=1&addparam_type="
				+ typeId + "&addparam_couponType=0";

		super.initParams();
	}

	@Override
	protected void afterInitParams() {
		super.afterInitParams();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The counter is read under PLAZAWXBBS_ followed by the user id, so switching user also
		// changes the key and forces a reload.
		String newKey = "UID="
				+ UserApp.getInstance().getUserToken()
				+ "&DTID="
				+ UserApp.getInstance().getUpdateCounter(
						"PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		if (!lastUserKey.equals(newKey)) {
			lastUserKey = newKey;
			setQueryParams("type=1");
			reload(true, true);
		}
	}

}
