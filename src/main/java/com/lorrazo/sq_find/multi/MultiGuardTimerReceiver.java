/*
 * Handles the repeating alarm that the guard service schedules. Each broadcast asks the shared
 * PagedLoader helper for a location and only logs whether a fix, an error or a cancellation
 * followed. The fix is not uploaded here.
 */
package com.lorrazo.sq_find.multi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.PagedLoader;

public class MultiGuardTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UserApp.logDebug("MultiGuard alarm waked..");
        // Any throwable from creating the helper or requesting the location is printed, so it
        // never escapes onReceive.
        try {
            PagedLoader l = UserApp.getInstance().createHelper();
            l.itemCount=1;
            PagedLoader.LocationCallback locListener = new PagedLoader.LocationCallback() {
                @Override
                public void onLocation(double longitude, double latitude, String addr, String provider) {
                    UserApp.logDebug("MultiGuard alarm loc found.");
                }

                @Override
                public void onError(String error) {
                    UserApp.logDebug("MultiGuard alarm loc error "+error);
                }

                @Override
                public void onComplete() {
                    UserApp.logDebug("MultiGuard alarm loc cancel");
                }
            };
            l.requestLocation(UserApp.getInstance(), locListener, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
