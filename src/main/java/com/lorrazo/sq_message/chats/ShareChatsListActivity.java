package com.lorrazo.sq_message.chats;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_message.R;
import com.lorrazo.weixun.chatlist.WxChatListFragment;
import com.lorrazo.weixun.wxpub.publish.ChatPublisher;
import com.lorrazo.weixun.wxpub.publish.PublishTask;

/**
 * 聊天列表页面（也是 act://wx_chat_list/）。带分享内容（clicklink, imgurl, stitle, scontent）打开时，
 * 点选一个聊天就把分享发到该聊天（内容类型5）再进入聊天。
 */
public class ShareChatsListActivity extends CtFragmentActivity {
	protected WxChatListFragment listFragment;

	/**
	 * Shared by the activity and the list fragment, so row taps in either go through the same
	 * check.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			// The presence of clicklink alone marks a share; the other share extras may be null
			// and are passed on as they are.
			if (url.startsWith("act://showChatMsgs/") && getIntent().getStringExtra("clicklink") != null) {
				shareToChat(url);
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_share_chats);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		listFragment = (WxChatListFragment) getPageFragmentById(R.id.frg_wxlist);
		// Set after the layout is inflated, since the fragment is looked up in
		// R.layout.act_share_chats.
		listFragment.urlExecEvent = urlExecEvent;
	}

	private void shareToChat(final String chatUrl) {
		ChatPublisher sender = new ChatPublisher(this);
		sender.chatId = DataUtil.toInt(NetUtil.getUrlParam(chatUrl, "chatId"));
		sender.contentType = 5;
		sender.title = getIntent().getStringExtra("stitle");
		sender.content = getIntent().getStringExtra("scontent");
		sender.clickLink = getIntent().getStringExtra("clicklink");
		sender.imageUrl = getIntent().getStringExtra("imgurl");
		// The chat opens only from onDone, after the send, with the same URL that was tapped;
		// finishing removes the list so back does not return to it.
		sender.setCallback(new PublishTask.Callback() {
			@Override
			public void onDone() {
				UserApp.showMessage("分享成功");
				UserApp.gotoUrlCtx(ShareChatsListActivity.this, chatUrl);
				finish();
			}
		});
		sender.submit();
	}

	@Override
	protected void onResume() {
		// TitleBarHelper is told before the superclass resumes, and on pause before the superclass
		// pauses.
		TitleBarHelper.resumeActivity(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}
}
