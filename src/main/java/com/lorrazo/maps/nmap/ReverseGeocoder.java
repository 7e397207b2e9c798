/*
 * Turns a map point into a readable address using Baidu's MKSearch. geocode records a format mode
 * and starts a reverse lookup, and the listener built in the constructor formats the result by
 * that mode and passes it, or an error message, to the callback. The mode is read when the result
 * arrives, so a second geocode call before the first result returns changes how both are
 * formatted.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;

public class ReverseGeocoder {

	protected Context context;

	public interface AddressCallback {
		public void onAddress(String address);
		public void onError(String msg);
	}	

	private AddressCallback callback;
	private int mode;
	private MKSearch search;

	public ReverseGeocoder(Context context, AddressCallback callback) {

		this.context = context;
		this.callback = callback;
		

		search = new MKSearch();
		final ReverseGeocoder outer = this;
		MKSearchListener msl = new MKSearchListener() {
			public void onGetAddrResult(MKAddrInfo res, int error) {
				if (error != 0) {
					String str = String.format("错误号：%d", error);
					outer.callback.onError(str);
				} else {
					String name = null;
					switch(mode){
					case 0:
					case 1:{
						// Java concatenation turns a null part into the text "null", so the
						// fallback to strAddr happens only when district and street are both
						// empty; a non-empty result gets the 附近 suffix.
						name = res.addressComponents.district + res.addressComponents.street;
						if (name == null || name.length() == 0)
							name = res.strAddr;
						if (name != null && name.length() > 0) {
							name += "附近";
						}
					}
					break;
					case 2:{
						name = res.addressComponents.city;
					}
					break;
					case 3: {
						name = res.strAddr;
					}
					break;
					case 9:{
						name = res.addressComponents.district + res.addressComponents.street;
						if (name == null || name.length() == 0)
							name = res.strAddr;
						if (name != null && name.length() > 0) {
							name += "附近";
						}
						// Mode 9 joins the full address, the nearby phrase built as in modes 0 and
						// 1, and the city, each ending in a newline.
						name = res.strAddr + "\n" + name + "\n" + res.addressComponents.city +"\n";
					}
					break;
					}
					// Modes other than 0, 1, 2, 3 and 9 leave name null, and null is what the
					// callback receives.
					outer.callback.onAddress(name);
				}
			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
				
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0,
					int arg1) {
				
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
					int arg1) {
				
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
					int arg1) {
				
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
				
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
				
			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
				
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
					int arg2) {
				
			}
		};
		
		// Uses the manager created by BaiduMapInit.init, so that call must come before
		// constructing this class.
		search.init((BMapManager) BaiduMapInit.getMapManager(), msl);

	}

	public void geocode(NmapGeoPoint pt, int mode) {
		this.mode = mode;
		search.reverseGeocode(pt);
		
	}

}
