/*
 * Callbacks for a key request: the key string on success, a message on failure.
 */
package com.dortador.sdk.bluetooth;

/**
 * 获取蓝牙密钥回调
 */
public interface IBluetoothRespListener {
	void onSuccess(int reqId, String bluetoothKey);

	void onFail(int reqId, String msg);
}
