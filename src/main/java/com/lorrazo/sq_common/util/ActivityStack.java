/*
 * Holds a process-wide stack of activities that callers push and pop, finishing an older one once
 * too many are open.
 */
package com.lorrazo.sq_common.util;

import android.app.Activity;
import android.util.Log;

import java.util.Stack;

public class ActivityStack {

    private static volatile ActivityStack instance;

    private volatile Stack<Activity> activities = new Stack<>();

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void popActivity(Activity activity) {
        if (activity != null) {
            Log.d("popActivity", "popActivity: " + activity.getLocalClassName());
            activities.remove(activity);
        }
    }

    public void pushActivity(Activity activity) {
        activity.getLocalClassName();
        Log.d("pushActivity", "pushActivity: " + activity.getLocalClassName());
        Log.d("pushActivity", "size:" + activities.size());
        // With seven or more held, index 1 (the second oldest) is finished before the add; index 0
        // is spared, and finish leaves that entry in the stack.
        if (activities.size() > 6) {
            Activity activity1 = activities.get(1);
            activity1.finish();
        }
        activities.add(activity);
    }

}
