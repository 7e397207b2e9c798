/*
 * Points the inherited PublishLoader at a fixed server form endpoint for new-and-save requests.
 */
package com.lorrazo.sq_events.publish;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.weixun.wxpub.PublishLoader;

import java.util.Locale;

public class PublishDataLoader extends PublishLoader {
	private static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

	public String cachedUrl = null;
	@Override
	protected CtUrlDataLoader createLoader() {
		// Set just before super.createLoader so every loader it builds uses this URL.
		this.dataUrl = UserApp.getServerBaseUrl()+"ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11316";		
		return super.createLoader();
	}

	
}
