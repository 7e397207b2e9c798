/*
 * Static front for VoiceNoticeFactory that creates one shared factory on first use and forwards
 * both calls to it.
 */
package com.lorrazo.chatvoice;

import android.content.Context;
import android.widget.PopupWindow;

public class VoiceNoticeHelper {
	public static VoiceNoticeFactory instance = null;
	public static VoiceNoticeFactory getInstance()
	{
		// The null check is not synchronized, and the factory keeps no per-instance state.
		if (instance == null) instance = VoiceNoticeFactory.newInstance();
		return instance;
	}
	public static String formatDuration(int time)
	{
		return getInstance().formatDuration(time);
	}
	public static PopupWindow createNoticePopup(Context context,final int pop_style,final int bg_ly, int noticeMessage, boolean isPlay)
	{
		return getInstance().createNoticePopup(context, pop_style, bg_ly, noticeMessage, isPlay);
	}
}
