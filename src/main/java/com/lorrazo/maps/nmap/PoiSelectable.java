package com.lorrazo.maps.nmap;

/**
 * A layer that NmapMapView can put on and take off the map; each step has a default, so a layer
 * overrides only what it needs.
 */
public interface PoiSelectable {
	public default void addToMap(NmapMapView mapView) {
		mapView.addOverlay(this);
	}

	public default void removeFromMap(NmapMapView mapView) {
		mapView.removeOverlay(this);
	}

	/**
	 * Both hooks do nothing by default; PoiOverlay overrides onMapAttached to refresh the map.
	 */
	public default void onMapAttached(NmapMapView mapView) {
	}

	public default void onMapDetached(NmapMapView mapView) {
	}
}
