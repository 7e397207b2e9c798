/*
 * Runs an automatic login as a single shared loader that sends stored credentials or a saved token
 * to the current server, then to backup servers on failure. start cancels any running loader and
 * builds a fresh one from loaderClass. begin then calls init, which reads credentials and app
 * parameters, before load starts the request. doGetCtNetJsonData tries server indexes from -1
 * upward, building a signed URL for each, and may change the app's server address. On success,
 * parseJsonData stores the returned user info and cache updates, and doCtResultProcess reports the
 * login and clears instance.
 */
package com.lorrazo.ba.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLoaderHolder extends CvDataLoader  {
	/**
	 * start creates loaders reflectively from this class, so any replacement needs a public
	 * no-argument constructor and must be a DataLoaderHolder; otherwise start throws a
	 * CtRuntimeException.
	 */
	public static Class<?> loaderClass = DataLoaderHolder.class;
	/**
	 * Set by start and cleared by doCtResultProcess only while it still points at the finishing
	 * loader.
	 */
	public static DataLoaderHolder instance=null;
	public String username;
	protected String password;
	protected String loginToken;
	protected String version;
	protected String  channel;
	protected int lastCacheUpId = 0;
	/**
	 * Holds the first failure across all server attempts, not the latest one.
	 */
	protected Throwable lastError = null;
	private boolean useHttps = false;

	@Override
	public void init(Context ctx) {
		// A null context falls back to the application instance, which is how begin calls it.
		super.init(ctx==null?UserApp.getInstance():ctx, UserApp.lowVersionCode);
		username = UserApp.getInstance().getUserName();
		password = UserApp.getInstance().getUserInfo("PASSWORD");
		password = CryptUtil.decodeSafe(password);
		loginToken = null;
		// The saved token is read only when the decoded password is missing or empty, so a stored
		// password takes precedence.
		if (password==null || CryptUtil.decode(password).length()==0) {
			loginToken = UserApp.getInstance().getUserInfo("LOGIN_TOKEN");
		}
		version = UserApp.getAppVersion();
		lastCacheUpId = DataUtil.toInt(UserApp.getInstance().getAppParam("lastCacheUpId","0"));
		itemId = 1;
		cacheExpireTm = 0;
		showProgress = false;
		needVerifyCode = true;
        // If the package lookup fails or the app has no meta-data bundle, channel stays null and
        // loading goes on.
        try {
            ApplicationInfo appInfo = this.theCtx.getPackageManager()
                    .getApplicationInfo(this.theCtx.getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        }catch (PackageManager.NameNotFoundException e) {
            UserApp.logDebug("Failed to load meta-data, NameNotFound: " + e.getMessage());
        }catch (NullPointerException e) {
            UserApp.logDebug("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
	}
	
	public static  boolean isActive(){
		return instance!=null;
	}
	
	public static void cancel() {
		if (instance!=null)
			instance.cancelDataLoading();
	}
	
	public static void start(CtDataLoader.OnCtDataEvent evt) {
		// Cancels the previous loader before instance is overwritten, so only one login runs at a
		// time.
		cancel();
		try {
			instance = (DataLoaderHolder) loaderClass.newInstance();
		}catch (Exception e) {
			throw new CtRuntimeException(e);
		}
		instance.begin(evt);
	}
	
	public void begin(CtDataLoader.OnCtDataEvent evt) {
		init(null);
		load(evt);
	}
	
	public void load(CtDataLoader.OnCtDataEvent evt) {
		setCtDataEvt(evt);
		UserApp.getInstance().getUserInfoMap().put("LOGGEDIN", "2");
		loadData(itemId);
	}
	
	public String buildLoginUrl(String serverName) {
		String rememberMe = UserApp.getInstance().getCityInfo("APPCONFIG.REMEMBER_ME_ON_LOGIN");
		if (rememberMe==null || "".equals(rememberMe))
			rememberMe="1";
		String url = (useHttps ? "https://" : "http://") + serverName + "/" + UserApp.sdkSuffix+"&cvId=" + Integer.toString(cvId) +"&itemId=1"
				+ "&rememberMe="+rememberMe+ "&addparam=P_CURVER:" + version
				+ "&username=" + NetUtil.urlEncode(username) + "&password="
				+ NetUtil.urlEncode(password) + "&encrypt=2"
				+ "&isAutoLogin=1&addparam=P_LASTUPID:" + Integer.toString(lastCacheUpId)
				+ "&addparam=P_APPTYPE:" + UserApp.getAppType()
				+ "&addparam=P_DEVID:" + UserApp.getInstance().getDeviceId2()
                + "&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.getInstance().getDeviceModelInfo())
				+ "&addparam=P_MARKET:" + UserApp.getInstance().getAppFlavor()
                + "&addparam=P_APPID:" + UserApp.getPackageName2();
		// An empty token or the literal text "null" adds no token parameter.
		if (loginToken != null && loginToken.length() > 0  && !"null".equals(loginToken)) {
			url = url + "&token=" + NetUtil.urlEncode(loginToken);
		}
		// The timestamp goes in before signing, so verifyCode covers the whole query. passThrough
		// is applied only after the signature is added.
		url+="&tk="+Long.toString(System.currentTimeMillis());
		String verCode = NetUtil.jniSignQuery(url);
		url += "&verifyCode=" + verCode;
        url = UserApp.getInstance().passThrough(url);
		return url;
	}
	
	@Override
	public JSONObject doGetCtNetJsonData() {
		int serverIdx = -1;
		// Index -1 is the current server and 0 to 10 are backups. The loop ends on the first
		// response, a null server name, app exit, or lost connectivity.
		while (serverIdx <= 10) {
			try {
				String serverName = serverAt(serverIdx);
				if (serverName == null)
					break;
				useHttps = serverName.startsWith("https://");
				if (serverName.startsWith("http://")) {
					serverName = serverName.substring(7);
				}
				if (serverName.startsWith("https://")) {
					serverName = serverName.substring(8);
				}
				if (serverName.endsWith("/")) {
					serverName = serverName.substring(0, serverName.length()-1);
				}
				if (serverIdx>=0) {
					if (UserApp.isExited())
						break;
					// A backup that matches the current server is skipped, because index -1
					// already tried it.
					if (serverName.equals(UserApp.getServerAddr())) {
						serverIdx++;
						continue;
					}else{
						UserApp.logDebug("原服务连接出错，尝试备用服务" + serverName);
					}
				}
				String url = buildLoginUrl(serverName);
				queryingUrl = url;
				JSONObject jo = NetUtil.loadJsonWithCache("ctsys_cv", getCvCacheType(cvId), url, postParams, UserApp.getInstance(),0,4);
				if (jo!=null) {
					// A redirect response updates the app's server address. The login is then sent
					// again to the new server with retries, and that second result is returned.
					if (jo.has("CT_NEW_SERVER_URL")) {
						String newSrv = jo.getString("CT_NEW_SERVER_URL");
						UserApp.setServerAddr(newSrv);
						useHttps = newSrv.startsWith("https://");
						url = buildLoginUrl(newSrv.replaceFirst("^https?://", "").replaceFirst("/$", ""));
						jo = NetUtil.requestJsonWithRetry("ctsys_cv", getCvCacheType(cvId), url, postParams, UserApp.getInstance(),0,4);
						UserApp.logDebug("已切换到新服务地址" + newSrv);
					}else if (serverIdx >=0  && !serverName.equals(UserApp.getServerAddr())) {
						UserApp.setServerAddr(serverName);
						UserApp.logDebug("原服务连接出错，已切换到备用服务" + serverName);							
					}
				}
				return jo;
			} catch (Throwable ex) {
				if (lastError == null)
					lastError = ex;
				// Without a network connection, trying more servers is pointless, so the loop
				// stops and the first error is reported.
				if (NetUtil.isNetworkConnected(theCtx))
					serverIdx++;
				else
					break;
			}
		}
		// This is reached with no error when the loop breaks early, for example when no current
		// server is set.
		if (lastError == null)
			throw new RuntimeException(UserApp.getResStringOrDefault("ba_login_unknown_error", "自动登录出错：未知错误"));
		// A login-failure message while the user is marked logged in clears that flag and saves
		// it.
		if (UserApp.getInstance().isLoggedIn()) {
			String emsg = lastError.getMessage();
			if (emsg!=null && (emsg.contains("登录失败") || emsg.toLowerCase().contains("login failed"))) {
				UserApp.getInstance().setLoggedIn(false);
				UserApp.getInstance().saveUserInfo();
			}
		}
		// RuntimeExceptions are rethrown unchanged, and any other throwable is wrapped.
		if (lastError instanceof RuntimeException)
			throw (RuntimeException)lastError;
		throw new RuntimeException(lastError);
	}

    /**
     * Returns the server for the given index: -1 is the current server,
     * other indexes come from the backup list. Missing or empty names give null.
     */
	public String serverAt(int serverIdx) {
		String serverName = null;
		if (serverIdx == -1) {
			serverName = UserApp.getServerAddr();
		} else {
			// With serverList "a\nb", index 1 gives "b" and index 2 gives null, which ends the
			// caller's loop.
			String[] servers = UserApp.serverList.split("\n");
			if (serverIdx < servers.length)
				serverName = servers[serverIdx];
		}
		if (serverName!=null && serverName.length()==0)
			serverName=null;
		return serverName;
	}
	
	@Override
	public void parseJsonData(JSONObject jo) throws JSONException {
		super.parseJsonData(jo);
		handleUserInfo(jo);
	}

	protected void handleUserInfo(JSONObject jo) {
		// A missing USERINFO map or an empty USERNAME fails the whole load.
		Map<String,Object> uim = DataUtil.toMap(dataMap.get("USERINFO"));
		if (uim==null)
			throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_login_get_user_info_failed","获取用户信息失败"));
		username = (String) uim.get("USERNAME");
		if (username==null || username.length()==0)	
			throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_login_get_user_info_failed","获取用户信息失败"));
		Map<String,Object> um = UserApp.getInstance().getUserInfoMap();		
		// Returned user info is merged and the user marked logged in only when SAVEPWD is "1" and
		// the user is neither guest nor wae.
		if ("1".equals(um.get("SAVEPWD")) && !"guest".equals(username) && !"wae".equals(username)) {
			um.putAll(uim);
			UserApp.getInstance().setLoggedIn(true);
			UserApp.getInstance().saveUserInfo();
		}
		// Cache updates are applied even when the user info is not saved.
		LoginLoader.applyCacheUpdates(DataUtil.toList(dataMap.get("CACHEUPREC")));
	}
	
	@Override
	public void doCtResultProcess(Object result) {
		super.doCtResultProcess(result);
		// The login callback runs only after a result that is not an error and when the query was
		// not cancelled. With dontUseAsyncTask it is posted to the app handler instead of being
		// called directly.
		if (!(result instanceof Throwable) && !queryCanceled) {
			if (this.dontUseAsyncTask)
				UserApp.getInstance().getAppHandler().post(new Runnable() {
					@Override
					public void run() {
						UserApp.getInstance().onUserLogin(true);						
					}
				});
			else
				UserApp.getInstance().onUserLogin(true);
		}
		// A loader replaced by a newer start leaves the newer instance in place.
		if (instance==this)
			instance=null;
	}
}
