package com.lorrazo.sq_events;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.webview.ShowWebView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_common.activity.WebViewFragment;
import com.lorrazo.sq_common.share.ChatShareItem;
import com.lorrazo.sq_common.share.LifeCircleShareItem;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_coupon.BusinessCouponInfoActivity;
import com.lorrazo.sq_coupon.BusinessGroupCouponInfoActivity;
import com.lorrazo.sq_events.publish.SqModifyEventActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqWisqEventInfoActivity extends CtFragmentActivity implements WebViewFragment.WebViewListener{
    /**
     * Parsed from the "itemId" extra in initArgs. It is sent with the item, favourite-status and
     * postHit requests, and it is part of the share links.
     */
    protected int itemId = 0;
    private ShareContent shareInfo;
    private String shareDesc;
    protected boolean dataLoaded = false;
    /**
     * Starts as an empty string rather than null, so the equals checks in handleUrlCommand can run
     * before the first response arrives. Each load sets it from "消息类别", and applyMsgType then
     * normalises it.
     */
    private String msgType="";
    private WebViewFragment webFragment;
    private EventInfoFragment2 eventFragment;
    private String eventTitle;
    private String groupChatId;
    private boolean webPageActive = false;
    private LinearLayout shareLayout;
    /**
     * Set from the "不显示分享按钮" field: "1" hides the share entry and "0" shows it. Any other value
     * keeps the previous setting, so an item without the field starts with sharing visible.
     */
    private boolean shareVisible=true;
    /**
     * Filled only by bindEventToWeb from the "备注" text after its [OPER_URL] marker. When
     * non-empty, sign-up opens this page instead of posting a hit, and the group chat gate stops
     * asking for a sign-up.
     */
    private String signUpUrl;
    private View bottomLayout;
    private LinearLayout collectLayout;
    private LinearLayout praiseLayout;
    private LinearLayout browseLayout;
    private ImageView chatIcon;
    private ImageView collectIcon;
    private ImageView praiseIcon;
    private TextView collectText;
    private TextView praiseText;
    private TextView browseText;
    private ImageView moreButton;
    private ImageView backButton;
    private String jurisdiction="";//权限
    /**
     * applyMsgType resets this to true on each load. It is then cleared when "不显示报名按钮" is "1",
     * when a category "11" item carries coupon entries, or when the viewer is the author. It is
     * read only by the group chat gate, where false skips the not-yet-signed-up warning.
     */
    private boolean chatEnabled = true;
    /**
     * Holds the last item response. It stays null until the first load finishes, and several
     * commands return early while it is null.
     */
    private Map<String,Object> dataMap;
    private String typeId;
    private WebEventPopup sharePopup;
    /**
     * The "内容" text of the item. It is the fallback share description and the "content" share
     * parameter.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_wisq_eventinfo);
        // Passes urlExecListener to the tag UI helper so URLs raised there reach handleUrlCommand.
        // The same listener is also set on both fragments.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        initArgs();
    }

    /**
     * Reads the extras that every request depends on. initViews runs last, so the fragments
     * receive the same extras after the fields are set.
     */
    protected void initArgs() {
        String sItemId = getIntent().getStringExtra("itemId");
        typeId = getIntent().getStringExtra("typeId");
        jurisdiction = getIntent().getStringExtra("jurisdiction");
        itemId = DataUtil.toInt(sItemId);
        initViews();
    }

    private void initViews() {
        bottomLayout = findViewById(R.id.layout_bottom);
        collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
        praiseLayout = (LinearLayout) findViewById(R.id.ll_praise);
        browseLayout = (LinearLayout) findViewById(R.id.ll_browse);
        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        collectIcon = (ImageView) findViewById(R.id.iv_collect);
        collectText = (TextView) findViewById(R.id.tv_collect);
        praiseIcon = (ImageView) findViewById(R.id.iv_praise);
        praiseText = (TextView) findViewById(R.id.tv_praise);
        browseText = (TextView) findViewById(R.id.tv_browse);
        moreButton = (ImageView) findViewById(R.id.etc);
        backButton = (ImageView) findViewById(R.id.close);
        chatIcon = (ImageView) findViewById(R.id.iv_chat);
        // Both fragments are added to the same container and then hidden at once, so neither shows
        // until applyMsgType picks one for the loaded category. The null checks stop a second call
        // from adding duplicates.
        if (webFragment == null){
            webFragment = new WebViewFragment();
            webFragment.setArguments(getIntent().getExtras());
            webFragment.setListener(this);
            addFragment(R.id.layout_frg_content,webFragment,"frg_event_web");
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(webFragment);
            trx.commitAllowingStateLoss();
            // Links clicked inside the web fragment go through the same command handler as the
            // activity's own views.
            webFragment.urlExecEvent=urlExecListener;
        }
        if (eventFragment == null){
            eventFragment = new EventInfoFragment2();
            eventFragment.setActivity(this);
            eventFragment.setArguments(getIntent().getExtras());
            addFragment(R.id.layout_frg_content,eventFragment,"frg_event");
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(eventFragment);
            trx.commitAllowingStateLoss();
            eventFragment.urlExecEvent=urlExecListener;
        }
    }

    @Override
    public void onBackPressed() {
        // The web fragment gets the first chance to use the back press, for example to step back
        // through its page history. The activity closes only when the fragment does not consume
        // it. When it does consume it, webPageActive is cleared because the new page must report
        // again whether it can share.
        if (!(webFragment != null && webFragment.handleBackPress())){
            super.onBackPressed();
        }else{
            webPageActive = false;
        }
    }

    /**
     * Adapter passed to the tag UI helper and to both fragments. It returns handleUrlCommand's
     * result, where false means the URL was not one of this screen's commands.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity act, View v, String url) {
            return handleUrlCommand(v, url);
        }
    };

    public boolean handleUrlCommand(View v,String url){
        boolean ret = true;
        // Works like onBackPressed, except that it finishes the activity directly when the web
        // view has no page to go back to.
        if (url.startsWith("cmd://return/")){
            if (!(webFragment != null && webFragment.handleBackPress())){
                finish();
            }else{
                webPageActive = false;
            }
        }else if(url.startsWith("cmd://close/")){
            // The JavaScript call is wrapped in try/catch, so a page without pause_video() raises
            // no error there. It runs before finish so any playing video is asked to stop.
            webFragment.webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
            finish();
        }else if(url.startsWith("cmd://refresh/")){
            // Categories "12" and "13" display a web page, so they only reload the web view. Every
            // other category fetches the item again with a progress dialog.
            if (!msgType.equals("13") && !msgType.equals("12")){
                loadEventData(true);
            }else{
                if (webFragment != null){
                    webFragment.webView.reload();
                }
            }
            if(sharePopup != null && sharePopup.isShowing())
                sharePopup.dismiss();
        }else if(url.startsWith("cmd://showPop/")){
            if(sharePopup == null){
                sharePopup = new WebEventPopup(this,urlExecListener);
            }
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            int xOff = wm.getDefaultDisplay().getWidth() - sharePopup.getWidth();
            // The share entry inside the popup is found by its command tag and follows
            // shareVisible each time the popup opens.
            View share = CtActEnvHelper.findViewByTag(sharePopup.getContentView(), "cmd://share/");
            if(share != null){
                if(shareVisible){
                    share.setVisibility(View.VISIBLE);
                }else{
                    share.setVisibility(View.GONE);
                }
            }
            sharePopup.showAsDropDown(moreButton,xOff,0);
        }else if(url.startsWith("cmd://share/")){
            // Nothing can be shared until a load has built shareInfo. When the loaded page reports
            // that it can share, the page runs its own use_native_share(). Otherwise ShareHelper
            // uses shareInfo with shareDesc.
            if (shareInfo == null) return true;
            if (webFragment != null && webPageActive && webFragment.webView != null){
                webFragment.webView.loadUrl("javascript:try{use_native_share();}catch(ex){}");
                ret = true;
            }else{
                ShareHelper.share(this, "share", "分享", shareDesc, shareInfo);
            }
            if(sharePopup != null && sharePopup.isShowing())
                sharePopup.dismiss();
        }else if(url.startsWith("cmd://wx_hit_fav/")){
            if (!UserApp.getInstance().isLoggedIn()){
                UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
            }else{
                postHit(2, "收藏");
            }
            if(sharePopup != null && sharePopup.isShowing())
                sharePopup.dismiss();
        }else if(url.startsWith("cmd://wx_hit_unfav/")){
            if (!UserApp.getInstance().isLoggedIn()){
                UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
            }else{
                postHit(-2, "取消收藏");
            }
            if(sharePopup != null && sharePopup.isShowing())
                sharePopup.dismiss();
        }else if (url.startsWith("cmd://wx_hit_signup/")){
            // Checks run in this order: an external sign-up page needs no login; otherwise the
            // user must be logged in, then must have a bound phone number, and only then does a
            // confirmation dialog post hit type 6.
            if (signUpUrl != null && signUpUrl.length() > 0){
                Intent it = new Intent();
                it.setClass(this,ShowWebView.class);
                it.putExtra("url", signUpUrl);
                it.putExtra("title", eventTitle);
                startActivity(it);
            }else
            if (!UserApp.getInstance().isLoggedIn()){
                UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
            }else
            // 经求还必须要求用户绑定手机
            if (UserApp.getInstance().getUserPhone() == null || UserApp.getInstance().getUserPhone().length() == 0){
                UserApp.execCmdUrl(this, "cmd://sww/?checkBindPhone=1&alertBindPhoneMsg=报名需要手机号码作为联系方式，请先绑定手机号码");
            }else{
                UserApp.showDialog(UserApp.createDialogBuilder(this)
                        .setTitle("提示")
                        .setMessage("您好，是否报名此活动？")
                        .setPositiveButton("是，立即报名", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                postHit(6, "报名");
                            }
                        })
                        .setNegativeButton("否，我再想想",null)
                        .create());
            }
            ret = true;
        }else if (url.startsWith("cmd://wx_hit_unsignup/")){
            if (!UserApp.getInstance().isLoggedIn()){
                UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
            }else{
                UserApp.showDialog(UserApp.createDialogBuilder(this)
                        .setTitle("提示")
                        .setMessage("您好，确定取消报名活动？")
                        .setPositiveButton("是，立即取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                postHit(-6, "取消报名");
                            }
                        })
                        .setNegativeButton("否，我点错了",null)
                        .create());
            }
            ret = true;
        }else if (url.startsWith("cmd://groupChat/")){
            // An item with any "优惠券" or "团购券" entries opens a one-to-one chat with its author
            // through openChat instead of the group chat.
            if (dataMap == null) return true;
            List<Map<String,Object>> temp = DataUtil.getMapList(dataMap,null, "优惠券", "优惠券");
            List<Map<String,Object>> tempBus = DataUtil.getMapList(dataMap,null, "团购券", "团购券");
            if((temp != null && temp.size() > 0) || (tempBus != null && tempBus.size() > 0)){
                openChat(UserApp.getInstance().getUserId() + "",DataUtil.toStrOrNull(dataMap.get("作者编号")),DataUtil.toStrOrNull(dataMap.get("作者名称")));
                return ret;
            }
            // With no group chat id in the response, the command does nothing, and the popup stays
            // open.
            if (groupChatId == null || groupChatId.length() == 0) return true;
            // The sign-up state is read from the button text that showSignUpButton and
            // showCancelSignUpButton set, so those strings must stay the same. A category "13"
            // item, an external sign-up page or chatEnabled being false lets the user through
            // without signing up.
            if (!eventFragment.signUpButton.getText().toString().equals("取消报名") && !msgType.equals("13") && (signUpUrl == null || signUpUrl.length() <= 0) && chatEnabled){
                UserApp.showMessage("您还未报名，报名后才能聊天！");
            }else{
            // 先要求用户登陆
            if (!UserApp.getInstance().isLoggedIn()){
                UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
            }else{
                UserApp.openActUrl(SqWisqEventInfoActivity.this,
                        "act://showChatMsgs/?title=" + getIntent().getStringExtra("title") + "&chatId=" + groupChatId + "&groupId=");
            }
            }
            if(sharePopup != null && sharePopup.isShowing())
                sharePopup.dismiss();
            ret = true;
        }else if (url.startsWith("cmd://hd_delete/")){
            // The ID passed to deleteEvent is read from dataMap only when the user confirms.
            UserApp.showDialog(UserApp.createDialogBuilder(this)
                    .setTitle("删除活动")
                    .setMessage("是否删除该活动？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            deleteEvent(DataUtil.toStrOrNull(dataMap.get("ID")));
                        }
                    })
                    .setNegativeButton("否",null)
                    .create());
            ret = true;
        }else if (url.startsWith("cmd://hd_modify/")){
            // The map is copied into a HashMap because putSerializable needs a Serializable type
            // and the Map interface is not one.
            if (dataMap != null) {
                Intent intent = new Intent(this, SqModifyEventActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("jurisdiction", jurisdiction);
                bundle.putString("typeId", typeId);
                bundle.putSerializable("dataMap", new HashMap<String, Object>(dataMap));
                intent.putExtras(bundle);
                startActivity(intent);
            }
            ret = true;
        }else if (url.startsWith("cmd://check_coupon/")){
            Map<String,Object>  temp = null;
            if (dataMap == null) return true;
            // Here "优惠券" is read as a single map, while the other handlers read coupon fields as
            // lists. STATUS carries that map's "是否过期" value.
            temp=DataUtil.toMap(dataMap.get("优惠券"));
            if(temp != null)
                UserApp.openActUrl(this, "act://" + BusinessCouponInfoActivity.class.getName() + "/?itemId=" + DataUtil.toStrOrNull(temp.get("ID")) + "&STATUS=" + DataUtil.toStrOrNull(temp.get("是否过期")));
            ret = true;
        }else if (url.startsWith("cmd://wx_bug/")){
            if (!UserApp.getInstance().isLoggedIn()){
                UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
            }else{
                if (dataMap == null) return true;
                // Payment is offered only when the item has at least one "团购券" entry. The first
                // entry is flattened by DataUtil.mapToString into the orderInfo parameter.
                List<Map<String,Object>> temp = DataUtil.getMapList(dataMap,null, "团购券", "团购券");
                if (temp != null && temp.size() > 0) {
                    List<Map<String, Object>> pic = DataUtil.getMapList(dataMap, null, "附件信息", "附件信息");
                    // The pay screen takes its image from the first attachment under 附件信息, and
                    // gets an empty picId when there is none.
                    String picId = (pic != null && pic.size() > 0) ? DataUtil.toStrOrNull(pic.get(0).get("ID")) : "";
                    UserApp.openActUrl(SqWisqEventInfoActivity.this, "act://pay_detail/?orderInfo=" + DataUtil.mapToString(temp.get(0)) + "&activityName=" + DataUtil.toStrOrNull(dataMap.get("标题")) + "&picId=" + picId + "&activityId=" + DataUtil.toStrOrNull(dataMap.get("ID")) + "&couponType=0");
                }
            }
            ret = true;
        }else if (url.startsWith("cmd://wx_groupdetail/")){
            if (dataMap == null) return true;
            List<Map<String, Object>> temp = DataUtil.getMapList(dataMap, null, "团购券", "团购券");
            // Opens the detail screen for the first "团购券" entry only.
            if (temp != null && temp.size() > 0) {
                UserApp.openActUrl(SqWisqEventInfoActivity.this, "act://" + BusinessGroupCouponInfoActivity.class.getName() + "/?itemId=" + DataUtil.toStrOrNull(temp.get(0).get("ID")) + "&STATUS=" + DataUtil.toStr(temp.get(0).get("是否过期")));
            }
            ret = true;
        }else if (url.contains("cmd://wx_praise")){
            if (!UserApp.getInstance().isLoggedIn()){
                UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
            }else{
                postHit(1, "赞");
            }
            if(sharePopup != null && sharePopup.isShowing())
                sharePopup.dismiss();
        }else if (url.contains("cmd://wx_unpraise")){
            if (!UserApp.getInstance().isLoggedIn()){
                UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
            }else{
                postHit(-1, "赞");
            }
            if(sharePopup != null && sharePopup.isShowing())
                sharePopup.dismiss();
        }else{
            // Unknown URLs return false, so the caller can deal with them.
            ret = false;
        }
        return ret;
    }

    /**
     * Posts a user action to the "hit" endpoint. The request carries the user, the device and app
     * descriptions, and the item. Each success branch matches one hitType code: 2 and -2 are
     * favourite and unfavourite, 6 and -6 are sign-up and cancel, 1 and -1 are praise and
     * unpraise. hitTypeName is the error alert title and the prefix of the cancel message. The UI
     * changes only after the server accepts the action.
     */
    private void postHit(final int hitType, final String hitTypeName){
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                if (hitType == 2){//收藏
                    UserApp.showMessage("收藏成功");
                    showCollected();
                }else if (hitType == -2){
                    UserApp.showMessage("取消成功");//取消收藏
                    showUncollected();
                }else if (hitType == 6){
                    // The group join is reported before the button changes to its cancel state.
                    reportGroupEnter();//统计入群
                    showCancelSignUpButton();
                    UserApp.showAlert(SqWisqEventInfoActivity.this, "报名成功", "恭喜您获得1积分");
                }else if (hitType == -6){
                    UserApp.showMessage("取消成功");//取消报名
                    reportGroupLeave();//统计出群
                    showSignUpButton();
                }else if (hitType == 1){
                    showPraised();
                }else if (hitType == -1){//取消赞
                    showUnpraised();
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqWisqEventInfoActivity.this, hitTypeName, errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage(hitTypeName + "操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dl.custDataUrl = UserApp.getServerUrl() +"ctweixun.nx?action=hit";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", DataUtil.toNumStr(UserApp.getInstance().getUserId()));
        params.put("devInfo", UserApp.getInstance().getDeviceModel() + "::" + UserApp.getInstance().getDeviceId() + "::" + UserApp.getInstance().getOsVersion());
        params.put("appInfo", UserApp.getAppName() + "::" + UserApp.getAppVersionName() + "::" + UserApp.getAppVersionCode());
        params.put("itemId", itemId);
        params.put("hitType", hitType);
        params.put("hitTypeName", hitTypeName);
        // The current time in milliseconds is sent as "tk", so each post carries a different
        // value.
        params.put("tk", Long.toString(System.currentTimeMillis()));
        dl.postParams = params;
        // Unlike the background requests, user actions show a progress indicator.
        dl.showProgress = true;
        dl.init(this, 1);
        dl.loadData();
    }

    /**
     * The text and the tag change together. The tag is the command the button sends on its next
     * tap, and the group chat gate reads the text.
     */
    protected void showSignUpButton() {
        if (eventFragment != null){
            eventFragment.signUpButton.setText("立即报名");
            eventFragment.signUpButton.setTag("cmd://wx_hit_signup/");
        }
    }

    protected void showCancelSignUpButton() {
        if (eventFragment != null){
            eventFragment.signUpButton.setText("取消报名");
            eventFragment.signUpButton.setTag("cmd://wx_hit_unsignup/");
        }
    }

    /**
     * The tag is set to the opposite command, so the next tap on the same layout undoes this
     * state.
     */
    public void showCollected() {
        collectLayout.setTag("cmd://wx_hit_unfav/");
        collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.wisq_collect));
        collectText.setText("已收藏");
    }

    /**
     * Only the icon and the next command change. The praise count text is not updated here.
     */
    public void showPraised(){
        praiseLayout.setTag("cmd://wx_unpraise");
        praiseIcon.setImageDrawable(getResources().getDrawable(R.drawable.wisq_praise));
    }

    public void showUnpraised(){
        praiseLayout.setTag("cmd://wx_praise");
        praiseIcon.setImageDrawable(getResources().getDrawable(R.drawable.wisq_unpraise));
    }

    public void showUncollected(){
        collectLayout.setTag("cmd://wx_hit_fav/");
        collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.wisq_uncollect));
        collectText.setText("收藏");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed to UserApp's dispatcher after the superclass
        // handles it.
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        // The title bar helper is told about the resume before super.onResume. The first data load
        // follows after both.
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        loadDataOnce();
    }

    private void loadDataOnce(){
        if (!dataLoaded) {
            loadEventData(true);
            dataLoaded = true;
        }
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    /**
     * Fetches the item for the current user and itemId. With showDialog true it calls refreshData
     * and shows progress; with false it calls loadData. The success callback must run its steps in
     * order: shareVisible is set before applyMsgType reads it, the bind methods build shareInfo
     * and eventTitle before updateSharePopup uses them, and applyMsgType resets chatEnabled before
     * the coupon and author checks clear it.
     */
    public void loadEventData(boolean showDialog) {//获取信息
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlertDialog(SqWisqEventInfoActivity.this, "", "\n" + errMsg, true);
            }

            @Override
            public void onDataLoaded(CtDataLoader dl) {
                dataMap = dl.dataMap;
                msgType = DataUtil.toStr(dl.dataMap.get("消息类别"));
                String hiddenShare = DataUtil.toStr(dl.dataMap.get("不显示分享按钮"));
                if("1".equals(hiddenShare)){
                    shareVisible = false;
                }else if ("0".equals(hiddenShare)){
                    shareVisible = true;
                }
                // The favourite status comes from a separate request that is started on each load
                // and whose reply arrives on its own.
                loadCollectStatus();
                browseText.setText(DataUtil.toStr(dataMap.get("看过次数")));
                praiseText.setText(DataUtil.toStr(dataMap.get("被赞次数")));
                // Records a view (hit type 4) using the "ID" from the response rather than the
                // itemId field.
                recordHit(4, "看过", DataUtil.toInt(dl.dataMap.get("ID")));
                // Only the raw values "12" and "13" choose the web view. An empty or missing
                // category goes to the fragment, which matches the "11" default that applyMsgType
                // sets next.
                if (msgType.equals("12") || msgType.equals("13")){
                    bindEventToWeb(dl.dataMap);
                }else{
                    bindEventToFragment(dl.dataMap);
                }
                updateSharePopup();
                applyMsgType(DataUtil.toStr(dl.dataMap.get("消息类别")), DataUtil.toStr(dl.dataMap.get("不显示报名按钮")));
                // For a category "11" item, any "优惠券", "团购券" or "代金券" entry swaps in the plain
                // chat icon and turns off the sign-up requirement for chatting.
                if (msgType.equals("11")){
                    List<Map<String,Object>> temp = DataUtil.getMapList(dataMap,null, "优惠券", "优惠券");
                    List<Map<String,Object>> tempBus = DataUtil.getMapList(dataMap,null, "团购券", "团购券");
                    List<Map<String,Object>> tempDai = DataUtil.getMapList(dataMap,null, "代金券", "代金券");
                    if((temp != null && temp.size() > 0) || (tempBus != null && tempBus.size() > 0) || (tempDai != null && tempDai.size() > 0)){
                        chatIcon.setImageDrawable(getResources().getDrawable(R.drawable.wisq_chat));
                        chatEnabled = false;
                    }
                }
                // The viewer is treated as the author when their user id equals the integer value
                // of "作者编号". The author never gets the sign-up warning.
                if (UserApp.getInstance().getUserId() == DataUtil.toInt(dataMap.get("作者编号"))){
                    chatEnabled = false;
                }
            }
        });
        dl.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=msgView&userId="
                + UserApp.getInstance().getUserId() + "&itemId=" + itemId;
        dl.init(this, 1);
        dl.showProgress = showDialog;
        if (showDialog)
            dl.refreshData();
        else
            dl.loadData();
    }

    /**
     * Sets the visible layout for a category and stores the normalised category back into msgType.
     * A null, "null" or empty value becomes "11". For example, a response without "消息类别" shows the
     * event fragment with the chat icon and view count. Category "10" shows the praise count and
     * hides the chat icon. Category "13" hides the bottom bar and shows the more button. Category
     * "12" keeps the bottom bar but shows the web fragment.
     */
    private void applyMsgType(String msgType2,String noSignUp) {
        chatEnabled = true;
        if (msgType2 == null || msgType2.equals("null") || msgType2.length() == 0)
            msgType2 = "11";// 默认为普通消息
        msgType = msgType2;
        if (msgType2.equals("13")){ //网页
            bottomLayout.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
            chatIcon.setVisibility(View.GONE);
        }else{
            bottomLayout.setVisibility(View.VISIBLE);
            if(shareVisible){
                shareLayout.setVisibility(View.VISIBLE);
            }else{
                shareLayout.setVisibility(View.GONE);
            }
            moreButton.setVisibility(View.GONE);
            chatIcon.setVisibility(View.VISIBLE);
        }
        if (msgType2.equals("13") || msgType2.equals("12")){
            // The fragment the category does not use is removed, and the other one is shown. The
            // tag lookups stop a later refresh from removing a fragment that is already gone or
            // showing one that was removed.
            if (eventFragment != null && getCtFragmentByTag("frg_event") != null) {
                removeFragment(eventFragment);
            }
            if (webFragment != null){
                if (getCtFragmentByTag("frg_event_web") != null){
                    FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
                    trx.show(webFragment);
                    trx.commitAllowingStateLoss();
                }
            }
        }else{
            bottomLayout.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.GONE);
            if (msgType2.equals("10")) {
                chatIcon.setVisibility(View.GONE);
                praiseLayout.setVisibility(View.VISIBLE);
                browseLayout.setVisibility(View.GONE);
            }else{
                chatIcon.setVisibility(View.VISIBLE);
                praiseLayout.setVisibility(View.GONE);
                browseLayout.setVisibility(View.VISIBLE);
            }
            if(shareVisible){
                shareLayout.setVisibility(View.VISIBLE);
            }else{
                shareLayout.setVisibility(View.GONE);
            }
            // When "不显示报名按钮" is "1", users can open the chat without signing up.
            if("1".equals(noSignUp)){
                chatEnabled = false;
            }
            if (webFragment != null && getCtFragmentByTag("frg_event_web") != null) {
                removeFragment(webFragment);
            }
            if(eventFragment != null && getCtFragmentByTag("frg_event") != null){
                FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
                trx.show(eventFragment);
                trx.commitAllowingStateLoss();
            }
        }
        // The shared container is made visible only after one of the fragments has been chosen.
        findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
    }

    private void updateSharePopup(){
        if(shareInfo != null){
            List<Map<String, Object>> pic = DataUtil.getMapList(dataMap, null, "附件信息", "附件信息");
            String imgUrl="";
            if (pic.size() != 0) {
                imgUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + pic.get(0).get("ID") + "&sizeType=3" + "&cacheKey=" + System.currentTimeMillis();
            }
            String clickLink = "app://sq_eventinfo/?itemId=" + itemId + "&title=" + eventTitle;
            Map<String,String> paramValues=new HashMap<String,String>();
            paramValues.put("qid", OrgPrefs.getCurSqPId());
            paramValues.put("sqid", OrgPrefs.getCurSqId());
            paramValues.put("groupId", OrgPrefs.getCurGroupId());
            paramValues.put("clicklink",clickLink);
            paramValues.put("imgurl",imgUrl);
            paramValues.put("title", eventTitle);
            paramValues.put("content", content);
            paramValues.put("sqtitle", OrgPrefs.getXqOrgName(this));
            // the popup is otherwise only created when it is first shown
            if(sharePopup == null){
                sharePopup = new WebEventPopup(this,urlExecListener);
            }
            shareInfo.setParams(paramValues);
        }
    }

    /**
     * Web mode. The "内容" field is itself the page address, so it becomes both the share URL and
     * the page the web fragment opens. As in bindEventToFragment, the share image is the first
     * attachment at sizeType 1, or the bundled square logo when there is none.
     */
    protected void bindEventToWeb(Map<String, Object> dataMap){
        List<Map<String, Object>> pic = DataUtil.getMapList(dataMap, null, "附件信息", "附件信息");
        groupChatId = DataUtil.toStrOrNull(dataMap.get("群组会话编号"));
        eventTitle = DataUtil.toStrOrNull(dataMap.get("标题"));
        content = DataUtil.toStr(dataMap.get("内容"));
        shareDesc = DataUtil.getText(dataMap.get("分享描述"));
        // When "分享描述" is empty, the description falls back to the content, which here is the page
        // address.
        if (shareDesc.length() == 0){
            shareDesc = content;
        }
        shareInfo = new ShareContent();
        if (pic.size() != 0) {
            shareInfo.setExtra(UserApp.getServerUrl() + "ctweixun.nx?action=getPic" + "&picId=" + pic.get(0).get("ID") + "&sizeType=1");
        } else {
            shareInfo.setExtra(BitmapFactory.decodeResource(getResources(), R.drawable.logo_square_corner));
        }
        String url = "" + dataMap.get("内容");
        shareInfo.setUrl(url);
        shareInfo.setTitle("" + dataMap.get("标题"));
        shareInfo.addPlatform(LifeCircleShareItem.getInstance());
        shareInfo.addPlatform(ChatShareItem.getInstance());
		shareInfo.setText(itemId + "");
        String dbgInfo = DataUtil.toStrOrNull(dataMap.get("备注"));
        // The sign-up page is everything after the marker, and 10 is the length of "[OPER_URL]".
        // For example, "notes[OPER_URL]u" has the marker at index 5, so the substring starts at 15
        // and yields "u". Finding a marker also sets the sign-up button to its sign-up state.
        if (dbgInfo != null && dbgInfo.contains("[OPER_URL]")){
            signUpUrl = dbgInfo.substring(dbgInfo.indexOf("[OPER_URL]") + 10,dbgInfo.length());
            showSignUpButton();
        }
        if (webFragment != null && webFragment.webView != null){
            // History is cleared before navigating, so going back cannot return to a page from an
            // earlier load.
            webFragment.webView.clearHistory();
            webFragment.navigateTo(url);
            webFragment.setShareDescription(shareDesc);
        }
    }

    /**
     * Native mode. It fills the same share fields as bindEventToWeb, but the share URL is a server
     * view page built from itemId, and the item map is handed to EventInfoFragment2 for display.
     */
    protected void bindEventToFragment(Map<String, Object> dataMap){
        List<Map<String, Object>> pic = DataUtil.getMapList(dataMap, null, "附件信息", "附件信息");
        groupChatId = DataUtil.toStrOrNull(dataMap.get("群组会话编号"));
        eventTitle = DataUtil.toStrOrNull(dataMap.get("标题"));
        content = DataUtil.toStr(dataMap.get("内容"));
        shareDesc = DataUtil.getText(dataMap.get("分享描述"));
        if (shareDesc.length() == 0){
            shareDesc = content;
        }
        shareInfo = new ShareContent();
        if (pic.size() != 0) {
            shareInfo.setExtra(UserApp.getServerUrl() + "ctweixun.nx?action=getPic" + "&picId=" + pic.get(0).get("ID") + "&sizeType=1");
        } else {
            shareInfo.setExtra(BitmapFactory.decodeResource(getResources(), R.drawable.logo_square_corner));
        }
        String url = UserApp.getInstance().getServerUrlNoSlash() + "/ct/cv.nx?&m=1&cvId=10581&itemId=" + itemId;
        shareInfo.setUrl(url);
        shareInfo.setTitle("" + dataMap.get("标题"));
		shareInfo.setText(itemId + "");
        shareInfo.addPlatform(LifeCircleShareItem.getInstance());
        shareInfo.addPlatform(ChatShareItem.getInstance());
        eventFragment.showEventInfo(dataMap);
    }

    /**
     * Deletes the item for the current user. On success it bumps the "PLAZAWXBBS_" + userId update
     * counter, clears the "REFRESH_CUR_ORG" user fields and closes the screen. A server error
     * shows an alert with its message, and a cancellation shows only a short failure message.
     */
    private void deleteEvent(String itemID){
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                UserApp.showMessage("活动删除成功");
                UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                ParamUtils.clearUserFields("REFRESH_CUR_ORG");
                finish();
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqWisqEventInfoActivity.this, "活动删除失败", errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("活动删除失败");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dl.showProgress=false;
        dl.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID=" + UserApp.getInstance().getUserId()
				+ "&addparam_DXID=" + itemID + "&addparam_DXType=0";
        dl.cacheExpireTm = 0;
        dl.init(this, 1);
        dl.loadData();
    }

    //收藏状态查询
    private void loadCollectStatus(){
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                if ("1".equals(dl.dataMap.get("hitCount"))){
                    showCollected();
                }else{
                    showUncollected();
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
        dl.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId() + "&itemId=" + itemId + "&hitType=2";
        dl.cacheExpireTm = 0;
        dl.needVerifyCode = true;
        dl.showProgress = false;
        dl.init(this, 1);
        dl.loadData();
    }

    /**
     * Same query as loadCollectStatus but for sign-ups (hitType 6). The answer sets the sign-up
     * button to the cancel or the sign-up state.
     */
    public void loadSignUpStatus(){
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                if ("1".equals(dl.dataMap.get("hitCount"))){
                    showCancelSignUpButton();
                }else{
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
        dl.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId() + "&itemId=" + itemId + "&hitType=6";
        dl.cacheExpireTm = 0;
        dl.needVerifyCode = true;
        dl.showProgress = false;
        dl.init(this, 1);
        dl.loadData();
    }

    /**
     * Posts the same fields as postHit, but silently. There is no progress indicator, every
     * callback is empty, and the itemId parameter shadows the field.
     */
    private void recordHit(int hitType, final String hitTypeName, int itemId){
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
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
        dl.custDataUrl = UserApp.getServerUrl() +"ctweixun.nx?action=hit";
        Map<String, Object> postParams = new HashMap<String,Object>();
        postParams.put("userId", DataUtil.toNumStr(UserApp.getInstance().getUserId()));
        postParams.put("devInfo", UserApp.getInstance().getDeviceModel() + "::" + UserApp.getInstance().getDeviceId() + "::" + UserApp.getInstance().getOsVersion());
        postParams.put("appInfo", UserApp.getAppName() + "::" + UserApp.getAppVersionName() + "::" + UserApp.getAppVersionCode());
        postParams.put("itemId", itemId);
        postParams.put("hitType", hitType);
        postParams.put("hitTypeName", hitTypeName);
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        dl.postParams = postParams;
        dl.cacheExpireTm = 0;
        dl.needVerifyCode = true;
        dl.showProgress=false;
        dl.init(this, 1);
        dl.loadData();
    }

    /**
     * Reports that the current user joined the chat group in groupChatId, as set by the last bind.
     * The result is ignored.
     */
    public void reportGroupEnter() {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {}

            @Override
            public void onDataError(String errMsg) {}

            @Override
            public void onDataCanceled() {}

            @Override
            public void afterFetchData() {}
        });
        dl.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=11681&itemId=1&addparam_usrId=" + UserApp.getInstance().getUserId() + "&addparam_groupId=" + groupChatId;
        dl.cacheExpireTm = 0;
        dl.needVerifyCode = true;
        dl.showProgress = false;
        dl.init(this, 1);
        dl.loadData();
    }

    /**
     * Counterpart of reportGroupEnter, called after a cancelled sign-up. It sends the same user
     * and group fields to a different view and also ignores the result.
     */
    private void reportGroupLeave() {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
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
        dl.custDataUrl = UserApp.getServerUrl() +"ct/utf8cv.nx?dataType=json&cvId=11682&itemId="+1+"&addparam_usrId="+ UserApp.getInstance().getUserId()+"&addparam_groupId="+groupChatId;
        dl.cacheExpireTm = 0;
        dl.needVerifyCode = true;
        dl.showProgress=false;
        dl.init(this, 1);
        dl.loadData();
    }

    @Override
    public void onSharePossibleChanged(boolean validShare) {
        webPageActive = validShare;
    }

    @Override
    public void onUrlNavigated(WebView wv, String wvUrl) {
        webPageActive = false;
    }

    @Override
    public void onPageLoaded(WebView wv, String wvUrl) {
        if(wv.canGoBack()){
            backButton.setVisibility(View.VISIBLE);
        }else{
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server to open or create a chat between userId and resId. Only a resultCode of "0"
     * opens the chat screen with the returned chatId, group 0 and the given title. Any other code,
     * an error or a cancellation does nothing.
     */
    public void openChat(final String userId,final String resId,final String title){
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                if ("0".equals(DataUtil.toStrOrNull(dl.resultCode))){
                    String chatId = DataUtil.toStrOrNull(dl.dataMap.get("chatId"));
                    UserApp.openActUrl(SqWisqEventInfoActivity.this, "act://showChatMsgs/?chatId=" + chatId + "&groupId=0&title=" + title);
                }
            }

            @Override
            public void onDataError(String s) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        dl.custDataUrl = UserApp.getServerUrl() + "/ctweixun.nx?action=newChat&userId=" + userId + "&resId=" + resId;
        dl.cacheExpireTm = 0;
        dl.needVerifyCode = true;
        dl.showProgress = false;
        dl.init(this, 1);
        dl.loadData();
    }
}
