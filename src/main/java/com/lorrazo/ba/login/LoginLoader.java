/*
 * Logs a user in by building a signed request URL from the entered credentials and device details,
 * then turns the server reply into the app's stored user record. startLogin cancels any pending
 * loader, creates the class named by loaderClass, runs init to load saved values, and then
 * performLogin replaces them with the entered ones and calls loadData. getDataUrl builds the
 * request. parseJsonData hands the reply to handleUserInfo, which saves the user and clears the
 * local caches the reply lists. doCtResultProcess clears the app's logging-in flag at the end.
 */
package com.lorrazo.ba.login;

import android.app.Activity;
import android.content.Context;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLoader extends CvDataLoader {

	/**
	 * Can point to a subclass so startLogin creates that type instead; it needs a public
	 * no-argument constructor and must extend LoginLoader, or the newInstance call or the cast
	 * fails and startLogin throws CtRuntimeException.
	 */
	public static Class<?> loaderClass = LoginLoader.class;
	
	public static void startLogin(Activity atv, String userName, String pwd, 
			String loginToken, boolean savePwd, OnCtDataEvent evt)
	{
		DataLoaderHolder.cancel();
		LoginLoader holder = null;
		try
		{
			holder = (LoginLoader)loaderClass.newInstance();
		} catch (Exception e)
		{
			throw new CtRuntimeException(e);
		}
		// init must run first: performLogin relies on the itemId of 1 set there, and overwrites
		// the saved username and password that init loads.
		holder.init(atv);
		holder.performLogin(atv, userName, pwd, loginToken, savePwd, evt);
	}

	public void performLogin(Activity atv, String userName, String pwd, 
			String loginToken, boolean savePwd, OnCtDataEvent evt)
	{
		// Stored user info is reset and saved before the request goes out, so a failed login does
		// not leave the previous user's record in place.
		UserApp.getInstance().resetUserInfo();
		UserApp.getInstance().saveUserInfo();
		this.username = userName;
		this.loginToken = loginToken;
		try {
			// The entered password goes through CryptUtil.encode and then decodeSafe; any
			// exception becomes a CtRuntimeException with a fixed message, and the original cause
			// is only printed.
			this.password = CryptUtil.decodeSafe(CryptUtil.encode(pwd));
		} catch (Exception e) {
			e.printStackTrace();
			throw new CtRuntimeException("信息加密失败");
		}
		this.savePassword = savePwd;
		setCtDataEvt(evt);
		loadingMessage = UserApp.getResStringOrDefault("ba_logging_in", "正在登录...");
		loadData(itemId);
	}
    public String username;
    protected String password;
    protected String version,loginToken;
    public boolean savePassword = true;
    
    @Override
    public void init(Context cxt){
        // A null context falls back to the application instance.
        super.init(cxt!=null?cxt:UserApp.getInstance(), UserApp.lowVersionCode);
        username = UserApp.getInstance().getUserName();
        password = CryptUtil.decodeSafe(UserApp.getInstance().getUserInfo("PASSWORD"));
        savePassword = "1".equals(UserApp.getInstance().getUserInfo("SAVEPWD"));
        version = UserApp.getAppVersion();
        // Read from the app parameter with a default of "0"; it is sent as P_LASTUPID and is
        // advanced by applyCacheUpdates.
        lastCacheUpId = DataUtil.toInt(UserApp.getInstance().getAppParam("lastCacheUpId", "0"));
        itemId = 1;
        cacheExpireTm = 0;
        needVerifyCode = true;
    }

    protected int lastCacheUpId = 0;
    public String getDataUrl() {
        String rememberMe = UserApp.getInstance().getCityInfo("APPCONFIG.REMEMBER_ME_ON_LOGIN");
        // A missing or empty setting defaults to "1".
        if (rememberMe==null || "".equals(rememberMe))rememberMe = "1";
        // username, password and token are URL-encoded; the fixed parameters come first because
        // everything up to tk is signed below.
        String dataUrl = UserApp.getServerBaseUrl()+UserApp.sdkSuffix+"&cvId="+Integer.toString(cvId)
                +"&itemId=1&rememberMe="+rememberMe+"&addparam=P_CURVER:"+ UserApp.getAppVersion()
                +"&username="+NetUtil.URLEncode(username)+"&password="+NetUtil.URLEncode(password)+"&encrypt=2"
                +"&isAutoLogin=0&addparam=P_LASTUPID:"+ Integer.toString(lastCacheUpId);
        dataUrl += "&addparam=P_DEVID:"+ UserApp.getInstance().getDeviceId2();
        dataUrl += "&addparam=P_DEVINFO:"+ NetUtil.URLEncode(UserApp.getInstance().getDeviceModelInfo());
        dataUrl += "&addparam=P_APPTYPE:"+ UserApp.getAppType();
        dataUrl += "&addparam=P_MARKET:"+ UserApp.getInstance().getAppFlavor();
        dataUrl += "&addparam=P_APPID:"+ UserApp.getPackageName2();
        dataUrl += "&token="+NetUtil.URLEncode(loginToken);
        //生成tk参数
        dataUrl += "&tk=" + Long.toString(System.currentTimeMillis());
        //生成verifyCode
        String verifyCode = NetUtil.jniSignQuery(dataUrl);
        // The verifyCode signs the URL exactly as built so far, including the millisecond tk, so
        // any parameter appended after this point is outside the signed string; passThrough is
        // applied only after signing.
        dataUrl += "&verifyCode="+verifyCode;
        dataUrl = UserApp.getInstance().passThrough(dataUrl);
        return dataUrl;
    }

    public void parseJsonData(JSONObject json) throws JSONException {
        super.parseJsonData(json);
        handleUserInfo(json);
    }

    protected void handleUserInfo(JSONObject json)
    {
        // Both checks throw before the stored user map is touched, so a reply without USERINFO or
        // USERNAME changes no saved state.
        Map<String,Object> m = DataUtil.toMap(dataMap.get("USERINFO"));
        if (m == null)
            throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_login_get_user_info_failed", "获取用户信息失败"));

        username = (String)m.get("USERNAME");
        if (username == null || username.length() == 0)
            throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_login_get_user_info_failed", "获取用户信息失败"));
        Map<String,Object> um = UserApp.getInstance().getUserInfoMap();
        // Server fields are merged over the existing map first, then the password fields overwrite
        // it. When saving is on, LOGIN_TOKEN is only replaced if a non-empty token was given. When
        // it is off, PASSWORD, SAVEPWD and LOGIN_TOKEN are all blanked.
        um.putAll(m);
        if (savePassword) {
            um.put("PASSWORD", password);
            um.put("SAVEPWD", "1");
            if(loginToken!=null&&loginToken.length()>0) {//登录成功后，存储动态令牌
                um.put("LOGIN_TOKEN",loginToken);
            }
        }
        else {
            um.put("PASSWORD", "");
            um.put("SAVEPWD", "0");
            um.put("LOGIN_TOKEN","");
        }
        // The logged-in state is set and saved before cache updates run, so an exception there
        // does not undo the login.
        UserApp.getInstance().setLoggedIn(true);
        UserApp.getInstance().saveUserInfo();
        applyCacheUpdates(DataUtil.toList(dataMap.get("CACHEUPREC")));
        UserApp.getInstance().setAppParam("lastUserName", username);
    }

    /**
     * Every record is applied, whatever its ID; the ID only raises the stored high-water mark.
     * Example: stored lastCacheUpId 5 and records with IDs 7 and 6 store 7; records with IDs 3 and
     * 4 leave 5. Types other than CV, CVT and TABLE only count toward the mark. For TABLE, UPTABLE
     * wins over PARAM1, and nothing is cleared if both are empty.
     */
    public static void applyCacheUpdates(List<Map<String, Object>> cacheUpRecs) {
        if (cacheUpRecs == null || cacheUpRecs.size() == 0)
            return;
        int tmpLastCacheId = DataUtil.toInt(UserApp.getInstance().getAppParam("lastCacheUpId", "0"));
        int lastCacheUpId = tmpLastCacheId;
        for (Map<String,Object> rec: cacheUpRecs)
        {
            int tmpUpId = DataUtil.toInt(rec.get("ID"));
            String upType = DataUtil.toStr(rec.get("UPTYPE"));
            int upItemId = DataUtil.toInt(rec.get("UPITEMID"));
            String upTable = DataUtil.toStr(rec.get("UPTABLE"));
            String param1 = DataUtil.toStr(rec.get("PARAM1"));
            String param2 = DataUtil.toStr(rec.get("PARAM2"));
            if (tmpUpId > lastCacheUpId)
                lastCacheUpId = tmpUpId;
            if ("CV".equals(upType)) {
                CvDataLoader.removeCacheOfCvId(upItemId);
            } else if ("CVT".equals(upType)) {
                CvtDataLoader.removeCacheOfCvtId(upItemId);
            } else if ("TABLE".equals(upType)) {
                String tbName = null;
                if (upTable != null && upTable.length() > 0)
                    tbName = upTable;
                else if (param1 != null && param1.length() > 0)
                    tbName = param1;
                if (tbName != null && tbName.length() > 0) {
                    if ("droptable=YES".equals(param2))
                        UserApp.getInstance().loadDataByKey("sqldb://" + tbName + "/clear?droptable=YES");
                    else
                        UserApp.getInstance().loadDataByKey("sqldb://" + tbName + "/clear");
                }
            }
        }
        if (lastCacheUpId > tmpLastCacheId) {
            UserApp.getInstance().setAppParam("lastCacheUpId", Integer.toString(lastCacheUpId));
        }

    }

    public void doCtResultProcess(Object res) {
        super.doCtResultProcess(res);
        // The logging-in flag is cleared after the base processing has run.
        UserApp.getInstance().setLoggingIn(false);
    }
}
