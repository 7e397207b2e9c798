// Stand-in for MKDrivingRouteResult of the Baidu map SDK 2.x, which no registry serves (the stand-in
// search finds no route, so a result stays empty).
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKDrivingRouteResult {
	protected ArrayList<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

	public int getNumPlan() {
		return plans.size();
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
