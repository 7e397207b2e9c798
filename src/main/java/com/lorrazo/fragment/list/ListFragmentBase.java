/*
 * buildDataUrl merges the page-number aliases and writes custDataUrl; the inherited loading then
 * fetches that url. The reply passes through parseJsonData, parseData and parseLoadedData to
 * onDataLoaded, which stores the page's rows and decides hasMore. pageItems and items/itemList are
 * the same list objects as newItems and allItems, and clear/addAll keep them so.
 */
package com.lorrazo.fragment.list;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of a list fragment's rows from dataUrl (plus pageNo and pageSize) and keeps the
 * rows of this page (newItems) and of all pages loaded so far (allItems). The names under which
 * the list screens read these fields all refer to the same values.
 */
public class ListFragmentBase extends CtUrlDataLoader {
	public String dataUrl;
	public BaseListFragment.ListCustomizer customizer;
	// column list of the rows (null: taken from each reply)
	public Object columnInfo, dataKey, listKey, resultKey;
	// number of the page being loaded, starting at 1
	public int pageNo = 1, pageIndex = 1, curPage = 1;
	/**
	 * The value last written to all three names, which lets syncPageNo tell which name a caller
	 * changed.
	 */
	private int syncedPageNo = 1;
	public int pageSize = 20;
	public boolean hasMore = true;
	public boolean preloadEnabled = false;
	public List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> pageItems = newItems;
	public List<Map<String, Object>> allItems = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> items = allItems, itemList = allItems;

	public List<Map<String, Object>> getDataList() {
		return allItems;
	}

	// a page may come from a saved reply that is still valid (else always from the server)
	public boolean isCacheEnabled() {
		return false;
	}

	// the saved first page is shown while it is loaded again
	public boolean isPreloadEnabled() {
		return preloadEnabled;
	}

	// takes the page number from whichever of its names was changed and gives it to all of them
	private void syncPageNo() {
		// If pageNo itself changed, it wins. Otherwise the changed alias is taken: for example,
		// with all three at 1 and curPage set to 3, pageNo becomes 3 and then all names become 3.
		if (pageNo == syncedPageNo) {
			if (pageIndex != syncedPageNo)
				pageNo = pageIndex;
			else if (curPage != syncedPageNo)
				pageNo = curPage;
		}
		pageIndex = curPage = syncedPageNo = pageNo;
	}

	public void buildDataUrl() {
		syncPageNo();
		// A null dataUrl becomes an empty url that carries only the page parameters.
		String url = dataUrl == null ? "" : dataUrl;
		url = NetUtil.setUrlParam(url, "pageNo", Integer.toString(pageNo));
		url = NetUtil.setUrlParam(url, "pageSize", Integer.toString(pageSize));
		// The customizer receives the url with pageNo and pageSize already set.
		custDataUrl = (customizer != null) ? customizer.customizeUrl(this, url) : url;
	}

	@Override
	public void parseJsonData(JSONObject jsonData) throws JSONException {
		super.parseJsonData(jsonData);
		parseData();
	}

	// parseData, parseLoadedData and onDataLoaded: a list overrides one of them to read its rows
	protected void parseData() {
		parseLoadedData();
	}

	protected void parseLoadedData() {
		onDataLoaded();
	}

	protected void onDataLoaded() {
		List<Map<String, Object>> rows = DataUtil.getMapList(dataMap, columnInfo, "itemList", "colNameList");
		newItems.clear();
		newItems.addAll(rows);
		// Page 1 replaces the accumulated rows; every later page is appended.
		if (pageNo == 1)
			allItems.clear();
		allItems.addAll(rows);
		// A positive pageSize in the reply replaces the requested one.
		int n = DataUtil.toInt(dataMap.get("pageSize"));
		if (n > 0)
			pageSize = n;
		// A full page means another may follow: with pageSize 20, a page of 20 rows sets hasMore
		// true and one of 13 sets it false.
		hasMore = pageSize > 0 && rows.size() >= pageSize;
	}
}
