// Stand-in for the door SDK's BluetoothLeService (the GATT link to a door unit, a device). It
// connects to the unit's address over Android's Bluetooth classes, discovers its services, writes
// the signed open message to the key characteristic and reports the result through the
// observable: 0 written, 1011 link or write failed, 1013 no answer in time.
package com.dortador.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.UUID;

@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {
	private static final String ACTION_PREFIX = "com.dortador.bluetooth.myle.";
	private static final long CONNECT_TIMEOUT = 8000;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private String sendMsg;
	private DortadorBluetoothObservable observable;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			report(1013, "蓝牙连接超时，请稍后再试！");
		}
	};

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_CONNECTED"));
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			sendBroadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED"));
			BluetoothGattCharacteristic c = findKeyCharacteristic(g);
			if (c == null || sendMsg == null) {
				report(1011, "蓝牙连接失败，请稍后再试！");
				return;
			}
			c.setValue(sendMsg.getBytes());
			if (!g.writeCharacteristic(c))
				report(1011, "蓝牙连接失败，请稍后再试！");
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				report(0, "开门成功");
			else
				report(1011, "蓝牙连接失败，请稍后再试！");
		}
	};

	private static BluetoothGattCharacteristic findKeyCharacteristic(BluetoothGatt g) {
		String[][] keys = { { DortadorBluetoothManager.UUID_KEY, DortadorBluetoothManager.UUID_CHARACTERISTIC_KEY },
				{ DortadorBluetoothManager.UUID_NEW_KEY, DortadorBluetoothManager.UUID_CHARACTERISTIC_NEW_KEY },
				{ DortadorBluetoothManager.UUID_NEW_KEY2, DortadorBluetoothManager.UUID_CHARACTERISTIC_NEW_KEY } };
		for (String[] k : keys) {
			BluetoothGattService s = g.getService(UUID.fromString(k[0]));
			if (s != null && s.getCharacteristic(UUID.fromString(k[1])) != null)
				return s.getCharacteristic(UUID.fromString(k[1]));
		}
		return null;
	}

	/** Ends the attempt once: tells the observer on the main thread and drops the link. */
	private void report(final int code, final String msg) {
		handler.removeCallbacks(timeout);
		final DortadorBluetoothObservable o = observable;
		observable = null;
		disconnect();
		if (o != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					o.changeData(code, msg);
				}
			});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		return adapter != null;
	}

	public void setSendMsg(String sendMsg) {
		this.sendMsg = sendMsg;
	}

	public boolean connect(String address, DortadorBluetoothObserver observer, boolean isNetworkConnected) {
		DortadorBluetoothObservable o = new DortadorBluetoothObservable();
		if (observer != null)
			o.addObserver(observer);
		return connect2(address, observer, isNetworkConnected, o);
	}

	public boolean connect2(String address, DortadorBluetoothObserver observer, boolean isNetworkConnected,
			DortadorBluetoothObservable observable) {
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address))
			return false;
		close();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		this.observable = observable;
		gatt = device.connectGatt(this, false, callback);
		if (gatt == null) {
			this.observable = null;
			return false;
		}
		handler.postDelayed(timeout, CONNECT_TIMEOUT);
		return true;
	}

	public void disconnect() {
		if (gatt != null)
			gatt.disconnect();
	}

	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
	}
}
