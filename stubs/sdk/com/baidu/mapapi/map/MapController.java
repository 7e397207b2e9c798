// Stand-in for MapController of the Baidu map SDK 2.x, which no registry serves: it moves and zooms
// the stand-in MapView at once (there is no animation to wait for).
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public float setZoom(float level) {
		mapView.zoom = Math.max(mapView.getMinZoomLevel(), Math.min(mapView.getMaxZoomLevel(), level));
		mapView.refresh();
		return mapView.zoom;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		mapView.refresh();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
		if (mapView.viewListener != null)
			mapView.viewListener.onMapAnimationFinish();
	}

	public void enableClick(boolean enable) {
		mapView.clickEnabled = enable;
	}
}
