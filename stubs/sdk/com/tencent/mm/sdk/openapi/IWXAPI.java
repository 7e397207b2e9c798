// Stand-in for the WeChat open SDK (com.tencent.mm.sdk, old package), which no registry serves:
// only the members the app calls. WeChat sign-in is a sign-in service that is not available here.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
