// Stand-in for MKSearch of the Baidu map SDK 2.x, which no registry serves. It holds no map data:
// a reverse geocode answers with the point and empty address parts, POI and route searches answer
// "result not found" (error 100); answers come later on the main thread, as the SDK's do.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKSearch {
	public static final int ERROR_RESULT_NOT_FOUND = 100;
	private MKSearchListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public void destory() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Ignores the policy and returns 0, unlike the SDK, which applies it to later driving
	 * searches.
	 */
	public int setDrivingPolicy(int policy) {
		return 0;
	}

	public int reverseGeocode(final GeoPoint point) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MKAddrInfo info = new MKAddrInfo();
				info.type = MKAddrInfo.MK_REVERSEGEOCODE;
				info.geoPt = point;
				if (listener != null)
					listener.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}

	public int poiSearchInCity(String city, String key) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetPoiResult(null, 0, ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetWalkingRouteResult(null, ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetDrivingRouteResult(null, ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetTransitRouteResult(null, ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}
}
