/*
 * Runs one publish request as a data loader and passes every publish-stage callback on to a list
 * of PublishListener objects. fetchSync starts with an empty parameter map. Each listener fills it
 * in onInit and uploads its files in uploadAll, and then the map is posted through a reused
 * CtUrlDataLoader. doGetCtData returns any failure as the result value. doCtResultProcess then
 * sends that value to cancel, failure or success handling, and on success parses the JSON into
 * dataMap before onFinish, the ctDataEvt callback and onDataReady run in that order. attach must
 * be called before addListener so that listeners receive the activity.
 */
package com.lorrazo.weixun.wxpub;

import android.app.Activity;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishLoader extends CtDataLoader implements PublishListener {
    protected Activity activity;
    /**
     * All listeners share this value: addListener passes the current value to each new listener,
     * and setSessionId pushes every change to all of them.
     */
    private String sessionId = DataUtil.newSessionId();
    private List<PublishListener> listeners = new ArrayList<PublishListener>();
    public CtUrlDataLoader urlLoader;
    public String dataUrl = null;

    public PublishLoader() {
        super();
        cacheExpireTm = 0;
        loadingMessage = "正在发布...";
    }

    @Override
    public void attach(Activity activity) {
        super.init(activity, 1);
        this.activity = activity;
    }

    @Override
    public void onInit(Map<String, Object> postParams) {
        // Listeners run in the order they were added and share one map, so a later listener sees
        // entries put in by an earlier one.
        for (PublishListener listener : listeners) {
            listener.onInit(postParams);
        }
    }

    @Override
    public void uploadAll(Map<String, Object> postParams) {
        for (PublishListener listener : listeners) {
            listener.uploadAll(postParams);
        }
    }

    @Override
    public void onFinish(Map<String, Object> postParams) {
        for (PublishListener listener : listeners) {
            listener.onFinish(postParams);
        }
    }

    @Override
    public void onFailed(String error) {
        for (PublishListener listener : listeners) {
            listener.onFailed(error);
        }
    }

    @Override
    public void onDataReady(final CtDataLoader l) {
        for (PublishListener listener : listeners) {
            listener.onDataReady(l);
        }
    }

    @Override
    public void clear() {
        for (PublishListener listener : listeners) {
            listener.clear();
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        for (PublishListener listener : listeners) {
            listener.setSessionId(this.sessionId);
        }
    }

    /**
     * indexOf finds duplicates, so adding the same listener again does nothing. The listener is
     * attached to the current activity, which is still null if attach has not run yet.
     */
    public void addListener(PublishListener listener) {
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
            listener.attach(activity);
            listener.setSessionId(sessionId);
        }
    }

    @Override
    public Object doGetCtData() {
        Object result = null;
        try {
            result = fetchSync();
        } catch (Throwable e) {
            // Any Throwable, including an Error, becomes the return value instead of propagating,
            // so doCtResultProcess receives failures as ordinary results.
            result = e;
            e.printStackTrace();
        }
        return result;
    }

    public Object fetchSync() throws Throwable {
        Map<String, Object> postParams = new HashMap<String, Object>();
        // onInit fills the map before uploadAll runs, and only then is the map posted, so values
        // set in either stage go into the request.
        onInit(postParams);
        uploadAll(postParams);
        return requestData(postParams);
    }

    protected Object requestData(Map<String, Object> postParams) throws Throwable {
        if (urlLoader == null)
            urlLoader = createLoader();
        // resultObject is read right after refreshData, so this relies on dontUseAsyncTask making
        // refreshData finish in the calling thread.
        urlLoader.dontUseAsyncTask = true;
        urlLoader.custDataUrl = dataUrl;
        urlLoader.postParams = postParams;
        urlLoader.refreshData();
        // A Throwable stored by the inner loader is rethrown, and a null result becomes a
        // CtRuntimeException, so callers get only a non-null, non-Throwable object.
        if (urlLoader.resultObject != null && urlLoader.resultObject instanceof Throwable) {
            throw (Throwable) urlLoader.resultObject;
        }
        if (urlLoader.resultObject == null) {
            throw new CtRuntimeException("[ERROR]");
        }
        return urlLoader.resultObject;
    }


    protected CtUrlDataLoader createLoader() {
        return new CtUrlDataLoader() {
            @Override
            public void parseJsonData(JSONObject jo) throws JSONException {
                // Unlike the outer parseJsonData, this keeps the hash, CV_CELLVIEWNAME and
                // resultCode keys in the inner loader's dataMap, because it never removes them
                // from the object.
                dataMap.clear();
                paraMap = null;
                errorMessage = null;
                hashVal = getJSONString(jo, "hash");
                dataName = getJSONString(jo, "CV_CELLVIEWNAME");
                resultCode = getJSONString(jo, "resultCode");

                DataUtil.jsonToMap(jo, dataMap);
                addExtraParams(false);
            }
        };
    }

    @Override
    public void cancelDataLoading() {
        if (urlLoader != null) urlLoader.cancelDataLoading();
        super.cancelDataLoading();
    }

    @Override
    public void doCtResultProcess(Object aLoadResult) {
        resultObject = aLoadResult;
        // A cancel result or the queryCanceled flag clears every listener and reports a cancel. A
        // toast appears only when no ctDataEvt is set and dontUseAsyncTask is false.
        if (UserApp.isCancelOrInterrupt(aLoadResult) || queryCanceled) {
            clear();
            if (ctDataEvt != null) ctDataEvt.onDataCanceled();
            else if (!dontUseAsyncTask) {
                UserApp.showShortToast(theCtx, "操作被中止");
            }
            return;
        }
        if (aLoadResult instanceof Throwable) {
            //出现出错信息
            errorMessage = ((Exception) aLoadResult).getMessage();
            onFailed(errorMessage);
            if (ctDataEvt != null) ctDataEvt.onDataError(errorMessage);
            else if (!dontUseAsyncTask) {
                UserApp.showShortToast(theCtx, errorMessage);
            }
            return;
        }
        try {
            // The success result is cast to JSONObject. A JSONException is only logged, and
            // onFinish still runs with whatever dataMap then holds.
            parseJsonData((JSONObject)resultObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onFinish(dataMap);
        if (ctDataEvt != null) ctDataEvt.onDataLoaded(this);
        onDataReady(this);
    }

    @Override
    public void parseJsonData(JSONObject jo) throws JSONException {
        //清除现有数据
        dataMap.clear();
        paraMap = null;
        errorMessage = null;
        hashVal = getJSONString(jo, "hash");
        dataName = getJSONString(jo, "CV_CELLVIEWNAME");
        resultCode = getJSONString(jo, "resultCode");

        // These keys are removed after being copied to fields, so dataMap ends up without them or
        // ModifySession_Data. This changes the JSONObject that was passed in.
        jo.remove("hash");
        jo.remove("CV_CELLVIEWNAME");
        jo.remove("resultCode");
        jo.remove("ModifySession_Data");

        DataUtil.jsonToMap(jo, dataMap);
        addExtraParams(false);
    }

}
