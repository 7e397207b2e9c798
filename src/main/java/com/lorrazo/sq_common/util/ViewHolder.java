/*
 * Inflates a layout once and caches child lookups by view id, so adapter code can keep the holder
 * and avoid repeated findViewById calls.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

public class ViewHolder {
    private SparseArray<View> viewCache;
    private View rootView;
    private int layoutId;
    public ViewHolder(Context context, int layoutId) {
        this.viewCache = new SparseArray<View>();
        this.layoutId = layoutId;
        rootView = LayoutInflater.from(context).inflate(layoutId, null);
        // Setting the holder as the root's tag lets code that has the root view get the holder
        // back with getTag.
        rootView.setTag(this);
    }

    public <T extends View> T findView(int id) {
        View v = viewCache.get(id);
        // A lookup that finds nothing caches null, so that id is searched again on every call; the
        // cast to T is unchecked and fails at the caller if the type is wrong.
        if (v == null) {
            v = rootView.findViewById(id);
            viewCache.put(id, v);
        }
        return (T) v;
    }

    public View getRootView () {
       return this.rootView;
    }
    public int getLayoutId () {
        return this.layoutId;
    }
}
