/*
 * A list adapter that lets the base adapter build or reuse each row, then passes that row's item
 * map to the binder, if one is set.
 */
package com.lorrazo.sq_find.service;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.list.BaseItemAdapter;

import java.util.Map;

public class PlazaListAdapter extends BaseItemAdapter {
    /**
     * While this is null, rows are returned exactly as the base adapter built them.
     */
    public PlazaItemBinder binder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tv = super.getView(position, convertView, parent);
        if (binder != null) {
            Map<String, Object> item = getItemMap(position);
            binder.fillView(item, tv);
        }
        return tv;
    }

}
