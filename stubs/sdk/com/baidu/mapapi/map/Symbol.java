// Stand-in for Symbol of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.map;

public class Symbol {
	protected Color lineColor;
	protected int lineWidth;

	public class Color {
		public int red, green, blue, alpha;
	}

	public void setLineSymbol(Color color, int width) {
		lineColor = color;
		lineWidth = width;
	}
}
