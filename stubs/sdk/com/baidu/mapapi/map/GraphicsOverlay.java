// Stand-in for GraphicsOverlay of the Baidu map SDK 2.x, which no registry serves: keeps its
// graphics (drawn nowhere).
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay extends Overlay {
	protected MapView mapView;
	protected final List<Graphic> graphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public long setData(Graphic graphic) {
		graphics.add(graphic);
		return graphics.size();
	}

	public void removeAll() {
		graphics.clear();
	}
}
