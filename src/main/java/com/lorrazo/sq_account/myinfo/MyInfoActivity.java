/*
 * Shows and edits the signed-in user's profile: a name field that can be edited only after the
 * modify icon is tapped, a signature field, the community name and, when
 * AppPackageChecker.isGuanjiaApp() is false, an invite code and score. onCreate sets up the views
 * and then fetches the profile through infoLoader, whose callback fills the name field and records
 * originalName. The save button compares both fields with the loaded values and, if either
 * differs, posts them through saveLoader. A successful save updates the locally stored user info
 * and the shared MYINFO_UPDATE stamp, then returns the name field to its read-only look.
 * Portrait-change URLs from the tag UI go to a lazily created AvatarUploader, which also receives
 * activity results.
 */
package com.lorrazo.sq_account.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.account.more.CommonMoreActivity;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.wisq_account.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyInfoActivity extends CommonMoreActivity {
	private CvDataLoader infoLoader, saveLoader;
	/**
	 * Ids passed to CvDataLoader.init: infoCvId for the profile fetch and saveCvId for the update
	 * post.
	 */
	private int infoCvId = 10043, saveCvId = 11309;
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	private List<String> itemList = new ArrayList<String>();
	private Map<String, String> valueMap = new HashMap<String, String>();
	private List<String> pendingKeys = new ArrayList<String>();
	private List<String> pendingValues = new ArrayList<String>();

	private TextView scoreText;
	private TextView communityText;
	private EditText nameInput, mottoInput;
	private Button saveButton, logButton;
	private ImageView modifyIcon;
	/**
	 * Value of MYINFO_UPDATE when this instance last started a fetch; loadUserInfo skips fetching
	 * while the shared value still equals it.
	 */
	private String lastUpdateStamp;
	/**
	 * Name last received from the server. It stays null until a fetch returns a non-empty
	 * userName, and the save button compares the untrimmed name input against it.
	 */
	private String originalName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_myinfo);
		Log.i("登录后数据",UserApp.getApp().getUserInfo().toString());
		initViews();
		// initViews must run first because the load callback writes into nameInput.
		loadUserInfo();
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
	}

	/**
	 * Created on the first portrait-change URL and reused after that, so activity results reach it
	 * only from then on.
	 */
	private AvatarUploader portraitHelper = null;

	@SuppressLint("NewApi")
	public boolean handlePortraitUrl(View view, String url) {
		boolean bRet = false;
		if (url.startsWith("cmd://doChangePortrait/")) {
			if (portraitHelper == null)
				portraitHelper = new AvatarUploader(this, ctDataLoader);
			portraitHelper.showPickDialog();
			bRet = true;
		}
		return bRet;
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity actInst, View srcView, String strUrl) {
			return handlePortraitUrl(srcView, strUrl);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	protected void initViews() {
		final TextView tvAddress = (TextView) findViewById(R.id.tv_address);
		final LinearLayout ll = (LinearLayout) findViewById(R.id.ll_incode);
		if(AppPackageChecker.isGuanjiaApp()){
			tvAddress.setVisibility(View.GONE);
			ll.setVisibility(View.GONE);
		}else{
			tvAddress.setVisibility(View.VISIBLE);
			ll.setVisibility(View.VISIBLE);
			final TextView inviteCodeView = (TextView) findViewById(R.id.tv_incode);
			// The invite code shown is the user id plus 13241; for user id 100 it reads 13341.
			inviteCodeView.setText(String.valueOf(UserApp.getApp().getUserId()+13241));
			inviteCodeView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					// Copies the trimmed code. Returning true consumes the long press, so the
					// click listener does not also open the page.
					cmb.setPrimaryClip(ClipData.newPlainText("invite code", inviteCodeView.getText().toString().trim()));
					UserApp.showToast("复制成功");
					return true;
				}
			});
			inviteCodeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserApp.openUrl(MyInfoActivity.this,
							"act://sqweb/?_URL=" + UserApp.getBaseUrl() + "ct/utf8cv.nx?cvId=710926&itemId=1");
				}
			});
		}
		modifyIcon = (ImageView) this.findViewById(R.id.iv_modifyName);
		// This listener reads nameInput, which is assigned later in this method; that works
		// because the listener runs only on a later click, after initViews has finished.
		modifyIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击修改按钮可以修改昵称
				nameInput.setFocusable(true);
				nameInput.setFocusableInTouchMode(true);
				// Widens the field, gives it a background and puts the cursor at the end; the save
				// callback undoes each of these steps on success.
				nameInput.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				nameInput.setBackgroundDrawable(MyInfoActivity.this.getResources().getDrawable(R.drawable.btn_bg_gray));
				nameInput.requestFocus();
				nameInput.setSelection(nameInput.getText().length());
				modifyIcon.setVisibility(View.GONE);
			}
		});
		nameInput = (EditText) this.findViewById(R.id.name);
		// The name field starts non-focusable, so it cannot be edited until the modify icon is
		// tapped.
		nameInput.setFocusable(false);
		nameInput.setFocusableInTouchMode(false);
		communityText = (TextView) this.findViewById(R.id.community);
		String sCom = OrgPrefs.getXqOrgName(this);
		// An empty stored community name shows a prompt instead of a blank line.
		if("".equals(sCom)){
			communityText.setText("当前还没选择社区");
		}else{
			communityText.setText(sCom);
		}
		saveButton = (Button) this.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name and the signature are both compared, so a change to either is saved. If
				// loading never set originalName it stays null, and any name counts as
				// changed.
				if(nameInput.getText().toString().equals(originalName)
						&& mottoInput.getText().toString().trim().equals(DataUtil.objToStr(UserApp.getApp().getUserInfo().get("SIGNATURE")))){
					UserApp.showToast("暂无信息修改，无需保存");
				}else{
					saveUserInfo();
				}
			}
		});
		logButton = (Button) this.findViewById(R.id.logbtn);
		mottoInput = (EditText) this.findViewById(R.id.motto);
		// The signature comes from the locally stored user info, not from the fetch, and the save
		// check compares the trimmed input against that same SIGNATURE value.
		mottoInput.setText(DataUtil.objToStr(UserApp.getApp().getUserInfo().get("SIGNATURE")));
		scoreText = (TextView) this.findViewById(R.id.score);
		if(AppPackageChecker.isGuanjiaApp()){ // 管家版不用显示积分
			scoreText.setVisibility(View.GONE);
		}else{
			scoreText.setVisibility(View.VISIBLE);
		}
	}

	private void loadUserInfo() {
		// The first time the app has no stamp, it is created from the current time. After that,
		// the fetch is skipped only if the stamp has not changed since this instance's last fetch.
		// A successful save sets a new stamp, which forces the next fetch.
		if (UserApp.getApp().getValue("MYINFO_UPDATE") == null) {
			UserApp.getApp().setValue("MYINFO_UPDATE", System.currentTimeMillis());
		} else if (lastUpdateStamp != null && lastUpdateStamp.equals(UserApp.getApp().getValue("MYINFO_UPDATE"))) {
			return;
		}
		lastUpdateStamp = UserApp.getApp().getValue("MYINFO_UPDATE");
		if (infoLoader == null) {
			infoLoader = new CvDataLoader();
			infoLoader.init(this, infoCvId);
			infoLoader.showProgress = true;
		}
		// The stamp is sent as an extra parameter, so each new stamp gives a different request; a
		// stamp of 1700 sends addparam=update:1700.
		infoLoader.extraParams = "addparam=update:" + lastUpdateStamp;
		infoLoader.cacheExpireTm = 0;
		infoLoader.showProgress = true;
		infoLoader.loadingMessage = "加载需要时间，请耐心等待";
		CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// 加载数据完毕
				if (infoLoader.getCurrentDataMap() == null) {
					return;
				} else {
					Map<String, Object> map = infoLoader.getCurrentDataMap();
					// An absent or empty userName leaves both the name field and originalName
					// unchanged.
					if (map.get("userName") == null || map.get("userName").equals("")) {
					} else {
						// 设置实名
						originalName = map.get("userName").toString();
						nameInput.setText(originalName);
					}
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showMessage(MyInfoActivity.this, errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage(MyInfoActivity.this, "操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		};

		infoLoader.setCtDataEvt(evt);
		infoLoader.loadData();
	}
	private void saveUserInfo(){
		if (saveLoader == null) {
			saveLoader = new CvDataLoader();
			saveLoader.init(this, saveCvId);
			saveLoader.showProgress = true;
		}
		// Both values are trimmed before posting, and the same trimmed strings are written to the
		// local user info after success.
		final String userNm = nameInput.getText().toString().trim();
		final String sign = mottoInput.getText().toString().trim();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("u_username",userNm);
		params.put("u_signature", sign);
		saveLoader.postParams = params;
		saveLoader.loadingMessage = "正在保存...";
		saveLoader.cacheExpireTm = 0;
		CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// 加载数据完毕
				if(saveLoader.getCurrentDataMap() == null){
					return;
				}else{
					Map<String, Object> map = saveLoader.getCurrentDataMap();
					// A missing or empty userupdate_res counts as failure. Any other value is
					// shown as a toast, but only the exact success text triggers the local updates
					// below.
					if(map.get("userupdate_res") == null || map.get("userupdate_res").equals("")){
						UserApp.showToast("更新失败");
						return;
					}else{
						UserApp.showToast((String) map.get("userupdate_res"));
						if("信息修改成功！".equals(map.get("userupdate_res").toString())){
							// A new MYINFO_UPDATE stamp and a higher USERINFO counter mark the
							// profile as changed for readers of those values.
							UserApp.getApp().setValue("MYINFO_UPDATE", System.currentTimeMillis());
							UserApp.getApp().incrementUpdateCounter("USERINFO");
							// 更新本地保存的用户信息
							final Map<String, Object> userInfo = UserApp.getApp().getUserInfo();
							userInfo.put("REALNAME", userNm);
							userInfo.put("SIGNATURE", sign);
							UserApp.getApp().saveUserInfo();
							nameInput.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
							nameInput.setBackgroundDrawable(null);
							nameInput.setFocusable(false);
							nameInput.setFocusableInTouchMode(false);
							nameInput.clearFocus();
							modifyIcon.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showMessage(MyInfoActivity.this, errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage(MyInfoActivity.this, "操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		};
		
		saveLoader.setCtDataEvt(evt);
		saveLoader.loadData(0);
	}

	@Override
	public void onCtUrlResult(String code, String desc, Object args, View v) {
		super.onCtUrlResult(code, desc, args, v);
		// A logout result closes this screen after the base class has handled it.
		if (code.startsWith("app://logout/")) {
			// 退出
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 1001, a non-empty phone number now held by the app is shown in
		// et_phone, and btn_bind is hidden.
		if (requestCode == 1001) {
			String newPhone = UserApp.getApp().getPhoneNum();
			if (newPhone != null && !newPhone.equals("")) {
				CtActEnvHelper.setViewValue(this, "et_phone", newPhone);
				CtActEnvHelper.ShowOrHideViewById(this, null, "btn_bind", View.GONE);
			}
		}
		// Every result, including 1001, is passed on once the uploader exists; until the first
		// portrait URL, none is.
		if (portraitHelper != null)
			portraitHelper.onActivityResult(requestCode, resultCode, data);
	}
}
