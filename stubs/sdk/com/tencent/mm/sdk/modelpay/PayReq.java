// Stand-in for the WeChat open SDK (com.tencent.mm.sdk, old package), which no registry serves:
// only the members the app calls. WeChat pay is a billing service that is not available here: the
// client is never installed (WXAPIFactory), so a payment request is never sent and nothing is paid.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
