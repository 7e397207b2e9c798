/*
 * Shows one page-loaded list of the user's orders, filtered by a type string passed in through the
 * fragment arguments and rendered by OrderCardAdapter. initListParams turns the type into the data
 * URL, and the custom loader's parseLoadedData merges each fetched page into allItems and decides
 * whether more pages exist. onResume triggers a full reload only when the user token or the
 * order-list update counter has changed since the last load.
 */
package com.lorrazo.sq_order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.sq_products.R;

import java.util.List;
import java.util.Map;

public class OrderListFragment extends BaseListFragment {

    private String typeId;
    private String lastQueryKey = "";

    /**
     * The type is stored in the arguments bundle, so it is still there when the system recreates
     * the fragment.
     */
    public static OrderListFragment newInstance(String typeId) {
        Bundle args = new Bundle();
        args.putString("typeId", typeId);
        OrderListFragment fragment = new OrderListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void createLoaderAndAdapter() {
        dataLoader = new ListFragmentBase() {
            @Override
            protected void parseLoadedData() {
                List<Map<String, Object>> cvols = DataUtil.extractList(dataMap, resultKey,
                        "账单", "账单");
                pageItems.clear();
                pageItems.addAll(cvols);
                // Page 1 means a fresh load, so earlier rows are dropped; later pages are
                // appended.
                if (pageIndex == 1)
                    allItems.clear();
                allItems.addAll(cvols);
                // A positive pageSize from the server replaces the current one; zero or a missing
                // value leaves it unchanged.
                int n = DataUtil.toInt(dataMap.get("pageSize"));
                if (n > 0)
                    pageSize = n;
                // A short page ends paging; e.g. pageSize 10 with 7 rows sets hasMore false, while
                // exactly 10 rows keeps it true until a later page comes back short.
                if (pageSize == 0 || cvols.size() < pageSize)
                    hasMore = false;
            }
        };
        // Passing this lets the adapter refresh the list after confirming receipt.
        itemAdapter = new OrderCardAdapter(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void initListParams() {
        itemAdapter.setItemLayoutId(R.layout.act_myorder_item);
        listViewCtName = "frg_xlistview";
        emptyText = "没有订单";
        noMoreText = "没有更多订单";
        // Falls back to "0" when there are no arguments or no typeId key.
        if (getArguments() != null) {
            typeId = getArguments().getString("typeId", "0");
        } else {
            typeId = "0";
        }
        // The type is appended as-is, e.g. typeId "2" ends the URL with "addparam_type=2".
        dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=710838&itemId=1&addparam_type="+ typeId;
        super.initListParams();
    }

    /**
     * Read only in initListView, so it must be set before the list view is initialised to take
     * effect.
     */
    public boolean pullLoadEnabled = true;
    @Override
    protected void initListView() {
        xListView.setPullLoadEnable(pullLoadEnabled);
        super.initListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload only when the user or the order list update counter has changed
        String queryKey = "UID=" + UserApp.getInstance().getUserToken() + "&DTID=" +
                UserApp.getInstance().getUpdateCounter("ORDERLIST_"+UserApp.getInstance().getUserId());
        // lastQueryKey starts empty, so the first resume always loads; e.g. "UID=t&DTID=3"
        // changing to "DTID=4" reloads, and an unchanged key skips the request.
        if (!lastQueryKey.equals(queryKey)) {
            lastQueryKey = queryKey;
            setExtraParams("type=1");
            loadListData(true, true);
        }
    }
}
