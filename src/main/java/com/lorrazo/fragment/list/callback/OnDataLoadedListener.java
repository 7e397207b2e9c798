package com.lorrazo.fragment.list.callback;

import java.util.List;
import java.util.Map;

/**
 * Told the rows of a list fragment each time a page has been loaded and shown.
 */
public interface OnDataLoadedListener {
	/**
	 * dataList is the loader's list of all rows loaded so far, the same list object it keeps.
	 */
	public void onDataLoaded(List<Map<String, Object>> dataList);
}
