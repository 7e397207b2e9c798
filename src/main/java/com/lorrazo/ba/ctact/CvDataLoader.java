package com.lorrazo.ba.ctact;

import android.content.Context;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CvDataLoader extends CtDataLoader {
    /**
     * One cache table is shared by all view loaders, and its entries are separated by
     * getCvCacheType.
     */
    public static final String CV_CACHE_TABLENAME="ctsys_cv";
    public int cvId = 0;
    /**
     * -1 means no item is chosen; it is still sent as itemId=-1 in the URL.
     */
    public int itemId = -1;
    public String ctAction = null;
    public Map<String, Object> purviewMap = null;
    public String modifySession_Data = null;
    public CvDataLoader() {
        super();
        cacheTableName = CV_CACHE_TABLENAME;
    }

    @Override
    public void init(Context context, int dataId) {
        super.init(context, dataId);
        cvId = dataId;
    }

    /**
     * Only a null action, View or CellClick may be served from cache; any other action goes
     * straight to the network.
     */
    @Override
    public boolean tryLoadFromCache() {
        if (ctAction != null && !ctAction.equals("View") && !ctAction.equals("CellClick"))
            return false;
        return super.tryLoadFromCache();
    }

    public static void removeCacheOfCvId(int theCvId) {
        removeCacheOfDataId(CV_CACHE_TABLENAME, getCvCacheType(theCvId));
    }
    /**
     * cvId 42 gives "cvId=42"; itemId is not part of this cache key.
     */
    public static String getCvCacheType(int theCvId) {
        return "cvId=" + Integer.toString(theCvId);
    }

    /**
     * itemId has to be set before loadData, because getDataUrl reads it.
     */
    public void loadData(int theItemId) {
        itemId = theItemId;
        loadData();
    }
    public void refreshData(int theItemId) {
        itemId = theItemId;
        refreshData();
    }
    @Override
    public JSONObject doGetCtNetJsonData() {
        queryingUrl = checkCtUrlSpecVal(getDataUrl());
        JSONObject jsonObj;
        // Five attempts normally, three in refresh mode.
        int reTryTimes = 5;
        long cacheTimeOut = cacheExpireTm;
        if (refreshMode)
            reTryTimes = 3;
        // A non-view action or a non-empty POST body passes a cache timeout of 0 instead of
        // cacheExpireTm.
        if ((this.ctAction != null && !this.ctAction.equals("View") && !this.ctAction.equals("CellClick"))
                || (this.postParams != null && this.postParams.size() > 0))
            cacheTimeOut = 0;
        jsonObj = NetUtil.requestJsonWithRetry(cacheTableName, getCvCacheType(cvId),
                queryingUrl, this.postParams, UserApp.getInstance(), cacheTimeOut, reTryTimes);
        return jsonObj;
    }
    @Override
    public void parseJsonData(JSONObject jsonObj) throws JSONException {
        // Resets all parsed state, so values from an earlier response do not survive a response
        // that lacks them.
        dataMap.clear();
        paraMap = null;
        purviewMap = null;
        modifySession_Data = null;
        errorMessage = null;
        hashVal = getJSONString(jsonObj, "hash");
        dataName = getJSONString(jsonObj, "CV_CELLVIEWNAME");
        resultCode = getJSONString(jsonObj, "resultCode");
        modifySession_Data = getJSONString(jsonObj, "ModifySession_Data");
        // Metadata keys are removed so they are not copied into dataMap.
        jsonObj.remove("hash");
        jsonObj.remove("CV_CELLVIEWNAME");
        jsonObj.remove("resultCode");
        jsonObj.remove("ModifySession_Data");
        DataUtil.jsonToMap(jsonObj, dataMap);
        if (dataMap.containsKey("CV_PARAMMAP")) {
            paraMap = DataUtil.toObjMap(dataMap.get("CV_PARAMMAP"));
            dataMap.remove("CV_PARAMMAP");
        }
        // A server ID overrides itemId only when it is positive, and paraMap's ID below wins when
        // both are positive: ID 7 in the data and 9 in CV_PARAMMAP leave itemId at 9.
        int tempId = DataUtil.toInt(dataMap.get("ID"));
        if (tempId > 0)
            itemId = tempId;
        if (paraMap != null) {
            int newcvId = DataUtil.toInt(paraMap.get("CELLVIEWID"));
            if (newcvId > 0)
                this.cvId = newcvId;
            String s = DataUtil.objToString(paraMap.get("CELLVIEWNAME"));
            if (s != null && s.length() > 0)
                this.dataName = s;
            tempId = DataUtil.toInt(paraMap.get("ID"));
            if (tempId > 0)
                itemId = tempId;
        }
        addExtraParams(false);
        // WF_PURVIEW is moved out of dataMap into purviewMap, where checkPurviews reads it.
        if (dataMap.containsKey("WF_PURVIEW")) {
            purviewMap = DataUtil.toObjMap(dataMap.get("WF_PURVIEW"));
            dataMap.remove("WF_PURVIEW");
        }
    }

    @Override
    public String getDataUrl() {
        String hurl = new StringBuilder(String.valueOf(UserApp.getMainUrl())).append(
                "&cvId=").append(Integer.toString(cvId)).append(
                "&itemId=").append(Integer.toString(itemId)).toString();
        //\u52a8\u4f5c
        if (ctAction != null && ctAction.length() > 0)
            hurl = hurl + "&ctAction=" + ctAction;
        //\u4fee\u6539\u5217\u8868\u67e5\u8be2\u7684\u5176\u5B83URL\u53C2\u6570
        String extUrlPars = extraParams;
        // Each non-empty pair from extraParams is appended with a leading '&', and a piece without
        // '=' past its first character is appended as it is. With no special values, "a=1&&b"
        // yields "&a=1&b".
        String rs = "";
        if (extUrlPars == null) {
            rs = "";
        } else if (extUrlPars.length() > 0) {
            String[] hurls = checkSpecValueEx(extUrlPars, null, true).split("&");
            for (String tUrl : hurls) {
                if (tUrl.length() != 0) {
                    int pp = tUrl.indexOf('=');
                    if (pp > 0)
                        rs += "&" + tUrl.substring(0, pp) + "="
                                + NetUtil.urlDecode(NetUtil.urlEncode(tUrl.substring(pp + 1)));
                    else
                        rs += "&" + tUrl;
                }
            }
        }
        hurl = hurl + rs;
        hurl = checkCtUrlSpecVal(hurl);
        // Signing comes last, after every parameter and substitution, so verifyCode is computed
        // over the final URL. It is triggered either by the flag or by needVerifyCode=1 already
        // present in the URL, for example from extraParams.
        if (needVerifyCode || "1".equals(NetUtil.getUrlParam(hurl, "needVerifyCode"))) {
            String jvcode = NetUtil.jniSignQuery(hurl);
            hurl += "&verifyCode=" + jvcode;
        }
        return hurl;
    }

    /**
     * The title falls back from TITLE in the data to PARAM_WMCV_TITLE and then to dataName, and
     * empty strings count as missing.
     */
    @Override
    public String getCurTitle() {
        String s = null;
        if (dataMap != null)
            s = (String)dataMap.get("TITLE");
        if ((s == null || s.length() == 0) && paraMap != null)
            s = (String)paraMap.get("PARAM_WMCV_TITLE");
        if (s == null || s.length() == 0)
            s = dataName;
        return s;
    }

    /**
     * For each purview key that maps to a view inside v, a value of 0 or less hides the view
     * (GONE) and a positive value shows it. Keys with no view id, or whose view is not found, are
     * skipped.
     */
    public void checkPurviews(View v, Map<String, Object> objMap) {
        if (v == null || purviewMap == null || purviewMap.size() == 0)
            return;
        int visibleCnt = 0;
        for (String key : purviewMap.keySet()) {
            View txtView = null;
            int vId = getFieldViewId(key);
            if (vId > 0)
                txtView = v.findViewById(vId);
            if (txtView != null) {
                visibleCnt = DataUtil.toInt(purviewMap.get(key));
                if (visibleCnt <= 0)
                    txtView.setVisibility(View.GONE);
                else
                    txtView.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void initLoaderParams(Context context, Map<String, String> initMap) {
        String s = initMap.get("cvId");
        String s1 = initMap.get("itemId");
        int theCvId = DataUtil.toInt(s);
        // A missing or non-positive cvId in initMap keeps the current cvId. If the result is still
        // 0, it is passed to init as -1, so cvId becomes -1.
        if (theCvId <= 0 && cvId > 0)
            theCvId = cvId;
        init(context, theCvId==0 ? -1 : theCvId);
        // itemId is overwritten only when initMap contains it.
        if (s1 != null)
            this.itemId = DataUtil.toInt(s1);
        if (initMap.get("ctAction") != null) {
            String p = (String)initMap.get("ctAction");
            if (p.length() > 0)
                ctAction = p;
        }
        super.initLoaderParams(context, initMap);
    }


    public static class CvDataOperationUrlParser implements AppUrlParserIntf {
        @Override
        public String getParserName() {
            return "CvDataOperationUrlParser";
        }

        @Override
        public String getDescribe() {
            return "执行CT视图的数据请求，传要请求的视图ID和参数条件执行后台加载";
        }

        @Override
        public String getSampleUrl() {
            return "app://cvdata/?showProgress=Loading...&reqId=getcitylist&cacheExpireTime=SHORT" +
                    "&cvId=1234&itemId=5678";
        }

        @Override
        public String getUrlProtocol() {
            return "app://cvdata/";
        }

        @Override
        public boolean isMyUrl(String url) {
            // Leading whitespace in the URL is ignored.
            return url.trim().startsWith(getUrlProtocol());
        }

        @Override
        public boolean gotoUrl(final Context context, String theAppUrl) {
            boolean isProcessed = false;
            if (!isMyUrl(theAppUrl))
                return isProcessed;
            isProcessed = true;
            final CvDataLoader ldr =  new CvDataLoader() ;
            ldr.initLoaderParamUrl(context, theAppUrl);
            ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader loader) {
                    // Success returns the whole dataMap. Errors and cancels go back through the
                    // same call as exception objects.
                    AppUrlManager.returnURLResultData(ldr.theCtx, null, ldr.theAppUrl, null, ldr.dataMap);
                }
                @Override
                public void onDataError(String errMsg) {
                    CtRuntimeException err = new CtRuntimeException(errMsg);
                    AppUrlManager.returnURLResultData(ldr.theCtx, null, ldr.theAppUrl, null, err);
                }
                @Override
                public void onDataCanceled() {
                    CtRuntimeCancelException err = new CtRuntimeCancelException();
                    AppUrlManager.returnURLResultData(ldr.theCtx, null, ldr.theAppUrl, null, err);
                }
                @Override
                public void afterFetchData() {
                }
            });
            ldr.theAppUrl = theAppUrl;
            ldr.theCtx = context;
            // refreshMode=1 calls loadData, and any other value or absence calls loadDataEx(true).
            String sv = NetUtil.getUrlParam(theAppUrl, "refreshMode");
            if (sv != null && "1".equals(sv))
                ldr.loadData();
            else
                ldr.loadDataEx(true);
            return isProcessed;
        }
    }

}
