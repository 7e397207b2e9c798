/*
 * Builds popup notices for voice recording and playback from the voice_talk_notice layout, and
 * formats durations as a number followed by a double-quote mark. In playback mode the popup hides
 * the bg_ly layer and shows the talking_pb progress bar. In recording mode it shows bg_ly with the
 * given background and hides the bar.
 */
package com.lorrazo.chatvoice;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

public class VoiceNoticeFactory {
	public static Class<?> cachedClass = null;
	public static VoiceNoticeFactory newInstance()
	{
		return new VoiceNoticeFactory();
	}
	public String formatDuration(int time)
	{
        // For example, a time of 12 yields the text 12 followed by a double-quote mark.
        return time + "\"";
	}
	public PopupWindow createNoticePopup(Context context,final int pop_style,final int bg_ly, int noticeMessage, boolean isPlay) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.voice_talk_notice, null);
        // pop_style is applied to the outer bg_bg_ly in both modes, while bg_ly is only used when
        // isPlay is false.
        contentView.findViewById(R.id.bg_bg_ly).setBackgroundResource(pop_style);
        if (isPlay){
            contentView.findViewById(R.id.bg_ly).setVisibility(View.GONE);//判断是收听还是录音显示的布局不同;
            contentView.findViewById(R.id.talking_pb).setVisibility(View.VISIBLE);
        }else{
            contentView.findViewById(R.id.bg_ly).setBackgroundResource(bg_ly);
            contentView.findViewById(R.id.bg_ly).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.talking_pb).setVisibility(View.GONE);
        }
        TextView tv = (TextView) contentView
                .findViewById(R.id.notice_tv);
        // noticeMessage is a string resource id, resolved here through the context's resources.
        String noticeStr = context.getResources().getString(noticeMessage);
        tv.setText(noticeStr);
        PopupWindow mPopupWindow = new PopupWindow(contentView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        // A non-null background together with setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        return mPopupWindow;
  	}
}
