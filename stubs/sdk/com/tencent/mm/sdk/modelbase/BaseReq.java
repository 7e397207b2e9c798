// Stand-in for the WeChat open SDK (com.tencent.mm.sdk, old package), which no registry serves:
// only the members the app calls. WeChat sign-in is a sign-in service that is not available here.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
