/*
 * Shows the user's personal page on top of the shared "more" screen. It picks a default layout,
 * shows or hides menu rows by app variant and organisation role, and builds the tag-driven UI
 * through CtActEnvHelper, with a URL hook that handles the portrait-change and QR code commands.
 * It keeps the user id and the stored USERINFO text from the last UI build and compares them on
 * each resume, rebuilding when either changes; a CHANGETX broadcast also rebuilds. When
 * isGuanjiaApp is true, a score is fetched from the server and shown in tv_score.
 */
package com.lorrazo.sq_account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.account.more.CommonMoreActivity;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_account.myinfo.AvatarUploader;
import com.lorrazo.sq_account.myinfo.QrCodeDialog;
import com.lorrazo.sq_common.util.ActivityStack;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.wisq_account.R;

/**
 * 我的个人页面
 */
public class LrMeActivity extends CommonMoreActivity {
	/**
	 * Created only when a portrait-change command runs, so it stays null until then;
	 * onActivityResult forwards results to it.
	 */
	private AvatarUploader portraitUploader = null;

	/**
	 * User id at the last UI build; refreshOnResume compares against it to detect a different
	 * login.
	 */
	private int lastUserId = 0;

	/**
	 * USERINFO text at the last UI build; the + "" concatenation turns a null stored value into
	 * "null", so this field is never null.
	 */
	private String lastUserInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets the extra before super.onCreate runs, so a caller that passes no layout or an empty
		// one gets act_lrme.
		String locLayout = getIntent().getStringExtra("layout");
		if (locLayout == null || locLayout.length() == 0)
			getIntent().putExtra("layout", "act_lrme");
		super.onCreate(savedInstanceState);
		// Snapshot taken before the first UI build, so the first onResume rebuilds only if the
		// login or the stored info changed in between.
		lastUserId = UserApp.getInstance().getUserId();
		lastUserInfo = UserApp.getInstance().getStoredValue("USERINFO") + "";
		// Registered here and unregistered in onDestroy; the two must stay paired.
		registerTxReceiver();
		updateMenuVisibility();
		setupViews();
		// URL clicks in the built UI go through urlExecEvent to handleUrlCmd.
		CtActEnvHelper.createCtTagUI(LrMeActivity.this, null, urlExecEvent);
		ActivityStack.getInstance().pushActivity(this);
		if (AppPackageChecker.isGuanjiaApp()) {
			loadScore();
		}
	}

	/**
	 * Loads the score as JSON with a progress indicator. On result code "0", it writes the dataMap
	 * entry under the fixed key into tv_score as text; on an error, it shows an alert with the
	 * message.
	 */
	private void loadScore() {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {

			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(LrMeActivity.this, "\u9519\u8bef", errMsg.toString());
			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Any other result code leaves tv_score as it was, with no message.
				if (loader.resultCode.equals("0")) {
					String tx = DataUtil.toText(loader.dataMap.get("\u79ef\u5206"));
					CtActEnvHelper.setViewValue(LrMeActivity.this, "tv_score", tx);
				}
			}
		});
		ldr.showProgress = true;
		ldr.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711067&itemId=1";
		ldr.init(this, 1);
		ldr.loadData();
	}

	/**
	 * The isGuanjiaApp variant hides the business, user-score, shopping, mail-list, coupon and
	 * product rows and shows grade, dzz and my-score. The other variant reverses this and shows
	 * the coupon and product rows only for the special role type.
	 */
	private void updateMenuVisibility() {
			if (AppPackageChecker.isGuanjiaApp()) {
				findViewById(R.id.layout_business).setVisibility(View.GONE);
				findViewById(R.id.tv_userscore).setVisibility(View.GONE);
				findViewById(R.id.tv_grade).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
				findViewById(R.id.ll_productManager).setVisibility(View.GONE);
				findViewById(R.id.ll_shopping).setVisibility(View.GONE);
				findViewById(R.id.ll_maillist).setVisibility(View.GONE);
				findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
				findViewById(R.id.ll_productManager).setVisibility(View.GONE);
				findViewById(R.id.ll_dzz).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_myscore).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_dzz).setVisibility(View.GONE);
				findViewById(R.id.layout_business).setVisibility(View.VISIBLE);
				findViewById(R.id.tv_userscore).setVisibility(View.VISIBLE);
				findViewById(R.id.tv_grade).setVisibility(View.GONE);
				findViewById(R.id.ll_shopping).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_maillist).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_myscore).setVisibility(View.GONE);

				// 根据角色决定是否显示优惠券创建和商品管理
				if (OrgRoleManager.getInstance().isSpecialRoleType()) {
					findViewById(R.id.ll_createCoucon).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_productManager).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
					findViewById(R.id.ll_productManager).setVisibility(View.GONE);
				}
			}
	}

	private void setupViews() {
	}

	/**
	 * Passes URL clicks from the tag UI to handleUrlCmd and ignores the owner activity argument.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity actOwner, View btn, String url) {

			return handleUrlCmd(btn, url);
		}
	};

	/**
	 * Returns true for the two commands handled here, including their not-logged-in paths, and
	 * false for any other URL.
	 */
	@SuppressLint("NewApi")
	public boolean handleUrlCmd(View btn, String url) {
		// Prefix match, so any text after the trailing slash is ignored.
		if (url.startsWith("cmd://doChangePortrait/")) {
			// A logged-out user goes straight to login, with no prompt and no picker.
			if (!UserApp.getInstance().isLoggedIn()) {
				// 当前未登录
				UserApp.execUrl(this, "app://login/");
				return true;
			}
			// Replaces any earlier uploader, so only the newest one receives activity results.
			portraitUploader = new AvatarUploader(this, ctDataLoader);
			portraitUploader.showPickDialog();
		} else if (url.startsWith("cmd://my_qrcode/")) {
			// 判断是否登录 没有登录的话弹登录提示
			if (!UserApp.getInstance().isLoggedIn()) {
				// Unlike the portrait path, this one asks before going to login, and cancelling
				// does nothing.
				Dialog dialog = UserApp.createDialogBuilder(this)
						.setTitle("\u5c1a\u672a\u767b\u5f55")
						.setMessage("\u6b64\u529f\u80fd\u9700\u8981\u767b\u5f55\u540e\u624d\u80fd\u4f7f\u7528\uff0c\u8bf7\u5148\u6267\u884c\u767b\u5f55\u64cd\u4f5c")
						.setPositiveButton("\u767b\u5f55", new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								UserApp.execUrl(LrMeActivity.this,
										"app://login/");
							}
						})
						.setNegativeButton("\u53d6\u6d88", null)
						.create();

				UserApp.showDialog(dialog);
				return true;
			}
			Dialog dialog = new QrCodeDialog(this, R.style.Comm_Dialog_Theme);
			UserApp.showDialog(dialog);
		} else
			return false;
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshOnResume();
	}

	/**
	 * Makes two separate checks. A new user id rebuilds the UI, re-applies the coupon and product
	 * rows and, for the isGuanjiaApp variant, fetches the score again. Changed USERINFO text then
	 * rebuilds once more, so a switch to another user with different info builds the UI twice.
	 */
	public void refreshOnResume() {
		if (lastUserId != UserApp.getInstance().getUserId()) {
			CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
			lastUserId = UserApp.getInstance().getUserId();

			// Only the coupon and product rows are re-applied here; the other rows keep the state
			// set in onCreate.
			if (AppPackageChecker.isGuanjiaApp()) {
				findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
				findViewById(R.id.ll_productManager).setVisibility(View.GONE);
			} else {
				if (OrgRoleManager.getInstance().isSpecialRoleType()) {
					findViewById(R.id.ll_createCoucon).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_productManager).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ll_createCoucon).setVisibility(View.GONE);
					findViewById(R.id.ll_productManager).setVisibility(View.GONE);
				}
			}
			if (AppPackageChecker.isGuanjiaApp()) {
				loadScore();
			}

		}
		// Uses the same + "" conversion as onCreate, so a null stored value compares equal to a
		// stored "null".
		String userInfo = UserApp.getInstance().getStoredValue("USERINFO") + "";
		if (!lastUserInfo.equals(userInfo)) {
			CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
			lastUserInfo = UserApp.getInstance().getStoredValue("USERINFO") + "";
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive before any portrait command go only to the superclass.
		if (portraitUploader != null) {
			portraitUploader.onActivityResult(requestCode, resultCode, data);
		}
	}

	private BroadcastReceiver txChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered below admits only CHANGETX, and such a broadcast rebuilds the
			// whole tag UI.
			if (intent.getAction().equals("CHANGETX"))
				CtActEnvHelper.createCtTagUI(LrMeActivity.this, null, urlExecEvent);
		}
	};

	public void registerTxReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CHANGETX");
		this.registerReceiver(txChangeReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate and the pushActivity there, keeping the receiver
		// and the ActivityStack entry balanced.
		unregisterReceiver(txChangeReceiver);
		ActivityStack.getInstance().popActivity(this);
	}
}
