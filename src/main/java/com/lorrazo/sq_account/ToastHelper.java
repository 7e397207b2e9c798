/*
 * Logs a message under the "sdkDemo" tag and shows it as a short toast. The static toast is
 * shared, so showing a new message first cancels the one still on screen.
 */
package com.lorrazo.sq_account;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.widget.Toast;

/**
 * 输出日志并显示提示。
 */
public class ToastHelper {
    private static Toast toast;
    private static Dialog progressDialog;
    private static String HEX_CHARS = "0123456789ABCDEF";

    /**
     * Dismisses the held progress dialog and clears the reference, so a second call does nothing.
     */
    public static final void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Level "w" logs as a warning and "e" as an error; any other value, null included, logs at
     * debug level.
     */
    public static final void logAndToast(final Activity activity, final String msg,
                                         String level) {
        if ("w".equals(level)) {
            Log.w("sdkDemo", msg);
        } else if ("e".equals(level)) {
            Log.e("sdkDemo", msg);
        } else {
            Log.d("sdkDemo", msg);
        }
        // Toasts must be created and shown on the UI thread, so the toast work is posted there
        // while logging runs on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public static final void showToast(Activity activity, String msg) {
        logAndToast(activity, msg, null);
    }
}
