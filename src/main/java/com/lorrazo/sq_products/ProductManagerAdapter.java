/*
 * Shows products from a list of maps as two-column tiles. Positions 0 and 1 are fixed add-product
 * tiles showing only an image, so the list must reserve those two slots. Later positions show
 * name, price, picture and an on-shelf or off-shelf action. Confirming that action passes the
 * item's "ID" and a status string to the OnItemActionListener, which performs the change.
 */
package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * 我的商品Adapter
 */
public class ProductManagerAdapter extends BaseAdapter {

    private Context context = null;
    private List<Map<String, Object>> items = null;
    private boolean editable = false;
    int itemWidth;

    /**
     * Receives the product "ID" and the status string picked in the shelf dialog.
     */
    interface OnItemActionListener {
        void onItemAction(String productId, String itemValue);
    }

    /**
     * May be null; the dialogs then close without reporting anything.
     */
    OnItemActionListener listener;

    public ProductManagerAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        // Screen width minus a 20dp margin, halved for two columns: a 1080-pixel screen with 60
        // pixels for the margin gives (1080 - 60) / 2 = 510.
        itemWidth = (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - DataUtil.dip2px(context, 20.0F)) / 2;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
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
            holder = new ViewHolder(context, R.layout.act_sq_products_manager_items);
            view = holder.getRootView();
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Map<String, Object> item = items.get(position);
        final ImageView ivImage = (ImageView) holder.findView(R.id.image);
        TextView tvTitle = (TextView) holder.findView(R.id.tv_title);
        TextView tvPrice = (TextView) holder.findView(R.id.tv_price);
        TextView tvStatus = (TextView) holder.findView(R.id.tv_status);
        ImageView ivDel = (ImageView) holder.findView(R.id.iv_del);
        ImageView ivEdit = (ImageView) holder.findView(R.id.iv_edit);
        // Set on every bind because a recycled view keeps the layout params of its previous row.
        ivImage.getLayoutParams().width = itemWidth;
        if (position == 0 || position == 1) {
            ivDel.setVisibility(View.GONE);
            ivEdit.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
            tvPrice.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            // itemWidth / 5 is integer division before scaling: 510 / 5 = 102, times 3.7 is 377.4,
            // plus the 29dp extra; add tiles are taller since their text rows are hidden.
            ivImage.getLayoutParams().height = (int) (itemWidth / 5 * 3.7 + DataUtil.dip2px(context, 29.0F));
            if (position == 0) {
                ivImage.setImageResource(R.drawable.add_product1);
            } else {
                ivImage.setImageResource(R.drawable.add_product2);
            }

        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvPrice.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.VISIBLE);
            tvTitle.setText(DataUtil.getString(item.get("商品名称")));
            tvPrice.setText("￥" + DataUtil.getValueText(item.get("购买金额")));

            String picUrl = DataUtil.getString(item.get("PICURL"));

            // Product tiles use the same ratio without the extra 29dp, because the title, price
            // and status rows are shown beneath.
            ivImage.getLayoutParams().height = (int) (itemWidth / 5 * 3.7);
            if (TextUtils.isEmpty(picUrl)) {
                ivImage.setImageResource(R.drawable.otherbg);
            } else {
                // The size and placeholder options are joined with "&", which assumes picUrl
                // already carries a query string.
                CtWebImageLoader.loadImageUrlToView(context, ivImage, picUrl + "&sizeType=2&loadingImgRes=otherbg");
            }

            ivEdit.setVisibility(View.GONE);
            ivDel.setVisibility(View.GONE);


            // Only the text "1" counts as on shelf; any other value, including empty, offers the
            // on-shelf action instead.
            String isOnShelf = DataUtil.getValueText(item.get("是否上架"));
            if (isOnShelf.equals("1")) {
                tvStatus.setText("下架");
                // A new listener replaces the old one on each bind, so a recycled tile acts on its
                // current item, captured as final above.
                tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserApp.showDialog(UserApp.createAlertBuilder(context).setTitle("提示").setMessage("您确定下架此商品？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (listener != null) {
                                    // Taking an item off the shelf reports "-3".
                                    listener.onItemAction(DataUtil.getString(item.get("ID")), "-3");
                                }
                            }
                        }).setNegativeButton("取消", null).create());
                    }
                });
            } else {
                tvStatus.setText("上架");
                tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserApp.showDialog(UserApp.createAlertBuilder(context).setTitle("提示").setMessage("您确定上架此商品？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (listener != null) {
                                    // Putting an item on the shelf reports "0".
                                    listener.onItemAction(DataUtil.getString(item.get("ID")), "0");
                                }
                            }
                        }).setNegativeButton("取消", null).create());
                    }
                });
            }
        }
        return view;
    }
}
