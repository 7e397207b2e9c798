/*
 * Fills a list of favorites, each one a map of server fields, using one of three row layouts
 * chosen by the "BBS消息类型" value: one layout for "课程", one for "志愿服务" and a third for every other
 * type. Each row loads its picture from a server URL and opens a detail screen when tapped. A long
 * press asks whether to delete the favorite; confirming calls reportHit, which posts a hit of type
 * -2 to the server and, on success, removes the entry from items and refreshes the list. The
 * constructor computes itemWidth, the image width for event rows, once from the screen width.
 */
package com.lorrazo.sq_account.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_events.SqEventInfoActivity;
import com.lorrazo.sq_events.SqWisqEventInfoActivity;
import com.lorrazo.wisq_account.R;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The list is shared with the caller. setItems replaces the reference, and a successful
     * reportHit removes entries from it in place.
     */
    private List<Map<String, Object>> items = null;
    /**
     * Handed to CtActEnvHelper.createCtTagUIEx when building "志愿服务" rows.
     */
    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    private int itemWidth;
    public FavoriteListAdapter(Activity activity, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent) {
        this.activity = activity;
        this.items = items;
        this.urlExecEvent = urlExecEvent;
        // Three columns inside a 20 dp margin, minus 15 px each. For example, on a 1080 px screen
        // where 20 dp is 60 px, (1080 - 60) / 3 - 15 = 340 - 15 = 325, with integer division
        // truncating each step.
        itemWidth = (((Activity) activity).getWindowManager().getDefaultDisplay().getWidth()- DataUtil.dipToPx(activity,20)) / 3-15;
    }

    /**
     * Only swaps the reference. Nothing here calls notifyDataSetChanged, so the list is redrawn
     * only when that method is called.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getCount returns 0 and getItem returns null.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int arg0) {
        return items != null ? items.get(arg0) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so the ids of later rows shift when reportHit removes an entry.
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        // Must return a value from 0 to getViewTypeCount() - 1, and each value selects one layout
        // in getView. It reads items directly, so it needs a non-null list.
        String type=DataUtil.toStr(items.get(position).get("BBS消息类型"));
        if ("课程".equals(type))//文化活动，等于活动
        return 0;
        else if ("志愿服务".equals(type))//志愿服务
            return 1;
        else
            return 2;
    }
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values that getItemViewType can return.
        return 3;
    }
    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Returns null for a position outside the list or when items is null.
        if (position < 0 || items == null || position >= items.size())
            return null;
        View v = null;
        Log.i("getView"+"："+position);
        final Map<String ,Object> item = items.get(position);
        // Every branch inflates a new ViewHolder, so convertView is never reused.
        final ViewHolder h;
        switch (getItemViewType(position)){
            case 0:
                h= new ViewHolder(activity, R.layout.act_sq_cultural_corridor_frg_item);
                v=h.getRootView();
                ((TextView) h.findView(R.id.title)).setText(DataUtil.toText(item.get("标题")));
                ((TextView) h.findView(R.id.content)).setText(DataUtil.toText(item.get("内容")));
                ImageView plaza_image= (ImageView) h.findView(R.id.image);
                String url = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?cvId=710516&addparam_P_IMGDN=1&itemId=" + DataUtil.toStr(item.get("封面ID")) + "&loadingImgRes=icon_default_eventlogo";
                CtWebImageLoader.loadImageUrlToView(activity, plaza_image, url);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserApp.gotoUrlNoView(activity,"act://culturalinfo/?Id="
                                + DataUtil.toStr(item.get("课程ID"))
                                + "&Title="
                                + DataUtil.toStr(item.get("标题"))
                                + "&noshow=true");
                    }
                });
                break;
            case 1:
                h= new ViewHolder(activity, R.layout.act_sq_volunteer_service_frg_item);
                v=h.getRootView();
                ImageView  plaza_image2= (ImageView) h.findView(R.id.plaza_image);
                CtActEnvHelper.createCtTagUIEx(activity,v,item,urlExecEvent);
                // The "附件信息" field must be present, because calling toString on a missing value
                // throws. The text "[]" means there are no attachments, and it hides the image.
                if(!item.get("附件信息").toString().equals("[]")){
                    List<Map<String , Object>> pic=DataUtil.getMapList(item,null,"附件信息","附件信息");
                    if(pic.size()>0){
                        // "志愿服务" rows use the first attachment, requested with sizeType=3.
                        String  url2 = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="+pic.get(0).get("ID")+"&sizeType=3&loadingImgRes=otherbg";
                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);
                        int screenWidth = metrics.widthPixels;
                        // Sizes the image to the screen width minus 33 dp, at a 2.4:1 ratio. At
                        // 1080 px and density 3, 33 dp is (int)(99 + 0.5) = 99 px, giving 981 x
                        // (int)(981 / 2.4) = 981 x 408.
                        plaza_image2.getLayoutParams().width = screenWidth-dipToPx(activity,33);
                        plaza_image2.getLayoutParams().height = (int) ((screenWidth-dipToPx(activity,33)) / 2.4);
                        CtWebImageLoader.loadImageUrlToView(activity, plaza_image2, url2);
                    }
                    // The image is made visible even when the list parsed from "附件信息" is empty and
                    // no URL was loaded.
                    plaza_image2.setVisibility(View.VISIBLE);
                } else {
                    plaza_image2.setVisibility(View.GONE);
                }
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserApp.gotoUrlCtx(activity,"act://sq_serviceinfo/?itemId="+item.get("ID")+"&title="+item.get("标题")+"&noshow=true");
                    }
                });
                break;
            case 2:
                 h = new ViewHolder(activity, R.layout.act_sq_eventslist_frg_item_0);
                 v=h.getRootView();
                ImageView plaza_image3= (ImageView) h.findView(R.id.plaza_image);
                TextView time=(TextView)h.findView(R.id.time);
                TextView title=(TextView)h.findView(R.id.title);
                TextView tv_brower=(TextView)h.findView(R.id.tv_brower);
                TextView group_tv_brower=(TextView)h.findView(R.id.money);
                title.setText(DataUtil.toStr(item.get("标题")));
                    tv_brower.setText(DataUtil.toStr(item.get("看过次数")));
                plaza_image3.getLayoutParams().width=itemWidth;
                // The height is 9/14 of itemWidth, with the division done first. For itemWidth
                // 325, 325 / 14 = 23 and 23 * 9 = 207, whereas 325 * 9 / 14 would give 208.
                plaza_image3.getLayoutParams().height=itemWidth/14*9;
                if(!item.get("附件信息").toString().equals("[]")){
                    List<Map<String , Object>> pic=DataUtil.getMapList(item,null,"附件信息","附件信息");
                    if(pic.size()>0){
                        // Event rows use the last attachment, requested with sizeType=1, while
                        // "志愿服务" rows use the first one.
                        String  url3 = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="+pic.get(pic.size()-1).get("ID")+"&sizeType=1&loadingImgRes=otherbg";
                        CtWebImageLoader.loadImageUrlToView(activity, plaza_image3, url3);
                    }
                }
                // Layouts without a time view skip all of the time, price and coupon logic below.
                if (time != null) {
                    // When isGuanjiaApp is true, the price view is hidden and "活动时间" is shown.
                    // Otherwise a "消息类别" of "14" shows "发表时间" in place of the price and coupons,
                    // and any other category sets the coupon badges and the price.
                    if (AppPackageChecker.isGuanjiaApp()) {
                        if (group_tv_brower != null) {
                            group_tv_brower.setVisibility(View.GONE);
                        }
                        time.setVisibility(View.VISIBLE);
                        time.setText(DataUtil.toText(item.get("活动时间")));
                    } else {
                        //判断是否有优惠卷面值
                        if(DataUtil.toText(item.get("消息类别")).equals("14")){
                            if(group_tv_brower!=null){
                                group_tv_brower.setVisibility(View.GONE);
                            }
                            time.setVisibility(View.VISIBLE);
                            time.setText(DataUtil.toText(item.get("发表时间")));
                        }else {
                            time.setVisibility(View.GONE);
                            ImageView coupon = (ImageView) h.findView(R.id.iv_coupon);
                            if (coupon != null) {
                                // Both values are read with a default of 0.0, and the badge is
                                // shown when either face value is above zero.
                                double disCount = DataUtil.toDouble(item.get("优惠券面值"), 0.0);
                                double increaseCount = DataUtil.toDouble(item.get("代金券面值"), 0.0);
                                if (disCount > 0 || increaseCount > 0) {
                                    coupon.setVisibility(View.VISIBLE);
                                } else {
                                    coupon.setVisibility(View.GONE);
                                }
                            }
                            ImageView groupcoupon = (ImageView) h.findView(R.id.iv_groupcoupon);
                            if (groupcoupon != null) {
                                double disCount = DataUtil.toDouble(item.get("团购券面值"), 0.0);
                                if (disCount > 0) {
                                    groupcoupon.setVisibility(View.VISIBLE);
                                } else {
                                    groupcoupon.setVisibility(View.GONE);
                                }
                            }
                            if (group_tv_brower != null) {
                                String brower = "";
                                brower = DataUtil.toText(item.get("活动金额"));
                                if (brower.equals("") || "免费".equals(brower)) {
                                    group_tv_brower.setVisibility(View.GONE);
                                    time.setVisibility(View.VISIBLE);
                                    time.setText(DataUtil.toText(item.get("发表时间")));
                                } else {
                                    group_tv_brower.setVisibility(View.VISIBLE);
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("\uffe5").append(brower);
                                    group_tv_brower.setText(sb);
                                    if (AppPackageChecker.isGuanjiaApp()) {
                                        group_tv_brower.setVisibility(View.GONE);
                                    } else {
                                        group_tv_brower.setVisibility(View.VISIBLE);
                                    }

                                }
                            }
                        }
                    }


                }
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens SqEventInfoActivity or SqWisqEventInfoActivity, depending on
                        // isGuanjiaApp, and passes the id, title, "类别ID", "消息类别" and a
                        // jurisdiction level.
                        String type = DataUtil.toStr(item.get("消息类别"));
                        String title =DataUtil.toStr(item.get("标题"));
                        String id = DataUtil.toStr(item.get("ID"));
                        String orgpids = DataUtil.toStr(item.get("QID"));
                        Intent intent = null;
                        if(AppPackageChecker.isGuanjiaApp()){
                            intent =new Intent(activity, SqEventInfoActivity.class);
                        } else {
                            intent =new Intent(activity, SqWisqEventInfoActivity.class);
                        }
                        intent.putExtra("itemId", id);
                        intent.putExtra("title", title);
                        intent.putExtra("typeId", DataUtil.toStr(item.get("类别ID")));
                        intent.putExtra("type", type);
                        //判断活动是省级、市级、区县级还是机构级活动
                        String jurisdiction = "unknown";//管辖级别
                        // Compares the item's "QID" with parent ids 1, 2 and 3 from
                        // OrgPrefs.getPIds, and then with the current org id; the first match
                        // wins. "unknown" remains when there is no current org or nothing matches.
                        // A missing parent id defaults to "0", so it matches only a QID of "0".
                        if(OrgPrefs.getCurOrgId() != null){
                            if(((String) OrgPrefs.getPIds(activity).get(1, "0")).equals(orgpids)){
                                jurisdiction ="province";//省级
                            } else if(((String) OrgPrefs.getPIds(activity).get(2, "0")).equals(orgpids)){
                                jurisdiction ="city";//市级
                            } else if(((String) OrgPrefs.getPIds(activity).get(3, "0")).equals(orgpids)) {
                                jurisdiction ="area";//区县级
                            } else  if (OrgPrefs.getCurOrgId().equals(orgpids)){
                                jurisdiction = "org";//机构级
                            }


                        }
                        intent.putExtra("jurisdiction", jurisdiction);

                        activity.startActivity(intent);
                    }
                });
                // If these ids name the same views as the earlier lookups, this later check
                // decides their final visibility, and the coupon then depends only on "优惠券面值", not
                // on "代金券面值".
                ImageView coupon = (ImageView) h.findView(com.lorrazo.sq_events.R.id.iv_coupon);
                if (coupon != null) {
                    double disCount = DataUtil.toDouble(item.get("优惠券面值"), 0.0);
                    if (disCount > 0) {
                        coupon.setVisibility(View.VISIBLE);
                    } else {
                        coupon.setVisibility(View.GONE);
                    }
                }
                ImageView groupcoupon = (ImageView) h.findView(com.lorrazo.sq_events.R.id.iv_groupcoupon);
                if (groupcoupon != null) {
                    double disCount = DataUtil.toDouble(item.get("团购券面值"), 0.0);
                    if (disCount > 0) {
                        groupcoupon.setVisibility(View.VISIBLE);
                    } else {
                        groupcoupon.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                // Never reached, because getItemViewType returns only 0, 1 or 2; v would still be
                // null here.
                break;
        }
        // Rows of every type ask for confirmation before deleting. Returning true consumes the
        // long press, so the row's tap listener does not also fire.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                UserApp.showDialog(UserApp.createAlertBuilder((Context) activity)
                            .setTitle("删除").setMessage("是否删除该项收藏？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
									// Reads the entry at the position captured when the row was
									// built, at the moment the dialog is confirmed. The "ID" value
									// must be decimal integer text, or Integer.valueOf throws
									// NumberFormatException.
									String id = DataUtil.toStr(items.get(position).get("BBS消息类型")).equals("课程")
											? DataUtil.toStr(items.get(position).get("ID")) : DataUtil.toStr(items.get(position).get("ID"));
									// A hit type of -2 named "取消收藏" is what removes the favorite
									// on the server. The position lets reportHit drop the row once
									// the server accepts it.
									reportHit(-2,"取消收藏",Integer.valueOf(id),position);
                                }
                            }).setNegativeButton("否", null).create());
                return true;
            }
        });


        return v;
    }
    /**
     * Posts one hit record, carrying user, device and app details, to the server's hit action. On
     * success it removes the entry at position and calls notifyDataSetChanged. On error it shows
     * an alert titled hitTypeName, and on cancel it shows a message.
     */
    private void reportHit(int hitType, final String hitTypeName, int itemId, final int position){
        CtUrlDataLoader ctLdr = new CtUrlDataLoader();
        ctLdr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                UserApp.showMessage("删除成功！");
                items.remove(position);
                notifyDataSetChanged();
            }

            @Override
            public void onDataError(String errorMsg) {
                UserApp.showAlert(activity, hitTypeName, errorMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage(hitTypeName + "操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        // The parameters go in postParams rather than in this URL.
        ctLdr.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("userId", DataUtil.toIdStr(UserApp.getInstance().getUserId()));
        // devInfo and appInfo each join three values with "::".
        para.put("devInfo", UserApp.getInstance().getPlatformName() + "::"
                + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
        para.put("appInfo", UserApp.getAppType() + "::"
                + UserApp.getPackageName2() + "::" + UserApp.getAppVersion());
        para.put("itemId", itemId);
        para.put("hitType", hitType);
        para.put("hitTypeName", hitTypeName);
        // tk carries the current time in milliseconds, so the parameters differ on each request.
        para.put("tk",Long.toString(System.currentTimeMillis()));
        ctLdr.postParams = para;
        ctLdr.showProgress = true;
        ctLdr.init(activity, 1);
        ctLdr.loadData();
    }
    //dip转为PX
    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel. For
        // example, 33 dp at density 1.5 is 49.5 + 0.5 = 50.
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dip * density + 0.5f);
    }
}
