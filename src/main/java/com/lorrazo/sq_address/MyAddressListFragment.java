/*
 * Wires the address list to a plain ListFragmentBase data source and an AddressAdapter in
 * createComponents; the other overrides only delegate to the base class.
 */
package com.lorrazo.sq_address;

import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;

/**
 * 地址管理的列表fragment
 */
public class MyAddressListFragment extends BaseListFragment{

	@Override
	protected void createComponents() {
		dataSource = new ListFragmentBase();
		adapter = new AddressAdapter();
	}
	
	@Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
    }

    @Override
    public void loadList() {
        super.loadList();
    }

    @Override
    protected void updateView() {
        super.updateView();
    }
}
