/*
 * Shows group-buy price tiers, one row per map, each with a head count and a price. It also adds a
 * refund line that compares that tier price with the amount already paid. The owner supplies that
 * amount through setPaidAmount, and each row reads it when it binds.
 */
package com.lorrazo.sq_products;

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

	private List<Map<String,Object>> items;
	private Context context;
	/**
	 * Amount already paid, in yuan. It stays 0 until setPaidAmount is called.
	 */
	private double paidAmount;
	public GroupBuyAdapter(Context context, List<Map<String,Object>> items){
		this.items = null;
		this.context = context;
		this.items = items;
	}
	public void setPaidAmount(double amount){
		this.paidAmount = amount;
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
		if (items.size()!=0){
			ViewHolder vHolder = null;
			if (convertView == null) {
				vHolder = new ViewHolder(context, R.layout.act_sq_eventinfo_groupconpon_item);
				convertView = vHolder.getRootView();
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}
			
			TextView tvValue = (TextView)vHolder.findView(R.id.tv_value);
			TextView tvReturn = (TextView)vHolder.findView(R.id.tv_reprice);
			Map<String,Object> data = items.get(position);
			// Prices use the device locale with at most two decimals, so 25.5 prints as 25.5 and
			// 25.456 as 25.46.
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(2);
			// Example: 梯度值 10 and 梯度价 25.5 give 10人团购￥25.5. A missing price reads as 0.
			tvValue.setText(DataUtil.toText(data.get("梯度值"))+"人团购￥"+nf.format(DataUtil.toDouble(data.get("梯度价"), 0.0)));
			// Zero means nothing has been paid. A tier priced above the amount paid shows an
			// empty refund text. Example: paid 30,
			// tier 25, shows 退回￥5.
			if (paidAmount != 0){
				double price = DataUtil.toDouble(data.get("梯度价"), 0.0);
				if (paidAmount >= price){
					tvReturn.setText("退回￥"+nf.format(paidAmount - price));
				} else {
					tvReturn.setText("");
				}
			}
		}
		return convertView;
	}

}
