/*
 * Lists coupon or product-spec entries as tappable chips, one map per row. The value given to
 * setMode picks how each row reads its map, and setShowAddItem turns the final row into an "add"
 * button instead of a data row. Both setters only change fields, so a change shows only when the
 * list next redraws its rows.
 */
package com.lorrazo.sq_products;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class AddCouponAdapter extends BaseAdapter {

	/**
	 * Holds the caller's list itself, so edits made to it appear on the next redraw.
	 */
	private List<Map<String,Object>> items;
	private Context context;
	/**
	 * When true, the last entry of items is drawn as the add button, and that entry's map contents
	 * are not shown.
	 */
	private boolean showAddItem = false;
	private int mode = 0;//0表示显示 添加优惠券，1 表示显示添加规格
	public AddCouponAdapter(Context context, List<Map<String,Object>>items){
		this.items = null;
		this.context = context;
		this.items = items;
	}
	public void setMode(int value){
		mode = value;
	}
	public void setShowAddItem(boolean value){
		showAddItem = value;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder = null;
		if (convertView == null) {
			// A new row inflates addcoupon_item. Recycled rows keep their holder in the view tag,
			// and the cast below relies on this.
			vHolder = new ViewHolder(context, R.layout.addcoupon_item);
			convertView = vHolder.getRootView();
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		LinearLayout llContent = (LinearLayout)vHolder.findView(R.id.ll_content);
		ImageView ivIcon = (ImageView)vHolder.findView(R.id.iv_icon);
		TextView tvContent = (TextView)vHolder.findView(R.id.tv_content);
		// In mode 1 each row is labelled with the entry's addparam_describe as a style. Any other
		// mode value takes the coupon branch.
		if (mode == 1){
			// Example: with 4 entries and showAddItem true, positions 0 to 2 are data rows and
			// position 3 is the add-spec button with its icon visible.
			if (position == items.size() - 1 && showAddItem) {
				llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
				tvContent.setText("添加规格");
				ivIcon.setVisibility(View.VISIBLE);
				tvContent.setTextColor(context.getResources().getColor(R.color.lr_black));
			} else {
				llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wisq_addcoupo_item_bg));
				ivIcon.setVisibility(View.GONE);
				tvContent.setText("款式：" + items.get(position).get("addparam_describe"));
				tvContent.setTextColor(context.getResources().getColor(R.color.white));
			}
		}else{
			if (position == items.size() - 1 && showAddItem) {
				llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
				tvContent.setText("添加优惠券");
				ivIcon.setVisibility(View.VISIBLE);
				tvContent.setTextColor(context.getResources().getColor(R.color.lr_black));
			} else {
				llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wisq_addcoupo_item_bg));
				ivIcon.setVisibility(View.GONE);
				// The type is read as text and matched against three codes. Codes 0 (reduction
				// over a threshold) and 1 (direct deduction) show the denomination in yuan. Code 2
				// shows a discount in tenths, so denomination 8 gives 折扣券8折.
				String typeId = DataUtil.toStr(items.get(position).get("addparam_typeId"));
				if (typeId.equals("0")){
					tvContent.setText("满减券"+items.get(position).get("addparam_denomination")+"元");
				}else if (typeId.equals("1")){
					tvContent.setText("直抵券"+items.get(position).get("addparam_denomination")+"元");
				}else if (typeId.equals("2")){
					tvContent.setText("折扣券"+items.get(position).get("addparam_denomination")+"折");
				}
				tvContent.setTextColor(context.getResources().getColor(R.color.white));
			}
		}
		
		return convertView;
	}

}
