// Stand-in for the Umeng share SDK (com.umeng.socialize 6.x), which no registry serves: only the
// members the app calls. Sharing to WeChat/QQ is a sign-in service that is not available here.
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

/** Keeps the app keys per platform, as the SDK does before a share. */
public class PlatformConfig {
    static final Map<String, String[]> configs = new HashMap<String, String[]>();

    public static void setWeixin(String appId, String appSecret) {
        configs.put("WEIXIN", new String[]{appId, appSecret});
    }

    public static void setQQZone(String appId, String appKey) {
        configs.put("QQ", new String[]{appId, appKey});
    }
}
