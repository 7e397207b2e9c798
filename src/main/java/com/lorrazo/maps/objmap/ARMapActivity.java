/*
 * Full-screen camera view with nearby points of interest drawn over it by a PoiView that follows
 * the device orientation. onCreate builds the camera surface and an info text over it. onResume
 * registers orientation sensors and starts a ten-second refresh loop. Each tick asks
 * LocationFetcher for a position, writes it into slot 0 of the shared NEAR_POI_LIST and rebuilds
 * the PoiView. onPause and onStop cancel the loop, and onPause also unregisters the sensors.
 */
package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.maps.R;
import com.lorrazo.maps.ar.CameraPreview;
import com.lorrazo.maps.ar.PoiData;
import com.lorrazo.maps.ar.PoiView;

import java.util.List;

public class ARMapActivity extends Activity {
	private FrameLayout mainLayout;
	private PoiView poiView;
	private List<PoiData> nearPois;
	private TextView infoText;
	private SensorManager sensorManager;
	/**
	 * sensorReady becomes true only after registration succeeds in onResume, and onPause
	 * unregisters the listener only when it is true.
	 */
	private Boolean sensorReady=false; 
	private float[] orientation;
	private Thread refreshThread;
	private double curX, curY;
	private String curAddr = null;

	private final SensorListener sensorListener = new SensorListener()
	{
	@Override
	public void onSensorChanged(int sensor, float[] values)
	{
	    // Each reading replaces the stored orientation and asks the current PoiView to redraw.
	    orientation = values;
	    if(poiView != null)
	    {
	     poiView.invalidate();
	    }
	}
	
	@Override
	public	void onAccuracyChanged(int sensor, int accuracy)
	{
	 
	}

	};

	/**
	 * The handler is created on the main thread, so the messages it handles and the tasks it runs
	 * execute on the UI thread, where requestLocation can touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
		    	  requestLocation();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// The first run happens on refreshThread, but postDelayed reschedules the task on the
			// handler, so every later run comes every 10000 ms on the UI thread until stopRefresh
			// removes it.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);

			handler.postDelayed(this, 10000);
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_armap);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String curLocAddr = extras.getString("curLocAddr");
			// The passed coordinates are taken only when a non-empty address comes with them;
			// otherwise curX and curY stay 0 until the first fix.
			if (curLocAddr != null && curLocAddr.length() > 0) {
				curAddr = curLocAddr;
				curX = DataUtil.toDouble(extras.get("curLocX"));
				curY = DataUtil.toDouble(extras.get("curLocY"));
			}
		}
		
		mainLayout = (FrameLayout) findViewById(R.id.MainLayout);
		SurfaceView camView = new SurfaceView(this);
		SurfaceHolder camHolder = camView.getHolder();
		camHolder.addCallback(new CameraPreview());
    	camHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// FrameLayout draws children in the order they are added, so the camera surface stays at
		// the back and the info text and any later PoiView draw over it.
		mainLayout.addView(camView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		infoText = new TextView(this);
		mainLayout.addView(infoText, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// 获取各种传感器
		sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
		
	}

	@Override
	protected void onResume()
	{
	super.onResume();

	// 注册方向传感器
	    if(sensorManager != null)
	    {
		// When the sensor types exist, both registrations are tried in turn. A failed registration
		// shows a toast and returns before startRefresh, so no refresh starts, and sensorReady is
		// set only when neither registration failed.
		if (sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0
				&& !sensorManager.registerListener(sensorListener,
						SensorManager.SENSOR_ORIENTATION,
						SensorManager.SENSOR_DELAY_GAME)) {
			Toast.makeText(this, "MAGNETIC_FIELD Reg Error", Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER)
				.size() > 0
				&& !sensorManager.registerListener(sensorListener,
						Sensor.TYPE_ACCELEROMETER,
						SensorManager.SENSOR_DELAY_GAME)) {
			Toast.makeText(this, "ACCELEROMETER Reg Error", Toast.LENGTH_SHORT)
					.show();
			return;
		} else {
			sensorReady = true;
		}
	}
	startRefresh();
	}
	
	public void requestLocation() {
		final ARMapActivity curInstance = this;
		LocationFetcher.start2(this, new PagedLoader.LocationCallback() {
				@Override
				public void onLocation(double locX, double locY, String locAddress, String locName) {
					// A zero latitude or longitude is treated as no fix, and the result is
					// dropped.
					if (locX!=0 && locY!=0) {
						curX = locX; curY = locY;curAddr = locAddress;
						// An empty address is replaced with a fixed label, so the check below
						// always passes.
						if (curAddr == null || curAddr.length() == 0) curAddr = "我的位置";
						if (curAddr != null && curAddr.length() > 0) {
							if (UserApp.getInstance().getCityObject("NEAR_POI_LIST")!=null) {
								nearPois = (List<PoiData>)UserApp.getInstance().getCityObject("NEAR_POI_LIST");
								PoiData curPoi = new PoiData(curX, curY, curAddr);
								// Slot 0 of the shared list is overwritten with the current
								// position when the list holds at least one entry.
								if (nearPois.size() > 0) nearPois.set(0, curPoi);
							}
							// If the shared entry is gone, nearPois still holds the list from an
							// earlier tick, and the view is rebuilt from that older list.
							if (nearPois != null && nearPois.size() > 0) {
								PoiData curPoi = new PoiData(curX, curY, curAddr);
								nearPois.set(0, curPoi);
								if (poiView != null) {
									// The previous PoiView is removed before a new one is built
									// from the current list and orientation, so only one overlay
									// stays attached.
									mainLayout.removeView(poiView);
								}
								poiView =  new PoiView(curInstance, nearPois, orientation);
								mainLayout.addView(poiView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
							}
						}
					}
				}
                @Override
                public void onError(String msg) {
                }
				@Override
				public void onComplete() {
					// onError is left empty, so a failed request is ignored and the loop tries
					// again on the next tick.
					UserApp.showMessage("已取消定位操作");
				}
			}, 1);
    	
	}

	public void startRefresh() {
		refreshThread = new Thread(refreshTask);
		refreshThread.start();
	}

	public void stopRefresh() {
		// This removes only the pending posts of refreshTask; it is called from both onPause and
		// onStop, and the second call finds nothing left to remove.
		if (handler != null && refreshTask != null) {
			handler.removeCallbacks(refreshTask);
		}
	}

	@Override
	protected void onPause()
	{
	if(sensorManager != null && sensorReady)
	{
		sensorManager.unregisterListener(sensorListener);
		sensorReady = false;
	}

	stopRefresh();
	super.onPause();
	}
	@Override
	protected void onStop() {
		stopRefresh();
		super.onStop();
	}

}
