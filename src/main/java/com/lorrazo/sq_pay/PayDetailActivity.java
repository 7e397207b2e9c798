package com.lorrazo.sq_pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_products.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayDetailActivity extends Activity{
	private ImageView imageView;
	private TextView orderMoneyText;
	private TextView activityNameText;
	private EditText etNum;
	private RadioButton weixinRadio;
	private RadioButton alipayRadio;
	private Button payButton;
	private LinearLayout couponLayout;
	private TextView couponText;

	private int buyCount = 1;
	/**
	 * -1 means no purchase limit; it is set only when the order map carries the
	 * maximum-purchase-quantity key, and both the text watcher and the add command check it.
	 */
	private int maxCount = -1;
	private double unitPrice;
	private String picId;
	/**
	 * Read from a string intent extra and defaulting to 0; stored for the WeChat flow and appended
	 * to the coupon-list URL after a failed Alipay payment.
	 */
	private int couponType = 0;
	/**
	 * RECEIVEID of the applied coupon; "0" is both the start value and the value of the appended
	 * no-coupon entry, and it is sent as addparam_receiveid in both payment requests.
	 */
	private String receiveId = "0";
	/**
	 * Backs the coupon dialog, whose position indexes straight into it; loadCouponList rebuilds it
	 * as the server entries followed by one no-coupon entry.
	 */
	private List<Map<String, Object>> couponList = new ArrayList<Map<String, Object>>();

	private Map<String, Object> orderInfo;
	private String activityName;//活动名称
	private String activityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_pay_paydetail);
		CtActEnvHelper.setViewValue(this, "middle_title", "支付订单");
		// The order map supplies the unit price, the ID sent as addparam_tgqId and the optional
		// purchase limit.
		orderInfo = DataUtil.parseMap(getIntent().getStringExtra("orderInfo"));
		activityName = getIntent().getStringExtra("activityName");
		activityId = getIntent().getStringExtra("activityId");
		picId = getIntent().getStringExtra("picId");
		if(orderInfo.containsKey("最大限购数量"))
			maxCount = DataUtil.toInt(orderInfo.get("最大限购数量"), -1);
		if(getIntent().hasExtra("couponType")){
			couponType = DataUtil.toInt(getIntent().getStringExtra("couponType"), 0);
		}
		// urlExecListener passes URLs executed through this helper on to handleUrlCommand.
		CtActEnvHelper.createCtTagUIEx(this, null, orderInfo, urlExecListener);
		// Must exist before initViews, because refreshPrice formats with it; "#.##" drops trailing
		// zeros, so 100.0 shows as 100 and 99.5 as 99.5.
		decimalFormat = new DecimalFormat("#.##");
		// initViews runs before bindListeners, so the first refreshPrice writes the quantity
		// without the text watcher firing.
		initViews();
		loadPicture();
		bindListeners();
	}


	private void loadPicture() {
		// The current time as cacheKey gives each load a distinct URL.
		String pictureUrl = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&" +
				"picId="+picId+"&sizeType=3"+
				"&cacheKey="+System.currentTimeMillis();
		CtWebImageLoader.loadImageUrlToView(this,imageView,pictureUrl);
	}

	private void initViews(){
		imageView = (ImageView)findViewById(R.id.iv_img);
		orderMoneyText = (TextView)findViewById(R.id.tv_orderMoney);
		TextView oldMoneyText = (TextView)findViewById(R.id.tv_oldmoney);
		// Strikes through the original-price text; no code here sets that text.
		oldMoneyText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		activityNameText = (TextView)findViewById(R.id.tv_actvityName);
		etNum = (EditText)findViewById(R.id.et_num);
		activityNameText.setText(activityName);

		// Every total below is this unit price times buyCount.
		unitPrice = DataUtil.parseDouble(orderInfo.get("购买金额"));
		weixinRadio = (RadioButton)findViewById(R.id.rb_weixin);
		alipayRadio = (RadioButton)findViewById(R.id.rb_alipay);
		payButton = (Button)findViewById(R.id.btn_pay);
		couponLayout = (LinearLayout)findViewById(R.id.ll_hasCoupon);
		couponText = (TextView)findViewById(R.id.tv_selectCoupon);
		// Stays hidden until a coupon load returns at least one entry.
		couponLayout.setVisibility(View.GONE);
		refreshPrice();

	}

	DecimalFormat decimalFormat ;
	private void bindListeners(){
		// The two buttons are kept exclusive by hand; the pay command treats anything but a
		// checked WeChat button as Alipay.
		weixinRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weixinRadio.setChecked(true);
				alipayRadio.setChecked(false);
			}
		});
		alipayRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weixinRadio.setChecked(false);
				alipayRadio.setChecked(true);
			}
		});
		etNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.i("onTextChanged: ",s.toString());
				String num = s.toString().trim();
				// Setting the text inside this callback re-enters it: an empty field calls back
				// with "1", and a clamp calls back with maxCount, where oldCount already equals
				// buyCount so that inner pass loads nothing.
				if(num != null && !num.equals("")){
					int oldCount = buyCount;
					// Example with maxCount 5 and buyCount 3: typing 10 clamps to 5, the inner
					// pass sees no change, then this pass reloads coupons for 5 units because 5
					// differs from 3.
					buyCount = Integer.valueOf(num);
					if(maxCount != -1 && buyCount>maxCount){
						UserApp.showMessage("最大限购数量为"+maxCount);
						buyCount = maxCount;
						etNum.setText(""+buyCount);
					}
					// Shows the undiscounted total; the coupon reload that follows may replace the
					// button text with a discounted one.
					orderMoneyText.setText("￥"+unitPrice*buyCount);
					payButton.setText("确认支付 ￥"+unitPrice*buyCount);
					// After a command, buyCount is already updated before refreshPrice writes the
					// text, so this check skips the load and refreshPrice does it instead.
					if(buyCount != oldCount)
						loadCouponList(unitPrice * buyCount);
				}else{
					etNum.setText("1");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		couponLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing opens until a coupon load has filled the list.
				if(couponList.size()>0){
					BottomMenuDialog dialog = new BottomMenuDialog(PayDetailActivity.this,couponList,"描述");
					dialog.setListener(new BottomMenuDialog.OnItemSelectListener() {
						@Override
						public void onItemSelected(int position) {
							// The next pay request uses this RECEIVEID; choosing the trailing
							// no-coupon entry sets it back to "0".
							receiveId = DataUtil.toStr(couponList.get(position).get("RECEIVEID"));
							couponText.setText(DataUtil.toStr(couponList.get(position).get("描述")));
							double money =  DataUtil.toDouble(couponList.get(position).get("金额"),0);
							// Type "2" treats the amount as tenths of the price: amount 8 on 2
							// units at 50 gives 0.8 × 100 = 80; other types subtract, so amount 15
							// gives 85 and the no-coupon entry gives the full 100.
							if("2".equals(DataUtil.toStr(couponList.get(position).get("优惠券类型")))){
								if(unitPrice*buyCount * (money/10)>0)
									payButton.setText("确认支付 ￥" + decimalFormat.format((money / 10) * (unitPrice * buyCount)));
								else
									payButton.setText("确认支付 ￥" + decimalFormat.format(0));
							}else{
								// A coupon larger than the total shows 0, for example 120 off 100.
								if(unitPrice*buyCount - money>0)
									payButton.setText("确认支付 ￥" + decimalFormat.format(unitPrice * buyCount - money));
								else
									payButton.setText("确认支付 ￥" + decimalFormat.format(0));
							}
						}
					});
					UserApp.showDialog(dialog);
				}
			}
		});
	}

	/**
	 * Writing the count into etNum triggers the watcher once listeners are bound; the reload here
	 * is what applies a coupon for the new count.
	 */
	public void refreshPrice(){
		etNum.setText(""+buyCount);
		orderMoneyText.setText("￥"+decimalFormat.format(unitPrice*buyCount));
		payButton.setText("确认支付 ￥"+decimalFormat.format(unitPrice*buyCount));
		loadCouponList(unitPrice * buyCount);

	}

	/**
	 * sum is the undiscounted total, sent as addparam_useNum along with activityId.
	 */
	private void loadCouponList(double sum){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {

			}

			@Override
			public void onDataError(String error) {

			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CtDataLoader sender) {
				// Only result "0" with a colNameList key changes anything; otherwise the earlier
				// list, receiveId and button text stay as they were.
				if(sender.resultCode.equals("0")&&sender.dataMap.containsKey("colNameList")){
					List<Map<String,Object>> colNameList = DataUtil.extractList(sender.dataMap,
							null,"itemList","colNameList");
					if(colNameList!=null&&colNameList.size()>0){
						couponLayout.setVisibility(View.VISIBLE);
						// The first returned coupon is applied at once, with the same price rules
						// as the dialog.
						Map<String,Object> couponMap = colNameList.get(0);
						couponText.setText(DataUtil.toStr(couponMap.get("描述")));
						receiveId = DataUtil.toStr(couponMap.get("RECEIVEID"));
						double money = DataUtil.toDouble(colNameList.get(0).get("金额"),0);
						if("2".equals(DataUtil.toStr(couponMap.get("优惠券类型")))){
							//优惠券折扣类型
							if(unitPrice*buyCount*(money/10)>0){
								payButton.setText("确认支付 ￥"+decimalFormat.format((money/10)*(unitPrice*buyCount)));

							}else{
								payButton.setText("确认支付 ￥" + decimalFormat.format(0));
							}
						}else{
							if(unitPrice*buyCount - money>0){
								payButton.setText("确认支付 ￥"+decimalFormat.format(unitPrice*buyCount - money));
							}else{
								payButton.setText("确认支付 ￥" + decimalFormat.format(0));
							}
						}
						couponList.clear();
						couponList.addAll(colNameList);
						// The no-coupon entry goes last; its empty type and zero amount make the
						// dialog show the full total.
						Map<String ,Object> nullMap = new HashMap<String,Object>();
						nullMap.put("描述","不使用优惠券");
						nullMap.put("金额","0");
						nullMap.put("优惠券类型","");
						nullMap.put("RECEIVEID","0");
						couponList.add(nullMap);
					}else{
						// With no coupons returned, the section hides and the selection resets.
						couponLayout.setVisibility(View.GONE);
						receiveId = "0";
					}
				}
			}
		});
		dataLoader.showProgress = true;
		dataLoader.cacheExpireTm = 0;
		dataLoader.custDataUrl = UserApp.getServerBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=17382&addparam_useNum="+sum
				+"&addparam_useAnge="+0+"&addparam_useActivity="+activityId;
		dataLoader.init(this,1);
		dataLoader.loadData();
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent(){
		@Override
		public boolean doExecUrl(Activity hostAct, View hostView, String url) {
			return handleUrlCommand(hostView, url);
		}
	};


	/**
	 * Returns true for the decrement, add and pay commands, even when they change nothing, and
	 * false for any other URL.
	 */
	private boolean handleUrlCommand(View hostView,String url){
		boolean result = true;
		if(url.startsWith("cmd://num_degree/")){
			// This command never takes the quantity below 1.
			if(buyCount>1){
				buyCount--;
				refreshPrice();
			}
		}else if(url.startsWith("cmd://num_add/")){
			// Add stops at maxCount with a message; with no limit it always increments.
			if(maxCount!=-1){
				if(buyCount>=maxCount){
					UserApp.showMessage("最大限购数量为"+maxCount);
				}else{
					buyCount++;
					refreshPrice();
				}
			}else{
				buyCount++;
				refreshPrice();
			}
		}else if(url.startsWith("cmd://pay/")){
			// Records orderType "1" in the app's city objects before either payment starts.
			UserApp.getInstance().putCityObject("orderType","1");
			if(weixinRadio.isChecked()){
				// The order's ID travels as couponId and the quantity as sum.
				payWeChat(DataUtil.toStr(orderInfo.get("ID")),String.valueOf(buyCount));
			}else{
				payAlipay(DataUtil.toStr(orderInfo.get("ID")),String.valueOf(buyCount));
			}
		}else
			result = false;
		return result;
	}




	/**
	 * Creates the order with quantity, user details and receiveId; on result "0" it stores the
	 * bill number under BILLNUMBER and, if WeChat is installed and supports the API, fetches
	 * signed payment fields for that bill.
	 */
	public void payWeChat(String couponId,String sum) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader sender) {
				if("0".equals(DataUtil.toStr(sender.resultCode))){
					UserApp.getInstance().incrementUpdateCounter("WISQ_EVENTINFO" + UserApp.getInstance().getUserId());
					String zdbh = DataUtil.toStr(sender.dataMap.get("zdbh"));
					UserApp.getInstance().putCityObject("BILLNUMBER",zdbh);
					IWXAPI msgApi = WXAPIFactory.createWXAPI(PayDetailActivity.this,null);
					if(msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI()){
						sendWeChatPayReq(zdbh);
					}else{
						UserApp.showMessage("没有安装微信，请先安装微信");
					}

				}
			}

			@Override
			public void onDataError(String error) {
				UserApp.showAlert(PayDetailActivity.this, "错误提示", error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(PayDetailActivity.this, "用户点击取消");
			}

			@Override
			public void afterFetchData() {

			}
		});
		String url = UserApp.getServerBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=13081&itemId=1" +
				"&addparam_tgqId="+couponId+"&addparam_sum="+sum+"&addparam_phone="+UserApp.getInstance().getPhoneNum()+
				"&addparam_userId="+UserApp.getInstance().getUserId()+"&addparam_receiveid="+receiveId;
		// The tk timestamp makes each request URL distinct.
		dataLoader.custDataUrl = url + "&tk=" + System.currentTimeMillis();
		dataLoader.cacheExpireTm = 0;
		dataLoader.needVerifyCode = true;
		dataLoader.showProgress = false;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * appid, partnerid, prepayid and sign arrive encoded and pass through CryptUtil.decode, while
	 * package, noncestr and timestamp are used as received.
	 */
	private void sendWeChatPayReq(String zdbh){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader sender) {
				if("0".equals(sender.resultCode)){
					UserApp.getInstance().putCityObject("couponType",couponType);
					final String WX_APPID = CryptUtil.decode(DataUtil.toStr(sender.dataMap.get("appid")));
					String partnerId = CryptUtil.decode(DataUtil.toStr(sender.dataMap.get("partnerid")));
					String prepayId = CryptUtil.decode(DataUtil.toStr(sender.dataMap.get("prepayid")));
					String sign = CryptUtil.decode(DataUtil.toStr(sender.dataMap.get("sign")));
					// The app is registered under the decoded app id before the PayReq is sent.
					IWXAPI msgApi = WXAPIFactory.createWXAPI(PayDetailActivity.this, WX_APPID, false);
					msgApi.registerApp(WX_APPID);
					PayReq request = new PayReq();
					request.appId = WX_APPID;
					request.partnerId = partnerId;
					request.prepayId = prepayId;
					request.packageValue = DataUtil.toStr(sender.dataMap.get("package"));
					request.nonceStr= DataUtil.toStr(sender.dataMap.get("noncestr"));
					request.timeStamp= DataUtil.toStr(sender.dataMap.get("timestamp"));
					request.sign= sign;
					msgApi.sendReq(request);
					// The screen closes right after the request goes to WeChat; no result is
					// handled here.
					finish();

				}
			}

			@Override
			public void onDataError(String error) {
				UserApp.showAlert(PayDetailActivity.this, "错误提示", error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(PayDetailActivity.this, "用户点击取消");
			}

			@Override
			public void afterFetchData() {

			}
		});
		String url = UserApp.getServerBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=13241&itemId=1" +
				"&addparam_zdbh="+zdbh;
		dataLoader.custDataUrl = url + "&tk=" + System.currentTimeMillis();
		dataLoader.cacheExpireTm = 0;
		dataLoader.needVerifyCode = true;
		dataLoader.showProgress = false;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * Same order request as payWeChat but with a different cvId; the response's orderInfo string
	 * goes to PayTask as is.
	 */
	public void payAlipay(String couponId,String sum){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader sender) {
				if("0".equals(DataUtil.toStr(sender.resultCode))){
					UserApp.getInstance().incrementUpdateCounter("WISQ_EVENTINFO" + UserApp.getInstance().getUserId());
					// This local shadows the orderInfo field and holds the order string returned
					// by the server.
					final String orderInfo = DataUtil.toStr(sender.dataMap.get("orderInfo"));
					Log.i("PayDetailActivity", "onDataLoaded: "+orderInfo);
					String zdbh = DataUtil.toStr(sender.dataMap.get("zdbh"));
					UserApp.getInstance().putCityObject("BILLNUMBER",zdbh);
					// payV2 waits for the Alipay flow to finish, so it runs on a new thread and
					// posts its result map to resultHandler as message 1.
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							// 构造PayTask 对象
							PayTask alipay = new PayTask(PayDetailActivity.this);
							// 调用支付接口，获取支付结果
							Map<String, String> result = alipay.payV2(orderInfo, true);

							Message msg = new Message();
							msg.what = 1;
							msg.obj = result;
							resultHandler.sendMessage(msg);
						}
					};
					// 在子线程中调起支付
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}
			}

			@Override
			public void onDataError(String error) {
				UserApp.showAlert(PayDetailActivity.this, "错误提示", error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(PayDetailActivity.this, "用户点击取消");
			}

			@Override
			public void afterFetchData() {

			}
		});
		String url = UserApp.getServerBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=710783&itemId=1" +
				"&addparam_tgqId="+couponId+"&addparam_sum="+sum+"&addparam_phone="+UserApp.getInstance().getPhoneNum()+
				"&addparam_userId="+UserApp.getInstance().getUserId()+"&addparam_receiveid="+receiveId;
		dataLoader.custDataUrl = url + "&tk=" + System.currentTimeMillis();
		dataLoader.cacheExpireTm = 0;
		dataLoader.needVerifyCode = true;
		dataLoader.showProgress = false;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					@SuppressWarnings("unchecked")
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					String result = payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					Log.i("PayDetailActivity", "handleMessage:1 "+msg.toString());
					Log.i("PayDetailActivity", "handleMessage: "+result);
					Log.i("PayDetailActivity", "handleMessage: "+resultStatus);
					// resultStatus 为“9000”表示支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						UserApp.gotoUrlCtx(PayDetailActivity.this,"act://pay_success/");
						PayDetailActivity.this.finish();
					} else {
						UserApp.gotoUrlCtx(PayDetailActivity.this,"act://sq_mygroupCouponList/?couponType="+couponType);
						PayDetailActivity.this.finish();
					}
					break;
				}
				default:
					break;
			}
		};
	};

}
