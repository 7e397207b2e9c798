/*
 * Lists group-buy price tiers, one row per map, showing the head count and the tier price. When a
 * base price has been set, each row also shows the refund a buyer would get at that tier. setPrice
 * should be called before the list is drawn; a price of 0 means no refund text.
 */
package com.lorrazo.sq_events;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.ViewHolder;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class GroupBuyAdapter extends BaseAdapter {
    private List<Map<String, Object>> items = null;
    private Context context;
    private double price;

    public GroupBuyAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (items.size() == 0) return convertView;
        ViewHolder h;
        if (convertView == null) {
            h = new ViewHolder(context, R.layout.act_sq_eventinfo_groupconpon_item);
            convertView = h.getRootView();
        } else
            h = (ViewHolder) convertView.getTag();
        TextView tv_value = (TextView) h.findView(R.id.tv_value);
        TextView tv_reprice = (TextView) h.findView(R.id.tv_reprice);
        Map<String, Object> map = items.get(position);
        // The number instance uses the default locale and keeps at most two decimals with no
        // forced trailing zeros, so 12.50 shows as "12.5" and 12 as "12".
        NumberFormat format = NumberFormat.getNumberInstance();
        // 设置精确到小数点后2位
        format.setMaximumFractionDigits(2);
        tv_value.setText(DataUtil.toStr(map.get("梯度值")) + "人团购￥" + format.format(DataUtil.toDouble(map.get("梯度价"), 0.0)));
        // Cleared first so a recycled row never keeps a refund line from another tier.
        tv_reprice.setText("");
        if(price != 0){
            double groupPrice = DataUtil.toDouble(map.get("梯度价"), 0.0);
            // When the tier costs more than the base price, tv_reprice stays empty.
            if(price >= groupPrice){
                // The refund is the base price minus the tier price: a base of 50 and a tier of
                // 45.5 give 退回￥4.5, and an equal price gives 退回￥0.
                tv_reprice.setText("退回￥" + format.format((price - groupPrice)));
            }
        }
        return convertView;
    }
}
