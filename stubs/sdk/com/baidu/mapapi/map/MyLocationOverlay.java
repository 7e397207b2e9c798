// Stand-in for MyLocationOverlay of the Baidu map SDK 2.x, which no registry serves: keeps the
// location it is given (drawn nowhere).
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}

	protected MapView mapView;
	protected LocationData data;
	protected LocationMode mode = LocationMode.NORMAL;
	protected boolean compass;

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public boolean enableCompass() {
		compass = true;
		return true;
	}

	public void disableCompass() {
		compass = false;
	}
}
