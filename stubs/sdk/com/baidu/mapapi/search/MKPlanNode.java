// Stand-in for MKPlanNode of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPlanNode {
	public GeoPoint pt;
}
