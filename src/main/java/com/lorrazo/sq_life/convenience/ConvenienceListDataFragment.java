/*
 * Fetches one page of convenience businesses from the business-list endpoint and works out whether
 * another page exists. buildDataUrl adds the page number and the limit, then lets the environment
 * helper and an optional customizer rewrite the URL; parseData appends the page's rows and sets
 * hasMore.
 */
package com.lorrazo.sq_life.convenience;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.ListFragmentBase;

import java.util.List;
import java.util.Map;

public class ConvenienceListDataFragment extends ListFragmentBase {
	public ConvenienceListDataFragment(){
		super();
		this.cacheTableName = "sq_convenience_list";
    }

	@Override
	public void buildDataUrl() {
		String furl = UserApp.getServerRoot() + "/wisq_apidata.nx?api_act=business/lists&page=" + pageNo;
		// The limit parameter is sent only when the page size is above 1; otherwise the server
		// decides the page size.
		if (pageSize > 1)
			furl += "&limit=" + pageSize;
		furl = CtActEnvHelper.checkSpecValueEx(theCtx, furl, this, dataMap, true);
		custDataUrl = (customizer != null) ? customizer.customizeUrl(this, furl) : furl;
	}

	@Override
	protected void parseData() {
		newItems.clear();
        if (pageNo == 1)
        	allItems.clear();
		if ((dataMap != null) && (dataMap.get("itemList") != null)
                && (dataMap.get("itemList") instanceof List)) {
			List< Map<String, Object> > res = DataUtil.getItemList(dataMap, columnInfo, "itemList", "colNameList");
			for (Map<String,Object> rs : res) {
                // Rows with no telephone get an empty string, so views bound to that column show
                // blank text rather than null.
                if (rs.get("telephone") == null)
                	rs.put("telephone", "");
            }

            newItems.addAll(res);
			allItems.addAll(res);
		}
		// A page size of 0 or less is treated as 10 for the end-of-data check.
		int pgSize = pageSize;
		if (pgSize <= 0)
			pgSize = 10;

		// A short page means the data has run out; with a page size of 10, a page of 7 rows sets
		// hasMore to false, and a page of exactly 10 keeps it true.
		if (newItems.size() < pgSize)
			hasMore = false;
		else
			hasMore = true;
	}
}
