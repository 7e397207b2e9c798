/*
 * Contract for a URL handler: isMyUrl says whether a url is its own, and gotoUrl acts on it.
 */
package com.lorrazo.ba.ctact;

import android.content.Context;

/**
 * URL处理器接口，通过 AppUrlManager.registerParser 注册，按注册的逆序尝试
 */
public interface AppUrlParserIntf {
	public String getParserName();
	public String getDescribe();
	public String getSampleUrl();
	public String getUrlProtocol();
	public boolean isMyUrl(String url);
	// 处理了URL时返回true
	public boolean gotoUrl(Context context, String url);
}
