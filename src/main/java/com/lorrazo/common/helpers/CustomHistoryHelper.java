/*
 * Shows and loads query history for the current activity. init must run first: it looks up the
 * history container and list by id and stores the recall listener. loadHistory refills the
 * inherited historyItems from data keyed by a query URL. showHistory renders a given list into the
 * inherited historyView if set, else into the ListView through a SimpleAdapter, wiring a tap to
 * recall and a long press to the delete dialog.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.QueryHistoryHelper;
import com.lorrazo.ba.util.helpers.QueryHistoryItem;
import com.lorrazo.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomHistoryHelper extends QueryHistoryHelper {
	private ListView historyList;
	
	@Override
	public void init(Activity a_, QueryHistoryHelper.OnRecallHistoryListener aListener_) {
		activity=a_;
		historyLayout = (RelativeLayout)activity.findViewById(R.id.history_layout);
		historyList = (ListView)activity.findViewById(R.id.history_content);
		recallListener = aListener_;
	}
	
	/**
	 * A null container makes this do nothing and an empty list hides it; otherwise it is shown and
	 * filled.
	 */
	@Override
	public void showHistory(List aHistoryList){
		if (aHistoryList.size()>0 && historyLayout!=null){
			historyLayout.setVisibility(RelativeLayout.VISIBLE);
			if (historyView!=null){
				fillHistoryView(historyView, aHistoryList);
				return;
			}else if (historyList!=null){
				ListView aHistoryListView=historyList;
				List<HashMap<String, Object>> aListData = new ArrayList();
				HashMap<String, Object> m;
				for (int i=0; i<aHistoryList.size(); i++){
					m=new HashMap();
					QueryHistoryItem aHistoryItem = (QueryHistoryItem)aHistoryList.get(i);
					// Train-number rows show the title as memo and a from-to route as name,
					// violation rows show the stored memo, and others show the current city name.
					if ("SERVES_TRAIN_NUMBER".equals(aHistoryItem.getServesName())){
						m.put("memo", aHistoryItem.getTitle());
						m.put("name", aHistoryItem.getFromSiteName()+"-"+aHistoryItem.getToSiteName());
					}else if ("SERVES_VIOLATION".equals(aHistoryItem.getServesName())){
						m.put("memo", aHistoryItem.getMemo());
						m.put("name", aHistoryItem.getTitle());
					}else{
						m.put("memo", UserApp.getInstance().getCityName());
						m.put("name", aHistoryItem.getTitle());
					}
					aListData.add(m);
				}
				SimpleAdapter aDataAdapter=new SimpleAdapter(aHistoryListView.getContext(), aListData, R.layout.comm_history_list_item, 
						 new String[] { "memo", "name" },new int[] { R.id.textView_HistoryItemMemo, R.id.textView_HistoryItemName });
				aHistoryListView.setAdapter(aDataAdapter);
				// Runs after setAdapter, since it measures the adapter's rows.
				TitleBarHelper.fitListViewHeight(aHistoryListView);
				aHistoryListView.setOnItemClickListener(new HistoryItemClickListener(this));
				// The same list is passed, so delete options index the rows as shown.
				aHistoryListView.setOnItemLongClickListener(new HistoryItemLongClickListener(this, aHistoryList));
				return;
			}
		}else if (historyLayout!=null) historyLayout.setVisibility(RelativeLayout.GONE);
	}
	
	@Override
	public void loadHistory(){
		historyItems.clear();
		
		String cityCode =UserApp.getInstance().getCityCode(); 
		if ("SERVES_TRAIN_NUMBER".equals(servesName)){
			// Train-number history is not tied to a city, so no city code goes into the URL.
			cityCode = null;
		}
		
		String aUrl = QueryHistoryItem.buildQueryUrl("common_query_history", cityCode, subKey);
		aUrl += "&param9="+NetUtil.urlEncode(servesName);
		Object dataSrc = UserApp.getInstance().loadDataByKey(aUrl);
		
		// A result that is not a List leaves historyItems empty after the clear above.
		if (dataSrc instanceof List){
			List<Map<String, Object>> historyList = DataUtil.toMapList(dataSrc); 		 
			for (Map<String, Object> h:historyList){
				QueryHistoryItem aHistoryItem = new QueryHistoryItem();
				aHistoryItem.loadFromMap(h);
				historyItems.add(aHistoryItem);
			}
		}
	}
}
