/*
 * Extends the base adapter so that each row view, once the base class has built it, is also filled
 * from that row's item map by an optional MsgViewPlugin; with no binder set, rows stay as built.
 */
package com.lorrazo.sq_common.activity;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

public class ItemMapAdapter extends BaseItemAdapter {
    public MsgViewPlugin rowBinder = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if(rowBinder != null){
            Map<String, Object> itemMap = this.getItemMap(position);
            rowBinder.fillView(itemMap, v);
        }
        return v;
    }

}
