package com.lorrazo.weixun.wxinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.chatface.FaceManager;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.weixun.R;
import com.lorrazo.weixun.msgview.MsgTimeFormatter;
import com.lorrazo.weixun.msgview.bbs.ImageGridAdapter;
import com.lorrazo.share.widget.NoScrollGridView;
import com.lorrazo.weixun.reply.msgs.WxReplyListFragment;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 /**
  * Activity whose header view, reply list fragment and reply input fragment all send their
  * commands to handleCommand.
  */
 public class WxMsgInfoActivity extends CtFragmentActivity {

        /**
         * Set on the first onResume and null before it, so callbacks that touch it rely on
         * setupOrRefresh having run.
         */
        protected WxReplyListFragment replyListFragment;
        /**
         * Stays null when the layout has no frg_reply fragment; every use here checks for null
         * first.
         */
        public WxReplyFragment replyFragment;

        /**
         * Inflated once in initViews with no parent. It is added as the reply list header on the
         * first resume and rebound by bindMsgData on each load.
         */
        protected View infoHeaderView;

        private TextView itemContentText;

        private TextView contentText, readMoreText;

        protected WxMsgViewLoader msgViewLoader;
        protected WxPraiseListLoader praiseLoader;

        /**
         * Holds the drawable for a single attachment picture when it was found in the image cache;
         * null means it still has to be fetched.
         */
        private Drawable cachedImage;

        /**
         * Guards setupOrRefresh so that fragment wiring and header insertion happen once for each
         * activity instance.
         */
        protected boolean initialized = false;

        /**
         * Parsed from the string extra "itemId". It is used by both loaders, by the hit request
         * and by the reply list.
         */
        protected int itemId = 0;
        /**
         * Value of the "WXBBS" update counter when the data was last shown. It is set in onCreate
         * and after each reply list reload.
         */
        private int wxBbsVersion;

        @Override
        protected void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            setContentView(R.layout.act_wxinfo);
            wxBbsVersion = UserApp.getInstance().getUpdateCounter("WXBBS");
            initViews();
        }
        protected void initViews(){
            itemId = DataUtil.toInt(getIntent().getStringExtra("itemId"));
            infoHeaderView = LayoutInflater.from(this).inflate(R.layout.act_wxinfo_lvheader, null);
            // contentText and readMoreText are taken from the header, which is why the read-more
            // command acts on the header's text.
            contentText = (TextView) CtActEnvHelper.findSubviewOfCtName(infoHeaderView, "inf_itemContent");
            readMoreText = (TextView) CtActEnvHelper.findSubviewOfCtName(infoHeaderView, "info_more");
            // Binds the activity's tagged views with no data map; the header is bound separately
            // in bindMsgData once data arrives.
            CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        }
        /**
         * There is no super call here, so nothing from this activity's views or fragments is
         * written to the bundle.
         */
        @Override
        protected void onSaveInstanceState(Bundle savedInstanceState){
        }

        CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
            public boolean doExecUrl(Activity av, View cv, String cmd){
                return handleCommand(cv, cmd);
            }
        };
        public boolean handleCommand(View cv, String cmdUrl){
            boolean handled = true;
            if (cmdUrl.startsWith("cmd://refreshPgList/")){
            }else if (cmdUrl.startsWith("cmd://info_readmore/")){
                // Toggles on the label text. When it reads 显示更多, the body expands to up to 100
                // lines with no ellipsis; otherwise it collapses to 8 lines ending in an ellipsis,
                // the same 8 that CollapseCheckTask tests.
                if(readMoreText.getText().equals("显示更多")) {
                    readMoreText.setText("收起");
                    contentText.setEllipsize(null);
                    contentText.setMaxLines(100);

                }else{
                    readMoreText.setText("显示更多");
                    contentText.setMaxLines(8);
                    contentText.setEllipsize(TextUtils.TruncateAt.END);
                }
            }else if (cmdUrl.startsWith("cmd://wx_hit_praise/")){
                // Praise, favourite and unfavourite differ only in the hitType code and the label
                // sent with it.
                sendHitAction(1, "赞");
            }else if (cmdUrl.startsWith("cmd://wx_hit_fav/")){
                sendHitAction(2, "收藏");
            }else if (cmdUrl.startsWith("cmd://wx_hit_unfav/")){
                sendHitAction(-2, "取消收藏");
            }else if (cmdUrl.startsWith("cmd://wx_reply/")){
                // The reply target is PID from the URL, possibly rewritten by checkSpecValue. If
                // that leaves null or an empty string, the message itself becomes the parent: for
                // example, itemId 57 gives parentId 57.
                String replyItemId = NetUtil.getUrlParam(cmdUrl, "PID");
                if (msgViewLoader!=null) replyItemId = msgViewLoader.checkSpecValue(replyItemId);
                if (replyItemId==null || replyItemId.length()==0) replyItemId = Integer.toString(itemId);
                if (replyFragment!=null)
                    replyFragment.msgSender.parentId = DataUtil.toInt(replyItemId);

                // Swaps the footer for the input panel, shows the send button instead of the
                // chooser, focuses the text box and hides the face panel; toggleSoftInput then
                // toggles the keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText et =  (EditText) CtActEnvHelper.findViewOfCtName(this, "et_content");
                View vshuru = findViewById(R.id.banjiquan_shuru);
                View vfoot = findViewById(R.id.footer);
                vfoot.setVisibility(View.GONE);
                vshuru.setVisibility(View.VISIBLE);
                Button btn_send = (Button)CtActEnvHelper.findViewOfCtName(this, "btn_send");
                Button btn_choose = (Button)CtActEnvHelper.findViewOfCtName(this, "show_choose");
                btn_send.setVisibility(View.VISIBLE);
                btn_choose.setVisibility(View.GONE);
                et.requestFocus();
                et.setHint("评论");
                imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
                CtActEnvHelper.findViewOfCtName(this, "face_ly").setVisibility(View.GONE);

            }else if (cmdUrl.startsWith("cmd://wx_answer/")){

                // Data of the tapped reply row, read here for its author name, its ID and its list
                // index.
                Map cmdParam = CtActEnvHelper.getDataMapOfView(cv);

                // A reply is refused when the row's author name equals the current user's real
                // name; only a message is shown in that case.
                if(DataUtil.toStr(cmdParam.get("作者名称")).equals(UserApp.getInstance().getRealName())){
                    String alert = "自己不能回复自己评论！";
                    UserApp.showMessage(alert);

                }else{
                    if (replyFragment!=null)
                        replyFragment.msgSender.parentId = DataUtil.toInt(cmdParam.get("ID"));

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    EditText et =  (EditText) CtActEnvHelper.findViewOfCtName(this, "et_content");
                    View vshuru = findViewById(R.id.banjiquan_shuru);
                    View vfoot = findViewById(R.id.footer);
                    vfoot.setVisibility(View.GONE);
                    vshuru.setVisibility(View.VISIBLE);
                    Button btn_send = (Button)CtActEnvHelper.findViewOfCtName(this, "btn_send");
                    Button btn_choose = (Button)CtActEnvHelper.findViewOfCtName(this, "show_choose");
                    btn_send.setVisibility(View.VISIBLE);
                    btn_choose.setVisibility(View.GONE);
                    et.requestFocus();
                    et.setHint("回复" + DataUtil.toStr(cmdParam.get("作者名称")) + ":");
                    imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
                    View faceLayout = CtActEnvHelper.findViewOfCtName(this, "face_ly");
                    faceLayout.setVisibility(View.GONE);
                    // The row's index is passed unchanged to setSelection once the delay has
                    // passed.
                    final int index = (DataUtil.toInt(cmdParam.get("_CTPGLIST_ITEM_INDEX")));
                    // scroll the reply list to the answered item once the keyboard is up
                    faceLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            replyListFragment.listView.setSelection(index);
                        }
                    }, 400);

                }
            }else if (cmdUrl.startsWith("cmd://touch/")){
            // Closes the input panel only if it is showing: the footer comes back, the panel goes
            // and the keyboard is hidden through the panel's window token. The same steps recur in
            // doReplyMsgPubbed, in the list's touch listener and in onBackPressed.
            View vshuru = findViewById(R.id.banjiquan_shuru);
            if(vshuru.isShown()) {
                View vfoot =findViewById(R.id.footer);
                vfoot.setVisibility(View.VISIBLE);
                vshuru.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(vshuru.getWindowToken(), 0);
            }
        }else if (cmdUrl.startsWith("cmd://doReplyMsgPubbed/")){
            //refresh data here
            if (replyFragment!=null)
                replyFragment.clearInput();
            View vshuru = findViewById(R.id.banjiquan_shuru);
            if(vshuru.isShown()) {
                View vfoot =findViewById(R.id.footer);
                vfoot.setVisibility(View.VISIBLE);
                vshuru.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(vshuru.getWindowToken(), 0);
            }
            UserApp.getInstance().setDataTimeout(30000);
            loadMsgData(true);
        }else
                handled = false;
            return handled;
        }
        /**
         * Posts a hit on this message with the given type code. On success it shows hitTypeName
         * followed by 操作成功 and reloads the praise data, which rebinds the header and refreshes the
         * reply list. Errors and cancels are reported without any reload.
         */
        private void sendHitAction(int hitType, final String hitTypeName) {
            CtUrlDataLoader dl = new CtUrlDataLoader();
            dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader loader) {
                    UserApp.showAlert(WxMsgInfoActivity.this, hitTypeName, hitTypeName + "操作成功");
                    loadInfoData(true);
                }
                @Override
                public void onDataError(String errMsg) {
                    UserApp.showAlert(WxMsgInfoActivity.this, hitTypeName, errMsg);
                }
                @Override
                public void onDataCanceled() {
                    UserApp.showMessage(hitTypeName + "操作中止");
                }
                @Override
                public void afterFetchData() {
                }
            });

            dl.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("userId", DataUtil.valueToStr(UserApp.getInstance().getUserId()));
            // devInfo and appInfo each join three values with "::".
            params.put("devInfo", UserApp.getInstance().getPlatformName()+"::"+UserApp.getInstance().getDeviceId2()+"::"+UserApp.getInstance().getDeviceModelInfo());
            params.put("appInfo", UserApp.getAppType()+"::"+UserApp.getPackageName2()+"::"+ UserApp.getAppVersion());
            params.put("itemId", itemId);
            params.put("hitType", hitType);
            params.put("hitTypeName", hitTypeName);
            // tk is the current time in milliseconds, so each post carries a fresh value.
            params.put("tk", Long.toString(System.currentTimeMillis()));
            dl.postParams = params;
            dl.init(this, 1);
            dl.loadData();
        }

        @Override
        protected void onResume() {
            com.lorrazo.common.helpers.TitleBarHelper.resumeActivity(this);
            super.onResume();
            // Runs on every resume, including the first, which is where the views are wired and
            // loading starts.
            setupOrRefresh();
        }

        @Override
        protected void onPause() {
            com.lorrazo.common.helpers.TitleBarHelper.pauseActivity(this);
            super.onPause();
        }

        /**
         * On the first call it wires the fragments and starts a normal load. On later calls it
         * forces a reload only when the "WXBBS" counter differs from wxBbsVersion; otherwise
         * nothing is fetched. wxBbsVersion is not updated here but in refreshReplyList, once the
         * load chain finishes.
         */
        private void setupOrRefresh(){
            if (initialized){
                int bbsVer = UserApp.getInstance().getUpdateCounter("WXBBS");
                if (wxBbsVersion!=bbsVer ){
                    UserApp.getInstance().setDataTimeout(30000);
                    loadMsgData(true);
                }
            }else{
                initialized = true;
                replyListFragment = (WxReplyListFragment) getPageFragmentById(R.id.frg_wxreplylist);
                // The first reply load uses "type=1"; refreshReplyList later switches the
                // parameter to itemId once the message has loaded.
                replyListFragment.setParamUrl("type=1");
                replyListFragment.loadReplies(true);

                replyListFragment.listView.addHeaderView(infoHeaderView);
                replyListFragment.urlExecEvent = urlExecEvent;

                // Touching the list closes the input panel. Returning false lets the list still
                // scroll and handle clicks.
                replyListFragment.listView.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        View vshuru = findViewById(R.id.banjiquan_shuru);
                        if(vshuru.isShown()) {
                            View vfoot = findViewById(R.id.footer);
                            vfoot.setVisibility(View.VISIBLE);
                            vshuru.setVisibility(View.GONE);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(vshuru.getWindowToken(), 0);
                        }
                        return false;
                    }
                });

                replyFragment = (WxReplyFragment) getCtFragmentById(R.id.frg_reply);
                // Hooks the reply sender into urlExecEvent so that its commands also reach
                // handleCommand.
                if (replyFragment!=null)
                    replyFragment.msgSender.urlExecEvent = urlExecEvent;

                loadMsgData(false);
            }

        }

        /**
         * Reuses one WxMsgViewLoader and calls refreshData when the flag is true, otherwise
         * loadData. The same flag is passed on to loadInfoData, so the praise load follows the
         * same choice.
         */
        private void loadMsgData(final boolean refreshData){
            if (msgViewLoader == null) msgViewLoader = new WxMsgViewLoader();

            msgViewLoader.initLoaderParamUrl(this, "itemId="+ itemId);
            CtDataLoader.OnCtDataEvent ondl = new CtDataLoader.OnCtDataEvent() {
                @Override
                public void afterFetchData() {

                }
                @Override
                public void onDataCanceled() {
                    UserApp.showMessage("操作中止");
                }
                @Override
                public void onDataError(String error) {
                    UserApp.showAlert(WxMsgInfoActivity.this, "错误", error);
                }
                @Override
                public void onDataLoaded(final CtDataLoader loader) {
                    UserApp.getInstance().refreshMsgState();
                    loadInfoData(refreshData);
                }
            };

            msgViewLoader.setCtDataEvt(ondl);
            if (refreshData)
                msgViewLoader.refreshData();
            else
                msgViewLoader.loadData();
        }

        /**
         * Needs msgViewLoader and praiseLoader both created and loaded. The load chain ensures
         * this by calling it only from praiseLoader's success callback.
         */
        protected void bindMsgData(){
            Map dataMap = msgViewLoader.dataMap;
            Map praiseData = praiseLoader.dataMap;

            // The header carries the data map as its tag; createCtTagUIEx then binds the header's
            // tagged subviews to that map with the shared command hook.
            infoHeaderView.setTag(dataMap);
            CtActEnvHelper.createCtTagUIEx(this, infoHeaderView, dataMap, urlExecEvent);


            // When 附件信息 is absent the grid is left as it was; when its string form is "[]" the
            // grid is hidden.
            Object  objectFJXX = dataMap.get("附件信息");

            if(objectFJXX!=null){
                String fjxx = objectFJXX.toString();
                NoScrollGridView gridView1 = ((NoScrollGridView)infoHeaderView.findViewById(R.id.infogridview));
                if (!fjxx.equals("[]")) {
                    gridView1.setVisibility(View.VISIBLE);
                    List<Map<String, Object>> picList = DataUtil.getListFromMap(dataMap, null, "附件信息", "附件信息");
                    ArrayList<String> imgUrls = new ArrayList<String>();
                    ArrayList<String> midImgUrls = new ArrayList<String>();
                    ArrayList<String> imgUrls2 = new ArrayList<String>();


                    // Each picture ID yields three getPic URLs that differ only in sizeType 1, 2
                    // or 3. The grid shows the sizeType 1 list, and the viewer gets sizeType 1 as
                    // "images" and sizeType 3 as "images2".
                    for(int i = 0; i < picList.size(); i++){
                        String url;
                        url = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId=" +picList.get(i).get("ID")+"&sizeType=1&loadingImgRes=pic_ico";
                        String url2;
                        url2 = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId=" +picList.get(i).get("ID")+"&sizeType=2&loadingImgRes=pic_ico";
                        String url3;
                        url3= UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId=" +picList.get(i).get("ID")+"&sizeType=3&loadingImgRes=pic_ico";
                        imgUrls.add(url);
                        midImgUrls.add(url2);
                        imgUrls2.add(url3);
                    }

                    // A single picture gets one column. If its sizeType 1 image is already cached,
                    // it is shown at once with an adapter built with 41; otherwise a fetch starts
                    // and ImageGridLoadTask sets an adapter built with 78.
                    if(imgUrls.size() == 1){
                        cachedImage = CtWebImageLoader.loadImageOfUrlFromCache(imgUrls.get(0), null);
                        gridView1.setNumColumns(1);
                        if(cachedImage == null){
                            CtWebImageLoader.loadImageUrlToView(WxMsgInfoActivity.this, null, imgUrls.get(0));
                            ImageGridLoadTask imgGridLoadTask = new ImageGridLoadTask(WxMsgInfoActivity.this,gridView1, imgUrls,imgUrls2);
                            imgGridLoadTask.execute();
                        }else{
                            gridView1.setVisibility(View.VISIBLE);
                            gridView1.setNumColumns(1);
                            gridView1.setAdapter(new ImageGridAdapter(WxMsgInfoActivity.this, imgUrls, 41));
                            gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent intent = new Intent(WxMsgInfoActivity.this, ImageActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArrayList("images", imgUrls);
                                    bundle.putStringArrayList("images2", imgUrls2);
                                    bundle.putString("type", "net");
                                    // ImageActivity receives "pos" as the tapped position plus
                                    // one, so the first picture is 1.
                                    bundle.putInt("pos", position+1);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                        }
                    }else{
                        gridView1.setVisibility(View.VISIBLE);
                        gridView1.setNumColumns(3);
                        // Worked case: with pictures A, B, C, D the adapter gets A, B, "kong", C,
                        // D.
                        if(imgUrls.size()==4){
                            // four pictures are laid out 2+2 in the 3-column grid with a blank cell
                            ArrayList<String> imgUrls2_4 = new ArrayList<String>();
                            imgUrls2_4.add(imgUrls.get(0));
                            imgUrls2_4.add(imgUrls.get(1));
                            // "kong" marks the blank third cell; the click handler maps padded
                            // positions back to imgUrls and ignores the blank cell.
                            imgUrls2_4.add("kong");
                            imgUrls2_4.add(imgUrls.get(2));
                            imgUrls2_4.add(imgUrls.get(3));
                            gridView1.setAdapter(new ImageGridAdapter(WxMsgInfoActivity.this, imgUrls2_4, 41));
                        }else{
                            gridView1.setAdapter(new ImageGridAdapter(WxMsgInfoActivity.this, imgUrls, 41));
                        }
                        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // For example, tapping cell 3 (C) gives pos 2, which is sent as
                                // "pos" 3, the third entry of imgUrls.
                                int pos = position;
                                if (imgUrls.size()==4) {
                                    if (position==2) return;
                                    if (position>2) pos = position-1;
                                }
                                Intent intent = new Intent(WxMsgInfoActivity.this, ImageActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("images", imgUrls);
                                bundle.putStringArrayList("images2", imgUrls2);
                                bundle.putString("type", "net");
                                bundle.putInt("pos", pos+1);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    }

                }else{
                    gridView1.setVisibility(View.GONE);
                }
            }
            // Type "15" shows the share block with its link, image and title; any other type, or a
            // missing one, hides it. The block may be absent from the layout, hence the null
            // checks.
            String sxlb = DataUtil.toStr(dataMap.get("消息内容类型"));
            LinearLayout shareBlock = (LinearLayout)infoHeaderView.findViewById(R.id.share_block) ;
            if(sxlb!=null && sxlb.equals("15")){
                if (shareBlock!=null){
                    shareBlock.setVisibility(View.VISIBLE);

                    final String clicklink = DataUtil.toStr(dataMap.get("clicklink"));
                    shareBlock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(clicklink!=null && clicklink.length()>0){
                                if(clicklink.startsWith("http://")){
                                    UserApp.gotoUrlCtx(WxMsgInfoActivity.this, "app://sqweb/?url=" + clicklink);
                                }else{
                                    UserApp.gotoUrlNoView(WxMsgInfoActivity.this, clicklink);
                                }
                            }

                        }
                    });
                    ImageView shareImg = (ImageView)infoHeaderView.findViewById(R.id.shareImg) ;
                    // An empty imgurl leaves the share image untouched, and an empty 标题 leaves the
                    // share text as it was.
                    String imgurl = DataUtil.toStr(dataMap.get("imgurl"));
                    if(imgurl!=null && imgurl.length()>0){
                        CtWebImageLoader.loadImageUrlToView(WxMsgInfoActivity.this, shareImg, imgurl);
                    }
                    TextView shareText = (TextView)infoHeaderView.findViewById(R.id.shareText) ;
                    String biaoti = DataUtil.toStr(dataMap.get("标题"));
                    if(biaoti!=null && biaoti.length()>0){
                        shareText.setText(biaoti);
                    }
                }
            }else{
                if(shareBlock!=null){
                    shareBlock.setVisibility(View.GONE);
                }
            }

            TextView tv_info_message = (TextView) findViewById(R.id.inf_item_message);
            // 评论次数 must be present in the map, since toString is called on it without a null
            // check.
            tv_info_message.setText(dataMap.get("评论次数").toString());
            String nr = DataUtil.toStr(dataMap.get("内容"));

            itemContentText = (TextView) findViewById(R.id.inf_itemContent);
            final TextView title = (TextView) findViewById(R.id.inf_itemTitle);

            // Visibility follows whatever text the title holds at this point, after the header
            // binding above; an empty title is hidden, and the distance view is treated the same
            // way.
            if (((String)title.getText()).length() > 0){
                title.setVisibility(View.VISIBLE);
            }else{
                title.setVisibility(View.GONE);
            }

            final TextView distance = (TextView) findViewById(R.id.inf_tvMyPos);
            if (((String) distance.getText()).length() > 0){
                distance.setVisibility(View.VISIBLE);
            }else distance.setVisibility(View.GONE);

            View praiseView = findViewById(R.id.zan_ly);
            TextView tv_zan = (TextView) findViewById(R.id.zan_gv);

            // An empty praise map, or one whose itemList is empty, hides the praise row.
            if(!praiseData.toString().equals("{}") && !praiseData.toString().equals("{itemList=[]}")){
                // pick the praising users' names out of the map's string form
                String zanren = " ";
                // The map's string form is split on "],". Every piece after the first is split on
                // commas, and its third field is appended with no separator, starting from a
                // single space.
                String pr[] = praiseData.toString().split("],");
                for(int i = 1; i < pr.length; i++){
                    String s = pr[i];
                    String name = s.split(",")[2];
                    zanren += name;
                }
                tv_zan.setText(zanren);
                praiseView.setVisibility(View.VISIBLE);
            }else{
                praiseView.setVisibility(View.GONE);
            }

            // A non-empty body is passed through FaceManager.toSpannable before display; an empty
            // body leaves the previous text in place.
            if (nr!=null && nr.length()>0) {
                FaceManager faceManager = new FaceManager();
                SpannableString spannableString = faceManager.toSpannable(WxMsgInfoActivity.this, nr, 26);
                itemContentText.setText(spannableString);
            }

            // Rechecks read-more visibility after each bind, since the body text may have changed
            // length.
            new CollapseCheckTask(contentText,readMoreText).execute();
            TextView tvTimeInfo= (TextView)findViewById(R.id.time_inf);
            if (tvTimeInfo!=null){
                // 发表时间 is shown in the form returned by formatTimeAgo; the view may be missing,
                // hence the check.
                String tmFmt =  DataUtil.toStr(dataMap.get("发表时间"));
                MsgTimeFormatter tmFmt2 = new MsgTimeFormatter();
                tmFmt = tmFmt2.formatTimeAgo(tmFmt);
                tvTimeInfo.setText(tmFmt);
            }
        }

        /**
         * Switches the reply list to this item's replies and forces a reload only when the "WXBBS"
         * counter has moved since the last snapshot. It then stores the new value, so the next
         * resume doesn't reload again.
         */
        protected void refreshReplyList(){
            replyListFragment.setParamUrl("itemId="+ itemId);
            int bbsVer = UserApp.getInstance().getUpdateCounter("WXBBS");
            replyListFragment.loadReplies(wxBbsVersion!=bbsVer);
            wxBbsVersion = bbsVer;
        }
        @Override
        public void onBackPressed() {
            View vshuru = findViewById(R.id.banjiquan_shuru);
            if(vshuru.isShown()) {
                View vfoot = findViewById(R.id.footer);
                vfoot.setVisibility(View.VISIBLE);
                vshuru.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(vshuru.getWindowToken(), 0);
            }else{
                super.onBackPressed();
            }
        }
        /**
         * Shows readMoreView only when the content has 8 or more lines. The background step does
         * nothing; it only defers onPostExecute to a later main-thread turn, after the text was
         * set.
         */
        private class CollapseCheckTask extends AsyncTask<Void,Void,Void> {
            TextView contentView,readMoreView;
            public CollapseCheckTask(TextView contentView, TextView readMoreView) {
                this.contentView = contentView;
                this.readMoreView = readMoreView;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                int lcount = contentView.getLineCount();
                // For example, 5 lines hides the read-more label, while 8 or more shows it,
                // matching the 8-line collapse.
                if (lcount < 8) readMoreView.setVisibility(View.GONE);
                else{
                    readMoreView.setVisibility(View.VISIBLE);
                }
            }
        }
        /**
         * Second load step: it fetches the praise list for itemId and, on success, binds the
         * header with both data maps and refreshes the reply list. The refresh flag chooses
         * refreshData or loadData.
         */
        public void loadInfoData(boolean refresh) {

                if (praiseLoader == null) praiseLoader = new WxPraiseListLoader();

                praiseLoader.initLoaderParamUrl(this, "itemId="+ itemId);
                CtDataLoader.OnCtDataEvent ondl = new CtDataLoader.OnCtDataEvent() {
                    @Override
                    public void afterFetchData() {

                    }
                    @Override
                    public void onDataCanceled() {
                        UserApp.showMessage("操作中止");
                    }
                    @Override
                    public void onDataError(String error) {
                        UserApp.showAlert(WxMsgInfoActivity.this, "错误", error);
                    }
                    @Override
                    public void onDataLoaded(final CtDataLoader loader) {
                        bindMsgData();
                        refreshReplyList();
                    }
                };
                praiseLoader.setCtDataEvt(ondl);

            if (refresh)
                praiseLoader.refreshData();
            else
                praiseLoader.loadData();
        }
        /**
         * Fills the grid for a single picture that was not in the cache, once the background step
         * returns.
         */
        public class ImageGridLoadTask extends AsyncTask<String, String, Object>{
            NoScrollGridView gridView;
            ArrayList<String> imgUrls,imgUrls2;
            Context context;
            private Drawable pendingImage;
            protected Object doInBackground(String... params){
                return waitForImages(params);
            }
            /**
             * waitForImages only ever returns "ok", so showImages fills the grid whenever the
             * background step finishes.
             */
            protected void onPostExecute(Object result){
                showImages((String) result);
            }
            public ImageGridLoadTask(Context context,NoScrollGridView gridView, ArrayList<String> imgUrls,ArrayList<String> imgUrls2) {
                this.context = context;
                this.gridView = gridView;
                this.imgUrls = imgUrls;
                this.imgUrls2 = imgUrls2;
            }
            protected String waitForImages(String... params) {
                do{
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                }while ((pendingImage) != null);
                return "ok";
            }
            /**
             * Builds the adapter with 78. A tap opens ImageActivity at the position plus one,
             * passing both URL lists.
             */
            protected void showImages(String params) {
                if(params.equals("ok")){
                    gridView.setVisibility(View.VISIBLE);
                    ImageGridAdapter gridAdapter = new ImageGridAdapter(context, imgUrls, 78);
                    gridView.setAdapter(gridAdapter);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(WxMsgInfoActivity.this, ImageActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("images", imgUrls);
                            bundle.putStringArrayList("images2", imgUrls2);
                            bundle.putString("type", "net");
                            bundle.putInt("pos", position + 1);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

}
