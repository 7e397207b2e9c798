/*
 * Callback through which the unread-count broadcast receiver hands on each intent it receives.
 */
package com.lorrazo.sq_message.broadcast;

import android.content.Intent;

/**
 * 未读消息数变化的监听
 */
public interface UnreadCountListener {
	void onUnreadIntent(Intent intent);
}
