/*
 * Hosts a list fragment of the user's businesses, adds a footer button for creating a new
 * business, and opens coupon screens for commands sent through one shared listener. refreshList
 * runs on each resume but reloads only when the key built from the user token and update counter
 * changes; the first resume always loads because lastUserKey starts empty. The same
 * urlExecListener is given to the tag UI, the choose popup and the list fragment, and it routes
 * their commands to handleUrlCommand. When loaded data marks the user as a merchant, the user info
 * is updated and saved, and a successful return from the publish screen reloads the list.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActEnvHelper.OnCtViewUrlExecEvent;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.callback.OnDataLoadedListener;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.views.ChooseShopPopup;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

public class SqBusinessSettledActivity extends CtFragmentActivity {
	public MyBusinessListFragment listFragment;
	private String lastUserKey = "";
	private LinearLayout addShopFooter;
	private ImageView chooseIcon;
	private ChooseShopPopup popupMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_business_settled);
		initChooseButton();
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
	}

	private void initChooseButton() {
		chooseIcon = (ImageView) findViewById(R.id.iv_choose);
		chooseIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is created on the first tap and reused after that; handleUrlCommand
				// dismisses it after each coupon command.
				if (popupMenu == null) {
					popupMenu = new ChooseShopPopup(
							SqBusinessSettledActivity.this, urlExecListener,
							R.layout.popup_myshop);
				}
				popupMenu.show(chooseIcon);
			}
		});
	}

	@Override
	protected void onResume() {
		TitleBarHelper.resumeActivity(this);
		super.onResume();
		// Runs on every resume, including a return from other screens; the key check inside keeps
		// that from reloading each time.
		refreshList();
	}

	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}

	public void refreshList() {
		// reload only when the user or its update counter changed
		String userKey = "UID=" + UserApp.getInstance().getUserToken() + "&DTID="
				+ UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		if (lastUserKey.equals(userKey))
			return;
		lastUserKey = userKey;
		listFragment = (MyBusinessListFragment) getPageFragmentById(R.id.frg_wxlist);
		// The footer is built and added only once; later key changes skip this block, so the list
		// never gets a second button.
		if (addShopFooter == null) {
			addShopFooter = new LinearLayout(this);
			LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addShopFooter.setLayoutParams(params);
			addShopFooter.setGravity(Gravity.CENTER);
			addShopFooter.setPadding(10, 0, 10, 20);
			TextView btnAdd = new TextView(this);
			LayoutParams btnsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			btnAdd.setLayoutParams(btnsParams);
			btnAdd.setText("添加店铺");
			btnAdd.setPadding(100, 40, 100, 40);
			btnAdd.setTextSize(18);
			btnAdd.setTextColor(getResources().getColor(R.color.lr_red));
			btnAdd.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_solid_white));
			btnAdd.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// If drafts exist under "sq_business", a dialog lets the user create anyway or
					// open that draft table; otherwise the publish screen opens directly. Both
					// creation paths use request code 2, which onActivityResult reloads on.
					if (DraftWriter.hasRecords(SqBusinessSettledActivity.this, "sq_business")) {
						Dialog dialog = UserApp.createAlertBuilder((Context) SqBusinessSettledActivity.this).setTitle("提示")
								.setMessage("您的草稿箱里有草稿，是否继续创建店铺？")
								.setPositiveButton("创建店铺", new DialogInterface.OnClickListener() {
							          public void onClick(DialogInterface dialog, int which) {
								        Intent intent=new Intent(SqBusinessSettledActivity.this,SqPublishBusinessActivity.class);
						                startActivityForResult(intent, 2);
							        }
								}).setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
									 public void onClick(DialogInterface dialog, int which) {
										 Intent intent=new Intent(SqBusinessSettledActivity.this,SqDraftsActivity.class);
										 intent.putExtra("draftTableName", "sq_business");
										 startActivity(intent);
									 }
								})
								.setNegativeButton("取消", null).create();
						UserApp.showDialog(dialog);
					}
					else{
						Intent intent=new Intent(SqBusinessSettledActivity.this,SqPublishBusinessActivity.class);
						startActivityForResult(intent, 2);
					}
				}
			});

			addShopFooter.addView(btnAdd);

			listFragment.listView.addFooterView(addShopFooter);
		}
		// The listener is set again on each reload, and it reads the merchant flag from the
		// fragment's dataLoader map rather than from datalist.
		listFragment.setOnDataLoadedListener(new OnDataLoadedListener() {
			public void onDataLoaded(List<Map<String, Object>> datalist) {
				if (DataUtil.objToInt(listFragment.dataLoader.dataMap.get("是否是商家")) == 1) {
					UserApp.getInstance().getUserInfoMap().put("可创建优惠券", 1);
					UserApp.getInstance().saveUserInfo();
				}
			}
		});
		// The extra parameter is set before the reload is started.
		listFragment.setExtraParams("type=1");
		listFragment.refreshData(true);
		listFragment.ctViewUrlExecEvent = urlExecListener;
	}

	protected boolean handleUrlCommand(View view, String commandString) {
		// Returns true for the three coupon commands and false for anything else. None of the
		// prefixes starts another, so the order of checks does not matter.
		boolean bRet = true;
		if (commandString.startsWith("cmd://coupon")) {
			// Each target URL carries checkLogin=4; the two group-coupon commands differ only in
			// couponType, 0 or 1.
			UserApp.gotoUrlNoView(this, "act://com.lorrazo.sq_coupon.BusinessCouponActivity/?checkLogin=4");
			popupMenu.dismiss();
		} else if (commandString.startsWith("cmd://groupcoupon")) {
			UserApp.gotoUrlNoView(this,
					"act://com.lorrazo.sq_coupon.BusinessGroupCouponActivity/?checkLogin=4&couponType=0");
			popupMenu.dismiss();
		} else if (commandString.startsWith("cmd://crashcoupon")) {
			UserApp.gotoUrlNoView(this,
					"act://com.lorrazo.sq_coupon.BusinessGroupCouponActivity/?checkLogin=4&couponType=1");
			popupMenu.dismiss();
		} else
			bRet = false;
		return bRet;
	}

	/**
	 * Initialized at construction, so it is set before onCreate and initChooseButton pass it on.
	 */
	private OnCtViewUrlExecEvent urlExecListener = new OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String commandString) {
			return handleUrlCommand(view, commandString);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 is the one the footer button uses; code 1 is accepted here as well.
		if(requestCode == 1 || requestCode == 2){
			// After recreation the fragment field is unset here; onResume reloads since lastUserKey is empty.
			if (resultCode == RESULT_OK && listFragment != null) {
				listFragment.refreshData(true);
			}
		}
	}
}
