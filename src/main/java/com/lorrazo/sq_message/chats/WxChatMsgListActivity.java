package com.lorrazo.sq_message.chats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_message.R;
import com.lorrazo.weixun.wxchat.msgs.WxChatMsgListFragment;
import com.lorrazo.weixun.wxwrite.WxWriteFragment;

/**
 * 聊天消息页面（act://showChatMsgs/?chatId=..&groupId=..&title=..）：上面是消息列表，下面是输入栏；
 * 发送成功后清空输入并重新加载列表
 */
public class WxChatMsgListActivity extends CtFragmentActivity {
	protected WxChatMsgListFragment msgListFragment;
	protected WxWriteFragment writeFragment;
	/**
	 * The WXCHAT counter value at the last list load; onResume reloads only when the current value
	 * differs.
	 */
	private int wxChatVersion;

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			if (url.startsWith("cmd://doChatMsgPubbed/")) {
				writeFragment.clearInput();
				// Recording the counter before the reload means the next onResume does not reload
				// the same data a second time.
				wxChatVersion = UserApp.getInstance().getUpdateCounter("WXCHAT");
				msgListFragment.refreshList();
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wxchat_msgs);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		msgListFragment = (WxChatMsgListFragment) getPageFragmentById(R.id.frg_wxlist);
		writeFragment = (WxWriteFragment) getCtFragmentById(R.id.frg_wxwrite);
		// Without this, the send-finished command from the input fragment would not reach this
		// handler, and the input would not be cleared after a send.
		writeFragment.msgSender.urlExecEvent = urlExecEvent;
		// The counter is taken before the first load, so an unchanged counter on the first
		// onResume causes no second load.
		wxChatVersion = UserApp.getInstance().getUpdateCounter("WXCHAT");
		msgListFragment.refreshList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 输入栏的选图、拍照由本页面启动，结果交给输入栏
		writeFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		TitleBarHelper.resumeActivity(this);
		super.onResume();
		// 其他页面（或定时刷新）改了WXCHAT计数时重新加载
		int ver = UserApp.getInstance().getUpdateCounter("WXCHAT");
		if (ver != wxChatVersion) {
			wxChatVersion = ver;
			msgListFragment.refreshList();
		}
	}

	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}
}
