// Stand-in for RouteOverlay of the Baidu map SDK 2.x, which no registry serves: keeps the route it
// is given (drawn nowhere).
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKRoute;

public class RouteOverlay extends ItemizedOverlay<OverlayItem> {
	protected MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
		super(null, mapView);
	}

	public void setData(MKRoute route) {
		this.route = route;
	}
}
