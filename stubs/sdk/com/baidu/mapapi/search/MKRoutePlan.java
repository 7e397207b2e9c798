// Stand-in for MKRoutePlan of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKRoutePlan {
	protected ArrayList<MKRoute> routes = new ArrayList<MKRoute>();

	public MKRoute getRoute(int index) {
		return routes.get(index);
	}
}
