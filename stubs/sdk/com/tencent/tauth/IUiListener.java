// Stand-in for the QQ connect SDK (com.tencent.tauth), which no registry serves: only the members
// the app calls. QQ sign-in is a sign-in service that is not available here.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
