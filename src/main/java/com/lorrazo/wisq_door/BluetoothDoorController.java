/*
 * Runs a scan-then-open door flow over Bluetooth LE. If the adapter is off, tryOpenDoor asks the
 * user to enable Bluetooth. Otherwise it clears the results, starts a scan behind a progress
 * dialog and posts message 1 to fire 1500 ms later. While scanning, DeviceScanCallback fills
 * devices and beacons in step, so a device and its bean share an index. When message 1 arrives,
 * the handler stops the scan, sorts the beacons with the SDK and opens the door of the first one,
 * using the user name and group code set beforehand. init must run first, since it sets the
 * activity, the adapter and both lists.
 */
package com.lorrazo.wisq_door;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorrazo.ba.app.UserApp;
import com.dortador.sdk.bluetooth.IBeaconbean;
import com.dortador.sdk.bluetooth.DortadorBleOpenDoorListener;
import com.dortador.sdk.bluetooth.DortadorBluetoothManager;
import com.dortador.sdk.bluetooth.DortadorBluetoothObserver;
import com.dortador.sdk.bluetooth.DortadorBluetoothUtils;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

import org.linphone.tools.StringUtil;

public class BluetoothDoorController {

	private BluetoothAdapter bluetoothAdapter;
	private List<IBeaconbean> beacons;
	private List<BluetoothDevice> devices;
	private Activity activity;
	ProgressDialog progressDialog;
	private DeviceScanCallback scanCallback;
	/**
	 * Starts at construction time, so a tryOpenDoor call within 2500 ms of creating the controller
	 * does nothing.
	 */
	private long lastScanTime = System.currentTimeMillis();

	// App用户名
	private String userName;
	// App群编码
	private String neiborFlag;

	public void setNeiborFlag(String neiborFlag) {
		this.neiborFlag = neiborFlag;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * 初始化
	 */
	public void init(Activity activity) {
		// Assigned first because the manager lookups below and in shutdownBluetooth all take this
		// activity.
		this.activity = activity;
		scanCallback = new DeviceScanCallback();

		//关闭蓝牙服务
		shutdownBluetooth();

		//初始化蓝牙并获取适配器
		DortadorBluetoothManager.getIntance(activity).initBuletooth();
		bluetoothAdapter = DortadorBluetoothManager.getIntance(activity).getmBluetoothAdapter();
		beacons = new ArrayList<IBeaconbean>();
		devices = new ArrayList<BluetoothDevice>();
	}

	/**
	 * 开始蓝牙搜索
	 */
	public void startScan() {
		DortadorBluetoothManager.getIntance(activity).startScanLeDevice(scanCallback);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = UserApp.createProgressDialog(activity);
		// Any dismissal, whether by the user or by stopScan, runs stopScan, so closing the dialog
		// also cancels the pending timeout and no door is opened.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				stopScan();
			}
		});
		progressDialog.setMessage("正在扫描搜索附近门口机...");
		progressDialog.show();
	}

	/**
	 * 停止蓝牙搜索
	 */
	public void stopScan() {
		DortadorBluetoothManager.getIntance(activity).stopScanLeDevice(scanCallback);
		// The isShowing check keeps the re-entrant call from the dismiss listener from dismissing
		// again; that second pass only repeats the scan stop and the message removal.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		scanHandler.removeMessages(1);
	}

	/**
	 * 相应搜索结果
	 */
	@SuppressLint("NewApi")
	public class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

			if (devices == null || device == null) return;
			// A device already seen only has the RSSI of its bean refreshed; the lookup relies on
			// devices and beacons having been appended together, so their indexes match.
			if (devices.contains(device)) {
				if (devices.contains(device)) {
					int indexOf = devices.indexOf(device);
					IBeaconbean tmpBean = beacons.get(indexOf);
					tmpBean.setRssi(rssi);
				}
				return;
			}
			if (!DortadorBluetoothUtils.isDortadorBluetooth(device, scanRecord)) return;

			String name;
			IBeaconbean iBeaconbean = new IBeaconbean();
			iBeaconbean.setDevice(device);
			iBeaconbean.setRssi(rssi);
			iBeaconbean.setBluetoothAddress(device.getAddress());
			name = device.getName();
			iBeaconbean.setBluetoothName(name);

			try {
				// A device with no lock name is dropped without being recorded, so each later
				// advertisement from it goes through this lookup again.
				String lockName = StringUtil.getLockName(activity, name);
				if (!TextUtils.isEmpty(lockName)) {
					iBeaconbean.setDisplayName(lockName);
				} else {
					return;
				}
				iBeaconbean.setCanOpen(true);
				// Beacons are unique by display name: a second device that maps to the same lock
				// name is not added to either list.
				boolean isExist = false;
				for (int i = 0; i < beacons.size(); i++) {
					if (beacons.get(i).getDisplayName()
							.equals(iBeaconbean.getDisplayName())) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					iBeaconbean.setCanOpen(true);
					devices.add(device);
					beacons.add(iBeaconbean);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开门逻辑
	 */
	private void openDoor(IBeaconbean beacon) {
		final DortadorBluetoothObserver observer = new DortadorBluetoothObserver();
		observer.setBluetoothListener(new DortadorBleOpenDoorListener() {
			@Override
			public void onBleOpenDoorSuccess(int errorCode, String errorMsg) {
				ToolsUtil.toast(activity, UserApp.getInstance().getRealName() + "，欢迎你回家");
			}

			@Override
			public void onBleOpenDoorFail(int errorCode, String errorMsg) {
				// Codes 1010 and 1012 get fixed messages, 1007, 1009, 1011 and 1013 show the
				// message passed to the callback, and any other code shows nothing.
				switch (errorCode) {
					case 1007:
						ToolsUtil.toast(activity, errorMsg);
						break;
					case 1009:
						ToolsUtil.toast(activity, errorMsg);
						break;
					case 1010:
						ToolsUtil.toast(activity, "当前蓝牙信号较弱，请走近再尝试开门！");
						break;
					case 1011:
						ToolsUtil.toast(activity, errorMsg);
						break;
					case 1012:
						ToolsUtil.toast(activity, "没有开门权限");
						break;
					case 1013:
						ToolsUtil.toast(activity, errorMsg);
						break;
				}
			}
		});

		// userName and neiborFlag stay null unless their setters ran before this point.
		DortadorBluetoothUtils.bluetoothOpenDoor2(bluetoothAdapter, activity,
				beacon, userName, neiborFlag, observer);
	}

	/**
	 * Built without a Looper argument, so it handles messages on the looper of the thread that
	 * creates the controller.
	 */
	private Handler scanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 消息1：扫描时间到，停止扫描并对信号最强的门口机开门
			if (msg.what == 1) {
				stopScan();
				DortadorBluetoothUtils.iBeaconbeansSort(beacons);
				if (beacons.size() > 0) {
					openDoor(beacons.get(0));
				} else {
					UserApp.showToast(activity, "附近搜索不到门口机");
				}
			}
		}
	};

	/**
	 * 尝试开门：蓝牙未开启时请求开启，否则扫描附近门口机
	 */
	public void tryOpenDoor() {
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UserApp.showToast(activity, "请开启蓝牙后再摇一摇开门");
					}
				});

				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(enableBtIntent);
				return;
			}

			// Debounce: with lastScanTime at 0, a call at 2000 ms is ignored and one at 3000 ms
			// scans. Because the 1500 ms timeout is shorter than the 2500 ms gap, a new scan never
			// starts while the previous timeout is still pending.
			if (System.currentTimeMillis() - lastScanTime > 2500l) {
				lastScanTime = System.currentTimeMillis();
				beacons.clear();
				devices.clear();
				startScan();
				scanHandler.sendEmptyMessageDelayed(1, 1500);
			}
		}
	}

	/**
	 * 关闭蓝牙服务
	 */
	public void shutdownBluetooth() {
		DortadorBluetoothManager.getIntance(activity).stopBluetoothService();
	}

}
