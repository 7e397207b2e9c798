/*
 * Loads one message's view data. initLoaderParams keeps an itemId from the URL parameters only
 * when it converts to more than zero, and getDataUrl rebuilds the msgView URL with the current
 * user id and that itemId on every call, before the base class uses it.
 */
package com.lorrazo.weixun.wxinfo;

import android.content.Context;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

public class WxMsgViewLoader extends CtUrlDataLoader {
	protected int itemId ;
	public WxMsgViewLoader(){
		cacheTableName = "ctsys_wx_info";
	}
	@Override
	public void init(Context context, int custDataUrlId) {
		super.init(context, custDataUrlId);
	}
    
	@Override
	public String getDataUrl() {
        custDataUrl = UserApp.getServerRoot()+"/ctweixun.nx?action=msgView&userId="+UserApp.getInstance().getUserId()+"&itemId="+itemId;
		return super.getDataUrl();
	}

	@Override
	public void initLoaderParams(Context context, Map<String, String> urlParams) {
		int id = DataUtil.toInt(urlParams.get("itemId"));
		if (id > 0)
			itemId = id;
		super.initLoaderParams(context, urlParams);
	}

}
