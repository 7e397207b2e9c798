/*
 * Shows server-hosted pictures in a four-column grid of square cells, one per map in items, each
 * loaded by the picture's ID through CtWebImageLoader. Cell size is worked out once in the
 * constructor from the screen width.
 */
package com.lorrazo.sq_common.selectlist;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String,Object>> items = null;
    private int itemWidth;

    public ImageGridAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int allwidth = dm.widthPixels - DataUtil.dipToPx(context, 50.0F);
        // Width less 50dp of outer space, split four ways, less 10dp per cell: with a 1080-pixel
        // screen and dipToPx giving 150 and 30, that is (1080-150)/4 = 232, then 202 pixels.
        itemWidth = allwidth / 4 - DataUtil.dipToPx(context, 10.0F);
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
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder(context, R.layout.act_feedback_item);
            convertView = viewHolder.getRootView();
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        ImageView imageview=(ImageView)viewHolder.findView(R.id.image);

        imageview.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
                itemWidth));
        // Each map must hold an ID entry; it goes into the picture URL as text, so a missing one
        // becomes null in the URL.
        Map<String, Object> data = items.get(position);

        String path =  UserApp.getServerBaseUrl()
                + "ctweixun.nx?action=getPic&picId="+data.get("ID")+"&sizeType=1&loadingImgRes=otherbg";

        CtWebImageLoader.loadImageUrlToView(context,imageview,path);
        return convertView;
    }


}
