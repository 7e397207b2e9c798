/*
 * Shows one event's detail screen as a header on top of a reply list owned by a child
 * SqEventsListFragment. initViews builds the header and wires it into that fragment, and the host
 * activity then pushes the event map into showEventInfo. showEventInfo fills the banner, photos,
 * body, address, business and coupons, then hands off to either bindGroupCoupon or
 * bindCouponLists. Coupon receipt and member loading run through CtUrlDataLoader requests with
 * callbacks, and refreshData on every resume decides whether the reply list needs reloading.
 * eventData, photoList and memberList are shared between the binders and click listeners that read
 * them later.
 */
package com.lorrazo.sq_events;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.lorrazo.sq_business.BusinessMapActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ScreenUtils;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_coupon.BusinessCouponInfoActivity;
import com.lorrazo.sq_coupon.BusinessGroupCouponInfoActivity;
import com.lorrazo.sq_coupon.MyGroupCouponActivity;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment whose own layout holds only the child reply-list fragment; all event detail views live
 * in headerView, which becomes that list's header.
 */
public class EventInfoFragment2 extends CtFragment {
    /**
     * Inflated once in initViews and reused for every showEventInfo call, so each binder must
     * reset visibility and content it changed earlier.
     */
    protected View headerView;
    /**
     * False until the first refreshData call, which does the initial full load; later calls reload
     * only when the session key changes.
     */
    protected boolean initialized = false;
    /**
     * Parsed from the "itemId" argument string through DataUtil.toInt.
     */
    protected int itemId = 0;
    /**
     * Empty until the second refreshData call, so that call always differs from the new key and
     * triggers one reload.
     */
    private String lastSessionKey = "";
    private LinearLayout commonLayout;
    private FrameLayout couponLayout;
    public LinearLayout timeLayout;
    public LinearLayout addressLayout;
    public Button signUpButton;
    /**
     * The map last passed to showEventInfo; bindCouponLists, bindGroupCoupon and canManage read
     * it, so they must run after showEventInfo has set it.
     */
    private Map<String, Object> eventData;
    private NoScrollListView photoListView;
    /**
     * Attachments after the first one; cleared at the start of each showEventInfo so repeated
     * calls don't stack photos.
     */
    private List<Map<String, Object>> photoList = new ArrayList<>();
    private LinearLayout moreNumLayout;
    private NoScrollGridView signedMemberGrid;
    /**
     * Rows from the member request; click listeners read it when clicked, not when bound, so they
     * see the current contents.
     */
    private List<Map<String, Object>> memberList = new ArrayList<>();
    private RelativeLayout signInfoLayout;
    private TextView signedNumView;
    private Button deleteButton;
    private Button modifyButton;
    private View contentLayout;
    private View htmlContentLayout;
    private WebView contentWebView;
    /**
     * Set from the event map in bindCouponLists and shown later by bindMemberList, so it holds the
     * count from the most recent bind.
     */
    private int signUpNum = 0;
    private SqEventsListFragment listFragment;
    /**
     * Jurisdiction string from the arguments; canManage compares it against "unknown", "province",
     * "city" and "area".
     */
    private String jurisdiction = "";
    /**
     * Read from the "noshow" argument, false by default; when true, canManage always returns
     * false.
     */
    private boolean hideSignUp = false;
    /**
     * Must be called before the view is created and data arrives, because listeners and loaders
     * built in this class use activity directly as their Context and callback target.
     */
    public void setActivity(SqWisqEventInfoActivity activity) {
        this.activity = activity;
    }
    private SqWisqEventInfoActivity activity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the layout declares the child reply-list fragment that
        // initViews looks up.
        return inflater.inflate(R.layout.frg_sq_eventinfo, null);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the layout exists so the child fragment declared in it can be found by id.
        initViews();
    }
    protected void initViews(){
        // Requires arguments to be set; getArguments() is dereferenced directly here.
        itemId= DataUtil.toInt(getArguments().getString("itemId"));
        jurisdiction = getArguments().getString("jurisdiction");
        hideSignUp =getArguments().getBoolean("noshow", false);
        // Header is inflated separately and later added to the child list, so all lookups below go
        // through headerView rather than the fragment's root.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.act_sq_wisq_eventinfo_lvheader, null);
        moreNumLayout = headerView.findViewById(R.id.ll_moreNum);
        commonLayout = headerView.findViewById(R.id.ll_common);
        timeLayout = headerView.findViewById(R.id.ll_time);
        addressLayout = headerView.findViewById(R.id.ll_address);
        couponLayout = headerView.findViewById(R.id.rlt_gcoupon);
        signInfoLayout = headerView.findViewById(R.id.rlt_signinfo);
        signedMemberGrid = headerView.findViewById(R.id.lv_signed_member);
        photoListView = headerView.findViewById(R.id.lv_photo);
        signedNumView=headerView.findViewById(R.id.tv_signedNum);
        contentLayout = headerView.findViewById(R.id.content);
        signUpButton=headerView.findViewById(R.id.btn_signUp);
        htmlContentLayout = headerView.findViewById(R.id.layout_html_content);
        contentWebView = headerView.findViewById(R.id.html_content);
        WebSettings webSetting = contentWebView.getSettings();
        // Returning true after loading the URL keeps link navigation inside this WebView instead
        // of handing it to another app.
        contentWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        contentWebView.setWebChromeClient(new WebChromeClient());
        // JavaScript is turned on because HTML bodies and remote pages are rendered in this
        // WebView.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDefaultTextEncodingName("UTF-8");
        // The child fragment comes from the inflated layout; the cast fails if that id holds a
        // different fragment type.
        listFragment = (SqEventsListFragment)getChildFragmentManager().findFragmentById(R.id.frg_wxreplylist);
        // When the reply list signals an action, the host activity reloads the whole event, which
        // leads back into showEventInfo.
        listFragment.setCallback(new SqEventsListFragment.Callback() {
            @Override
            public void onAction() {
                activity.loadEventData(true);
            }
        });
        listFragment.setExtraParams("type=1");
        // Adding the header makes the event detail scroll together with the replies as one list.
        listFragment.listView.addHeaderView(headerView);
        // Paging by pulling at the bottom is off for the reply list.
        listFragment.pullLoadEnabled = false;
        // Copies the field's current value; assigning urlExecEvent later does not update the child
        // fragment, though showEventInfo reads the field anew on each call.
        listFragment.urlExecEvent = urlExecEvent;
    }

    /**
     * Binds one event map into the header; called by the host activity whenever event data is
     * loaded or reloaded.
     */
    public void showEventInfo(Map<String, Object> info) {
        // Returns early once detached, since resources and views below need a live activity.
        if(getActivity()==null){
            return;
        }
        eventData = info;
        photoList.clear();
        headerView.setTag(info);
        // Hands header, map and urlExecEvent to CtActEnvHelper to bind the header's tagged views
        // from the map before the specific sections below adjust them.
        CtActEnvHelper.createCtTagUIEx(getActivity(), headerView, info, urlExecEvent);
        deleteButton=headerView.findViewById(R.id.btn_delete);
        modifyButton=headerView.findViewById(R.id.btn_modify);
        // In the guanjia app the delete and modify buttons stay hidden regardless of role;
        // otherwise canManage decides.
        if(AppPackageChecker.isGuanjiaApp()){
            deleteButton.setVisibility(View.GONE);
            modifyButton.setVisibility(View.GONE);
        }else{
            if(canManage()){
                deleteButton.setVisibility(View.VISIBLE);
                modifyButton.setVisibility(View.VISIBLE);
            }else{
                deleteButton.setVisibility(View.GONE);
                modifyButton.setVisibility(View.GONE);
            }
        }
        // The same escaped key is used as both row and column key; row 0 becomes the banner and
        // the rest feed photoList.
        final List<Map<String, Object>> picList = DataUtil.getRowList(info, null, "\u9644\u4ef6\u4fe1\u606f", "\u9644\u4ef6\u4fe1\u606f");
        final ImageView topImage = headerView.findViewById(R.id.plazapic);
        if (picList.size() != 0) {
            // Appending the current time as cacheKey makes the URL differ on every call, and
            // removeImageCache clears it too, so the banner is always fetched fresh at sizeType 3.
            String url = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + picList.get(0).get("ID") + "&sizeType=3&cacheKey=" + System.currentTimeMillis();
            // Banner height comes from ScreenUtils so the image keeps the app's banner proportion.
            topImage.getLayoutParams().height = ScreenUtils.getBannerHeight(activity);
            CtWebImageLoader.writeDebugLog = true;
            CtWebImageLoader.removeImageCache(url);
            CtWebImageLoader.loadImageUrlToView(getActivity(), topImage, url);
            // With three attachments, index 0 goes to the banner and indices 1 and 2 become
            // photoList; with one attachment the photo list is never set up.
            if (picList.size() > 1) {
                photoList.addAll(picList.subList(1, picList.size()));
                setupPhotoList(photoListView);
            }
        }
        // Appending "" turns a null type into "null", so the comparison never throws; type "7"
        // with a body renders it as inline HTML, and type "15" treats it as a URL.
        if ("7".equals(eventData.get("\u6d88\u606f\u5185\u5bb9\u7c7b\u578b") + "") && eventData.get("\u957f\u6d88\u606f\u5185\u5bb9") != null) {
            StringBuffer body = new StringBuffer();
            // Prepended style caps images and videos at the WebView width so wide media doesn't
            // force horizontal scrolling.
            body.append("<style>img{max-width:100%;height:auto}video{max-width:100%;height:auto}</style>");
            body.append(eventData.get("\u957f\u6d88\u606f\u5185\u5bb9") + "");
            // A null base URL means relative links in the HTML have no origin to resolve against.
            contentWebView.loadDataWithBaseURL(null, body.toString(), "text/html", "UTF-8", null);
            htmlContentLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else if ("15".equals(eventData.get("\u6d88\u606f\u5185\u5bb9\u7c7b\u578b") + "") && eventData.get("\u957f\u6d88\u606f\u5185\u5bb9") != null) {
            // NetUtil resolves the stored value into a full URL before loading it.
            String htmlUrl = NetUtil.resolveUrl(eventData.get("\u957f\u6d88\u606f\u5185\u5bb9") + "", activity);
            contentWebView.loadUrl(htmlUrl);
            htmlContentLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else {
            htmlContentLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

        TextView timeView = headerView.findViewById(R.id.time);
        String time = DataUtil.toStringValue(eventData.get("\u6d3b\u52a8\u65f6\u95f4"));
        // A value ending in "~", such as "9:00~", is shown as "9:00"; other values keep whatever
        // the header binding already placed there.
        if (time != null && time.endsWith("~")) {
            timeView.setText(time.substring(0, time.length() - 1));
        }
        // Reads coordinates from the captured info map at click time; if either one is empty the
        // click does nothing.
        addressLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(DataUtil.toStr(info.get("\u7eac\u5ea6")))
                        || TextUtils.isEmpty(DataUtil.toStr(info.get("\u7ecf\u5ea6")))) {
                    return;
                }
                Intent intent = new Intent(activity, BusinessMapActivity.class);
                intent.putExtra("businessaddress", DataUtil.toStringValue(info.get("\u6d3b\u52a8\u5730\u70b9")));
                intent.putExtra("businesslat", DataUtil.toStringValue(info.get("\u7eac\u5ea6")));
                intent.putExtra("businesslng", DataUtil.toStringValue(info.get("\u7ecf\u5ea6")));
                intent.putExtra("businessname", DataUtil.toStringValue(info.get("\u6807\u9898")));
                intent.putExtra("businessid", DataUtil.toStringValue(info.get("ID")));
                activity.startActivity(intent);
            }
        });

        // Only the first business in the list is shown; a missing, null or empty list hides the
        // business block.
        if (info.containsKey("\u5546\u5bb6\u4fe1\u606f") && info.get("\u5546\u5bb6\u4fe1\u606f") != null) {
            List<Map<String, Object>> businessList = DataUtil.toMapList(info.get("\u5546\u5bb6\u4fe1\u606f"));
            RelativeLayout businessLayout = (RelativeLayout) headerView.findViewById(R.id.rlt_businessInfo);
            if (businessList != null && businessList.size() > 0) {
                businessLayout.setVisibility(View.VISIBLE);
                final Map businessMap = businessList.get(0);
                TextView businessNameView = (TextView) headerView.findViewById(R.id.tv_businessName);
                businessNameView.setText(DataUtil.toStr(businessMap.get("\u5546\u5bb6\u540d\u79f0")));
                TextView businessTimeView = (TextView) headerView.findViewById(R.id.tv_businessTime);
                businessTimeView.setText("\u8425\u4e1a\u65f6\u95f4\uff1a" + DataUtil.toStr(businessMap.get("\u8425\u4e1a\u65f6\u95f4")));
                TextView businessAddressView = (TextView) headerView.findViewById(R.id.tv_businessAddress);
                businessAddressView.setText(DataUtil.toStr(businessMap.get("\u5730\u5740")));
                ImageView tellImage = (ImageView) headerView.findViewById(R.id.iv_businessTell);
                // The phone icon shows only for a non-empty number, and tapping it opens a dialing
                // command with that number.
                if (!DataUtil.getText(businessMap.get("\u5546\u5bb6\u7535\u8bdd")).equals("")) {
                    tellImage.setVisibility(View.VISIBLE);
                    tellImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserApp.openUrl(activity, "cmd://dialing/?to=" + DataUtil.toStr(businessMap.get("\u5546\u5bb6\u7535\u8bdd")));
                        }
                    });
                } else {
                    tellImage.setVisibility(View.GONE);
                }
                businessLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the block opens the shop page for the business ID.
                        UserApp.openUrl(activity, "act://sq_shopInfo/?itemId=" + String.valueOf(businessMap.get("ID")));
                    }
                });
            } else {
                businessLayout.setVisibility(View.GONE);
            }
        } else {
            headerView.findViewById(R.id.rlt_businessInfo).setVisibility(View.GONE);
        }
        // A non-empty group-coupon list takes the group path; otherwise the regular and voucher
        // coupon lists, sign-up and member list are bound instead.
        if (info.containsKey("\u56e2\u8d2d\u5238") && info.get("\u56e2\u8d2d\u5238") != null) {
            List<Map<String, Object>> groupBuyList = DataUtil.getRowList(info, null, "\u56e2\u8d2d\u5238", "\u56e2\u8d2d\u5238");
            if (groupBuyList != null && groupBuyList.size() > 0) {
                couponLayout.setVisibility(View.VISIBLE);
                bindGroupCoupon(groupBuyList);
            } else {
                couponLayout.setVisibility(View.GONE);
                bindCouponLists();
            }
        } else {
            couponLayout.setVisibility(View.GONE);
            bindCouponLists();
        }
    }
    /**
     * Rebuilds both coupon lists from eventData and counts them; the sign-up button and member
     * list are handled only when both counts are zero.
     */
    public void bindCouponLists(){
        int couponSum=0;
        int djCouponSum=0;
        // Stored now so bindMemberList can show it once the member request returns.
        signUpNum = DataUtil.toInt(eventData.get("\u62a5\u540d\u4eba\u6570"));
        View moneyLayout = headerView.findViewById(R.id.layout_money);
        if(AppPackageChecker.isGuanjiaApp()){
            moneyLayout.setVisibility(View.GONE);
        }else{
            // The money row shows only when the amount field has text.
            if (DataUtil.getText(eventData.get("\u6d3b\u52a8\u91d1\u989d")).equals("")) {
                moneyLayout.setVisibility(View.GONE);
            } else {
                moneyLayout.setVisibility(View.VISIBLE);
            }
        }
        LinearLayout couponListLayout=headerView.findViewById(R.id.ll_couponlist);
        // Null check covers a header layout that lacks the list; removeAllViews keeps repeated
        // binds from duplicating items.
        if (couponListLayout != null) {
            couponListLayout.removeAllViews();
            // When the key is null the list's visibility is left as it was.
            if (eventData.get("\u4f18\u60e0\u5238") != null) {
                List<Map<String, Object>> couponList = DataUtil.getRowList(eventData, null, "\u4f18\u60e0\u5238", "\u4f18\u60e0\u5238");
                if (couponList != null && couponList.size() > 0) {
                    couponSum=couponList.size();
                    couponListLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < couponList.size(); i++) {
                        View couponItemView = LayoutInflater.from(activity).inflate(R.layout.event_coupon_item, null);
                        TextView couponDenominationView = couponItemView.findViewById(R.id.tv_denomination);
                        TextView couponTypeView = couponItemView.findViewById(R.id.tv_useconditions);
                        TextView couponValiditydayView = couponItemView.findViewById(R.id.tv_validityDay);
                        TextView couponShopNameView = couponItemView.findViewById(R.id.tv_shopName);
                        TextView couponShopView = couponItemView.findViewById(R.id.tv_receive);
                        LinearLayout couponInfoLayout = couponItemView.findViewById(R.id.ll_couponInfo);
                        final Map<String, Object> couponMap = couponList.get(i);
                        String couponType = DataUtil.toStringValue(couponMap.get("\u4f18\u60e0\u5238\u7c7b\u578b"));
                        // Type "2" shows the face value followed by a suffix, while every other
                        // type prefixes it with a currency sign.
                        if (couponType.equals("2")) {
                            couponDenominationView.setText(DataUtil.toStr(couponMap.get("\u5238\u9762\u503c") + "\u6298"));
                        } else {
                            couponDenominationView.setText("\uffe5" + DataUtil.toStr(couponMap.get("\u5238\u9762\u503c")));
                        }
                        couponShopNameView.setText(DataUtil.toStringValue(couponMap.get("\u5546\u5bb6\u540d\u79f0")));
                        String conditions = DataUtil.toStr(couponMap.get("\u4f7f\u7528\u6761\u4ef6"));
                        // Type "1" shows a fixed label; any other type builds its text from the
                        // usage-condition amount between two fixed strings.
                        if (couponType.equals("1")) {
                            couponTypeView.setText("\u76f4\u62b5\u5238");
                        } else {
                            StringBuffer tempCompute = new StringBuffer("\u6ee1");
                            tempCompute.append(conditions).append("\u5143\u6d88\u8d39\u53ef\u4f7f\u7528");
                            couponTypeView.setText(tempCompute);
                        }
                        couponValiditydayView.setText(DataUtil.toStr(couponMap.get("\u5f00\u59cb\u65e5\u671f")) + " ~ " + DataUtil.toStr(couponMap.get("\u7ed3\u675f\u65e5\u671f")));
                        // Non-authors get claim controls; the event's author only gets links to
                        // view each coupon.
                        if (!(DataUtil.toInt(eventData.get("\u4f5c\u8005\u7f16\u53f7")) == UserApp.getInstance().getUserId())) {
                            // A value of 0 means the coupon can still be claimed; any other value
                            // shows the claimed state.
                            int isReceive = DataUtil.toInt(couponMap.get("\u4e0d\u53ef\u9886\u4f18\u60e0\u5238"));
                            couponShopView.setTextSize(18);
                            if (isReceive == 0) {
                                couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_02));
                                couponShopView.setText("\u7acb\u5373\u9886\u53d6");
                            } else {
                                couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_03));
                                couponShopView.setText("\u5df2\u9886\u53d6");
                            }
                            couponShopView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Branches on the button's current text, so after
                                    // receiveCoupon switches it to the claimed label, further taps
                                    // do nothing.
                                    String str = ((TextView) v).getText().toString();
                                    if (str.equals("\u7acb\u5373\u9886\u53d6")) {
                                        // Claiming needs a logged-in user with a non-empty phone;
                                        // otherwise a command runs that asks for phone binding and
                                        // login.
                                        if (UserApp.getInstance().isLoggedIn() && UserApp.getInstance().getPhone() != null && UserApp.getInstance().getPhone().length() != 0) {
                                            // The same view is passed as both arguments, so on
                                            // success its background and text both change.
                                            receiveCoupon(DataUtil.toStringValue(couponMap.get("ID")), couponShopView, couponShopView);
                                        } else {
                                            String cmdString = "cmd://xxx/?checkBindPhone=1" + "&alertBindPhoneMsg=\u7ed1\u5b9a\u624b\u673a\u624b\u673a\u540e\u624d\u80fd\u9886\u53d6\u4f18\u60e0\u5238&checkLogin=4";
                                            UserApp.runUrlCommand(activity, cmdString);
                                        }
                                    }
                                }
                            });
                            couponInfoLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the coupon body opens the issuing shop by its shop
                                    // number.
                                    UserApp.openUrl(activity, "act://sq_shopInfo/?itemId=" + DataUtil.toStringValue(couponMap.get("\u5546\u5bb6\u7f16\u53f7")));
                                }
                            });
                        } else {
                            couponShopView.setTextSize(16);
                            couponShopView.setText("\u67e5\u770b\u4f18\u60e0\u5238");
                            couponShopView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The author's view link passes the coupon ID and its expiry
                                    // field as STATUS.
                                    UserApp.openUrl(activity, "act://" + BusinessCouponInfoActivity.class.getName() + "/?itemId=" + DataUtil.toStringValue(couponMap.get("ID")) + "&STATUS=" + DataUtil.toStringValue(couponMap.get("\u662f\u5426\u8fc7\u671f")));
                                }
                            });
                            couponInfoLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserApp.openUrl(activity, "act://" + BusinessCouponInfoActivity.class.getName() + "/?itemId=" + DataUtil.toStringValue(couponMap.get("ID")) + "&STATUS=" + DataUtil.toStringValue(couponMap.get("\u662f\u5426\u8fc7\u671f")));
                                }
                            });
                        }
                        couponListLayout.addView(couponItemView);
                    }
                } else {
                    couponListLayout.setVisibility(View.GONE);
                }
            }
        }
        // Builds the voucher list the same way as the coupon list above, but with purchase windows
        // and prices.
        LinearLayout djCouponListLayout = headerView.findViewById(R.id.ll_djcouponlist);
        if (djCouponListLayout != null) {
            djCouponListLayout.removeAllViews();
            if (eventData.get("\u4ee3\u91d1\u5238") != null) {
                List<Map<String, Object>> couponList = DataUtil.getRowList(eventData, null, "\u4ee3\u91d1\u5238", "\u4ee3\u91d1\u5238");
                if (couponList != null && couponList.size() > 0) {
                    djCouponSum=couponList.size();
                    djCouponListLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < couponList.size(); i++) {
                        View couponItemView = LayoutInflater.from(activity).inflate(R.layout.event_coupon_item, null);
                        TextView couponDenominationView = couponItemView.findViewById(R.id.tv_denomination);
                        TextView couponTypeView = couponItemView.findViewById(R.id.tv_useconditions);
                        TextView couponValiditydayView = couponItemView.findViewById(R.id.tv_validityDay);
                        TextView couponShopNameView = couponItemView.findViewById(R.id.tv_shopName);
                        TextView couponShopView = couponItemView.findViewById(R.id.tv_receive);
                        LinearLayout couponInfoLayout = couponItemView.findViewById(R.id.ll_couponInfo);
                        final Map<String, Object> couponMap = couponList.get(i);
                        couponTypeView.setText("\u4ee3\u91d1\u5238\uffe5" + DataUtil.toStr(couponMap.get("\u5238\u9762\u503c")));
                        couponShopNameView.setText(DataUtil.toStringValue(couponMap.get("\u5546\u5bb6\u540d\u79f0")));
                        // Shows the purchase end date followed by a fixed suffix.
                        couponValiditydayView.setText(DataUtil.toStr(couponMap.get("\u8d2d\u4e70\u7ed3\u675f\u65e5\u671f")) + "\u8d2d\u4e70\u622a\u6b62");
                        // A purchase amount above 0 shows the price; 0, or a value DataUtil can't
                        // read, shows the free label.
                        if (DataUtil.toDouble(couponMap.get("\u8d2d\u4e70\u91d1\u989d"), 0.0) > 0) {
                            couponDenominationView.setText("\uffe5" + DataUtil.toStr(couponMap.get("\u8d2d\u4e70\u91d1\u989d")));
                        } else {
                            couponDenominationView.setText("\u514d\u8d39");
                        }
                        if (!(DataUtil.toInt(eventData.get("\u4f5c\u8005\u7f16\u53f7")) == UserApp.getInstance().getUserId())) {
                            couponShopView.setTextSize(18);
                            couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_02));
                            String purchaseStartTime = DataUtil.toStr(couponMap.get("\u8d2d\u4e70\u5f00\u59cb\u65e5\u671f"));
                            String purchaseEndTime = DataUtil.toStr(couponMap.get("\u8d2d\u4e70\u7ed3\u675f\u65e5\u671f"));
                            // The current time is formatted and then parsed back, which truncates
                            // it to whole seconds like the two stored bounds.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String current_time = sdf.format(new Date(System.currentTimeMillis()));
                            try {
                                long startTime = sdf.parse(purchaseStartTime).getTime();
                                long endTime = sdf.parse(purchaseEndTime).getTime();
                                long currentTime = sdf.parse(current_time).getTime();
                                // If now is before the start or after the end, a disabled
                                // background and label are shown and no click handler is attached.
                                if (startTime > currentTime) {
                                    couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_03));
                                    couponShopView.setText("\u672a\u5f00\u59cb");
                                } else if (endTime < currentTime) {
                                    couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_03));
                                    couponShopView.setText("\u5df2\u7ed3\u675f");
                                } else {
                                    // A missing limit counts as 0, and a limit of 0 or less
                                    // disables buying or claiming.
                                    int maxCount = DataUtil.toIntOrDefault(couponMap.get("\u6700\u5927\u9650\u8d2d\u6570\u91cf"), 0);
                                    // Paid coupons are bought, free ones are received directly
                                    if (DataUtil.toDouble(couponMap.get("\u8d2d\u4e70\u91d1\u989d"), 0.0) > 0) {
                                        if (maxCount <= 0) {
                                            couponShopView.setText("\u4e0d\u53ef\u8d2d\u4e70");
                                            couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_03));
                                        } else {
                                            couponShopView.setText("\u7acb\u5373\u8d2d\u4e70");
                                            couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_02));
                                            couponShopView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Buying requires login; the order, event title,
                                                    // first attachment ID (empty if none) and event ID
                                                    // go to the payment screen with couponType=1.
                                                    if (UserApp.getInstance().isLoggedIn()) {
                                                        List<Map<String, Object>> picList = DataUtil.getRowList(eventData, null, "\u9644\u4ef6\u4fe1\u606f", "\u9644\u4ef6\u4fe1\u606f");
                                                        UserApp.openUrl(activity, "act://pay_detail/?orderInfo=" + DataUtil.mapToString(couponMap) + "&activityName=" + DataUtil.toStringValue(eventData.get("\u6807\u9898")) + "&picId=" + (picList.size() > 0 ? DataUtil.toStringValue(picList.get(0).get("ID")) : "") + "&activityId=" + DataUtil.toStringValue(eventData.get("ID")) + "&couponType=1");
                                                    } else {
                                                        UserApp.runUrlCommand(activity, "cmd://sww/?checkLogin=4");
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        if (maxCount <= 0) {
                                            couponShopView.setText("\u4e0d\u53ef\u9886\u53d6");
                                            couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_03));
                                        } else {
                                            couponShopView.setText("\u514d\u8d39\u9886\u53d6");
                                            couponShopView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_02));
                                            couponShopView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Free vouchers need login and a bound phone, like
                                                    // regular coupons.
                                                    if (UserApp.getInstance().isLoggedIn() && UserApp.getInstance().getPhone() != null && UserApp.getInstance().getPhone().length() != 0) {
                                                        receiveDjCoupon(DataUtil.toStringValue(couponMap.get("ID")), couponShopView);
                                                    } else {
                                                        String cmdString = "cmd://xxx/?checkBindPhone=1" + "&alertBindPhoneMsg=\u7ed1\u5b9a\u624b\u673a\u624b\u673a\u540e\u624d\u80fd\u9886\u53d6\u4ee3\u91d1\u5238&checkLogin=4";
                                                        UserApp.runUrlCommand(activity, cmdString);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            couponInfoLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserApp.openUrl(activity, "act://sq_shopInfo/?itemId=" + DataUtil.toStringValue(couponMap.get("\u5546\u5bb6\u7f16\u53f7")));
                                }
                            });
                        } else {
                            couponShopView.setTextSize(16);
                            couponShopView.setText("\u67e5\u770b\u4ee3\u91d1\u5238");
                            couponShopView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The author's view opens the group-coupon detail with
                                    // couponType=1.
                                    UserApp.openUrl(activity, "act://" + BusinessGroupCouponInfoActivity.class.getName() + "/?itemId=" + DataUtil.toStringValue(couponMap.get("ID")) + "&couponType=1");
                                }
                            });
                            couponInfoLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserApp.openUrl(activity, "act://" + BusinessGroupCouponInfoActivity.class.getName() + "/?itemId=" + DataUtil.toStringValue(couponMap.get("ID")) + "&couponType=1");
                                }
                            });
                        }
                        djCouponListLayout.addView(couponItemView);
                    }
                } else {
                    djCouponListLayout.setVisibility(View.GONE);
                }
            }
        }
        // Only with no coupons of either kind does the screen load members (for managers) and
        // decide the sign-up button.
        if(couponSum==0&&djCouponSum==0) {
            if (canManage()) {
                loadMemberList(DataUtil.toInt(eventData.get("ID")));
            }
            // The button shows only when this flag field is "0" and the viewer isn't the author;
            // the host activity then loads the viewer's sign-up state.
            if (DataUtil.getText(eventData.get("\u4e0d\u663e\u793a\u62a5\u540d\u6309\u94ae")).equals("0")) {
                if (UserApp.getInstance().getUserId() != DataUtil.toInt(eventData.get("\u4f5c\u8005\u7f16\u53f7"))) {
                    signUpButton.setVisibility(View.VISIBLE);
                    activity.loadSignUpStatus();
                } else {
                    signUpButton.setVisibility(View.GONE);
                }
            } else {
                signUpButton.setVisibility(View.GONE);
            }
        }
        // Category "10" hides the address, time and money rows whatever was decided above.
        if (DataUtil.toStringValue(eventData.get("\u6d88\u606f\u7c7b\u522b")).equals("10")) {
            addressLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            moneyLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Binds only the first group coupon; the plain money row is hidden because this block shows
     * its own price.
     */
    public void bindGroupCoupon(List<Map<String,Object>> groupBuyList){
        headerView.findViewById(R.id.layout_money).setVisibility(View.GONE);
        final Map<String,Object> groupBuyMap = groupBuyList.get(0);
        TextView groupCdateView = headerView.findViewById(R.id.tv_ctime);
        TextView groupJoinNumView = headerView.findViewById(R.id.tv_joinNum);
        TextView groupPriceView = headerView.findViewById(R.id.tv_money);
        Button groupBuyView = headerView.findViewById(R.id.btn_bug);
        NoScrollListView groupBuyListView = headerView.findViewById(R.id.lv_groupconpon);
        // Lookups are null-checked because the header layout may lack these views; missing keys
        // leave the existing text.
        if (groupCdateView != null) {
            if (groupBuyMap.containsKey("\u8d2d\u4e70\u7ed3\u675f\u65e5\u671f")) {
                groupCdateView.setText(groupBuyMap.get("\u8d2d\u4e70\u7ed3\u675f\u65e5\u671f") + "\u56e2\u8d2d\u7ed3\u675f");
            }
        }
        if (groupJoinNumView != null) {
            if (groupBuyMap.containsKey("\u53c2\u56e2\u4eba\u6570")) {
                groupJoinNumView.setText("\u5df2\u6709" + groupBuyMap.get("\u53c2\u56e2\u4eba\u6570") + "\u4eba\u53c2\u56e2");
            }
        }
        // The tier list gets the base purchase amount through setPrice so it can show tiers
        // against it.
        if (groupBuyMap.containsKey("\u56e2\u8d2d\u5238\u68af\u5ea6\u4ef7")) {
            List<Map<String, Object>> couponEls = DataUtil.toMapList(groupBuyMap.get("\u56e2\u8d2d\u5238\u68af\u5ea6\u4ef7"));
            if (couponEls != null && couponEls.size() > 0) {
                GroupBuyAdapter groupBuyAdapter = new GroupBuyAdapter(activity, couponEls);
                groupBuyAdapter.setPrice(DataUtil.toDouble(groupBuyMap.get("\u8d2d\u4e70\u91d1\u989d"), 0.0));
                groupBuyListView.setAdapter(groupBuyAdapter);
            }
        }
        // At most two decimal places in the default locale, so 10.0 shows as "10" and 12.5 as
        // "12.5".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        groupPriceView.setText("\uffe5" + nf.format(DataUtil.toDouble(groupBuyMap.get("\u8d2d\u4e70\u91d1\u989d"), 0.0)));
        // The button's tag holds a command string: the group detail command for the author, and
        // for others the buy command or an empty tag depending on the time window.
        if (UserApp.getInstance().getUserId() == DataUtil.toInt(eventData.get("\u4f5c\u8005\u7f16\u53f7"))) {
            groupBuyView.setTag("cmd://wx_groupdetail/");
            groupBuyView.setText("\u67e5\u770b\u56e2\u8d2d\u8be6\u60c5");
        } else {
            String purchaseStartTime = DataUtil.toStr(groupBuyMap.get("\u8d2d\u4e70\u5f00\u59cb\u65e5\u671f"));
            String purchaseEndTime = DataUtil.toStr(groupBuyMap.get("\u8d2d\u4e70\u7ed3\u675f\u65e5\u671f"));
            // Same second-precision window check as the voucher list: before the start or after
            // the end shows a gray disabled style.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String current_time = sdf.format(new Date(System.currentTimeMillis()));
            try {
                long startTime = sdf.parse(purchaseStartTime).getTime();
                long endTime = sdf.parse(purchaseEndTime).getTime();
                long currentTime = sdf.parse(current_time).getTime();
                if (startTime > currentTime) {
                    groupBuyView.setTag("");
                    groupBuyView.setText("\u56e2\u8d2d\u672a\u5f00\u59cb");
                    groupBuyView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
                    groupBuyView.setTextColor(activity.getResources().getColor(R.color.lr_grayD2));
                } else if (endTime < currentTime) {
                    groupBuyView.setTag("");
                    groupBuyView.setText("\u56e2\u8d2d\u5df2\u7ed3\u675f");
                    groupBuyView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
                    groupBuyView.setTextColor(activity.getResources().getColor(R.color.lr_grayD2));
                } else {
                    groupBuyView.setTag("cmd://wx_bug/");
                    groupBuyView.setText("\u7acb\u5373\u8d2d\u4e70");
                    groupBuyView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_bg_hollow_red));
                    groupBuyView.setTextColor(activity.getResources().getColor(R.color.lr_red));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Sends a voucher claim; on result "0" it notifies the host, shows a dialog whose positive
     * button opens the user's vouchers, and reloads the reply list.
     */
    public void receiveDjCoupon(String receiveId,final TextView receiveState) {
        CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
        urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                String resultCode = dataLoader.resultCode;
                if (resultCode.equals("0")) {
                    activity.reportGroupEnter();
                    UserApp.showDialog(UserApp.createAlertBuilder((Context) activity).setTitle("\u63d0\u793a").setMessage("\u4ee3\u91d1\u5238\u9886\u53d6\u6210\u529f")
                            .setPositiveButton("\u67e5\u770b\u4ee3\u91d1\u5238", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UserApp.openUrl(activity, "act://" + MyGroupCouponActivity.class.getName() + "/?couponType=1");
                                }
                            }).setNegativeButton("\u8fd4\u56de", null).create());
                    listFragment.reloadData(true);
                }
            }
            @Override
            public void onDataError(String message) {
                // Errors and cancellations are shown as toasts.
                UserApp.showToast(message);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast("\u53d6\u6d88\u64cd\u4f5c");
            }
            @Override
            public void afterFetchData() {
            }
        });
        urlDataLoader.showProgress = true;
        // Request carries the voucher ID, the current user ID and phone as addparam values.
        urlDataLoader.custDataUrl=UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=710823&itemId=1"+"&addparam_tgqId="+receiveId+"&addparam_userId="+UserApp.getInstance().getUserId()+"&addparam_phone="+UserApp.getInstance().getPhone();
        urlDataLoader.cacheExpireTm=0;
        urlDataLoader.init(activity, 1);
        urlDataLoader.loadData();
    }
    /**
     * Sends a coupon claim and, only on result "0", switches the view to the claimed background
     * and label and notifies the host activity.
     */
    public void receiveCoupon(String receiveId, final TextView receiveView, final TextView receiveState) {
        CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
        urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // Any other result code leaves the button unchanged, so the user can tap again.
                if (!"0".equals(dataLoader.resultCode)) {
                    return;
                }
                receiveView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wisq_event_coupon_bg_03));
                receiveState.setText("\u5df2\u9886\u53d6");
                activity.reportGroupEnter();
            }
            @Override
            public void onDataError(String message) {
                UserApp.showToast(message);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast("\u53d6\u6d88\u64cd\u4f5c");
            }
            @Override
            public void afterFetchData() {
            }
        });
        urlDataLoader.showProgress = true;
        // Request carries the coupon ID, user ID and phone; progress is shown while it runs.
        urlDataLoader.custDataUrl=UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=12841&itemId=1"+"&addparam_receiveid="+receiveId+"&addparam_userId="+UserApp.getInstance().getUserId()+"&addparam_phone="+UserApp.getInstance().getPhone();
        urlDataLoader.cacheExpireTm=0;
        urlDataLoader.init(activity, 1);
        urlDataLoader.loadData();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks whether the reply list needs a first load or a reload.
        refreshData();
    }
    /**
     * The first call does a full load; later calls compare a key built from the user's UID and an
     * update counter, and reload only if it changed.
     */
    public void refreshData(){
        if(!initialized){

            listFragment.loadData(true,false);
            initialized=true;

        }else{
            // If the counter moves from 3 to 4, the key changes from "...&DTID=3" to "...&DTID=4"
            // and the list reloads once; an unchanged key skips the reload.
            String sessionKey = "UID=" + UserApp.getInstance().getUid() + "&DTID=" + UserApp.getInstance().getUpdateCounter("WISQ_EVENTINFO"+UserApp.getInstance().getUserId());
            if(!lastSessionKey.equals(sessionKey)){
                lastSessionKey=sessionKey;
                listFragment.reloadData(true);
            }

        }
    }
    /**
     * Null by default; initViews copies it into the reply list once and showEventInfo passes it on
     * each bind, so it must be set before initViews to reach the list.
     */
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent =null;
    /**
     * Shows photoList in the given list and opens a full-screen viewer on tap.
     */
    private void setupPhotoList(NoScrollListView pv) {
        pv.setVisibility(View.VISIBLE);
        pv.setAdapter(new EventInfoAdapter(getActivity(), photoList));
        pv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> imgUrl = new ArrayList<String>();
                ArrayList<String> imgUrlbig = new ArrayList<String>();
                ArrayList<String> imgUrlsmall = new ArrayList<String>();
                // URLs are rebuilt from photoList at tap time, so they match the photos currently
                // shown.
                for (int i = 0; i < photoList.size(); i++) {
                    String url = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + photoList.get(i).get("ID") + "&sizeType=1&loadingImgRes=pic_ico";
                    String url1 = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + photoList.get(i).get("ID") + "&sizeType=2&loadingImgRes=pic_ico";
                    String url2 = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + photoList.get(i).get("ID") + "&sizeType=3&loadingImgRes=pic_ico";
                    imgUrl.add(url);
                    imgUrlbig.add(url1);
                    imgUrlsmall.add(url2);
                }
                Intent intent = new Intent(getActivity(), ImageActivity.class);
                Bundle bundle = new Bundle();
                // The viewer gets sizeType 2 under "images" and sizeType 3 under "images2".
                bundle.putStringArrayList("images", imgUrlbig);
                bundle.putStringArrayList("images2", imgUrlsmall);
                bundle.putString("type", "net");
                // The tapped position is passed one-based, so the first photo is sent as 1.
                bundle.putInt("pos", position + 1);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
    }
    // The author, admins whose role covers the event's jurisdiction and super admins may manage it,
    // unless managing is hidden or the content is HTML
    public boolean canManage() {
        // Role checks narrow by jurisdiction: county admins pass unless it's "unknown"; city
        // admins are also barred for "province"; province admins for "city" too; country admins
        // for "area" too. With "city", only a county admin passes.
        boolean hasPower=false;
        // A null jurisdiction matches none of the literals, so every role check treats it like any
        // unlisted value.
        boolean countyAdmin = OrgRoleManager.getInstance().isCountyAdmin() && !"unknown".equals(jurisdiction);
        boolean cityAdmin = OrgRoleManager.getInstance().isCityAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction);
        boolean provinceAdmin = OrgRoleManager.getInstance().isProvinceAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction) && !"city".equals(jurisdiction);
        boolean countryAdmin = OrgRoleManager.getInstance().isCountryAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction) && !"city".equals(jurisdiction) && !"area".equals(jurisdiction);
        if(countyAdmin||cityAdmin||provinceAdmin||countryAdmin){hasPower=true;}
        // The author and super admins pass regardless of jurisdiction.
        hasPower = DataUtil.toInt(eventData.get("\u4f5c\u8005\u7f16\u53f7")) == UserApp.getInstance().getUserId() || hasPower || OrgRoleManager.getInstance().isSuperAdmin();
        // The "noshow" argument overrides every grant above.
        hasPower=hasPower&&!hideSignUp;
        // Type "7" denies management even to the author.
        if ("7".equals(DataUtil.toStringValue(eventData.get("\u6d88\u606f\u5185\u5bb9\u7c7b\u578b")))) {
            hasPower = false;
        }
        return hasPower;
    }
    /**
     * Fetches the signed-up members of event wxId without a progress indicator; errors and
     * cancellations are ignored.
     */
    private void loadMemberList(int wxId) {
        CtUrlDataLoader bdl = new CtUrlDataLoader();
        bdl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                bindMemberList(dataLoader);
            }

            @Override
            public void onDataError(String error) {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        bdl.showProgress = false;

        // Passes the current user ID and the event ID as addparam values.
        bdl.custDataUrl=UserApp.getServerUrl() + "/ct/cvt.nx?isWM=1&cvtId=11561&addparam_USRID="
                + UserApp.getInstance().getUserId() +
                "&addparam_WXID=" + wxId;
        bdl.cacheExpireTm=0;
        bdl.init(activity, 1);
        bdl.loadData();
    }

    /**
     * Fills memberList from the response and shows up to four members, with a "more" entry that
     * opens the full list.
     */
    protected void bindMemberList(CtDataLoader dataLoader) {
        // A response without colNameList leaves the previous list and views untouched.
        if (dataLoader.dataMap == null || !dataLoader.dataMap.containsKey("colNameList")){
            return;
        }
        memberList.clear();
        memberList.addAll(DataUtil.getRowList(dataLoader.dataMap, null, "itemList", "colNameList"));
        if(memberList.size()>0){
            signInfoLayout.setVisibility(View.VISIBLE);
            // Shows signUpNum from the last coupon bind, not the number of rows returned.
            signedNumView.setText("\u5df2\u62a5\u540d"+signUpNum+"\u4eba");
            moreNumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String,Object> rMap = new HashMap<String, Object>();
                    // The whole member list is serialized into the URL for the member list screen.
                    rMap.put("memberItems", memberList);
                    UserApp.openUrl(activity, "act://"+SqEventMemberListActivity.class.getName()+"/?memberItems="+ DataUtil.mapToString(rMap));
                }
            });
            SignedMemberAdapter adapter;
            // Five members show the first four, backed by the same list, plus the "more" entry;
            // four or fewer show all and hide it.
            if(memberList.size()>4){
                adapter = new SignedMemberAdapter(activity, memberList.subList(0,4));
                moreNumLayout.setVisibility(View.VISIBLE);
            }else{
                moreNumLayout.setVisibility(View.GONE);
                adapter = new SignedMemberAdapter(activity, memberList);
            }
            signedMemberGrid.setAdapter(adapter);
            signedMemberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions 0 to 3 in the grid match the same indices in memberList, so the
                    // tapped user's ID comes from memberList.
                    UserApp.runUrlCommand(activity, "act://showUserInfo/?id="+DataUtil.toStringValue(memberList.get(position).get("USERID")));
                }
            });
        }else{
            // An empty result hides the whole sign-up info block.
            signInfoLayout.setVisibility(View.GONE);
        }

    }
}
