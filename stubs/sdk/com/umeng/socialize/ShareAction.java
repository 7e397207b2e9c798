// Stand-in for the Umeng share SDK (com.umeng.socialize 6.x), which no registry serves: only the
// members the app calls. Sharing to WeChat/QQ is a sign-in service that is not available here.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Collects the share and, since no platform client is signed in, reports it as failed.
 */
public class ShareAction {
    private UMShareListener callback;
    private SHARE_MEDIA platform;

    public ShareAction(Activity activity) {
    }

    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction withTitle(String title) {
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    /**
     * Always fails through the callback; the Umeng SDK sends the share.
     */
    public void share() {
        if (callback != null)
            callback.onError(platform, new IllegalStateException("not signed in to " + platform));
    }
}
