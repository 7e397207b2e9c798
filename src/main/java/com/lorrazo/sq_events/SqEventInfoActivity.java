package com.lorrazo.sq_events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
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
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_coupon.BusinessCouponInfoActivity;
import com.lorrazo.sq_coupon.BusinessGroupCouponInfoActivity;
import com.lorrazo.sq_pay.PayResult;
import com.lorrazo.sq_events.publish.SqModifyEventActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements WebViewListener so the web fragment can report share availability, navigation and
 * page loads back here. Those callbacks set webReady and the close button's visibility.
 */
public class SqEventInfoActivity extends CtFragmentActivity implements WebViewFragment.WebViewListener {
    private ImageView share, etc, close;
    private Button signUp;
    private LinearLayout collect,groupChatLayout,couponLayout;
    private ShareContent shareInfo;
    private WebEventPopup popupWindow;
    /**
     * Parsed from the "itemId" string extra in readIntent and placed in every server URL this
     * screen builds. It stays 0 until readIntent runs.
     */
    protected int itemId = 0;
    protected boolean dataLoaded = false;
    private String title,content,shareDesc,groupChatId;
    /**
     * Holds the record from the most recent msgView load and is replaced on each load. It is null
     * until the first load succeeds, which is why several cmd handlers test it first.
     */
    private Map<String,Object> dataMap;
    private String typeId;
    /**
     * Starts as "" and holds the record's 消息类别 after a load. applyMsgType then writes it back with
     * an empty or "null" value turned into "11".
     */
    private String msgType = "";
    private boolean webReady = false;
    /**
     * Follows the record's 不显示分享按钮 value ("1" hides, "0" shows) and keeps its previous value for
     * anything else.
     */
    private boolean showShare = true;
    private String jurisdiction = "";
    /**
     * Set only by applyEventData, from the text after the [OPER_URL] marker in 备注. When non-empty,
     * sign-up opens this address in ShowWebView and posts no hit.
     */
    private String signUpUrl;
    private WebViewFragment webFragment;
    private EventInfoFragment eventFragment;
    private View bottomLayout;
    private boolean canSignUp = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_eventinfo);
        // urlExecEvent is a field initializer, so it is already set when the constructor finishes
        // and is non-null here. Its doExecUrl forwards every URL to handleCmdUrl.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // Must follow setContentView, because initViews looks up the layout's views by id.
        readIntent();
    }
    protected void readIntent() {
        String sItemId = getIntent().getStringExtra("itemId");
        typeId = getIntent().getStringExtra("typeId");
        jurisdiction = getIntent().getStringExtra("jurisdiction");
        itemId = DataUtil.toInt(sItemId);
        initViews();
    }
    private ImageView collectIcon;
    private TextView collectText;
    private void initViews(){
            share = (ImageView)findViewById(R.id.share);
            signUp = (Button)findViewById(R.id.signUp);
            collect = (LinearLayout)findViewById(R.id.ll_collect);
            groupChatLayout = (LinearLayout)findViewById(R.id.ll_groupChat);
            couponLayout = (LinearLayout)findViewById(R.id.ll_gcoupon);
            if (AppPackageChecker.isGuanjiaApp()) {
                groupChatLayout.setVisibility(View.GONE);
            } else {
                groupChatLayout.setVisibility(View.VISIBLE);
            }
            collectIcon = (ImageView)findViewById(R.id.iv_collect);
            collectText = (TextView)findViewById(R.id.tv_collect);
            etc = (ImageView)findViewById(R.id.etc);
            close = (ImageView)findViewById(R.id.close);
            bottomLayout = findViewById(R.id.layout_bottom);
            // Both fragments go into the same container, and each is hidden in its own transaction
            // straight after being added. applyMsgType shows one of them once the record's type is
            // known, so nothing shows before the data arrives.
            if (webFragment == null) {
                webFragment = new WebViewFragment();
                // The fragment receives the activity's whole intent extras as its arguments.
                webFragment.setArguments(getIntent().getExtras());
                webFragment.setListener(this);
                addFragment(R.id.layout_frg_content, webFragment, "frg_event_web");
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(webFragment);
                ft.commitAllowingStateLoss();
                webFragment.urlExecEvent = urlExecEvent;
            }

            if (eventFragment == null) {
                eventFragment = new EventInfoFragment();
                // Gives the native fragment a reference back to this activity.
                eventFragment.setActivity(this);
                eventFragment.setArguments(getIntent().getExtras());
                addFragment(R.id.layout_frg_content, eventFragment, "frg_event");
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(eventFragment);
                ft.commitAllowingStateLoss();
                eventFragment.urlExecEvent = urlExecEvent;
            }
    }
    @Override
    public void onBackPressed() {
        // When the web fragment handles back (handleBackPress returns true), its page has changed.
        // webReady is cleared until the new page reports share availability again. Otherwise the
        // default back behavior runs.
        if (webFragment != null && webFragment.handleBackPress())
            webReady = false;
        else
            super.onBackPressed();
    }

    /**
     * Dispatches on URL prefix only, so any query text after a known prefix is ignored. Each known
     * prefix returns true even when it does nothing, for example when dataMap is still null, and
     * an unknown URL returns false.
     */
    public boolean handleCmdUrl(View v, String url) {
        if (url.startsWith("cmd://return/")) {
            // Works like the system back key, except that when the web view has nothing to go back
            // to, the activity is finished directly.
            if (webFragment != null && webFragment.handleBackPress())
                webReady = false;
            else
                finish();
            return true;
        } else if (url.startsWith("cmd://close/")) {
            // The pause_video call is wrapped in a JavaScript try/catch, so a page without that
            // function does not raise a script error before finish().
            webFragment.webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
            finish();
            return true;
        } else if (url.startsWith("cmd://refresh/")) {
            // Types "12" and "13" show their content in the web view, so a reload of that page is
            // enough. Every other value, including "" before the first load, fetches the record
            // again with a progress indicator.
            if (msgType.equals("13") || msgType.equals("12")) {
                if (webFragment != null)
                    webFragment.webView.reload();
            } else {
                loadEventData(true);
            }
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
            return true;
        } else if (url.startsWith("cmd://showPop/")) {
            // The popup is created on first use and reused afterwards.
            if (popupWindow == null)
                popupWindow = new WebEventPopup(this, urlExecEvent);
            int dispWidth = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            // The horizontal offset pushes the popup toward the right edge. For example, with a
            // 1080 px display and a 300 px popup, x = 780 relative to the etc anchor.
            int x = dispWidth - popupWindow.getWidth();
            View view = CtActEnvHelper.findViewByTag(popupWindow.getContentView(), "cmd://share/");
            if (view != null){
                if (showShare)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.GONE);
            }
            popupWindow.showAsDropDown(this.etc, x, 0);
            return true;
        }else if (url.startsWith("cmd://share/")) {
            // shareInfo is created only by applyEventData or applyWebEventData, so share does
            // nothing until the record has loaded.
            if (shareInfo == null)
                return true;
            // When the loaded page has reported that it can share, its use_native_share script
            // does the sharing. Otherwise ShareHelper shares shareInfo, using shareDesc as the
            // description.
            if (webFragment != null && webReady && webFragment.webView != null) {
                webFragment.webView.loadUrl("javascript:try{use_native_share();}catch(ex){}");
            } else
                ShareHelper.share(this, "share", "分享", shareDesc, shareInfo);
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
         return true;
        } else if (url.startsWith("cmd://wx_hit_fav/")) {
            // A favourite needs a logged-in user. Without one, the checkLogin command runs instead
            // of the post. The popup is dismissed in both cases.
            if (!UserApp.getInstance().isLoggedIn())
                UserApp.runCmdUrl(this, "cmd://sww/?checkLogin=4");
            else
                postHit(2, "收藏");
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
            return true;
        }else if (url.startsWith("cmd://wx_hit_unfav/")) {
            if (!UserApp.getInstance().isLoggedIn())
                UserApp.runCmdUrl(this, "cmd://sww/?checkLogin=4");
            else
                postHit(-2, "取消收藏");
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
            return true;
        }else if (url.startsWith("cmd://wx_hit_signup/")) {
            // The order of checks matters. An external signUpUrl wins before any login check, then
            // login is required, then a bound phone number. Only then is the confirmation dialog
            // shown, whose positive button posts hitType 6.
            if(signUpUrl != null && signUpUrl.length() > 0){
                Intent intent = new Intent();
                intent.setClass(this, ShowWebView.class);
                intent.putExtra("url", signUpUrl);
                intent.putExtra("title",title);
                startActivity(intent);
            }else if (!UserApp.getInstance().isLoggedIn())
                UserApp.runCmdUrl(this, "cmd://sww/?checkLogin=4");
            else if(UserApp.getInstance().getUserPhone() != null && UserApp.getInstance().getUserPhone().length() != 0)
                UserApp.showDialog(
                        UserApp.createDialogBuilder(this)
                                .setTitle("提示")
                                .setMessage("您好，是否报名此活动？")
                                .setPositiveButton("是，立即报名", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        postHit(6,"报名");
                                    }
                                }).setNegativeButton("否，我再想想",null)
                        .create());
            else
                UserApp.runCmdUrl(this, "cmd://sww/?checkBindPhone=1&alertBindPhoneMsg=报名需要手机号码作为联系方式，请先绑定手机号码");
            return true;
        }else if (url.startsWith("cmd://wx_hit_unsignup/")) {
            // Cancelling needs login and a confirmation, and the confirmation posts hitType -6.
            if (!UserApp.getInstance().isLoggedIn())
                UserApp.runCmdUrl(this, "cmd://sww/?checkLogin=4");
            else
                UserApp.showDialog(
                        UserApp.createDialogBuilder(this)
                                .setTitle("提示")
                                .setMessage("您好，确定取消报名活动？")
                                .setPositiveButton("是，立即取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        postHit(-6, "取消报名");
                                    }
                                }).setNegativeButton("否，我点错了",null)
                        .create());
            return true;
        }else if (url.startsWith("cmd://groupChat/")) {
            // A record with any 优惠券 or 团购券 entries opens a private chat between the current user
            // and the author (作者编号, 作者名称) instead of the group chat.
            if(dataMap == null)
                return true;
            List<Map<String,Object>> couponList = DataUtil.queryList(dataMap,null,"优惠券","优惠券");
            List<Map<String,Object>> groupList = DataUtil.queryList(dataMap,null,"团购券","团购券");
            if((couponList != null && couponList.size() > 0)
                    || (groupList != null && groupList.size() > 0)){
                openPrivateChat(""+UserApp.getInstance().getUserId(),
                        DataUtil.getString(dataMap.get("作者编号")),
                        DataUtil.getString(dataMap.get("作者名称")));
            }else{
                // The group chat branch needs the record's 群组会话编号. When that is empty, the command
                // stops here.
                if(groupChatId == null || groupChatId.length() == 0)
                    return true;
                // Chat is allowed when the user has signed up (detected by the button text
                // "取消报名"), when the type is "13", when sign-up is external, or when canSignUp is
                // false. For example, type "11" with the button reading "立即报名" and canSignUp true
                // shows the toast. The inner else belongs to the login check, and the last else to
                // this condition.
                if(signUp.getText().toString().equals("取消报名")
                        || msgType.equals("13")
                        || (signUpUrl != null && signUpUrl.length() > 0)
                        || !canSignUp)
                    if (!UserApp.getInstance().isLoggedIn())
                        UserApp.runCmdUrl(this, "cmd://sww/?checkLogin=4");
                    else
                    UserApp.openActUrl(this, "act://showChatMsgs/?title="
                            + this.getIntent().getStringExtra("title")
                            + "&chatId="
                            + groupChatId
                            + "&groupId=" );
                else
                    UserApp.showToast("您还未报名，报名后才能聊天！");
                if (popupWindow != null && popupWindow.isShowing())
                    popupWindow.dismiss();
            }
            return true;
        }else if (url.startsWith("cmd://hd_delete/")) {
            // The event ID is read from dataMap when "是" is tapped, not when the dialog is built.
            UserApp.showDialog(UserApp.createDialogBuilder(this).setTitle("删除活动")
                    .setMessage("是否删除该活动？")
                    .setPositiveButton("是",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    deleteEvent(DataUtil.getString(dataMap.get("ID")));
                                }
                            }).setNegativeButton("否", null).create());
            return true;
        }else if (url.startsWith("cmd://hd_modify/")) {
            if (dataMap != null) {
                Intent intent = new Intent(this, SqModifyEventActivity.class);
                Bundle bd = new Bundle();
                bd.putString("jurisdiction", jurisdiction);
                bd.putString("typeId", typeId);
                // The map is copied into a new HashMap because putSerializable needs a
                // Serializable value and the Map interface does not promise one.
                bd.putSerializable("dataMap", new HashMap<String, Object>(dataMap));
                intent.putExtras(bd);
                startActivity(intent);
            }
            return true;
        }else if (url.startsWith("cmd://check_coupon/")) {
            if (dataMap != null) {
                // Here 优惠券 is read as a single map, and its ID and 是否过期 become the coupon screen's
                // itemId and STATUS.
                Map<String,Object> couponMap = DataUtil.toMap(dataMap.get("优惠券"));
                if(couponMap != null){
                    UserApp.openActUrl(this,"act://"+ BusinessCouponInfoActivity.class.getName()+"/?itemId="
                            +DataUtil.getString(couponMap.get("ID"))
                            + "&STATUS="
                            + DataUtil.getString(couponMap.get("是否过期")));
                }
            }
            return true;
        }else if (url.startsWith("cmd://wx_bug/")) {
            if (dataMap != null) {
                // Only the first 团购券 entry is used. It is serialized to JSON as orderInfo, and
                // picId comes from the first 附件信息 entry or is empty when there is none.
                List<Map<String,Object>> groupList = DataUtil.queryList(dataMap,null,"团购券","团购券");
                if(groupList != null && groupList.size() > 0){
                    List<Map<String,Object>> groupImg = DataUtil.queryList(dataMap,null,"附件信息","附件信息");
                    UserApp.openActUrl(this,"act://pay_detail/?orderInfo="
                            + DataUtil.toJson(groupList.get(0))
                            + "&activityName="
                            + DataUtil.getString(dataMap.get("标题"))
                            + "&picId="
                            + (groupImg != null && groupImg.size() > 0
                                    ? DataUtil.getString(groupImg.get(0).get("ID")) : ""));
                }
            }
            return true;
        }else if (url.startsWith("cmd://wx_groupdetail/")) {
            if (dataMap != null) {
                List<Map<String,Object>> groupList = DataUtil.queryList(dataMap,null,"团购券","团购券");
                if(groupList != null && groupList.size() > 0){
                    UserApp.openActUrl(this,"act://"+ BusinessGroupCouponInfoActivity.class.getName()+"/?itemId="
                            +DataUtil.getString(groupList.get(0).get("ID"))
                            + "&STATUS="
                            + DataUtil.getText(groupList.get(0).get("是否过期")));
                }
            }
            return true;
        }
        return false;
    }
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent(){
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleCmdUrl(view, url);
        }
    };

    /**
     * Posts one hit for the current itemId with a progress indicator and then updates the UI by
     * hitType. 2 shows the favourite, -2 removes it, 6 records the group join and switches to the
     * cancel button, and -6 records the leave and restores the sign-up button. hitTypeName labels
     * the error alert and the cancel toast.
     */
    private void postHit(final int hitType, final String hitTypeName){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (hitType == 2) {
                    UserApp.showToast("收藏成功");
                    showCollected();
                } else if (hitType == -2) {
                    UserApp.showToast("取消成功");
                    showUncollected();
                } else if(hitType == 6){
                    recordGroupJoin();
                    showCancelSignUpButton();
                    UserApp.showAlert(SqEventInfoActivity.this,"报名成功","参加完活动可获得1积分");
                } else if(hitType == -6){
                    UserApp.showToast("取消成功");
                    recordGroupLeave();
                    showSignUpButton();
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showAlert(SqEventInfoActivity.this, hitTypeName, msg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast(hitTypeName + "操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        // The action goes in the URL, and all other fields are sent as postParams.
        loader.custDataUrl = UserApp.getServerUrl()
                + "ctweixun.nx?action=hit";
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("userId", DataUtil.toStr(UserApp.getInstance().getUserId()));
        // devInfo and appInfo join three values each with "::", for example name::id::version.
        args.put("devInfo",
                UserApp.getInstance().getDeviceName() + "::" + UserApp.getInstance().getDeviceId() + "::"
                        + UserApp.getInstance().getDeviceVersion());
        args.put("appInfo", UserApp.getAppName() + "::"
                + UserApp.getAppVersionName() + "::"
                + UserApp.getAppVersionCode());
        args.put("itemId", itemId);
        args.put("hitType", hitType);
        args.put("hitTypeName", hitTypeName);
        // tk carries the current time in milliseconds, so no two posts have identical parameters.
        args.put("tk", Long.toString(System.currentTimeMillis()));
        loader.postParams = args;
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }
    protected void showSignUpButton(){
        signUp.setText("立即报名");
        signUp.setTag("cmd://wx_hit_signup/");
    }
    protected void showCancelSignUpButton(){
        signUp.setText("取消报名");
        signUp.setTag("cmd://wx_hit_unsignup/");
    }
    public void showCollected(){
        // The tag flips the control between the unfav and fav commands, so after a successful post
        // the next tap does the opposite.
        collect.setTag("cmd://wx_hit_unfav/");
        collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.event_collected));
        collectText.setText("已收藏");
    }
    public void showUncollected(){
        collect.setTag("cmd://wx_hit_fav/");
        collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.event_uncollect));
        collectText.setText("收藏");
    }
    /**
     * Asks the server for a chat between usrId and resId with caching off. A resultCode of "0"
     * opens that chat with groupId 0 and chatTitle. Any other code, and any error or cancel, does
     * nothing visible.
     */
    public void openPrivateChat(String usrId, String resId, final String chatTitle){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                String resultCode = DataUtil.getString(loader.resultCode);
                if ("0".equals(resultCode)) {
                    String chatId = DataUtil.getString(loader.dataMap.get("chatId"));
                    UserApp.openActUrl(SqEventInfoActivity.this, "act://showChatMsgs/?chatId="+chatId
                            +"&groupId=0"
                            +"&title="+chatTitle);
                }
            }

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl() + "/ctweixun.nx?action=newChat&userId="+usrId+"&resId="
                +resId;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the app-wide dispatcher after the framework has seen it.
        UserApp.getInstance().onActivityResultDispatch(this,
                requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        // Runs after super.onResume and fetches only on the first resume.
        loadDataOnce();
    }

    private void loadDataOnce() {
        if (!dataLoaded) {
            // The flag is set as soon as the load starts, not when it succeeds, so a failed first
            // load is not retried on later resumes.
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
     * 加载活动信息
     */
    public void loadEventData(final boolean showProgress) {
        // Fetches the record through action msgView for the current user and itemId. When
        // showProgress is true it uses refreshData with a progress indicator, and when false it
        // uses loadData.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast("操作中止");
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showAlertDialog(SqEventInfoActivity.this, "", "\n" + msg,
                        true);
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {

                // The response replaces dataMap and msgType before anything below reads them.
                dataMap = loader.dataMap;
                msgType = DataUtil.getText(loader.dataMap.get("消息类别"));
                String showShareStr = DataUtil.getText(loader.dataMap.get("不显示分享按钮"));
                if("1".equals(showShareStr))
                    showShare = false;
                else if("0".equals(showShareStr))
                    showShare = true;

                // These three requests run in the background, so their results arrive after the
                // rest of this callback. The sign-up state reply can therefore overwrite the
                // button set below, for example by applyEventData.
                loadCollectState();
                loadSignUpState();
                // The view hit (hitType 4) uses the record's own ID, not the itemId field.
                postHitSilently(4,"看过",DataUtil.toInt(loader.dataMap.get("ID")));
                // This check uses the raw 消息类别 before applyMsgType normalizes it. An empty type
                // therefore takes the applyWebEventData path, the same as "11". applyEventData
                // drives the web fragment, and applyWebEventData fills the native fragment.
                if (msgType.equals("12") || msgType.equals("13"))
                    applyEventData(loader.dataMap);
                else
                    applyWebEventData(loader.dataMap);
                // Must run after the apply call above, because that call creates shareInfo and
                // sets title and content.
                sendShareInfo();
                applyMsgType(DataUtil.getText(loader.dataMap.get("消息类别")),DataUtil
                        .getText(loader.dataMap.get("不显示报名按钮")));
                if(msgType.equals("11")){
                    List<Map<String,Object>> couponList = DataUtil.queryList(dataMap,null,"优惠券","优惠券");
                    List<Map<String,Object>> groupList = DataUtil.queryList(dataMap,null,"团购券","团购券");
                    if((couponList != null && couponList.size() > 0)
                            || (groupList != null && groupList.size() > 0)){
                        signUp.setVisibility(View.GONE);
                        canSignUp = false;
                        if(groupList != null && groupList.size() > 0){
                            couponLayout.setVisibility(View.VISIBLE);
                            TextView moneyText = (TextView)findViewById(R.id.tv_money);
                            if(UserApp.getInstance().getUserId()
                                    == DataUtil.toInt(dataMap.get("作者编号"))){
                                couponLayout.setTag("cmd://wx_groupdetail/");
                                moneyText.setText("查看团购详情");
                            }else{
                                couponLayout.setTag("cmd://wx_bug/");
                                moneyText.setText("立即购买￥"+DataUtil.getText(groupList.get(0).get("购买金额")));
                            }
                        }
                    }
                }
                // The record's author never sees the sign-up button, whatever the type. This runs
                // last, so it overrides applyMsgType.
                if(UserApp.getInstance().getUserId()
                        == DataUtil.toInt(dataMap.get("作者编号"))){
                    signUp.setVisibility(View.GONE);
                }
            }
        });
        loader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=msgView&userId="
                + UserApp.getInstance().getUserId() + "&itemId=" + itemId;
        loader.init(this, 1);
        loader.showProgress = showProgress;
        if (showProgress)
            loader.refreshData();
        else
            loader.loadData();
    }

    private void applyMsgType(String msgType,String noSignUpType) {
        // Reset on every load, so a flag cleared by an earlier record does not carry over.
        canSignUp = true;
        // null, the text "null" and "" all count as type "11".
        if (msgType == null || msgType.equals("null") || msgType.length() == 0)
            msgType = "11";
        this.msgType = msgType;
        // Type "13" hides the bottom bar and the share icon and shows the etc menu. Every other
        // type shows the bar, shows share according to showShare, and hides etc.
        if (msgType.equals("13")){
            bottomLayout.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            etc.setVisibility(View.VISIBLE);
        }else{
            bottomLayout.setVisibility(View.VISIBLE);
            if (showShare)
                share.setVisibility(View.VISIBLE);
            else
                share.setVisibility(View.GONE);
            etc.setVisibility(View.GONE);
        }
        if(!msgType.equals("12") && !msgType.equals("13")){
            // This applies to types other than "12" and "13". "0" shows the sign-up button, and
            // "1" hides it, clears canSignUp and shows the share icon even when showShare is
            // false. Any other value leaves the button as it was.
            if("0".equals(noSignUpType)){
                bottomLayout.setVisibility(View.VISIBLE);
                signUp.setVisibility(View.VISIBLE);
                if (showShare) {
                    share.setVisibility(View.VISIBLE);
                } else {
                    share.setVisibility(View.GONE);
                }
                etc.setVisibility(View.GONE);
            }else if("1".equals(noSignUpType)){
                canSignUp = false;
                bottomLayout.setVisibility(View.VISIBLE);
                signUp.setVisibility(View.GONE);
                share.setVisibility(View.VISIBLE);
                etc.setVisibility(View.GONE);
            }
        }
        // Types "12" and "13" keep the web fragment, and every other type keeps the native one.
        // The unused fragment is removed, not hidden. The tag lookups skip fragments already
        // removed or never added, so a later load of the same type does not touch them again.
        if(msgType.equals("13") || msgType.equals("12")){
            if(eventFragment != null && getCtFragmentByTag("frg_event") != null)
                removeFragment(eventFragment);
            if (webFragment != null && getCtFragmentByTag("frg_event_web") != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.show(webFragment);
                ft.commitAllowingStateLoss();
            }
        } else {
            if(webFragment != null && getCtFragmentByTag("frg_event_web") != null)
                removeFragment(webFragment);
            if (eventFragment != null && getCtFragmentByTag("frg_event") != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.show(eventFragment);
                ft.commitAllowingStateLoss();
            }
        }
        // The container becomes visible only after the right fragment has been chosen.
        findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
    }

    private void sendShareInfo() {
        if (shareInfo != null) {
            List<Map<String, Object>> attachInfo = DataUtil.queryList(dataMap,
                    null, "附件信息", "附件信息");
            String imgUrl = "";
            if (attachInfo.size() != 0)
                imgUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId="
                        + attachInfo.get(0).get("ID") + "&sizeType=3"+"&cacheKey="+System.currentTimeMillis();
            String url = "app://sq_eventinfo/?itemId=" + itemId + "&title="
                    + title;
            Map<String, String> extraParams = new HashMap<String, String>();
            extraParams.put("qid", OrgPrefs.getCurSqPId());
            extraParams.put("sqid", OrgPrefs.getCurSqId());
            extraParams.put("groupId", OrgPrefs.getCurGroupId());
            extraParams.put("clicklink", url);
            extraParams.put("imgurl", imgUrl);
            extraParams.put("title", title);
            extraParams.put("content", content);
            extraParams.put("sqtitle", OrgPrefs.getXqOrgName(this));
            shareInfo.setParams(extraParams);
        }
    }

    /**
     * Used for types "12" and "13". The record's 内容 is treated as a page address: it is both the
     * share URL and the page loaded into the web fragment. With no 内容, the string concatenation
     * yields "null".
     */
    protected void applyEventData(Map<String, Object> data) {
        List<Map<String, Object>> attachInfo = DataUtil.queryList(data, null,
                "附件信息", "附件信息");
        groupChatId = DataUtil.getString(data.get("群组会话编号"));
        title = DataUtil.getString(data.get("标题"));
        content = DataUtil.getText(data.get("内容"));
        shareDesc = DataUtil.getText(data.get("分享描述"));
        // An empty 分享描述 falls back to the content text.
        if (shareDesc.length() == 0)
            shareDesc = content;
        shareInfo = new ShareContent();
        // The share image is the first attachment at sizeType=1, or the bundled square logo bitmap
        // when there are no attachments.
        if (attachInfo.size() != 0) {
            String imgUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId="
                    + attachInfo.get(0).get("ID") + "&sizeType=1";
            shareInfo.setExtra(imgUrl);
        } else {
            shareInfo.setExtra(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_square_corner));
        }
        String url = data.get("内容") + "";
        shareInfo.setUrl(url);
        shareInfo.setTitle(data.get("标题") + "");
        shareInfo.addPlatform(LifeCircleShareItem.getInstance());
        shareInfo.addPlatform(ChatShareItem.getInstance());
        shareInfo.setText(itemId + "");
        String otherUrl = DataUtil.getString(data.get("备注"));
        // signUpUrl is everything after the first "[OPER_URL]" (10 characters). For example,
        // "note[OPER_URL]x" gives indexOf 4 and substring(14), which is "x". A 备注 without the
        // marker leaves signUpUrl unchanged.
        if(otherUrl != null && otherUrl.contains("[OPER_URL]")){
            String baseUrl = "[OPER_URL]";
            signUpUrl = otherUrl.substring(otherUrl.indexOf(baseUrl) + baseUrl.length(),otherUrl.length());
            showSignUpButton();
        }
        // History is cleared before navigating, so back inside the web view cannot return to an
        // earlier record's page. This runs only once the fragment has created its WebView.
        if (webFragment != null && webFragment.webView != null) {
            webFragment.webView.clearHistory();
            webFragment.navigateTo(url);
            webFragment.setShareDescription(shareDesc);
        }
    }

    /**
     * Used for every type except "12" and "13". It builds the same share fields as applyEventData,
     * but the share URL points to the server's cv.nx view for this itemId. The record goes to the
     * native fragment instead of a web page.
     */
    protected void applyWebEventData(Map<String, Object> data) {
        List<Map<String, Object>> attachInfo = DataUtil.queryList(data, null,
                "附件信息", "附件信息");
        groupChatId = DataUtil.getString(data.get("群组会话编号"));
        title = DataUtil.getString(data.get("标题"));
        content = DataUtil.getText(data.get("内容"));
        shareDesc = DataUtil.getText(data.get("分享描述"));
        if (shareDesc.length() == 0)
            shareDesc = content;
        shareInfo = new ShareContent();
        if (attachInfo.size() != 0) {
            String imgUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId="
                    + attachInfo.get(0).get("ID") + "&sizeType=1";
            shareInfo.setExtra(imgUrl);
        } else {
            shareInfo.setExtra(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_square_corner));
        }
        String url = UserApp.getInstance().getServerUrlNoSlash()
                + "/ct/cv.nx?&m=1&cvId=10581&itemId=" + itemId;
        shareInfo.setUrl(url);
        shareInfo.setTitle(data.get("标题") + "");
        shareInfo.setText(itemId + "");
        shareInfo.addPlatform(LifeCircleShareItem.getInstance());
        shareInfo.addPlatform(ChatShareItem.getInstance());
        eventFragment.bindEventData(data);
    }

    /**
     * Deletes the event with caching off. On success it bumps the PLAZAWXBBS_<userId> update
     * counter, clears the REFRESH_CUR_ORG user field and closes the screen. A failure leaves the
     * screen open with an alert or a toast.
     */
    private void deleteEvent(String eventId) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                UserApp.showToast("活动删除成功");
                UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_"
                        + UserApp.getInstance().getUserId());
                ParamUtils.clearUserFields("REFRESH_CUR_ORG");
                finish();
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showAlert(SqEventInfoActivity.this, "活动删除失败", msg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast("活动删除失败");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = false;
        loader.custDataUrl = UserApp.getServerUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=12004"
                + "&addparam_USRID=" + UserApp.getInstance().getUserId()
                + "&addparam_DXID=" + eventId
                + "&addparam_DXType=0";
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Reads the hitType 2 count for this user and item. Only a String value "1" counts as
     * favourited, and any other value or a missing key shows the unfavourited state. Errors leave
     * the control as it was.
     */
    private void loadCollectState() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("1".equals(loader.dataMap.get("hitCount")))
                    showCollected();
                else
                    showUncollected();
            }

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl()
                + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId() + "&itemId="
                + itemId + "&hitType=2";
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Reads the hitType 6 count the same way. A String "1" shows the cancel button, and anything
     * else shows the sign-up button.
     */
    private void loadSignUpState() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("1".equals(loader.dataMap.get("hitCount")))
                    showCancelSignUpButton();
                else
                    showSignUpButton();
            }

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl()
                + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId() + "&itemId="
                + itemId + "&hitType=6";
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Sends the same post as postHit, but without progress or callbacks, and with the item ID
     * passed in, which shadows the itemId field.
     */
    private void postHitSilently(final int hitType, final String hitTypeName,int itemId) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {

            }

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl()
                + "ctweixun.nx?action=hit";
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("userId", DataUtil.toStr(UserApp.getInstance().getUserId()));
        args.put("devInfo",
                UserApp.getInstance().getDeviceName() + "::" + UserApp.getInstance().getDeviceId() + "::"
                        + UserApp.getInstance().getDeviceVersion());
        args.put("appInfo", UserApp.getAppName() + "::"
                + UserApp.getAppVersionName() + "::"
                + UserApp.getAppVersionCode());
        args.put("itemId", itemId);
        args.put("hitType", hitType);
        args.put("hitTypeName", hitTypeName);
        args.put("tk", Long.toString(System.currentTimeMillis()));
        loader.postParams = args;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    //记录加入会话的记录
    public void recordGroupJoin(){
        // Called only after a successful sign-up post. It sends the user and groupChatId to cvId
        // 11681 and ignores the result.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {

            }

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=11681"
                + "&itemId=1"
                + "&addparam_usrId=" + UserApp.getInstance().getUserId()
                + "&addparam_groupId=" + groupChatId;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    //记录离开会话的记录
    private void recordGroupLeave(){
        // Called only after a successful cancel post. It sends the user and groupChatId to cvId
        // 11682 and ignores the result.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {

            }

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=11682"
                + "&itemId=1"
                + "&addparam_usrId=" + UserApp.getInstance().getUserId()
                + "&addparam_groupId=" + groupChatId;
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    public void onSharePossibleChanged(boolean isShareAvailable) {
        webReady = isShareAvailable;
    }

    @Override
    public void onUrlNavigated(WebView view, String newUrl) {
        // Any new navigation clears webReady until the new page reports again.
        webReady = false;
    }

    @Override
    public void onPageLoaded(WebView view, String url) {
        // The close button appears only when the web view has history to go back through.
        if(view.canGoBack()){
            close.setVisibility(View.VISIBLE);
        }else{
            close.setVisibility(View.GONE);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parseResult();
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
