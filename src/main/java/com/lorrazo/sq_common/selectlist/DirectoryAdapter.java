/*
 * Feeds the folder list of a media picker: each row shows the folder's first item as a cover, the
 * number of items and the name, plus a check mark on the one folder held as selected. The adapter
 * keeps the list object it is handed, so DirectoryPopupWindow changes only the selection through
 * setSelectedDir and then notifyDataSetChanged.
 */
package com.lorrazo.sq_common.selectlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.ArrayList;

public class DirectoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Matched by reference in getView, so it must be the same object as an entry of dirs for a
     * check mark to show.
     */
    private MediaFolder selectedDir;
    private ArrayList<MediaFolder> dirs;
    private int viewType;

    public DirectoryAdapter(Context context, int viewType, ArrayList<MediaFolder> dirs, MediaFolder selectedDir) {
        this.context = context;
        this.viewType = viewType;
        this.dirs = dirs;
        this.selectedDir = selectedDir;
    }

    public void setSelectedDir(MediaFolder dir) {
        this.selectedDir = dir;
    }

    @Override
    public int getCount() {
        return dirs.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            holder = new ViewHolder(context,R.layout.act_select_media_dir_item);
            convertView = holder.getRootView();
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageView iv_dir_cover = (ImageView) holder.findView(R.id.iv_dir_cover);
        TextView tv_dir_name = (TextView) holder.findView(R.id.tv_dir_name);
        TextView tv_dir_count = (TextView) holder.findView(R.id.tv_dir_count);
        ImageView iv_choose = (ImageView) holder.findView(R.id.iv_choose);
        ImageView iv_video_sign = (ImageView) holder.findView(R.id.iv_dir_video_sign);
        // 2 is the value MediaItem.isVideo treats as video; the badge goes on every row or on
        // none, by the adapter's type.
        if(viewType == 2){
            iv_video_sign.setVisibility(View.VISIBLE);
        }else {
            iv_video_sign.setVisibility(View.GONE);
        }
        MediaFolder dir = dirs.get(position);
        try {
            // An empty folder makes get(0) throw; the catch below swallows it, so that row gets no
            // new cover.
            MediaItem mi = dir.media.get(0);
            if(mi.isVideo()) {
                // The placeholder goes in first because the thumbnail arrives later from a worker
                // thread.
                iv_dir_cover.setImageResource(R.drawable.ic_picture_loading);
                // The loader is one shared instance whose first getInstance call fixes its thread
                // count and order, so these arguments count only on that first call.
                VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO).loadThumbnail(mi.getPath(),iv_dir_cover);
            }else {
                ImageLoaderHelper.getInstance().displayImage(context,mi.getPath(),iv_dir_cover);
            }
        }catch (Exception e){

        }

        tv_dir_count.setText(dir.media.size() + "张");
        tv_dir_name.setText(dir.getName());
        iv_choose.setVisibility(selectedDir == dir ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
