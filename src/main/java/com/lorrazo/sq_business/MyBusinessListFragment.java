package com.lorrazo.sq_business;

import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;

/**
 * My shops in SqBusinessSettledActivity: the shops the user created, one BusinessListAdapter row
 * each (data URL and row layout from the fragment's layout tag).
 */
public class MyBusinessListFragment extends BaseListFragment {
	@Override
	protected void createComponents() {
		// Plain ListFragmentBase source: the data URL and row layout come from the layout tag, not
		// from code here.
		dataSource = new ListFragmentBase();
		adapter = new BusinessListAdapter();
	}
}
