/*
 * Lists the products of an order in rows of act_myorder_listview_item, in one of two modes. When a
 * URL event is given, each row is bound through CtActEnvHelper.createCtTagUIEx. Without one, the
 * title, spec, price, quantity and image are filled by hand, the same way OrderCardAdapter fills
 * its single-product row. A reused row gets its ViewHolder back from the view's tag.
 */
package com.lorrazo.sq_order;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_products.R;

import java.util.List;
import java.util.Map;

/**
 * 订单商品列表适配器
 */
public class OrderProductListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each map supplies the keys read in getView; a null list shows no rows.
     */
    private List<Map<String, Object>> orders;
    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;

    public OrderProductListAdapter(Context context, List<Map<String, Object>> orders,
                                   CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent) {
        this.context = context;
        this.orders = orders;
        this.urlExecEvent = urlExecEvent;
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return orders != null ? orders.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder(context, R.layout.act_myorder_listview_item);
            convertView = vh.getRootView();
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> order = orders.get(position);

        // A non-null event selects tag-based binding; the branch below is used only without one.
        if (urlExecEvent != null) {
            CtActEnvHelper.createCtTagUIEx((Activity) context, convertView, order, urlExecEvent);
        }
        else {
            ImageView iv = (ImageView) vh.findView(R.id.plaza_image);
            TextView tvTitle = (TextView) vh.findView(R.id.title);
            TextView tvProperty = (TextView) vh.findView(R.id.property);
            TextView tvPrice = (TextView) vh.findView(R.id.price);
            TextView tvNum = (TextView) vh.findView(R.id.num);
            // This row never shows the tv_zitiAddr view.
            vh.findView(R.id.tv_zitiAddr).setVisibility(View.GONE);
            // Fixed prefixes, e.g. a quantity of 3 shows "x3" and an amount of 8 shows "￥8".
            tvNum.setText("x" + DataUtil.toDisplayString(order.get("购买数量")));
            tvPrice.setText("￥" + DataUtil.toDisplayString(order.get("购买金额")));
            tvTitle.setText(DataUtil.toDisplayString(order.get("名称")));
            tvProperty.setText(DataUtil.toDisplayString(order.get("规格")));
            CtWebImageLoader.loadImageUrlToView(context, iv, order.get("PICURL") + "");
        }

        return convertView;
    }
}
