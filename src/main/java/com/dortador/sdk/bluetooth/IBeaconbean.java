/*
 * Mutable record of one scanned device: the BluetoothDevice, its signal strength, address,
 * advertised name, a separate display name and whether it may be opened. Every field starts null
 * or zero, with canOpen false, until a setter changes it. No field is checked or converted here.
 */
package com.dortador.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的门口机
 */
public class IBeaconbean {
	private BluetoothDevice device;
	private int rssi;
	private String bluetoothAddress;
	private String bluetoothName;
	private String displayName;
	private boolean canOpen;

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
	}

	public String getBluetoothName() {
		return bluetoothName;
	}

	public void setBluetoothName(String bluetoothName) {
		this.bluetoothName = bluetoothName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isCanOpen() {
		return canOpen;
	}

	public void setCanOpen(boolean canOpen) {
		this.canOpen = canOpen;
	}
}
