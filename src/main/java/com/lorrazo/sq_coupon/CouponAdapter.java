/*
 * Binds one coupon row of a user's coupon list from a map of named fields. It finds each subview
 * by name, formats the face value and use condition from the coupon type, and prints the shop and
 * validity range. It then picks the status label. Colour defaults are cached on the label view so
 * that a recycled row that showed an expired coupon gets its normal colours back.
 */
package com.lorrazo.sq_coupon;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.fragment.base.BaseItemAdapter;
import com.lorrazo.sq_events.R;

import java.util.Map;

public class CouponAdapter extends BaseItemAdapter {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        TextView txDenomination;
        TextView txUseCondition;
        TextView txShop;
        TextView txDate;
        TextView txReceive;
        LinearLayout layCode;
        LinearLayout layInfo;
        ImageView ivCode;

        txDenomination=(TextView)CtActEnvHelper.findSubviewOfCtName(convertView,"tv_denomination");
        txUseCondition=(TextView)CtActEnvHelper.findSubviewOfCtName(convertView,"tv_useconditions");
        txShop=(TextView)CtActEnvHelper.findSubviewOfCtName(convertView,"tv_shopName");
        txDate=(TextView)CtActEnvHelper.findSubviewOfCtName(convertView,"tv_validityDay");
        txReceive=(TextView)CtActEnvHelper.findSubviewOfCtName(convertView,"tv_receive");
        layCode=(LinearLayout)CtActEnvHelper.findSubviewOfCtName(convertView,"lay_qrcode");
        layInfo=(LinearLayout)CtActEnvHelper.findSubviewOfCtName(convertView,"ll_couponInfo");
        ivCode=(ImageView)CtActEnvHelper.findSubviewOfCtName(convertView,"iv_qrcode");
        Map m = getItemMap(position);

        // Type "2" is a discount, so 券面值 8.5 shows as "8.5折". Any other type, such as "1" or a
        // missing value, shows as money, so 50 shows as "￥50".
        String couponType = DataUtil.toStr(m.get("优惠券类型"));
        //判断是现金券还是打折券
        if(couponType.equals("2")){
            txDenomination.setText(DataUtil.toDisplayStr(m.get("券面值") + "折"));
        }else {
            txDenomination.setText("￥" + DataUtil.toDisplayStr(m.get("券面值")));
        }
        String useconditions = DataUtil.toDisplayStr(m.get("使用条件"));
        // Type "1" always shows the fixed direct-deduction text. Other types read the condition,
        // so 使用条件 100 shows "满100消费可使用".
        if(couponType.equals("1")){
            txUseCondition.setText("直抵券");
        }else {
            txUseCondition.setText(new StringBuffer("满").append(useconditions).append("消费可使用"));
        }
        txShop.setText(DataUtil.toStr(m.get("商家名称")));
        txDate.setText(DataUtil.toDisplayStr(m.get("开始日期")) +
                " ~ " + DataUtil.toDisplayStr(m.get("结束日期")));
        // The row's own background and text colours are kept on first bind and put back here; only
        // the else branch then sets the gray background and gray text colours.
        Object[] defaults = (Object[]) txReceive.getTag();
        // The array is read by index below, in this order: background, shop, denomination, date,
        // use-condition colours. A change to one side needs the same change to the other.
        if (defaults == null) {
            defaults = new Object[]{txReceive.getBackground(), txShop.getTextColors(),
                    txDenomination.getTextColors(), txDate.getTextColors(), txUseCondition.getTextColors()};
            txReceive.setTag(defaults);
        }
        txReceive.setBackgroundDrawable((Drawable) defaults[0]);
        txShop.setTextColor((ColorStateList) defaults[1]);
        txDenomination.setTextColor((ColorStateList) defaults[2]);
        txDate.setTextColor((ColorStateList) defaults[3]);
        txUseCondition.setTextColor((ColorStateList) defaults[4]);
        // Only "0" and "1" are told apart. Any other value, including a missing STATUS, falls into
        // the expired branch with gray styling.
        String status = DataUtil.toStr(m.get("STATUS"));
        if ("0".equals(status)) { //未使用
            layCode.setVisibility(View.GONE);
            txReceive.setVisibility(View.VISIBLE);
            txReceive.setText("未使用");
        } else if ("1".equals(status)) { //已使用
            layCode.setVisibility(View.GONE);
            txReceive.setVisibility(View.VISIBLE);
            txReceive.setText("已使用");
        } else { //已过期
            // This replaces the restored default background for this row only; the next bind
            // restores it from the cached array.
            txReceive.setBackgroundResource(R.drawable.wisq_event_coupon_bg_03);
            layCode.setVisibility(View.GONE);
            txReceive.setVisibility(View.VISIBLE);
            txReceive.setText("已过期");
            int textColor = Color.parseColor("#c0c0c0");
            txShop.setTextColor(textColor);
            txDenomination.setTextColor(textColor);
            txDate.setTextColor(textColor);
            txUseCondition.setTextColor(textColor);
        }
        return convertView;
    }
}
