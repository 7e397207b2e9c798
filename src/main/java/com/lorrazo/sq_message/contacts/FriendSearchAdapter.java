/*
 * List adapter for friend-search results. Each row shows a person's name and portrait, plus either
 * an add-friend action or an already-friend marker that opens the contact's details. Tapping add
 * sends a friend request through a one-shot URL loader and reports the outcome in an alert on the
 * activity. The context passed in is cast to Activity, so it must be one.
 */
package com.lorrazo.sq_message.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_message.R;

import java.util.List;
import java.util.Map;

public class FriendSearchAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items = null;
	private Activity activity;
	private String searchKey;

	public FriendSearchAdapter(Context context,
			List<Map<String, Object>> items, String searchKey) {
		this.context = context;
		this.items = items;
		this.searchKey = searchKey;
		this.activity = (Activity) context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return items != null ? items.get(arg0) : null;
	}

	@Override
	public long getItemId(int arg0) {
		// The row id is simply its position.
		return arg0;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call, so each call creates its views and click listeners
		// afresh.
		final View view = LayoutInflater.from(context).inflate(R.layout.act_ansearch_anitem, null);

		String showName = null;
		showName = DataUtil.toStr(items.get(position).get("真实姓名"));
		
		// A value above zero shows the already-friend marker; zero or negative shows the add
		// action.
		int isfri = DataUtil.toInt(items.get(position).get("是好友"));

		ImageView imgView = (ImageView) view.findViewById(R.id.searchanimage);
		final TextView textView = (TextView) view
				.findViewById(R.id.searchanname);
		// 添加联系人
		final TextView addfri = (TextView) view.findViewById(R.id.addfri);
		// 已经添加好友
		final TextView isFri = (TextView) view.findViewById(R.id.isfri);
		if (isfri > 0) {
			addfri.setVisibility(View.GONE);
			isFri.setVisibility(View.VISIBLE);
		} else {
			isFri.setVisibility(View.GONE);
			addfri.setVisibility(View.VISIBLE);
		}

		textView.setText(showName);
		// The final userId is captured by both click listeners and by the portrait URL, so each
		// row acts on its own person.
		final int userId = DataUtil.toInt(items.get(position).get("工作人员编号"));

		// The cache key embeds the size type and user id; for example, user 42 gives cacheKey
		// Portrait_1_42.
		String purl1 = UserApp.getServerBaseUrl()
				+ "ctuser.nx?action=getUserPortrait&userId=" + userId
				+ "&sizeType=1&loadingImgRes=wx_portrait_default&cacheKey="
				+ "Portrait_1_" + userId;
		CtWebImageLoader.loadImageUrlToView(context, imgView, purl1);

		// 添加联系人
		addfri.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int currentId = UserApp.getInstance().getUserId();
				// Comparing with the logged-in user's id stops a request to oneself; only a
				// message is shown then.
				if (currentId == userId)
					UserApp.showMessage("您不能对自己进行添加好友操作!");
				else
					addFriend(userId);
			}
		});

		isFri.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, ContactInfoActivity.class);
				// The contact screen receives the staff number as a string extra named "id".
				intent.putExtra("id",DataUtil.toStr(items.get(position).get("工作人员编号")));
				context.startActivity(intent);
			}
		});

		return view;
	}

	/**
	 * Builds a fresh loader per request, whose callbacks show success, error or cancel. The URL
	 * carries the target as addparam_resId and the current user as addparam_userId.
	 */
	private void addFriend(final int id) {
		final CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				UserApp.showAlert(activity, "提示", "添加好友请求已发送，请耐心等待对方确认！");
			}

			@Override
			public void onDataError(String err) {
				UserApp.showAlert(activity, "错误", err);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("中止获取数据");
			}

			@Override
			public void afterFetchData() {

			}

		});
		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=12821&addparam_resId=" + id
				+ "&addparam_userId=" + UserApp.getInstance().getUserId()
				+ "&itemId=1";
		dl.needVerifyCode = true;
		dl.cacheExpireTm = 0;
		// init must come before loadData, since it binds the loader to the activity that the
		// callbacks alert on.
		dl.init(activity, 1);
		dl.loadData();
	}

}
