/*
 * Shows one service post as a header row above a child events list. initHeaderViews reads the
 * arguments, builds the header and installs it in the SqEventsListFragment declared in this
 * fragment's layout; bindData later fills that header from a map supplied by the host activity.
 * Depending on the content type, the body goes into a WebView, either as inline HTML or as a
 * loaded URL, or into the tag-bound content views, and the first attachment picture fills a
 * banner. When canEdit allows it, delete and edit buttons appear and a second request loads the
 * sign-up avatars. The events list is fetched on the first onResume only, and its callback asks
 * the host to reload the post.
 */
package com.lorrazo.sq_find.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.lorrazo.fragment.CtBaseFragment;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_events.SignedMemberAdapter;
import com.lorrazo.sq_events.SqEventMemberListActivity;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.sq_find.R;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceInfoFragment extends CtBaseFragment {
    protected View headerView;
    private View contentLayout; // 内容布局

    private View htmlContainer; // Html内容布局
    private WebView contentWebView; // 显示Html内容
    private ImageView moreIcon;
    private LinearLayout moreLayout;
    private RelativeLayout signInfoLayout; // 显示报名详情的布局
    private TextView signUpText; // 显示报名人数
    private Button deleteButton; // 删除帖子按钮
    private Button modifyButton; //编辑帖子按钮
    private NoScrollGridView memberGrid; // 已经报名的人
    /**
     * Rows of the latest sign-up response. The list is reused across loads, and the "more" click
     * passes all of it even when only six are shown.
     */
    private List<Map<String, Object>> memberList = new ArrayList<Map<String, Object>>();
    /**
     * Set in bindData from the post's "报名人数" field rather than from memberList's size, so the
     * label can differ from the number of avatars loaded.
     */
    private int signUpCount = 0; // 报名人数

    private SqServiceInfoActivity2 hostActivity; // 主体Activity
    protected int itemId = 0;
    /**
     * Makes onResume fetch the events list only on this instance's first resume.
     */
    protected boolean fetched = false;
    /**
     * Must be assigned before onViewCreated. initHeaderViews copies the value current at that
     * moment into the events fragment, so a later assignment reaches only bindData.
     */
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = null;
    /**
     * Set by bindData and read by canEdit, so canEdit must not run before the first bindData.
     */
    private Map<String, Object> infoMap;
    private SqEventsListFragment eventsFragment;
    /**
     * Read from the "jurisdiction" argument. canEdit compares it against "province", "city",
     * "area" and "unknown".
     */
    private String jurisdiction = "";
    /**
     * From the "noshow" argument. When it is true, canEdit returns false whatever the user's role.
     */
    private boolean noShow = false;

    /**
     * Must be set before bindData or before the events callback fires, since both dereference
     * hostActivity directly.
     */
    public void setHostActivity(SqServiceInfoActivity2 hostActivity) {
        this.hostActivity = hostActivity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initHeaderViews();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_sq_service_info, null);
    }

    protected void initHeaderViews() {
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        itemId = DataUtil.toInt(getArguments().getString("itemId"));
        jurisdiction = getArguments().getString("jurisdiction");
        noShow = getArguments().getBoolean("noshow", false);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // The header is inflated on its own and never added to this fragment's root view. It
        // appears only as the first row of the events list below.
        headerView = layoutInflater.inflate(R.layout.act_sq_service_info_lvheader, null);
        moreLayout = (LinearLayout) headerView.findViewById(R.id.ll_moreNum);
        signInfoLayout = (RelativeLayout) headerView.findViewById(R.id.rlt_signinfo);
        memberGrid = (NoScrollGridView) headerView.findViewById(R.id.lv_signed_member);
        signUpText = (TextView) headerView.findViewById(R.id.tv_signup);
        moreIcon = (ImageView) headerView.findViewById(R.id.iv_signup);

        contentLayout = headerView.findViewById(R.id.content);
        htmlContainer = headerView.findViewById(R.id.layout_html_content);
        contentWebView = (WebView) headerView.findViewById(R.id.html_content);
        WebSettings webSettings = contentWebView.getSettings();
        // Every link navigation inside the WebView is handed to an outside ACTION_VIEW activity.
        // Returning true stops the WebView from loading the link itself.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });
        contentWebView.setWebChromeClient(new WebChromeClient());
        // JavaScript starts off here, and bindData switches it on or off for each content type.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDefaultTextEncodingName("UTF-8");


        // The child list is declared in this fragment's layout, so it already exists by
        // onViewCreated. A layout without frg_wxreplylist would make the next line throw.
        eventsFragment = (SqEventsListFragment) getChildFragmentManager().findFragmentById(R.id.frg_wxreplylist);
        eventsFragment.setCallback(new SqEventsListFragment.Callback() {
            @Override
            public void onAction() {
                // After any action in the events list, the host reloads the post by calling
                // loadInfo(true).
                hostActivity.loadInfo(true);
            }
        });
        eventsFragment.setFilterParams("type=1");
        eventsFragment.listView.addHeaderView(headerView);
        eventsFragment.pullLoadEnabled = false;
        eventsFragment.urlEventHandler = urlExecListener;
    }

    /**
     * May be called more than once. Each call rebinds the tag fields, body, banner and buttons
     * from the new map.
     */
    public void bindData(Map<String, Object> info) {
        infoMap = info;
        headerView.setTag(info);
        CtActEnvHelper.createCtTagUIEx(getActivity(), headerView, info, urlExecListener);

        signUpCount = DataUtil.toInt(info.get("报名人数"));
        deleteButton = (Button) headerView.findViewById(R.id.btn_delete);
        modifyButton = (Button) headerView.findViewById(R.id.btn_modify);
        // 加载内容
        if ("7".equals("" + info.get("消息内容类型")) && info.get("长消息内容") != null) {
        	// Type "7" branch: the long content is inline HTML, prefixed with a style that caps
        	// images and videos at the view width. The type is compared as a string, so a missing
        	// field becomes "null" and falls through to the plain branch.
        	String style = "<style>img{max-width:100%;height:auto}video{max-width:100%;height:auto}</style>";
            StringBuffer sb2 = new StringBuffer();
            sb2.append(style);
            sb2.append("" + info.get("长消息内容"));
            contentWebView.getSettings().setJavaScriptEnabled(false);
            contentWebView.loadDataWithBaseURL(null, sb2.toString(), "text/html", "UTF-8", null);
            htmlContainer.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } 
        else if ("15".equals("" + info.get("消息内容类型")) && info.get("长消息内容") != null) {
            // Type "15" branch: the long content is a URL, resolved through NetUtil with the host
            // activity and loaded with JavaScript on. The plain content views keep whatever
            // visibility they already had.
            String url = NetUtil.resolveUrl("" + info.get("长消息内容"), hostActivity);

            contentWebView.getSettings().setJavaScriptEnabled(true);
            contentWebView.loadUrl(url);
            htmlContainer.setVisibility(View.VISIBLE);

        }else {
            // These are the same views as htmlContainer and contentLayout, looked up again by id.
            headerView.findViewById(R.id.layout_html_content).setVisibility(View.GONE);
            headerView.findViewById(R.id.content).setVisibility(View.VISIBLE);
        }

        List<Map<String, Object>> picInfos = DataUtil.extractList(info, null, "附件信息", "附件信息");
        ImageView imgView = (ImageView) headerView.findViewById(R.id.plazapic);

        // The banner spans the full screen width at a 2.4:1 ratio. For example, a width of 1080 px
        // gives (int)(1080 / 2.4) = 450 px high.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        imgView.getLayoutParams().width = screenWidth;
        imgView.getLayoutParams().height = (int) (screenWidth / 2.4);

        if (picInfos.size() != 0) {
            // Only the first attachment is shown. The timestamp cacheKey and the cache removal
            // just below make each bind fetch the picture again instead of reusing a cached copy.
            String picurl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + picInfos.get(0).get("ID") + "&sizeType=3&cacheKey=" + System.currentTimeMillis();

            CtWebImageLoader.writeDebugLog = true;
            CtWebImageLoader.removeImageCache(picurl);
            CtWebImageLoader.loadImageUrlToView(getActivity(), imgView, picurl);
        } else {
            // With no attachment, the otherbg drawable fills the banner.
            imgView.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.otherbg));
        }

        // 有编辑权限时显示删除和修改按钮，并加载报名信息
        if (canEdit()) {
        	// Sign-up members are loaded only for editors. For other users, signInfoLayout keeps
        	// the visibility it already has.
        	deleteButton.setVisibility(View.VISIBLE);
            modifyButton.setVisibility(View.VISIBLE);
            loadSignupInfo(DataUtil.toInt(info.get("ID")));
        }
        else {
            deleteButton.setVisibility(View.GONE);
            modifyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!fetched) {
        	// eventsFragment is set in onViewCreated, which runs before onResume.
        	eventsFragment.fetchData(true, false);
            fetched = true;
        }
    }

    /**
     * The check works in two steps. First, an admin counts as local only when the post's
     * jurisdiction passes the test for their role. Then editing is allowed for the post's author,
     * a local admin or role type "150", but never when noShow is set or the content type is "7".
     */
    public boolean canEdit() {
        boolean isLocalAdmin = false;
        // The first matching role decides. A city admin passes for "city", "area" or "org" but not
        // for "province", and "unknown" fails for every role. A null jurisdiction equals none of
        // the strings, so it passes every role's test.
        if(OrgRoleManager.getInstance().isProvinceAdmin() && !"unknown".equals(jurisdiction))
            isLocalAdmin = true;
        else if(OrgRoleManager.getInstance().isCityAdmin() && (!"province".equals(jurisdiction) && !"unknown".equals(jurisdiction)))
            isLocalAdmin = true;
        else if(OrgRoleManager.getInstance().isDistrictAdmin() && (!"province".equals(jurisdiction) && !"unknown".equals(jurisdiction) && !"city".equals(jurisdiction)))
            isLocalAdmin = true;
        else if(OrgRoleManager.getInstance().isSqAdmin() && (!"province".equals(jurisdiction) && !"unknown".equals(jurisdiction) && !"city".equals(jurisdiction) && !"area".equals(jurisdiction)))
            isLocalAdmin = true;

        String roleType = DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE"));
        // The author test compares "作者编号", converted to int, with the current user id.
        return (DataUtil.toInt(infoMap.get("作者编号")) == UserApp.getInstance().getUserId() || isLocalAdmin==true || "150".equals(roleType)) && !noShow && !"7".equals(DataUtil.toStr(infoMap.get("消息内容类型")));
    }

    /**
     * Sends a one-shot request with no progress display and cacheExpireTm 0, keyed to the current
     * user and the post ID. Only success is handled; errors and cancels leave the sign-up area as
     * it was.
     */
    private void loadSignupInfo(int id) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loaded) {
                showSignupMembers(loaded);
            }

            @Override
            public void onDataError(String errorMsg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.showProgress = false;
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "/ct/cvt.nx?isWM=1&cvtId=11561&addparam_USRID=" +
                UserApp.getInstance().getUserId() + "&addparam_WXID=" + id;
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(hostActivity, 1);
        dataLoader.loadData();
    }

    protected void showSignupMembers(CtDataLoader loader) {
        // A response without a dataMap or without "colNameList" leaves the sign-up area unchanged.
        if (loader.dataMap == null || !loader.dataMap.containsKey("colNameList"))
            return;
        memberList.clear();
        memberList.addAll(DataUtil.extractList(loader.dataMap, null, "itemList", "colNameList"));
        if (memberList.size() > 0) {
            signInfoLayout.setVisibility(View.VISIBLE);
            signUpText.setText("" + signUpCount + "人");
            // Setting a click listener makes moreLayout clickable. The setClickable calls below
            // therefore have to come after this line to decide whether taps work.
            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("memberItems", memberList);
                    UserApp.gotoUrlCtx(hostActivity, "act://" + SqEventMemberListActivity.class.getName() + "/?memberItems=" + DataUtil.encodeMap(data));
                }
            });

            SignedMemberAdapter adapter = null;
            // The grid shows at most six avatars. For example, nine members give a six-item
            // adapter over subList(0, 6), a visible more icon and a clickable row that opens all
            // nine.
            if (memberList.size() > 6) {
                adapter = new SignedMemberAdapter(hostActivity, memberList.subList(0, 6));
                moreIcon.setVisibility(View.VISIBLE);
                moreLayout.setClickable(true);
            } else {
                moreIcon.setVisibility(View.GONE);
                moreLayout.setClickable(false);
                adapter = new SignedMemberAdapter(hostActivity, memberList);
            }
            memberGrid.setAdapter(adapter);

            memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes memberList directly. This matches because the adapter holds
                    // either its first six rows or all of them.
                    UserApp.gotoUrlNoView(hostActivity, "act://showUserInfo/?id=" + DataUtil.toStr(memberList.get(position).get("USERID")));
                }
            });
        } else
            signInfoLayout.setVisibility(View.GONE);
    }

}
