/*
 * Builds a box whose two corners lie one span below and one span above the centre on each axis, so
 * each side is twice the span.
 */
package com.lorrazo.maps.nmap;

public class MapBounds {
	private NmapGeoPoint topLeft = new NmapGeoPoint();
	private NmapGeoPoint bottomRight = new NmapGeoPoint();
	
	public MapBounds(NmapGeoPoint centerPoint, double lonSpan, double latSpan) {
		topLeft = new NmapGeoPoint(centerPoint.getLongitude()-lonSpan,centerPoint.getLatitude()-latSpan);
		bottomRight = new NmapGeoPoint(centerPoint.getLongitude()+lonSpan,centerPoint.getLatitude()+latSpan);
	}
}
