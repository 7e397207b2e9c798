// Stand-in for CoordinateConvert of the Baidu map SDK 2.x, which no registry serves: converts WGS84
// and GCJ-02 points to Baidu's BD-09 with the published formulas (WGS84 points outside China are
// not shifted to GCJ-02).
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class CoordinateConvert {
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public static GeoPoint fromWgs84ToBaidu(GeoPoint p) {
		double lon = p.getLongitudeE6() / 1e6, lat = p.getLatitudeE6() / 1e6;
		if (lon > 72.004 && lon < 137.8347 && lat > 0.8293 && lat < 55.8271) {
			double x = lon - 105.0, y = lat - 35.0;
			double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
					+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
					+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
					+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
			double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
					+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
					+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
					+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
			double radLat = lat / 180.0 * Math.PI;
			double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
			double sqrtMagic = Math.sqrt(magic);
			lat += (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
			lon += (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		}
		return gcjToBaidu(lon, lat);
	}

	public static GeoPoint fromGcjToBaidu(GeoPoint p) {
		return gcjToBaidu(p.getLongitudeE6() / 1e6, p.getLatitudeE6() / 1e6);
	}

	private static GeoPoint gcjToBaidu(double x, double y) {
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
		return new GeoPoint((int) ((z * Math.sin(theta) + 0.006) * 1e6), (int) ((z * Math.cos(theta) + 0.0065) * 1e6));
	}
}
