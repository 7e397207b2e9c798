// Stand-in for BDLocation of the Baidu location SDK, which no registry serves. Without a fix the
// coordinates keep the SDK's "no value" 4.9E-324 and the type is 62 (no location found).
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;
	double latitude = Double.MIN_VALUE;
	double longitude = Double.MIN_VALUE;
	float radius;
	float direction;
	int locType = TypeCriteriaException;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getDerect() {
		return direction;
	}

	public int getLocType() {
		return locType;
	}

	/**
	 * Always null here; Baidu's SDK can give an address.
	 */
	public String getAddrStr() {
		return null;
	}

	public String getCity() {
		return null;
	}
}
