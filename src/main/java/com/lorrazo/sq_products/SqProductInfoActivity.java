package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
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
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.WebViewFragment;
import com.lorrazo.sq_common.share.ChatShareItem;
import com.lorrazo.sq_common.share.LifeCircleShareItem;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_pay.SqConfirmOrderActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the web fragment's listener so that page navigation and share availability update
 * shareReady and the close button.
 */
public class SqProductInfoActivity extends CtFragmentActivity implements
		WebViewFragment.WebViewListener {

	/**
	 * Hidden for type 13 and shown for every other type by applyLayoutForType.
	 */
	private View bottomLayout;
	private LinearLayout collectLayout, shopcartLayout;
	private ImageView collectIcon, etcButton, shareButton, closeButton;
	private TextView collectText;
	/**
	 * Which of these three is visible depends on whether the loaded record has a tiered group-buy
	 * list.
	 */
	public TextView buyText, groupBuyText, addShopcartText;
	/**
	 * Native product fragment; its specId, quantity, specDesc and payAmount are read by the cart,
	 * buy and quantity commands.
	 */
	private ProductInfoFragment eventFragment;
	private WebViewFragment webFragment;
	/**
	 * messageType starts as an empty string so the equals checks in handleUrlCommand work before
	 * the first load. operUrl is set only when the record's remarks contain the [OPER_URL] marker.
	 */
	private String content, itemName, groupChatSessionId, messageType = "", operUrl;
	private String shareDesc;
	/**
	 * Null until bindProductData or bindProductDataWithShare runs; the share command does nothing
	 * while it is null.
	 */
	private ShareContent shareHelper;
	/**
	 * True only between the web fragment reporting that sharing is possible and the next
	 * navigation or back step; while true, sharing is handed to the page's own JavaScript.
	 */
	private boolean shareReady = false;

	private boolean showShareButton = true;

	/**
	 * Parsed from the string extra and used in every request URL built here.
	 */
	protected int itemId = 0;
	/**
	 * Guards onResume so the record is fetched automatically once per activity instance; later
	 * fetches come from commands.
	 */
	protected boolean dataLoaded = false;
	private String jurisdiction = "";// 权限参数
	private String typeId;
	/**
	 * Raw record map from the latest successful load; null until then.
	 */
	private Map<String, Object> itemData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_produect_info);
		// Routes command URLs from tagged views to handleUrlCommand through urlExecEvent.
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		// Must follow setContentView, because readIntentExtras calls bindViews, which looks views
		// up by id.
		readIntentExtras();
	}

	protected void readIntentExtras() {
		Intent i = getIntent();
		String itemIdString = i.getStringExtra("itemId");
		typeId = i.getStringExtra("typeId");
		jurisdiction = i.getStringExtra("jurisdiction");
		itemId = DataUtil.toInt(itemIdString);
		bindViews();
	}

	private void bindViews() {
		bottomLayout = findViewById(R.id.layout_bottom);

		collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
		shopcartLayout = (LinearLayout) findViewById(R.id.ll_shopcart);
		shareButton = (ImageView) findViewById(R.id.share);
		collectIcon = (ImageView) findViewById(R.id.iv_collect);
		collectText = (TextView) findViewById(R.id.tv_collect);
		etcButton = (ImageView) findViewById(R.id.etc);
		closeButton = (ImageView) findViewById(R.id.close);
		addShopcartText = (TextView) findViewById(R.id.tv_addShopcart);
		groupBuyText = (TextView) findViewById(R.id.tv_groupBuy);
		buyText = (TextView) findViewById(R.id.tv_buy);

		// Both fragments go into the same container hidden; applyLayoutForType shows one once the
		// message type is known. commitAllowingStateLoss lets the hide commit even after state has
		// been saved.
		if (webFragment == null) {
			webFragment = new WebViewFragment();
			webFragment.setArguments(getIntent().getExtras());
			webFragment.setListener(this);
			this.addFragment(R.id.layout_frg_content, webFragment,
					"frg_event_web");
			FragmentTransaction fTrans = getSupportFragmentManager()
					.beginTransaction();
			fTrans.hide(webFragment);
			fTrans.commitAllowingStateLoss();
			// Sharing the same handler lets commands raised inside the fragment reach
			// handleUrlCommand.
			webFragment.urlExecEvent = urlExecEvent;
		}
		if (eventFragment == null) {
			eventFragment = new ProductInfoFragment();
			eventFragment.setActivity(this);

			eventFragment.setArguments(getIntent().getExtras());
			this.addFragment(R.id.layout_frg_content, eventFragment, "frg_event");
			FragmentTransaction fTrans = getSupportFragmentManager()
					.beginTransaction();
			fTrans.hide(eventFragment);
			fTrans.commitAllowingStateLoss();
			eventFragment.urlExecEvent = urlExecEvent;
		}
		findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// The web fragment gets the first chance to consume back; if it steps back, the new page
		// must report share availability again, so shareReady is reset.
		if (webFragment != null && webFragment.handleBackPress()) {
			shareReady = false;
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Returns true when the URL matched a known command and false otherwise. Branches are tried in
	 * order, and the later ones match with contains, so a URL holding one of those command strings
	 * anywhere inside it is taken by the first branch that matches.
	 */
	public boolean handleUrlCommand(View view, String url) {
		boolean handled = true;
		if (url.startsWith("cmd://return/")) {
			if (webFragment != null && webFragment.handleBackPress()) {
				shareReady = false;
			} else
				finish();
		} else if (url.startsWith("cmd://close/")) {
			// Asks the page to stop any video before closing; the try/catch wrapper keeps pages
			// without pause_video from raising a script error.
			webFragment.webView
					.loadUrl("javascript:try{pause_video();}catch(ex){}");
			finish();
		} else if (url.startsWith("cmd://refresh/")) {
			// Web-mode types reload the page; other types fetch the record again with a progress
			// indicator.
			if (messageType.equals("13") || messageType.equals("12")) {
				if (webFragment != null) {
					webFragment.webView.reload();
				}
			} else {
				loadProductData(true);
			}
		} else if (url.startsWith("cmd://showPop/")) {
			// 不做处理
		} else if (url.startsWith("cmd://share/")) {
			if (shareHelper != null) {
				// When the page has said it can share, the page's use_native_share is called;
				// otherwise the native share sheet is built from shareDesc and shareHelper.
				if (webFragment != null && shareReady
						&& webFragment.webView != null) {
					webFragment.webView
							.loadUrl("javascript:try{use_native_share();}catch(ex){}");
				} else {
					ShareHelper.share(this, "share", "分享", shareDesc,
							shareHelper);
				}
			}
		} else if (url.startsWith("cmd://wx_hit_fav/")) {
			// Each login-gated command sends a signed-out user to the same login check URL instead
			// of acting.
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
			} else {
				// hitType 2 and -2 are the only values for which sendCollectHit's success callback
				// changes the collect widget.
				sendCollectHit(2, "收藏");
			}
		} else if (url.startsWith("cmd://wx_hit_unfav/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
			} else {
				sendCollectHit(-2, "取消收藏");
			}
		} else if (url.startsWith("cmd://groupChat/")) {
			if (itemData != null) {
				// Falls back to a one-to-one chat with the record's customer-service id when there
				// is no group session, or when the type is not 13 and operUrl is empty. Example:
				// type "12", session "abc", operUrl null gives the customer-service chat; type
				// "13" with session "abc" opens that group session whatever operUrl holds.
				if (TextUtils.isEmpty(groupChatSessionId)
						|| (!messageType.equals("13") && TextUtils
								.isEmpty(operUrl))) {
					String shopId = DataUtil.asStr(itemData.get("客服编号"));
					startGroupChat("" + UserApp.getInstance().getUserId(),
							shopId, "客服");
				} else {
					if (!UserApp.getInstance().isLoggedIn()) {
						UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
					} else {
						String title = getIntent().getStringExtra("title");
						UserApp.gotoUrlCtx(this, "act://showChatMsgs/?title="
								+ title + "&chatId=" + groupChatSessionId
								+ "&groupId=");
					}
				}
			}
		} else if (url.startsWith("cmd://hd_delete/")) {//删除商品
			// The product is deleted only when the positive button is pressed; the negative button
			// just closes the dialog.
			UserApp.showDialog(UserApp
					.createAlertBuilder((Context) this)
					.setTitle("删除商品")
					.setMessage("是否删除该商品？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteProduct(DataUtil
											.asStr(itemData.get("ID")));
								}
							}).setNegativeButton("否", null).create());
		} else if (url.startsWith("cmd://hd_modify/")) {//修改商品
			// 不做处理
		} else if (url.contains("cmd://wx_praise")) {// 点赞
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
			} else {
				// Likes use hitType 1 and -1; the success callback ignores these values, so no
				// toast or icon change follows a successful like.
				sendCollectHit(1, "赞");
			}
		} else if (url.contains("cmd://wx_unpraise")) {// 取消点赞
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
			} else {
				sendCollectHit(-1, "赞");
			}
		} else if (url.contains("cmd://add_shopcart/")) {// 加入购物车
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
			} else {
				if (eventFragment != null) {
					// Quantity is sent as text, taken from the fragment's current counter.
					addToShopcart(DataUtil.asStr(itemData.get("ID")),
							eventFragment.specId, eventFragment.quantity + "");
				}
			}
		} else if (url.contains("cmd://bug/")) {// 购买
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
			} else {
				if (eventFragment != null) {
					// Buying needs a selected spec; the order then uses the fragment's price,
					// quantity and spec.
					if (TextUtils.isEmpty(eventFragment.specId)) {
						UserApp.showMessage("请选择商品属性");
					} else {
						openDefaultConfirmOrder();
					}
				}
			}
		} else if (url.startsWith("cmd://wx_bug/")) {// 参团
			// Joining a group buy skips spec selection and orders the first spec with quantity 1.
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlNoView(this, "cmd://sww/?checkLogin=4");
			} else
				openSpecConfirmOrder();
		} else if (url.startsWith("cmd://num_degree/")) {// 数量减
			// Quantity never drops below 1: 3 becomes 2, while 1 stays 1 and the text is not
			// rewritten.
			if (eventFragment.quantity > 1) {
				eventFragment.quantity--;
				eventFragment.numEdit.setText(eventFragment.quantity + "");
			}
		} else if (url.startsWith("cmd://num_add/")) {// 数量加
			// Quantity grows only when checkStock returns 1 for the selected spec at the quantity chosen.
			eventFragment.selectedSpec.put("商品数量", eventFragment.quantity);
			if (eventFragment.checkStock(eventFragment.selectedSpec) == 1) {
				eventFragment.quantity++;
				eventFragment.numEdit.setText(eventFragment.quantity + "");
			}
		} else
			handled = false;
		return handled;
	}

	// 跳转确认订单页面, 使用第一个商品规格
	private void openSpecConfirmOrder() {
		// Builds a one-line order from the record itself rather than from the fragment's
		// selection.
		List<Map<String, Object>> specs;
		double fare;
		String picUrl;
		List<Map<String, Object>> attachs = DataUtil.getMapList(itemData, null,
				"商品附件", "商品附件");
		// Uses the first attachment as the image; the millisecond cacheKey makes each URL distinct
		// so a cached picture is not reused.
		if (attachs.size() != 0) {
			picUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
					+ attachs.get(0).get("ID") + "&sizeType=3" + "&cacheKey="
					+ System.currentTimeMillis();
		} else {
			picUrl = "";
		}
		specs = DataUtil.getMapList(itemData, null,
				"商品规格", "商品规格");
		// With no spec list the method returns silently and no screen opens.
		if (specs == null || specs.size() <= 0)
			return;
		Map<String, Object> specObj = specs.get(0);
		Map<String, Object> itemMap = new HashMap<String, Object>();
		// Price is the record's purchase amount, and the spec name repeats the product name.
		itemMap.put("价格", DataUtil.asStr(itemData.get("购买金额")));
		itemMap.put("商品名称", DataUtil.asStr(itemData.get("商品名称")));
		itemMap.put("商品数量", "1");
		itemMap.put("规格编号", DataUtil.asStr(specObj.get("ID")));
		itemMap.put("PICURL", picUrl);
		itemMap.put("规格名称", DataUtil.asStr(itemData.get("商品名称")));
		// 模式 送货上门 社区自提 支持
		itemMap.put("送货上门", DataUtil.toStr(itemData.get("送货上门")));
		itemMap.put("社区自提", DataUtil.toStr(itemData.get("社区自提")));
		itemMap.put("自提社区", DataUtil.toStr(itemData.get("自提社区")));

		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		mapList.add(itemMap);
		// Missing fare falls back to 0.0.
		fare = DataUtil.toDouble(itemData.get("运费"), 0.0);
		Intent intent = new Intent(this, SqConfirmOrderActivity.class);
		Map<String, Object> defMap = new HashMap<String, Object>();
		defMap.put("map", mapList);
		// The single-item list is wrapped under "map", encoded to a string extra, and sent with
		// type 3, while openDefaultConfirmOrder sends type 2.
		intent.putExtra("map", DataUtil.encodeMap(defMap));
		intent.putExtra("fare", fare);
		intent.putExtra("type", 3);
		startActivity(intent);
	}

	// 按所选规格跳转确认订单页面
	private void openDefaultConfirmOrder() {
		List<Map<String, Object>> attachs;
		String picUrl;
		double fare;

		attachs = DataUtil.getMapList(itemData, null,
				"商品附件", "商品附件");
		if (attachs.size() != 0) {
			picUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
					+ attachs.get(0).get("ID") + "&sizeType=3" + "&cacheKey="
					+ System.currentTimeMillis();
		} else {
			picUrl = "";
		}

		Map<String, Object> itemMap = new HashMap<String, Object>();
		// Price, quantity, spec id and spec name all come from the native fragment's current
		// selection.
		itemMap.put("价格", eventFragment.payAmount);
		itemMap.put("商品名称", DataUtil.asStr(itemData.get("商品名称")));
		itemMap.put("商品数量", eventFragment.quantity + "");
		itemMap.put("规格编号", eventFragment.specId);
		itemMap.put("PICURL", picUrl);
		itemMap.put("规格名称", eventFragment.specDesc);
		// 模式 送货上门 社区自提 支持
		itemMap.put("送货上门", DataUtil.toStr(itemData.get("送货上门")));
		itemMap.put("社区自提", DataUtil.toStr(itemData.get("社区自提")));
		itemMap.put("自提社区", DataUtil.toStr(itemData.get("自提社区")));

		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		mapList.add(itemMap);
		fare = DataUtil.toDouble(itemData.get("运费"), 0.0);
		Intent intent = new Intent(this, SqConfirmOrderActivity.class);
		Map<String, Object> defMap = new HashMap<String, Object>();
		defMap.put("map", mapList);
		intent.putExtra("map", DataUtil.encodeMap(defMap));
		intent.putExtra("fare", fare);
		intent.putExtra("type", 2);
		startActivity(intent);
	}

	private void addToShopcart(String itemId, String specId, String quantity) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Only result code "0" counts as success; any other code produces no message. On
				// success the record is fetched again so the page shows the server's current data.
				if (loader.resultCode.equals("0")) {
					UserApp.showMessage("添加成功，在购物车等您~");
					// 更新当前页面数据
					loadProductData(true);
				}
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showAlertDialog(SqProductInfoActivity.this, "", "\n"
						+ msg, true);
			}

			@Override
			public void afterFetchData() {

			}
		});

		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=NewAndSave";

		// 参数：itemId specId quantity
		Map<String, Object> params = new HashMap<String, Object>();
		// Sent as form fields with the main. prefix expected by the save endpoint.
		params.put("main.商品编号", itemId);
		params.put("main.规格编号", specId);
		params.put("main.商品数量", quantity);
		dl.postParams = params;
		dl.showProgress = true;
		dl.init(this, 1);
		dl.loadData();
	}

	private void sendCollectHit(final int hitType, final String hitTypeName) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Success only updates the UI for favourite (2) and unfavourite (-2).
				if (hitType == 2) {
					UserApp.showMessage("收藏成功");
					showCollected();
				} else if (hitType == -2) {
					UserApp.showMessage("取消成功");
					showUncollected();
				}
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showAlert(SqProductInfoActivity.this, hitTypeName, msg);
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

		Map<String, Object> parameters = new HashMap<String, Object>();
		// Device and app descriptions are each joined with "::" separators.
		parameters.put("userId", DataUtil.toParam(UserApp.getInstance().getUserId()));
		parameters.put(
				"devInfo",
				UserApp.getInstance().getPlatformName() + "::"
						+ UserApp.getInstance().getDeviceId2() + "::"
						+ UserApp.getInstance().getDeviceModelInfo());
		parameters.put(
				"appInfo",
				UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::"
						+ UserApp.getAppVersion());
		parameters.put("itemId", itemId);
		parameters.put("hitType", hitType);
		parameters.put("hitTypeName", hitTypeName);
		// The millisecond timestamp makes each posted hit distinct.
		parameters.put("tk", Long.toString(System.currentTimeMillis()));
		dl.postParams = parameters;
		dl.showProgress = true;
		dl.init(this, 1);
		dl.loadData();
	}

	public void showCollected() {
		// Swapping the tag means the next tap on the collect area sends the opposite command.
		collectLayout.setTag("cmd://wx_hit_unfav/");

		collectIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.product_collected));
		collectText.setText("已收藏");
	}

	public void showUncollected() {
		collectLayout.setTag("cmd://wx_hit_fav/");
		collectIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.product_uncollect));

		collectText.setText("收藏");
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// Results are passed on to the app-wide dispatcher after the default handling.
		UserApp.getInstance().onActivityResultDispatch(this, req, res, data);
	}

	@Override
	protected void onResume() {
		TitleBarHelper.resumeActivity(this);
		super.onResume();
		// Runs on every resume but fetches only the first time.
		loadProductDataOnce();
	}

	private void loadProductDataOnce() {
		if (!dataLoaded) {
			loadProductData(true);
			// The flag is set as soon as the request starts, not on success, so a failed first
			// load is not retried on later resumes.
			dataLoaded = true;
		}
	}

	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}

	public void loadProductData(boolean showLoading) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Order matters here: the bind methods set shareHelper, itemName and content,
				// which updateShareInfo reads right after.
				itemData = loader.dataMap;
				messageType = DataUtil.toStr(loader.dataMap.get("消息类别"));
				// Only the value "1" hides the share button; anything else, including a missing
				// field, shows it.
				if ("1".equals(DataUtil.toStr(loader.dataMap.get("不显示分享按钮")))) {
					showShareButton = false;
				} else {
					showShareButton = true;
				}
				loadCollectState();
				// Records a view (hitType 4) against the record's own ID.
				sendHitRecord(4, "看过", DataUtil.toInt(loader.dataMap.get("ID")));
				if (messageType.equals("12") || messageType.equals("13")) {
					bindProductDataWithShare(loader.dataMap);
				} else {
					bindProductData(loader.dataMap);
				}
				updateShareInfo();
				// applyLayoutForType may replace an empty or "null" type with "11" and store it in
				// messageType.
				applyLayoutForType(DataUtil.toStr(loader.dataMap.get("消息类别")),
						DataUtil.toStr(loader.dataMap.get("不显示报名按钮")));

				// 阶梯团购界面逻辑
				List<Map<String, Object>> products = DataUtil.getMapList(itemData, null,
						"阶梯团购", "阶梯团购");
				// A non-empty tiered group-buy list replaces the cart and buy controls with the
				// single group-buy button.
				if (products != null && products.size() > 0) {
					addShopcartText.setVisibility(View.GONE);
					buyText.setVisibility(View.GONE);
					shopcartLayout.setVisibility(View.GONE);
					groupBuyText.setVisibility(View.VISIBLE);
					// The record's author always gets the join button, skipping the date window
					// check.
					if (UserApp.getInstance().getUserId() == DataUtil
							.toInt(itemData.get("作者编号"))) {
						groupBuyText.setTag("cmd://wx_bug/");
						groupBuyText.setText("立即参团");
					} else {
						String beginDateStr = DataUtil.toStr(itemData.get("团购开始日期"));
						String endDateStr = DataUtil.toStr(itemData.get("购买结束日期"));
						// Now is formatted and parsed back with the same pattern, so all three
						// times share one resolution and are compared to the second.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String curDateStr = sdf.format(new Date(System
								.currentTimeMillis()));
						try {
							long beginTime = sdf.parse(beginDateStr).getTime();
							long endTime = sdf.parse(endDateStr).getTime();
							long curTime = sdf.parse(curDateStr).getTime();
							// 团购还未开始
							if (beginTime > curTime) {
								groupBuyText.setTag("");
								groupBuyText.setText("团购未开始");
								groupBuyText
										.setBackgroundColor(getResources()
												.getColor(R.color.lr_grayD2));
							} else if (endTime < curTime) {
								groupBuyText.setTag("");
								groupBuyText.setText("团购已结束");
								groupBuyText
										.setBackgroundColor(getResources()
												.getColor(R.color.lr_grayD2));
							} else {
								groupBuyText.setTag("cmd://wx_bug/");
								groupBuyText.setText("立即参团");
								groupBuyText
										.setBackgroundColor(getResources()
												.getColor(R.color.lr_red));
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}

					}
				} else {
					// Without tiered pricing, the normal cart and buy controls are shown.
					addShopcartText.setVisibility(View.VISIBLE);
					buyText.setVisibility(View.VISIBLE);
					groupBuyText.setVisibility(View.GONE);
					shopcartLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showAlertDialog(SqProductInfoActivity.this, "", "\n"
						+ msg, true);
			}

			@Override
			public void afterFetchData() {
			}
		});

		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=" + 710852 + "&itemId="
				+ itemId;
		dl.init(this, 1);
		// showLoading also chooses refreshData over loadData.
		dl.showProgress = showLoading;
		if (showLoading)
			dl.refreshData();
		else
			dl.loadData();
	}

	private void applyLayoutForType(String type, String hideSignup) {
		// A null, literal "null" or empty type is treated as "11", which takes the native-fragment
		// path below.
		if (type == null || type.equals("null") || type.length() == 0) {
			type = "11";
		}
		messageType = type;

		// Type 13 swaps the bottom bar for the etc button; every other type shows the bottom bar
		// and the share button unless the record hid it.
		if (type.equals("13")) {
			bottomLayout.setVisibility(View.GONE);
			etcButton.setVisibility(View.VISIBLE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
			if (showShareButton) {
				shareButton.setVisibility(View.VISIBLE);
			} else {
				shareButton.setVisibility(View.GONE);
			}
			etcButton.setVisibility(View.GONE);
		}
		// Each branch removes the other mode's fragment. Both show calls require the fragment to
		// still be found by tag, so a fragment removed by an earlier load is not shown again if a
		// later refresh reports the other type.
		if (type.equals("13") || type.equals("12")) {
			if (eventFragment != null
					&& getCtFragmentByTag("frg_event") != null)
				removeFragment(eventFragment);
			if (webFragment != null
					&& getCtFragmentByTag("frg_event_web") != null) {
				FragmentTransaction fTrans = getSupportFragmentManager()
						.beginTransaction();
				fTrans.show(webFragment);
				fTrans.commitAllowingStateLoss();
			}
		} else {

			bottomLayout.setVisibility(View.VISIBLE);
			etcButton.setVisibility(View.GONE);
			if (showShareButton) {
				shareButton.setVisibility(View.VISIBLE);
			} else {
				shareButton.setVisibility(View.GONE);
			}
			if (webFragment != null
					&& getCtFragmentByTag("frg_event_web") != null)
				removeFragment(webFragment);
			// 报名及拼团 样式页面 展示
			if (eventFragment != null
					&& getCtFragmentByTag("frg_event") != null) {
				FragmentTransaction fTrans = getSupportFragmentManager()
						.beginTransaction();
				fTrans.show(eventFragment);
				fTrans.commitAllowingStateLoss();
			}
		}
		findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
	}

	@Override
	public void onSharePossibleChanged(boolean shareAvail) {
		// Called by the web fragment when the page reports whether it can run its own sharing.
		shareReady = shareAvail;
	}

	@Override
	public void onUrlNavigated(WebView view, String url) {
		// Any navigation clears share readiness until the new page reports again.
		shareReady = false;
	}

	@Override
	public void onPageLoaded(WebView view, String url) {
		// The close button appears only when the web view has history to go back to.
		if (view.canGoBack()) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}

	private void updateShareInfo() {
		// Does nothing until a bind method has created shareHelper; each load binds first, so the
		// parameters follow the latest record.
		if (shareHelper != null) {
			List<Map<String, Object>> attachs;
			String picUrl;
			attachs = DataUtil.getMapList(itemData, null,
					"商品附件", "商品附件");
			if (attachs.size() != 0) {
				picUrl = UserApp.getServerBaseUrl()
						+ "ctweixun.nx?action=getPic&picId="
						+ attachs.get(0).get("ID") + "&sizeType=3"
						+ "&cacheKey=" + System.currentTimeMillis();
			} else {
				picUrl = "";
			}
			String curTopic = itemName;
			// The click link is an in-app URL holding the item id and the product name as title,
			// appended without encoding.
			String curTopicUrl = "app://sq_productinfo/?itemId=" + itemId
					+ "&title=" + itemName;
			Map<String, String> params = new HashMap<String, String>();
			// Community and group ids come from the stored org preferences.
			params.put("qid", OrgPrefs.getCurSqPId());
			params.put("sqid", OrgPrefs.getCurSqId());
			params.put("groupId", OrgPrefs.getCurGroupId());
			params.put("clicklink", curTopicUrl);
			params.put("imgurl", picUrl);
			params.put("title", curTopic);
			params.put("content", content);
			params.put("sqtitle", OrgPrefs.getXqOrgName(this));
			shareHelper.setParams(params);
		}
	}

	protected void bindProductDataWithShare(Map<String, Object> data) {
		List<Map<String, Object>> attachs = DataUtil.getMapList(data, null, "商品附件",
				"商品附件");
		groupChatSessionId = DataUtil.asStr(data.get("群组会话编号"));
		itemName = DataUtil.asStr(data.get("商品名称"));
		content = DataUtil.toStr(data.get("内容"));
		shareDesc = DataUtil.getText(data.get("分享描述"));
		// An empty share description falls back to the content text.
		if (shareDesc.length() == 0)
			shareDesc = content;
		shareHelper = new ShareContent();
		// The first attachment gives the share image at sizeType 1; with none, the bundled logo
		// bitmap is used.
		if (attachs.size() != 0) {
			shareHelper.setExtra(UserApp.getServerBaseUrl()
					+ "ctweixun.nx?action=getPic&picId="
					+ attachs.get(0).get("ID") + "&sizeType=1");
		} else {
			shareHelper.setExtra(BitmapFactory.decodeResource(getResources(),
					R.drawable.logo_square_corner));
		}
		// In web mode the content field is the page URL that is both shared and loaded; string
		// concatenation turns a missing value into "null".
		String clickurl = data.get("内容") + "";
		shareHelper.setUrl(clickurl);
		shareHelper.setTitle(data.get("商品名称") + "");
		shareHelper.addPlatform(LifeCircleShareItem.getInstance());
		shareHelper.addPlatform(ChatShareItem.getInstance());
		shareHelper.setText(itemId + "");
		String secondLine = DataUtil.asStr(data.get("备注"));
		// operUrl becomes everything after the marker to the end of the remarks:
		// "note[OPER_URL]a/b" gives "a/b". Without the marker, operUrl keeps its previous value.
		if (secondLine != null && secondLine.contains("[OPER_URL]")) {
			operUrl = secondLine.substring(
					secondLine.indexOf("[OPER_URL]") + "[OPER_URL]".length(),
					secondLine.length());
		}

		// History is cleared before navigating so back does not return to a page from an earlier
		// load.
		if (webFragment != null && webFragment.webView != null) {
			webFragment.webView.clearHistory();
			webFragment.navigateTo(clickurl);
			webFragment.setShareDescription(shareDesc);
		}
	}

	protected void bindProductData(Map<String, Object> data) {
		List<Map<String, Object>> attachs = DataUtil.getMapList(data, null, "商品附件",
				"商品附件");
		groupChatSessionId = DataUtil.toStr(data.get("群组会话编号"));
		itemName = DataUtil.toStr(data.get("商品名称"));
		content = DataUtil.toStr(data.get("内容"));
		shareDesc = DataUtil.getText(data.get("分享描述"));
		if (shareDesc.length() == 0)
			shareDesc = content;
		shareHelper = new ShareContent();
		if (attachs.size() != 0) {
			shareHelper.setExtra(UserApp.getServerBaseUrl()
					+ "ctweixun.nx?action=getPic&picId="
					+ attachs.get(0).get("ID") + "&sizeType=1");
		} else {
			shareHelper.setExtra(BitmapFactory.decodeResource(getResources(),
					R.drawable.logo_square_corner));
		}
		// In native mode the shared link is a server page built from the server URL and the item
		// id.
		String clickurl = UserApp.getInstance().getServerUrlNoSlash()
				+ "/ct/cv.nx?" + "&m=1&cvId=10581&itemId=" + itemId;
		shareHelper.setUrl(clickurl);
		shareHelper.setTitle(data.get("商品名称") + "");
		shareHelper.setText(itemId + "");
		shareHelper.addPlatform(LifeCircleShareItem.getInstance());
		shareHelper.addPlatform(ChatShareItem.getInstance());
		// Hands the record to the native fragment, which keeps the spec and quantity state the
		// order commands read.
		eventFragment.bindProduct(data);

	}

	private void deleteProduct(String _itemId) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataError(String msg) {
				UserApp.showAlert(SqProductInfoActivity.this, "商品删除失败", msg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("商品删除失败");
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// On success an update counter keyed by the user id is bumped and the stored field
				// is cleared before the screen closes.
				UserApp.showMessage("商品删除成功");
				UserApp.getInstance().incrementUpdateCounter(
						"PLAZAWXBBS_" + UserApp.getInstance().getUserId());
				ParamUtils.clearUserFields("REFRESH_CUR_ORG");

				SqProductInfoActivity.this.finish();
			}
		});

		dl.showProgress = false;
		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID="
				+ UserApp.getInstance().getUserId() + "&addparam_DXID="
				+ _itemId + "&addparam_DXType=0";
		// A zero cache expiry keeps the delete request from being served from cache.
		dl.cacheExpireTm = 0L;
		dl.init(this, 1);
		dl.loadData();
	}

	private void loadCollectState() {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Compares against the string "1"; any other value, including a missing one, shows
				// the uncollected state. Errors and cancels leave the widget as it is.
				if ("1".equals(loader.dataMap.get("hitCount"))) {
					showCollected();
				} else {
					showUncollected();
				}
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void onDataError(String msg) {
			}

			@Override
			public void afterFetchData() {
			}
		});
		dl.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getHit"
				+ "&userId=" + UserApp.getInstance().getUserId() + "&itemId="
				+ itemId + "&hitType=" + 2;
		dl.cacheExpireTm = 0L;
		dl.needVerifyCode = true;
		dl.showProgress = false;
		dl.init(this, 1);
		dl.loadData();
	}

	private void sendHitRecord(final int hitType, final String hitTypeName,
			final int itemId) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			// Fire-and-forget: every callback is empty, so the outcome is never shown.
			@Override
			public void onDataLoaded(CtDataLoader loader) {

			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void onDataError(String msg) {
			}

			@Override
			public void afterFetchData() {

			}
		});
		dl.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userId", DataUtil.toParam(UserApp.getInstance().getUserId()));
		parameters.put(
				"devInfo",
				UserApp.getInstance().getPlatformName() + "::"
						+ UserApp.getInstance().getDeviceId2() + "::"
						+ UserApp.getInstance().getDeviceModelInfo());
		parameters.put(
				"appInfo",
				UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::"
						+ UserApp.getAppVersion());
		parameters.put("itemId", itemId);
		parameters.put("hitType", hitType);
		parameters.put("hitTypeName", hitTypeName);
		parameters.put("tk", Long.toString(System.currentTimeMillis()));
		dl.postParams = parameters;
		dl.cacheExpireTm = 0L;
		dl.needVerifyCode = true;
		dl.showProgress = false;
		dl.init(this, 1);
		dl.loadData();
	}

	/**
	 * Bridges command URLs from tagged views and fragments to handleUrlCommand.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View agentView, String url) {
			return handleUrlCommand(agentView, url);
		}
	};

	public void startGroupChat(final String sender, String receiver,
			final String title) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
			}

			@Override
			public void onDataError(String msg) {
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Only result code "0" opens the chat, using the chatId the server returned;
				// errors and cancels do nothing visible.
				String resultCode = DataUtil.asStr(loader.resultCode);
				if ("0".equals(resultCode)) {
					String chatId = DataUtil.asStr(loader.dataMap.get("chatId"));
					UserApp.gotoUrlCtx(SqProductInfoActivity.this,
							"act://showChatMsgs/?chatId=" + chatId
									+ "&groupId=0&title=" + title);
				}
			}

			@Override
			public void afterFetchData() {

			}
		});
		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "/ctweixun.nx?action=newChat&userId=" + sender + "&resId="
				+ receiver;
		dl.cacheExpireTm = 0L;
		dl.needVerifyCode = true;
		dl.showProgress = true;
		dl.init(this, 1);
		dl.loadData();
	}

}
