/*
 * Closes the popup on a tap through UserApp.dismissPopup, but only while the activity is not
 * finishing and the popup is still showing, so a popup the delay timer already closed is left
 * alone; exceptions are printed and ignored.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.UserApp;

 class PopupClickListener implements View.OnClickListener {
    private final Activity activity;
    private final PopupWindow popupWindow;

    PopupClickListener(Activity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        try {
            if (!activity.isFinishing() && popupWindow.isShowing()) {
                UserApp.dismissPopup(popupWindow);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
