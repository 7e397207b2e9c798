// Stand-in for MKGeneralListener of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);
	void onGetPermissionState(int error);
}
