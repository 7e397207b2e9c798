/*
 * Binding callback that keeps the bound BluetoothLeService in a static field, so static helpers
 * such as connectBluetoothAddSendMsg can reach it without holding this connection.
 */
package com.dortador.sdk.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.linphone.mediastream.Log;

/**
 * 赛亿蓝牙服务绑定连接 （内部使用）
 * Code to manage Service lifecycle.
 *
 */
public class DortadorServiceConnection implements ServiceConnection {
    private static BluetoothLeService mBluetoothLeService = null;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        Log.i("----onServiceConnected----");
        // The cast expects an in-process LocalBinder. A failed initialize is only logged, and the
        // service stays stored and is still returned.
        mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        if (!mBluetoothLeService.initialize()) {
            Log.i("----------mBluetoothLeService1111111------------");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.i("----onServiceDisconnected----");
        mBluetoothLeService = null;
    }

    public static BluetoothLeService getBluetoothLeService() {
        return mBluetoothLeService;
    }

}
