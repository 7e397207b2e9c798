/*
 * Forwards java.util.Observable notifications to a DortadorBleOpenDoorListener: code 0 reports
 * success, and any other code reports failure with the observable's message.
 */
package com.dortador.sdk.bluetooth;

import java.util.Observable;
import java.util.Observer;

public class DortadorBluetoothObserver implements Observer {

	private DortadorBleOpenDoorListener bluetoothListener;

	public void setBluetoothListener(DortadorBleOpenDoorListener bluetoothListener) {
		this.bluetoothListener = bluetoothListener;
	}
	@Override
	public void update(Observable observerable, Object data) {
		try {
			// A source of another type throws ClassCastException, which is swallowed, so nothing
			// is reported.
			DortadorBluetoothObservable observable = (DortadorBluetoothObservable) observerable;
			if(bluetoothListener!=null&&observable!=null) {
				int code = observable.getCode();
				if(code==0) {
					bluetoothListener.onBleOpenDoorSuccess(code,observable.getMsg());
				}else {
					bluetoothListener.onBleOpenDoorFail(code,observable.getMsg());
				}
			}
		} catch (Exception e) {
		}
	}
}
