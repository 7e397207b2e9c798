/*
 * Callback contract for a publishing step: it takes an activity and a session id, gets init,
 * data-ready, failure and finish events, and uploads everything using a shared context map.
 */
package com.lorrazo.weixun.wxpub;

import android.app.Activity;

import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.Map;

public interface PublishListener
{

    public void clear();

    public void attach(Activity act);

    public void onDataReady(CtDataLoader cdl);

    public void onInit(Map<String, Object> context);

    public void onFailed(String errorMessage);

    public void setSessionId(String sessionId);

    public void uploadAll(Map<String, Object> context);

    public void onFinish(Map<String, Object> context);
}
