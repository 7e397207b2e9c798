/*
 * Shows one shop's home page as an event list whose header carries the shop's details, picture
 * banner, publish actions and earnings bar. onCreate reads the "itemId" extra and initViews
 * attaches the header to the list fragment. onResume reloads the list through refreshIfChanged,
 * and every finished load copies the adapter's dataMap into shopDataMap, then rebuilds the banner
 * and rebinds the header. Command URLs from the page, the header and the list all reach
 * handleUrlCommand. That method opens pictures, publish screens, sharing or order management, or
 * posts collect hits. shopDataMap, picList and shareData are empty or null until the first load,
 * so commands that need them do nothing before then.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.ad.BannerItemClickListener;
import com.lorrazo.sq_common.ad.BannerViewBuilder;
import com.lorrazo.sq_common.ad.BannerViewPager;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.share.ChatShareItem;
import com.lorrazo.sq_common.share.LifeCircleShareItem;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_common.util.ScreenUtils;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_coupon.SqPublishGroupConponActivity;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqBusinessHomepageActivity extends CtFragmentActivity {
    /**
     * The key built in refreshIfChanged always starts with "UID=", so it never equals this empty
     * start value and the first resume always reloads.
     */
    private String lastRefreshKey = "", emptyText="";
    /**
     * Set in initViews from the layout's fragment; the header, the command listener and every
     * reload go through it.
     */
    public BusinessEventListFragment eventListFragment;
    /**
     * Null until the first load finishes; the share and publish paths check for this before using
     * shop fields.
     */
    private Map<String, Object> shopDataMap;
    private View headerView;
    private LinearLayout publishLayout, addressLayout, bottomLayout;
    private ImageView shareButton;
    private BannerViewPager adBanner;
    /**
     * Cleared and refilled on each load; the banner pages and the all-pictures command both read
     * it.
     */
    private List<Map<String, Object>> picList = new ArrayList<>();
    /**
     * itemId comes from the launching intent and goes into the share link, order-manager URL,
     * withdraw URL and hit posts; shopIntro is filled in bindShopInfo.
     */
    private String itemId, shopIntro;
    private TextView picCountText;
    /**
     * Stays null until bindShopInfo runs, so the share command is ignored before then.
     */
    private ShareContent shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemId = getIntent().getStringExtra("itemId");
        setContentView(R.layout.act_sq_business_homepage);
        initViews();
        // Called here with an empty map and no view; bindShopInfo calls it again with headerView
        // and the loaded shop record, passing the same listener both times.
        CtActEnvHelper.createCtTagUIEx(this, null, new HashMap<String, Object>(), viewUrlExecListener);
    }

    private void initViews() {
        shareButton = findViewById(R.id.iv_share);
        bottomLayout = findViewById(R.id.ll_bottom);
        // The fragment must be looked up first, because the header is added to its listView below.
        eventListFragment = (BusinessEventListFragment) getPageFragmentById(R.id.frg_wxlist);
        // The null check keeps a second call from adding the same header to the list again.
        if (headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_business_homepage_header, null);
            publishLayout = headerView.findViewById(R.id.ll_publish);
            adBanner = headerView.findViewById(R.id.layout_ad);
            // The banner height comes from ScreenUtils.getBannerHeight rather than from the header
            // layout.
            adBanner.getLayoutParams().height = ScreenUtils.getBannerHeight(this);
            picCountText = headerView.findViewById(R.id.tv_picCount);
            addressLayout = headerView.findViewById(R.id.ll_address);
            eventListFragment.listView.addHeaderView(headerView);
        }
        // Command URLs raised inside the list go to the same handler as those in the header.
        eventListFragment.urlExecListener = viewUrlExecListener;
        eventListFragment.setOnDataLoadedListener(new BaseListFragment.OnDataLoadedListener() {
            @Override
            public void onDataLoaded(List<Map<String, Object>> dataList) {
                // The shop record is read from the adapter's dataMap, not from dataList; the
                // banner is rebuilt before the header is rebound, and both run again on every
                // reload, including the one after a withdraw.
                shopDataMap = eventListFragment.adapter.dataMap;
                updateBanner();
                bindShopInfo(shopDataMap);
            }
        });
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        // Each return to the page checks whether the user or data counter changed since the last
        // load.
        refreshIfChanged();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    public void refreshIfChanged() {
        // The key joins the user token, the update counter for "PLAZAWXBBS_" plus the user id, and
        // the REFRESH_CUR_ORG query string.
        String nk = "UID=" + UserApp.getInstance().getUserToken() + "&DTID=" + UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId()) + "&" + ParamUtils.buildQueryString(new String[]{"REFRESH_CUR_ORG"});
        // A reload happens only when a part of the key changes. For example, if the counter moves
        // from 5 to 6, "DTID=5" becomes "DTID=6" and the list reloads once. Resuming again with
        // the counter still at 6 does nothing.
        if (!lastRefreshKey.equals(nk)) {
            lastRefreshKey = nk;
            eventListFragment.reloadData(true);
        }
    }

    private void updateBanner() {
        // Clearing first stops a reload from appending the same pictures twice.
        picList.clear();
        List<Map<String, Object>> subData = DataUtil.getMapList(shopDataMap, null, "附件信息", "附件信息");
        // A null or empty attachment list leaves picList empty, so the count reads "0张" and the
        // banner gets no pages.
        if (subData != null && subData.size() > 0) {
            picList.addAll(subData);
        }
        // The count is the entry total plus "张"; three attachments give "3张".
        picCountText.setText(picList.size() + "张");
        BannerViewBuilder bannerViewBuilder = new BannerViewBuilder() {
            @Override
            protected List<View> createViews() {
                List<View> list = new ArrayList<>();
                for (Map<String, Object> pic : picList) {
                    // Each page's image URL uses that attachment's "ID" as itemId; the other
                    // parameters are fixed.
                    String url = UserApp.getServerBaseUrl() + "ct/cv.nx?cvId=12901&itemId=" + DataUtil.getString(pic.get("ID")) + "&sizeType=3&addparam_P_IMGDN=1";
                    View view = getLayoutInflater().inflate(R.layout.act_sq_business_homepage_pic, null);
                    ImageView imageView = view.findViewById(R.id.image);
                    CtWebImageLoader.loadImageUrlToView(SqBusinessHomepageActivity.this, imageView, url);
                    // The attachment map rides on the view as its tag.
                    imageView.setTag(pic);
                    // The image is detached from its inflated wrapper because an Android view with
                    // a parent cannot be added to another parent without an IllegalStateException.
                    ViewGroup parent = (ViewGroup) imageView.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                    list.add(imageView);
                }
                return list;
            }
        };
        bannerViewBuilder.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
        adBanner.setAutoRolling(false);
        adBanner.setData(bannerViewBuilder, new BannerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });
    }

    /**
     * The field initializer runs at construction, before onCreate, so the listener already exists
     * when onCreate passes it on.
     */
    private CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity ctx, View view, String url) {
            // The boolean from handleUrlCommand is returned as is; true means the URL was handled
            // here.
            return handleUrlCommand(view, url);
        }
    };

    /**
     * Prefixes are tested in order and the first match wins; an unmatched URL returns false. Note
     * that the uncollect prefix sends hit type 2 and the collected prefix sends -2, each only when
     * the user is logged in; otherwise the login-check URL is opened.
     */
    private boolean handleUrlCommand(View view, String cmdUrl) {
        boolean ret = true;
        if (cmdUrl.startsWith("cmd://uncollect/")) {
            if (!UserApp.getInstance().isLoggedIn())
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            else
                reportHit(2, "收藏成功");
        } else if (cmdUrl.startsWith("cmd://collected/")) {
            if (!UserApp.getInstance().isLoggedIn())
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            else
                reportHit(-2, "取消收藏");
        } else if (cmdUrl.startsWith("cmd://share/")) {
            // Before the first load shareData is null and the command is ignored.
            if (shareData != null) {
                ShareHelper.share(this, "share", "分享", shopIntro, shareData);
            }
        } else if (cmdUrl.startsWith("cmd://all_pic/")) {
            //查看全部图片
            Intent intent = new Intent(this, SqBusinessPicActivity.class);
            // picList is wrapped under the key "data" and sent as JSON in PIC_DATA, with the
            // network picture mode.
            intent.putExtra("PIC_TYPE", SqBusinessPicActivity.MODE_NET);
            Map<String, Object> data = new HashMap<>();
            data.put("data", picList);
            intent.putExtra("PIC_DATA", DataUtil.toJson(data));
            startActivity(intent);
        } else if (cmdUrl.startsWith("cmd://publish_event1/")) {
            // 发布新活动
            openPublishEvent(3);
        } else if (cmdUrl.startsWith("cmd://publish_event2/")) {
            // Event types map as publish_event1 to 3, publish_event2 to 0, coupon to 1 and group
            // coupon to 2.
            openPublishEvent(0);
        } else if (cmdUrl.startsWith("cmd://publish_coupon_event/")) {
            // 发布领券活动
            openPublishEvent(1);
        } else if (cmdUrl.startsWith("cmd://publish_groupconpon_event/")) {
            // 发布团购活动
            openPublishEvent(2);
        } else  if (cmdUrl.startsWith("cmd://order_manager/")) {
            // 订单管理
            UserApp.gotoUrlNoView(this, "act://sq_business_ordermanager/?itemId=" + itemId);
        } else {
            // false reports that this URL was not handled here.
            ret = false;
        }
        return ret;
    }

    /**
     * Checks run in order: login first, then a chosen org, then existing drafts. Type 2 opens
     * SqPublishGroupConponActivity and every other type opens SqPublishEventActivity.
     */
    private void openPublishEvent(int eventType) {
        if (!UserApp.getInstance().isLoggedIn())
            UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
        else if (OrgPrefs.getCurSqId() == null)
            UserApp.gotoUrlNoView(this, "cmd://sww/?checkChooseOrg=1");
        else {
            // 检查草稿箱，如果有草稿，先提示用户是否继续
            Map<String, Object> params = new HashMap<>();
            // Only drafts of the same type count; for eventType 1 the clause is "eventType='1'".
            params.put("WhereClause", "eventType='" + String.valueOf(eventType) + "'");
            // Drafts are looked up in table "sq_event1", which is also what the drafts button
            // opens, while the publish screens get "EventDraft" as their draft table.
            Boolean hasEventDraft = DraftWriter.hasMatchingRecords(this, "sq_event1", params);
            if (hasEventDraft) {
                // The dialog offers three choices: publish new, go to drafts, or cancel with no
                // action.
                UserApp.showDialog(UserApp.createAlertBuilder((Context) this).setTitle("提示").setMessage("您的草稿箱里有草稿，是否继续发布新活动？").setPositiveButton("发布新活动", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the shop record has not loaded yet, choosing publish new does
                        // nothing.
                        if (shopDataMap != null) {
                            Intent intent;
                            if(eventType == 2)
                                intent = new Intent(SqBusinessHomepageActivity.this, SqPublishGroupConponActivity.class);
                            else
                                intent = new Intent(SqBusinessHomepageActivity.this, SqPublishEventActivity.class);
                            intent.putExtra("draftTableName", "EventDraft");
                            // The shop id and name come from the loaded record, not from itemId.
                            intent.putExtra("dpId", DataUtil.getString(shopDataMap.get("ID")));
                            intent.putExtra("dpName", DataUtil.getString(shopDataMap.get("商家名称")));
                            intent.putExtra("eventType", eventType);
                            startActivity(intent);
                        }
                    }
                }).setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SqBusinessHomepageActivity.this, SqDraftsActivity.class);
                        // The drafts screen gets the same table and event type that were used in
                        // the draft check.
                        intent.putExtra("draftTableName", "sq_event1");
                        intent.putExtra("eventType", eventType);
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", null).create());
            } else {
                // With no matching draft, the publish screen opens at once with the same extras as
                // in the dialog branch.
                if (shopDataMap != null) {
                    Intent intent;
                    if(eventType == 2)
                        intent = new Intent(SqBusinessHomepageActivity.this, SqPublishGroupConponActivity.class);
                    else
                        intent = new Intent(SqBusinessHomepageActivity.this, SqPublishEventActivity.class);

                    intent.putExtra("draftTableName", "EventDraft");
                    intent.putExtra("dpId", DataUtil.getString(shopDataMap.get("ID")));
                    intent.putExtra("dpName", DataUtil.getString(shopDataMap.get("商家名称")));
                    intent.putExtra("eventType", eventType);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * A null record changes nothing. Otherwise the method sets the title, rebinds the header, sets
     * which actions show, rebuilds shareData, rewires the address row and fills the earnings bar.
     */
    private void bindShopInfo(Map<String, Object> data) {
        if (data != null) {
            CtActEnvHelper.setViewValue(this, "middle_title", DataUtil.getStringOrEmpty(data.get("商家名称")));
            CtActEnvHelper.createCtTagUIEx(this, headerView, data, viewUrlExecListener);
            int createrId = DataUtil.getInt(data.get("创建人编号"));
            String status = DataUtil.getStringOrEmpty(data.get("状态"));
            // && binds tighter than ||, so the actions hide when the user is neither a special
            // role nor the creator, or when the status is not "审核通过". A special-role user sees
            // them on any approved shop.
            if(!OrgRoleManager.getInstance().isSpecialRoleType() && UserApp.getInstance().getUserId() != createrId || !status.equals("审核通过")) {
                publishLayout.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                headerView.findViewById(R.id.ll_orderManager).setVisibility(View.GONE);
            } else {
                publishLayout.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                // The order-manager row is hidden in both branches; the group-coupon button shows
                // only for a special role.
                headerView.findViewById(R.id.ll_orderManager).setVisibility(View.GONE);
                if (OrgRoleManager.getInstance().isSpecialRoleType())
                    headerView.findViewById(R.id.publish_groupconpon_event).setVisibility(View.VISIBLE);
                else
                    headerView.findViewById(R.id.publish_groupconpon_event).setVisibility(View.GONE);
            }
            // Concatenating with "" turns a missing "商家简介" into the text "null".
            shopIntro =  data.get("商家简介") + "";    // 分享内容
            shareData = new ShareContent();
            String logoUrl = DataUtil.getStringOrEmpty(data.get("商家封面链接"));
            // An empty cover link falls back to a bundled bitmap; otherwise the extra is the
            // server base URL plus the link.
            if (logoUrl.equals("")){
                shareData.setExtra(BitmapFactory.decodeResource(getResources(), R.drawable.logo_square_corner));    // 图标
            } else {
                shareData.setExtra(UserApp.getServerBaseUrl() + logoUrl);    // 图标链接
            }
            // The share link and text use itemId from the intent rather than the record's "ID".
            String shareLink = UserApp.getInstance().getServerUrlNoSlash() + "/ct/cv.nx?&m=1&cvId=13181&itemId=" + itemId;
            shareData.setUrl(shareLink);                                //分享的连接
            shareData.setTitle(data.get("商家名称") + "");             // 分享的标题
            shareData.setText(itemId + "");
            shareData.addPlatform(LifeCircleShareItem.getInstance());   // 支持生活圈分享
            shareData.addPlatform(ChatShareItem.getInstance());         // 支持在线转发
            String cmd = "app://sq_shopInfo/?itemId=" + itemId;	              // 点击跳转地址
            Map<String, String> ext = new HashMap<String, String>();
            ext.put("qid", OrgPrefs.getCurSqPId());
            ext.put("sqid", OrgPrefs.getCurSqId());
            ext.put("groupId", OrgPrefs.getCurGroupId());
            ext.put("clicklink", cmd);	                              // 点击跳转地址
            ext.put("imgurl", UserApp.getServerBaseUrl() + logoUrl);         // 图标地址
            ext.put("title", data.get("商家名称") + "");                             // 标题
            ext.put("content", data.get("商家简介") + "");            // 内容
            ext.put("sqtitle", OrgPrefs.getXqOrgName(this));  // 额外的参数
            shareData.setParams(ext);                                    // 分享的其它参数

            // The listener is replaced on every bind and reads the record captured at that bind;
            // address, coordinates, name and id go to the map screen as strings.
            addressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SqBusinessHomepageActivity.this, BusinessMapActivity.class);
                    intent.putExtra("businessaddress", DataUtil.getString(data.get("地址")));
                    intent.putExtra("businesslat", DataUtil.getString(data.get("纬度")));
                    intent.putExtra("businesslng", DataUtil.getString(data.get("经度")));
                    intent.putExtra("businessname", DataUtil.getString(data.get("商家名称")));
                    intent.putExtra("businessid", DataUtil.getString(data.get("ID")));
                    startActivity(intent);
                }
            });

            // 底部赚取金额、可提现金额
            if (!DataUtil.getStringOrEmpty(data.get("总金额")).equals("") && !DataUtil.getStringOrEmpty(data.get("可提现金额")).equals("")) {
                bottomLayout.setVisibility(View.VISIBLE);
                // These views are found in the activity layout, not in the header.
                TextView allMoneyText = findViewById(R.id.tv_allMoney);
                TextView withdrawMoneyText = findViewById(R.id.tv_tixianMoney);
                final Button withdrawButton = findViewById(R.id.btn_tixian);
                allMoneyText.setText(DataUtil.getStringOrEmpty(data.get("总金额")));
                withdrawMoneyText.setText(DataUtil.getStringOrEmpty(data.get("可提现金额")));
                // A missing "显示提现按钮" defaults to 0, which hides the button; only a value of 1
                // shows it.
                if(DataUtil.getIntOrDefault(data.get("显示提现按钮"), 0) == 1) {
                    withdrawButton.setVisibility(View.VISIBLE);
                    withdrawButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The request is sent only after the user confirms with "是".
                            UserApp.showDialog(UserApp.createAlertBuilder((Context) SqBusinessHomepageActivity.this).setTitle("提现").setMessage("是否申请提现？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestWithdraw();
                                }
                            }).setNegativeButton("否", null).create());
                        }
                    });
                } else {
                    withdrawButton.setVisibility(View.GONE);
                }
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the withdraw request for this itemId with a progress indicator. Success is a
     * resultCode of "0", which shows a message and reloads the list, so onDataLoaded rebinds the
     * bar with the new amounts. Any other code shows nothing.
     */
    private void requestWithdraw() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showMessage("用户点击取消");
            }
            @Override
            public void onDataError(String errorMessage) {
                UserApp.showAlert(SqBusinessHomepageActivity.this, "错误", errorMessage);
            }
            @Override
            public void afterFetchData() {
            }
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (dataLoader.resultCode.equals("0")) {
                    UserApp.showMessage("申请成功");
                    eventListFragment.reloadData(true);
                }
            }
        });
        loader.showProgress = true;
        loader.cacheExpireTm = 0;
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710799&itemId=1&addparam_bnid=" + itemId;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Posts a collect or uncollect hit with user, device and app details, the item id and the hit
     * type and name, without a progress indicator. The success message depends only on hitType: 2
     * and -2 each have one, any other value shows none. The result code is not checked.
     */
    private void reportHit(final int hitType, final String hitTypeName) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showMessage(hitTypeName + "操作中止");
            }
            @Override
            public void onDataError(String errorMessage) {
                UserApp.showAlert(SqBusinessHomepageActivity.this, hitTypeName, errorMessage);
            }
            @Override
            public void afterFetchData() {
            }
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if(hitType == 2) {
                    UserApp.showMessage("收藏成功");
                } else if (hitType == -2) {
                    UserApp.showMessage("取消成功");
                }
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> postParams = new HashMap<String, Object>();
        // The user id is boxed and passed through DataUtil.getNumberString before posting.
        postParams.put("userId", DataUtil.getNumberString(Integer.valueOf(UserApp.getInstance().getUserId())));
        postParams.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
        postParams.put("appInfo", UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::" + UserApp.getAppVersion());
        postParams.put("itemId", itemId);
        postParams.put("hitType", hitType);
        postParams.put("hitTypeName", hitTypeName);
        // tk is the current time in milliseconds as a string, so it differs on each call.
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        loader.postParams = postParams;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }
}
