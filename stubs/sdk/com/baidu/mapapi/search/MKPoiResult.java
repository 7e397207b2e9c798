// Stand-in for MKPoiResult of the Baidu map SDK 2.x, which no registry serves (the stand-in search
// finds nothing, so a result stays empty).
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {
	protected ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
	protected ArrayList<MKCityListInfo> cities = new ArrayList<MKCityListInfo>();

	public int getCurrentNumPois() {
		return pois.size();
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}

	public int getCityListNum() {
		return cities.size();
	}

	public MKCityListInfo getCityListInfo(int index) {
		return cities.get(index);
	}
}
