/*
 * Shows product photos in one of two modes chosen by setMode before the list is drawn. Mode 1
 * loads local images from each item's "path", and may draw the last slot as an add icon. Any other
 * mode loads each picture from the server by its "ID" and sizes it to the screen width.
 */
package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class ProductPhotoAdapter extends BaseAdapter {

    private Context context = null;
    private List<Map<String, Object>> items = null;
    /**
     * Screen width minus 24dp of margin, used as the fixed width of server pictures.
     */
    private int photoWidth;
    /**
     * Defaults to 0, so the server-picture branch runs unless setMode(1) is called.
     */
    private int mode = 0;
    private boolean showAddButton = false;

    public ProductPhotoAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        photoWidth = dm.widthPixels - DataUtil.dip2px(context, 24.0F);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder(context, R.layout.act_sq_wisq_eventinfo_listview_item);
            view = holder.getRootView();
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ImageView ivContent;
        String imgUrl;
        if (mode == 1) {
            ivContent = (ImageView) holder.findView(R.id.photo_content);
            // When the flag is on, the last entry's own data is ignored and the add icon drawn, so
            // the list must hold one extra entry for that slot.
            if (showAddButton && position == items.size() - 1) {
                //加载“ + ” 添加按钮
                ivContent.setImageResource(com.lorrazo.sq_common.R.drawable.icon_public_logo3);
            } else {
                // The path is concatenated with "", so a missing key is passed on as the text
                // "null".
                ImageLoaderHelper.getInstance().displayImage(context, items.get(position).get("path") + "", ivContent);
            }
        } else {
            ivContent = (ImageView) holder.findView(R.id.photo_content);
            // Size type 3 and the placeholder are requested in the URL built from the server base
            // and the item's "ID".
            imgUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + items.get(position).get("ID") + "&sizeType=3&loadingImgRes=otherbg";
            ivContent.getLayoutParams().width = photoWidth;
            // Width is fixed and height wraps; adjustViewBounds then lets the height follow the
            // picture's aspect ratio at that width.
            ivContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ivContent.setAdjustViewBounds(true);
            ivContent.setScaleType(ImageView.ScaleType.FIT_XY);

            CtWebImageLoader.loadImageUrlToView(context, ivContent, imgUrl);
        }

        return view;
    }
}
