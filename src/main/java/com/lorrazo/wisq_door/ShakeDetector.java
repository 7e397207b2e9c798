/*
 * Reports shakes from the accelerometer. register fetches the sensor service and listens at game
 * rate. onSensorChanged samples at most every 75 ms, divides the change in acceleration since the
 * previous sample by the elapsed milliseconds and scales it by 10000. It calls onShake when the
 * result reaches 1500, and since onShake is called on the stored listener directly, setListener
 * must be called before register.
 */
package com.lorrazo.wisq_door;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener{

	private SensorManager sensorManager;
	public Activity activity;
	/**
	 * Time of the last processed sample, not of the last shake; at 0 the first interval is huge,
	 * so the first sample cannot trigger a shake.
	 */
	private long lastShakeTime;
	private static final int SPEED_SHRESHOLD = 1500;
	private float lastX;
	private float lastY;
	private float lastZ;
	private OnShakeListener listener;
	private Sensor accelerometer;
	private Context context;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	public ShakeDetector(Context context) {
		this.context = context;
	}

	public void register() {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager!=null) 
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, register returns without listening.
		if (accelerometer==null)
			return;
		sensorManager.registerListener(this, 
				accelerometer, 
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void unregister() {
		if (sensorManager!=null)
		sensorManager.unregisterListener(this);
	}

	public void setListener(OnShakeListener listener) {
		this.listener = listener;
	}

	public interface OnShakeListener {
		void onShake();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		long timeInterval = currentTime - lastShakeTime;
		if (timeInterval<75)
			return;
		lastShakeTime = currentTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		// Worked example: a change of magnitude 12 over 80 ms gives 12 / 80 * 10000 = 1500, just
		// enough to fire.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
				/ (double) timeInterval * 10000;
		if (speed >= SPEED_SHRESHOLD) {
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
