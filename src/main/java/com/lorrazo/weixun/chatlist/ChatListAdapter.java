/*
 * Renders chat list rows: the base adapter builds or reuses each row view, then, if a message
 * binder is set, the binder fills that view from the row's data map.
 */
package com.lorrazo.weixun.chatlist;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.weixun.msgview.MsgViewBinder;

import java.util.Map;

public class ChatListAdapter extends BaseItemAdapter {
    public MsgViewBinder itemRenderer = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The binder is optional; with none set, rows show only what the base adapter put in them.
        if (itemRenderer!=null) {
            Map<String, Object> map = getItemMap(position);
            itemRenderer.bindView(map, view);
        }
        return view;
    }
}
