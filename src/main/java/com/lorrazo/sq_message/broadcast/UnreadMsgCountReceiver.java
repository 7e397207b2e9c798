/*
 * Passes every broadcast it receives, unchanged, to the one listener set through setListener;
 * while no listener is set, broadcasts are dropped.
 */
package com.lorrazo.sq_message.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收未读消息数变化的广播，转给监听者
 */
public class UnreadMsgCountReceiver extends BroadcastReceiver {
	/**
	 * Only one listener is held, so a later setListener call replaces the earlier one.
	 */
	private UnreadCountListener listener;

	public void setListener(UnreadCountListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null)
			listener.onUnreadIntent(intent);
	}
}
