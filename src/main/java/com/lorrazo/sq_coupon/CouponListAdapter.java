/*
 * Fills each coupon row that the base adapter inflates. It finds the row's subviews by their ct
 * names and writes face value, use condition, shop name and validity range from the item map. It
 * colours the row by STATUS and wires the "查看详情" button to open the coupon detail screen. Both
 * status branches set visibility, text, background and colours, so a recycled row never keeps the
 * look of an earlier item.
 */
package com.lorrazo.sq_coupon;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.sq_events.R;

import java.util.Map;

/**
 * 优惠券列表adapter
 */

public class CouponListAdapter extends BaseItemAdapter {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		final TextView tv_denomination = (TextView) CtActEnvHelper
				.findSubviewOfCtName(v, "tv_denomination");
		TextView tv_useconditions = (TextView) CtActEnvHelper
				.findSubviewOfCtName(v, "tv_useconditions");
		TextView tv_shopName = (TextView) CtActEnvHelper.findSubviewOfCtName(v,
				"tv_shopName");
		TextView tv_validityDay = (TextView) CtActEnvHelper
				.findSubviewOfCtName(v, "tv_validityDay");
		TextView tvReceive = (TextView) CtActEnvHelper.findSubviewOfCtName(v,
				"tv_receive");

		LinearLayout lay_qrcode = (LinearLayout) CtActEnvHelper
				.findSubviewOfCtName(v, "lay_qrcode");
		LinearLayout ll_couponInfo = (LinearLayout) CtActEnvHelper
				.findSubviewOfCtName(v, "ll_couponInfo");

		final ImageView iv_qrcode = (ImageView) CtActEnvHelper.findSubviewOfCtName(v,
				"iv_qrcode");
		// item is final so that the click listener below can read it.
		final Map item = getItemMap(position);

		String couponType = DataUtil.getStr(item.get("优惠券类型"));
		// Type "2" is a discount coupon, so a face value of 8 reads "8折"; any other type shows
		// money, so a face value of 50 reads "￥50".
		if (couponType.equals("2")) {// 打折券
			tv_denomination.setText(DataUtil.getStrOrEmpty(item.get("券面值") + "折"));
		} else {
			tv_denomination.setText("￥" +
					DataUtil.getStrOrEmpty(item.get("券面值")));
		}
		String useConditions = DataUtil.getStrOrEmpty(item
				.get("使用条件"));
		// Only type "1" skips the threshold; for other types a condition of 100 gives "满100消费可使用".
		if (couponType.equals("1")) {// 1为直抵券

			tv_useconditions.setText("直抵券");
		} else {// 其他类型显示使用条件
			tv_useconditions.setText(new StringBuffer("满")
					.append(useConditions).append("消费可使用"));
		}

		String shopName = DataUtil.getStr(item
				.get("商家名称"));// 所属店铺名
		tv_shopName.setText(shopName);
		String startDate = DataUtil.getStrOrEmpty(item.get("开始日期"));
		String endDate = DataUtil.getStrOrEmpty(item.get("结束日期"));

		// The dates are shown as the server sends them, joined by " ~ ".
		tv_validityDay.setText(startDate + " ~ " + endDate);

		final String status = DataUtil.getStr(item.get("STATUS"));
		// Status "0" sets the layout's colours again, as a recycled row may come from another
		// status. Any other status gets the grey background and a grey #c0c0c0 text colour. Both
		// branches hide the QR code and show "查看详情".
		if ("0".equals(status)) {
			tvReceive.setVisibility(View.VISIBLE);
			lay_qrcode.setVisibility(View.GONE);
			tvReceive.setText("查看详情");
			tvReceive.setBackgroundResource(R.drawable.btn_bg_hollow_red);
			tv_denomination.setTextColor(v.getResources().getColor(R.color.lr_red));
			int color = v.getResources().getColor(R.color.lr_black);
			tv_shopName.setTextColor(color);
			tv_validityDay.setTextColor(color);
			tv_useconditions.setTextColor(color);
		} else {
			tvReceive.setBackgroundResource(R.drawable.wisq_event_coupon_bg_03);
			lay_qrcode.setVisibility(View.GONE);
			tvReceive.setVisibility(View.VISIBLE);
			tvReceive.setText("查看详情");
			int color = Color.parseColor("#c0c0c0");
			tv_shopName.setTextColor(color);
			tv_denomination.setTextColor(color);
			tv_validityDay.setTextColor(color);
			tv_useconditions.setTextColor(color);
		}
		tvReceive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserApp.gotoUrlCtx(theAct, "act://"
						+ BusinessCouponInfoActivity.class.getName()
						+ "/?itemId=" + DataUtil.getStr(item.get("ID"))
						+ "&STATUS=" + status);
			}
		});

		return v;
	}

}
