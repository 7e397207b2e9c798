// Stand-in for the QQ connect SDK (com.tencent.connect), which no registry serves: only the members
// the app calls. QQ sign-in is a sign-in service that is not available here.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    /**
     * Drops the context and token, unlike the SDK.
     */
    public UserInfo(Context context, QQToken token) {
    }

    /** Without a QQ session there is no profile to fetch. */
    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, "not signed in", "QQ sign-in is not available"));
    }
}
