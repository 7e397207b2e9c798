// Stand-in for BMapManager of the Baidu map SDK 2.x, which no registry serves: the engine needs no
// key or network here, so init accepts any caller and reports no error.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	protected Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(MKGeneralListener listener) {
		return true;
	}
}
