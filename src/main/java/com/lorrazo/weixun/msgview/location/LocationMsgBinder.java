/*
 * Binds a location message into a list item. When the content type is 3 it shows the location
 * block, sets the name text with a location icon drawn over its leading characters, and makes a
 * tap open a link built from the addr, lon and lat values in the message's extra-info JSON; any
 * other type hides the block. fillView drives the flow and calls buildLocationText, which wraps
 * applyLocationSpan and logs any exception so the plain text is still returned. dpToPx sizes the
 * icon, and the inherited activity field supplies the context for both the text and the click.
 */
package com.lorrazo.weixun.msgview.location;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.weixun.msgview.R;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationMsgBinder extends MsgViewPlugin {

    @Override
    public void fillView(Map<String, Object> data, View view) {
        if (data != null){
            View locationview = CtActEnvHelper.findSubviewOfCtName(view, "wxmv_location");
            if (locationview != null) {
                // Type 3 marks a location message; every other type hides the block, so a reused
                // item view does not keep showing it.
                int msgType = DataUtil.toInt(data.get("内容类型"));
                switch (msgType){
                    case 3:
                        locationview.setVisibility(View.VISIBLE);
                        TextView locationtv = (TextView) CtActEnvHelper.findSubviewOfCtName(view, "wxmsg_location");
                        if (locationtv != null){
                            String location_name = DataUtil.toStr(data.get("内容"));
                            // A null or empty name clears the text rather than leaving whatever
                            // the view showed before.
                            if (location_name != null && location_name.length() > 0){
                                locationtv.setText(buildLocationText(activity, location_name));
                            }else {
                                locationtv.setText("");
                            }
                            // The extra-info field is parsed as JSON into a string map; the
                            // address is URL-encoded, while longitude and latitude are appended as
                            // they are.
                            Map<String,String> locationmap = DataUtil.toMap(DataUtil.parseJson(DataUtil.toStr(data.get("额外信息")))) ;
                            final String clickInfo = new StringBuilder()
                                    .append("")
                                    .append(NetUtil.urlEncode(locationmap.get("addr")))
                                    .append("")
                                    .append(locationmap.get("lon"))
                                    .append("")
                                    .append(locationmap.get("lat"))
                                    .toString();

                            // The listener captures the final clickInfo, so each tap opens the
                            // link built during this bind.
                            locationview.setOnClickListener(new View.OnClickListener()  {
                                @Override
                                public void onClick(View v) {
                                    UserApp.openUrl(activity,clickInfo);
                                }
                            });
                        }
                        break;
                    default:
                        locationview.setVisibility(View.GONE);
                        break;
                }
            }
        }

    }

    /**
     * Any exception from applyLocationSpan is logged and the unchanged SpannableString is
     * returned, so binding continues without the icon.
     */
    public SpannableString buildLocationText(Context context,String source){
        SpannableString spannableString = new SpannableString(source);
        int expr_id = 0;
        Pattern pt_exp = Pattern.compile("",Pattern.CASE_INSENSITIVE);
        try {
            spannableString = applyLocationSpan(context,spannableString,pt_exp,expr_id);
        }catch (Exception ex){
            Log.e("dealExpression", ex.getMessage());
        }

        return spannableString;
    }

    private SpannableString applyLocationSpan(Context context, SpannableString spannableString, Pattern pattern, int resId) throws Exception {
        Matcher matcher = pattern.matcher(spannableString);
        // If find returns false, group() throws IllegalStateException, which reaches the catch in
        // buildLocationText.
        matcher.find();
        {
            String key = matcher.group();
            Drawable drawable = context.getResources().getDrawable(R.drawable.icon_location);// 通过图片资源id来得到drawable，用一个ImageSpan来包装
            // The icon is 19 by 24 dp; at density 2.0 that is 38 by 48 pixels.
            drawable.setBounds(0, 0, dpToPx(context, 19), dpToPx(context, 24));
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // 计算该图片名字的长度，也就是要替换的字符串的长度
            int end = key.length();
            // 将该图片替换字符串中规定的位置中
            spannableString.setSpan(span, 0, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;

    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast: 19 dp at density 1.5 is 28.5,
     * plus 0.5 is 29.0, giving 29.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }
}
