/*
 * Wraps a Baidu LocationClient that, once started, reports positions periodically and hands each
 * one to a LocationCallback as an NmapGeoPoint. The constructor configures the client and
 * registers the tracker as its listener. start and stop switch the client on and off.
 * onReceiveLocation sends the first fix to onFirstLocation and every later one to
 * onLocationUpdated.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorrazo.ba.app.UserApp;

public class LocationTracker implements BDLocationListener {
	
	protected Context context;
	private LocationCallback callback;
	private NmapGeoPoint lastPoint = null;
	
	public LocationClient locationClient = null;
	
	public interface LocationCallback {
		public void onFirstLocation(NmapGeoPoint p);
		public void onLocationUpdated(NmapGeoPoint p);
		public void onLocationFailed();
	}
	
	public LocationTracker(Context context, LocationCallback callback, String changeLog) {
		this.context = context;
		this.callback = callback;
		// The client is bound to the application instance rather than the passed context, and
		// registering this object routes every result into onReceiveLocation.
		this.locationClient = new LocationClient(UserApp.getInstance());
		this.locationClient.setAK(BaiduMapInit.key);
		this.locationClient.registerLocationListener(this);
	    LocationClientOption option = new LocationClientOption();
	    option.setProdName("cmcc_autotraffic");
	    option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		// A scan span of 5000 ms asks for a new fix about every five seconds while the client is
		// started.
		option.setScanSpan(5000);
		option.disableCache(false);
		this.locationClient.setLocOption(option);
	}
	public void start() {
		// Both start and stop check isStarted first, so calling either one twice in a row does
		// nothing the second time.
		if (this.locationClient!=null && !this.locationClient.isStarted()) {
			this.locationClient.start();
		}
	}
	public void stop() {
		if (this.locationClient!=null && this.locationClient.isStarted()) {
			this.locationClient.stop();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location==null)
			return;
		double lon = location.getLongitude();
		double lat = location.getLatitude();
		NmapGeoPoint geoPoint = new NmapGeoPoint(lon, lat);
		// The raw BDLocation rides along in tag, so callbacks can read fields beyond latitude and
		// longitude.
		geoPoint.tag = location;
		// lastPoint only decides which callback fires: while it is null no fix has arrived yet, so
		// the first non-null location goes to onFirstLocation.
		if (lastPoint==null) {
			lastPoint = geoPoint;
			if (callback!=null)
				callback.onFirstLocation(geoPoint);
		} else {
			lastPoint = geoPoint;
			if (callback!=null)
				callback.onLocationUpdated(geoPoint);
		}
		
	}

	@Override
	public void onReceivePoi(BDLocation arg0) {
		
	}

	
}
