package com.lorrazo.sq_find.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_events.EventMsgLoader;
import com.lorrazo.sq_events.SqEventMemberListActivity;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.sq_events.SignedMemberAdapter;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.ShareTargets;
import com.lorrazo.sq_find.R;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 志愿服务信息界面
 */
public class SqServiceInfoActivity extends CtFragmentActivity {

    /**
     * Update counter for "WXBBS", read in onCreate; refreshPage compares it with the current
     * counter to decide whether the item must be reloaded.
     */
    private int lastWxBbsVersion;
    private EventMsgLoader eventMsgLoader;
    private SqEventsListFragment listFragment;
    protected View headerView;
    private ImageView shareImage;    //分享图片
    private TextView collectText;   //收藏
    private TextView groupText;     //群聊
    private TextView signUpText;    //报名
    private Button modifyButton;    //修改
    private Button deleteButton;    //删除
    /**
     * Set in bindData from "作者编号"; canModify reads the author id from itemData itself, not from
     * this field.
     */
    private int authorId;           //创建者ID
    /**
     * False until the first onResume has found the list fragment and attached the header; after
     * that, refreshPage only reloads when the counter has changed.
     */
    protected boolean initialized = false;
    /**
     * Parsed from the intent extra and used in request parameters and URLs; itemIdStr is the
     * separate server "ID" value filled in by bindData.
     */
    protected int itemId = 0;
    /**
     * Filled in bindData from "群组会话编号"; the join and leave calls and the chat button all build
     * their URLs from it, so it stays empty until the item has loaded.
     */
    private String groupChatId = "";
    /**
     * Attachment list of the loaded item; its first entry's "ID" gives both the cover picture and
     * the share picture.
     */
    private List<Map<String, Object>> attachments;
    private String itemIdStr = "";
    private Map<String, Object> itemData;
    /**
     * The same list object is cleared and refilled on each member load, so the grid click listener
     * and the "more" listener always read the latest members.
     */
    private List<Map<String, Object>> memberItems = new ArrayList<>();
    private RelativeLayout signInfoLayout;
    private LinearLayout moreLayout;
    private NoScrollGridView memberGrid;
    private TextView signedNumText;
    /**
     * Starts from the server's "报名人数" and is moved by ±1 on a local sign-up or cancel, before the
     * member list is reloaded.
     */
    private int signUpCount = 0;
    /**
     * Node level taken from the intent; canModify compares it with "province", "city", "area" and
     * "unknown".
     */
    private String jurisdiction = "";
    /**
     * When true, canModify always returns false, so the edit and delete buttons stay hidden.
     */
    private boolean noShow = false;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View itemView, String s) {
            return handleUrl(itemView, s);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_serviceinfo);
        // The counter is captured before any data load so that a later change, such as an edit
        // made on another screen, shows up as a difference in refreshPage.
        lastWxBbsVersion = UserApp.getInstance().getUpdateCounter("WXBBS");
        initViews();
    }

    protected void initViews() {
        // The id arrives as a string extra and is turned into an int with DataUtil.toInt.
        itemId = DataUtil.toInt(getIntent().getStringExtra("itemId"));
        jurisdiction = getIntent().getStringExtra("jurisdiction");  //所属节点
        // Boolean.valueOf is true only for "true", ignoring case, so a missing extra or any other
        // text leaves noShow false.
        noShow = Boolean.valueOf(getIntent().hasExtra("noshow") ? getIntent().getStringExtra("noshow") : "false");
        // Inflated with no parent; refreshPage attaches it as the list header, so header widgets
        // are found through headerView while the bottom bar widgets are found on the activity.
        headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_serviceinfo_lvheader, null);
        moreLayout = (LinearLayout) headerView.findViewById(R.id.ll_moreNum);
        signInfoLayout = (RelativeLayout) headerView.findViewById(R.id.rlt_signinfo);
        memberGrid = (NoScrollGridView) headerView.findViewById(R.id.lv_signed_member);
        signedNumText = (TextView) headerView.findViewById(R.id.signedNum);
        modifyButton = (Button) headerView.findViewById(R.id.btn_modify);
        deleteButton = (Button) headerView.findViewById(R.id.btn_delete);
        shareImage = (ImageView) findViewById(R.id.share);
        groupText = (TextView) findViewById(R.id.group);
        collectText = (TextView) findViewById(R.id.rd_collect);
        signUpText = (TextView) findViewById(R.id.signUp);
        // Binds the activity's tagged views to urlExecEvent; passing null gives it no data map.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
    }

    /**
     * Matches the URL by prefix in order and returns true for each known command; any other URL
     * returns false so the caller can handle it. The favorite and sign-up commands first send a
     * user who is not logged in to the login command.
     */
    public boolean handleUrl(View itemView, String url) {
        boolean rv = true;
        // The refresh command only shows a message and reloads nothing.
        if (url.startsWith("cmd://refreshPgList/")) {
            UserApp.showMessage("刷新");
        } else if (url.startsWith("cmd://wx_hit_fav/")) {   //收藏
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            } else {
                sendHit(2, "收藏");
            }
        } else if (url.startsWith("cmd://wx_hit_unfav/")) {   //取消收藏
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            } else {
                sendHit(-2, "取消收藏");
            }
        } else if (url.startsWith("cmd://wx_hit_signup/")) {   //报名
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            } else {
                // Signing up waits for a confirmation dialog; sendHit(6) runs only on the positive
                // button.
                UserApp.showDialog(UserApp.createAlertBuilder(this)
                        .setTitle("提示").setMessage("您确定报名参加此志愿服务！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendHit(6, "报名");
                            }
                        }).setNegativeButton("取消", null).create());
            }
        } else if (url.startsWith("cmd://wx_hit_unsignup/")) {     //取消报名
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            } else {
                UserApp.showDialog(UserApp.createAlertBuilder(this)
                        .setTitle("提示").setMessage("您确定取消此次报名！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendHit(-6, "取消报名");
                            }
                        }).setNegativeButton("取消", null).create());
            }
        } else if (url.startsWith("cmd://hd_delete/")) {  //删除信息
            // Deleting asks for confirmation and then uses the server "ID" that bindData stored in
            // itemIdStr.
            UserApp.showDialog(UserApp.createAlertBuilder(this)
                    .setTitle("删除").setMessage("是否删除该志愿活动？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteItem(itemIdStr);
                        }
                    }).setNegativeButton("否", null).create());
        } else if (url.startsWith("cmd://hd_modify/")) {   //修改信息
            // Editing does nothing until bindData has stored itemData; the copy into a HashMap is
            // what lets the map go into the Bundle as Serializable.
            if (itemData != null) {
                Intent intent = new Intent(SqServiceInfoActivity.this, SqModifyServiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("jurisdiction", jurisdiction);
                bundle.putSerializable("dataMap", new HashMap(itemData));
                intent.putExtras(bundle);
                startActivity(intent);
            }

        } else {
            // Unknown commands report false so the helper can fall back to its own handling.
            rv = false;
        }
        return rv;
    }

    /**
     * 活动操作
     * 报名：6
     * 取消报名：-6
     * 收藏：2
     * 取消收藏：-2
     * @param hitType hit类型
     * @param hitTypeName hit类型名称
     */
    private void sendHit(final int hitType, final String hitTypeName) {
        // Posts one hit action and, on success, updates the toggle views; hitType picks the
        // branch, and hitTypeName is used for the server and for the error and cancel messages.
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (hitType == 2) { //收藏
                    UserApp.showMessage("收藏成功");
                    showFavorited();
                } else if (hitType == -2){
                    UserApp.showMessage("取消成功");
                    showUnfavorited();
                } else if (hitType == 6) {   //报名
                    UserApp.showMessage("报名成功");
                    // The member grid is loaded only for users who can modify, so only then is the
                    // count adjusted and the list reloaded; for example, 5 sign-ups become "已6人报名"
                    // after signing up.
                    if (canModify()) {
                        signUpCount += 1;
                        loadSignUpInfo(DataUtil.toInt(itemIdStr));
                    }
                    // Joining the chat and swapping the button to cancel happen after the server
                    // accepts; on error or cancel the button keeps its old tag.
                    joinGroupChat();
                    showCancelSignUpButton();
                } else if (hitType == -6) {
                    UserApp.showMessage("取消成功");
                    if (canModify()) {
                        signUpCount -= 1;
                        loadSignUpInfo(DataUtil.toInt(itemIdStr));
                    }
                    // Cancelling mirrors signing up: it leaves the chat through groupChatId and
                    // restores the sign-up button.
                    leaveGroupChat();
                    showSignUpButton();
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqServiceInfoActivity.this, hitTypeName, errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage(hitTypeName + "操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> requestMap = new HashMap<String, Object>();
        // The request carries user, device and app identity plus the item id; postHit builds the
        // same map.
        requestMap.put("userId", DataUtil.intToStr(UserApp.getInstance().getUserId()));
        requestMap.put("devInfo", UserApp.getInstance().getPlatformName() + "::"
                + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
        requestMap.put("appInfo", UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::"
                + UserApp.getAppVersion());
        requestMap.put("itemId", itemId);
        requestMap.put("hitType", hitType);
        requestMap.put("hitTypeName", hitTypeName);
        // A millisecond timestamp, so that each request's parameters differ.
        requestMap.put("tk", Long.toString(System.currentTimeMillis()));
        dataLoader.postParams = requestMap;
        dataLoader.showProgress = false;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Text and tag change together: the tag decides the next command, and the chat button checks
     * for the text "取消报名", so the two must stay in sync.
     */
    protected void showSignUpButton() {
        signUpText.setBackgroundColor(getResources().getColor(R.color.lr_red));
        signUpText.setText("立即报名");
        signUpText.setTag("cmd://wx_hit_signup/");
    }

    protected void showCancelSignUpButton() {
        signUpText.setBackgroundColor(getResources().getColor(R.color.lr_red));
        signUpText.setText("取消报名");
        signUpText.setTag("cmd://wx_hit_unsignup/");
    }

    public void showFavorited() {
        Drawable drawable = getResources().getDrawable(R.drawable.sq_collected);
        // setCompoundDrawables draws by the drawable's own bounds, so without setBounds the icon
        // would have zero size and not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        collectText.setCompoundDrawables(null, drawable, null, null);
        // After favoriting, the same view's next tap sends the unfavorite command.
        collectText.setTag("cmd://wx_hit_unfav/");
    }

    public void showUnfavorited() {
        Drawable drawable = getResources().getDrawable(R.drawable.sq_uncollect);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        collectText.setCompoundDrawables(null, drawable, null, null);
        collectText.setTag("cmd://wx_hit_fav/");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the app-wide dispatcher, which handles results for screens this
        // activity started.
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        // Runs on each resume: the first time it builds the page, later it reloads only if the
        // "WXBBS" counter has moved.
        refreshPage();
    }
    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    private void refreshPage() {
        if (initialized) {
            int wxBbsVersion = UserApp.getInstance().getUpdateCounter("WXBBS");
            if (lastWxBbsVersion != wxBbsVersion) {
                // Sets a 30000 ms (30 s) data timeout before the forced reload.
                UserApp.getInstance().setDataTimeout(30000L);
                loadEventMsg(true);
            }
        } else {
            initialized = true;
            // First resume: the fragment is found, gets a callback that forces a reload, and
            // receives the header, with paging off because the page shows a single item.
            listFragment = (SqEventsListFragment) getPageFragmentById(R.id.frg_wxreplylist);
            listFragment.setCallback(new SqEventsListFragment.Callback() {
                @Override
                public void onAction() {
                    loadEventMsg(true);
                }
            });
            listFragment.setLoaderParams("type=1");
            listFragment.listView.addHeaderView(headerView);
            listFragment.listView.setPullLoadEnable(false);
            // The fragment uses the same handler, so tags inside list rows also reach handleUrl.
            listFragment.urlExecEvent = urlExecEvent;
            loadEventMsg(false);
        }
    }

    /**
     * Reuses one loader but resets its URL parameters and callback on each call; sureRefresh
     * chooses refreshData over loadData, and the first load uses loadData.
     */
    private void loadEventMsg(boolean sureRefresh) {
        if (eventMsgLoader == null) {
            eventMsgLoader = new EventMsgLoader();
        }
        eventMsgLoader.initLoaderParamUrl(this, "itemId=" + itemId);
        CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showMessage("操作出错：" + errMsg);
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // User info is reloaded just before binding; canModify reads "ROLETYPE" from the
                // user info map.
                UserApp.getInstance().loadUserInfo();
                bindData(true, dataLoader.dataMap);
            }
        };
        eventMsgLoader.setCtDataEvt(evt);
        if (sureRefresh) eventMsgLoader.refreshData();
        else eventMsgLoader.loadData();
    }


    /**
     * Order matters here: itemData must be set before canModify reads it, and signUpCount before
     * loadSignUpInfo's result prints the count.
     */
    protected void bindData(boolean isNewPage, final Map<String, Object> dataMap) {
        itemData = dataMap;
        headerView.setTag(dataMap);
        // Fills the header's tagged views from dataMap and links their commands to urlExecEvent.
        CtActEnvHelper.createCtTagUIEx(this, headerView, dataMap, urlExecEvent);
        signUpCount = DataUtil.toInt(dataMap.get("报名人数"));
        groupChatId = DataUtil.toStr(dataMap.get("群组会话编号"));
        itemIdStr = DataUtil.toStr(dataMap.get("ID"));
        authorId = DataUtil.toInt(dataMap.get("作者编号"));

        // In the app that AppPackageChecker.isGuanjiaApp detects, edit and delete stay hidden
        // whatever the user's role, and the member list is not loaded.
        if (AppPackageChecker.isGuanjiaApp()) {
            deleteButton.setVisibility(View.GONE);
            modifyButton.setVisibility(View.GONE);
        } else {
            if (canModify()) {
                deleteButton.setVisibility(View.VISIBLE);
                modifyButton.setVisibility(View.VISIBLE);
                loadSignUpInfo(DataUtil.toInt(dataMap.get("ID")));
            } else {
                deleteButton.setVisibility(View.GONE);
                modifyButton.setVisibility(View.GONE);
            }
        }
        //获取图片数据
        attachments = DataUtil.getList(dataMap, null, "附件信息", "附件信息");
        final ImageView coverView = (ImageView) headerView.findViewById(R.id.plazapic);
        // Sharing uses the first attachment's picture at sizeType=1, or the app icon key when
        // there is none; the title comes from the intent and the message from "内容".
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareContent sCnt = new ShareContent();
                if (attachments.size() != 0) {
                    sCnt.setExtra(UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + attachments.get(0).get("ID") + "&sizeType=1");
                } else {
                    sCnt.setExtra(ShareTargets.APP_ICON_KEY);
                }
                sCnt.setUrl(UserApp.getInstance().getServerUrlNoSlash()
                        + "/ct/cv.nx?&m=1&cvId=10581&itemId=" + itemId);
                sCnt.setTitle(getIntent().getStringExtra("title"));
                sCnt.setText("" + itemId);
                String mess = "" + dataMap.get("内容");
                ShareHelper.share(SqServiceInfoActivity.this, "share", "分享", mess, sCnt);
            }
        });
        groupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user counts as signed up only while the button reads "取消报名", which is set by
                // loadSignUpState or a successful sign-up.
                if (signUpText.getText().toString().equals("取消报名")) {
                    if (!UserApp.getInstance().isLoggedIn()) {
                        UserApp.gotoUrlNoView(SqServiceInfoActivity.this, "cmd://sww/?checkLogin=4");
                    } else {
                        String url = "act://showChatMsgs/?title=" + getIntent().getStringExtra("title") + "&chatId=" + groupChatId + "&groupId=";
                        UserApp.gotoUrlCtx(SqServiceInfoActivity.this, url);
                    }
                } else {
                    UserApp.showMessage("您还未报名，报名后才能聊天！");
                }
            }
        });
        if (attachments.size() != 0) {
            Log.i("刷新图片");
            // The timestamp cacheKey plus removeImageCache make each bind fetch a fresh cover
            // image.
            String imgUrl = UserApp.getServerBaseUrl()
                    + "ctweixun.nx?action=getPic&picId=" + attachments.get(0).get("ID")
                    + "&sizeType=3&loadingImgRes=otherbg&cacheKey=" + System.currentTimeMillis();
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            coverView.getLayoutParams().width = width;
            // Keeps a 2.4:1 ratio at full screen width; for example, 1080 px wide gives 450 px
            // high.
            coverView.getLayoutParams().height = (int) (width/2.4);
            CtWebImageLoader.writeDebugLog = true;
            CtWebImageLoader.removeImageCache(imgUrl);
            CtWebImageLoader.loadImageUrlToView(this, coverView, imgUrl);
        }
        // These three requests start after binding, each with its own loader: favorite state,
        // sign-up state, and a hit of type 4 ("看过") for the server id.
        loadFavoriteState();
        loadSignUpState();
        postHit(4, "看过", DataUtil.toInt(dataMap.get("ID")));
    }

    //判断是否可以修改
    public boolean canModify() {
        // An admin level counts only when jurisdiction is not above it; for example, a city admin
        // qualifies for "area" but not for "province", and "unknown" excludes every level. A null
        // jurisdiction passes every check, because the literals are the ones calling equals.
        final boolean isProvinceAdmin = OrgRoleManager.getInstance().isProvinceAdmin() && !"unknown".equals(jurisdiction);
        final boolean isCityAdmin = OrgRoleManager.getInstance().isCityAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction);
        final boolean isDistAdmin = OrgRoleManager.getInstance().isDistrictAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction) && !"city".equals(jurisdiction);
        final boolean isSqAdmin = OrgRoleManager.getInstance().isSqAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction) && !"city".equals(jurisdiction) && !"area".equals(jurisdiction);
        final boolean isSuperAdmin = (isProvinceAdmin || isCityAdmin || isDistAdmin || isSqAdmin);
        // Compared with "150" below as a third way to qualify, besides being the author or a
        // qualifying admin.
        String mUserType = DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE"));  //通过用户类型判断是否为管理员
        // Author, admin or role "150" is needed, and then both noShow false and a "消息内容类型" other
        // than "7" must hold; the method reads itemData, so it can only run after bindData.
        if ((DataUtil.toInt(itemData.get("作者编号")) == UserApp.getInstance().getUserId() || isSuperAdmin || "150".equals(mUserType)) && !noShow && !"7".equals(DataUtil.toStr(itemData.get("消息内容类型")))) {
            return true;
        }
        return false;
    }

    //删除信息
    private void deleteItem(final String itemIdStr) {
        // Sends the delete request as a GET URL carrying the user id and item id; on success it
        // raises the user's "PLAZAWXBBS_" counter, clears the "REFRESH_CUR_ORG" user field and
        // closes the screen.
        CtUrlDataLoader cwid = new CtUrlDataLoader();
        cwid.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                UserApp.showMessage("活动删除成功");
                UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                ParamUtils.clearUserFields("REFRESH_CUR_ORG");
                finish();
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqServiceInfoActivity.this, "活动删除失败", errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("活动删除失败");
            }

            @Override
            public void afterFetchData() {

            }
        });
        String srcUrl = UserApp.getServerBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID="
                + UserApp.getInstance().getUserId() + "&addparam_DXID=" + itemIdStr + "&addparam_DXType=3";
        cwid.showProgress = false;
        cwid.custDataUrl = srcUrl;
        cwid.cacheExpireTm = 0;
        cwid.init(this, 1);
        cwid.loadData();
    }

    /**
     * Fetches the signed-up members for the item; errors and cancels are ignored, so the grid
     * keeps whatever it last showed.
     */
    private void loadSignUpInfo(int itemId) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                bindSignedMembers(dataLoader);
            }

            @Override
            public void onDataError(String errMsg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.showProgress = false;
        String urlData = UserApp.getServerBaseUrl() + "/ct/cvt.nx?isWM=1&cvtId=11561&addparam_USRID="
                + UserApp.getInstance().getUserId() + "&addparam_WXID=" + itemId;
        dataLoader.custDataUrl = urlData;
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Acts only when the response has "colNameList"; an empty member list hides the whole sign-up
     * block.
     */
    protected void bindSignedMembers(CtDataLoader dataLoader) {
        if (dataLoader.dataMap != null && dataLoader.dataMap.containsKey("colNameList")) {
            memberItems.clear();
            memberItems.addAll(DataUtil.getList(dataLoader.dataMap, null, "itemList", "colNameList"));
            if (memberItems.size() > 0) {
                signInfoLayout.setVisibility(View.VISIBLE);
                // The count shown comes from signUpCount, not from the list size.
                signedNumText.setText("已" + signUpCount + "人报名");
                SignedMemberAdapter adapter;
                // More than 6 members shows only the first 6 plus a "more" link; that link passes
                // the full list, turned into a string, to SqEventMemberListActivity.
                if (memberItems.size() > 6) {
                    adapter = new SignedMemberAdapter(this, memberItems.subList(0, 6));
                    moreLayout.setVisibility(View.VISIBLE);
                    moreLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> memMap = new HashMap<>();
                            memMap.put("memberItems", memberItems);
                            UserApp.gotoUrlCtx(SqServiceInfoActivity.this, "act://" + SqEventMemberListActivity.class.getName() + "/?memberItems=" + DataUtil.mapToStr(memMap));
                        }
                    });
                } else {
                    moreLayout.setVisibility(View.GONE);
                    adapter = new SignedMemberAdapter(this, memberItems);
                }
                memberGrid.setAdapter(adapter);
                memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Grid positions 0 to 5 match the first entries of memberItems, so
                        // position i gives the right member's "USERID" even when only a sublist is
                        // shown.
                        UserApp.gotoUrlNoView(SqServiceInfoActivity.this, "act://showUserInfo/?id=" + DataUtil.toStr(memberItems.get(i).get("USERID")));
                    }
                });
            } else {
                signInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取收藏状态
     */
    private void loadFavoriteState() {
        // Asks for this user's hit of type 2 on the item; only the string "1" in "hitCount" counts
        // as favorited, and any other value shows the unfavorited icon and tag.
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if ("1".equals(dataLoader.dataMap.get("hitCount"))) {
                    showFavorited();
                } else {
                    showUnfavorited();
                }
            }

            @Override
            public void onDataError(String errMsg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        String urlData = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId()
                + "&itemId=" + itemId + "&hitType=2";
        dataLoader.custDataUrl = urlData;
        dataLoader.cacheExpireTm = 0;
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = false;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * 获取报名状态
     */
    private void loadSignUpState() {
        // Same request as loadFavoriteState with hitType 6; its result sets the sign-up button's
        // text and tag, which the chat button then depends on.
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if ("1".equals(dataLoader.dataMap.get("hitCount"))) {
                    showCancelSignUpButton();
                } else {
                    showSignUpButton();
                }
            }

            @Override
            public void onDataError(String errMsg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        String urlData = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId()
                + "&itemId=" + itemId + "&hitType=6";
        dataLoader.custDataUrl = urlData;
        dataLoader.cacheExpireTm = 0;
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = false;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Same request body as sendHit, but the item id is passed in and every callback is empty, so
     * the result is never shown; bindData uses it to record a view.
     */
    private void postHit(int hitType, String hitTypeName, int itemId) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {

            }

            @Override
            public void onDataError(String errMsg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("userId", DataUtil.intToStr(UserApp.getInstance().getUserId()));
        requestMap.put("devInfo", UserApp.getInstance().getPlatformName() + "::"
                + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
        requestMap.put("appInfo", UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::"
                + UserApp.getAppVersion());
        requestMap.put("itemId", itemId);
        requestMap.put("hitType", hitType);
        requestMap.put("hitTypeName", hitTypeName);
        requestMap.put("tk", Long.toString(System.currentTimeMillis()));
        dataLoader.postParams = requestMap;
        dataLoader.cacheExpireTm = 0;
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = false;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    //报名时加入群聊
    private void joinGroupChat() {
        CtUrlDataLoader cwid = new CtUrlDataLoader();
        cwid.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {

            }

            @Override
            public void onDataError(String errMsg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        String urlData = UserApp.getServerBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=11681&itemId=1&addparam_usrId="
                + UserApp.getInstance().getUserId() + "&addparam_groupId=" + groupChatId;
        cwid.custDataUrl = urlData;
        cwid.cacheExpireTm = 0;
        cwid.needVerifyCode = true;
        cwid.showProgress = false;
        cwid.init(this, 1);
        cwid.loadData();
    }

    //取消报名时离开群聊
    private void leaveGroupChat() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {

            }

            @Override
            public void onDataError(String errMsg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        String urlData = UserApp.getServerBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=11682&itemId=1&addparam_usrId="
                + UserApp.getInstance().getUserId() + "&addparam_groupId=" + groupChatId;
        dataLoader.custDataUrl = urlData;
        dataLoader.cacheExpireTm = 0;
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = false;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

}
