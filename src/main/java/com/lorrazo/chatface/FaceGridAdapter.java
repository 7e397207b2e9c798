/*
 * Adapts a list of FaceItem cells to a grid, one ImageView per cell that is full width and 36dp
 * high. convertView is reused when given, the item's icon id picks the image, and the position
 * serves as the item id.
 */
package com.lorrazo.chatface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * One emoji page of the panel; blank cells (icon id 0) show an empty image.
 */
public class FaceGridAdapter extends BaseAdapter {
    private Context context;
    private List<FaceItem> faces;

    public FaceGridAdapter(Context context, List<FaceItem> faces) {
        this.context = context;
        this.faces = faces;
    }

    @Override
    public int getCount() {
        return faces.size();
    }

    @Override
    public Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on convertView only ever coming from this adapter, as an ImageView.
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(context);
            int size = FaceManager.dpToPx(context, 36);
            iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        int iconId = faces.get(position).getIconId();
        // A reused view may still show an earlier icon, so blank cells clear it instead of leaving
        // it.
        if (iconId != 0)
            iv.setImageResource(iconId);
        else
            iv.setImageDrawable(null);
        return iv;
    }
}
