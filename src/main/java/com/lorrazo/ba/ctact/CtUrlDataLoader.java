package com.lorrazo.ba.ctact;

import android.content.Context;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CtUrlDataLoader extends CtDataLoader {
	static final public String CTURL_CACHE_TABLENAME = "ctsys_cturl";
	public int tpId = 1;
	public String custDataUrl = null;
	public String postDataString = null;
	public String netResDataType = null;
	public Object netResDataObject = null;
	/**
	 * Cache entries are keyed by the table name plus a type string, so tpId 3 clears the entries
	 * stored under "tpId=3".
	 */
	public static void removeCacheOftpId(int tpId){
		CtDataLoader.removeCacheOfDataId(CTURL_CACHE_TABLENAME, getCtUrlCacheType(tpId));
	}
	public static String getCtUrlCacheType(int tpId){
		return "tpId="+Integer.toString(tpId);
	}
	public CtUrlDataLoader(){
		dataId = tpId;
		cacheTableName = CTURL_CACHE_TABLENAME;
	}
	@Override
	public void init(Context theCtx, int dataId) {
		// A non-positive id becomes 1, so dataId and tpId are at least 1 after init.
		if (dataId <= 0) dataId = 1;
		super.init(theCtx, dataId);
		this.tpId = dataId;
	}

	@Override
	public JSONObject doGetCtNetJsonData() {
		String reqUrl = getDataUrl();
		reqUrl = checkCtUrlSpecVal(reqUrl);
		queryingUrl = reqUrl;
		// cache mode passed to the JSON request: 3 when refreshing, 5 otherwise
		int cacheMode = 5;
		if (refreshMode)
			cacheMode = 3;
		//如果定义了数据Post串，表明是Post请求
		boolean postStr = (postDataString!=null && postDataString.length()>0);
		//对于Post请求，就不使用缓存了
		long cacheExp = (postParams!=null&&postParams.size()>0 || postStr)?0:cacheExpireTm;
		// The raw body travels inside postParams under a reserved key. Removing that key on a GET
		// stops a reused loader from resending an earlier body.
		if (postStr) {
			if (postParams == null)
				postParams = new HashMap<String,Object>();
			postParams.put("REQUEST.POST_DATA_STRING", postDataString);
		}else{
			if (postParams != null)
				postParams.remove("REQUEST.POST_DATA_STRING");
		}
		JSONObject ret = null;
		//如果网络请求类型是xml或string，就按String请求网络
		if (netResDataType != null &&netResDataType.length()!=0) {
			if ("json".equals(netResDataType)){
				ret = NetUtil.requestJsonWithRetry(cacheTableName, getCtUrlCacheType(tpId), 
						reqUrl, postParams, UserApp.getInstance(), cacheExp, cacheMode);
				netResDataObject = ret;
			}else if ("xml".equals(netResDataType)) {
				String xmlRet = NetUtil.requestString(reqUrl, postParams, UserApp.getInstance());
				netResDataObject = xmlRet;
				Map<String,Object> xmlMap = DataUtil.xmlToMap(xmlRet);
				ret = new JSONObject();
				try {
					DataUtil.fillJson(ret, xmlMap);
				} catch (JSONException e) {
					e.printStackTrace();
					// A failed fill is rethrown unchecked, so the load fails instead of returning
					// a partial object.
					throw new RuntimeException(e);
				}
			}else if ("string".equals(netResDataType)) {
				String strRet = NetUtil.requestString(reqUrl, postParams, UserApp.getInstance());
				netResDataObject = strRet;
				ret = new JSONObject();
				try {
					ret.put("result", strRet);
				} catch (JSONException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}				
			}else {
				// An unknown result type aborts the load.
				throw new CtRuntimeException("不支持的结果类型 - "+netResDataType);
			}
		}else {
			ret = NetUtil.requestJsonWithRetry(cacheTableName, getCtUrlCacheType(tpId), 
					reqUrl, postParams, UserApp.getInstance(), cacheExp, cacheMode);
			netResDataObject = ret;
		}
		return ret;
	}

	@Override
	public void parseJsonData(JSONObject jsonObj) throws JSONException {
		// Earlier results and errors are cleared so a reload does not mix with them.
		dataMap.clear();
		paraMap = null;
		errorMessage = null;
		hashVal=getJSONString(jsonObj,"hash");
		dataName = getJSONString(jsonObj,"CV_CELLVIEWNAME");
		resultCode = getJSONString(jsonObj,"resultCode");
		// Meta fields are removed after being read, so they never reach dataMap.
		jsonObj.remove("hash");
		jsonObj.remove("CV_CELLVIEWNAME");
		jsonObj.remove("resultCode");
		jsonObj.remove("ModifySession_Data");
		DataUtil.jsonToMap(jsonObj, dataMap);
		addExtraParams(false);
	}

	@Override
	public String getDataUrl() {
		if (custDataUrl == null || custDataUrl.length() == 0)
			throw new CtRuntimeException("custDataUrl为空");
		String reqUrl = custDataUrl;
		//把额外的参数进行赋值
		String extParamsVal = extraParams;
		if (extParamsVal == null)
			extParamsVal = "";
		else if (extParamsVal.length() > 0) {
			extParamsVal = this.checkSpecValueEx(extParamsVal, null, true);
			String [] extParams = extParamsVal.split("&");
			extParamsVal = "";
			for (String p:extParams){
				if (p.length() == 0) continue;
				int p1 = p.indexOf('=');
				// A piece that starts with "=" has p1 equal to 0, so it is kept unchanged without
				// encoding.
				if (p1 > 0) {
					String pName = p.substring(0, p1);
					String pVal = NetUtil.urlEncode(NetUtil.urlDecode(p.substring(p1+1)));
					extParamsVal += "&"+pName+"="+pVal;
				}else
					extParamsVal += "&"+p;
			}
		}
		reqUrl += extParamsVal;
		reqUrl = checkCtUrlSpecVal(reqUrl);
		// The signature is computed over the finished URL, so it has to be appended last.
		if (needVerifyCode||"1".equals(NetUtil.getUrlParam(reqUrl, "needVerifyCode"))) {
			String verifyCode = NetUtil.jniSignQuery(reqUrl);
			reqUrl+="&verifyCode="+verifyCode;
		}
		return reqUrl;
	}

	@Override
	public String getCurTitle() {
		String title =null;
		if (dataMap != null)
			title = (String) dataMap.get("TITLE");
		// When TITLE is absent or empty, the title falls back to CV_CELLVIEWNAME.
		if (title == null || title.length() == 0)
			title = dataName;
		return title;
	}
	@Override
	public void initLoaderParams(Context ctx, Map<String, String> params) {
		// A missing or non-positive tpId keeps the current one; for example "0" with a current
		// tpId of 1 gives 1. The value -1 occurs only when the current tpId is not positive
		// either, and init then turns it into 1.
		int _dataId = DataUtil.toInt(params.get("tpId"));
		if (_dataId <= 0 && tpId > 0)
			_dataId = tpId;
		if (_dataId == 0) _dataId = -1;
		this.init(ctx, _dataId);
		String url = (String)params.get("dataUrl");
		if (url != null && url.length() > 0)
			custDataUrl = url;
		// This is overwritten on every call, so an absent key resets the loader to the JSON
		// default.
		netResDataType = params.get("netResDataType");
		super.initLoaderParams(ctx, params);
	}
	public static class CtNetOperationUrlParser implements AppUrlParserIntf {
		@Override
		public String getParserName() {
			return "CtNetOperationUrlParser";
		}
		@Override
		public String getDescribe() {
			return "执行URL的网络请求，传要请求的url执行后台加载";
		}
		@Override
		public String getSampleUrl() {
			return "app://net/?showProgress=Loading...&reqId=getcitylist&cacheExpireTime=SHORT"+
			"&url=[[http://xxx/yy?zz=1&tt=2]]" +
					"&URL_=http://xxx/yy?zz=1&tt=2";
		}
		@Override
		public String getUrlProtocol() {
			return "app://net/";
		}
		@Override
		public boolean isMyUrl(String url) {
			return url.trim().startsWith("app://net/");
		}
		@Override
		public boolean gotoUrl(Context theCtx, final String theAppUrl) {
			if (!isMyUrl(theAppUrl)) return false;
			int p1=theAppUrl.indexOf("?URL_=");
			if (p1 == -1)
				p1=theAppUrl.indexOf("&URL_=");
			String dataUrl=null,appUrl=null;
			if (p1 >= 0) {
				dataUrl = theAppUrl.substring(p1+6);
				appUrl = theAppUrl.substring(0, p1);
			}else{
				dataUrl = NetUtil.getUrlParam(theAppUrl,"url");
				appUrl = theAppUrl;
			}
			if (dataUrl == null || dataUrl.length() == 0) {
				// The link still counts as handled, but nothing is loaded and no result is
				// returned.
				return true;
			}
			final CtUrlDataLoader dataLoader = new CtUrlDataLoader();
			dataLoader.custDataUrl = dataUrl;
			dataLoader.initLoaderParamUrl(theCtx, appUrl);
			CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
				@Override
				public void onDataError(String errMsg) {
					AppUrlManager.returnURLResultData(dataLoader.theCtx,null, dataLoader.theAppUrl, null, new CtRuntimeException(errMsg));
				}

				@Override
				public void afterFetchData() {
				}

				@Override
				public void onDataCanceled() {
					AppUrlManager.returnURLResultData(dataLoader.theCtx,null, dataLoader.theAppUrl, null, new CtRuntimeCancelException());
				}

				@Override
				public void onDataLoaded(CtDataLoader loader) {
					AppUrlManager.returnURLResultData(dataLoader.theCtx,null, dataLoader.theAppUrl, null, dataLoader.dataMap);
				}
			};
			dataLoader.setCtDataEvt(evt);
			// The callbacks read theCtx and theAppUrl from the loader to route the result back to
			// the caller.
			dataLoader.theAppUrl = theAppUrl;
			dataLoader.theCtx = theCtx;
			// refreshMode=1 forces a network load. Otherwise a cache hit fires onDataLoaded
			// synchronously, and a miss starts a normal load.
			String rfreshMode = NetUtil.getUrlParam(appUrl,"refreshMode");
			if (rfreshMode != null && "1".equals(rfreshMode))
				dataLoader.loadDataEx(true);
			else {
				boolean fromCache = dataLoader.tryLoadFromCache();
				if (fromCache) evt.onDataLoaded(dataLoader);
				else dataLoader.loadData();
			}
			return true;
		}
	}
}
