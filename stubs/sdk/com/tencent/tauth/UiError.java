// Stand-in for the QQ connect SDK (com.tencent.tauth), which no registry serves: only the members
// the app calls. QQ sign-in is a sign-in service that is not available here.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
