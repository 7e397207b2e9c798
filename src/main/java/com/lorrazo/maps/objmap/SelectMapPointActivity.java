/*
 * Lets the user pick a map point and returns it to the caller through setResult. A long press
 * turns the last touch position into a geo point and shows a PoiPopup there. Tapping the popup
 * runs convertAndReturn, which converts the point according to coordType and then finishes the
 * page with x, y and param. The selectedPoint, selectTime and infoWindow fields are shared by the
 * long-press, touch and popup handlers. Incoming city extras are stored in UserApp under
 * "SEL_CITY_GEO" and "SEL_CITY_CODE", and "SEL_CITY_GEO" is reset in onStop.
 */
package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.CoordinateLocator;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapActivity;
import com.lorrazo.maps.nmap.PoiPopup;

/**
 * 地图上选取点
 * 
 */
public class SelectMapPointActivity extends NmapMapActivity {
	/**
	 * Picks the output conversion: 0 returns the map point unchanged, 1 goes through
	 * locateGcjMirrored, and any other value goes through locateWgs84Mirrored. The "reqCoordType"
	 * extra can override it.
	 */
	private int coordType = 1;

	NmapController mapHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setLoading(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_map_point_select);
		mapHelper = new NmapController();
		mapHelper.attach(this);
		mapHelper.load();
		mapHelper.locationEnabled = false;
		final SelectMapPointActivity activity = this;
		View.OnLongClickListener olc = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The pixel position of the last touch is mapped to a geo point, so the selection
				// lands where the finger was held.
				Point point = mapHelper.mapView.getLastTouchPoint();
				NmapGeoPoint geoPoint = mapHelper.mapView.getGeoPointAt(point.x, point.y);
				activity.selectPoint(geoPoint);

				return true;
			}
		};
		mapHelper.mapView.setOnLongClickListener(olc);

		View.OnTouchListener otl = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The 700 ms grace period keeps the touch events that follow the long press from
				// removing the popup at once. A touch 300 ms after selection is ignored, while one
				// at 1000 ms removes the popup. infoWindow is kept, so the next selection reuses
				// it.
				if ((selectedPoint != null) && (infoWindow != null)
						&& (System.currentTimeMillis() - selectTime > 700)) {
					selectedPoint = null;
					mapHelper.mapView.removeView(infoWindow.getRoot());
				}

				// Returning false leaves the touch to the map view, so panning and zooming keep
				// working.
				return false;
			}
		};
		mapHelper.mapView.setOnTouchListener(otl);

		initViews();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("reqCoordType")) {
				coordType = DataUtil.toInt(extras.get("reqCoordType"));
			}
			String title = extras.getString("title");
			if (title != null && title.length() > 0) {
				mapHelper.titleView.setText(title);
			}
			param = extras.getString("param");
			// Defaulting to an empty string means the result intent never carries a null param.
			if (param == null)
				param = "";
			UserApp.getInstance().putCityObject("SEL_CITY_GEO",
					extras.getString("cityGeoInfo"));
			UserApp.getInstance().putCityObject("SEL_CITY_CODE",
					extras.getString("cityCode"));

		}
	}

	private String param;

	protected void initViews() {
		mapHelper.topBar.setVisibility(View.VISIBLE);
		mapHelper.titleView.setText("在地图上选取");
		if (mapHelper.moreView != null) {
			mapHelper.moreView.setVisibility(View.GONE);
		}
		ImageButton ib = (ImageButton) findViewById(R.id.position);
		ib.setVisibility(View.VISIBLE);
		ib.setBackgroundResource(R.drawable.icon_positioning);
		final SelectMapPointActivity activity = this;
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.mapHelper.locate(true);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		mapHelper.resume();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapHelper.locator.locate();
			}
		}, 200);

	}
	@Override
	protected void onDestroy() {
	    onDetachedFromWindow();
		mapHelper.mapView.destroy();
		super.onDestroy();
		
	}


	@Override
	protected void onPause() {
		// The popup is detached and dropped on pause, so the next selection builds a new one and
		// clears the overlays again.
		if (infoWindow != null) {
			mapHelper.mapView.removeView(infoWindow.getRoot());
			infoWindow = null;
		}
		mapHelper.pause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		UserApp.getInstance().putCityObject("SEL_CITY_GEO", "");
		mapHelper.stop();
		super.onStop();
	}
	private PoiPopup infoWindow;
	private NmapGeoPoint selectedPoint;
	private long selectTime;

	/**
	 * The first selection clears the overlays and builds the popup. Later selections only move the
	 * existing popup by removing it and adding it again at the new point.
	 */
	public void selectPoint(NmapGeoPoint geoPoint) {
		final NmapGeoPoint point = geoPoint;
		selectedPoint = point;
		selectTime = System.currentTimeMillis();
		if (infoWindow == null) {
			mapHelper.mapView.clearOverlays();
			PoiPopup popup = new PoiPopup(this);
			popup.setTitle("点击即可选择此点");
			final SelectMapPointActivity activity = this;
			popup.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This reads the selectedPoint field when the click happens, so the most
					// recently selected point is the one returned.
					activity.convertAndReturn(selectedPoint);
				}
			});
			popup.setRightButton(true, R.drawable.map_switch_icon, null);
			mapHelper.mapView.addChildView("点击即可选择此点", popup.getRoot(),
					geoPoint);
			infoWindow = popup;
		} else {
			mapHelper.mapView.removeView(infoWindow.getRoot());
			mapHelper.mapView.addChildView(infoWindow.getTitle(),
					infoWindow.getRoot(), geoPoint);
		}

	}

	protected void convertAndReturn(NmapGeoPoint geoPoint) {
		if (coordType == 0)
			returnResult(geoPoint);
		else {
			final SelectMapPointActivity activity = this;
			CoordinateLocator.OnLocatedListener locListener = new CoordinateLocator.OnLocatedListener() {

				@Override
				public void onLocated(NmapGeoPoint geoPoint) {
					if (geoPoint != null)
						activity.returnResult(geoPoint);
					else {
						// On a failed conversion the message is shown and the page stays open, so
						// the user can try again.
						UserApp.showMessage("出现错误: 转换坐标失败");
					}
				}
			};
			CoordinateLocator locator = new CoordinateLocator(this,
					locListener, null);
			if (coordType == 1) {

				// Conversion runs asynchronously, and the result arrives through
				// locListener.onLocated. The value 1500 is passed on to the locator unchanged.
				locator.locateGcjMirrored(geoPoint, 1500);
			} else
				locator.locateWgs84Mirrored(geoPoint, 1500);
		}
	}

	protected void returnResult(NmapGeoPoint geoPoint) {
		Intent intent = new Intent();
		// Micro-degree integers are divided by 1E6 into double degrees; for example, a longitude
		// of 116397000 gives 116.397.
		intent.putExtra("x", geoPoint.getLongitudeMicro() / 1E6);
		intent.putExtra("y", geoPoint.getLatitudeMicro() / 1E6);
		intent.putExtra("param", param);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
