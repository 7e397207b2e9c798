// Stand-in for MKAddrInfo of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
	public static final int MK_REVERSEGEOCODE = 1;
	public int type;
	public String strAddr = "";
	public GeoPoint geoPt;
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
