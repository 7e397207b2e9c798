/*
 * onCreate reads the place from the intent extras into endPoi, fills the ct tag views, centres the
 * map on the place and creates a LocationTracker. The tracker runs between onResume and onPause
 * and replaces startPoi with each new fix. The route commands from the tag views pass startPoi and
 * endPoi to RouteMapHelper, so a route always starts at the latest known position.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapActivity;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.objmap.PoiItem;
import com.lorrazo.sq_events.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The way to a shop or an event place (extras businessaddress, businesslat, businesslng,
 * businessname, businessid): the place is centred on the map, and a walking, driving or bus route
 * from where the user is now is drawn by RouteMapHelper.
 */
public class BusinessMapActivity extends NmapMapActivity {
	private NmapMapView mapView;
	private RouteMapHelper routeHelper = new RouteMapHelper();
	private LocationTracker locationTracker;
	/**
	 * Null until the first location fix arrives.
	 */
	private PoiItem startPoi;
	private PoiItem endPoi = new PoiItem();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_business_map);
		// Binds businessaddress into the layout's ct tag views; the url handler receives the
		// commands of those views.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("businessaddress", getIntent().getStringExtra("businessaddress"));
		CtActEnvHelper.createCtTagUIEx(this, null, data, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("businessname"));
		// PoiItem and NmapGeoPoint take the longitude as X and the latitude as Y.
		endPoi.setName(getIntent().getStringExtra("businessname"));
		endPoi.setCoordX(getIntent().getStringExtra("businesslng"));
		endPoi.setCoordY(getIntent().getStringExtra("businesslat"));
		// act://route/ from a map point's popup gives the place as endSpaceCoord "lng,lat" and endSpace
		String[] endCoord = DataUtil.toNonNullStr(getIntent().getStringExtra("endSpaceCoord")).split(",");
		// Used only when businesslng is absent. The tag views are then bound again with endSpace
		// as the address.
		if (endPoi.getCoordX() == null && endCoord.length == 2) {
			endPoi.setCoordX(endCoord[0]);
			endPoi.setCoordY(endCoord[1]);
			data.put("businessaddress", getIntent().getStringExtra("endSpace"));
			CtActEnvHelper.createCtTagUIEx(this, null, data, urlExecEvent);
		}
		mapView = (NmapMapView) findViewById(R.id.mapview);
		routeHelper.init(this, mapView);
		NmapGeoPoint endPoint = new NmapGeoPoint(DataUtil.toDouble(endPoi.getCoordX()), DataUtil.toDouble(endPoi.getCoordY()));
		mapView.setNmapCenter(endPoint);
		locationTracker = new LocationTracker(this, new LocationTracker.LocationCallback() {
			@Override
			public void onFirstLocation(NmapGeoPoint p) {
				// The first fix is handled the same way as any later one.
				onLocationUpdated(p);
			}

			@Override
			public void onLocationUpdated(NmapGeoPoint p) {
				// A new PoiItem on each fix means a route asked for later starts at the newest
				// position.
				startPoi = new PoiItem();
				startPoi.setName("我的位置");
				startPoi.setCoordX(String.valueOf(p.getLongitude()));
				startPoi.setCoordY(String.valueOf(p.getLatitude()));
			}

			@Override
			public void onLocationFailed() {
				UserApp.showMessage("定位失败");
			}
		}, null);
	}

	/**
	 * Field initializers run before onCreate, so this handler is already set when onCreate passes
	 * it to createCtTagUIEx.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			// Until the user's place is known the helper clears the map and searches nothing.
			if (url.startsWith("cmd://route_walk/")) {
				routeHelper.searchWalkingRoute(startPoi, endPoi);
			} else if (url.startsWith("cmd://route_drive/")) {
				routeHelper.searchDrivingRoute(startPoi, endPoi);
			} else if (url.startsWith("cmd://route_bus/")) {
				routeHelper.searchTransitRoute(startPoi, endPoi);
			} else {
				// Any other url is not handled here and returns false.
				return false;
			}
			return true;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		locationTracker.start();
	}

	@Override
	protected void onPause() {
		// Tracking stops before the activity pauses and starts again in onResume.
		locationTracker.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.destroy();
		super.onDestroy();
	}
}
