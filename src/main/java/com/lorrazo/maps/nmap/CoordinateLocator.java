/*
 * Converts WGS84 or GCJ points to Baidu coordinates with the Baidu converter and passes each
 * result straight to the listener given at construction, within the same call. The mirrored
 * variants apply the conversion's shift in the opposite direction.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class CoordinateLocator {

	protected Context context;

	public CoordinateLocator(Context context, OnLocatedListener listener,
			String type) {
		this.context = context;
		this.listener = listener;
	}

	public static interface OnLocatedListener {
		public void onLocated(NmapGeoPoint point);
	}

	private OnLocatedListener listener;

	public void locateWgs84(NmapGeoPoint point, double maxAccuracy) {
		GeoPoint centerPt = CoordinateConvert.fromWgs84ToBaidu(point);
		// The converter gives micro-degrees, so the int constructor turns them back into degrees.
		NmapGeoPoint p = new NmapGeoPoint(centerPt.getLongitudeE6(),centerPt.getLatitudeE6());
		listener.onLocated(p);
	}

	public void locateWgs84Mirrored(NmapGeoPoint point, double maxAccuracy) {
		GeoPoint centerPt1 = CoordinateConvert.fromWgs84ToBaidu(point);
		NmapGeoPoint p1 = new NmapGeoPoint(centerPt1.getLongitudeE6(),centerPt1.getLatitudeE6());
		double dlonw = p1.getLongitude()-point.getLongitude();
		double dlatw = p1.getLatitude()-point.getLatitude();
		// Reflects the input about the shift. If conversion moves longitude 116.400 to 116.412,
		// the shift is 0.012 and the result is 116.388; latitude is handled the same way.
		p1 = new NmapGeoPoint(point.getLongitude()-dlonw,point.getLatitude()-dlatw);
		listener.onLocated(p1);
	}

	public void locateGcj(NmapGeoPoint point, double maxAccuracy) {
		
		GeoPoint centerPt = CoordinateConvert.fromGcjToBaidu(point);
		NmapGeoPoint p = new NmapGeoPoint(centerPt.getLongitudeE6(),centerPt.getLatitudeE6());
		listener.onLocated(p);
	
	}

	/**
	 * Same reflection as locateWgs84Mirrored, using the GCJ shift.
	 */
	public void locateGcjMirrored(NmapGeoPoint point, double maxAccuracy) {
		GeoPoint centerPt1 = CoordinateConvert.fromGcjToBaidu(point);
		NmapGeoPoint p1 = new NmapGeoPoint(centerPt1.getLongitudeE6(),centerPt1.getLatitudeE6());
		double dlonw = p1.getLongitude()-point.getLongitude();
		double dlatw = p1.getLatitude()-point.getLatitude();
		p1 = new NmapGeoPoint(point.getLongitude()-dlonw,point.getLatitude()-dlatw);
		listener.onLocated(p1);
	}
}
