// Stand-in for MKMapViewListener of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {
	void onMapMoveFinish();
	void onClickMapPoi(MapPoi poi);
	void onGetCurrentMap(Bitmap bitmap);
	void onMapAnimationFinish();
	void onMapLoadFinish();
}
