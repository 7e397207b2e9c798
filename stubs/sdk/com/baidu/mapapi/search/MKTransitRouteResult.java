// Stand-in for MKTransitRouteResult of the Baidu map SDK 2.x, which no registry serves (the stand-in
// search finds no route, so a result stays empty).
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKTransitRouteResult {
	protected ArrayList<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>();

	public int getNumPlan() {
		return plans.size();
	}

	public MKTransitRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
