/*
 * Shows one content item fetched by the Id extra. A list header holds a cover image and the title,
 * plus an HTML body in a WebView for type "3" items, while the list rows show the related
 * attachments. Loading is driven by onResume through refreshData, which reloads only when a key
 * built from the user token and an update counter has changed since the last load. bindData fills
 * the shared relatedItems list and the header, and stores the WXID that handleUrl later passes to
 * the reply screen.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.CulturalContentAdapter;
import com.lorrazo.sq_find.culture.pinlun.LessonInfoWxBbsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqMultiInfoActivity extends CtFragmentActivity {
    private ListView contentList;
    private String lessonId;
    private String category;
    private List<Map<String,Object>> relatedItems = new ArrayList<Map<String,Object>>();
    private CulturalContentAdapter adapter;
    private Map<String,Object> dataMap;
    private View headView;
    private WebView contentWebView;
    private View htmlContainer;
    private boolean noShow = false;
    private String jurisdiction = "";

    private String wxId;   //微信id

    /**
     * Starts empty, so the first refreshData always differs from it and triggers a load.
     */
    private String lastRequestKey = "";

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_culturalinfo);
        CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);

        // Id is read from the extras Bundle. Category and noshow are read only when present, while
        // jurisdiction is read unconditionally and becomes null when that extra is missing.
        Bundle bd = getIntent().getExtras();
        lessonId = bd.getString("Id");
        String strNoshow = "false";
        if(getIntent().hasExtra("noshow")){
            strNoshow = getIntent().getStringExtra("noshow");
        }
        if(getIntent().hasExtra("Category")){
            category = getIntent().getStringExtra("Category");
        }
        jurisdiction = getIntent().getStringExtra("jurisdiction");
        // Boolean.valueOf is true only for the text true in any letter case; anything else, null
        // included, gives false.
        noShow = Boolean.valueOf(strNoshow);

        headView = LayoutInflater.from(this).inflate(R.layout.act_sq_multiinfo_head,null);
        contentList = (ListView)findViewById(R.id.contentlist);
        // The WebView lives inside the header view, so the HTML body scrolls together with the
        // list rows.
        contentList.addHeaderView(headView);
        htmlContainer = headView.findViewById(R.id.layout_html_content);
        contentWebView = (WebView)headView.findViewById(R.id.html_content);
        WebSettings webSettings = contentWebView.getSettings();
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient());
        // JavaScript is enabled for the HTML body loaded in bindData. Setting a plain
        // WebViewClient keeps link navigation inside this WebView.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
    }

    @SuppressLint("NewApi")
    public boolean handleUrl(View view, String url) {
        boolean bRet=true;
        // wxId stays null until bindData has run. Logged-out users are sent to the login command
        // instead of the reply screen, and both branches count as handled.
        if (url.startsWith("cmd://wx_lessonreply")) {
            if(!UserApp.getInstance().isLoggedIn()){
                UserApp.gotoUrlNoView(SqMultiInfoActivity.this, "cmd://sww/?checkLogin=4");
            }else{
                Intent intent = new Intent(SqMultiInfoActivity.this, LessonInfoWxBbsActivity.class);
                intent.putExtra("WXID", wxId);
                startActivity(intent);
            }
        } else {
            bRet = false;
        }
        return bRet;
    }


    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }
    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so coming back from the
        // reply screen reloads the item if the update counter moved.
        refreshData();
    }

    public void refreshData() {
        // For example, UID=t&DTID=5 becomes UID=t&DTID=6 once the counter for this user's
        // PLAZAWXBBS_ key changes, so the next resume reloads; an unchanged key skips the request.
        String curRequestKey = "UID="+UserApp.getInstance().getUserToken()
                +"&DTID="+UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
        if (!curRequestKey.equals(lastRequestKey)) {
            lastRequestKey = curRequestKey;
            loadData();
        }
    }

    private void loadData() {
        CtUrlDataLoader ld = new CtUrlDataLoader();
        ld.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataloader) {//数据加载完毕
                bindData(dataloader);
            }
            @Override
            public void onDataError(String errdesc) {//加载数据错误
                UserApp.showAlert(SqMultiInfoActivity.this, "错误", errdesc);
            }
            @Override
            public void onDataCanceled() {//取消加载数据
                UserApp.showMessage("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        ld.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11339&itemId="+lessonId;
        ld.cacheExpireTm = 0;
        ld.showProgress = true;
        ld.init(this, 1);
        ld.loadData();
    }

    private void bindData(CtDataLoader dataloader){
        // A null dataMap leaves the screen and relatedItems as they were.
        if(dataloader.dataMap!=null){
            dataMap = dataloader.dataMap;
            wxId = DataUtil.toStr(dataMap.get("WXID"));
            CtActEnvHelper.createCtTagUIEx(this,headView,dataloader.dataMap,urlExecEvent);

            ImageView img = (ImageView)headView.findViewById(R.id.lessonphoto);
            // Using the current time as cacheKey makes the URL differ on every bind, and the cache
            // entry for that URL is removed before loading.
            String imgUrl = UserApp.getServerBaseUrl()+"ct/utf8cv.nx?cvId=710516&sizeType=3&addparam_P_IMGDN=1&itemId="+dataMap.get("封面ID")+"&cacheKey="+System.currentTimeMillis();
            CtWebImageLoader.writeDebugLog = true;
            CtWebImageLoader.removeImageCache(imgUrl);
            CtWebImageLoader.loadImageUrlToView(this, img, imgUrl);  //加载图片

            CtActEnvHelper.setViewValue(this,"lesson_name",""+dataloader.dataMap.get("课程名"));
            // On every bind the HTML container is hidden again and relatedItems is refilled from
            // REL_ATT, so content left over from an earlier load of a different type does not
            // linger.
            htmlContainer.setVisibility(View.GONE);
            relatedItems.clear();
            relatedItems.addAll(DataUtil.objToMapList(dataloader.dataMap.get("REL_ATT")));
            // The type is compared as text, so the number 3 and the string "3" both match. For
            // that type the related list is emptied again and only the HTML body shows.
            if(dataloader.dataMap.get("课程类型")!=null && "3".equals(""+dataloader.dataMap.get("课程类型"))){
                htmlContainer.setVisibility(View.VISIBLE);
                contentList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                StringBuffer htmlstr = new StringBuffer();
                // The style caps images and videos at the WebView width while keeping their aspect
                // ratio.
                htmlstr.append("<style>img{max-width:100%;height:auto}video{max-width:100%;height:auto}</style>");
                htmlstr.append(""+dataloader.dataMap.get("课程内容"));
                contentWebView.loadDataWithBaseURL(null, htmlstr.toString(), "text/html", "UTF-8", null);
                relatedItems.clear();
            }

            // relatedItems is changed in place with clear and addAll, never replaced. The adapter
            // is created on the first bind and is later only told that the data changed.
            if(adapter==null){
                adapter = new CulturalContentAdapter(this,relatedItems);
                contentList.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }
        }
    }
    
}
