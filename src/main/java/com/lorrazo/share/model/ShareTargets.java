/*
 * Holds the fixed platform instances offered for sharing. Their names serve as equality keys in
 * ShareContent, and their labels are the texts shown under each icon in the share grid. The first
 * four make up the default list of every ShareContent.
 */
package com.lorrazo.share.model;

import com.lorrazo.app_share.R;

public class ShareTargets {

    public static String IMAGE_ACTIVITY = "SCREENSHOT",
            APP_ICON_KEY = "APP_ICON";

    public final static SharePlatform WEIXIN = new SharePlatform("WeChat", "微信", R.drawable.umeng_socialize_wechat);
    public final static SharePlatform WEIXIN_CIRCLE = new SharePlatform("WeChatCircle", "朋友圈", R.drawable.umeng_socialize_wxcircle);
    public final static SharePlatform QQ = new SharePlatform("QQ", "QQ", R.drawable.umeng_socialize_qq);
    public final static SharePlatform QZONE = new SharePlatform("QZone", "QQ空间", R.drawable.umeng_socialize_qzone);
    /**
     * SYSTEM is not part of ShareContent's default list and must be added explicitly.
     */
    public final static SharePlatform SYSTEM = new SharePlatform("Other", "其他方式", R.drawable.umeng_socialize_gmail);

}
