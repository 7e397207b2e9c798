/*
 * Turns the items list into map markers and opens or closes their popups on taps. The tap on a
 * point is handled by the library, which may call onTap(int); that call toggles selectedPopup, and
 * the outer onTap closes the popup when nothing changed it. A popup's buttons pass the item's
 * coordinate through navigate, which converts it with CoordinateLocator and only then opens a
 * route or nearby-search url. hidePopup removes only the view, and showPopup clears the map's
 * child views, which keeps one popup visible at a time.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.maps.R;

import java.util.List;

/**
 * Draws a list of PoiOverlayItem as markers and keeps at most one popup open, tracked in selectedPopup
 * whose tag is the item it belongs to.
 */
public class PoiOverlay extends ItemizedOverlay<OverlayItem> implements PoiSelectable {
	protected Context context;
	protected List<PoiOverlayItem> items;
	public NmapMapView mapView = null;
	public PoiPopup selectedPopup = null;
	public PoiOverlay(Context context, NmapMapView mapView, Drawable defaultIcon, List<PoiOverlayItem> items) {
		super(defaultIcon, mapView);
		this.context = context;
		this.mapView = mapView;
		this.items = items;
		// Markers are built at construction, so items must already hold the points.
		populateItems();
	}
	
	/**
	 * Rebuilds markers from items in list order, so marker index i matches items.get(i) as
	 * onTap(int) relies on.
	 */
	public void populateItems() {
		if (items==null) return;
		// Old markers are removed first, so repeated calls do not add duplicates.
		this.removeAll();
		for (PoiOverlayItem poi : items) {
			NmapGeoPoint p = poi.getLocation();
			OverlayItem item = new OverlayItem(p, poi.getSnippet(), poi.getCategory());
			if (poi.getIcon()!=null) {
				item.setMarker(poi.getIcon());
			}
			// Anchors the marker at its bottom centre so the tip sits on the coordinate.
			PoiOverlay.boundCenterBottom(item);
			this.addItem(item);
		}
	}
	
	public void addToMap(NmapMapView mapView) {
		mapView.addOverlay(this);
	}
	@Override
	public void removeFromMap(NmapMapView mapView) {
		// The popup view is removed along with the overlay, and the selection is forgotten.
		if (selectedPopup!=null) {
			mapView.removeChildView(selectedPopup.root);
			selectedPopup = null;
		}
		mapView.removeOverlay(this);
		mapView.refresh();
	}
	public int getItemCount() {
		return items.size();
	}
	public PoiOverlayItem getItem(int i) {
		return items.get(i);
	}
	
	@Override
	public void onMapAttached(NmapMapView mapView) {
		mapView.refresh();
		
	}

	@Override
	protected int getIndexToDraw(int drawingOrder) {
		try {
			// If the library's lookup throws, it is logged and the drawing order is clamped to the
			// last item; for example, order 5 with 3 items gives 2.
			return super.getIndexToDraw(drawingOrder);
		} catch (Throwable e) {
			UserApp.logDebug("map poi idx err:"+Integer.toString(drawingOrder)+" count:"+items.size());
		}
		if (drawingOrder>=items.size())
			drawingOrder = items.size()-1;
		return drawingOrder;
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mv) {
		// A tap that toggles no marker through onTap(int) hides and forgets the open popup.
		PoiPopup prev = selectedPopup;
		// The identity check after this call shows whether onTap(int) toggled something. Toggling
		// the open item sets selectedPopup to null and showing another replaces it; either way
		// nothing more is done here.
		boolean handled = super.onTap(geoPoint, mv);
		if (prev!=null && selectedPopup==prev) {
			hidePopup((PoiOverlayItem)prev.tag);
			selectedPopup = null;
		}
		return handled;
	}

	@Override
    protected boolean onTap(int i) {
		// An index outside items is not toggled, but the library's handler still runs.
		if (i>=0 && i<items.size()) {
			toggleItem(items.get(i));
		}
		super.onTap(i);
		// Returns false so the map keeps handling the tap.
		return false;
	}
	
	/**
	 * Tapping the item whose popup is open closes it; any other item replaces the open popup.
	 */
	protected void toggleItem(PoiOverlayItem poi) {
		if (selectedPopup!=null) {
			if (selectedPopup.tag==poi) {
				hidePopup((PoiOverlayItem)selectedPopup.tag);
				selectedPopup = null;
				return;
			} else {
				// The previous item's view is removed, and showPopup then replaces selectedPopup
				// with the new item's popup.
				hidePopup((PoiOverlayItem)selectedPopup.tag);
			}
		}
		showPopup(poi);
	}
	
	/**
	 * Rounds to the nearest pixel, e.g. 35 dp at density 1.5 gives (int)(52.5+0.5) = 53.
	 */
	public int dpToPx(float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp*scale+0.5f);
	}
	
	/**
	 * Removes the view only; selectedPopup is kept so showPopup can reuse it for the same item.
	 */
	public void hidePopup(PoiOverlayItem poi) {
		if (selectedPopup!=null && selectedPopup.tag==poi) {
			mapView.removeChildView(selectedPopup.root);
		}	
	}
	
	public void selectItem(int i) {
		if (i>=0 && i<items.size()) {
			showPopup(items.get(i));
		}
	}
	public void showPopup(PoiOverlayItem poi) {
		if (poi==null) return;
		// Clears all child views first so only one popup is on the map.
		mapView.clearChildViews();
		// For the item already selected, the kept popup view is added again instead of building a
		// new one.
		if (selectedPopup!=null && selectedPopup.tag==poi) {
			mapView.addChildView(poi.getSnippet(), selectedPopup.root, computePopupPoint(poi));
		} else {
			selectedPopup = createPopup(poi);
			selectedPopup.tag = poi;
			if (selectedPopup!=null) {
				mapView.addChildView(poi.getSnippet(), selectedPopup.root, computePopupPoint(poi));
			}
		}
		
	}
	
	
	
	// 用于计算 popup 的位置; 以便气泡能够显示在marker图标上方
	protected NmapGeoPoint computePopupPoint(PoiOverlayItem poi){
		NmapGeoPoint p = poi.getLocation();
		int dp = popupOffsetPx();
		// A zero offset puts the popup on the marker's own coordinate.
		if (dp==0) return p;
		Point px = mapView.getProjection().toPixels(p, null);
		// With no pixel position, or one at (0,0), the marker's coordinate is used as it is.
		if (px==null ||(px.x == 0 && px.y == 0))
			return p;
		// Screen y grows downward, so subtracting the offset (for example 53 px at density 1.5)
		// moves the popup above the marker.
		px.y=px.y - dp;
		GeoPoint p2 = mapView.getProjection().fromPixels(px.x, px.y);
		if (p2!=null) {
			// Builds the point from microdegree values taken from GeoPoint.
			return new NmapGeoPoint(p2.getLongitudeE6(), p2.getLatitudeE6());
		} else {
			return p;
		}
	}
	protected int popupOffsetPx() {
		return dpToPx(35);
	}
	
	protected PoiPopup createPopup(final PoiOverlayItem poi) {
		PoiPopup popup = new PoiPopup(context);
		initPopup(popup, poi);
		popup.setTitle(poi.getSnippet()); //POI 名称
		
		String strSubTitle = poi.getCategory();
		if (strSubTitle == null) strSubTitle = "";
		final PoiOverlay overlay = this;
		// The right button always navigates to a route ending at the item.
		popup.setRightButton(true, 0, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Microdegrees divided by 1E6 give degrees; for example, 116397000 becomes
				// 116.397.
				double x = poi.getLocation().getLongitudeMicro()/1E6;
				double y = poi.getLocation().getLatitudeMicro()/1E6;
                overlay.navigate("route", x, y, poi.getSnippet());
			}
		});
		
		// With a phone number the left button dials it; otherwise it opens a nearby search around
		// the item.
		if (poi.getPhone()!=null && poi.getPhone().length() > 0) {
			popup.setLeftButton(true, 0, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The phone number is appended to the app url as it is.
					UserApp.gotoUrl(v.getContext(), v, "app://tel/?tel="+poi.getPhone());
				}
			});
		} else {
			View.OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					double x = poi.getLocation().getLongitudeMicro()/1E6;
					double y = poi.getLocation().getLatitudeMicro()/1E6;
					overlay.navigate("nearbyquery", x, y, poi.getSnippet());
				}
			};
			popup.setLeftButton(true, R.drawable.fujin_poi_btn, clickListener);
		}

        popup.setSubtitle(strSubTitle);
        return popup;

	}

    public void navigate(final String action, double x, double y, final String address) {
        // The chosen action is only carried out in the locator's callback, after the coordinate
        // has been converted. A null result shows an error message instead of navigating.
        final PoiOverlay overlay = this;
        CoordinateLocator.OnLocatedListener locatedListener = new CoordinateLocator.OnLocatedListener() {
            @Override
            public void onLocated(NmapGeoPoint p) {
                if (p != null) {
                    if ("route".equals(action)) {
                        // address goes into the URL as is, not encoded.
                        String url = "act://route/?endSpaceCoord="+Double.toString(p.getLongitude())+","+Double.toString(p.getLatitude())+
                                "&endSpace="+address;
                        AppUrlManager.gotoURL(overlay.context, null, url);
                    } else if ("nearbyquery".equals(action)) {
                        String url = "act://nearbyquery/?x="+Double.toString(p.getLongitude())+"&y="+Double.toString(p.getLatitude())+
                                "&addrShort="+address+"&addrLong="+address;
                        AppUrlManager.gotoURL(overlay.context, null, url);
                    }
                } else {
                    UserApp.showMessage("出现错误: 转换坐标失败");
                };
            }
        };
        CoordinateLocator loc = new CoordinateLocator(context, locatedListener, null);
        // The listener is called when the converted point is ready, or with null if conversion
        // fails.
        loc.locateGcjMirrored(new NmapGeoPoint(x, y), 1500);
    }
	/**
	 * Hook for subclasses, called before title and buttons are set, so those later calls override
	 * it.
	 */
	protected void initPopup(PoiPopup popup, PoiOverlayItem poi) {

	}
}
