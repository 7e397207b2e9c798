/*
 * The message joins the code and the text, e.g. 5 and "x" give "5: x".
 */
package com.dortador.sdk.bluetooth;

/**
 * 蓝牙开门失败，带错误码
 */
public class DortadorException extends Exception {
	public DortadorException(int code, String msg) {
		super(code + ": " + msg);
	}
}
