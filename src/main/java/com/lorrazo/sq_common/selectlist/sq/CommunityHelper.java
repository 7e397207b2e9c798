/*
 * Saves a chosen community and its optional sub-area into OrgPrefs, and loads the sub-areas under
 * a parent ID for a ListCallback. saveCommunity first writes the community fields with the area
 * tree, then marks "REFRESH_CUR_ORG", then writes the sub-area fields. loadSubAreas runs the
 * request through a CtUrlDataLoader and reports the result only through its callback.
 */
package com.lorrazo.sq_common.selectlist.sq;

import android.content.Context;
import android.util.SparseArray;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ParamUtils;

import java.util.List;
import java.util.Map;

public class CommunityHelper {

	/**
	 * 保存选中的小区信息
	 */
	public static void saveCommunity(Context context,
			Map<String, Object> m,
			SparseArray<String> areaTrees, Map<String, Object> subArea) {
		// Each field is read from the map by a fixed key and turned into a String by concatenating
		// it with "".
		OrgPrefs.saveOrgInfo(context,
				"" + m.get("ID"), 
				"" + m.get("爱社区原先编号"),
				"" + m.get("名称简称"), 
				"" + m.get("名称"),
				"" + m.get("群组编号"), 
				"" + m.get("会话编号"), 
				"" + m.get("所属城市社区ID"), 
				areaTrees);
		ParamUtils.clearUserFields("REFRESH_CUR_ORG");
		//设置默认的小区信息
		if (subArea != null) {
			OrgPrefs.saveXqOrgInfo(context, 
					"" + subArea.get("ID"), 
					"" + subArea.get("爱社区原先编号"),
					"" + subArea.get("名称简称"), 
					"" + subArea.get("名称"), 
					"" + subArea.get("群组编号"), 
					"" + subArea.get("会话编号"), 
					"" + subArea.get("所属城市社区ID"));
		}else {
			// With no sub-area, all seven sub-area fields are overwritten with empty strings, so
			// an earlier sub-area cannot stay paired with the new community.
			OrgPrefs.saveXqOrgInfo(context, 
					"", 
					"",
					"", 
					"", 
					"", 
					"", 
					"");
		}
	}

	/**
	 * 获取指定 pid 下的小区数据
	 */
	public static void loadSubAreas(final Context context, String pid,
			boolean refresh, final ListCallback callback) {
		CtUrlDataLoader dcl = new CtUrlDataLoader();
		dcl.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader dl) {
				// The callback gets a list only when "itemList" exists, is a List and is
				// non-empty; in every other case it gets null, never an empty list.
				if (dl.dataMap.get("itemList") != null && dl.dataMap.get("itemList") instanceof List && ((List<Map<String, Object>>)dl.dataMap.get("itemList")).size() > 0) {
					if (callback != null) {
						callback.onLoaded(DataUtil.extractListFromMap(dl.dataMap, null,"itemList", "colNameList"));
					}
				}else if (callback != null) {
					callback.onLoaded(null);
				}
			}

			@Override
			public void onDataError(String errmsg) {
				// Errors and cancels only show a message; the callback is not invoked in either
				// case.
				UserApp.showAlert(context, "错误", errmsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void afterFetchData() {
				
			}
		});
		
		// pid is appended to the URL as given, without URL encoding.
		dcl.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + pid;
		dcl.init(context, 1);
		if (refresh) {
			dcl.refreshData();
		}else {
			dcl.loadData();
		}
	}

	/**
	 * Receives null when the response has no usable "itemList".
	 */
	public interface ListCallback{
		void onLoaded(List<Map<String, Object>> list);
	}
}
