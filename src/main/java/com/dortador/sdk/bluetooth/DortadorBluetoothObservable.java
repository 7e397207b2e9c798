/*
 * Publishes one result at a time to its observers.
 */
package com.dortador.sdk.bluetooth;

import java.util.Observable;

/**
 * 蓝牙开门结果：code 0 为成功，其余为错误码
 */
public class DortadorBluetoothObservable extends Observable {
	private int code;
	private String msg;

	public void changeData(int code, String msg) {
		this.code = code;
		this.msg = msg;
		// notifyObservers sends nothing unless setChanged is called first; observers then read
		// code and msg through the getters.
		setChanged();
		notifyObservers();
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
