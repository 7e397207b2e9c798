/*
 * Holds paging and loading state alongside a location callback. All three entry points, start,
 * requestLocation and startLocation, go through start, which currently only stores the context and
 * callback via init.
 */
package com.lorrazo.ba.util.helpers;

import android.content.Context;

public class PagedLoader {
    public static Class<?> ownClass = PagedLoader.class;
    public static boolean enabled = true;
    /**
     * Receives a position with country and address, an error message, or completion.
     */
    public interface LocationCallback {
        void onLocation(double longitude, double latitude, String country, String address);
        void onError(String error);
        void onComplete();
    }

    protected Context context;
    public LocationCallback helper;
    public int pageNo = 0;
    public int itemCount = 0;
    public int timeout = 20000;
    public boolean autoFetch = true;
    public boolean loading = false;
    public boolean cancelled = false;
    public int startPage = 1;
    protected boolean useCache = false;

    public void init(Context context, LocationCallback helper, boolean isUseCache) {
        this.context = context;
        this.helper = helper;
        this.useCache = isUseCache;
    }

    // 开始定位，结果通过 cb 返回；由具体的定位类（ownClass）实现
    public void start(Context context, LocationCallback cb, boolean showProgress) {
        init(context, cb, showProgress);
    }

    public void requestLocation(Context context, LocationCallback cb, boolean showProgress) {
        start(context, cb, showProgress);
    }

    /**
     * Delegates to start, so a subclass that overrides start changes all three entry points at
     * once.
     */
    public void startLocation(Context context, LocationCallback cb, boolean showProgress) {
        start(context, cb, showProgress);
    }

    public boolean isLoading() {
        return false;
    }

    public void reset() {

    }
}
