/*
 * Binds each wish row and handles the actions in it. In page type "0", the item's "警情状态" value
 * decides whether the like control or the claim control is shown. claimWish and reportHit each
 * send one request through CtUrlDataLoader; when resultCode is "0", both increment the "WISHLIST_"
 * counter and call the listener, which the fragment uses to reload. Tapping a row opens
 * HumbleWishInfoActivity for that item's ID.
 */
package com.lorrazo.sq_life.zyservice;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.list.BaseItemAdapter;

import java.util.HashMap;
import java.util.Map;

public class WishListAdapter extends BaseItemAdapter {

	private OnWishChangedListener listener;
	/**
	 * Set by the fragment; any value other than "0" hides both action controls on every row.
	 */
	String pageType = "0";

	public void setListener(OnWishChangedListener listener) {
		this.listener = listener;
	}

	public void setPageType(String pageType) {
		this.pageType = pageType;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		final Map<String, Object> itemMap = getItemMap(position);
		LinearLayout llZan = (LinearLayout)CtActEnvHelper.findSubviewOfCtName(v, "ll_zan");
		TextView tvRenlin = (TextView)CtActEnvHelper.findSubviewOfCtName(v, "tv_renlin");

		// In page type "0", status "1" shows the like control, "0" shows the claim control, and
		// any other value or a missing field hides both.
		String status = DataUtil.toStr(itemMap.get("警情状态"));
		if (pageType.equals("0")) {
			if ("1".equals(status)) {
				llZan.setVisibility(View.VISIBLE);
				tvRenlin.setVisibility(View.GONE);
			} else if ("0".equals(status)) {
				llZan.setVisibility(View.GONE);
				tvRenlin.setVisibility(View.VISIBLE);
			} else {
				llZan.setVisibility(View.GONE);
				tvRenlin.setVisibility(View.GONE);
			}
		} else {
			llZan.setVisibility(View.GONE);
			tvRenlin.setVisibility(View.GONE);
		}

		// Listeners are set again on every bind because rows may be reused; each closure captures
		// the itemMap of this position.
		tvRenlin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserApp.showDialog(UserApp.createAlertBuilder((Context) theAct).setTitle("提示").setMessage("确认标记为领取状态？")
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The claim request is sent only after the user confirms the
								// dialog; cancel does nothing.
								claimWish(DataUtil.toIdStr(itemMap.get("ID")));
							}
						}).setNegativeButton("取消", null).create());
			}
		});

		llZan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ID is converted to an int, with 0 passed as the fallback value.
				reportHit(1, "赞", DataUtil.toInt(itemMap.get("ID"), 0));
			}
		});

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The detail page always receives pageType 0, whatever this adapter's page type
				// is.
				UserApp.gotoUrlCtx(theAct, "act://" + HumbleWishInfoActivity.class.getName() + "/?itemId="
						+ DataUtil.toIdStr(itemMap.get("ID")) + "&pageType=" + 0);
			}
		});
		return v;
	}

	private void claimWish(String itemId) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(theAct, "错误", errorMsg.toString());
			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Only resultCode "0" counts as success; other codes produce no message and no
				// reload.
				if (loader.resultCode.equals("0")) {
					UserApp.showMessage("认领成功！");
					// Bumping the counter makes the other tabs with the same key reload on their
					// next resume, while the listener reloads this list now.
					UserApp.getInstance().incrementUpdateCounter("WISHLIST_" + UserApp.getInstance().getUserId());
					if (listener != null) {
						listener.onChanged();
					}
				}
			}
		});

		// The claim goes to cvId 711041 with the item ID as addparam_id.
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=711041&addparam_id="
				+ itemId;
		dataLoader.init(theAct, 1);
		dataLoader.showProgress = true;
		dataLoader.loadData();
	}

	private void reportHit(final int hitType, final String typeName, final int itemId) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (loader.resultCode.equals("0")) {
					UserApp.showMessage("点赞成功！");
					UserApp.getInstance().incrementUpdateCounter("WISHLIST_" + UserApp.getInstance().getUserId());
					if (listener != null) {
						listener.onChanged();
					}
				}
			}

			@Override
			public void onDataError(String error) {
				UserApp.showAlert(theAct, typeName, error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage(typeName + "操作中止");
			}

			@Override
			public void afterFetchData() {}
		});

		// The like is posted to the hit action with user, device and app info joined by "::", plus
		// item ID and hit type.
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
		Map<String, Object> postParam = new HashMap<String, Object>();
		postParam.put("userId", DataUtil.toParamValue(UserApp.getInstance().getUserId()));
		postParam.put("devInfo", UserApp.getInstance().getPlatformName() + "::"
				+ UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
		postParam.put("appInfo", UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::"
				+ UserApp.getAppVersion());
		postParam.put("itemId", itemId);
		postParam.put("hitType", hitType);
		postParam.put("hitTypeName", typeName);
		// The current time in milliseconds makes each posted body differ even for repeated likes
		// of the same item.
		postParam.put("tk", Long.toString(System.currentTimeMillis()));
		dataLoader.postParams = postParam;
		dataLoader.init(theAct, 1);
		dataLoader.loadData();
	}

	/**
	 * 认领、点赞成功之后回调
	 */
	public interface OnWishChangedListener {
		/**
		 * Called after a successful claim or like; HumbleWishListFragment reloads its list in
		 * response.
		 */
		void onChanged();
	}
}
