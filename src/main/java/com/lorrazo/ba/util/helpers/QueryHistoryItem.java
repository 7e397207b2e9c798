package com.lorrazo.ba.util.helpers;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;

/**
 * 一条查询历史记录（本地表 common_query_history 的一行）：
 * title, memo, param1 城市代码, param2 子分类, param3/param4 起止站点, param9 服务名称
 */
public class QueryHistoryItem {
	public static final String TABLE_NAME = "common_query_history";
	protected Map<String, Object> data = new HashMap<String, Object>();

	public static String buildQueryUrl(String table, String cityCode, String subKey) {
		// Rows come newest first by id; the city and sub key filters are added only when non-null,
		// so with both null every row is listed.
		String url = "sqldb://" + table + "/get?OrderBy=" + NetUtil.urlEncode("id desc");
		if (cityCode != null)
			url += "&param1=" + NetUtil.urlEncode(cityCode);
		if (subKey != null)
			url += "&param2=" + NetUtil.urlEncode(subKey);
		return url;
	}

	public void loadFromMap(Map<String, Object> map) {
		// Clearing first drops fields of the previous row that the new map lacks.
		data.clear();
		data.putAll(map);
	}

	public String getTitle() {
		return DataUtil.toStr(data.get("title"));
	}

	public String getMemo() {
		return DataUtil.toStr(data.get("memo"));
	}

	public String getServesName() {
		return DataUtil.toStr(data.get("param9"));
	}

	public String getFromSiteName() {
		return DataUtil.toStr(data.get("param3"));
	}

	public String getToSiteName() {
		return DataUtil.toStr(data.get("param4"));
	}

	public void delete() {
		UserApp.getInstance().loadDataByKey("sqldb://" + TABLE_NAME + "/remove?id=" + NetUtil.urlEncode(DataUtil.toStr(data.get("id"))));
	}
}
