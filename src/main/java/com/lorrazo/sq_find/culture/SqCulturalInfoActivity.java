package com.lorrazo.sq_find.culture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.pinlun.LessonInfoWxBbsActivity;
import com.lorrazo.sq_find.culture.publish.SqModifyCulturalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqCulturalInfoActivity extends CtFragmentActivity {
	private View headerView;
	private ListView listView;
	private Button deleteButton;
	private String lessonId;
	private CulturalContentAdapter adapter;
	/**
	 * The adapter is built over this exact list, so showDetail clears and refills it in place
	 * rather than replacing it.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private Map<String, Object> dataMap;
	private WebView contentWebView;
	private View htmlContentLayout;
	private Button modifyButton;
	/**
	 * Stays null until showDetail runs; until then the favorite commands do nothing and the
	 * favorite button state is not queried.
	 */
	private String wxId;
	private Button favButton;
	private String category;
	private boolean noShow = false;
	/**
	 * Stays null when the extra is absent; every comparison below calls equals on a constant, so a
	 * null jurisdiction passes all the scope checks.
	 */
	private String jurisdiction = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_culturalinfo);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		// The starting intent must carry extras with "Id"; it names the item that loadDetail
		// fetches and deleteLesson removes.
		lessonId = getIntent().getExtras().getString("Id");
		String noShow1 = "false";
		if (getIntent().hasExtra("noshow"))
			noShow1 = getIntent().getStringExtra("noshow");
		if(getIntent().hasExtra("Category"))
			category = getIntent().getStringExtra("Category");
		jurisdiction = getIntent().getStringExtra("jurisdiction");
		// Boolean.valueOf gives true only for "true" in any letter case, so "yes", "1" or a null
		// extra all leave noShow false.
		noShow = Boolean.valueOf(noShow1);
		headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_culturalinfo_head, null);
		listView = (ListView) findViewById(R.id.contentlist);
		// The header is added here, before showDetail sets any adapter.
		listView.addHeaderView(headerView);
		favButton = (Button) headerView.findViewById(R.id.iv_hit);
		htmlContentLayout = headerView.findViewById(R.id.layout_html_content);
		contentWebView = (WebView) headerView.findViewById(R.id.html_content);
		
		// WEBVIEW
		WebSettings webSettings = contentWebView.getSettings(); // 获取设置
		// A plain WebViewClient keeps link navigation inside this view; JavaScript is enabled for
		// the HTML content shown for type "3".
		contentWebView.setWebViewClient(new WebViewClient());// 设置WebViewClient
		contentWebView.setWebChromeClient(new WebChromeClient());// 设置WebChromeClient
		webSettings.setJavaScriptEnabled(true);// 支持js
		webSettings.setDefaultTextEncodingName("UTF-8");// 设置编码
	}
	
	// 处理Url事件，满足相应的命令
	@SuppressLint("NewApi")
	public boolean handleUrl(View v, String cmdUrl) {
		// ret reports whether cmdUrl matched one of the known prefixes; it becomes false only in
		// the final else.
		boolean ret = true;
		if (cmdUrl.startsWith("cmd://wx_lessonreply")) {//点击论坛
			if (!UserApp.curApp().isLoggedIn()) {
				// A guest gets the login check command instead of the forum.
				UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
			} else {
				Intent in = new Intent(SqCulturalInfoActivity.this, LessonInfoWxBbsActivity.class);
				in.putExtra("WXID", wxId);
				startActivity(in);
			}
		} else if (cmdUrl.startsWith("cmd://hd_delete/")) { // 删除
			// deleteLesson runs only on the positive button, using the lessonId read in onCreate.
			UserApp.showDialog(UserApp.createAlertBuilder((Context) this).setTitle("删除活动").setMessage("是否删除该记录？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteLesson(lessonId);
								}
							}).setNegativeButton("否", null).create());
		} else if (cmdUrl.startsWith("cmd://wx_hit_fav/")) {
			if (!UserApp.curApp().isLoggedIn())
				UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
			else if (wxId != null && !"".equals(wxId)) {
				// Integer.parseInt needs wxId to be numeric text; 2 is the favorite hit type that
				// queryHitState also asks about.
				postHit(2, "收藏", Integer.parseInt(wxId));
			}
		} else if (cmdUrl.startsWith("cmd://wx_hit_unfav/")) {
			if (!UserApp.curApp().isLoggedIn())
				UserApp.execCmdUrl(this, "cmd://sww/?checkLogin=4");
			else if (wxId != null && !"".equals(wxId)) {
				// Hit type -2 undoes the favorite that type 2 adds.
				postHit(-2, "取消收藏", Integer.parseInt(wxId));
			}
		} else if (cmdUrl.startsWith("cmd://hd_modify/")) {
			// dataMap is null until a detail load succeeds, so edit taps before that are ignored;
			// copying into a HashMap gives putSerializable a Serializable map.
			if(dataMap != null){
				Intent intent = new Intent(this, SqModifyCulturalActivity.class);
				Bundle b=new Bundle();
				b.putString("jurisdiction", jurisdiction);
				b.putString("Category", category);
				b.putSerializable("dataMap", new HashMap<String, Object>(dataMap));
				intent.putExtras(b);
				startActivity(intent);
			}
		} else
			ret = false;
		return ret;
	}

	/**
	 * Shared by onCreate and showDetail, so tags in the layout and in the loaded header both route
	 * to handleUrl.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity arg0, View arg1, String url) {
			return handleUrl(arg1, url);
		}
	};

	private void deleteLesson(final String id) {
		CtUrlDataLoader t = new CtUrlDataLoader();
		t.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			public void onDataLoaded(CtDataLoader dl) {
				UserApp.showToast("删除成功");
				// Bumps the per-user counter that reloadIfChanged reads, so screens comparing it
				// will see a change, then closes this now-deleted item.
				UserApp.curApp().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.curApp().getUserId());
				ParamUtils.clearUserFields("REFRESH_MYLESSON");
				finish();
			}

			public void onDataError(String error) {
				UserApp.showErrorMsg(SqCulturalInfoActivity.this, "删除失败", error);
			}

			public void onDataCanceled() {
				UserApp.showToast("删除失败");
			}

			public void afterFetchData() {
			}
		});

		t.showProgress = false;
		// Category "Cultural" sends LType=2; any other category, including null, sends LType=1.
		if("Cultural".equals(category))
			t.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12001&addparam_USRID=" + UserApp.curApp().getUserId() + "&addparam_LID=" + id +"&addparam_LType=2";
		else
			t.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12001&addparam_USRID=" + UserApp.curApp().getUserId() + "&addparam_LID=" + id  +"&addparam_LType=1";
		t.cacheExpireTm = 0;
		t.init(this, 1);
		t.loadData();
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
		// The refresh check runs after super.onResume on every resume, including the first.
		reloadIfChanged();
	}

	private String lastQueryState = "";

	public void reloadIfChanged() {
		// For example, user 15 with counter 3 gives "UID=15&DTID=3"; a later login change or
		// counter bump gives a different string and triggers loadDetail. The first call always
		// loads, because lastQueryState starts empty and every built state begins with "UID=".
		String curState = "UID=" + UserApp.curApp().getUserId() + "&DTID=" + UserApp.curApp().getUpdateCounter("PLAZAWXBBS_" + UserApp.curApp().getUserId());
		if (!lastQueryState.equals(curState)) {
			lastQueryState = curState;
			loadDetail();
		}
	}
	
	private void loadDetail() {
		CtUrlDataLoader t = new CtUrlDataLoader();
		t.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			public void onDataLoaded(CtDataLoader dl) {
				showDetail(dl);
			}

			public void onDataError(String error) {
				UserApp.showErrorMsg(SqCulturalInfoActivity.this, "错误", error);
			}

			public void onDataCanceled() {
				UserApp.showToast("获取数据操作中止");
			}

			public void afterFetchData() {

			}
		});

		t.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11339&itemId=" + lessonId;
		t.cacheExpireTm = 0;
		t.init(this, 1);
		t.loadData();
	}

	private void showDetail(CtDataLoader da2) {
		// A response without dataMap leaves the screen and dataMap as they were.
		if (da2.dataMap == null)
			return;
		dataMap =da2.dataMap;
		CtActEnvHelper.createCtTagUIEx(this, headerView, da2.dataMap, urlExecEvent);
		deleteButton = (Button) headerView.findViewById(R.id.btn_delete);
		modifyButton = (Button) headerView.findViewById(R.id.btn_modify);
		ImageView img = (ImageView) headerView.findViewById(R.id.lessonphoto);
		// The timestamp in cacheKey makes every URL unique, and the matching cache entry is
		// dropped first, so the cover image is fetched again each time.
		String goodsUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?cvId=710516&sizeType=3&addparam_P_IMGDN=1&itemId=" + da2.dataMap.get("封面ID") + "&cacheKey=" + System.currentTimeMillis();
		CtWebImageLoader.writeDebugLog = true;
		CtWebImageLoader.removeImageCache(goodsUrl);
		CtWebImageLoader.loadImageUrlToView(SqCulturalInfoActivity.this, img, goodsUrl);
		// 根据管理员等级判断是否显示删除按钮
		boolean isAdmin = false;
		// Each admin level may act on its own level and those below it. A province admin passes
		// unless jurisdiction is "unknown". A city admin is also excluded from "province". For
		// example, a city admin on an "area" item passes, and on a "province" item does not.
		if (OrgRoleManager.getInstance().isProvinceAdmin() && ! "unknown".equals(jurisdiction)) {
			isAdmin = true;
		} else if(OrgRoleManager.getInstance().isCityAdmin() && ! "province".equals(jurisdiction) && ! "unknown".equals(jurisdiction)) {
			isAdmin = true;
		} else if(OrgRoleManager.getInstance().isAreaAdmin() && ! "province".equals(jurisdiction) && ! "unknown".equals(jurisdiction) && ! "city".equals(jurisdiction)) {
			isAdmin = true;
		} else if(OrgRoleManager.getInstance().isStreetAdmin() && ! "province".equals(jurisdiction) && ! "unknown".equals(jurisdiction) && ! "city".equals(jurisdiction) && ! "area".equals(jurisdiction)) {
			isAdmin = true;
		}
		String ifJw = DataUtil.getStr(UserApp.curApp().getUserInfo().get("ROLETYPE"));
		// In the Guanjia app both buttons are always hidden. Elsewhere the creator, a qualifying
		// admin or ROLETYPE "150" sees them, unless noShow is set or the course type is "3".
		if(AppPackageChecker.isGuanjiaApp()){
			deleteButton.setVisibility(View.GONE);
			modifyButton.setVisibility(View.GONE);
		}else if((DataUtil.getInt(da2.dataMap.get("CREATOR")) == UserApp.curApp().getUserId() || isAdmin || "150".equals(ifJw)) 
			&& !noShow && !"3".equals(da2.dataMap.get("课程类型"))){
			deleteButton.setVisibility(View.VISIBLE);
			modifyButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
			modifyButton.setVisibility(View.GONE);
		}
		// wxId must be set before queryHitState, which puts it in the query URL.
		wxId = DataUtil.getStr(da2.dataMap.get("WXID"));
		if (wxId != null && !"".equals(wxId)) {
			favButton.setVisibility(View.VISIBLE);
		} else {
			favButton.setVisibility(View.GONE);
		}
		CtActEnvHelper.setViewValue(this, "lesson_name", "" + da2.dataMap.get("课程名"));
		queryHitState();

		// 文本显示
		htmlContentLayout.setVisibility(View.GONE);
		// Attachments from REL_ATT fill the list by default; type "3" replaces them with HTML in
		// the WebView and empties the list.
		items.clear();
		items.addAll((List<Map<String, Object>>) DataUtil
				.getMapList(da2.dataMap.get("REL_ATT")));
		if(da2.dataMap.get("课程类型") != null &&
				"3".equals(""+da2.dataMap.get("课程类型"))){
			htmlContentLayout.setVisibility(View.VISIBLE);
			// Sets the list height to WRAP_CONTENT for HTML content.
			listView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// Limits images and videos to the WebView width so wide media does not scroll
			// sideways.
			String css = "<style>img{max-width:100%;height:auto}video{max-width:100%;height:auto}</style>";
			StringBuffer html = new StringBuffer();
			html.append(css);
			html.append(da2.dataMap.get("课程内容"));
			contentWebView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
			items.clear();
		}
		// The adapter is created on the first load only; later loads just notify it, because items
		// was refilled in place.
		if (adapter == null) {
			adapter = new CulturalContentAdapter(this, items);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * type 2 favorites and -2 unfavorites; a success updates the button to match, and name labels
	 * the error and cancel messages.
	 */
	private void postHit(final int type, final String name, int id) {
		final CtUrlDataLoader t = new CtUrlDataLoader();
		t.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader dl) {
				if(type == 2) {
					showFavorited();
				} else if(type == -2) {
					showUnfavorited();
				}
			}

			@Override
			public void onDataError(String error) {
				UserApp.showErrorMsg(SqCulturalInfoActivity.this, name, error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast( name + "操作中止");
			}

			public void afterFetchData() {

			}
		});

		t.custDataUrl = UserApp.getBaseUrl() + "ctweixun.nx?action=hit";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userId", DataUtil.toStr(UserApp.curApp().getUserId()));
		map.put("devInfo", UserApp.curApp().getDeviceId() + "::" + UserApp.curApp().getDeviceModel() + "::" + UserApp.curApp().getOsVersion());
		map.put("appInfo", UserApp.getAppType() + "::" + UserApp.getAppVersionName() + "::" + UserApp.getAppVersionCode());
		map.put("itemId", id);// 消息ID
		map.put("hitType", type);
		map.put("hitTypeName", name);
		// tk is the current time in milliseconds, so every request carries a new value.
		map.put("tk", Long.toString(System.currentTimeMillis()));
		t.postParams = map;
		t.init(this, 1);
		t.loadData();
	}

	private void queryHitState() {
		CtUrlDataLoader t = new CtUrlDataLoader();
		t.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader dl) {
				// Only a hitCount of "1" marks the item as favorited; errors and cancels are
				// ignored and leave the button unchanged.
				if( "1".equals(dl.dataMap.get("hitCount"))) {
					showFavorited();
				} else {
					showUnfavorited();
				}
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

		// hitType 2 is the same favorite type that postHit sends.
		t.custDataUrl = UserApp.getBaseUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.curApp().getUserId() + "&itemId=" + wxId + "&hitType=" + "2";
		t.cacheExpireTm = 0;
		t.needVerifyCode = true;
		t.showProgress = false;
		t.init(this, 1);
		t.loadData();
	}

	/**
	 * setBounds is needed because setCompoundDrawables draws at the drawable's own bounds; the tag
	 * now holds the unfavorite command, so the next tap toggles back.
	 */
	public void showFavorited() {
		Drawable lft=getResources().getDrawable(R.drawable.collectioned_yellow);
	    lft.setBounds(0, 0, lft.getMinimumWidth(), lft.getMinimumHeight());
		favButton.setCompoundDrawables(lft,null,null,null);
		favButton.setTextColor(getResources().getColor(R.color.lr_yellow));
		favButton.setTag("cmd://wx_hit_unfav/");
	}

	public void showUnfavorited() {
		Drawable lft=getResources().getDrawable(R.drawable.uncollect_white);
	    lft.setBounds(0, 0, lft.getMinimumWidth(), lft.getMinimumHeight());
		favButton.setCompoundDrawables(lft,null,null,null);
		favButton.setTextColor(getResources().getColor(R.color.white));
		favButton.setTag("cmd://wx_hit_fav/");
	}
}
