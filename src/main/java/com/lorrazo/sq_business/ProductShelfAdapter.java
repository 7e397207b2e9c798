/*
 * Binds rows of a product list and lets the shop owner take a product off or put it back on the
 * shelf. The toggle button is shown only when the logged-in user ID equals ownerId. Its label and
 * colours follow the "是否上架" value, and a confirm dialog then calls updateShelfStatus with "-3" or
 * "0". That method sends a GET-style request built from the "活动ID" value. On result code "0" it
 * refreshes the event list of the hosting SqBusinessHomepageActivity.
 */
package com.lorrazo.sq_business;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.adapter.BaseItemAdapter;
import com.lorrazo.sq_events.R;

import java.util.Map;

public class ProductShelfAdapter extends BaseItemAdapter {
	
	/**
	 * Defaults to 0 until setOwnerId is called. Until then the toggle is shown only to a user
	 * whose ID is 0.
	 */
	private int ownerId;
	
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=super.getView(position, convertView, parent);
		final Map<String,Object> item=getItemMap(position);
		final Button modifyState = (Button) v.findViewById(R.id.btn_modifyState);
		// toNonNullStr keeps the comparison below free of null checks. Only the exact text "1"
		// counts as on the shelf.
		String state = DataUtil.toNonNullStr(item.get("是否上架"));
		if(modifyState!=null){
			if (UserApp.getInstance().getUserId()== ownerId){
				modifyState.setVisibility(View.VISIBLE);
				if (state.equals("1")) {
					modifyState.setTextColor(theAct.getResources().getColor(R.color.lr_red));
					modifyState.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_hollow_red));
					modifyState.setText("下架");
				}else{
					modifyState.setTextColor(theAct.getResources().getColor(R.color.font_grayD2));
					modifyState.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
					modifyState.setText("上架");
				}
				modifyState.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final String activityId = DataUtil.toNonNullStr(item.get("活动ID"));
						// The action is chosen from the button's current label, not from the item.
						// The label is set above from the same "是否上架" value.
						if (modifyState.getText().toString().trim().equals("下架")) {
							UserApp.showDialog(UserApp.createAlertBuilder(theAct).setTitle("提示")
									.setMessage("您确定下架此商品？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// "-3" is sent when taking a product off the shelf and
											// "0" when putting it back, as the two dialogs show.
											updateShelfStatus(activityId,"-3");
										}
									})
									.setNegativeButton("取消", null).create());
						}else{
							UserApp.showDialog(UserApp.createAlertBuilder(theAct).setTitle("提示")
									.setMessage("您确定上架此商品？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											updateShelfStatus(activityId,"0");
										}
									})
									.setNegativeButton("取消", null).create());
						}
					}
				});
			}else{
				modifyState.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * activityId and status are concatenated straight into the query string. For example, activity
	 * 88 going off the shelf gives "...&addparam_hdid=88&addparam_status=-3".
	 */
	public void updateShelfStatus(final String activityId, final String status) {
		String fullUrl = UserApp.getServerBaseUrl() +  
				"ct/utf8cv.nx?dataType=json&itemId=1&cvId=710785"+
				"&addparam_hdid="+activityId+
				"&addparam_status="+status;
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){

			@Override
			public void afterFetchData() {}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(theAct,"用户取消");
			}

			@Override
			public void onDataError(String szErr) {
				UserApp.showShortToast(theAct,"错误："+szErr);
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Only result code "0" triggers the success message and the list refresh; any
				// other code shows nothing.
				if (loader.resultCode.equals("0")) {
					UserApp.showMessage("操作成功");
					((SqBusinessHomepageActivity) theAct).eventListFragment.refreshData(true);
				}
			}});
		dl.custDataUrl = fullUrl;
		// cacheExpireTm and showProgress are assigned after init, so these values are in effect
		// when loadData runs.
		dl.init(theAct, 1);
		dl.cacheExpireTm = 0;
		dl.showProgress = false;
		dl.loadData();
	}

}
