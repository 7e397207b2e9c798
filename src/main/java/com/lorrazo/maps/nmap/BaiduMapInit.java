/*
 * Holds static Baidu map state. init builds a BMapManager, stores the first string as key and sets
 * PagedLoader's class, and getMapManager hands that manager out as an Object for callers to cast.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;

import com.baidu.mapapi.BMapManager;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.maps.objmap.LocationFetcher;

public class BaiduMapInit {

	public static String apikey = "YOUR_BAIDU_MAP_API_KEY";
	public static boolean isinited = false;
	protected static BMapManager bmm = null;
	protected static String key = "abcdef";

	public void init(Context context, String param1, String param2) {
		if (isinited)
			return;
		bmm = new BMapManager(context);
		key = param1;
		bmm.init(null);// no callback
		PagedLoader.ownClass = LocationFetcher.class; // 默认使用这个类
	}

	// 返回地图管理器
	public static Object getMapManager() {
		return bmm;
	}
}
