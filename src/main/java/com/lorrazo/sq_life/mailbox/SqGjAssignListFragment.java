/*
 * Supplies a list fragment whose loader appends each fetched page to the full list and stops
 * paging when a page comes back short.
 */
package com.lorrazo.sq_life.mailbox;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;

import java.util.List;
import java.util.Map;

public class SqGjAssignListFragment extends BaseListFragment {
    @Override
    protected void initDataLoader() {
        dataLoader = new ListFragmentBase() {
            @Override
            protected void parseData() {
                // newItems holds only the rows of the page just parsed.
                List<Map<String, Object>> newRes = DataUtil.parseList(dataMap, listKey, "", "");
                newItems.clear();
                newItems.addAll(newRes);
                // Page 1 starts a fresh list; later pages append to it.
                if (pageIndex == 1) {
                    allItems.clear();
                }
                allItems.addAll(newRes);
                // Example: a server pageSize of 10 with 7 rows sets pageSize to 10 and hasMore to
                // false; a value that is not positive keeps the current pageSize.
                int iPageRcdSize=DataUtil.parseInt(dataMap.get("pageSize"));
                if(iPageRcdSize>0)
                    pageSize=iPageRcdSize;
                if (pageSize==0 || newRes.size()<pageSize) {
                    hasMore = false;
                }
            }
        };
        itemAdapter = new BaseItemAdapter();
    }
}
