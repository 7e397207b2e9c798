// Stand-in for Graphic of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.map;

public class Graphic {
	protected Geometry geometry;
	protected Symbol symbol;

	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}
}
