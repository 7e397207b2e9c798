/*
 * Shows cash coupons one per row, each as a label with the amount from the map's addparam_money
 * value. After setShowAdd(true), the last list entry is drawn as an add row instead, so the caller
 * keeps a placeholder entry at the end. Row views are reused through ViewHolder.
 */
package com.lorrazo.sq_events.publish;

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

public class CashCouponAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
	private boolean showAddItem = false;
	
	
	public void setShowAdd(boolean add){
		this.showAddItem = add;
	}
	
	public CashCouponAdapter(Context context, List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
			// A null list gives 0 rows, so getView, which reads items without a null check, is
			// never reached then.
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
		ViewHolder holder = null;
        if (convertView == null){
        	holder = new ViewHolder(context, R.layout.addcoupon_item);
        	convertView = holder.getRootView();
        }else{
        	holder = (ViewHolder) convertView.getTag();
        }
        
            TextView textView = (TextView) holder.findView(R.id.tv_content);
            // The add row is found only by position, so it must be the last entry; the text colour
            // is set in both branches because a recycled view may carry the other colour.
            if (position == items.size()-1 && showAddItem) {
            	textView.setText("添加代金券");
            	textView.setTextColor(context.getResources().getColor(R.color.lr_black));
            } else {
        		String content = "代金券";
        		// For example, addparam_money 50 gives 代金券：50元.
        		content += "："+items.get(position).get("addparam_money");
        		content = DataUtil.toStr(content) + "元";
        		textView.setText(content);
        		textView.setTextColor(context.getResources().getColor(R.color.lr_red));
            }
		return convertView;
	}

}
