package com.lorrazo.sq_message.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_message.R;
import com.lorrazo.sq_message.bbs.OrgWxBbsMsgListActivity;
import com.lorrazo.sq_message.menu.ActionItem;
import com.lorrazo.sq_message.menu.ActionItemListener;

import java.util.Map;

/**
 * 我的联系人页面
 */
public class MyContactsActivity extends ContactsBaseActivity implements ActionItemListener {

	@Override
	protected void initViews() {
		setContentView(R.layout.act_mycontacts);
		// The current group and org ids are written into this activity's own intent before the tag
		// UI is built, so later readers of getIntent see them.
		getIntent().putExtra("groupId", OrgPrefs.getCurGroupIdXq());
		getIntent().putExtra("orgId", OrgPrefs.getCurXqId());
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
	}

	@Override
	protected void initListeners() {
		// The button fields are only assigned here, so loadInitialData must run after this hook or
		// the listener calls would hit null.
		addButton = (ImageView) findViewById(R.id.add);
		searchButton = (ImageView) findViewById(R.id.search);
	}

	@Override
	protected void loadInitialData() {

		// The add and search buttons both open the same search screen.
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyContactsActivity.this, AnSearchActivity.class);
				startActivity(intent);
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyContactsActivity.this, AnSearchActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initExtras() {
		// The fragment is looked up in the layout set by initViews, so this hook needs
		// setContentView to have run already.
		dataLoader = (BaseListFragment) getPageFragmentById(R.id.frg_mycontacts);
		dataLoader.setExtraParams("type=1");
		dataLoader.urlEventHandler = urlExecEvent;
		dataLoader.listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
						// Header rows added with addHeaderView report id -1, so negative ids are
						// skipped. The id, not the position, indexes the adapter because the
						// position also counts the header.
						if (id < 0)
							return;
						Map itemData = dataLoader.adapter.getItemMap((int) id);
						if (itemData != null) {
							// Opening a contact uses its contact number and name fields.
							UserApp.gotoUrlNoView(MyContactsActivity.this,
									"act://showUserInfo/?id="
											+ DataUtil.toStr(itemData.get("联系人编号")) + "&name="
											+ DataUtil.toStr(itemData.get("联系人名称")));
						}
					}
				});
		dataLoader.listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
						if (id >= 0) {
							final Map itemData = dataLoader.adapter.getItemMap((int) id);
							if (itemData != null) {
								UserApp.showDialog(UserApp.createAlertBuilder((Context) MyContactsActivity.this)
										.setTitle("删除好友").setMessage("您是否确定删除好友？")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Deletion is keyed by the row's "ID" field, not the
												// contact number used to open the contact.
												deleteFriend(DataUtil.toStr(itemData.get("ID")));
											}
										}).setNegativeButton("取消", null).create());
							}
						}
						// Returning true consumes the long press even when no dialog was shown, so
						// no ordinary click follows it.
						return true;
					}
				});
	}

	private void deleteFriend(String id) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				UserApp.showMessage("好友删除成功！");
				// Reloads the list, then increments the WXCHAT counter so screens that compare
				// that counter notice the change.
				dataLoader.refreshData(true);
				UserApp.getInstance().incrementUpdateCounter("WXCHAT");
			}

			@Override
			public void onDataError(String err) {
				UserApp.showAlert(MyContactsActivity.this, "错误", err);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "/ctuser.nx?action=newContacts&userId="
				+ UserApp.getInstance().getUserId()
				+ "&resId="
				+ ""
				+ "&resType="
				+ ""
				+ "&contactId=" + id;
		dl.needVerifyCode = true;
		dl.cacheExpireTm = 0;
		dl.init(this, 1);
		dl.loadData();
	}

	@Override
	protected void refreshDataIfChanged() {
		// The key joins the user token with the per-user contacts counter, e.g.
		// "UID=<token>&DTID=3". A change in either reloads the list, and the new value is
		// remembered so an unchanged key does nothing.
		String newParams = "UID=" + UserApp.getInstance().getUserToken()
				+ "&DTID="
				+ UserApp.getInstance().getUpdateCounter("MYCONTACTS_" + UserApp.getInstance().getUserId());
		if (!lastParams.equals(newParams)) {
			lastParams = newParams;
			dataLoader.refreshData(true);
		}
	}

	@Override
	protected boolean onExecUrl(View view, String url) {
		boolean ret = true;
		if (url.startsWith("cmd://groupChat/")) {
			UserApp.gotoUrlCtx(MyContactsActivity.this, "act://showChatMsgs/?title=" + OrgPrefs.getXqOrgName(MyContactsActivity.this)
					+ "&chatId=" + OrgPrefs.getCurChatIdXq() + "&groupId=" + OrgPrefs.getCurGroupIdXq() +
					"&checkChooseOrg=1");
		} else if (url.startsWith("cmd://life_bbs/")) {
			UserApp.gotoUrlCtx(MyContactsActivity.this,
					"act://" + OrgWxBbsMsgListActivity.class.getName() + "/?title=" + OrgPrefs.getXqOrgName(MyContactsActivity.this)
							+ "&resId=" + OrgPrefs.getCurGroupIdXq() + "&bbstype=" + "组织" + "&checkChooseOrg=1");
		} else if (url.startsWith("cmd://userinfo/")) {
			// The row's data is read from the tapped view, so this works for tagged views anywhere
			// in the list.
			Map itemData = CtActEnvHelper.getDataMapOfView(view);
			if (itemData != null) {
				UserApp.gotoUrlNoView(
						MyContactsActivity.this,
						"act://showUserInfo/?id=" + DataUtil.toStr(itemData.get("联系人编号")));
			}
		}else if(url.startsWith("cmd://life_phone/")){
			UserApp.gotoUrlCtx(
					MyContactsActivity.this,
					"act://com.lorrazo.sq_life.convenience.SqConvenienceActivity/?needChooseOrg=0");
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public void onItemSelected(ActionItem item, int position) {
	}

	private ImageView addButton;
	private ImageView searchButton;
}
