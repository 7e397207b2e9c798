/*
 * Shows the device's position on the map and relays location events to a caller-supplied listener.
 * The constructor wraps a LocationTracker whose callback first moves the overlay through
 * updateLocation and then forwards the same event to the listener. startLocating must run before
 * any fix arrives, because it creates the LocationData that updateLocation fills in. The handler
 * can later replay the last stored fix, or report failure, on request. Compass display is switched
 * on and off separately from locating.
 */
package com.lorrazo.maps.objmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.PoiSelectable;

// 我的位置图层，由定位管理器更新位置数据
public class LocationOverlay extends MyLocationOverlay implements PoiSelectable
{
	/**
	 * One instance is mutated in place on every fix and handed back to setData; it is created only
	 * in startLocating.
	 */
	private LocationData locationData;
	protected Bitmap bitmap;
	protected NmapMapView mapView;
	public Context context;
	protected boolean locating;
	protected LocationTracker locator;
	/**
	 * Kept after stopLocating, so the handler can still report the most recent fix.
	 */
	private NmapGeoPoint lastLocation;
	private LocationTracker.LocationCallback listener;
	
	public LocationOverlay(Context context, NmapMapView mapView, final LocationTracker.LocationCallback listener)
	{
		super(mapView);
		this.context = context;
		this.listener = listener;
		this.mapView = mapView;
		
		// 设置默认图标
		setBitmap((BitmapDrawable) context.getResources().getDrawable(R.drawable.marker_gpsvalid));
		// The tracker is built below but not started; nothing is located until startLocating.
		locating = false;
		
		//初始化定位管理器
		LocationTracker.LocationCallback callback = new LocationTracker.LocationCallback()
		{
			@Override
			public void onFirstLocation(NmapGeoPoint point)
			{
				// The overlay is moved before the listener runs, so the listener sees the map
				// already at the new point.
				updateLocation(point);
				if (listener != null)
					listener.onFirstLocation(point);
			}
			
			@Override
			public void onLocationUpdated(NmapGeoPoint point)
			{
				updateLocation(point);
				if (listener != null)
					listener.onLocationUpdated(point);
			}
			
			@Override
			public void onLocationFailed()
			{
				// A failure leaves the overlay at its previous position.
				if (listener != null)
					listener.onLocationFailed();
			}
		};
		locator = new LocationTracker(context, callback, "");
	}
	
	public void setBitmap(BitmapDrawable bitmapDrawable)
	{
		this.bitmap = bitmapDrawable.getBitmap();
	}
	
	public void updateLocation(NmapGeoPoint point)
	{
		lastLocation = point;
		// Requires the tracker to put a BDLocation in the point's tag; any other tag type fails
		// the cast.
		BDLocation loc = (BDLocation) point.tag;
		//构造定位数据
		locationData.latitude = loc.getLatitude();
		locationData.longitude = loc.getLongitude();
		//如果不显示定位精度圈，将accuracy赋值为0即可
		locationData.accuracy = loc.getRadius();
		//此处可以设置 locData的方向信息, 如果定位 SDK 未返回方向信息，用户可以自己实现罗盘功能添加方向信息。
		locationData.direction = loc.getDerect();
		//更新定位数据
		Log.d("loc", String.format("nmaploc: lat: %f lon: %f", loc.getLatitude(), loc.getLongitude()));
		// setData alone does not redraw; the refresh below makes the new position visible.
		setData(locationData);
		//更新图层数据执行刷新后生效
		mapView.refresh();
	}
	
	protected NmapGeoPoint getLastLocation()
	{
		return lastLocation;
	}
	
	public boolean isLocating()
	{
		return locating;
	}
	
	public void startLocating()
	{
		// The guard makes repeated calls no-ops, so the tracker is started once per start/stop
		// cycle.
		if (!locating)
		{
			locating = true;
			// A fresh LocationData per start means values from the previous session are not shown
			// again.
			locationData = new LocationData();
			setData(locationData);
			locator.start();
		}
	}
	
	public void stopLocating()
	{
		if (locating)
		{
			locating = false;
			locator.stop();
		}
	}
	
	// 实现接口方法
	public void onMapViewAttached(NmapMapView mapView)
	{
		
	}
	
	// 实现接口方法
	public void onMapViewDetached(NmapMapView mapView)
	{
		// Detaching drops this overlay from the view it is leaving.
		mapView.removeOverlay(this);
	}
	
	/**
	 * 处理handler消息。
	 */
	protected Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1001:
					NmapGeoPoint point = getLastLocation();
					// A zero latitude counts as no fix, so the listener gets onLocationFailed
					// rather than a point at the equator.
					if (point != null && point.getLatitudeMicro() != 0.0)
					{
						if (listener != null)
							listener.onFirstLocation(point);
					}
					else
					{
						if (listener != null)
							listener.onLocationFailed();
					}
					break;
				default:
					break;
			}
		}
	};
	
	public void startCompass()
	{
		enableCompass();
	}
	
	public void stopCompass()
	{
		disableCompass();
	}
	
}
