// Stand-in for the QQ connect SDK (com.tencent.connect), which no registry serves: only the members
// the app calls. QQ sign-in is a sign-in service that is not available here.
package com.tencent.connect.auth;

public class QQToken {
    String appId, accessToken, expiresIn, openId;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Ignores expiresIn; the SDK also checks expiry.
     */
    public boolean isSessionValid() {
        return accessToken != null && openId != null;
    }
}
