/*
 * Loads a single message's detail, cached in ctsys_wx_info. initLoaderParams records the item id
 * from the parameters. getDataUrl then builds the msgView request from the server URL, the current
 * user id and that id before deferring to the base class.
 */
package com.lorrazo.sq_events;

import android.content.Context;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

public class EventMsgLoader extends CtUrlDataLoader {
    protected int itemId;
    public EventMsgLoader() {
        this.cacheTableName = "ctsys_wx_info";
    }
    public void init(Context context, int resId)
    {
        super.init(context, resId);
    }
    @Override
    public String getDataUrl() {
        custDataUrl = UserApp.getServerUrl() + "/ctweixun.nx?action=msgView&userId=" + UserApp.getInstance().getUserId() + "&itemId=" + itemId;
        return super.getDataUrl();
    }
    @Override
    public void initLoaderParams(Context context, Map<String, String> params) {
        int itemId = DataUtil.toInt(params.get("itemId"));
        // A missing or non-positive id keeps the previous value, which starts at 0.
        if (itemId > 0) this.itemId = itemId;
        super.initLoaderParams(context, params);
    }
}
