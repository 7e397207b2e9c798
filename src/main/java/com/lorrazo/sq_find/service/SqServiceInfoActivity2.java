package com.lorrazo.sq_find.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.webview.ShowWebView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.WebViewFragment;
import com.lorrazo.sq_common.share.ChatShareItem;
import com.lorrazo.sq_common.share.LifeCircleShareItem;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_events.WebEventPopup;
import com.lorrazo.sq_find.R;
import com.lorrazo.share.model.ShareContent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts both fragments in layout_frg_content and listens to the WebViewFragment, so its callbacks
 * drive webLoading and the close button.
 */
public class SqServiceInfoActivity2 extends CtFragmentActivity
        implements WebViewFragment.WebViewListener{

    private ImageView shareButton; //分享按钮
    private ImageView moreButton; //更多按钮
    private ImageView closeButton; //关闭按钮
    private LinearLayout collectLayout; //收藏按钮
    private ImageView collectIcon;
    private TextView collectText;
    private Button signUpButton; //报名按钮
    
    /**
     * Record returned by the msgView request; null until the first load succeeds, which is why the
     * delete and modify commands check it before use.
     */
    private Map<String, Object> dataMap;

    private String chatGroupNo;
    /**
     * Set only by bindShareData, when the notes field holds the "[OPER_URL]" marker; when
     * non-empty, the sign-up command opens this URL instead of posting a sign-up hit.
     */
    private String operUrl;

    /**
     * Item key sent with the view, status and hit requests; parsed from a string extra in
     * loadIntentArgs.
     */
    protected int itemId=0;
    protected boolean dataLoaded=false;
    /**
     * Content type string from the record; "5" selects web page mode and any other value selects
     * fragment mode. Starts empty, so a refresh before the first load goes to loadInfo.
     */
    private String infoType="";
    private String title;
    private String content;
    /**
     * Falls back to the content text when the server sends an empty share description.
     */
    private String shareDesc;
    /**
     * Read when the popup opens, to show or hide the popup's share entry.
     */
    private boolean shareVisible = true;
    private String jurisdiction = "";

    /**
     * Set by the web fragment callbacks and by back handling that the web fragment consumed.
     */
    private boolean webLoading=false;
    private ServiceInfoFragment eventFragment;
    private WebViewFragment webFragment;
    private View bottomLayout;//底部栏

    private WebEventPopup popupMenu;
    
 // 定义分享的对象
    private ShareContent shareContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_service_info);
        // Hands the activity and urlExecListener to CtActEnvHelper; loadInfo repeats this with the
        // loaded record through createCtTagUIEx.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        // Fills itemId and jurisdiction before any request is built; the first request starts
        // later, in onResume.
        loadIntentArgs();
        initViews();
    }

    protected void loadIntentArgs(){
        itemId = DataUtil.toInt(getIntent().getStringExtra("itemId"));
        // getStringExtra returns null when the extra is absent; the value is only passed on to the
        // modify screen.
        jurisdiction = getIntent().getStringExtra("jurisdiction");
    }
    
    private void initViews() {
        shareButton = (ImageView) findViewById(R.id.share);
        signUpButton = (Button) findViewById(R.id.signUp);
        collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
        collectIcon = (ImageView) findViewById(R.id.iv_collect);
        collectText = (TextView) findViewById(R.id.tv_collect);
        moreButton = (ImageView)findViewById(R.id.etc);
        closeButton = (ImageView)findViewById(R.id.close);
        bottomLayout = findViewById(R.id.layout_bottom);
        //加载web frag
        if(webFragment == null) {
            webFragment = new WebViewFragment();
            // The web fragment receives the same extras this activity was started with.
            webFragment.setArguments(getIntent().getExtras());
            webFragment.setListener(this);
            addFragment(R.id.layout_frg_content, webFragment, "frg_event_web");

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.hide(webFragment);
            trans.commitAllowingStateLoss();
            webFragment.urlExecEvent = urlExecListener;
        }
        //加载活动 frag
        if(eventFragment == null) {
            eventFragment = new ServiceInfoFragment();
            eventFragment.setHostActivity(this);
            eventFragment.setArguments(getIntent().getExtras());
            addFragment(R.id.layout_frg_content, eventFragment, "frg_event");
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.hide(eventFragment);
            trans.commitAllowingStateLoss();
            // The event fragment routes its commands through the same listener as the activity.
            eventFragment.urlExecListener = urlExecListener;
        }

    }
    @Override
    public void onBackPressed() {
        // Back is offered to the web fragment first. Only when it declines, or no web fragment
        // exists, does the activity's default back run.
        if(webFragment==null || !webFragment.handleBackPress())
            super.onBackPressed();
        else
            webLoading=false;
    }
    /**
     * Dispatches a command URL by prefix and returns true when a branch matched, even if that
     * branch then did nothing; unknown prefixes return false. Because startsWith is used, query
     * parameters after the prefix do not stop a match.
     */
    public boolean handleCmdUrl(View tag,String cmdurl)
    {
        boolean bRet=false;
        if (cmdurl.startsWith("cmd://return/")) {
            // Same back logic as onBackPressed, except that a declined back finishes the activity
            // directly.
            if(webFragment==null || !webFragment.handleBackPress())
                finish();
            else
                webLoading=false;
            bRet=true;
        }else if (cmdurl.startsWith("cmd://close/")) {
            // Asks the page to pause its video before finishing; the script wraps the call in
            // try/catch, so a page without pause_video raises no script error.
            webFragment.webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
            finish();
            bRet=true;
        }else if(cmdurl.startsWith("cmd://refresh/")) {
            //类型为5时重新加载网页
            if(infoType.equals("5")) {
                if(webFragment!=null && webFragment.webView!=null)
                    webFragment.webView.reload();
            } else {
                loadInfo(true);
            }
            //隐藏popupMenu
            if(popupMenu!=null && popupMenu.isShowing())
                popupMenu.dismiss();

            bRet=true;
        }else if (cmdurl.startsWith("cmd://showPop/")) {
            // The popup is created lazily on first use and reused afterwards.
            if(popupMenu == null)
                popupMenu = new WebEventPopup(this, urlExecListener);

            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            int screenWidth= wm.getDefaultDisplay().getWidth();
            // Horizontal offset passed to showAsDropDown; for example, a 1080 px wide screen and a
            // 400 px popup give offsetX = 680.
            int offsetX = screenWidth-popupMenu.getWidth();

            // The popup's share entry is looked up by its command tag, and its visibility follows
            // shareVisible.
            View shareTag = CtActEnvHelper.findViewByTag(popupMenu.getContentView(), "cmd://share/");
            if(shareTag!=null) {
                if(shareVisible)
                    shareTag.setVisibility(View.VISIBLE);
                else
                    shareTag.setVisibility(View.GONE);
            }

            popupMenu.showAsDropDown(moreButton, offsetX, 0);
            bRet=true;
        }else if(cmdurl.startsWith("cmd://share/")) {
            // Returns true straight away, so the command counts as handled even though nothing is
            // shared before a record is bound.
            if(shareContent==null)
                return true;
            ShareHelper.share(this, "share", "分享", shareDesc, shareContent);
            bRet=true;
        }else if(cmdurl.startsWith("cmd://wx_hit_fav/")) {
            // A user who is not logged in is sent to the login flow instead of posting the hit;
            // the popup is dismissed in both cases.
            if(!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            } else {
                postHitType(2,"收藏");
            }
            //隐藏popupWindow
            if(popupMenu!=null && popupMenu.isShowing())
                popupMenu.dismiss();

            bRet=true;
        }else if(cmdurl.startsWith("cmd://wx_hit_unfav/")) {
            // Same login gate as the favourite branch; hit type -2 is posted with the cancel name.
            if(!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            } else {
                postHitType(-2,"取消收藏");
            }
            //隐藏popupWindow
            if(popupMenu!=null && popupMenu.isShowing())
                popupMenu.dismiss();
            bRet=true;
        }else if(cmdurl.startsWith("cmd://wx_hit_signup/")) {
            //活动显示活动报名
            if (operUrl != null && operUrl.length() > 0) {
                Intent i = new Intent();
                i.setClass(this, ShowWebView.class);           // 指定该Activity跳转到ShowWebView
                i.putExtra("url",operUrl);
                i.putExtra("title",title);
                startActivity(i);
            } else {
                if(!UserApp.getInstance().isLoggedIn()) {
                    UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
                } else if(UserApp.getInstance().getPhoneNum()==null || UserApp.getInstance().getPhoneNum().length()==0) {
                    UserApp.gotoUrlNoView(this, "cmd://sww/?checkBindPhone=1&alertBindPhoneMsg=报名需要手机号码作为联系方式，请先绑定手机号码");
                } else {
                    // The sign-up hit is posted only after the user confirms; the button switches
                    // in postHitType's success callback.
                    AlertDialog dialogView = UserApp.createAlertBuilder(SqServiceInfoActivity2.this)
                            .setTitle("提示")
                            .setMessage("您确定报名参加此志愿服务！")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            postHitType(6, "报名");
                                        }
                                    })
                            .setNegativeButton("取消", null).create();
                    UserApp.showDialog(dialogView);
                }
            }
            bRet=true;
        } else if(cmdurl.startsWith("cmd://wx_hit_unsignup/")) {
            if(!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
            } else {
                // Cancelling the sign-up also needs login and confirmation before hit type -6 is
                // posted.
                AlertDialog dialogView = UserApp.createAlertBuilder(SqServiceInfoActivity2.this)
                        .setTitle("提示")
                        .setMessage("您确定取消此次报名！")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        postHitType(-6, "取消报名");
                                    }
                                })
                        .setNegativeButton("取消", null).create();
                UserApp.showDialog(dialogView);
            }
            bRet=true;
        }else if(cmdurl.startsWith("cmd://hd_delete/")) {
            // Deletion uses the record's "ID" field, not itemId, and does nothing when the dialog
            // is confirmed before a record has loaded.
            AlertDialog dialogView = UserApp.createAlertBuilder(SqServiceInfoActivity2.this)
                    .setTitle("删除")
                    .setMessage("是否删除该志愿活动？")
                    .setPositiveButton("是",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                     if(dataMap!=null)
                                         deleteService(DataUtil.toStr(dataMap.get("ID")));
                                }
                            })
                    .setNegativeButton("否", null).create();
            UserApp.showDialog(dialogView);
            bRet = true;
        }else if(cmdurl.startsWith("cmd://hd_modify/")) {
            if(dataMap!=null) {
                Intent i = new Intent(this,SqModifyServiceActivity.class);
                Bundle myBundle = new Bundle();
                myBundle.putString("jurisdiction",jurisdiction);
                // Copies dataMap into a new HashMap so the bundle holds a map that is known to be
                // Serializable; jurisdiction travels alongside it.
                Map<String, Object> dataRecord= new HashMap<String, Object>(dataMap);
                myBundle.putSerializable("dataMap", (Serializable) dataRecord);
                i.putExtras(myBundle);
                startActivity(i);
            }
            bRet = true;
        }else if(cmdurl.startsWith("cmd://chat/")){
            // Chat needs login; with login, the title and resId are read from the command's own
            // query string.
            if(!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
                bRet=true;
            } else {
                String title = NetUtil.getUrlParam(cmdurl, "title");
                String resId = NetUtil.getUrlParam(cmdurl, "resId");
                startChat(title, resId);
                bRet=true;
            }
        }

        return bRet;
    }
    /**
     * Asks the server for a chat id for resId. On result code "0" with a chatId, it opens the chat
     * message screen and finishes this activity; errors and cancels are ignored.
     */
    private void startChat(final String title, String resId) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if(loader.resultCode.equals("0") && loader.dataMap.containsKey("chatId")) {
                    String chatId = DataUtil.toStr(loader.dataMap.get("chatId"));
                    // groupId is left empty; title is inserted as passed in.
                    String gotoUrl = "act://showChatMsgs/?title=" + title + "&chatId=" + chatId + "&groupId=";
                    UserApp.gotoUrlCtx(SqServiceInfoActivity2.this, gotoUrl);
                    finish();
                }
            }

            @Override
            public void onDataError(String error) {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        String custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=newChat&userId=" + UserApp.getInstance().getUserId()
                + "&resId=" + resId+"&groupId=";
        loader.custDataUrl = custDataUrl;
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }
    /**
     * Posts a hit of the given type for itemId. On success, types 2, -2, 6 and -6 show a message
     * and flip the matching button; any other type returns without changing the UI. Failure and
     * cancel messages use hitTypeName.
     */
    private void postHitType(final int hitType, final String hitTypeName) {
        CtUrlDataLoader loader =new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {

                if(hitType==2) {
                    UserApp.showMessage("收藏成功");
                    showCollected();
                } else if(hitType==-2) {
                    UserApp.showMessage("取消成功");
                    showUncollected();
                }else if(hitType==6) {
                    UserApp.showMessage("报名成功");
                    showCancelSignUpButton();
                } else if(hitType==-6) {
                    UserApp.showMessage("取消成功");
                    showSignUpButton();
                }
            }

            @Override
            public void onDataError(String error) {
                UserApp.showAlert(SqServiceInfoActivity2.this,hitTypeName ,error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage(hitTypeName+"操作中止");
            }
        });
        String custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
        loader.custDataUrl = custDataUrl;
        Map<String, Object> val =new HashMap<>();
        val.put("userId", DataUtil.toParamStr(UserApp.getInstance().getUserId()));
        // Device info is joined as platform::deviceId::model, and app info on the next line as
        // type::package::version.
        val.put("devInfo",UserApp.getInstance().getPlatformName()+"::"+UserApp.getInstance().getDeviceId2()+"::"+UserApp.getInstance().getDeviceModelInfo());
        val.put("appInfo",UserApp.getAppType()+"::"+UserApp.getPackageName2()+"::"+UserApp.getAppVersion());
        val.put("itemId",itemId);
        val.put("hitType",hitType);
        val.put("hitTypeName",hitTypeName);
        // The current time in milliseconds makes each posted body unique.
        val.put("tk", Long.toString(System.currentTimeMillis()));
        loader.postParams = val;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }
    /**
     * A button's tag is its command, so changing the tag switches which branch of handleCmdUrl the
     * next tap runs.
     */
    protected void showSignUpButton() {
        signUpButton.setText("立即报名");
        signUpButton.setTag("cmd://wx_hit_signup/");

    }
    protected void showCancelSignUpButton() {
        signUpButton.setText("取消报名");
        signUpButton.setTag("cmd://wx_hit_unsignup/");
    }

    public void showCollected(){
        // After collecting, the same layout sends the unfavourite command on the next tap, and the
        // icon and text match that state.
        collectLayout.setTag("cmd://wx_hit_unfav/");
        collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.event_collected));
        collectText.setText("已收藏");
    }
    public void showUncollected(){
        collectLayout.setTag("cmd://wx_hit_fav/");
        collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.event_uncollect));
        collectText.setText("收藏");
    }

    /**
     * The single entry point for command URLs from tagged views, both fragments and the popup;
     * each is forwarded to handleCmdUrl with its result.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent(){
        @Override
        public boolean doExecUrl(Activity View, View tag, String cmdurl) {
            return handleCmdUrl(tag,cmdurl);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are also forwarded to the app-level dispatcher, after the default handling.
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume(){
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        // Only the first resume loads the record; see dataLoaded.
        loadInfoOnce();
    }
    @Override
    protected void onPause(){
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    private void loadInfoOnce() {
        if (!dataLoaded) {
            loadInfo(true);
            // The flag is set as soon as the request starts, not on success, so a failed first
            // load is not retried on a later resume.
            dataLoaded = true;
        }
    }

    /**
     * With showProgress the loader calls refreshData, otherwise loadData. All binding happens in
     * the success callback, in a fixed order.
     */
    public void loadInfo(boolean showProgress) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader loaderRet) {
                // The record is stored before createCtTagUIEx binds the data-driven views, and
                // before the delete and modify commands can read it.
                dataMap = loaderRet.dataMap;
                CtActEnvHelper.createCtTagUIEx(SqServiceInfoActivity2.this, null, dataMap, urlExecListener);
                infoType = DataUtil.toNonNullStr(loaderRet.dataMap.get("消息内容类型"));
                // The mode is applied before binding, so the fragment that receives data is the
                // one made visible.
                applyInfoType(infoType);
                loadCollectStatus();
                loadSignUpStatus();
                //记录浏览数
                postHitRecord(4,"看过",DataUtil.toInt(loaderRet.dataMap.get("ID")));

                // Web mode binds share data and navigates the web fragment; every other type hands
                // the record to the event fragment.
                if(infoType.equals("5")) {
                    bindShareData(loaderRet.dataMap);
                } else {
                    bindFragmentData(loaderRet.dataMap);
                }
                
                // Must run after binding, because it reads title, content and the shareContent
                // that the bind methods create.
                updateShareInfo();//更新分享信息
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String exp) {
                UserApp.showAlertDialog(SqServiceInfoActivity2.this, "", "\n" + exp, true);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }
        });
        // userId and itemId travel as query parameters.
        String custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=msgView&userId="+UserApp.getInstance().getUserId()+"&itemId=" + itemId;
        loader.custDataUrl = custDataUrl;
        loader.init(this, 1);
        loader.showProgress = showProgress;
        if (loader.showProgress) {
            loader.refreshData();
        } else {
            loader.loadData();
        }
    }
    
    //业务逻辑
    private void applyInfoType(String infoType) {
        // Web mode hides the bottom bar, share and more buttons, removes the event fragment and
        // shows the web fragment.
        if(infoType.equals("5")) {
            bottomLayout.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            // The tag lookup limits removal to fragments still attached, so a second load does not
            // remove an already removed fragment.
            if(eventFragment!=null && getCtFragmentByTag("frg_event") !=null) {
                removeFragment(eventFragment);
            }

            //显示外链
            if(webFragment!=null && getCtFragmentByTag("frg_event_web")!=null) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.show(webFragment);
                trans.commitAllowingStateLoss();
            }
        }else {
            bottomLayout.setVisibility(View.VISIBLE);
            LinearLayout signUpLayout = (LinearLayout) findViewById(R.id.ll_singleChat);
            // The layout held in signUpLayout is visible only when AppPackageChecker.isGuanjiaApp
            // returns true.
            if(AppPackageChecker.isGuanjiaApp()) {
                signUpLayout.setVisibility(View.VISIBLE);
            }else {
                signUpLayout.setVisibility(View.GONE);
            }

            shareButton.setVisibility(View.VISIBLE);
            // The more button stays hidden in both modes.
            moreButton.setVisibility(View.GONE);

            if (webFragment != null && getCtFragmentByTag("frg_event_web") != null)
                removeFragment(webFragment);

            if(eventFragment!=null && getCtFragmentByTag("frg_event")!=null) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.show(eventFragment);
                trans.commitAllowingStateLoss();
            }
        }
        //显示fragment容器
        findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
    }
    
    //更新分享信息
    private void updateShareInfo() { 
    	
	    	if(shareContent!=null) {
	    		List<Map<String, Object>> fjList = DataUtil.getList(dataMap, null, "附件信息", "附件信息");
	    		String imgUrl = "";
	    		// Uses the first attachment's ID for the share image, with a timestamp cacheKey so
	    		// each call builds a distinct URL; with no attachments the image URL is empty.
	    		if (fjList.size() != 0) {
	    			imgUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + fjList.get(0).get("ID") + "&sizeType=3&cacheKey="+System.currentTimeMillis();
	    		} else {
	    			imgUrl = "";
	    		}

	    		// The deep link carries itemId and title as given, so opening the share returns to
	    		// this item.
	    		String clicklink = "app://sq_eventinfo/?itemId="+itemId+"&title="+title; 
	    		Map<String, String> params = new HashMap<String, String>();
	            // Organisation identifiers come from OrgPrefs, next to the share fields taken from
	            // this record.
	            params.put("qid",OrgPrefs.getQid());
	            params.put("sqid",OrgPrefs.getSqid());
	            params.put("groupId",OrgPrefs.getGroupId());
	            params.put("clicklink", clicklink);
	            params.put("imgurl", imgUrl);      
	            params.put("title", title);
	            params.put("content", content);
	            params.put("sqtitle", OrgPrefs.getSqTitle(this));
	           
	            shareContent.setParams(params);
	    	}
    }

    /**
     * Used in web mode. It fills title, content and shareDesc, then builds ShareContent with
     * either the first attachment's image URL or the bundled logo bitmap. It sets the content
     * field as the shared URL, adds two share platforms, extracts operUrl and points the web
     * fragment at the record's extension attribute.
     */
    protected void bindShareData(Map<String,Object> dataRecord){

        List<Map<String,Object>> fjList=DataUtil.getList(dataRecord,null,"附件信息","附件信息");
        chatGroupNo = DataUtil.toStr(dataRecord.get("群组会话编号"));
        title = DataUtil.toStr(dataRecord.get("标题"));
        content = DataUtil.toNonNullStr(dataRecord.get("内容"));
        shareDesc = DataUtil.toNonNullStr(dataRecord.get("分享描述"));
        if(shareDesc.length()==0) {
            shareDesc = content;
        }


        shareContent = new ShareContent();
        Bitmap img=null;
        if(fjList.size()!=0){
            shareContent.setExtra(UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + fjList.get(0).get("ID")+"&sizeType=1");
        } else {
            img = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_square_corner);
            shareContent.setExtra(img);
        }

        String urlStr="" + dataRecord.get("内容");
        shareContent.setUrl(urlStr);
        shareContent.setTitle("" + dataRecord.get("标题"));
        shareContent.addPlatform(LifeCircleShareItem.getInstance());
        shareContent.addPlatform(ChatShareItem.getInstance());

        // The share text carries itemId as a string.
        shareContent.setText(""+itemId);

        String notes = DataUtil.toStr(dataRecord.get("备注"));
        if (notes != null && notes.contains("[OPER_URL]")) {
            //从备注服务器返回的url中截取出操作url地址
            int pos = notes.indexOf("[OPER_URL]");
            // The offset of 10 is the length of "[OPER_URL]", so everything after the marker
            // becomes the URL; for example, "abc[OPER_URL]xyz" gives pos 3 and substring from 13,
            // which is "xyz".
            String temp = notes.substring(pos + 10, notes.length());
            operUrl = temp;
            // Resets the sign-up button to the sign-up command, so a tap takes the operUrl path.
            showSignUpButton();
        }
        
        String url = DataUtil.toStr(dataRecord.get("扩展属性"));
        // Navigation happens only when the fragment's WebView exists. History is cleared first, so
        // back does not return to a previously shown page.
        if (null != webFragment && webFragment.webView != null) {
            webFragment.webView.clearHistory();
            webFragment.navigateTo(url);
            webFragment.setShareDescription(shareDesc);
        }

    }
    /**
     * Used in fragment mode. It fills the same header fields and share image as bindShareData, but
     * the shared URL is a server page built from itemId; no extra platforms are added and operUrl
     * is left unchanged.
     */
    protected void bindFragmentData(Map<String, Object> dataRecord){
        List<Map<String,Object>> fjList=DataUtil.getList(dataRecord,null,"附件信息","附件信息");
        chatGroupNo = DataUtil.toStr(dataRecord.get("群组会话编号"));
        title = DataUtil.toStr(dataRecord.get("标题"));
        content = DataUtil.toNonNullStr(dataRecord.get("内容"));
        shareDesc = DataUtil.toNonNullStr(dataRecord.get("分享描述"));
        if(shareDesc.length()==0) {
            shareDesc = content;
        }

        shareContent = new ShareContent();
        Bitmap img=null;
        if(fjList.size()!=0){
            shareContent.setExtra(UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + fjList.get(0).get("ID")+"&sizeType=1");
        } else {
            img = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_square_corner);
            shareContent.setExtra(img);
        }

        // getServerUrlNoSlash is joined with a path that starts with "/".
        String url_1=UserApp.getInstance().getServerUrlNoSlash()+"/ct/cv.nx?&m=1&cvId=10581&itemId="+itemId;
        shareContent.setUrl(url_1);
        shareContent.setTitle("" + dataRecord.get("标题"));
        shareContent.setText(""+itemId);

        // eventFragment is created in initViews, so it exists here.
        eventFragment.bindData(dataRecord);
    }
    
    /**
     * On success it shows a message, bumps the update counter keyed by the user id, clears the
     * REFRESH_CUR_ORG user field and finishes. On failure or cancel, the screen stays open with a
     * message.
     */
    private void deleteService(String DXID){
    	CtUrlDataLoader loader =new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
              UserApp.showMessage("志愿服务删除成功");
              UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
              ParamUtils.clearUserFields("REFRESH_CUR_ORG");
              finish();
            }

            @Override
            public void onDataError(String error) {
                UserApp.showAlert(SqServiceInfoActivity2.this,"志愿服务删除失败" ,error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("志愿服务删除失败");
            }
        });
        // The user id and the record ID go in as addparam_ query values with a fixed DXType.
        String custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID="+UserApp.getInstance().getUserId()+"&addparam_DXID="+DXID+"&addparam_DXType=3";
        loader.cacheExpireTm= 0;
        loader.custDataUrl = custDataUrl;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();       
    	
    }
    
    /**
     * Asks whether this user has a type 2 hit on itemId. A hitCount equal to the string "1" shows
     * collected; any other value, including null, shows uncollected. Errors leave the layout
     * unchanged.
     */
    private void loadCollectStatus() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			
            @Override
            public void onDataLoaded(CtDataLoader loader) {

                if("1".equals(loader.dataMap.get("hitCount"))) {
                    showCollected();
                } else {
                    showUncollected();
                }
            }
			
            @Override
            public void onDataError(String exp) {
            }
			
            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {

            }
        });
        String custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getHit&userId="+UserApp.getInstance().getUserId()+"&itemId=" + itemId+"&hitType=2";
        loader.custDataUrl = custDataUrl;
        loader.cacheExpireTm= 0;
        loader.needVerifyCode=true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Same query for hit type 6. "1" makes the button offer cancelling the sign-up; anything else
     * makes it offer signing up.
     */
    private void loadSignUpStatus() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {

                if("1".equals(loader.dataMap.get("hitCount"))) {
                    showCancelSignUpButton();
                } else {
                    // This can override the button set by bindShareData's operUrl path, which
                    // changes only text and tag, not operUrl.
                    showSignUpButton();
                }
            }

            @Override
            public void onDataError(String error) {
            }

            @Override
            public void onDataCanceled() {
            }
        });
        String custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getHit&userId="+UserApp.getInstance().getUserId()+"&itemId=" + itemId+"&hitType=6";
        loader.custDataUrl = custDataUrl;
        loader.cacheExpireTm= 0;
        loader.needVerifyCode=true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Posts the same body as postHitType but ignores every callback. The itemId parameter shadows
     * the field, so the caller's value (the record ID) is what gets sent.
     */
    private void postHitRecord(final int hitType, final String hitTypeName,final int itemId) {
        CtUrlDataLoader loader =new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {

            }

            @Override
            public void onDataError(String error) {
            }

            @Override
            public void onDataCanceled() {
            }
        });
        String custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
        loader.custDataUrl = custDataUrl;
        Map<String, Object> val =new HashMap<>();
        val.put("userId", DataUtil.toParamStr(UserApp.getInstance().getUserId()));
        val.put("devInfo",UserApp.getInstance().getPlatformName()+"::"+UserApp.getInstance().getDeviceId2()+"::"+UserApp.getInstance().getDeviceModelInfo());
        val.put("appInfo",UserApp.getAppType()+"::"+UserApp.getPackageName2()+"::"+UserApp.getAppVersion());
        val.put("itemId",itemId);
        val.put("hitType",hitType);
        val.put("hitTypeName",hitTypeName);
        val.put("tk", Long.toString(System.currentTimeMillis()));
        loader.postParams = val;
        loader.cacheExpireTm= 0;
        loader.needVerifyCode=true;
        loader.showProgress = false;
        loader.init(this, 1);
        loader.loadData();
    }
    /************************************WEBVIEW FRAGMENT监听响应回调***********************************/
    @Override
    public void onSharePossibleChanged(boolean canShare) {
        // Marks webLoading as true whatever the value of canShare.
        webLoading=true;
    }
    @Override
    public void onUrlNavigated(WebView view, String url) {
        this.webLoading=false;
    }
    @Override
    public void onPageLoaded(WebView webView, String url) {
        // The close button shows only while the page has back history, where a back press would
        // navigate in the page rather than leave.
        if(webView.canGoBack())
            this.closeButton.setVisibility(View.VISIBLE);
        else
            this.closeButton.setVisibility(View.GONE);
    }
}
