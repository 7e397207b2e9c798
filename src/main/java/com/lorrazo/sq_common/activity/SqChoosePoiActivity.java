/*
 * Lets the user pick a location on a Baidu map and returns it to the caller as address, longitude
 * and latitude strings in the result intent. The starting point comes from the intent extras, and
 * if that is empty the device is located instead. Moving or animating the map reverse-geocodes its
 * center, and onGetAddrResult stores the address and coordinates that the finish command later
 * returns. Keyword searches go through the same MKSearch and are scoped to the city from the last
 * location fix. onCreate must call initMap first, since initSearch and initLocation use its
 * mapManager and mapView.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.PoiOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.maps.nmap.BaiduMapInit;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.KeyboardUtil;

public class SqChoosePoiActivity extends Activity {
	/**
	 * The current pick, held as strings: seeded from the intent, overwritten by each
	 * reverse-geocode result, and sent back on finish.
	 */
	private String address;
	private String longitude;
	private String latitude;
	private EditText searchInput;
	private ImageButton searchButton;
	private ImageButton locateButton;
	private View centerView;
	private Toast toast;

	private MapView mapView = null;
	private MKSearch mkSearch = null;
	LocationData locationData = null;
	public LocationListener locationListener = new LocationListener();
	public BMapManager mapManager;
	MyLocationOverlay locationOverlay = null;
	private MapController mapController = null;
	LocationClient locationClient;
	/**
	 * requestLocate sets locating and firstFix starts out true; either one makes the next location
	 * fix recenter the map, after which both are cleared.
	 */
	boolean locating = false;
	boolean firstFix = true;
	/**
	 * City of the last location fix; while it is null or empty, the search button and editor
	 * action fall back to a fixed city name.
	 */
	String city = "";
	String addrStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_poi);

		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);

		address = getIntent().getStringExtra("address");
		longitude = getIntent().getStringExtra("longitude");
		latitude = getIntent().getStringExtra("latitude");

		initMap();
		initSearch();
		initLocation();
	}

	protected CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String cmdUrl) {
			return handleUrlCommand(view, cmdUrl);
		}
	};

	private boolean handleUrlCommand(View v, String cmdUrl) {
		// Coordinates count as unset when both squares are below 0.1, that is, both absolute
		// values are under about 0.316. For example, latitude "0.2" and longitude "0.1" give 0.04
		// and 0.01, so nothing is returned, yet the command is still reported as handled.
		if (cmdUrl.startsWith("cmd://click_finish/")) {
			boolean isLocationUnset = Math.pow(DataUtil.toDouble(latitude, 0.0), 2) < 0.1
					&& Math.pow(DataUtil.toDouble(longitude, 0.0), 2) < 0.1;
			if (!isLocationUnset) {
				Intent intent = new Intent();
				// Non-blank search text replaces the geocoded address, so a name the user typed is
				// what the caller receives.
				if (searchInput.getText().toString().trim().length() > 0) {
					address = searchInput.getText().toString();
				}
				intent.putExtra("address", address);
				intent.putExtra("longitude", longitude);
				intent.putExtra("latitude", latitude);
				setResult(RESULT_OK, intent);
				finish();
			}
		} else
			return false;
		return true;
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mkSearch.destory();
		locationClient.stop();
		locationClient.unRegisterLocationListener(locationListener);
		mapView.destroy();
		super.onDestroy();
	}

	private void initMap() {
		// 获取地图管理器
		mapManager = (BMapManager)BaiduMapInit.getMapManager();

		mapView = (MapView) findViewById(R.id.bmapView);
		mapController = mapView.getController();
		mapView.getController().setZoom(14);
		mapView.getController().enableClick(true);
		mapView.setBuiltInZoomControls(true);
	}

	private void initSearch() {
		searchInput = (EditText) findViewById(R.id.et_search);
		searchButton = (ImageButton) findViewById(R.id.btn_search);
		centerView = (View) findViewById(R.id.center);

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String city = searchInput.getText().toString();
				// Despite its name, the local city holds the typed search keyword; the field city,
				// filled by location fixes, chooses which city to search in.
				if (SqChoosePoiActivity.this.city == null
						|| SqChoosePoiActivity.this.city.length() == 0) {
					mkSearch.poiSearchInCity("武汉市", city);
				} else
					mkSearch.poiSearchInCity(SqChoosePoiActivity.this.city, city);
				KeyboardUtil.hideKeyboard(SqChoosePoiActivity.this);

			}
		});

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean result = false;
						// Only the keyboard search action is handled and consumed; other actions
						// return false so their default handling runs.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							String city = searchInput.getText().toString();
							if (SqChoosePoiActivity.this.city == null
									|| SqChoosePoiActivity.this.city.length() == 0) {
								mkSearch.poiSearchInCity("武汉市", city);
							} else
								mkSearch.poiSearchInCity(SqChoosePoiActivity.this.city, city);
							KeyboardUtil.hideKeyboard(SqChoosePoiActivity.this);
							result = true;
						}						
						return result;
					}
				});
		
		centerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the center marker copies the current geocoded address into the search
				// field, unless no address is known yet.
				if (address != null && address.length() > 0)
					searchInput.setText(address);
			}
		});
		mkSearch = new MKSearch();
		mkSearch.init(mapManager, new MKSearchListener() {

			@Override
			public void onGetAddrResult(MKAddrInfo result, int iError) {
				try {
					if (result.type == 0) {
					}
					// A type 1 result shows a toast only when the address has changed, cancelling
					// any earlier toast so they don't queue up.
					if (result.type == 1) {
						String addr = result.strAddr;
						if (!result.strAddr.equals(address)) {
							if (toast != null)
								toast.cancel();

							toast = Toast.makeText(SqChoosePoiActivity.this, addr,
									Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					address = result.strAddr;
					// Coordinates arrive in E6 units and are stored as decimal strings; for
					// example, latitudeE6 30593000 becomes "30.593". onMapAnimationFinish compares
					// against these exact strings. Any exception, such as one from a null result,
					// is printed and swallowed.
					latitude = (result.geoPt.getLatitudeE6() / 1e6) + "";
					longitude = (result.geoPt.getLongitudeE6() / 1e6) + "";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int iError) {
				if (iError != 0 || res == null) {
					Toast.makeText(SqChoosePoiActivity.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (res.getCurrentNumPois() > 0) {
					PoiTapOverlay poiOverlay = new PoiTapOverlay(
							SqChoosePoiActivity.this, mapView, mkSearch);
					poiOverlay.setData(res.getAllPoi());

					// Clearing also removes the location marker, so it is added back after the
					// result overlay.
					mapView.getOverlays().clear();
					mapView.getOverlays().add(poiOverlay);
					mapView.getOverlays().add(locationOverlay);
					mapView.refresh();
					// poi坐标可能为空，移动到第一个有坐标的poi
					for (MKPoiInfo info : res.getAllPoi()) {
						// When no POI has coordinates the view does not move, but the result
						// overlay is still shown.
						if (info.pt != null) {
							mapView.getController().animateTo(info.pt);
							break;
						}
					}

					return;
				} else if (res.getCityListNum() > 0) {
					String strInfo = "在";
					for (int i = 0; i < res.getCityListNum(); i++) {
						strInfo += res.getCityListInfo(i).city;
						strInfo += ",";
					}
					strInfo += "找到结果";

					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(SqChoosePoiActivity.this, strInfo,
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int iError) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int iError) {
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
					int arg2) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
				// A suggestion result starts a city POI search using the first suggestion's city
				// and keyword, whose results then arrive in onGetPoiResult.
				if (res == null || res.getSuggestionNum() == 0) {
					Toast.makeText(SqChoosePoiActivity.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (res.getSuggestionNum() > 0)
					mkSearch.poiSearchInCity(res.getSuggestion(0).city, res
							.getSuggestion(0).key);
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int iError) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult res, int iError) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {

			}

		});
	}

	private void initLocation() {
		locateButton = (ImageButton) findViewById(R.id.position);

		locateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestLocate();
			}
		});

		// The touch and POI-click callbacks are registered empty; the pick changes when the map
		// moves and its center is geocoded.
		mapView.regMapTouchListner(new MKMapTouchListener() {

			@Override
			public void onMapClick(GeoPoint point) {
			}

			@Override
			public void onMapDoubleClick(GeoPoint point) {

			}

			@Override
			public void onMapLongClick(GeoPoint point) {

			}

		});

		mapView.regMapViewListener(mapManager, new MKMapViewListener() {

			@Override
			public void onClickMapPoi(MapPoi point) {

			}

			@Override
			public void onGetCurrentMap(Bitmap arg0) {
			}

			@Override
			public void onMapAnimationFinish() {
				try {
					// Skips the lookup when the center already matches the stored pick, formatted
					// the same way as in onGetAddrResult; for example, after animating to a point
					// that was just geocoded, no second request is sent. Errors are printed and
					// ignored.
					GeoPoint point = mapView.getMapCenter();
					if (("" + (point.getLatitudeE6() / 1e6)).equals(latitude)
							&& ("" + (point.getLongitudeE6() / 1e6))
									.equals(longitude))
						return;
					mkSearch.reverseGeocode(point);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onMapLoadFinish() {

			}

			@Override
			public void onMapMoveFinish() {
				// Unlike the animation case, the end of every drag geocodes the center without
				// comparing it to the stored pick.
				GeoPoint point = mapView.getMapCenter();
				mkSearch.reverseGeocode(point);
			}

		});

		locationClient = new LocationClient(this);
		locationData = new LocationData();
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Uses bd09ll coordinates and a 10000 ms scan span, so once the client is started a fix
		// arrives about every ten seconds, and each one refreshes the overlay.
		option.setScanSpan(10000);
		locationClient.setLocOption(option);
		// A start point needs a non-empty address and at least one coordinate whose square is
		// above 0.1. For example, address "X" with latitude "30.5" gives 930.25, so the map
		// animates there and location is not started until the locate button is pressed.
		boolean isLocationValid = address != null && address.length() > 0
				&& (Math.pow(DataUtil.toDouble(latitude, 0.0), 2) > 0.1
						|| Math.pow(DataUtil.toDouble(longitude, 0.0), 2) > 0.1);
		if (isLocationValid) {
			// Degrees are scaled to E6 integers and truncated; for example, 30.5 becomes 30500000.
			int latE6 = (int) (DataUtil.toDouble(latitude, 0.0) * 1E6);
			int lngE6 = (int) (DataUtil.toDouble(longitude, 0.0) * 1E6);
			GeoPoint point = new GeoPoint(latE6, lngE6);
			mapView.getController().animateTo(point);
		} else {
			locationClient.start();
		}

		// The overlay shares locationData with the listener, which changes it and calls setData
		// again on each fix.
		locationOverlay = new MyLocationOverlay(mapView);
		locationOverlay.setData(locationData);
		mapView.getOverlays().add(locationOverlay);
		locationOverlay.enableCompass();
		mapView.refresh();
	}

	/**
	 * Tapping a result marker only shows its name in a toast; it does not change the pick.
	 */
	class PoiTapOverlay extends PoiOverlay {
		MKSearch search;
		Activity activity;

		public PoiTapOverlay(Activity activity, MapView mapView, MKSearch search) {
			super(activity, mapView);
			this.search = search;
			this.activity = activity;
		}

		@Override
		protected boolean onTap(int index) {
			MKPoiInfo poin = getPoi(index);
			Toast.makeText(activity, poin.name, Toast.LENGTH_SHORT).show();
			return true;
		}

	}

	/**
	 * Works like the search button, except that with no located city the typed text serves as both
	 * the city and the keyword.
	 */
	public void searchButtonProcess(View v) {
		EditText editCity = (EditText) findViewById(R.id.et_search);
		String city = editCity.getText().toString();
		if (this.city == null || this.city.length() == 0)
			mkSearch.poiSearchInCity(city, city);
		else
			mkSearch.poiSearchInCity(this.city, city);
	}

	public class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Fixes near 0,0 (both squares under 0.1) are dropped, which keeps the overlay and
			// city from the last good fix.
			boolean isUnset = location.getLatitude() * location.getLatitude() < 0.1
					&& location.getLongitude() * location.getLongitude() < 0.1;
			if (isUnset)
				return;
			locationData.latitude = location.getLatitude();
			locationData.longitude = location.getLongitude();
			locationData.accuracy = location.getRadius();
			locationData.direction = location.getDerect();
			// 更新定位数据
			locationOverlay.setData(locationData);
			// 刷新地图
			mapView.refresh();
			// Only the first fix, or one that follows requestLocate, recenters the map; later
			// periodic fixes just move the marker.
			if (locating || firstFix) {
				mapController.animateTo(new GeoPoint(
						(int) (locationData.latitude * 1e6),
						(int) (locationData.longitude * 1e6)));
				locating = false;
				firstFix = false;
				locationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
			}
			// Address and city are updated on every fix, so later searches use the newest city; a
			// null city makes searches fall back just as an empty one does.
			addrStr = location.getAddrStr();
			city = location.getCity();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	public void requestLocate() {
		try {
			// Starts the client first if needed, for example when a stored start point meant
			// initLocation never started it.
			if (!locationClient.isStarted())
				locationClient.start();
			locationClient.requestLocation();
			Toast.makeText(this, "正在定位……", Toast.LENGTH_SHORT).show();
			locating = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
