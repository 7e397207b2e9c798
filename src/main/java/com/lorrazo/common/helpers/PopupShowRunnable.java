package com.lorrazo.common.helpers;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.AppUrlManager;

 /**
  * Finds the layout by name. Nothing is shown if it does not resolve to a positive id.
  */
 class PopupShowRunnable implements Runnable {
    private final PopupHelper.PopupConfig config;
    private final Activity activity;
    private final View parentView;

    PopupShowRunnable(PopupHelper.PopupConfig config, Activity activity, View parentView) {
        this.config = config;
        this.activity = activity;
        this.parentView = parentView;
    }

    @Override
    public void run() {
        int id = AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + config.layoutName);
        if (id > 0) {
            View popupView = activity.getLayoutInflater().inflate(id, null);
            PopupHelper.showPopupWindow(activity, parentView, popupView, config.delayMillis);
        }
    }
}
