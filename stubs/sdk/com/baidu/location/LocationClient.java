// Stand-in for LocationClient of the Baidu location SDK, which no registry serves. It reports the
// fix the host device gives (android.location.LocationManager's last known GPS, else network
// location) as it is, with no coordinate shift and no address; without one it reports a location
// of type 62. It reports on the main thread after start, then every scan span (1 s or more) until
// stop, and once more on each requestLocation.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One Runnable, reposted on the main looper while started, and the one-off posts from
 * requestLocation both go through report, which reads the providers afresh and hands a new
 * BDLocation to a copy of the listener list.
 */
public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			report();
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	/**
	 * The key is ignored here, whereas the SDK uses it to authorize its location service.
	 */
	public void setAK(String key) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	public int requestLocation() {
		if (!started)
			return 1;
		handler.post(new Runnable() {
			@Override
			public void run() {
				report();
			}
		});
		return 0;
	}

	private void report() {
		if (!started)
			return;
		BDLocation location = new BDLocation();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = null;
			try {
				fix = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
			}
			if (fix != null) {
				location.latitude = fix.getLatitude();
				location.longitude = fix.getLongitude();
				location.radius = fix.getAccuracy();
				location.direction = fix.getBearing();
				location.locType = LocationManager.GPS_PROVIDER.equals(provider) ? BDLocation.TypeGpsLocation
						: BDLocation.TypeNetWorkLocation;
				break;
			}
		}
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
			l.onReceiveLocation(location);
	}
}
