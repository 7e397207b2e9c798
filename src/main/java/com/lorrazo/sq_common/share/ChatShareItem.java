/*
 * Share target that sends content to a chat list screen in another module. It checks login first:
 * a user who is not logged in gets a dialog whose positive button opens the login route. A
 * logged-in user gets an intent that passes fields from the share parameters to that screen.
 */
package com.lorrazo.sq_common.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.share.model.ActionShareTarget;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.widget.ShareHelper;
import com.lorrazo.sq_common.R;

@SuppressWarnings("deprecation")
public class ChatShareItem extends ActionShareTarget {
	/**
	 * Created on the first getInstance call, with share id 13252; later calls return the same
	 * object.
	 */
	private static ChatShareItem instance = null;
	public static ChatShareItem getInstance() {
		if(instance==null) {
			instance = new ChatShareItem("Chat", "会话", R.drawable.share_chats);
			instance.setShareId(13252);
		}
		return instance;
	}
	public ChatShareItem(String code, String name, int imageId) {
		super(code, name, imageId);
	}
	@Override
	public void share(final Activity activity,ShareContent shareContent, ShareHelper shareHelper){
		if(!UserApp.getInstance().isLoggedIn()) {
			UserApp.createAlertBuilder((Context)activity).setTitle("提示")
					.setMessage("登录后才能分享到聊天会话，请先执行登录操作")
					.setPositiveButton("登录", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserApp.gotoUrlNoView(activity, "app://login/");
						}
					}
					).setNegativeButton("取消", null).create().show();
		}else {
			Intent intent = new Intent();
			// The target activity is named by a string, so it is resolved at run time and not
			// linked at compile time.
			intent.setClassName(activity, "com.lorrazo.sq_message.chats.ShareChatsListActivity");
			// Each parameter is cast to String. A missing key just passes null as the extra.
			intent.putExtra("resId", (String) shareContent.getParams().get("groupId"));
			intent.putExtra("bbstype", "组织");
			intent.putExtra("title", (String) shareContent.getParams().get("sqtitle"));
			intent.putExtra("clicklink", (String) shareContent.getParams().get("clicklink"));
			intent.putExtra("imgurl", (String) shareContent.getParams().get("imgurl"));
			intent.putExtra("stitle", (String) shareContent.getParams().get("title"));
			intent.putExtra("scontent", (String) shareContent.getParams().get("content"));
			// shareId is the request code, so the caller's onActivityResult can tell this share's
			// result apart from the others.
			activity.startActivityForResult(intent, shareId);
			// Slides the chat list in; 0 gives the current activity no exit animation.
			activity.overridePendingTransition(R.anim.dir_popwin_slide_in, 0);
		}
	}
}
