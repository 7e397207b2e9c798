// Stand-in for PoiOverlay of the Baidu map SDK 2.x, which no registry serves: one marker for each
// search result that has a point.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKPoiInfo;

import java.util.ArrayList;

public class PoiOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		super(null, mapView);
	}

	public void setData(ArrayList<MKPoiInfo> pois) {
		this.pois = pois;
		removeAll();
		for (MKPoiInfo info : pois)
			addItem(new OverlayItem(info.pt, info.name, info.address));
	}

	public MKPoiInfo getPoi(int index) {
		return pois.get(index);
	}
}
