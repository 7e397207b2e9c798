/*
 * Timer counterpart of PopupClickListener, posted by PopupHelper.showPopupWindow with the
 * configured delay; it dismisses the popup unless the activity is finishing or a tap has already
 * closed it.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.UserApp;

 class PopupDelayRunnable implements Runnable {
    private final Activity activity;
    private final PopupWindow popupWindow;

    PopupDelayRunnable(Activity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public void run() {
        try {
            if (!activity.isFinishing() && popupWindow.isShowing()) {
                UserApp.dismissPopup(popupWindow);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
