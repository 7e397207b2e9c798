/*
 * Lists coupons for one category page. initParams picks the event_coupon_item layout, the
 * empty-list texts and a data URL carrying typeId, then hands over to the base list fragment.
 * onResume builds a key from the user token and update counter, compares it with the last key
 * seen, and reloads the list only when the two differ.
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
 *  优惠券列表
 */

public class CouponListFragment extends BaseListFragment {
	private String lastUserKey = "";
	private String typeId;


	public static CouponListFragment newInstance(String typeId){
		Bundle args = new Bundle();
		args.putString("typeId", typeId);
		CouponListFragment fragment = new CouponListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void initComponents() {
		listFragment = new ListFragmentBase();
		itemAdapter = new CouponListAdapter();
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
		this.itemAdapter.setItemLayoutId(R.layout.event_coupon_item);
		listLayoutName = "frg_xlistview";
		emptyText = "没有优惠劵";
		noMoreText = "没有更多优惠劵";

		// A fragment made without newInstance has no arguments and lists type "0".
		if (getArguments() != null) {
			typeId = getArguments().getString("typeId", "0");
		}else {
			typeId = "0";
		}
		dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=12742&itemId=1&addparam_type="+ typeId;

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
		// The first resume always reloads, as the stored key starts empty while newKey always
		// starts with "UID=".
		if (!lastUserKey.equals(newKey)) {
			lastUserKey = newKey;
			setQueryParams("type=1");
			reload(true, true);
		}
	}
}
