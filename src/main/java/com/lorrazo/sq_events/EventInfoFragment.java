/*
 * Shows an event's detail header on top of a child list fragment and fills it from a data map.
 * initView reads the arguments and inflates a separate header view. It also sets up the header's
 * WebView and attaches the header to the SqEventsListFragment list. The owning SqEventInfoActivity
 * must be set through setActivity, then passes the event map to bindEventData. That call picks
 * HTML, URL or plain content, sizes the banner and shows either group-buy coupons or the ordinary
 * coupon list. updateCouponList may then fetch signed members, which onSignedMembersLoaded turns
 * into an avatar grid. eventData is shared state read by canEdit and updateCouponList, so
 * bindEventData must run before either of them.
 */
package com.lorrazo.sq_events;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.CtFragment;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.selectlist.ImageGridAdapter;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_coupon.BusinessCouponInfoActivity;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment whose layout holds the reply list child fragment; all event detail widgets live in
 * headerView, which becomes a list header rather than part of this fragment's own layout.
 */
public class EventInfoFragment extends CtFragment {
    /**
     * Set on the first onResume so the child list is loaded only once per fragment instance, not
     * on every return to the screen.
     */
    protected boolean loaded = false;
    protected int itemId = 0;

    private RelativeLayout signInfoLayout;
    private LinearLayout moreNumLayout;
    private NoScrollGridView signedMemberGrid, photoGrid;
    private FrameLayout groupCouponLayout;
    protected View headerView;
    private LinearLayout commonLayout;
    /**
     * Child fragment found in this fragment's layout; its list view hosts headerView, and its
     * callback asks the activity to reload the event.
     */
    private SqEventsListFragment listFragment;
    /**
     * Cleared and refilled on every signed-member load; the click listeners read it when clicked,
     * so they always see the latest contents.
     */
    private List<Map<String, Object>> memberList = new ArrayList<>();
    private Button modifyButton, deleteButton;
    /**
     * Holds the attachments after the first one; cleared at the start of each bindEventData so a
     * rebind does not append duplicates.
     */
    private List<Map<String, Object>> photoList = new ArrayList<>();
    private TextView signUpText;
    private ImageView signUpImage;
    /**
     * Read from "报名人数" in updateCouponList and shown only when members arrive, so it reflects the
     * most recent updateCouponList call.
     */
    private int signUpCount = 0;
    private View contentView;
    private WebView webView;
    private View htmlLayout;
    /**
     * The map last passed to bindEventData; canEdit and updateCouponList dereference it, so both
     * need a prior bind.
     */
    private Map<String, Object> eventData;
    /**
     * Used as context for loaders, inflation and URL opening, and by the list callback, so
     * setActivity must be called before those paths run.
     */
    private SqEventInfoActivity activity;
    /**
     * Compared in canEdit with "unknown", "province", "city" and "area" to limit which manager
     * levels may edit.
     */
    private String jurisdiction = "";
    /**
     * Read from the "noshow" argument, default false; when true canEdit always returns false.
     */
    private boolean noShow = false;

    public void setActivity(SqEventInfoActivity activity) {
        this.activity = activity;
    }

    /**
     * initView runs here rather than in onCreateView because the child fragment looked up by id
     * only exists once the layout has been inflated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        return inflater.inflate(R.layout.frg_sq_eventinfo, null);
    }

    protected void initView() {
        // Needs the arguments bundle; "itemId" is a string argument converted with DataUtil.toInt.
        itemId = DataUtil.toInt(getArguments().getString("itemId"));
        jurisdiction = getArguments().getString("jurisdiction");
        noShow = getArguments().getBoolean("noshow", false);
        // The header is inflated without a parent because it is handed to the list as a header
        // view; every later widget lookup goes through headerView, not the fragment's view.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.act_sq_eventinfo_lvheader2, null);
        moreNumLayout = (LinearLayout) headerView.findViewById(R.id.ll_moreNum);
        commonLayout = (LinearLayout) headerView.findViewById(R.id.ll_common);
        groupCouponLayout = (FrameLayout) headerView.findViewById(R.id.rlt_gcoupon);
        signInfoLayout = (RelativeLayout) headerView.findViewById(R.id.rlt_signinfo);
        signedMemberGrid = (NoScrollGridView) headerView.findViewById(R.id.lv_signed_member);
        photoGrid = (NoScrollGridView) headerView.findViewById(R.id.gv_photo);
        signUpText = (TextView) headerView.findViewById(R.id.tv_signup);
        signUpImage = (ImageView) headerView.findViewById(R.id.iv_signup);
        contentView = headerView.findViewById(R.id.content);
        htmlLayout = headerView.findViewById(R.id.layout_html_content);
        webView = (WebView) headerView.findViewById(R.id.html_content);
        WebSettings webSettings = webView.getSettings();

        // Every link followed in the header's WebView is loaded back into the same view and
        // consumed by returning true, so navigation stays inside the header.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 不跳转浏览器
                view.loadUrl(url);
                // 返回true
                return true;
            }
        });
        webView.setWebChromeClient( new WebChromeClient());
        // JavaScript is enabled because the WebView renders event-supplied HTML or loads an
        // event-supplied URL in bindEventData.
        webSettings.setJavaScriptEnabled(true);
        //设置webview关于编码
        webSettings.setDefaultTextEncodingName("UTF-8");

        listFragment = (SqEventsListFragment) getChildFragmentManager().findFragmentById(R.id.frg_wxreplylist);
        // Any action reported by the list triggers a full event reload through the activity with
        // true, which can lead back into bindEventData.
        listFragment.setCallback(new SqEventsListFragment.Callback() {
            @Override
            public void onAction() {
                activity.loadEventData(true);
            }
        });
        listFragment.setExtraParams("type=1");
        // The header becomes the list's first row, so the list's item positions include it.
        listFragment.listView.addHeaderView(headerView);
        listFragment.pullLoadEnabled = false;
        // Copies the field's current value; assigning urlExecEvent after initView will not reach
        // the list fragment.
        listFragment.onUrlExecEvent = urlExecEvent;
    }

    public void bindEventData(Map<String, Object> data) {
        // Returns without touching any state when the fragment is detached, so a late data
        // callback is ignored.
        if (null == getActivity())
            return;
        eventData = data;
        photoList.clear();
        headerView.setTag(data);
        CtActEnvHelper.createCtTagUIEx(getActivity(), headerView, data, urlExecEvent);

        // Buttons are looked up on each bind; in the Guanjia app they are always hidden, otherwise
        // they follow canEdit, which needs eventData set just above.
        deleteButton = (Button) headerView.findViewById(R.id.btn_delete);
        modifyButton = (Button) headerView.findViewById(R.id.btn_modify);
        if (AppPackageChecker.isGuanjiaApp()) {
            deleteButton.setVisibility(View.GONE);
            modifyButton.setVisibility(View.GONE);
        } else {
            if (canEdit()) {
                deleteButton.setVisibility(View.VISIBLE);
                modifyButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
                modifyButton.setVisibility(View.GONE);
            }
        }

        // Attachments come from "附件信息"; the first one becomes the banner and the rest feed the
        // photo grid.
        List<Map<String, Object>> pics = DataUtil.getItemList(data,null, "附件信息", "附件信息");
        ImageView imageView= (ImageView) headerView.findViewById(R.id.plazapic);
        // 设置图片
        if(pics.size()!=0) {
            // The current time in the cacheKey makes each bind's banner URL distinct.
            String picUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + pics.get(0).get("ID") + "&sizeType=3&cacheKey=" + System.currentTimeMillis();
            WindowManager mWm = (WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            mWm.getDefaultDisplay().getMetrics(dm);
            int width=dm.widthPixels;
            imageView.getLayoutParams().width = width;
            // Banner keeps a 2.4:1 ratio at full screen width, e.g. 1080 px wide gives 1080 / 2.4
            // = 450 px high.
            imageView.getLayoutParams().height = (int) (width / 2.4);
            CtWebImageLoader.writeDebugLog = true;
            CtWebImageLoader.removeImageCache(picUrl);
            CtWebImageLoader.loadImageUrlToView(getActivity(),imageView,picUrl);
            // The grid is filled only when there is more than one attachment, e.g. 4 attachments
            // put items 1 to 3 into photoList; with zero or one, the grid's visibility is left as
            // it was.
            if(pics.size()>1){
                photoList.addAll(pics.subList(1,pics.size()));
                showPhotoGrid(photoGrid);
            }
        }

        // Type "7" wraps "长消息内容" as HTML behind a style that caps images and videos at the view's
        // width, type "15" treats it as a URL to resolve and load, and any other case shows the
        // plain content view; a null type becomes "null" and falls through to plain content.
        if("7".equals(""+eventData.get("消息内容类型"))&&eventData.get("长消息内容")!=null){
            StringBuffer html = new StringBuffer();
            html.append("<style>");
            html.append("img{max-width:100%;height:auto}video{max-width:100%;height:auto}");
            html.append("</style>");
            html.append(""+eventData.get("长消息内容"));
            // A null base URL with explicit UTF-8 lets the HTML string's characters decode as
            // UTF-8.
            webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);//这种写法可以正确解码
            htmlLayout.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }else if("15".equals(""+eventData.get("消息内容类型"))&&eventData.get("长消息内容")!=null){
            String url = ""+eventData.get("长消息内容");
            url= NetUtil.resolveUrl(url,activity);
            webView.loadUrl(url);
            htmlLayout.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }else {
            htmlLayout.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
        TextView time = (TextView) headerView.findViewById(R.id.time);

        // A trailing "~" in "活动时间" is stripped, e.g. "X~" becomes "X"; otherwise the time view
        // keeps whatever text it already has.
        String dateStr = DataUtil.getStr(eventData.get("活动时间"));
        if(dateStr!=null&&dateStr.endsWith("~")){
            time.setText(dateStr.substring(0,dateStr.length()-1));
        }
        // A non-empty "团购券" list switches to the group-buy display and skips updateCouponList, so
        // signUpCount and the signed-member fetch are not refreshed on that path.
        if(data.containsKey("团购券")&&data.get("团购券")!=null){
            List<Map<String,Object>> coupons = DataUtil.getItemList(data,null,"团购券","团购券");
            if(coupons!=null&&coupons.size()>0) {
                groupCouponLayout.setVisibility(View.VISIBLE);
                showGroupCoupons(coupons);
            }else{
                groupCouponLayout.setVisibility(View.GONE);
                updateCouponList();
            }
        }else{
            groupCouponLayout.setVisibility(View.GONE);
            updateCouponList();
        }
    }

    /**
     * Rebuilds the ordinary coupon rows in ll_couponlist from "优惠券" and decides whether the
     * signed-member list should be fetched; requires a prior bindEventData.
     */
    public void updateCouponList() {
        signUpCount = DataUtil.toInt(eventData.get("报名人数"));
        View v = headerView.findViewById(R.id.layout_money);
        boolean hasCoupon = false;
        if (AppPackageChecker.isGuanjiaApp()) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
        LinearLayout couponLayout = (LinearLayout) headerView.findViewById(R.id.ll_couponlist);
        List<Map<String, Object>> couponList;
        if (couponLayout != null) {
            // Old rows are removed first so repeated binds do not stack coupon rows.
            couponLayout.removeAllViews();
            // When "优惠券" is null, the coupon layout's visibility is not changed and hasCoupon
            // stays false.
            if(eventData.get("优惠券")!=null){
                couponList = DataUtil.getItemList(eventData, null, "优惠券", "优惠券");
                if (couponList != null && couponList.size() > 0) {
                    couponLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < couponList.size(); i++) {
                        View view = LayoutInflater.from(activity).inflate(R.layout.event_coupon_item, null);
                        LinearLayout ll_coupon = (LinearLayout) view.findViewById(R.id.ll_coupon);
                        TextView tv_denominatio = (TextView) view.findViewById(R.id.tv_denomination);
                        TextView tv_useconditions = (TextView) view.findViewById(R.id.tv_useconditions);
                        TextView tv_validityDay = (TextView) view.findViewById(R.id.tv_validityDay);
                        TextView tv_shopName = (TextView) view.findViewById(R.id.tv_shopName);
                        TextView tv_receive = (TextView) view.findViewById(R.id.tv_receive);
                        LinearLayout ll_couponInfo = (LinearLayout) view.findViewById(R.id.ll_couponInfo);
                        final Map<String, Object> couponMap = couponList.get(i);
                        String TYPE = DataUtil.getStr(couponMap.get("优惠券类型"));
                        // Type "2" shows the face value followed by "折"; every other type shows it
                        // behind a currency sign.
                        if (TYPE.equals("2")) {
                            tv_denominatio.setText(DataUtil.toDisplayStr(couponMap.get("券面值") + "折"));
                        } else {
                            tv_denominatio.setText("\uffe5" + DataUtil.toDisplayStr(couponMap.get("券面值")));
                        }
                        tv_shopName.setText(DataUtil.getStr(couponMap.get("商家名称")));
                        String conditions = DataUtil.toDisplayStr(couponMap.get("使用条件"));
                        // Type "1" shows a fixed label; others build the minimum-spend text, e.g.
                        // conditions "100" gives "满100消费可使用".
                        if (TYPE.equals("1")) {
                            tv_useconditions.setText("直抵券");
                        } else {
                            StringBuffer cSB = new StringBuffer("满");
                            cSB.append(conditions);
                            cSB.append("消费可使用");
                            tv_useconditions.setText(cSB);
                        }
                        String validityDay = DataUtil.toDisplayStr(couponMap.get("开始日期")) + " ~ " + DataUtil.toDisplayStr(couponMap.get("结束日期"));
                        tv_validityDay.setText(validityDay);
                        // The event author gets a view-coupon button per row; everyone else gets a
                        // claim button whose state comes from "不可领优惠券".
                        int bs_man = DataUtil.toInt(eventData.get("作者编号"));
                        if (bs_man != UserApp.getInstance().getUserId()) {
                            int can = DataUtil.toInt(couponMap.get("不可领优惠券"));
                            tv_receive.setTextSize(18);
                            // 0 means the coupon can still be claimed: red background and "立即领取";
                            // any other value shows the gray claimed state.
                            if (can == 0) {
                                ll_coupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.event_info_coupon_red));
                                tv_receive.setText("立即领取");
                            } else {
                                ll_coupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.event_info_coupon_gray));
                                tv_receive.setText("已领取");
                            }
                            tv_receive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TextView text = (TextView) view;
                                    // Acts only while the label is "立即领取"; receiveCoupon changes
                                    // it to "已领取" on success, so later taps do nothing.
                                    if(text.getText().toString().equals("立即领取")) {
                                        // Claiming needs a logged-in user with a non-empty phone;
                                        // otherwise a command URL asking for login and phone
                                        // binding runs instead.
                                        if (UserApp.getInstance().isLoggedIn() && UserApp.getInstance().getUserPhone() != null && UserApp.getInstance().getUserPhone().length() != 0) {
                                            receiveCoupon(DataUtil.getStr(couponMap.get("ID")), ll_coupon, tv_receive);
                                        } else {
                                            UserApp.execUrl(activity, "cmd://xxx/?checkBindPhone=1&alertBindPhoneMsg=绑定手机手机后才能领取优惠券&checkLogin=4");
                                        }
                                    }
                                }
                            });
                            // For non-authors, tapping the coupon body opens the shop page using
                            // "商家编号".
                            ll_couponInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    UserApp.openUrl(activity,"act://sq_shopInfo/?itemId="+DataUtil.getStr(couponMap.get("商家编号")));
                                }
                            });
                        } else {
                            ll_coupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.event_info_coupon_red));
                            tv_receive.setTextSize(16);
                            tv_receive.setText("查看优惠券");
                            // Authors open the coupon detail activity from both the button and the
                            // body, passing the coupon "ID" and "是否过期" as STATUS.
                            tv_receive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    UserApp.openUrl(activity, "act://" + BusinessCouponInfoActivity.class.getName()
                                            + "/?itemId=" + DataUtil.getStr(couponMap.get("ID")) + "&STATUS=" + DataUtil.getStr(couponMap.get("是否过期")));
                                }
                            });
                            ll_couponInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    UserApp.openUrl(activity, "act://" + BusinessCouponInfoActivity.class.getName()
                                            + "/?itemId=" + DataUtil.getStr(couponMap.get("ID")) + "&STATUS=" + DataUtil.getStr(couponMap.get("是否过期")));
                                }
                            });
                        }
                        couponLayout.addView(view);
                    }
                    // Set only when at least one row was built; it blocks the signed-member fetch
                    // below.
                    hasCoupon = true;
                } else {
                    couponLayout.setVisibility(View.GONE);
                }
            }
        }


        // Signed members are fetched only outside the Guanjia app, for users who canEdit, and only
        // when no coupon rows are shown.
        if(!AppPackageChecker.isGuanjiaApp()) {
            if(canEdit()&&!hasCoupon) {
                loadSignedMembers(DataUtil.toInt(eventData.get("ID")));
            }
        }
    }


    /**
     * Replaces the ordinary money section with the group-buy view and uses only the first coupon
     * in the list; each text is written only when its view exists and the key is present.
     */
    public void showGroupCoupons(List<Map<String,Object>> coupons){
        View view = headerView.findViewById(R.id.layout_money);
        View line01 =headerView.findViewById(R.id.record);
        View line02 =headerView.findViewById(R.id.line_02);
        View line03 =headerView.findViewById(R.id.line_01);
        view.setVisibility(View.GONE);
        line01.setVisibility(View.GONE);
        line02.setVisibility(View.GONE);
        line03.setVisibility(View.GONE);

        Map<String,Object> couponMap = coupons.get(0);
        TextView tv_ctime = (TextView) headerView.findViewById(R.id.tv_ctime);
        TextView tv_cendTime = (TextView) headerView.findViewById(R.id.tv_cendtime);
        TextView tv_joinNum = (TextView) headerView.findViewById(R.id.tv_joinNum);
        NoScrollListView lv_groupCoupon = (NoScrollListView) headerView.findViewById(R.id.lv_groupconpon);
        if(tv_ctime!=null&&couponMap.containsKey("开始日期")){
            tv_ctime.setText("开团时间:"+couponMap.get("开始日期"));
        }
        if(tv_cendTime!=null&&couponMap.containsKey("结束日期")){
            tv_cendTime.setText(couponMap.get("结束日期")+"退回");
        }
        if(tv_joinNum!=null&&couponMap.containsKey("参团人数")){
            tv_joinNum.setText("已有"+couponMap.get("参团人数")+"人参团");
        }
        // Tiered prices from "团购券梯度价" feed GroupBuyAdapter, with "购买金额" as the current price,
        // defaulting to 0.0 when missing or unparsable.
        if(couponMap.containsKey("团购券梯度价")){
            List<Map<String,Object>> gradePricesList = DataUtil.toMapList(couponMap.get("团购券梯度价"));
            if(gradePricesList!=null&&gradePricesList.size()>0) {
                GroupBuyAdapter adapter = new GroupBuyAdapter(activity, gradePricesList);
                adapter.setPrice(DataUtil.toDouble(couponMap.get("购买金额"), 0.0));
                lv_groupCoupon.setAdapter(adapter);
            }
        }
    }

    /**
     * Sends one claim request for receiveId with the user's id and phone; on success it turns the
     * given row gray, relabels it "已领取" and tells the activity through recordGroupJoin.
     */
    public void receiveCoupon(final String receiveId,final LinearLayout ll_coupon,final TextView tv_receive) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                ll_coupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.event_info_coupon_gray));
                tv_receive.setText("已领取");
                activity.recordGroupJoin();
            }

            @Override
            public void onDataError(String errmsg) {
                // Failures and cancellation only show a toast, leaving the row claimable so the
                // user can try again.
                UserApp.showToast(errmsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast("取消操作");
            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=12841&itemId=1&addparam_receiveid="+receiveId+"&addparam_userId="+UserApp.getInstance().getUserId()+"&addparam_phone="+UserApp.getInstance().getUserPhone();
        // A zero expiry keeps the claim result from being cached, so every tap reaches the server.
        loader.cacheExpireTm = 0;
        loader.init(activity, 1);
        loader.loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume triggers the list's initial load; onViewCreated has already found
        // listFragment by then.
        if (!loaded) {
            listFragment.loadData(true, false);
            loaded = true;
        }
    }

    /**
     * Shows photoList in the grid; on tap it builds size 1, 2 and 3 URLs for every photo at click
     * time, so a later rebind's photos are used.
     */
    private void showPhotoGrid(GridView gridView) {
        gridView.setVisibility(View.VISIBLE);
        gridView.setAdapter(new ImageGridAdapter(getActivity(), photoList));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                List<String> images = new ArrayList<>();
                List<String> images2 = new ArrayList<>();
                List<String> images3 = new ArrayList<>();
                for (int i = 0; i < photoList.size(); i++) {
                    String url = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + photoList.get(i).get("ID") + "&sizeType=1&loadingImgRes=pic_ico";
                    String url2 = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + photoList.get(i).get("ID") + "&sizeType=2&loadingImgRes=pic_ico";
                    String url3 = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + photoList.get(i).get("ID") + "&sizeType=3&loadingImgRes=pic_ico";
                    images.add(url);
                    images2.add(url2);
                    images3.add(url3);
                }
                Intent intent = new Intent(getActivity(), ImageActivity.class);
                Bundle bundle = new Bundle();
                // The size 2 URLs go out as "images" and the size 3 URLs as "images2".
                bundle.putStringArrayList("images", (ArrayList<String>) images2);
                bundle.putStringArrayList("images2", (ArrayList<String>) images3);
                bundle.putString("type", "net");
                // The viewer receives position + 1, e.g. tapping the first grid photo sends 1.
                bundle.putInt("pos", position + 1);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Returns true for the author, for qualifying managers and for super managers, but never when
     * noShow is set or the event type is "7"; needs eventData.
     */
    public boolean canEdit() {
        // && binds tighter than ||, so each manager level is one clause: e.g. a province manager
        // with jurisdiction "city" passes (not "unknown" or "province"), while a city manager with
        // "city" fails.
        boolean flag = OrgRoleManager.getInstance().isNationalManager() && !"unknown".equals(jurisdiction)
                || OrgRoleManager.getInstance().isProvinceManager() && !"unknown".equals(jurisdiction) && !"province".equals(jurisdiction)
                || OrgRoleManager.getInstance().isCityManager() && !"unknown".equals(jurisdiction) && !"province".equals(jurisdiction) && !"city".equals(jurisdiction)
                || OrgRoleManager.getInstance().isAreaManager() && !"unknown".equals(jurisdiction) && !"province".equals(jurisdiction) && !"city".equals(jurisdiction) && !"area".equals(jurisdiction);
        return (DataUtil.toInt(eventData.get("作者编号")) == UserApp.getInstance().getUserId() || flag || OrgRoleManager.getInstance().isSuperManager()) && !noShow && !"7".equals(DataUtil.getStr(eventData.get("消息内容类型")));
    }

    /**
     * Fetches the signed members of event WXID for the current user with no progress dialog and no
     * cache; errors and cancellation are silently ignored, leaving the section as it was.
     */
    private void loadSignedMembers(final int WXID) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                onSignedMembersLoaded(loader);
            }

            @Override
            public void onDataError(String errmsg) {
            }

            @Override
            public void onDataCanceled() {
            }
        });
        loader.showProgress = false;
        loader.custDataUrl = UserApp.getServerUrl() + "/ct/cvt.nx?isWM=1&cvtId=11561&addparam_USRID=" + UserApp.getInstance().getUserId() + "&addparam_WXID=" + WXID;
        loader.cacheExpireTm = 0;
        loader.init(activity, 1);
        loader.loadData();
    }

    protected void onSignedMembersLoaded(CtDataLoader loader) {
        // A response without "colNameList" changes nothing, so the previous member list and
        // visibility stay on screen.
        if (loader.dataMap!=null&&loader.dataMap.containsKey("colNameList")) {
            memberList.clear();
            memberList.addAll(DataUtil.getItemList(loader.dataMap,null, "itemList", "colNameList"));
            if (memberList.size()>0) {
                signInfoLayout.setVisibility(View.VISIBLE);
                signUpText.setText(signUpCount + "人");
                // The "more" row passes the whole memberList, serialized to JSON, as a URL
                // parameter to the member list activity.
                moreNumLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("memberItems",memberList);
                        UserApp.openUrl(activity,"act://"+SqEventMemberListActivity.class.getName()+"/?memberItems="+DataUtil.toJson(map));
                    }
                });

                // 超过6人时只显示前6个头像
                SignedMemberAdapter adapter ;
                // More than six members shows only the first six avatars and enables the "more"
                // row, e.g. 9 members show 6 avatars while the "more" page gets all 9; six or
                // fewer show all of them.
                if (memberList.size() > 6) {
                    adapter = new SignedMemberAdapter(activity, memberList.subList(0, 6));
                    signUpImage.setVisibility(View.VISIBLE);
                    moreNumLayout.setClickable(true);
                } else {
                    signUpImage.setVisibility(View.GONE);
                    // setOnClickListener above makes the view clickable, so setClickable(false)
                    // must come after it to disable the row.
                    moreNumLayout.setClickable(false);
                    adapter = new SignedMemberAdapter(activity, memberList);
                }
                signedMemberGrid.setAdapter(adapter);
                signedMemberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Grid positions index straight into memberList, which is valid because
                        // the adapter shows memberList's first entries in the same order.
                        UserApp.execUrl(activity, "act://showUserInfo/?id=" + DataUtil.getStr(memberList.get(position).get("USERID")));
                    }
                });

            } else {
                signInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null unless set from outside; initView copies it into the list fragment and bindEventData
     * passes it to CtActEnvHelper, so it must be set before initView to reach both.
     */
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = null;

}
