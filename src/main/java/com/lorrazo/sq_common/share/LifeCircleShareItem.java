/*
 * Share target that posts content to a community board screen. It works like the chat target, with
 * one extra step. A logged-in user with no selected community (groupId null or empty) is sent
 * through a command route that asks them to choose one, and nothing is shared. Otherwise the share
 * fields are passed as intent extras and the board activity is started for a result.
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

public class LifeCircleShareItem extends ActionShareTarget {
	private static LifeCircleShareItem instance = null;
	public static LifeCircleShareItem getInstance() {
		if(instance==null) {
			// Created on the first getInstance call, with share id 13251; later calls return the
			// same object.
			instance = new LifeCircleShareItem("LifeCircle", "生活圈", R.drawable.share_lifecircle);
			instance.setShareId(13251);
		}
		return instance;
	}
	public LifeCircleShareItem(String code, String name, int imageId) {
		super(code, name, imageId);
	}
	@Override
	public void share(final Activity activity,ShareContent shareContent, ShareHelper shareHelper){
		if(!UserApp.getInstance().isLoggedIn()) {
			UserApp.createAlertBuilder((Context)activity).setTitle("提示")
					.setMessage("登录后才能分享到生活圈，请先执行登录操作")
					.setPositiveButton("登录", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserApp.gotoUrlNoView(activity, "app://login/");
						}
					}
					).setNegativeButton("取消", null).create().show();
		}else {
			// The check covers both a missing key and an empty string. The command URL carries a
			// flag and a prompt message for the org-selection screen.
			if(shareContent.getParams().get("groupId")==null || "".equals(shareContent.getParams().get("groupId"))) {//未选择社区
				UserApp.gotoUrlNoView(activity, "cmd://sww/?checkChooseOrg=1&alertChooseOrgMsg=请先选择分享的社区生活圈");
				return;
			}
			Intent intent = new Intent();
			// The board activity is named by a string, so it is resolved at run time.
			intent.setClassName(activity, "com.lorrazo.sq_message.bbs.OrgWxBbsMsgListActivity");
			intent.putExtra("resId", (String) shareContent.getParams().get("groupId"));
			intent.putExtra("bbstype", "组织");
			intent.putExtra("title", (String) shareContent.getParams().get("sqtitle"));
			intent.putExtra("clicklink", (String) shareContent.getParams().get("clicklink"));
			intent.putExtra("imgurl", (String) shareContent.getParams().get("imgurl"));
			intent.putExtra("stitle", (String) shareContent.getParams().get("title"));
			intent.putExtra("scontent", (String) shareContent.getParams().get("content"));
			// shareId is the request code, which lets the caller tell this result apart from the
			// chat target's.
			activity.startActivityForResult(intent, shareId);
		}
	}
}
