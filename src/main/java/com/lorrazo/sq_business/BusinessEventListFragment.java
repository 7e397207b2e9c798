package com.lorrazo.sq_business;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;

/**
 * The shop of SqBusinessHomepageActivity (its itemId) with the goods it sells: the loader's reply
 * is the shop, its rows go to ProductShelfAdapter, which lets the shop's creator shelve them.
 */
public class BusinessEventListFragment extends BaseListFragment {
	@Override
	protected void createComponents() {
		// The reply is the shop; its rows are the goods shown by ProductShelfAdapter.
		dataSource = new ListFragmentBase();
		adapter = new ProductShelfAdapter();
		dataUrl = "ct/utf8cv.nx?dataType=json&cvId=13181&itemId=" + getActivity().getIntent().getStringExtra("itemId");
	}

	@Override
	protected void onDataChanged() {
		((ProductShelfAdapter) adapter).setOwnerId(DataUtil.toInt(adapter.dataMap.get("创建人编号")));
		super.onDataChanged();
	}
}
