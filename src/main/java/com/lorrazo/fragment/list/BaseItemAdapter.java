package com.lorrazo.fragment.list;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.ctact.CtListViewAdapter;

import java.util.List;
import java.util.Map;

/**
 * Row adapter of a list fragment: fills each row from its item map like CtListViewAdapter, then
 * lets the fragment's customizer change the row.
 */
public class BaseItemAdapter extends CtListViewAdapter {
	// the whole reply of the fragment's loader (rows and the other values of the list data)
	public Map<String, Object> dataMap;
	public BaseListFragment.ListCustomizer customizer;

	/**
	 * Another name for getItemList.
	 */
	public List<Map<String, Object>> getItems() {
		return getItemList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is filled the usual way first. The customizer then gets the filled row and may
		// return a different view. With no customizer, the row is used as it is.
		View v = super.getView(position, convertView, parent);
		if (customizer != null)
			v = customizer.customizeItemView(this, position, v);
		return v;
	}
}
