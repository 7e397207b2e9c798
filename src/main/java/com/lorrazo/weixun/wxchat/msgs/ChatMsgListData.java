/*
 * Loads chat messages into a cache that is always enabled and kept for ten years. After each parse
 * it marks every message with NeedDisplayDate, which says whether that message's time should be
 * shown.
 */
package com.lorrazo.weixun.wxchat.msgs;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.fragment.list.ListFragmentBase;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgListData extends ListFragmentBase {
	public ChatMsgListData() {
		cacheTableName = "ctsys_wx_chatmsglist";
		// 3600000 ms is one hour, multiplied by 24 hours, 365 days and 10 years.
		cacheExpireTm = 3600000L*24*365*10; //10年
	}	
	@Override
	public boolean isCacheEnabled() {
		return true;
	}
	@Override
	public boolean isPreloadEnabled() {
		return preloadEnabled;
	}
	@Override
	public void parseJsonData(JSONObject jobj) throws JSONException{
		super.parseJsonData(jobj);
		if(itemList.size() > 0){// 判断超过3分钟就显示时间
			// Each item is compared with the next one: a gap under three minutes gives 0,
			// otherwise 1. Example: 10:05 against 10:01 is a four-minute gap, so 1, while 10:05
			// against 10:04 gives 0. A negative difference is also under the limit and gives 0.
			for(int i=0; i< itemList.size()-1; i++){
				Map<String, Object> currentItem = itemList.get(i);
				Map<String, Object> nextItem = itemList.get(i + 1);
				Date d1 = DataUtil.toDate(currentItem.get("发表时间"));
				Date d2 = DataUtil.toDate(nextItem.get("发表时间"));
				long diff = d1.getTime() - d2.getTime();
				if(diff < 3 * 60 * 1000){
					currentItem.put("NeedDisplayDate", "0"); 
				}else{
					currentItem.put("NeedDisplayDate", "1"); 				
				}
			}
			// The last item has no next item to compare with, so it always gets 1.
			itemList.get(itemList.size() - 1).put("NeedDisplayDate", "1");
		}
	}
}
