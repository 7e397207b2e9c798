/*
 * Loads one message's praise list. initLoaderParams keeps an itemId from the URL parameters only
 * when it converts to more than zero, and getDataUrl rebuilds the praiseList URL with the current
 * user id and that itemId on every call, before the base class uses it.
 */
package com.lorrazo.weixun.wxinfo;

import android.content.Context;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

public class WxPraiseListLoader  extends CtUrlDataLoader {
	protected int itemId ;
	public WxPraiseListLoader(){
		cacheTableName = "ctsys_wx_info";
	}
	@Override
	public void init(Context context, int custDataUrlId) {
		super.init(context, custDataUrlId);
	}
    
	@Override
	public String getDataUrl() {
        custDataUrl = UserApp.getServerRoot()+"/ctweixun.nx?action=praiseList&userId="+UserApp.getInstance().getUserId()+"&itemId="+itemId;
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
