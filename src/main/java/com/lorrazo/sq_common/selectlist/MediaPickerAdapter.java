/*
 * Shows thumbnails of picked local media from a caller-owned list of maps, reading each picture
 * from the path entry. With setShowAddButton(true) the last entry is drawn as an add button
 * instead, so the caller must append a placeholder entry for it.
 */
package com.lorrazo.sq_common.selectlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;

import java.util.List;
import java.util.Map;

/**
 * 已选本地媒体缩略图列表的adapter
 */
public class MediaPickerAdapter extends BaseAdapter {

    private List<Map<String, Object>> items = null;

    private boolean showAddButton = false;
    private Context context;

    /**
     * 设置是否显示添加媒体button
     */
    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    public MediaPickerAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;

    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so no old image can
        // carry over.
        View itemView = LayoutInflater.from(context).inflate(R.layout.act_feedback_item,null);

        ImageView imageview=(ImageView)itemView.findViewById(R.id.image);

        if(showAddButton&&position==items.size()-1){
            imageview.setImageResource(R.drawable.add_img);
        }else {
            // String concatenation turns a missing path entry into the text null rather than
            // throwing.
            ImageLoaderHelper.getInstance().displayImage(context,""+items.get(position).get("path"),imageview);
        }

        return  itemView;
    }
}
