// Stand-in for the Umeng share SDK (com.umeng.socialize 6.x), which no registry serves: only the
// members the app calls. Sharing to WeChat/QQ is a sign-in service that is not available here.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null)
            instance = new UMShareAPI();
        return instance;
    }

    /** No platform client ever answers here, so there is no result to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
