/*
 * Shows a product's detail page above its comments. initViews inflates the product header once and
 * adds it as the header of a child comment list, so product fields and comments scroll as one
 * list. The SqProductInfoActivity given to setActivity must be set before bindProduct, which fills
 * the header and picks HTML, URL or native content. bindProduct then shows either group-buy tiers
 * or selectable spec chips. Picking a spec fills the public price fields and enables or greys the
 * activity's cart and buy buttons from stock and limit data. Each onResume loads or refreshes the
 * comments through refreshData.
 */
package com.lorrazo.sq_products;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.CtFragment;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_events.GroupBuyAdapter;
import com.lorrazo.sq_common.util.ScreenUtils;
import com.lorrazo.sq_common.views.NoScrollGridView;
import com.lorrazo.sq_common.views.NoScrollListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductInfoFragment extends CtFragment{
	private TextView brandView,dateView,stockTipView,limitTipView;
	private NoScrollListView photoList;
	private CommCtPgListFragment commentFragment;
	private WebView htmlView;
	private View htmlLayout;
	private View contentLayout;
	
	protected View headerView;
	/**
	 * Becomes true after the first refreshData, so later resumes refresh the comment list instead
	 * of loading it.
	 */
	protected boolean loaded = false;
	protected int itemId = 0;
	/**
	 * Signature of the last comment refresh. An unchanged signature skips the refresh.
	 */
	private String requestSign = "";
	/**
	 * Holds the attachments after the first one, which is used as the banner.
	 */
	private List<Map<String,Object>> photoItems = new ArrayList<Map<String,Object>>();
	private List<Map<String,Object>> specItems = new ArrayList<Map<String,Object>>();
	private Map<String, Object> productInfo;
	private String jurisdiction = "";
	private SqProductInfoActivity activity;
	public TextView buyMoneyView,marketMoneyView;
	private FixGridLayout specLayout;
	private NoScrollGridView specGrid;
	/**
	 * Filled as text by selectSpec from the chosen spec map.
	 */
	public String specId,specDesc,payAmount;
	public Map<String, Object> selectedSpec;
	public EditText numEdit;
	/**
	 * initViews copies this reference into the comment fragment, while bindProduct passes the
	 * current value to the header. It therefore has to be set before initViews for the comments to
	 * receive it.
	 */
	public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = null;
	public int quantity = 1;
	/**
	 * Position of the highlighted spec chip, or -1 for none. It is kept across rebinds so the same
	 * position is selected again.
	 */
	public int selectedIndex = -1;
	
	public void setActivity(SqProductInfoActivity productActivity) {
		activity = productActivity;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_sq_productinfo,null);
	}
	
	/**
	 * Needs string arguments "itemId" and "jurisdiction". Every view field is found here, so this
	 * must run before bindProduct, showSpecs or selectSpec touch them.
	 */
	protected void initViews(){
		itemId = DataUtil.parseInt(getArguments().getString("itemId"));
		jurisdiction = getArguments().getString("jurisdiction");
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.act_sq_produect_info_lvheader, null);
		brandView = (TextView)headerView.findViewById(R.id.brand);
		stockTipView = (TextView)headerView.findViewById(R.id.tv_stockTip);
		limitTipView = (TextView)headerView.findViewById(R.id.tv_limitTip);
		photoList = (NoScrollListView)headerView.findViewById(R.id.lv_photo);
		dateView = (TextView)headerView.findViewById(R.id.tv_date);
		specGrid = (NoScrollGridView)headerView.findViewById(R.id.gv_attribute);
		specLayout = (FixGridLayout)headerView.findViewById(R.id.fix_attribute);
		contentLayout = headerView.findViewById(R.id.content);
		buyMoneyView = (TextView)headerView.findViewById(R.id.tv_buyMoney);
		marketMoneyView = (TextView)headerView.findViewById(R.id.tv_marketMoney);
		marketMoneyView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		numEdit = (EditText)headerView.findViewById(R.id.et_num);
		numEdit.clearFocus();
		numEdit.setFocusable(false);
		htmlLayout = headerView.findViewById(R.id.layout_html_content);
		htmlView = (WebView)headerView.findViewById(R.id.html_content);
		WebSettings wSet = htmlView.getSettings();
		// Returning true after loading the link keeps navigation inside this WebView.
		htmlView.setWebViewClient(new WebViewClient() { 
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		htmlView.setWebChromeClient(new WebChromeClient());
		wSet.setJavaScriptEnabled(true);
		wSet.setDefaultTextEncodingName("UTF-8");
		// The comment list is a child fragment of this layout. Its refresh callback reloads the
		// whole product through the activity, not just the comments.
		commentFragment = (CommCtPgListFragment)getChildFragmentManager().findFragmentById(R.id.frg_wxreplylist);
		commentFragment.setListener(new CommCtPgListFragment.LoadCallback() {
			@Override
			public void onRefresh() {
				activity.loadProductData(true);
			}
		});
		commentFragment.setParam("type=1");
		commentFragment.listView.setAdapter(null);
		// Paging is turned off, so the list loads comments without more pages when scrolled to the
		// end.
		commentFragment.listView.addHeaderView(headerView);
		commentFragment.pullLoadEnabled = false;
		commentFragment.urlExecEvent = urlExecEvent;
	}
	
	/**
	 * Returns without doing anything when the fragment is detached. It replaces productInfo and
	 * clears photoItems, so binding again does not stack photos from the earlier data.
	 */
	public void bindProduct(Map<String, Object> obj) {
		if (getActivity() == null)
			return;
		productInfo = obj;
		photoItems.clear();
		headerView.setTag(obj);
		CtActEnvHelper.createCtTagUIEx(getActivity(), headerView, obj, urlExecEvent);
		TextView tvMode = (TextView)headerView.findViewById(R.id.tv_mode);
		// A flag value of 1 selects a mode. Self-pickup wins when both flags are set, and when
		// neither is set tvMode keeps its earlier text.
		if (obj.containsKey("社区自提") && DataUtil.toInt(obj.get("社区自提"), 0) == 1){
			tvMode.setText("社区自提："+ DataUtil.toText(obj.get("自提社区")));
		}else if (obj.containsKey("送货上门") && DataUtil.toInt(obj.get("送货上门"), 0) == 1){
			tvMode.setText("配送方式：物流配送");
		}
		String produceDate = DataUtil.toStr(obj.get("生产日期"));
		String shelfLife = DataUtil.toStr(obj.get("保质期"));
		String brand = DataUtil.toText(obj.get("商标"));
		// Dates are joined as HTML with a <br> after each, giving each non-empty field its own
		// line. When both are empty, dateView is left as it was.
		StringBuffer siteDate = new StringBuffer();
		if(!TextUtils.isEmpty(produceDate))
			siteDate.append("生产日期："+produceDate).append("<br>");
		if(!TextUtils.isEmpty(shelfLife))
			siteDate.append("保  质  期："+shelfLife).append("<br>");
		if(siteDate.toString().length() > 0){
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(Html.fromHtml(siteDate.toString()));
		}
		if(brand.length()>0){
			brandView.setVisibility(View.VISIBLE);
			brandView.setText(brand);
		}else{
			brandView.setVisibility(View.GONE);
		}
		List<Map<String,Object>> vlist = DataUtil.getSubList(obj,null,"商品附件","商品附件");
		
		ImageView vimg = (ImageView)headerView.findViewById(R.id.plazapic);
		if(vlist.size() != 0){
			Object imgId = vlist.get(0).get("ID");
			// The timestamp cacheKey and removeImageCache make each bind fetch the first
			// attachment's picture again at size type 3.
			String imgUrl = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId="+imgId+"&sizeType=3&cacheKey="+System.currentTimeMillis();
			vimg.getLayoutParams().height = ScreenUtils.getBannerHeight(activity);
			stockTipView.getLayoutParams().height = ScreenUtils.getBannerHeight(activity);
			CtWebImageLoader.writeDebugLog = true;
			CtWebImageLoader.removeImageCache(imgUrl);//强制刷新缓存图片
			CtWebImageLoader.loadImageUrlToView(getActivity(), vimg, imgUrl);
			// Only the attachments after the first go to the photo list, so a single attachment
			// shows just the banner.
			if (vlist.size() > 1){
				photoItems.addAll(vlist.subList(1, vlist.size()));
				initPhotoList(photoList);
			}
		}
		
		// Content type 7 holds HTML markup, styled so that images and videos fit the width. Type
		// 15 holds a link resolved through NetUtil. Anything else, or no content, shows the native
		// layout.
		if("7".equals(productInfo.get("消息内容类型")+"") && productInfo.get("长消息内容")!=null){
			StringBuffer content = new StringBuffer();
			content.append("<style>img{max-width:100%;height:auto}video{max-width:100%;height:auto}</style>")
			.append(productInfo.get("长消息内容") + "");

			// loadDataWithBaseURL takes the markup as plain text, so a literal '%' or '#' in the
			// content is kept as written.
			htmlView.loadDataWithBaseURL(null, content.toString(), "text/html", "UTF-8", null);
			htmlLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}else if("15".equals(productInfo.get("消息内容类型")+"") && productInfo.get("长消息内容")!=null){
			String url = NetUtil.resolveUrl(productInfo.get("长消息内容") + "", activity);
			htmlView.loadUrl(url);
			htmlLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}else{
			htmlLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		}
		LinearLayout llProduct = (LinearLayout)headerView.findViewById(R.id.ll_product);
		LinearLayout llCoupon = (LinearLayout)headerView.findViewById(R.id.ll_gcoupon);
		// A non-empty 阶梯团购 list switches to the group-buy view and skips spec chips. An empty or
		// missing list shows the specs.
		if(obj.containsKey("阶梯团购")){
			List<Map<String,Object>> groupbuyList = DataUtil.getSubList(obj,null,"阶梯团购","阶梯团购");
			if (groupbuyList!=null && groupbuyList.size()>0){
				llCoupon.setVisibility(View.VISIBLE);
				llProduct.setVisibility(View.GONE);
				showGroupBuy(groupbuyList);
			}else{
				llCoupon.setVisibility(View.GONE);
				llProduct.setVisibility(View.VISIBLE);
				showSpecs();
			}
		}else{
			llCoupon.setVisibility(View.GONE);
			llProduct.setVisibility(View.VISIBLE);
			showSpecs();
		}
	}
	
	/**
	 * Rebuilds one chip per entry of 商品规格 and does nothing when the key is missing. Each chip's
	 * tag is its position. This matches its child index in specLayout because the layout is
	 * emptied first and chips are added in order.
	 */
	public void showSpecs() {
		if (productInfo.containsKey("商品规格")){
			specItems = DataUtil.getSubList(productInfo,null,"商品规格","商品规格");
			specLayout.removeAllViews();
			if (specItems!=null && specItems.size()>0){
				specLayout.setVisibility(View.VISIBLE);
				for (int i=0; i<specItems.size(); i++){
					final TextView specView = new TextView(activity);
					specView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					specView.setText(""+specItems.get(i).get("规格描述"));
					specView.setTextColor(activity.getResources().getColor(R.color.font_blackD2));
					specView.setBackgroundResource(R.drawable.btn_bg_hollow_gray);
					specView.setTag(i);
					specView.setMinWidth(DataUtil.dipToPx(activity, 72));
					specView.setMinHeight(DataUtil.dipToPx(activity, 30));
					specView.setGravity(Gravity.CENTER);
					specView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Example: with chips 0 to 2 and chip 0 selected, tapping chip 2
							// selects spec 2, resets chip 0 to gray and turns chip 2 red.
							final int index = (Integer)specView.getTag();
							final TextView selectedView = (TextView)specLayout.getChildAt(index);
							selectSpec(index, specItems.get(index));
							//选中刷新背景颜色
							if(selectedIndex != -1){
								TextView preView = (TextView)specLayout.getChildAt(selectedIndex);
								if (preView != null)
									preView.setBackgroundResource(R.drawable.btn_bg_hollow_gray);
							}
							selectedIndex = index;
							selectedView.setBackgroundResource(R.drawable.btn_bg_hollow_red);
						}
					});
					// A selection from an earlier bind is restored at the same position, so
					// rebinding keeps the chosen chip highlighted and its price shown.
					if(selectedIndex == i){
						specView.setBackgroundResource(R.drawable.btn_bg_hollow_red);
						selectedIndex = i;
						selectSpec(i, specItems.get(i));
					}
					specLayout.addView(specView);
				}
				//如果没选中任何规格，则默认选中第一个
				if(selectedIndex == -1){
					View firstView = specLayout.getChildAt(0);
					firstView.setBackgroundResource(R.drawable.btn_bg_hollow_red);
					selectedIndex = 0;
					selectSpec(0, specItems.get(0));
				}
			}else{
				specLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Stores the spec's ID, description and price as strings for the activity to read, then shows
	 * the price and the original price, which initViews draws struck through.
	 */
	public void selectSpec(int index,Map<String,Object> item){
		selectedSpec = item;
		specId = DataUtil.toStr(selectedSpec.get("ID"));
		specDesc = DataUtil.toStr(selectedSpec.get("规格描述"));
		payAmount = DataUtil.toStr(selectedSpec.get("购买金额"));
		buyMoneyView.setText("￥"+payAmount);
		marketMoneyView.setText("￥"+DataUtil.toStr(selectedSpec.get("原价")));
		// Buy buttons are enabled only for codes 1 and 3. Code 2 disables them just as no stock does.
		if(checkStock(selectedSpec) == 1 || checkStock(selectedSpec) == 3){
			activity.addShopcartText.setBackgroundColor(activity.getResources().getColor(R.color.lr_yellow));
			activity.buyText.setBackgroundColor(activity.getResources().getColor(R.color.lr_red));
			activity.addShopcartText.setClickable(true);
			activity.buyText.setClickable(true);
			stockTipView.setVisibility(View.GONE);
		}else{
			// Only code 0 shows the out-of-stock tip, so code 2 greys the buttons with the tip
			// hidden.
			activity.addShopcartText.setBackgroundColor(activity.getResources().getColor(R.color.lr_grayD2));
			activity.buyText.setBackgroundColor(activity.getResources().getColor(R.color.lr_grayD2));
			activity.addShopcartText.setClickable(false);
			activity.buyText.setClickable(false);
			//库存判断和限购提示
			if(checkStock(selectedSpec) == 0)
				stockTipView.setVisibility(View.VISIBLE);
			else
				stockTipView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns 0 for no stock, 3 when the allowed maximum equals the quantity, 1 when it exceeds it
	 * and 2 when it is below. It also sets the limit tip as a side effect.
	 */
	public int checkStock(Map<String,Object> item){
		//库存判断和限购提示
		int stock = DataUtil.toInt(item.get("库存"), 0);//库存
		// A limit of 0 means no purchase limit.
		int limit = DataUtil.toInt(item.get("限购"), 0);//限购
		int number = DataUtil.toInt(item.get("商品数量"), 0);//购买数量
		// Example: stock 20, limit 5 and number 5 give maxAllowBuy 5, so the method returns 3.
		// With limit 30 the limit does not cap, maxAllowBuy is 20, and it returns 1.
		int maxAllowBuy = limit > 0 && limit < stock ? limit : stock;//最大可购买数量，不限购时只看库存
		limitTipView.setVisibility(View.VISIBLE);
		limitTipView.setText("");
		// With fewer than 10 in stock the tip always warns of low stock and names the limit only
		// when it is 1 to 9. With 10 or more, the tip is hidden when there is no limit and names a
		// limit under 10. Larger limits leave it visible but empty.
		if (stock < 10){
			if (limit == 0)
				limitTipView.setText("(库存紧张)");
			else if (limit > 0 && limit < 10)
				limitTipView.setText("(限购"+limit+"，库存紧张)");
			else
				limitTipView.setText("(库存紧张)");
		}else if (limit == 0){
			limitTipView.setVisibility(View.INVISIBLE);
		}else if (limit > 0 && limit < 10){
			limitTipView.setVisibility(View.VISIBLE);
			limitTipView.setText("(限购"+limit+")");
		}
		// Stock of 0 or below returns 0 whatever the limit.
		if (stock <= 0){
			return 0;//没有库存
		}else if (maxAllowBuy >= number){
			if (maxAllowBuy == number){
				return 3;//可购买
			}else{
				return 1;//可购买，未超过限购
			}
		}else{
			return 2;//有库存，但超过限购
		}
	}
	
	/**
	 * Fills the end date and buyer count only when those keys exist. It then lists the tiers,
	 * passing the product's 购买金额 to the adapter through setPrice.
	 */
	public void showGroupBuy(List<Map<String,Object>> groupbuyList){
		TextView tvTime = (TextView)headerView.findViewById(R.id.tv_ctime);
		TextView tvNum = (TextView)headerView.findViewById(R.id.tv_joinNum);
		NoScrollListView groupList = (NoScrollListView)headerView.findViewById(R.id.lv_groupconpon);
		if (tvTime!=null && productInfo.containsKey("购买结束日期")){
			tvTime.setText(productInfo.get("购买结束日期")+"团购结束");
		}
		if (tvNum!=null && productInfo.containsKey("购买人数")){
			tvNum.setText("已有"+productInfo.get("购买人数")+"人参团");
		}
		GroupBuyAdapter adpater = new GroupBuyAdapter(activity, groupbuyList);
		adpater.setPrice(DataUtil.toDouble(productInfo.get("购买金额"), 0.0));
		groupList.setAdapter(adpater);
	}
		
	@Override
	public void onResume() {
		super.onResume();
		refreshData();
	}
	
	/**
	 * The first call loads the comments. Later calls build a signature from the user token and the
	 * product update counter, and refresh only when it differs. requestSign starts empty, so the
	 * second resume always refreshes once.
	 */
	public void refreshData(){
		if(!loaded){
			commentFragment.loadList(true,false);
			loaded = true;
		}else{
			String para = "UID="+UserApp.getInstance().getUserToken()+"&DTID="+
					UserApp.getInstance().getUpdateCounter("WISQ_PRODUECTINFO"+UserApp.getInstance().getUserId());
			if(!requestSign.equals(para)){
				requestSign = para;
				commentFragment.refreshList(true);
			}
		}
	}
	
	/**
	 * The list shows photoItems. A tap builds medium (size 2) and large (size 3) URLs for every
	 * photo, in list order, and opens ImageActivity with both lists.
	 */
	private void initPhotoList(NoScrollListView listView){
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(new ProductPhotoAdapter(getActivity(), photoItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> imageThumbUrls = new ArrayList<String>();
                ArrayList<String> imageUrls = new ArrayList<String>();
                ArrayList<String> imageBigUrls = new ArrayList<String>();
                for (int i = 0; i < photoItems.size(); i++){
                	Object imgId = photoItems.get(i).get("ID");
                	String imgThumbUrl = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId="+imgId+"&sizeType=1&loadingImgRes=pic_ico";//缩略图
                    String imgUrl = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId="+imgId+"&sizeType=2&loadingImgRes=pic_ico";//中图
                    String imgBigUrl = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId="+imgId+"&sizeType=3&loadingImgRes=pic_ico";//大图
                    imageThumbUrls.add(imgThumbUrl);
                    imageUrls.add(imgUrl);
                    imageBigUrls.add(imgBigUrl);
                }
                Intent intentT =new Intent(getActivity(),ImageActivity.class);
                Bundle bundleT = new Bundle();
               
                bundleT.putStringArrayList("images", imageUrls);
                bundleT.putStringArrayList("images2", imageBigUrls);
                bundleT.putString("type", "net");
                // Example: tapping the first photo, position 0, sends pos 1.
                bundleT.putInt("pos", position+1);//从1开始
                intentT.putExtras(bundleT);
                getActivity().startActivity(intentT);

            }  
        });  
	}
	
}
