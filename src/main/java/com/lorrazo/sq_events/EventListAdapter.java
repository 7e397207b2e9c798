/*
 * Adapter for the event list that picks one of four row layouts per item from its message
 * category, coupon value and picture count. It then fills the row with title, view count, images
 * sized from the screen width, time or signup badge, amount and an action label. getItemViewType
 * drives both getItemLayoutId and the range getViewTypeCount must cover, so the three must stay in
 * step. Each row's click listener routes category 30 to a product URL, category 14 to
 * CouponEventsActivity and other items to an event detail activity, with the same extras
 * EventItemBinder sends. Rows are recycled through ViewHolder tags, so several branches set both
 * the shown and the hidden state of a field.
 */
package com.lorrazo.sq_events;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.base.BaseItemAdapter;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.sq_coupon.CouponEventsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class EventListAdapter extends BaseItemAdapter {
	public EventItemBinder itemBinder = null;
    /**
     * Recomputed on every getView call from the current screen width; holds the thumbnail width
     * for multi-picture rows.
     */
    public int itemWidth;
    /**
     * These four layout ids map to view types 0, 1, 2 and 3 in getItemLayoutId; itemLayoutId
     * starts as the default one.
     */
    public int layoutDefault = R.layout.act_sq_eventslist_frg_item_0;
    public int layoutMultiPic = R.layout.act_sq_eventslist_frg_item_2;
    public int layoutCoupon = R.layout.act_sq_eventslist_frg_item_3;
    public int layoutProduct = R.layout.act_sq_eventslist_frg_item_4;
    public EventListAdapter() {
        this.itemLayoutId = layoutDefault;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, which are 0 to 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Map<String, Object> map = getItemMap(position);
        if(map != null){
            // Order decides the type: category 14 gives 2, category 30 gives 3, and a positive
            // coupon face value forces 0 even with several pictures. Only after that do two or
            // more ";"-separated URLs give 1. A null map is type 0. For example, category "5" with
            // no coupon and PICURL "a;b" gives 1.
            if (DataUtil.toStr(map.get("消息类别")).equals("14"))
                return 2;
            else if (DataUtil.toStr(map.get("消息类别")).equals("30"))
                return 3;
            else if (DataUtil.toDouble(map.get("优惠券面值"), 0.0) > 0)
                return 0;
            else {
                String picurl = DataUtil.getStr(map.get("PICURL"));
                if (picurl != null && !"".equals(picurl) && picurl.split("\\;").length > 1)
                    return 1;
                else return 0;
            }
        }else
            return 0;
    }

    @Override
    public int getItemLayoutId(int position) {
        int view_type = getItemViewType(position);
        // Type 1 maps to the multi-picture layout, 2 to the coupon layout (category 14), 3 to the
        // product layout (category 30), and anything else to the default.
        return view_type == 1 ? layoutMultiPic :
                (view_type == 2 ? layoutCoupon : (view_type == 3?layoutProduct:layoutDefault));
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        // A new row creates its holder; for a reused row the holder is read back from the root
        // view's tag.
        if (convertView == null) {
            h = new ViewHolder(theAct, getItemLayoutId(position));
            convertView = h.getRootView();
        } else
            h = (ViewHolder) convertView.getTag();
        if (h.getLayoutId() != getItemLayoutId(position))
            h = new ViewHolder(theAct, getItemLayoutId(position));
        final Map<String, Object> itemMap = getItemMap(position);
        ImageView iv = (ImageView) h.findView(R.id.plaza_image);
        TextView time = (TextView) h.findView(R.id.time);
        TextView title = (TextView) h.findView(R.id.title);
        TextView tv_brower = (TextView) h.findView(R.id.tv_brower);
        ImageView iv_brower = (ImageView) h.findView(R.id.iv_brower);
        TextView money = (TextView) h.findView(R.id.money);
        TextView type = (TextView) h.findView(R.id.type);
        if (title != null) title.setText(DataUtil.getStr(itemMap.get("标题")));
        if (tv_brower != null) tv_brower.setText(DataUtil.getStr(itemMap.get("看过次数")));
        WindowManager wm = theAct.getWindowManager();
        // moreHtWidth is the screen less 30dp, used full-width for category 14 banners with a
        // height of 0.4 of it. If 30dp is 90px on a 1080px screen, that is 990 wide and 396 high.
        int moreHtWidth = wm.getDefaultDisplay().getWidth() - DataUtil.dpToPx(theAct, 30);
        // Thumbnails take a third of that width minus 15px: 990/3 - 15 = 315 wide and 283 high at
        // the 0.9 ratio.
        itemWidth = (wm.getDefaultDisplay().getWidth() - DataUtil.dpToPx(theAct, 30)) / 3 - 15;
        // width2 is the screen width over 3.5, truncated. For example, 1080/3.5 gives 308 wide and
        // 277 high for single images outside banner rows.
        int width2 = (int) (wm.getDefaultDisplay().getWidth() / 3.5);
        String picField = DataUtil.getStr(itemMap.get("PICURL"));
        if (picField != null && !"".equals(picField)) {
            String[] ids = picField.split(";");
            if (ids.length > 1) {
                LinearLayout ll_img_group = (LinearLayout) h.findView(R.id.img_group);
                if (ll_img_group != null) {
                    // Clearing first keeps thumbnails from a previous item out of a recycled row.
                    ll_img_group.removeAllViews();
                    for (int m = 0; m < ids.length; m++) {
                        // Caps the row at three images; the third has no right margin.
                        if (m >= 0 && m < 3) {
                            ImageView iv_img_group = new RectangleImageView(theAct);
                            ((RectangleImageView)iv_img_group).setCorner(5);
                            iv_img_group.setScaleType(ScaleType.CENTER_CROP);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, (int) (itemWidth * 0.9));
                            if (m != 2) lp.setMargins(0, 0, 20, 0);
                            iv_img_group.setLayoutParams(lp);
                            // sizeType=2 and a loading image resource name are appended as extra
                            // query parameters, which relies on the URL already having a query
                            // string.
                            CtWebImageLoader.loadImageUrlToView(theAct, iv_img_group, ids[m] + "&sizeType=2&loadingImgRes=" + "icon_loadlogo_s");
                            ll_img_group.addView(iv_img_group);
                        }
                    }
                }
            } else {
                String picUrl = DataUtil.getStr(itemMap.get("PICURL")) + "&sizeType=2&loadingImgRes=" + "icon_loadlogo_s";
                if (iv != null) {
                    // Category 14 requests sizeType=3 with a large loading image and a full-width
                    // banner. Other categories keep the sizeType=2 URL and the width2 box; the
                    // category 30 and default branches set the same size.
                    if (DataUtil.toStr(itemMap.get("消息类别")).equals("14")) {
                        picUrl = DataUtil.getStr(itemMap.get("PICURL")) + "&sizeType=3&loadingImgRes=" + "icon_loadlogo_l";
                        // Writes into the existing layout params instead of replacing them, so the
                        // params type from the row layout is kept.
                        iv.getLayoutParams().width = moreHtWidth;
                        iv.getLayoutParams().height = (int) (moreHtWidth * 0.4);
                    } else if(DataUtil.toStr(itemMap.get("消息类别")).equals("30")) {
                        iv.getLayoutParams().width = width2;
                        iv.getLayoutParams().height = (int) (width2 * 0.9);
                    }else{
                        iv.getLayoutParams().width = width2;
                        iv.getLayoutParams().height = (int) (width2 * 0.9);
                    }
                    CtWebImageLoader.loadImageUrlToView(theAct, iv, picUrl);
                }
            }
        } else {
            // With no pictures, the same sizes apply but the bundled default logo is shown.
            if (iv != null) {
                if (DataUtil.toStr(itemMap.get("消息类别")).equals("14")) {
                    iv.getLayoutParams().width = moreHtWidth;
                    iv.getLayoutParams().height = (int) (moreHtWidth * 0.4);
                } else if(DataUtil.toStr(itemMap.get("消息类别")).equals("30")) {
                    iv.getLayoutParams().width = width2;
                    iv.getLayoutParams().height = (int) (width2 * 0.9);
                }else{
                    iv.getLayoutParams().width = width2;
                    iv.getLayoutParams().height = (int) (width2 * 0.9);
                }
                iv.setImageDrawable(theAct.getResources().getDrawable(R.drawable.icon_default_eventlogo));
            }
        }
        if (time != null) {
            // When isGuanjiaApp() is true, the row shows the activity time and a signup badge,
            // hides the money, and keeps the type label's space with INVISIBLE. Otherwise it shows
            // the publish time.
            if (AppPackageChecker.isGuanjiaApp()) {
                if (money != null) money.setVisibility(View.GONE);
                if (type != null) type.setVisibility(View.INVISIBLE);
                time.setVisibility(View.VISIBLE);
                time.setText(DataUtil.toStr(itemMap.get("活动时间")));
                TextView tv_signup = (TextView) h.findView(R.id.tv_signup);
                if (tv_signup != null) {
                    Date endTime = null;
                    String date = DataUtil.toStr(itemMap.get("活动结束时间"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // The end time is parsed as date-time first, then as a plain date. If both
                        // fail, endTime stays null and the badge is hidden.
                        endTime = simpleDateFormat.parse(date);
                    } catch (ParseException e) {
                        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            endTime = simpleDateFormat.parse(date);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // The badge shows only while the end time is still in the future; an
                    // unparsable or past end time hides it.
                    if (endTime != null && endTime.getTime() > System.currentTimeMillis()) {
                        tv_signup.setVisibility(View.VISIBLE);
                    } else {
                        tv_signup.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                time.setText(DataUtil.toStr(itemMap.get("发表时间")));
            }
        }
        // 活动金额设置
        if (money != null) {
            // A non-empty amount is shown with a "￥" prefix, so "30" becomes "￥30".
            String sum = DataUtil.toStr(itemMap.get("活动金额"));
            // An empty or "免费" amount clears the money text, so a recycled row shows no earlier
            // value.
            if (sum.equals("") || "免费".equals(sum)) {
                money.setText("");
            } else {
                StringBuffer sume = new StringBuffer("￥");
                sume.append(sum);
                money.setText(sume);
            }
        }
        // 点击按钮设置
        if (type != null) {
            // Product rows (category 30) show the item tag if it is non-empty, otherwise a
            // delivery label. A 送货上门 value of "1" gives a green 物流配送 label; anything else gives a
            // red 社区自提 one.
            if (DataUtil.toStr(itemMap.get("消息类别")).equals("30")) {
                // 商城-检查是否有标签，其次是配送状态
                if (itemMap.containsKey("商品标签") && !"".equals(DataUtil.toStr(itemMap.get("商品标签")))) {
                    type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
                    type.setText(DataUtil.toStr(itemMap.get("商品标签")));
                } else {
                    if (DataUtil.toStr(itemMap.get("送货上门")).equals("1")) {
                        type.setText("物流配送");
                        type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
                    } else {
                        type.setText("社区自提");
                        type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
                    }
                }
            } else {
                // Any positive coupon, voucher or group-buy face value makes this a coupon row:
                // the amount is shown, the view count is hidden and the label is 领券. Otherwise the
                // view count returns, and the signup label appears only when 不显示报名按钮 is "0".
                if (DataUtil.toDouble(itemMap.get("优惠券面值"), 0.0) > 0 || DataUtil.toDouble(itemMap.get("代金券面值"), 0.0) > 0 || DataUtil.toDouble(itemMap.get("团购券面值"), 0.0) > 0) {
                    money.setVisibility(View.VISIBLE);
                    iv_brower.setVisibility(View.GONE);
                    tv_brower.setVisibility(View.GONE);
                    type.setText("领券");
                    type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_yellow));
                } else {
                    money.setVisibility(View.GONE);
                    iv_brower.setVisibility(View.VISIBLE);
                    tv_brower.setVisibility(View.VISIBLE);
                    if (DataUtil.getText(itemMap.get("不显示报名按钮")).equals("0")) {
                        type.setText("报名");
                        type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
                    } else {
                        // Clearing both the text and the background keeps a recycled row from
                        // showing an earlier signup button.
                        type.setText("");
                        type.setBackgroundDrawable(null);
                    }
                }
            }
        }
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// When isViewApp() is true and no user is logged in, the login command runs
            	// instead of navigation and the click ends there.
            	if(AppPackageChecker.isViewApp()) {
            		if(!UserApp.getInstance().isLoggedIn()){
            			UserApp.runCmdUrl(theAct,"cmd://sww/?checkLogin=4");
            			return;
            		}
            	}
            	
                String type = DataUtil.getStr(itemMap.get("消息类别"));
                String title = DataUtil.getStr(itemMap.get("标题"));
                String id = DataUtil.getStr(itemMap.get("ID"));
                String qid = DataUtil.getStr(itemMap.get("QID"));
                if (type.equals("30")) {
                    String url = "act://sq_productinfo/?itemId=" + id;
                    UserApp.openActUrl(theAct, url);
                } else {
                    Intent intent = null;
                    if (type.equals("14")) {
                        intent = new Intent(theAct, CouponEventsActivity.class);
                    } else {
                        // Other non-coupon items open SqEventInfoActivity when isGuanjiaApp() is
                        // true and SqWisqEventInfoActivity otherwise.
                        if (AppPackageChecker.isGuanjiaApp()) {
                            intent = new Intent(theAct, SqEventInfoActivity.class);
                        } else {
                            intent = new Intent(theAct, SqWisqEventInfoActivity.class);
                        }
                    }
                    intent.putExtra("itemId", id);
                    intent.putExtra("title", title);
                    intent.putExtra("typeId", DataUtil.getStr(itemMap.get("类别ID")));
                    intent.putExtra("type", type);
                    // The province, city and area level ids, then the organisation id, are
                    // compared with QID in that order, and the first match wins. A missing
                    // organisation id or no match gives "unknown".
                    if (OrgPrefs.getOrgId() != null) {
                        if (OrgPrefs.getOrgLevels(theAct).get(1, "0").equals(qid)) {
                            intent.putExtra("jurisdiction", "province");
                        } else if (OrgPrefs.getOrgLevels(theAct).get(2, "0").equals(qid)) {
                            intent.putExtra("jurisdiction", "city");
                        } else if (OrgPrefs.getOrgLevels(theAct).get(3, "0").equals(qid)) {
                            intent.putExtra("jurisdiction", "area");
                        } else if (OrgPrefs.getOrgId().equals(qid)) {
                            intent.putExtra("jurisdiction", "org");
                        } else {
                            intent.putExtra("jurisdiction", "unknown");
                        }
                    } else {
                        intent.putExtra("jurisdiction", "unknown");
                    }
                    theAct.startActivity(intent);
                }
            }
        });
        return convertView;
    }
}
