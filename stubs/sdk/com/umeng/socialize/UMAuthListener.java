// Stand-in for the Umeng share SDK (com.umeng.socialize 6.x), which no registry serves: only the
// members the app calls. Sign-in through WeChat/QQ is a sign-in service that is not available here.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public interface UMAuthListener {
    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}
