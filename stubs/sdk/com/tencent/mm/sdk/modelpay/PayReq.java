// Stand-in for the WeChat open SDK (com.tencent.mm.sdk, old package), which no registry serves:
// only the members the app calls. A pay request built here is never paid: no WeChat app answers it.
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
