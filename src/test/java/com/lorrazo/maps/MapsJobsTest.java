/*
 * Drives the map screens and the location fetcher under Robolectric, each test putting its POI
 * data and city settings into UserApp before opening a screen so the screen reads them while it is
 * set up. A screen is opened with AppUrlManager.gotoURL from the base class's host activity, and
 * follow then builds and resumes whatever activity that call started. The touch helpers turn a geo
 * point into a pixel through the map's own projection and dispatch a down and an up there, so a
 * tap lands where the map draws that point. Idling the paused main looper after each step lets
 * posted work and started intents settle before the asserts.
 */
package com.lorrazo.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.maps.ar.PoiData;
import com.lorrazo.maps.ar.PoiView;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.objmap.ARMapActivity;
import com.lorrazo.maps.objmap.CommonMapActivity;
import com.lorrazo.maps.objmap.LocationFetcher;
import com.lorrazo.maps.objmap.PoiItem;
import com.lorrazo.maps.objmap.PoiMapActivity;
import com.lorrazo.maps.objmap.SelectMapPointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AppJobsTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map screens and the location service, opened from a running app by their URLs; the device's
 * location is the one Robolectric's location manager holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest extends AppJobsTest {
	Activity open(String url) throws Exception {
		// The URL is the assert message, and a false return means the URL manager did not handle
		// it.
		assertTrue(url, AppUrlManager.gotoURL(host, null, url));
		return follow(host);
	}

	/**
	 * Idles first so starts posted to the looper are recorded, then builds the started activity
	 * and runs it through create, start and resume.
	 */
	Activity follow(Activity from) throws Exception {
		idle(0);
		Intent next = shadowOf(from).getNextStartedActivity();
		// Falls back to the application, for screens started through the application context
		// rather than the activity.
		if (next == null)
			next = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", next);
		// Throws ClassCastException if the started component is not an Activity.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, next).setup().get();
		idle(0);
		return a;
	}

	/**
	 * Advances the main looper's clock by ms and runs the tasks due by then; with 0 it runs only
	 * the tasks already due.
	 */
	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, and meta state is 0.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(NmapMapView map, NmapGeoPoint p) {
		android.graphics.Point px = map.getProjection().toPixels(p, null);
		// Both events go five pixels above the projected point, at the same place, so they make a
		// tap rather than a drag.
		touch(map, MotionEvent.ACTION_DOWN, px.x, px.y - 5);
		touch(map, MotionEvent.ACTION_UP, px.x, px.y - 5);
	}

	/**
	 * Builds the map of keys populate reads; the address is the name plus a fixed suffix, so "B店"
	 * gets "B店路1号", which the popup test asserts. Phone and clickUrl may be null.
	 */
	static PoiItem poi(String id, String name, String x, String y, String phone, String clickUrl) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("poiId", id);
		m.put("name", name);
		m.put("address", name + "路1号");
		m.put("typeCode", "SHOP");
		m.put("x", x);
		m.put("y", y);
		m.put("phone", phone);
		m.put("clickUrl", clickUrl);
		PoiItem p = new PoiItem();
		p.populate(m);
		return p;
	}

	@Test
	public void poiMapShowsPointsAndTheTappedOnesPopupOpensItsUrl() throws Exception {
		// The clickUrl of the second POI: the road map centred on that POI's own coordinates.
		String roadMap = "act://" + CommonMapActivity.class.getName() + "/?mapX=114.31&mapY=30.52&coordType=0&title=B";
		List<PoiItem> pois = new ArrayList<PoiItem>();
		pois.add(poi("1", "A店", "114.30", "30.50", null, null));
		pois.add(poi("2", "B店", "114.31", "30.52", null, roadMap));
		UserApp.getInstance().putCityObject("POI_INFO_DATA_LIST", pois);
		PoiMapActivity map = (PoiMapActivity) open("act://showPoiMap/?title=附近&coordType=(Integer)0");
		assertEquals("附近", ((TextView) map.findViewById(R.id.middle_title)).getText().toString());
		NmapMapView mapView = map.mapHelper.mapView;
		// No popup exists before any tap.
		assertNull(mapView.findViewById(R.id.tv_poi_title));

		// Tapping B's coordinates fills the popup with B's name and address.
		tap(mapView, new NmapGeoPoint(114.31, 30.52));
		TextView title = (TextView) mapView.findViewById(R.id.tv_poi_title);
		assertEquals("B店", title.getText().toString());
		assertEquals("B店路1号", ((TextView) mapView.findViewById(R.id.tv_poi_subtitle)).getText().toString());

		// the route button opens the route screen to the point (GCJ coordinates)
		mapView.findViewById(R.id.imgbtn_right).performClick();
		idle(0);
		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals("com.lorrazo.sq_business.BusinessMapActivity", route.getComponent().getClassName());
		assertEquals("B店", route.getStringExtra("endSpace"));
		// Only the prefix is checked, because the route screen gets the converted coordinate and
		// not the point's own longitude of 114.31.
		assertTrue(route.getStringExtra("endSpaceCoord"), route.getStringExtra("endSpaceCoord").startsWith("114.303"));

		mapView.findViewById(R.id.layout_poi_popup).performClick();
		// Clicking the popup body opens B's clickUrl, which follow builds from the POI screen.
		CommonMapActivity road = (CommonMapActivity) follow(map);
		NmapGeoPoint centre = ((NmapMapView) road.findViewById(R.id.mapView)).getNmapCenter();
		assertEquals(114.31, centre.getLongitude(), 1e-5);
		assertEquals(30.52, centre.getLatitude(), 1e-5);
	}

	@Test
	public void roadMapOpenedWithoutAPointShowsTheMap() throws Exception {
		CommonMapActivity road = (CommonMapActivity) open("act://" + CommonMapActivity.class.getName() + "/");
		assertTrue(road.findViewById(R.id.mapView).isShown());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void popupButtonsFollowTheItemKindPhoneAndCitySwitch() throws Exception {
		// sq_life's form: one GCJ point in the URL, named by the title; a SIMPLE point has no buttons
		PoiMapActivity simple = (PoiMapActivity) open("act://showPoiMap/?title=报警点&POI_X=114.30&POI_Y=30.50");
		// GeoPoint takes latitude first in microdegrees, so this is 30.50, 114.30, the POI_Y and
		// POI_X of the URL; it is converted because the map places that point in the converted
		// coordinates.
		GeoPoint bd = CoordinateConvert.fromGcjToBaidu(new GeoPoint(30500000, 114300000));
		tap(simple.mapHelper.mapView, new NmapGeoPoint(bd.getLongitudeE6(), bd.getLatitudeE6()));
		// The popup's views are children of the map view, so lookups go through it.
		View popup = simple.mapHelper.mapView;
		assertEquals("报警点", text(popup, R.id.tv_poi_title));
		assertEquals(View.GONE, popup.findViewById(R.id.imgbtn_left).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.imgbtn_right).getVisibility());

		// focusPoiId opens that point's popup; the city turns the route button off; with a phone the
		// left button dials, without one it is the nearby search
		List<PoiItem> pois = new ArrayList<PoiItem>();
		pois.add(poi("1", "A店", "114.30", "30.50", "13800112233", null));
		pois.add(poi("2", "B店", "114.31", "30.52", null, null));
		UserApp.getInstance().putCityObject("POI_INFO_DATA_LIST", pois);
		// Setting this city key to "0" hides the route button on every popup.
		UserApp.getInstance().putCityInfo("APP_CONFIG.MAP.POI_OVERLAY.enableRoute", "0");
		// focusPoiId=1 opens A's popup without a tap.
		PoiMapActivity map = (PoiMapActivity) open("act://showPoiMap/?title=x&coordType=(Integer)0&focusPoiId=1");
		popup = map.mapHelper.mapView;
		assertEquals("A店", text(popup, R.id.tv_poi_title));
		assertEquals(View.GONE, map.findViewById(R.id.slidingdrawer).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.imgbtn_right).getVisibility());
		// A has a phone, so its left button puts up a dialog.
		popup.findViewById(R.id.imgbtn_left).performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
		// Tapping B moves the same popup to B, and without a phone its left button stays visible.
		tap(map.mapHelper.mapView, new NmapGeoPoint(114.31, 30.52));
		assertEquals("B店", text(popup, R.id.tv_poi_title));
		assertEquals(View.VISIBLE, popup.findViewById(R.id.imgbtn_left).getVisibility());
	}

	@Test
	public void pickPointOnTheMapReturnsIt() throws Exception {
		// deviceAt, from the base class, sets the fix the location manager reports.
		deviceAt(114.30, 30.59);
		SelectMapPointActivity pick = (SelectMapPointActivity) open("act://selectMapPoint/?reqCoordType=(Integer)0&param=home");
		// Gives the screen half a second of looper time so the map centres on the device before
		// the pick.
		idle(500);
		View mapView = pick.findViewById(R.id.mapView);
		// The down at the centre gives the long click its place, so the returned point is the
		// device's fix, within 1e-4.
		touch(mapView, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2, mapView.getHeight() / 2);
		mapView.performLongClick();
		mapView.findViewById(R.id.layout_poi_popup).performClick();

		// The popup click ends the screen with RESULT_OK, the point as x and y, and param handed
		// back unchanged.
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Intent result = shadowOf(pick).getResultIntent();
		assertEquals(114.30, result.getDoubleExtra("x", 0), 1e-4);
		assertEquals(30.59, result.getDoubleExtra("y", 0), 1e-4);
		assertEquals("home", result.getStringExtra("param"));
	}

	@Test
	public void arViewShowsNearbyPoisAroundTheDevice() throws Exception {
		deviceAt(114.30, 30.59);
		List<PoiData> near = new ArrayList<PoiData>();
		// An empty entry at 0,0 sits beside the real one; the test only needs one PoiView to
		// appear.
		near.add(new PoiData(0, 0, ""));
		near.add(new PoiData(114.31, 30.60, "C店"));
		UserApp.getInstance().putCityObject("NEAR_POI_LIST", near);
		ARMapActivity ar = (ARMapActivity) open("act://" + ARMapActivity.class.getName() + "/");
		// Up to 50 rounds of a 20 ms sleep and 100 ms of looper time, so work off the main thread
		// can hand its views back.
		for (int i = 0; i < 50 && !hasPoiView(ar); i++) {
			Thread.sleep(20);
			idle(100);
		}
		assertTrue(hasPoiView(ar));
	}

	static boolean hasPoiView(Activity a) {
		// Only direct children of MainLayout are checked.
		android.view.ViewGroup main = (android.view.ViewGroup) a.findViewById(R.id.MainLayout);
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i) instanceof PoiView)
				return true;
		return false;
	}

	/** What a location request answers, waiting for the fetcher's worker thread. */
	String locate(PagedLoader loader, boolean viaStart2) throws Exception {
		// A one-element array lets the anonymous callback store its answer; each callback
		// overwrites it, so the first one to arrive ends the wait in locate.
		final String[] got = new String[1];
		PagedLoader.LocationCallback cb = new PagedLoader.LocationCallback() {
			public void onLocation(double lon, double lat, String label, String addr) {
				// For 114.3, 30.59 and the label "我的位置" this gives "114.3000,30.5900 我的位置".
				got[0] = String.format("%.4f,%.4f %s", lon, lat, label);
			}
			public void onError(String error) {
				got[0] = "error " + error;
			}
			public void onComplete() {
				got[0] = "complete";
			}
		};
		// start2 is static and ignores loader, which may then be null.
		if (viaStart2)
			LocationFetcher.start2(host, cb, 0);
		else
			loader.start(host, cb, false);
		// Waits up to 100 rounds of 10 ms sleep and 10 ms of looper time; null is returned if no
		// callback came.
		for (int i = 0; i < 100 && got[0] == null; i++) {
			Thread.sleep(10);
			idle(10);
		}
		return got[0];
	}

	@Test
	public void locationServiceReportsTheDeviceFix() throws Exception {
		PagedLoader loader = UserApp.getInstance().createHelper();
		assertTrue(loader instanceof LocationFetcher);
		// With no fix set yet, the fetcher reports an error.
		assertEquals("error 定位失败", locate(loader, false));
		deviceAt(114.30, 30.59);
		assertEquals("114.3000,30.5900 我的位置", locate(UserApp.getInstance().createHelper(), false));
		// start2 asks for an address too; the stand-in geocoder knows none, so the label stays
		assertEquals("114.3000,30.5900 我的位置", locate(null, true));
	}
}
