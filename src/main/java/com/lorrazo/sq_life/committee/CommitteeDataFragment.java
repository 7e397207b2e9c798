/*
 * Loads committee list data for a list fragment from the server root plus the configured data URL,
 * and keeps the whole result on a single page. parseData takes the "itemList" array from the
 * parsed response and adds it to both the new and the accumulated item lists.
 */
package com.lorrazo.sq_life.committee;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.ListFragmentBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommitteeDataFragment extends ListFragmentBase {
	public CommitteeDataFragment() {
		cacheTableName = "sq_list";
		// The list is fetched in one request, so there is never a further page to load.
		hasMore = false;
	}

	@Override
	public void buildDataUrl() {
		String url = UserApp.getServerRoot() + dataUrl;
        url = CtActEnvHelper.checkSpecValueEx(theCtx, url, this, dataMap, true);
        custDataUrl = (customizer!=null) ? customizer.customizeUrl(this,url):url;
    }

	@Override
	protected void parseData() {
		List< Map< String, Object > > res;
		// A missing "itemList", or one that is not a List, yields an empty result instead of an
		// error.
		if (dataMap.get("itemList") != null && (dataMap.get("itemList") instanceof List)) {
			res = DataUtil.toMapList(dataMap.get("itemList"));
		} else {
			res = new ArrayList<Map<String,Object>>();
		}
		newItems.clear();
        newItems.addAll(res);
        // Page 1 starts a fresh list; a later page would append to the rows already held.
        if (pageNo == 1) allItems.clear();
		allItems.addAll(res);
		hasMore = false;
	}
}
