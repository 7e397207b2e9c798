// Stand-in for ItemizedOverlay of the Baidu map SDK 2.x, which no registry serves: keeps its markers
// (drawn nowhere) and turns a tap on the map into onTap(index) of the marker under it. It has no
// getItem(int): the app's own overlays declare one.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	protected Drawable defaultMarker;
	protected MapView mapView;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public boolean removeAll() {
		items.clear();
		return true;
	}

	public int size() {
		return items.size();
	}

	protected static void boundCenterBottom(OverlayItem item) {
		Drawable d = item.getMarker();
		if (d != null)
			d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
	}

	protected int getIndexToDraw(int drawingOrder) {
		return drawingOrder;
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable d = items.get(i).getMarker() != null ? items.get(i).getMarker() : defaultMarker;
			if (d == null)
				continue;
			Rect r = new Rect(d.getBounds());
			if (r.isEmpty())
				r.set(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
			Point at = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			r.offset(at.x, at.y);
			if (r.contains(tap.x, tap.y))
				return onTap(i);
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
