/*
 * Binds a list of claim records, each a map, to rows showing the claimant's name with the phone
 * number in brackets and the claim time. A single status set through setStatus applies to every
 * row: names turn grey for "1" and red for anything else.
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
 * 优惠券领取记录ListItemAdapter
 */

public class CouponRecordAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items;
	/**
	 * Empty by default, which draws names in red.
	 */
	private String status = ""; // 优惠券状态

	public CouponRecordAdapter(Context ctx, List<Map<String, Object>> items) {
		super();
		this.context = ctx;
		this.items = items;
	}

	/**
	 * 设置优惠券状态
	 * 
	 * @param status
	 *            代金券/团购券状态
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row inflates couponinfo_record_item through a ViewHolder; a recycled row reuses
		// the holder kept in the view's tag.
		if (convertView == null) {
			holder = new ViewHolder(context, R.layout.couponinfo_record_item);
			convertView = holder.getRootView();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TextView tv_name = (TextView) holder.findView(R.id.tv_name);
		TextView tv_time = (TextView) holder.findView(R.id.tv_time);
		Map<String, Object> item = items.get(position);

		// 状态为1时 改变文字颜色
		if ("1".equals(status)) {
			tv_name.setTextColor(context.getResources().getColor(
					R.color.lr_grayD3));
		} else {
			tv_name.setTextColor(context.getResources()
					.getColor(R.color.lr_red));
		}

		// A record with name N and phone P reads "N(P)".
		tv_name.setText(DataUtil.getStrOrEmpty(item.get("领券人名字")) + "(" + DataUtil.getStrOrEmpty(item.get("领券手机号码")) + ")");

		tv_time.setText(DataUtil.getStrOrEmpty(item.get("领券时间")));
		return convertView;
	}

}
