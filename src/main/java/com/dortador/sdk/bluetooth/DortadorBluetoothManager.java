/*
 * A single shared broadcast receiver that ties a stored Android context to a bound
 * BluetoothLeService and tracks the adapter's on/off state. initBuletooth registers this object
 * for the custom GATT and data actions, and registers a second receiver for adapter state changes.
 * It then calls startBluetoothService, which fetches the adapter and binds the service. State
 * changes update isBleClose and isSearching, and on STATE_OFF they close the service held by
 * DortadorServiceConnection. stopBluetoothService undoes the registrations and the binding, and
 * clears the singleton and context, so the next getIntance builds a fresh instance.
 */
package com.dortador.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import org.linphone.mediastream.Log;

public class DortadorBluetoothManager extends BroadcastReceiver {
	public static final String UUID_KEY = "C7AD5359-67CB-41ca-8564-18A41668B9EF";
	public static final String UUID_CHARACTERISTIC_KEY = "C7AD0002-67CB-41CA-8564-18A41668B9EF";
	public static final String UUID_NEW_KEY = "0000FFF0-0000-1000-8000-00805F9B34FB";
	public static final String UUID_CHARACTERISTIC_NEW_KEY = "0000FFF6-0000-1000-8000-00805F9B34FB";
	public static final String UUID_NEW_KEY2 = "00005359-0000-1000-8000-00805F9B34FB";
	
	public static final int  DORTADOR_BLE_ERROR_CODE_NO_IBEACONBEAN =1000;
	public static final int  DORTADOR_BLE_ERROR_CODE_NO_CONTEXT =1001;
	public static final int  DORTADOR_BLE_ERROR_CODE_NO_USERNAME =1002;
	public static final int  DORTADOR_BLE_ERROR_CODE_NO_KEY =1003;
	public static final int  DORTADOR_BLE_ERROR_CODE_NO_ADDRESS =1004;
	public static final int  DORTADOR_BLE_ERROR_CODE_NO_NAME =1005;
	public static final int  DORTADOR_BLE_ERROR_CODE_EXPIRATION =1006;
	public static final int  DORTADOR_BLE_ERROR_CODE_FAST =1007;
	public static final int  DORTADOR_BLE_ERROR_CODE_NO_BLUETOOTHADAPTER =1008;
	public static final int  DORTADOR_BLE_ERROR_CODE_BLUETOOTH_NOT_OPEN =1009;
	public static final int  DORTADOR_BLE_ERROR_CODE_BLUETOOTH_WEAK_SIGNAL =1010;
	public static final int  DORTADOR_BLE_ERROR_CODE_BLUETOOTH_CONNECT_FAILE =1011;
	public static final int  DORTADOR_BLE_ERROR_CODE_NO_PERMISSION =1012;
	public static final int  DORTADOR_BLE_ERROR_CODE_CONNECTION_TIMED_OUT =1013;

	private static DortadorBluetoothManager bluetoothManager = null;

	private BluetoothAdapter mBluetoothAdapter;
	private static ContextWrapper mContext;

	/**
	 * Static, so it reflects the adapter state seen by any instance; it is written only by
	 * blueStateBroadcastReceiver.
	 */
	public static boolean isBleClose=false;
	
	private DortadorServiceConnection mServiceConnection;
	
	BroadcastReceiver blueStateBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields 0, which matches none of the adapter STATE constants (10 to
			// 13), so it falls to the default branch and leaves the flags unchanged.
			int blueState =intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
			switch (blueState) {
			case BluetoothAdapter.STATE_TURNING_ON:
				isBleClose = false;
				Log.i("blueState: STATE_TURNING_ON");
				break;
			case BluetoothAdapter.STATE_ON:
				isBleClose = false;
				Log.i("blueState: STATE_ON");
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				isBleClose = true;
				// Turning the adapter off ends any LE scan without stopScanLeDevice, so the flag
				// is cleared here to keep isSearchingBluetooth accurate.
				isSearching = false;
				Log.i("blueState: STATE_TURNING_OFF");
				break;
			case BluetoothAdapter.STATE_OFF:
				isBleClose = true;
				isSearching = false;
				// The service is read through a static getter and may be null if no binding has
				// completed, so close is skipped in that case.
				BluetoothLeService bluetoothLeService = DortadorServiceConnection.getBluetoothLeService();
				if(bluetoothLeService!=null) {
					bluetoothLeService.close();
					Log.i("blueState: STATE_OFF");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The context is stored only when the instance is first created; later calls ignore their
	 * argument until stopBluetoothService resets both fields.
	 */
	public static DortadorBluetoothManager getIntance(ContextWrapper context) {
		if (bluetoothManager == null) {
			synchronized (DortadorBluetoothManager.class) {
				bluetoothManager = new DortadorBluetoothManager();
				mContext = context;
			}
		}
		return bluetoothManager;
	}

	private DortadorBluetoothManager() {
	}

	@SuppressLint("NewApi")
	private void startBluetoothService() {
		if (isBluetoothSupported()) {
			// 启动蓝牙服务
			mServiceConnection = new DortadorServiceConnection();
			if(mContext!=null) {
				try {
					final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = bluetoothManager.getAdapter();
					if (mBluetoothAdapter == null) {
						// Returning here leaves mBluetoothAdapter null, so startScanLeDevice and
						// stopScanLeDevice become no-ops.
						Toast.makeText(mContext, "手机不支持蓝牙", Toast.LENGTH_SHORT)
								.show();
						return;
					} else {
						Intent intent = new Intent(mContext,
								BluetoothLeService.class);
						// 绑定蓝牙服务
						mContext.bindService(intent, mServiceConnection,
								Context.BIND_AUTO_CREATE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("--------startBluetoothService has Exception -----------");
				}
			}else {
				Log.i("--------startBluetoothService mContext is null-----------");
			}
		} else {
			Toast.makeText(mContext, "手机不支持蓝牙", Toast.LENGTH_SHORT).show();
		}
	}

	public void stopBluetoothService() {
		if(mContext!=null) {
			try {
				// The steps run in order inside one try, so an exception from any step is
				// swallowed and skips all the steps after it, including the reset of the
				// singleton.
				mContext.unregisterReceiver(this);
				if(mServiceConnection!=null) mContext.unbindService(mServiceConnection);
				if(blueStateBroadcastReceiver!=null) mContext.unregisterReceiver(blueStateBroadcastReceiver);
				bluetoothManager = null;
				mContext = null;
				System.gc();
			} catch (Exception e) {
			}
		}
	}

	public boolean isBluetoothSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/**
	 * This must follow getIntance with a non-null context, or no receiver is registered and
	 * startBluetoothService only logs.
	 */
	public void initBuletooth() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dortador.bluetooth.myle.ACTION_GATT_CONNECTED");
		filter.addAction("com.dortador.bluetooth.myle.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.dortador.bluetooth.myle.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.dortador.bluetooth.myle.ACTION_DATA_AVAILABLE");
		filter.addAction("com.dortador.bluetooth.myle.ACTION_DATA_RSSI");
		if(mContext!=null) {
			mContext.registerReceiver(this, filter);
			IntentFilter blueStatefilter = new IntentFilter();
			blueStatefilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			mContext.registerReceiver(blueStateBroadcastReceiver, blueStatefilter);
			
		}else {
			Log.i("--------初始化蓝牙时，context is null-----------");
		}
		// This runs even when the context is null; startBluetoothService then logs and returns.
		startBluetoothService();
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Connection, disconnection and service discovery are only logged; the RSSI and
		// data-available actions, though registered, trigger no work here.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dortador.bluetooth.myle.ACTION_GATT_CONNECTED".equals(action)) {
				Log.i("-------------连上了一个设备");
			} else if ("com.dortador.bluetooth.myle.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Log.i("-------------断开了一个设备");
			} else if ("com.dortador.bluetooth.myle.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.i("-------------搜索了一个设备里的特征");
			} else if ("com.dortador.bluetooth.myle.ACTION_DATA_RSSI".equals(action)) {
			}
		}
	}
	
	private boolean isSearching = false;

	@SuppressLint("NewApi")
	public void startScanLeDevice(BluetoothAdapter.LeScanCallback leScanCallback){
		// A null adapter or callback makes the call do nothing, leaving isSearching unchanged.
		if(mBluetoothAdapter!=null&&leScanCallback!=null){
			isSearching = true;
			mBluetoothAdapter.startLeScan(leScanCallback);	
		}
	}
	@SuppressLint("NewApi")
	public void stopScanLeDevice(BluetoothAdapter.LeScanCallback leScanCallback){
		if(mBluetoothAdapter!=null&&leScanCallback!=null){
			isSearching = false;
			mBluetoothAdapter.stopLeScan(leScanCallback);
		}
	}
	
	public boolean isSearchingBluetooth(){
		return isSearching;
	}
	
	public BluetoothAdapter getmBluetoothAdapter(){
		return mBluetoothAdapter;
	}
	
	/**
	 * Static, so it acts on the service held by DortadorServiceConnection whether or not a manager
	 * instance exists; disconnect runs before close.
	 */
	public static void disconnectBlutooth(){
		if(DortadorServiceConnection.getBluetoothLeService()!=null){
			DortadorServiceConnection.getBluetoothLeService().disconnect();
			DortadorServiceConnection.getBluetoothLeService().close();	
		}
	}
}
