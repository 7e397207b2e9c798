// Stand-in for TransitOverlay of the Baidu map SDK 2.x, which no registry serves: keeps the plan it
// is given (drawn nowhere).
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKTransitRoutePlan;

public class TransitOverlay extends ItemizedOverlay<OverlayItem> {
	protected MKTransitRoutePlan plan;

	public TransitOverlay(Activity activity, MapView mapView) {
		super(null, mapView);
	}

	public void setData(MKTransitRoutePlan plan) {
		this.plan = plan;
	}
}
