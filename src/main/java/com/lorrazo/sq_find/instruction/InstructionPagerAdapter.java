/*
 * Pager adapter that turns each category map into a tab: the title comes from "NAME", and the page
 * is an InstructionListFragment built from "ID". It reads the list by reference, so the activity's
 * categories list drives the tabs.
 */
package com.lorrazo.sq_find.instruction;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorrazo.ba.app.DataUtil;

import java.util.List;
import java.util.Map;

public class InstructionPagerAdapter extends FragmentStatePagerAdapter {
	private List<Map<String, Object>> items;

	public InstructionPagerAdapter(FragmentManager fm, List<Map<String, Object>> items) {
		super(fm);
		this.items = items;
	}

	@Override
	public Fragment getItem(int position) {
		return InstructionListFragment.newInstance(DataUtil.getStringValue(items.get(position).get("ID")));
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return DataUtil.getStringValue(items.get(position).get("NAME"));
	}
}
