// Stand-in for Projection of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {
	GeoPoint fromPixels(int x, int y);
	Point toPixels(GeoPoint point, Point out);
}
