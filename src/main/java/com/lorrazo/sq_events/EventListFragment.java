/*
 * Handles each loaded page of the cached list: the page's items replace pageItems and are appended
 * to allItems, which is cleared on page 1. A page shorter than pageSize, or shorter than 25 when
 * pageSize is not positive, ends paging.
 */
package com.lorrazo.sq_events;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.fragment.base.ListFragmentBase;

import java.util.List;
import java.util.Map;

public class EventListFragment extends ListFragmentBase {
    public EventListFragment() {
        this.cacheTableName = "lr_plaza_list";
    }
    @SuppressWarnings("unchecked")
    @Override
    protected void onDataLoaded() {
        List<Map<String, Object>> objets = DataUtil.getMapList(dataMap, this.dataKey, "itemList_WmList", "");
        pageItems.clear();
        pageItems.addAll(objets);
        if (pageIndex == 1) allItems.clear();
        this.allItems.addAll(objets);
        int limitCount = this.pageSize;
        if (limitCount <= 0) limitCount = 25;
        if (objets.size() < limitCount)
            this.hasMore = false;
    }

}
