/*
 * Turns a list of maps into menu rows, one text value per map. A null list counts as empty, with a
 * count of 0, a null item and an id of 0. getView reuses recycled rows through the holder kept in
 * the view's tag. It shows the value under textKey when one is set, otherwise under "NAME".
 */
package com.lorrazo.sq_common.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;
    private String textKey;

    public void setTextKey(String textKey) {
        this.textKey = textKey;
    }

    public MenuAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null == items ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return null == items ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.dlg_menu_item);
            convertView = holder.getRootView();
        } else {
            // A recycled row already carries its holder as its tag, so no new inflation is needed.
            holder = (ViewHolder) convertView.getTag();
        }
        TextView tvTitle = (TextView) holder.findView(R.id.string);
        if(null!=textKey){
            // Concatenating with "" turns a missing key into the text "null". For example, a map
            // without "NAME" shows "null" when no key is set.
            tvTitle.setText("" + items.get(position).get(textKey));
        }else {
            tvTitle.setText("" + items.get(position).get("NAME"));
        }
        return convertView;
    }
}
