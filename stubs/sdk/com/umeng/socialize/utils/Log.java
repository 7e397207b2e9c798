// Stand-in for the Umeng share SDK's log helper (com.umeng.socialize.utils.Log), which no registry
// serves: the forms the app calls, written to android.util.Log.
package com.umeng.socialize.utils;

public class Log {
    public static void i(String msg) {
        android.util.Log.i("umeng", msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
