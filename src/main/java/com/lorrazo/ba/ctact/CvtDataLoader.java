package com.lorrazo.ba.ctact;

import android.content.Context;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader for a list view (cvt) by cvtId: "ct/cvt.nx?isWM=1&cvtId=N" answers
 * {"colNameList":[..],"itemList":[[..],..]}; the rows are kept in dataMap "itemList" as maps.
 * Cache entries live in ctsys_cvt and are keyed "cvtId=<n>".
 */
public class CvtDataLoader extends CtDataLoader {
	public static final String CVT_CACHE_TABLENAME = "ctsys_cvt";
	/**
	 * Set by init from dataId; it forms both the request URL and the cache key.
	 */
	public int cvtId = 0;

	public CvtDataLoader() {
		super();
		cacheTableName = CVT_CACHE_TABLENAME;
	}

	@Override
	public void init(Context context, int dataId) {
		super.init(context, dataId);
		cvtId = dataId;
	}

	public static void removeCacheOfCvtId(int theCvtId) {
		removeCacheOfDataId(CVT_CACHE_TABLENAME, getCvtCacheType(theCvtId));
	}

	public static String getCvtCacheType(int theCvtId) {
		return "cvtId=" + Integer.toString(theCvtId);
	}

	@Override
	public JSONObject doGetCtNetJsonData() {
		queryingUrl = checkCtUrlSpecVal(getDataUrl());
		// The cache key holds only cvtId, so a request carrying post parameters passes a cache
		// timeout of 0 instead of cacheExpireTm. Refresh mode passes 3 rather than 5 as the final
		// argument.
		long cacheTimeOut = (postParams != null && postParams.size() > 0) ? 0 : cacheExpireTm;
		return NetUtil.requestJsonWithRetry(cacheTableName, getCvtCacheType(cvtId), queryingUrl, postParams,
				UserApp.getInstance(), cacheTimeOut, refreshMode ? 3 : 5);
	}

	@Override
	public void parseJsonData(JSONObject jsonObj) throws JSONException {
		// A loader may parse more than once, so the previous result and header fields are reset
		// first.
		dataMap.clear();
		paraMap = null;
		errorMessage = null;
		hashVal = getJSONString(jsonObj, "hash");
		dataName = getJSONString(jsonObj, "CV_CELLVIEWNAME");
		resultCode = getJSONString(jsonObj, "resultCode");
		// These keys were read into fields above and are removed so they do not reach dataMap.
		jsonObj.remove("hash");
		jsonObj.remove("CV_CELLVIEWNAME");
		jsonObj.remove("resultCode");
		DataUtil.jsonToMap(jsonObj, dataMap);
		if (dataMap.containsKey("CV_PARAMMAP")) {
			paraMap = DataUtil.toObjMap(dataMap.get("CV_PARAMMAP"));
			dataMap.remove("CV_PARAMMAP");
		}
		// The raw itemList of value arrays is replaced by row maps built with colNameList, which
		// stays in dataMap. With colNameList ["id"] and itemList [[7]] the result is [{id=7}].
		dataMap.put("itemList", DataUtil.getMapList(dataMap, null, "itemList", "colNameList"));
		addExtraParams(false);
	}

	@Override
	public String getDataUrl() {
		String hurl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=" + Integer.toString(cvtId);
		if (extraParams != null && extraParams.length() > 0) {
			// Each value is decoded and then encoded again, so it ends up encoded once whether it
			// arrived raw or already encoded. Keys are kept as they are, items without "=" are
			// appended unchanged, and empty items are dropped.
			for (String p : checkSpecValueEx(extraParams, null, true).split("&")) {
				int pp = p.indexOf('=');
				if (pp > 0)
					hurl += "&" + p.substring(0, pp) + "=" + NetUtil.urlEncode(NetUtil.urlDecode(p.substring(pp + 1)));
				else if (p.length() > 0)
					hurl += "&" + p;
			}
		}
		hurl = checkCtUrlSpecVal(hurl);
		// 签名针对完整的URL，必须最后添加
		if (needVerifyCode || "1".equals(NetUtil.getUrlParam(hurl, "needVerifyCode")))
			hurl += "&verifyCode=" + NetUtil.jniSignQuery(hurl);
		return hurl;
	}

	public List<Map<String, Object>> getCurrentDataList() {
		List<Map<String, Object>> ret = DataUtil.toList(dataMap.get("itemList"));
		// Never returns null; a missing or non-list itemList gives an empty list.
		return ret != null ? ret : new ArrayList<Map<String, Object>>();
	}

	// 各行的值都转为文本
	public List<Map<String, String>> getCurrentDataListSS() {
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		for (Map<String, Object> row : getCurrentDataList())
			ret.add(DataUtil.toStringMap(row));
		return ret;
	}

	@Override
	public void initLoaderParams(Context context, Map<String, String> initMap) {
		// A missing or non-positive cvtId in initMap keeps the current cvtId. When both are 0,
		// init receives -1.
		int theCvtId = DataUtil.toInt(initMap.get("cvtId"));
		if (theCvtId <= 0 && cvtId > 0)
			theCvtId = cvtId;
		init(context, theCvtId == 0 ? -1 : theCvtId);
		super.initLoaderParams(context, initMap);
	}

	public static class CvtDataOperationUrlParser implements AppUrlParserIntf {
		@Override
		public String getParserName() {
			return "CvtDataOperationUrlParser";
		}

		@Override
		public String getDescribe() {
			return "执行CT列表视图的数据请求，传要请求的列表视图ID和参数条件执行后台加载";
		}

		@Override
		public String getSampleUrl() {
			return "app://cvtdata/?showProgress=Loading...&reqId=getcitylist&cacheExpireTm=SHORT&cvtId=1234";
		}

		@Override
		public String getUrlProtocol() {
			return "app://cvtdata/";
		}

		@Override
		public boolean isMyUrl(String url) {
			return url.trim().startsWith(getUrlProtocol());
		}

		// 结果（数据Map或异常）通过 AppUrlManager 返回给Activity；refreshMode=1 时不使用缓存
		@Override
		public boolean gotoUrl(Context context, String theAppUrl) {
			// Returning false lets the caller try another parser for URLs this one does not own.
			if (!isMyUrl(theAppUrl))
				return false;
			final CvtDataLoader ldr = new CvtDataLoader();
			ldr.initLoaderParamUrl(context, theAppUrl);
			// These are kept on the loader so the callbacks below can return the result to the
			// right context and URL.
			ldr.theAppUrl = theAppUrl;
			ldr.theCtx = context;
			ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
				@Override
				public void onDataLoaded(CtDataLoader loader) {
					AppUrlManager.returnURLResultData(ldr.theCtx, null, ldr.theAppUrl, null, ldr.dataMap);
				}
				@Override
				public void onDataError(String errMsg) {
					AppUrlManager.returnURLResultData(ldr.theCtx, null, ldr.theAppUrl, null, new CtRuntimeException(errMsg));
				}
				@Override
				public void onDataCanceled() {
					AppUrlManager.returnURLResultData(ldr.theCtx, null, ldr.theAppUrl, null, new CtRuntimeCancelException());
				}
				@Override
				public void afterFetchData() {
				}
			});
			if ("1".equals(NetUtil.getUrlParam(theAppUrl, "refreshMode")))
				ldr.refreshData();
			else
				ldr.loadData();
			return true;
		}
	}
}
