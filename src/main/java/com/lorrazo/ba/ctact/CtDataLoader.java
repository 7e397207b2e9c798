/*
 * Loads one data set for a screen and reports the outcome to an OnCtDataEvent listener. loadData
 * or refreshData goes through loadDataEx, which either calls doGetCtData on the calling thread or
 * runs it in a CtLoaderTask behind an optional progress dialog. doGetCtData fetches and parses the
 * JSON, pre-downloads images from dataMap and calls afterFetchData. doCtResultProcess then turns
 * the returned object or Throwable into one callback. queryCanceled, queryingUrl and mProgressDlg
 * are shared by the load, cancel and dialog paths. Separately, initLoaderParams turns URL-style
 * options into fields and PARAM_ entries in paraMap, which the layout lookups read.
 */
package com.lorrazo.ba.ctact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtNameUtil;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CtDataLoader {
    /**
     * doCtResultProcess calls at most one of onDataLoaded, onDataError or onDataCanceled per load,
     * and none when no listener is set; afterFetchData runs earlier, inside doGetCtData.
     */
    public static interface OnCtDataEvent {
        public void onDataLoaded(CtDataLoader loader);
        public void onDataError(String errMsg);
        public void onDataCanceled();
        // always be called right after the data fetched (COULD BE RUNNING IN NON-MAIN THREAD), maybe used to process data in non-ui process
        // * 可以在此事件直接修改loader.dataMap和Loader中解析的数据以供后续处理
        public void afterFetchData();
    }
	
    public Context theCtx;
    /**
     * A value of zero or below skips the network: doGetCtData and tryLoadFromCache use an empty
     * JSONObject instead.
     */
    public int dataId = 0;
    public String theAppUrl;
    public String dataName;
    public String dataTitle;
    /**
     * Table name handed to NetUtil.loadJsonWithCache by tryLoadFromCache.
     */
    public String cacheTableName = "ctsys_ct";
    public Map<String,Object> postParams = null;
    public boolean needVerifyCode = false;
 
    /**
     * Parsed data; doGetCtData passes it to the image prefetch, and getCurTitle reads its TITLE
     * entry.
     */
    public Map<String, Object> dataMap = new HashMap<String, Object>();
    /**
     * Filled by addExtraParams with PARAM_-prefixed keys, which getParamValue and the layout
     * lookups read.
     */
    public Map<String, Object> paraMap = new HashMap<String, Object>();
    public String resultCode, hashVal, errorMessage = null;
    public Object resultObject;
    public Map<String, Object> uiValMap = null;
    
    protected boolean refreshMode = false;
    public String loadingTitle=null, loadingMessage=null;
    public boolean progressCancelable = true;
    public ProgressDialog mProgressDlg = null;
    /**
     * Defaults to 300000 (5 * 60 * 1000), the expiry value tryLoadFromCache passes to
     * NetUtil.loadJsonWithCache; initLoaderParams may replace it.
     */
    public long cacheExpireTm = 5 * 60 * 1000;
    public boolean showProgress = true;
    /**
     * When true, loadDataEx runs everything on the caller's thread with no progress dialog, and
     * doCtResultProcess shows no toasts.
     */
    public boolean dontUseAsyncTask = false;
    /**
     * Milliseconds hideProgress waits, through Handler.postDelayed, before dismissing the dialog;
     * zero or less dismisses at once.
     */
    public long delayHideProgress = 0;

    public String extraParams = null; // 额外参数（如直接加到url中的addparam）
    public String actLayoutName = null;  // 直接指定actLayout名称
    public String initCmd = null;   // 页面初始化时的命令
    private CtLoaderTask loaderTask;

    public void init(Context context) {
        // A dataId of 1 makes doGetCtData take the network path rather than the empty-data path.
        init(context, 1);
    }
    public void init(Context context, int dataId) {
        this.theCtx = context;
        this.dataId = dataId;
    }
    /**
     * 尝试先从缓存载入数据（可用于是否载入加载页面的判断）
     * 	注意：此方法不会执行可能使用的initCmd对应的处理
     */
    public boolean tryLoadFromCache() {
    	boolean ret = false;
		try {
			JSONObject jsonData = null;
			// The cache is read only for a positive dataId with no POST parameters; a positive
			// dataId with POST parameters leaves jsonData null, so false is returned.
			if (dataId>0 && (postParams==null || postParams.size()<=0)) {
		    	String url = checkCtUrlSpecVal(getDataUrl());
				// The cache key comes from getCtCacheType, so dataId 12 is looked up as
				// "dataId=12".
				jsonData = NetUtil.loadJsonWithCache(cacheTableName, 
						getCtCacheType(this.dataId), url, null, UserApp.getInstance(), cacheExpireTm, 1);
			} else if (dataId<=0) {
				jsonData = createEmptyJsonData();
			}
			if (jsonData!=null) {
				// A parse failure is swallowed by the catch below, so ret stays false and the
				// caller can fall back to a full load.
				this.parseJsonData(jsonData);
		        ret = true;
			}
		} catch (Throwable exp) {
			// ignore any error
		}
    	return ret;
    }
    /**
     * After special values are substituted, "/x" becomes server root + "/x", "x" without "://"
     * becomes base URL + "x", and full URLs are kept; null or empty input is returned unchanged.
     */
    public String checkCtUrlSpecVal(String url) {
    	if (url!=null && url.length()>0) {
	    	url = CtActEnvHelper.checkSpecValueEx(theCtx, url, this, null, true);
	    	if (url.startsWith("/")) {
	    		url = UserApp.getServerRoot() + url;
	    	} else if (!url.contains("://")) {
	    		url = UserApp.getServerBaseUrl() + url;
	    	}
    	}
    	return url;
    }
	public String checkSpecValue(String theUrl) {
		return this.checkSpecValueEx(theUrl, this.dataMap, false);
	}
	public String checkSpecValueEx(String theUrl, Map<String, Object> dataMap, boolean isBriefMode) {
		return CtActEnvHelper.checkSpecValueEx(this.theCtx, theUrl, this, dataMap, isBriefMode);
	}
    private static JSONObject createEmptyJsonData() {
    	return new JSONObject();
    }
    
    public String getCtCacheType(int dataId) {
    	return "dataId="+Integer.toString(dataId);
    }
    /**
     * Writing null under the cache type clears that cached entry.
     */
    public static void removeCacheOfDataId(String cacheTableName, String cacheType) {
    	UserApp.getInstance().putDataSimple(cacheTableName, cacheType, null);
    }
    public void loadData() {
    	loadDataEx(false);
    }
    public void refreshData() {
    	loadDataEx(true);
    }
	protected void loadDataEx(boolean refreshMode) {
		// Returns without loading while a dialog from an earlier load is still shown, or while
		// queryingUrl marks a query in progress.
		if (mProgressDlg!=null && mProgressDlg.isShowing())
			return;  //避免在进度窗体没有取消掉时触发多次查询
		if (queryingUrl != null)
			return;  // 在查询中禁止再次查询
    	// Each load starts uncanceled; cancelDataLoading sets this flag, and doGetCtData and
    	// doCtResultProcess test it.
    	this.queryCanceled = false;
    	this.queryingUrl = null;
    	this.refreshMode = refreshMode;
    	if (this.dontUseAsyncTask) {
        	Object result;
        	try {
                // Exceptions become the result object, so doCtResultProcess reports them as errors
                // instead of letting them propagate.
                result = doGetCtData();
            } catch (Throwable exp) {
                result = exp;
                exp.printStackTrace();
            }
            doCtResultProcess(result);
            this.queryingUrl = null;
    	} else {
			// The async path must start on the main thread; other threads get an exception and
			// must use dontUseAsyncTask.
			if (Looper.myLooper() != Looper.getMainLooper())
				throw new RuntimeException("CT异步任务只能在主线程中调用，如需要在其它线程使用请设置为非异步模式（dontUseAsyncTask=true，所有事件均在同一线程执行）");  //异步方式只能在主线程中调用
	        if (this.showProgress) {
		        try {
					mProgressDlg = UserApp.createProgressDialog(this.theCtx);
					if (loadingTitle != null && loadingTitle.length()>0)
						mProgressDlg.setTitle(loadingTitle);
					if (loadingMessage != null && loadingMessage.length()>0)
						mProgressDlg.setMessage(loadingMessage);
					// The dialog is not cancelable by itself; the back key reaches keyListener,
					// which cancels the whole load only when progressCancelable is true.
					mProgressDlg.setCancelable(false);
					final CtDataLoader loader = this;
					DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && loader.progressCancelable) {
								loader.cancelDataLoading();
								return true;
							}
							return false;
						}
					};
					mProgressDlg.setOnKeyListener(keyListener);
					// Clearing mProgressDlg on dismiss lets the guard at the top of loadDataEx
					// accept the next load.
					DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							loader.mProgressDlg = null;
						}
					};
					mProgressDlg.setOnDismissListener(dismissListener);
					UserApp.showDialog(mProgressDlg);
				} catch (Throwable exp) {
					exp.printStackTrace();
		            UserApp.showMessage("显示进度框出错："+exp.getMessage());
				}
	        }
			// A new task is created for every load, because an AsyncTask instance can be executed
			// only once.
			loaderTask = new CtLoaderTask();
			loaderTask.execute();
    	}
	}

	protected boolean queryCanceled = false;
	protected String queryingUrl = null;
	/**
	 * Sets the flag, aborts connections for queryingUrl if set, and cancels the task; AsyncTask
	 * then calls onCancelled instead of onPostExecute.
	 */
	public void cancelDataLoading() {
		queryCanceled = true;
		if (queryingUrl != null)
			NetUtil.abortConnectionsByUrl(queryingUrl);
		if (loaderTask != null)
			loaderTask.cancel(true);
		hideProgress();
		queryingUrl = null;
	}
	/**
	 * Does nothing unless a dialog is showing; with delayHideProgress > 0 the dismissal is posted
	 * to the app handler.
	 */
	public void hideProgress() {
        if (mProgressDlg!=null && mProgressDlg.isShowing()) {
        	if (delayHideProgress<=0) {
        		hideProgressEx();
        	} else {
        		final CtDataLoader loader = this;
        		UserApp.getInstance().getAppHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loader.hideProgressEx();
					}
        		}, delayHideProgress);
        	}
        }
	}
	public void hideProgressEx() {
		try {
	        if (mProgressDlg!=null)
	        	UserApp.dismissDialog(mProgressDlg);
		} catch (Throwable exp) {
			exp.printStackTrace();
		}
	}
    /**
     * doInBackground runs doGetCtData on a worker thread and returns either the JSON or the
     * Throwable; onPostExecute handles it on the UI thread.
     */
    class CtLoaderTask extends AsyncTask<String, Integer, Object> {
    	private CtDataLoader loader = CtDataLoader.this;
		@Override
		protected Object doInBackground(String... params) {
			return fetchData();
		}
		private Object fetchData() {
			Object result;
            try {
                result = loader.doGetCtData();
            } catch (Throwable exp) {
                result = exp;
                exp.printStackTrace();
            }
            return result;
		}
		@Override
		protected void onPostExecute(Object result) {
			//在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用
	    	loader.hideProgress();
            loader.doCtResultProcess(result);
			loader.queryingUrl = null;
		}
		@Override
		protected void onCancelled() {
			// 任务被取消时onPostExecute不会执行，在此通知取消事件
			loader.doCtResultProcess(new CtRuntimeCancelException(UserApp.getResString("ba_msg_aborted")));
		}
    }
    /**
     * Steps in order: get JSON (empty for dataId <= 0), stop on cancel, fail on null, parse,
     * prefetch images from dataMap, then call afterFetchData. Every failure is thrown, and both
     * callers catch it into the result object.
     */
    public Object doGetCtData() {
        JSONObject jsonData = null;
        if (this.dataId<=0)
        	jsonData = createEmptyJsonData();
        else
        	jsonData = doGetCtNetJsonData();
        // Checked after the fetch, so a canceled request is reported as canceled rather than as
        // missing data.
        if (this.queryCanceled)
        	throw new CtRuntimeCancelException(UserApp.getResString("ba_msg_aborted"));
        if (jsonData==null)
        	throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_ctdata_no_data_found", "未查询到任何信息"));
        // Parse errors are rethrown as CtRuntimeException whose message includes the original one,
        // and that message reaches onDataError.
        try {
        	this.parseJsonData(jsonData);
        } catch (Throwable exp) {
        	exp.printStackTrace();
        	String errInfo = UserApp.formatResString("ba_ctdata_parse_json_error", "数据解释出错：%s", exp.getMessage());
        	throw new CtRuntimeException(errInfo);
        }
        // 预先下载数据中的图片到缓存
        CtWebImageLoader imgLoader = new CtWebImageLoader();
        imgLoader.downloadImgsToCache(this.dataMap);
        if (this.ctDataEvt!=null)
        	ctDataEvt.afterFetchData();
        return jsonData;
    }
    /**
     * In this class it returns null, so doGetCtData reports the no-data error for any dataId above
     * zero.
     */
    public JSONObject doGetCtNetJsonData() {
		return null;
    }
    /**
     * Cancel wins over everything, even a loaded result, once queryCanceled is set; any other
     * Throwable is an error carrying its message; anything else counts as success. With no
     * listener, cancel and error show a toast only in async mode.
     */
    public void doCtResultProcess(Object result) {
    	this.resultObject = result;
    	if (UserApp.isCancelOrInterrupt(result) || this.queryCanceled) {
    		if (this.ctDataEvt!=null)
    			ctDataEvt.onDataCanceled();
    		else if (!this.dontUseAsyncTask)
    			UserApp.showShortToast(theCtx, UserApp.getResString("ba_msg_aborted"));
    	} else if (result instanceof java.lang.Throwable) {
    		this.errorMessage = ((Exception)result).getMessage();
    		if (this.ctDataEvt!=null)
    			ctDataEvt.onDataError(errorMessage);
    		else if (!this.dontUseAsyncTask)
    			UserApp.showShortToast(theCtx, errorMessage);
    	} else {
    		if (this.ctDataEvt!=null)
    			ctDataEvt.onDataLoaded(this);
    	}
    }
	protected OnCtDataEvent ctDataEvt;
    
    public void parseJsonData(JSONObject jsonData) throws JSONException {
    }
    
   	/**
   	 * A missing key gives "", an explicit JSON null gives null, and any other value gives its
   	 * string; for {"a":null}, "a" yields null and "b" yields "".
   	 */
   	public static String getJSONString(JSONObject jsonData, String key) throws JSONException {
        String val = null;
        if (jsonData.has(key)) {
        	if (jsonData.isNull(key))
        		return val;
        	val = jsonData.getString(key);
        }
        if (val==null)
        	val="";
        return val;
	}	
   	/**
   	 * A missing key or a value that cannot be read as an int gives 0; the exception is only
   	 * logged.
   	 */
   	public static int getJSONInt(JSONObject jsonData, String key) {
        int ret = 0;
        if (jsonData.has(key)) {
        	try {
        		ret = jsonData.getInt(key);
    		} catch (JSONException exp) {
    			exp.printStackTrace();
    		}
        }
        return ret;
   	}
   	public void addExtraParams(boolean replace) {
		// 处理额外参数
		if (this.extraParams!=null && this.extraParams.length()>0) {
			if (paraMap == null)
				paraMap = new HashMap<String, Object>();
			String url = "act://tmp/?" + this.extraParams;
			url = checkSpecValueEx(url, null, true);
			String addParam = null;
			// The loop reads addparam values until none is left; "addparam=ID:5" stores PARAM_ID =
			// "5", and values with no colon or a leading colon are dropped.
			while ((addParam = NetUtil.getUrlParam(url, "addparam")) != null) {
				int p = addParam.indexOf(':');
				if (p > 0) {
					String k = "PARAM_" + addParam.substring(0, p);
					String v = addParam.substring(p + 1);
					if (replace || !paraMap.containsKey(k))
						paraMap.put(k, v);
				}
				url = NetUtil.removeUrlParam(url, "addparam");
			}
			Map<String, Object> params = NetUtil.parseUrlParams(url);
			// Keys starting with "addparam_" in any case map to PARAM_ plus the rest of the key in
			// its original case, so "addparam_ID=5" stores PARAM_ID.
			for (String k : params.keySet()) {
				if (!k.toLowerCase().startsWith("addparam_"))
					continue;
				String pk = "PARAM_" + k.substring("addparam_".length());
				if (replace || !paraMap.containsKey(pk))
					paraMap.put(pk, params.get(k));
			}
		}
   	}
   	public String getDataUrl() {
   		return null;
   	}
   	public Map<String, Object> getCurrentDataMap() {
   		return dataMap;
   	}
    public void setCurrentDataMap(Map<String, Object> dataMap) {
   		this.dataMap = dataMap;
   	}
	public OnCtDataEvent getCtDataEvt() {
		return ctDataEvt;
	}
	public void setCtDataEvt(OnCtDataEvent ctDataEvt) {
		this.ctDataEvt = ctDataEvt;
	}
	public String getParamValue(String paramKey) {
		return paraMap==null?null:DataUtil.objToStr(paraMap.get(paramKey));
	}
	public String getActLayoutUrl() {
		String layoutUrl = this.actLayoutName;
		if (layoutUrl==null || layoutUrl.length()==0) {
			layoutUrl = getParamValue("PARAM_WMCV_ACTLAYOUT");
		}
		if (layoutUrl==null || layoutUrl.length()==0) {
			String enName = getParamValue("PARAM_WMCV_ENNAME");
			if (enName==null || enName.length()==0)
				enName = CtNameUtil.getEnName(this.dataName);
			if (enName!=null && enName.length()>0) {
				layoutUrl="cv_act_"+enName.toLowerCase();
			}
		}
		if (layoutUrl!=null && layoutUrl.length()>0)
			layoutUrl = "res://layout/"+layoutUrl;
		return layoutUrl;
	}
	/**
	 * Returns 0 when getActLayoutUrl finds no layout.
	 */
	public int getActLayoutId() {
		int ret = 0;
		String layoutUrl = getActLayoutUrl();
		if (layoutUrl!=null && layoutUrl.length()>0) {
			ret = AppUrlManager.getAndroidResourceIdOfURL(layoutUrl);
		}
		return ret;
	}
	public int getDsItemsLayoutId(String dsName) {
		int ret = 0;
		if (dsName.startsWith("DataBand_"))
			dsName = dsName.substring("DataBand_".length());
		String layoutUrl = getParamValue("PARAM_WMCV_ITEMLAYOUT_"+dsName);
		if (layoutUrl==null || layoutUrl.length()==0) {
			String enName = getParamValue("PARAM_WMCV_ENNAME_"+dsName);
			if (enName==null || enName.length()==0)
				enName = CtNameUtil.getEnName(dsName);
			if (this.actLayoutName!=null && this.actLayoutName.length()>0) {
				// When enName cannot be derived no item layout is used, as in the other branch.
				if (enName!=null && enName.length()>0)
					layoutUrl="res://layout/"+this.actLayoutName.toLowerCase()+"_item_"+enName.toLowerCase();
			} else {
				String dataName = getParamValue("PARAM_WMCV_ENNAME");
				if (dataName==null || dataName.length()==0)
					dataName = CtNameUtil.getEnName(this.dataName);
				if (dataName==null)
					dataName = "";
				if (enName!=null && enName.length()>0) {
					layoutUrl="res://layout/cv_act_"+dataName+"_item_"+enName.toLowerCase();
				}
			}
		}
		if (layoutUrl!=null && layoutUrl.length()>0) {
			ret = AppUrlManager.getAndroidResourceIdOfURL(layoutUrl);
		}
		return ret;
	}
	public int getFieldViewId(String fieldName) {
		return CtActEnvHelper.getCtFieldViewId(fieldName);
	}
	/**
	 * TITLE from dataMap, read as a String, wins; empty or missing falls back to dataTitle.
	 */
	public String getCurTitle() {
		String curTitle = null;
		if (dataMap!=null)
			curTitle = (String) dataMap.get("TITLE");
		if (curTitle==null || curTitle.length()==0)
			curTitle = dataTitle;
		return curTitle;
	}
	public void initLoaderParamUrl(Context ctx, String paramUrl) {
        if (paramUrl==null)paramUrl="";
        if (!paramUrl.contains("?"))
        	paramUrl="nop://test/?"+paramUrl;
		Map<String, Object> params = NetUtil.parseUrlParams(paramUrl);
        Map<String, String> objparams = DataUtil.toStringMap(params);
        initLoaderParams(ctx, objparams);
	}
	public void initLoaderParams(Context ctx, Map<String, String> params) {
		// An already set context is kept.
		if (theCtx==null)
			theCtx = ctx;
        if ("1".equals(params.get("needVerifyCode"))) needVerifyCode=true;
        if (params.get("cacheExpireTm")!=null) {
            String tm = params.get("cacheExpireTm");
            if (tm.length()>0)
            	cacheExpireTm = UserApp.parseTimeUnit(tm);
        }
        // loadingMessage takes priority: "NONE" turns progress off, and any other non-empty value
        // becomes the message and turns it on. Without it, showProgress YES/1/true or NO/0/false
        // sets the flag, and any other non-empty value falls through and is used as the message.
        String showProg = params.get("loadingMessage");
        if (showProg==null) {
            showProg=params.get("showProgress");
            if ("YES".equals(showProg) || "1".equals(showProg) || "true".equals(showProg)) {
            	showProgress = true;
            	showProg = null;
            } else if ("NO".equals(showProg) || "0".equals(showProg) || "false".equals(showProg)){
            	showProgress = false;
            	showProg = null;
            }
        }
        if (showProg!=null && showProg.length()>0) {
            if (showProg.equals("NONE")) {
            	showProgress = false;
            } else {
            	loadingMessage = showProg;
            	showProgress = true;
            }
        }
        if (params.get("dontUseAsyncTask")!=null) {
            if ("1".equals(params.get("dontUseAsyncTask")))
            	dontUseAsyncTask=true;
            else
            	dontUseAsyncTask=false;
        }
        if (this.extraParams==null) this.extraParams="";
        if (params.get("extraParams")!=null) {
            String extParam = params.get("extraParams");
            if (extParam.length()>0)
            	this.extraParams=extParam;
        }
        if (params.get("addparam")!=null) {
            String extParam = params.get("addparam");
            if (extParam.length()>0)
            	this.extraParams+="&addparam="+extParam;
        }
        // The temporary "?" lets setUrlParam treat the string as a query; dropping the first
        // character afterwards removes it again. For extraParams "a=1" and addparam "ID:5" the
        // string becomes "a=1&addparam=ID:5" before the addparam_ keys are added.
        this.extraParams = "?"+this.extraParams;
        for (String p : params.keySet()) {
        	if (!p.toLowerCase().startsWith("addparam_"))
        		continue;
        	this.extraParams = NetUtil.setUrlParam(this.extraParams, p, params.get(p));
        }
        if (this.extraParams.length()>0)
        	this.extraParams = this.extraParams.substring(1);
        // replace is true, so values from these parameters overwrite entries already in paraMap.
        addExtraParams(true);  // replace从url获取的参数

        if (params.get("initcmd")!=null) {
            String initCmd = params.get("initcmd");
            if (initCmd.length()>0)
            	this.initCmd=initCmd;
        }
        if (params.get("layout")!=null) {
            String layout = params.get("layout");
            if (layout.length()>0)
            	this.actLayoutName=layout;
        }
	}

}
