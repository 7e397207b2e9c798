/*
 * Two callbacks, each with a numeric code and a message.
 */
package com.dortador.sdk.bluetooth;

/**
 * 蓝牙开门结果回调
 */
public interface DortadorBleOpenDoorListener {
	void onBleOpenDoorSuccess(int code, String msg);

	void onBleOpenDoorFail(int code, String msg);
}
