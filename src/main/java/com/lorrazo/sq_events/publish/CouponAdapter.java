/*
 * Shows coupon rows from maps in the shared list, or style rows when displayMode is 1, with an
 * optional trailing add row enabled by setShowAdd. Every branch of getView sets the background,
 * icon visibility and text colour, because a recycled view may last have shown the other kind of
 * row. Rows reuse the addcoupon_item layout through ViewHolder, the same layout CashCouponAdapter
 * uses.
 */
package com.lorrazo.sq_events.publish;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

public class CouponAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
	private boolean showAddItem = false;
	/**
	 * 1 selects style rows; any other value selects coupon rows.
	 */
	private int displayMode = 0;
	
	
	public void setShowAdd(boolean add){
		this.showAddItem = add;
	}
	
	public CouponAdapter(Context context, List<Map<String, Object>> items) {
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
        
            LinearLayout content = (LinearLayout) holder.findView(R.id.ll_content);
            ImageView icon = (ImageView) holder.findView(R.id.iv_icon);
            TextView tv_content = (TextView) holder.findView(R.id.tv_content);
            if (displayMode == 1){
            	// The add row is the last position while showAddItem is true; it gets the hollow
            	// gray background and a visible icon.
            	if (position == items.size() - 1 && showAddItem) {
            		content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
            		tv_content.setText("添加规格");
            		icon.setVisibility(View.VISIBLE);
            		tv_content.setTextColor(context.getResources().getColor(R.color.lr_black));
            	} else {
            		content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wisq_addcoupo_item_bg));
            		icon.setVisibility(View.GONE);
            		// Style rows show the entry's addparam_describe text.
            		tv_content.setText("款式："  + items.get(position).get("addparam_describe"));
            		tv_content.setTextColor(context.getResources().getColor(R.color.white));
            	}
            }else {
            	if (position == items.size() - 1 && showAddItem) {
            		content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
            		tv_content.setText("添加优惠券");
            		icon.setVisibility(View.VISIBLE);
            		tv_content.setTextColor(context.getResources().getColor(R.color.lr_black));
            	} else {
            		content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wisq_addcoupo_item_bg));
            		icon.setVisibility(View.GONE);
            		// typeId picks the label and unit: "0" and "1" show an amount in 元, and "2"
            		// shows a discount in 折; for example, typeId "2" with denomination 8 shows
            		// 折扣券8折.
            		String typeId = DataUtil.toStr(items.get(position).get("addparam_typeId"));
            		if (typeId.equals("0")) {
            			tv_content.setText("满减券" + items.get(position).get("addparam_denomination") + "元");
            		}else if (typeId.equals("1")) {
            			tv_content.setText("直抵券" + items.get(position).get("addparam_denomination") + "元");
            		}else if (typeId.equals("2")) {
            			tv_content.setText("折扣券" + items.get(position).get("addparam_denomination") + "折");
            		}
            		tv_content.setTextColor(context.getResources().getColor(R.color.white));
            	}
            }
		return convertView;
	}

}
