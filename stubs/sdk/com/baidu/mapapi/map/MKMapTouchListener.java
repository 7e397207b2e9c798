// Stand-in for MKMapTouchListener of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface MKMapTouchListener {
	void onMapClick(GeoPoint point);
	void onMapDoubleClick(GeoPoint point);
	void onMapLongClick(GeoPoint point);
}
