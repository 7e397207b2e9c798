/*
 * Application subclass that adapts the shared UserApp framework for this app: server addresses,
 * city and share settings, login and register screen classes, dialog styles, user-info keys, and
 * URL and command interception. Most overrides call super first, then adjust inherited state
 * (cityInfo, userInfo, serverList, appTag) or static hooks on other classes. Login and logout keep
 * the webview cookies of three hosts and the organisation role caches in step with the session.
 * handleUrlCall can stop a navigation that needs a chosen community.
 */
package cn.selritro.guanjia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.selritro.guanjia.R;

import com.lorrazo.account.LoginActivity;
import com.lorrazo.account.RegisterActivity;
import com.lorrazo.alert.dialog.AppAlertBuilder;
import com.lorrazo.ba.app.BaJni;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.common.welcome.WelcomeAnimator;
import com.lorrazo.sq_account.WisqLoginActivity;
import com.lorrazo.sq_account.WisqRegisterActivity;
import com.lorrazo.sq_common.util.CookieHelper;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;

import java.util.Map;

public class WisqApp extends UserApp {
	/**
	 * Static hook that is called with null data after a re-login.
	 */
	public static CtDataLoader.OnCtDataEvent dataLoadedListener=null;

	
	@Override
	public void onCreate() {
		// Set before super.onCreate() runs, so any use during base start-up already sees 8.
		WelcomeAnimator.maxTicks = 8;
		super.onCreate();
	}
	@Override
	public String getUserSignature() {
		// Device id and user id joined as one string; "dev" with user 42 gives "dev42".
		return UserApp.getInstance().getDeviceId2() + UserApp.getInstance().getUserId();
	}
	
	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in the secondary dex
        // files can load before other app code needs them.
        MultiDex.install(this);
    }

	//登录成功
	@Override
	public void onUserLogin(boolean relogin) {
		super.onUserLogin(relogin);
		//登录后重新设置webView的Cookie
		CookieHelper.clearCookies(this, CookieHelper.h5Url);
		CookieHelper.clearCookies(this, CookieHelper.appUrl);
		CookieHelper.clearCookies(this, CookieHelper.huodongUrl);
		CookieHelper.syncLoginCookies(this, CookieHelper.h5Url);
		CookieHelper.syncLoginCookies(this, CookieHelper.appUrl);
		CookieHelper.syncLoginCookies(this, CookieHelper.huodongUrl);

		//刷新管理员以及自己所在的权限组
		if(OrgPrefs.getCurSqPId()!=null&&OrgPrefs.getCurOrgId()!=null){
			OrgRoleManager.getInstance().refreshAdminFlags(OrgPrefs.getCurSqPId(), OrgPrefs.getCurOrgId(), this, true);
			OrgRoleManager.getInstance().refreshRoleFlags(getApplicationContext(), OrgPrefs.getCurOrgId(), true);
		}
		// Stores the login time as a decimal string of epoch milliseconds.
		UserApp.getInstance().setAppParam("REFRESH_TIME_MILLIS", "" + System.currentTimeMillis());
		// Only a re-login notifies the listener, and it passes null as the data.
		if (relogin && dataLoadedListener!=null)
			dataLoadedListener.onDataLoaded(null);
	}
	//退出登陆
	@Override
	public void onUserLogout() {
		super.onUserLogout();
		//退出登录的时候 清除自己登录webView的Cookie
		CookieHelper.clearCookies(this, CookieHelper.h5Url);
		CookieHelper.clearCookies(this, CookieHelper.appUrl);
		CookieHelper.clearCookies(this, CookieHelper.huodongUrl);

		//退出登录的时候，清空原来的权限组的存储
		OrgRoleManager.getInstance().clearAdminFlags();
		OrgRoleManager.getInstance().clearCachedRoles();
	}
	@Override
	public void initApp() {
		super.initApp();
		UserApp.lowVersionCode = 11301;
		UserApp.highVersionCode = 11311;

		//注册用覆盖
		RegisterActivity.activityClass = WisqRegisterActivity.class;
		//登陆用覆盖
		LoginActivity.activityClass = WisqLoginActivity.class;
		UserApp.sdkSuffix = "ct/ctlogin.nx?isWM=1&isPost=1";
		// The login variant is the same main URL with checkLogin=6 added.
		putCityObject("APP_SETTINGS.MAIN_ACT_URL", "act://cn.selritro.guanjia.main.MainActivity/");
		putCityObject("APP_SETTINGS.MAIN_ACT_LOGIN_URL", "act://cn.selritro.guanjia.main.MainActivity/?checkLogin=6");
		putCityObject("APP_SETTINGS.MY_MESSAGES.CVID", "10105");
		WelcomeAnimator.autoLoginEnabled = false;

		RegisterActivity.activityClass = WisqRegisterActivity.class;
	}

	@Override
	protected void loadServerAddr() {
		// Both fields are assigned before the super call, so they are already set when the base
		// method runs; appTag holds three newline-separated server entries.
		serverList = "http://app.example:81/ba_sqgj";
		appTag = "http://app.example:81/ba_sqgj\n192.0.0.16:10080/ba_sqgj\n203.0.113.157:8383/ba_sqgj";
        super.loadServerAddr();
	}

	@Override
	protected void loadCityInfo() {
		super.loadCityInfo();
		// Drops whatever super.loadCityInfo() put in cityInfo; the entries below rebuild it.
		cityInfo.clear();
		// The register and unregister templates differ only in t=1 and t=2. ${USERID} and
		// ${PUSHID} stay as literal placeholders here.
		putCityObject("APP_CONFIG.NETTED_JPUSH_REGTK_URL", getServerRoot()
				+ "/wx_access_token.nx?t=1&intfver=2&clientType=0&userId=${USERID}&deviceId=${PUSHID}&appType="
				+ getResources().getString(R.string.app_type));
		putCityObject("APP_CONFIG.NETTED_JPUSH_UNREGTK_URL", getServerRoot()
				+ "/wx_access_token.nx?t=2&intfver=2&clientType=0&userId=${USERID}&deviceId=${PUSHID}&appType="
				+ getResources().getString(R.string.app_type));
		// The last chosen city, with fixed defaults on first run when nothing is saved.
		SharedPreferences sp = getSharedPreferences("CITY_INFO", MODE_PRIVATE);
		cityInfo.put("CUR_CITYNAME", sp.getString("cur_city", "北京"));
		cityInfo.put("CUR_CITYCODE", sp.getString("cur_code", "1101"));
		cityInfo.put("CUR_SHORTNAME", sp.getString("cur_shortname", "京"));
		cityInfo.put("CUR_PROVICENAME", sp.getString("cur_provicename", "北京"));
		cityInfo.put("CUR_PROVICECODE", sp.getString("cur_provicecode", "Beijing"));
		cityInfo.put("CUR_CITYGEOINFO", sp.getString("cur_cityGeoInfo", "116397308,39916820,12"));
		cityInfo.put("CUR_LOCATIONCITY", getAppParam("CUR_LOCATIONCITY", ""));
		cityInfo.put("LAST_MAPVIEWINFO", "");
		cityInfo.put("DEMO_MODE", getAppParam("DEMO_MODE", "0"));
		cityInfo.put("APP_VER", getAppVersion());

		// One pair of encrypted values is chosen by the isBaSignFused check, and both are
		// decrypted with key bytes returned by the native call.
		String source = "ACF39087A738C0268C27034C88C4224DB0922A795CE5453565DB7986F33B0BCC88A00A2FA0BEBDAF";
		String desc = "C8D3F894395EE58B889E64B15E1B5D4F88A00A2FA0BEBDAF";
		if(!AppUrlManager.isBaSignFused(this)) {
			source = "BBDDF6B2A6D4BB149C88EAFF6B137FDDAC3588B4DED1AA21F74E944B5DCF3EDE33CA17136CAEB3A9";
			desc = "47BAC0717FC03BA68578595ECAB887F033CA17136CAEB3A9";
		}
		String jniData = BaJni.getBaJni().jniCall("2", "C17CDC06BCDC4BD58A57A8D87FEA95B2");
		// Every put comes after both decrypts, so an exception in either decrypt, or a null
		// jniData, leaves all four share settings unset.
		try {
			source = CryptUtil.decrypt(source, jniData.getBytes());
			desc = CryptUtil.decrypt(desc, jniData.getBytes());
			putCityObject("APP_SETTINGS.SHARE_SECRET_WEIXIN", source);
			putCityObject("APP_SETTINGS.SHARE_ID_WEIXIN", "YOUR_WEIXIN_APP_ID");
			putCityObject("APP_SETTINGS.SHARE_KEY_QQ", desc);
			putCityObject("APP_SETTINGS.SHARE_ID_QQ", "YOUR_QQ_APP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override 
	public AlertDialog.Builder createAlertBuilderInst(Context context) {
		return new AppAlertBuilder(context, R.style.MyAppTheme_AlertDialog_Transparent);
	}
	@Override
	public ProgressDialog createProgressDialogWithMsg(Context context, String msgText) {
		// A non-Activity context is rejected with an exception.
		if (!(context instanceof Activity))
			throw new CtRuntimeException("创建进度条的context必须是一个Activity");
		ProgressDialog dlg = new ProgressDialog(context);
		// The message text is always the fixed loading text. msgText only selects kB progress
		// numbers when it contains the auto-update marker.
		dlg.setMessage("正在加载...");
		if (msgText != null && msgText.contains("[FOR:AUTO_UPDATE_DOWNLOAD]"))
			dlg.setProgressNumberFormat("%1d/%2d kB");
		return dlg;
	}
	
    @Override
	public ProgressDialog createProgressDialogInst(Context context) {
		if (!(context instanceof Activity))
			throw new CtRuntimeException("创建进度条的context必须是一个Activity");
		// The custom layout's TextView mirrors setMessage, and the view tag records the progress
		// style. On show, the layout replaces the content unless the style is horizontal, which
		// keeps the stock progress bar.
		final View view = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog, null);
		final TextView messageView = (TextView) view.findViewById(R.id.message);
    	final ProgressDialog dialog = new ProgressDialog(context, R.style.MyAppTheme_TransparentDialog) {
			@Override
			public void setMessage(CharSequence message) {
				super.setMessage(message);
				messageView.setText(message);
			}
			@Override
			public void setProgressStyle(int style) {
				super.setProgressStyle(style);
				view.setTag(style);
			}
    	};
    	dialog.setMessage("正在加载...");
    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				if (view.getTag() == null || !(view.getTag() instanceof Integer) || ((Integer)view.getTag()) != ProgressDialog.STYLE_HORIZONTAL)
					dialog.setContentView(view);
			}
		});
		return dialog;
	}
	
	@Override
	public String handleUrlCall(Context context, View v, String url) {
		// The base handler runs first; a null or empty result comes back unchanged.
		final String url_ = super.handleUrlCall(context, v, url);
		if (url_ == null || url_.length() == 0) return url_;
		Map<String, Object> urlParams = NetUtil.parseUrlParams(url_);
		if (urlParams == null)
			return url_;
		// With checkChooseOrg=1 and no current community, the user is asked to pick one and null
		// is returned instead of the URL. Other URLs pass through.
		if ("1".equals(DataUtil.toStr(urlParams.get("checkChooseOrg"))) && OrgPrefs.getCurSqId() == null) {
			String alertMsg = DataUtil.toStr(urlParams.get("alertChooseOrgMsg"));
			if (alertMsg == null || alertMsg.length() == 0)
				alertMsg = "该功能需要选择社区后才能使用，请先选择社区";
			final Context context_ = context;
			UserApp.createAlertBuilder(context).setTitle("提示")
			.setMessage(alertMsg)
			.setPositiveButton("选社区", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserApp.gotoUrlCtx(context_, "act://choose_community/");
				}
			}).setNegativeButton("取消", null).create().show();
			return null;
		}
		return url_;
	}
	//记录用户数据的增加key
	@Override
	public void resetUserInfo() {
		// After the base reset, the app-specific keys get defaults: USERID the integer 10001 and
		// the others empty strings.
		super.resetUserInfo();
		userInfo.put("USERID", 10001);
		userInfo.put("SIGNATURE", "");
		userInfo.put("WISQTOKEN", "");
		userInfo.put("WISQOPENID", "");
		userInfo.put("ROLETYPE", "");
		userInfo.put("ASQUNIONID", "");
		userInfo.put("可创建优惠券", "");
	}
	
	@Override
	public void dispatchPushMessage(int notificationID, String subject, Map<String, Object> pushMsg) {
		super.dispatchPushMessage(notificationID, subject, pushMsg);
	}
	@Override
    public String callCustomCmd(Context context, String eventId, String url, String msg) {
		// Feedback text beginning "ncmd " is handled as a command and always returns "[CANCEL]",
		// even when the word is unknown. Matching is case-sensitive, so "ncmd ST" opens nothing.
		if ("USER_FEEDBACK".equals(eventId)) {
			String cmd = url.trim();
			if (cmd.startsWith("ncmd ")) {
				//Cmd:ST,BD,DESK
				cmd = cmd.substring(5).trim();
				// Each command is recorded as an app event before it runs.
				UserApp.getInstance().dispatchAppEvent(this, "FeedbackCmd", "反馈命令 "+cmd, 1);
				if (cmd.equals("st")) { //Setting
					// An explicit component targets the system settings screen.
					Intent intent = new Intent("/");
					ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.Settings");
					intent.setComponent(cm);
					intent.setAction("android.intent.action.VIEW");
					context.startActivity(intent);
				} else if (cmd.equals("bd") || cmd.equals("browser")) { //Browser
					UserApp.gotoUrlCtx(context, "act://view/?Uri=http://www.baidu.com");
				} else if (cmd.equals("desk")) { //Desktop
					 // The launch intent is null when the package is not installed, and then
					 // nothing starts.
					 Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.launcher");
					 if(intent != null) {
						 context.startActivity(intent);
					 }
				} else if (cmd.equals("disk")) { //ss disk
					 Intent intent = getPackageManager().getLaunchIntentForPackage("com.estrongs.android.pop");
					 if(intent != null) {
						 context.startActivity(intent);
					 }
				} else if (cmd.startsWith("pkg ")) {
					 // "pkg com.x.y" leaves "com.x.y", which is launched only if it is installed.
					 cmd = cmd.substring(4).trim();
					 Intent intent = getPackageManager().getLaunchIntentForPackage(cmd);
					 if(intent != null) {
						 context.startActivity(intent);
					 }
				} else if (cmd.equals("cam") || cmd.equals("camera")) {
					 Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.camera");
					 if(intent != null) {
						 context.startActivity(intent);
					 }
				}
				return "[CANCEL]";
			}
		}
		return super.callCustomCmd(context, eventId, url, msg);
    }

}
