/*
 * Adds a long-press menu to chat message rows, and acts only when the hosting activity's class
 * name ends in .WxChatMsgListActivity. fillView collects the menu entries for one message: 删除 when
 * OrgRoleManager reports a special role, and 复制 for a type-1 message whose text view exists. It
 * then attaches one listener to the content layout (or the row) and to the location, image and
 * both voice views. The listener shows the entries in a dialog and either copies the content to
 * the clipboard or calls deleteMessage, which posts the delete and refreshes the plugin's
 * dataLoader. ReadMoreTask shows the more view for long text.
 */
package com.lorrazo.weixun.chatmenu;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.chatface.FaceManager;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChatMsgMenuHelper extends MsgViewPlugin {
	@Override
	public void fillView(final Map<String, Object> data, View view) {
		if (!activity.getClass().getName().endsWith(".WxChatMsgListActivity"))
			return;
		// A HashSet, so the order of the two entries in the dialog is not fixed; it is built anew
		// on each call and captured by the listener.
		final Set<String> menuItems = new HashSet<String>();
		if (OrgRoleManager.getInstance().isSpecialRoleType())
			menuItems.add("删除");
		if (data != null) {
			View tv = CtActEnvHelper.findSubviewOfCtName(view, "wxmv_text");
			if (tv != null) {
				int msgType = DataUtil.getInt(data.get("内容类型"));
				switch (msgType) {
				// Type 0 leaves the text view's visibility as it is, while types other than 0 and
				// 1 hide it.
				case 0:
					break;
				case 1:
					tv.setVisibility(View.VISIBLE);
					TextView more = (TextView) CtActEnvHelper.findSubviewOfCtName(view, "more");
					TextView contentTv = (TextView) CtActEnvHelper.findSubviewOfCtName(view, "wxmsg_text2");
					String content = DataUtil.getString(data.get("内容"));
					if (contentTv != null) {
						if (content != null && content.length() > 0)
							contentTv.setText(new FaceManager().toSpannable(activity, content, 30));
						if (more != null) {
							// Started after the text is set, so its line count can be read once
							// layout has run.
							ReadMoreTask task = new ReadMoreTask(contentTv, more);
							task.execute();
						}
						menuItems.add("复制");
					}
					break;
				default:
					tv.setVisibility(View.GONE);
					break;
				}
			}
		}
		final View contentLayout = CtActEnvHelper.findSubviewOfCtName(view, "wxContnetLayout");
		final View locationView = CtActEnvHelper.findSubviewOfCtName(view, "wxmv_location");
		final View imageView = CtActEnvHelper.findSubviewOfCtName(view, "wxmsg_image");
		final View leftVoiceLayout = CtActEnvHelper.findSubviewOfCtName(view, "voice_leftplay_ly");
		final View rightVoiceLayout = CtActEnvHelper.findSubviewOfCtName(view, "voice_rightplay_ly");
		// The long press is attached to the content layout when present, otherwise to the whole
		// row.
		view = contentLayout != null ? contentLayout : view;
		// With no entries every listener is cleared, so a reused row view cannot keep the menu of
		// the message bound to it before.
		if (menuItems.size() == 0) {
			if (view != null)
				view.setOnLongClickListener(null);
			if (locationView != null)
				locationView.setOnLongClickListener(null);
			if (imageView != null)
				imageView.setOnLongClickListener(null);
			if (leftVoiceLayout != null)
				leftVoiceLayout.setOnLongClickListener(null);
			if (rightVoiceLayout != null)
				rightVoiceLayout.setOnLongClickListener(null);
			return;
		}
		View.OnLongClickListener menuClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The set is copied into an array at press time, so the dialog index w maps to the
				// entry that was shown.
				final String[] items = new String[menuItems.size()];
				menuItems.toArray(items);
				Builder b = UserApp.createAlertBuilder((Context) activity);
				b.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int w) {
						String s = items[w];
						if (s.equals("复制")) {
							// Copy does nothing when the message has no content.
							if (data != null && data.get("内容") != null) {
								String sql = DataUtil.getString(data.get("内容"));
								ClipboardManager myClipboard;     
								myClipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);     
								myClipboard.setText(sql);  
								UserApp.showMessage("已成功复制到剪贴板");
							}
						} else if (s.equals("删除")) {
							deleteMessage(String.valueOf(data.get("ID")));
						}
					}

				});
				b.create().show();
				return true;
			}

		};
		if (view != null)
			view.setOnLongClickListener(menuClick);
		if (locationView != null)
			locationView.setOnLongClickListener(menuClick);
		if (imageView != null)
			imageView.setOnLongClickListener(menuClick);
		if (leftVoiceLayout != null)
			leftVoiceLayout.setOnLongClickListener(menuClick);
		if (rightVoiceLayout != null)
			rightVoiceLayout.setOnLongClickListener(menuClick);
	}
	
	private void deleteMessage(String msgId) {
		CtUrlDataLoader dlder = new CtUrlDataLoader();
		CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				UserApp.showShortToast(activity, "删除成功");
				// Success is reported without checking a result code, and the list is then
				// reloaded through the plugin's own loader if it has one.
				if(ChatMsgMenuHelper.this.dataLoader != null)
					ChatMsgMenuHelper.this.dataLoader.refreshData();
			}
			@Override
			public void onDataError(String s) {
				UserApp.showAlert(activity, "错误", s);
			}
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}
			@Override
			public void afterFetchData() {
				
			}
		};
		dlder.setCtDataEvt(evt);
		// The current user and the message are identified through query parameters.
		dlder.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=11313&addparam_USRID=" +UserApp.getInstance().getUserId()+
				"&addparam_DXID=" + msgId;
		dlder.needVerifyCode = true;
		dlder.cacheExpireTm = 0;
		dlder.init(activity, 1);
		dlder.loadData();
	}
	
	// Runs after layout so the content line count is known, then toggles the "read more" view
	private class ReadMoreTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Field initializers run before this constructor body, so the null defaults declared below
		 * do not overwrite these assignments.
		 */
		public ReadMoreTask(TextView tv, TextView readMoreView) {
			contentView = tv;
			moreView = readMoreView;
		}

		TextView contentView = null;
		TextView moreView = null;

		protected Void doWork(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			int a = contentView.getLineCount();
			moreView.setVisibility(a >= 8 ? View.VISIBLE : View.GONE);
			moreView.setTag("cmd://readmore/");
		}

		@Override
		protected Void doInBackground(Void... params) {
			return doWork(params);
		}

	}
}
