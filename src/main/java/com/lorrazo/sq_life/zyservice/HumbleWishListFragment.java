/*
 * Loads one tab of the wish list: arguments set by newInstance choose the list endpoint and the
 * type filter in initUrls. reloadIfChanged builds a key from the user token and the "WISHLIST_"
 * update counter and reloads only when that key differs from the last one seen.
 * SqGjApplyWishActivity and WishListAdapter bump that counter, and the adapter also calls
 * onChanged for an immediate reload. Voice playback is stopped when the fragment pauses or becomes
 * hidden.
 */
package com.lorrazo.sq_life.zyservice;

import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.VoicePlayer;

public class HumbleWishListFragment extends BaseListFragment implements WishListAdapter.OnWishChangedListener {

	private String pageType;
	String type;
	private String lastParams = "";
	private String titleTag = "";

	/**
	 * Values travel in the arguments Bundle, so a fragment re-created by the framework still finds
	 * them.
	 */
	public static HumbleWishListFragment newInstance(String type, String titleTag, String pageType) {

		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("titleTag", titleTag);
		args.putString("pageType", pageType);
		HumbleWishListFragment fragment = new HumbleWishListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void initComponents() {
		fragmentBase = new ListFragmentBase();
		// initUrls casts adapter to WishListAdapter, so whatever is assigned here must stay that
		// type.
		adapter = new WishListAdapter();
	}

	@Override
	public void initUrls() {
		adapter.setItemLayoutId(R.layout.act_sq_humblewish_list_item);
		listLayoutName = "frg_xlistview";
		emptyText = "没有相关信息";
		noMoreText = "没有更多记录了";
		// With no arguments, type and pageType fall back to "0" and titleTag keeps "".
		if (getArguments() != null) {
			type = getArguments().getString("type", "0");
			titleTag = getArguments().getString("titleTag", "");
			pageType = getArguments().getString("pageType", "0");
		} else {
			type = "0";
			pageType = "0";
		}

		((WishListAdapter)adapter).setPageType(pageType);
		((WishListAdapter)adapter).setListener(this);

		// Page type "0" queries cvId 711040, and any other value queries 711038; both carry the
		// same user, type and org parameters.
		if (pageType.equals("0")) {
			dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=711040&itemId=1&addparam_USERID="
					+ UserApp.getInstance().getUserId() + "&addparam_TYPE=" + type + "&addparam_QID=" + OrgPrefs.getCurSqPId()
					+ "&addparam_SQID=" + OrgPrefs.getCurXqId();
		} else {
            dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=711038&itemId=1&addparam_USERID="
                    + UserApp.getInstance().getUserId() + "&addparam_TYPE=" + type + "&addparam_QID=" + OrgPrefs.getCurSqPId()
                    + "&addparam_SQID=" + OrgPrefs.getCurXqId();
		}

		super.initUrls();
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadIfChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		VoicePlayer.stop();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser) {
			VoicePlayer.stop();
		}
	}

	/**
	 * lastParams starts as "", so the first resume always loads. For example, token "abc" with
	 * counter 3 gives "UID=abc&DTID=3"; after a submit raises the counter to 4, the key differs
	 * and the list reloads once.
	 */
	public void reloadIfChanged() {
		String curParams = "UID=" + UserApp.getInstance().getUserToken() + "&DTID="
				+ UserApp.getInstance().getUpdateCounter("WISHLIST_" + UserApp.getInstance().getUserId());
		if (!lastParams.equals(curParams)) {
			lastParams = curParams;
			// The extra parameter is fixed at "type=1" for every tab; the tab's own type is
			// already part of dataUrl.
			setExtraParams("type=" + "1");
			loadListData(true, false);
		}
	}

	@Override
	protected void resetList() {
		super.resetList();
	}

	/**
	 * Reloads without touching lastParams, so the counter bump the adapter makes before calling
	 * this causes one more reload on the next onResume.
	 */
	@Override
	public void onChanged() {
		loadListData(true, false);
	}
}
