// Stand-in for the WeChat open SDK (com.tencent.mm.sdk, old package), which no registry serves:
// only the members the app calls. WeChat sign-in is a sign-in service that is not available here.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
