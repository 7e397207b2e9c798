/*
 * Draws one coupon row for either the group-buy or the cash coupon list, chosen by the couponType
 * set before rows are drawn. STATUS picks the background and the amount colour, and cash coupons
 * also get their face value and price text. Every row hides the QR code and shows a "查看详情" button,
 * which opens the detail screen with the item's id, status and coupon type.
 */
package com.lorrazo.sq_coupon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.sq_events.R;

import java.util.Map;

/**
 * 代金券或团购券ListItemAdapter
 */
public class GroupCouponItemAdapter extends BaseItemAdapter {

	/**
	 * Only 1 changes the drawing; any other value is drawn as group-buy.
	 */
	private int couponType = 0;// 0表示团购卷 1表示代金劵 默认为0

	public void setCouponType(int couponType) {
		this.couponType = couponType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		final Map item = getItemMap(position);

		FrameLayout flayout = (FrameLayout) CtActEnvHelper.findSubviewOfCtName(
				v, "flayout");

		final String status = DataUtil.getStrOrEmpty(item.get("STATUS"));
		TextView tv_money = (TextView) CtActEnvHelper.findSubviewOfCtName(v,
				"tv_money");
		// 根据status设置背景图片以及金额字体的颜色
		if ("0".equals(status)) {
			flayout.setBackgroundDrawable(theAct.getResources().getDrawable(
					R.drawable.wisq_event_coupon_bg_02));
			tv_money.setTextColor(theAct.getResources().getColor(
					R.color.lr_red));
		} else {
			flayout.setBackgroundDrawable(theAct.getResources().getDrawable(
					R.drawable.wisq_event_coupon_bg_03));
			tv_money.setTextColor(theAct.getResources().getColor(
					R.color.coupon_gray));
		}

		if (couponType == 1) {// (1代金券)
			TextView tv_useconditions = (TextView) CtActEnvHelper
					.findSubviewOfCtName(v, "tv_useconditions");
			tv_useconditions.setVisibility(View.VISIBLE);
			tv_useconditions.setText("代金券" + "￥"
					+ DataUtil.getStrOrEmpty(item.get("券面值")));

			// A price of 9.9 shows "￥9.9" as sent; a price of 0, or anything getDouble turns into
			// the 0.0 default, shows "免费".
			double buymoney = DataUtil.getDouble(item.get("购买金额"), 0.0d);
			if (buymoney > 0) {
				tv_money.setText("￥"
						+ DataUtil
								.getStrOrEmpty(item.get("购买金额")));
			} else {
				tv_money.setText("免费");
			}
		}

		final ImageView iv_qrcode = (ImageView) CtActEnvHelper
				.findSubviewOfCtName(v, "iv_qrcode");
		Button btn_pay = (Button) CtActEnvHelper.findSubviewOfCtName(v,
				"btn_pay");

		iv_qrcode.setVisibility(View.GONE);
		btn_pay.setVisibility(View.VISIBLE);
		btn_pay.setText("查看详情");

		// For ID 7, status 1 and a cash coupon, the URL ends in /?itemId=7&STATUS=1&couponType=1.
		btn_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserApp.gotoUrlCtx(theAct, "act://"
						+ BusinessGroupCouponInfoActivity.class.getName()
						+ "/?itemId=" + DataUtil.getStr(item.get("ID"))
						+ "&STATUS=" + status + "&couponType=" + couponType);
			}
		});

		return v;
	}

}
