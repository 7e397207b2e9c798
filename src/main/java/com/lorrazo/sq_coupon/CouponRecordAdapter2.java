/*
 * Shows the buyers of a coupon, one row per purchase, from a caller-supplied list of maps. Each
 * row prints the buyer's name, phone and purchase time. One shared status, set through setStatus,
 * colours every name gray for "1" and red otherwise.
 */
package com.lorrazo.sq_coupon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

/**
 * Description: 优惠券收款列表
 */
public class CouponRecordAdapter2 extends BaseAdapter {
    private Context context;
    /**
     * A null list is treated as empty by getCount.
     */
    private List<Map<String, Object>> items;
    private String status = "";

    public CouponRecordAdapter2(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Applies to all rows at once, not to a single item.
     */
    public void setStatus(String status) {
        this.status = status;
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
        // The row position doubles as its ID, so IDs are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated through ViewHolder. A recycled row gets its holder back from the
        // view's tag.
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.couponinfo_record_item);
            convertView = holder.getRootView();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TextView tvName = (TextView) holder.findView(R.id.tv_name);
        TextView tvTime = (TextView) holder.findView(R.id.tv_time);

        Map m = items.get(position);
        if ("1".equals(status)){
            tvName.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
        } else {
            tvName.setTextColor(context.getResources().getColor(R.color.lr_red));
        }
        // Formatted as name(phone), for example "Li(13800000000)".
        tvName.setText(DataUtil.toDisplayStr(m.get("购券人名字")) + "(" + DataUtil.toDisplayStr(m.get("购券手机号码")) + ")");
        tvTime.setText(DataUtil.toDisplayStr(m.get("购券时间")));
        return convertView;
    }

}
