/*
 * attach must run first to find the page's views, then load, which sets the default zoom, wires
 * the back and traffic buttons and creates the location overlay whose fixes go to onFix. resume,
 * pause and stop forward the page lifecycle to the map view and start or stop locating. moveOnFix
 * links locate to onFix: locate sets a pending move, and the next fix performs it and clears it.
 * showPois replaces poiItems and the POI and line overlays, and focusPoi looks items up in
 * poiItems, whose indexes match the overlay's because the overlay is built from that list.
 */
package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.PoiOverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图页面的公共部分: finds the map view and title bar of the page, keeps the my-location layer,
 * draws a POI list (markers with popups, optional link line and start/end marks) and follows the
 * page's resume/pause/stop.
 */
public class NmapController {
	public NmapMapView mapView;
	public View topBar;
	public TextView titleView;
	public View moreView;
	public View toolPanel;
	public SlidingDrawer layerPanel;
	// 页面恢复时是否开始持续定位
	public boolean locationEnabled = true;
	/**
	 * Uses locate(false), so the map jumps to the location without animation.
	 */
	public final Locator locator = new Locator();

	protected Activity activity;
	protected LocationOverlay locationOverlay;
	protected PoiOverlay2 poiOverlay;
	protected NmapPolylineOverlay lineOverlay;
	protected List<PoiOverlayItem> poiItems = new ArrayList<PoiOverlayItem>();
	// 下一次定位结果是否移动地图: 0 不移动, 1 直接移动, 2 动画移动
	protected int moveOnFix = 0;

	// 定位一次并把地图移到当前位置
	public class Locator {
		public void locate() {
			NmapController.this.locate(false);
		}
	}

	/**
	 * Any id missing from the layout leaves its field null, and load relies on mapView being
	 * found.
	 */
	public void attach(Activity activity) {
		this.activity = activity;
		mapView = (NmapMapView) activity.findViewById(R.id.mapView);
		topBar = activity.findViewById(R.id.topBar);
		titleView = (TextView) activity.findViewById(R.id.middle_title);
		moreView = activity.findViewById(R.id.more_city);
		toolPanel = activity.findViewById(R.id.toolPanel);
		layerPanel = (SlidingDrawer) activity.findViewById(R.id.layerPanel);
	}

	/**
	 * Needs attach first; locationOverlay is created only here, so locate, resume and pause need
	 * load to have run.
	 */
	public void load() {
		mapView.setNmapZoomLevel(NmapMapView.getDefaultZoomLevel());
		final Activity act = activity;
		View back = activity.findViewById(R.id.left_layout);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {act.finish();}
			});
		}
		CompoundButton traffic = (CompoundButton) activity.findViewById(R.id.traffic);
		if (traffic != null) {
			traffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean checked) {mapView.setNmapTrafficVisible(checked);}
			});
		}
		locationOverlay = new LocationOverlay(activity, mapView, new LocationTracker.LocationCallback() {
			// First fixes and later updates both go through onFix, which ignores them unless a
			// move is pending.
			public void onFirstLocation(NmapGeoPoint p) {onFix(p);}
			public void onLocationUpdated(NmapGeoPoint p) {onFix(p);}
			public void onLocationFailed() {}
		});
		mapView.addOverlay(locationOverlay);
	}

	protected void onFix(NmapGeoPoint p) {
		if (moveOnFix == 0)
			return;
		if (moveOnFix == 2)
			mapView.animateToPoint(p);
		else
			mapView.setNmapCenter(p);
		// Cleared so that only one fix moves the map; later fixes leave it where it is.
		moveOnFix = 0;
		// When continuous locating is off, locating started just for this request stops after the
		// move.
		if (!locationEnabled)
			locationOverlay.stopLocating();
	}

	/**
	 * Moves the map to the current location: at once when a location is already being followed,
	 * else on the next fix.
	 */
	public void locate(boolean animate) {
		moveOnFix = animate ? 2 : 1;
		// When a location is already being followed and known, moves at once to the last fix;
		// otherwise starts locating, and the next fix moves the map.
		if (locationOverlay.isLocating() && locationOverlay.getLastLocation() != null)
			onFix(locationOverlay.getLastLocation());
		else
			locationOverlay.startLocating();
	}

	public void resume() {
		mapView.onResume();
		if (locationEnabled)
			locationOverlay.startLocating();
	}

	public void pause() {
		// Locating stops before the map view is paused.
		locationOverlay.stopLocating();
		mapView.onPause();
	}

	public void stop() {
		mapView.release();
	}

	public void moveTo(NmapGeoPoint p, int zoomLevel) {
		mapView.setNmapZoomLevel(zoomLevel);
		mapView.setNmapCenter(p);
	}

	/**
	 * Draws the list (objmap.PoiItem) in place of the one drawn before. coordType: 0 map
	 * coordinates, 1 GCJ-02, else WGS84. fitView centres the map on the points, zoomed to show
	 * them all.
	 */
	public void showPois(List<?> pois, boolean fitView, int defaultIcon, boolean linkLine,
			boolean startEndMark, int coordType) {
		// The previous overlays are taken down before the new list is built.
		if (poiOverlay != null)
			poiOverlay.removeFromMap(mapView);
		if (lineOverlay != null)
			lineOverlay.onMapDetached(mapView);
		poiItems = new ArrayList<PoiOverlayItem>();
		// A null or empty list leaves no POIs and an empty poiItems, and the map is not moved.
		if (pois == null || pois.isEmpty())
			return;
		Resources res = activity.getResources();
		List<NmapGeoPoint> points = new ArrayList<NmapGeoPoint>();
		for (int i = 0; i < pois.size(); i++) {
			// Each element must be a PoiItem; any other type throws ClassCastException.
			PoiItem poi = (PoiItem) pois.get(i);
			PoiOverlayItem item = new PoiOverlayItem();
			item.setType(poi.getTypeCode());
			item.setId(poi.getPoiId());
			item.setTitle(poi.getName());
			item.setSnippet(poi.getName());
			item.setAddress(poi.getAddress());
			item.setPhone(poi.getPhone());
			item.label = poi.clickUrl;
			item.tag = poi;
			NmapGeoPoint p = poi.toPoint();
			// The converted point replaces p, so the marker, the link line and the fitted view all
			// use it.
			if (coordType != 0) {
				GeoPoint g = coordType == 1 ? CoordinateConvert.fromGcjToBaidu(p) : CoordinateConvert.fromWgs84ToBaidu(p);
				p = new NmapGeoPoint(g.getLongitudeE6(), g.getLatitudeE6());
			}
			item.setLocation(p);
			int icon = poi.getIcon();
			// Start and end marks override the POI's own icon; with a single POI, only the start
			// mark is used.
			if (startEndMark && i == 0)
				icon = R.drawable.icon_map_start;
			else if (startEndMark && i == pois.size() - 1)
				icon = R.drawable.icon_map_end;
			// An icon of 0 or less sets no icon of its own, and a missing resource is ignored,
			// leaving the item without one too.
			if (icon > 0) {
				try {
					item.setIcon(res.getDrawable(icon));
				} catch (Resources.NotFoundException e) {
				}
			}
			poiItems.add(item);
			points.add(p);
		}
		// A link line needs at least two points.
		if (linkLine && points.size() > 1) {
			lineOverlay = new NmapPolylineOverlay(activity, mapView, points);
			mapView.addOverlay(lineOverlay);
		}
		// A defaultIcon of 0 or less falls back to icon_map_poi.
		Drawable marker = res.getDrawable(defaultIcon > 0 ? defaultIcon : R.drawable.icon_map_poi);
		poiOverlay = new PoiOverlay2(activity, mapView, marker, poiItems);
		mapView.addOverlay(poiOverlay);
		if (fitView) {
			// The bounds start inverted, so the first point sets all four.
			double minLon = 180, maxLon = -180, minLat = 90, maxLat = -90;
			for (NmapGeoPoint p : points) {
				minLon = Math.min(minLon, p.getLongitude()); maxLon = Math.max(maxLon, p.getLongitude());
				minLat = Math.min(minLat, p.getLatitude()); maxLat = Math.max(maxLat, p.getLatitude());
			}
			int zoom = NmapMapView.getDefaultZoomLevel();
			// Example: with a 1080-pixel short screen side and a span of 0.1 degrees,
			// 360*1080/256/0.1 = 15187.5, and log2 of that is 13.89, giving a fit of 13. The zoom
			// is then max(min level, min(default, 13)), so fitting never zooms in past the default
			// level.
			double span = Math.max(maxLon - minLon, maxLat - minLat);
			// A single point, or all points at one place, give a span of 0 and keep the default
			// zoom.
			if (span > 0) {
				DisplayMetrics dm = res.getDisplayMetrics();
				// 256 像素在 0 级时对应 360 度
				int fit = (int) Math.floor(Math.log(360.0 * Math.min(dm.widthPixels, dm.heightPixels) / 256 / span) / Math.log(2));
				zoom = Math.max(mapView.getNmapMinZoomLevel(), Math.min(zoom, fit));
			}
			// Centres the map on the middle of the bounding box.
			moveTo(new NmapGeoPoint((minLon + maxLon) / 2, (minLat + maxLat) / 2), zoom);
		}
	}

	// 移到指定 poi 并弹出它的气泡
	public void focusPoi(String poiId) {
		// Runs a linear search by id; nothing happens when no item matches, including before any
		// showPois.
		for (int i = 0; i < poiItems.size(); i++) {
			if (poiId.equals(poiItems.get(i).getId())) {
				mapView.setNmapCenter(poiItems.get(i).getLocation());
				poiOverlay.selectItem(i);
				return;
			}
		}
	}
}
