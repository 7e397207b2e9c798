package com.lorrazo.sq_pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.sq_products.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Pays a goods order already created on the server: act://sq_payment_order/?zdbh=..&total=..
 * (from SqConfirmOrderActivity and the order cards). The bill is paid by WeChat or Alipay the same
 * way a group-buy voucher bill is paid.
 */
public class SqPaymentOrderActivity extends Activity {
	/**
	 * Empty or missing makes the pay command do nothing.
	 */
	private String zdbh;
	/**
	 * Checked means WeChat; anything else pays with Alipay.
	 */
	private RadioButton weixinRadio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_payment_order);
		zdbh = getIntent().getStringExtra("zdbh");
		Map<String, Object> orderInfo = new HashMap<String, Object>();
		orderInfo.put("zdbh", zdbh);
		orderInfo.put("total", getIntent().getStringExtra("total"));
		CtActEnvHelper.createCtTagUIEx(this, null, orderInfo, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "支付订单");
		weixinRadio = (RadioButton) findViewById(R.id.rb_weixin);
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity hostAct, View hostView, String url) {
			return handleUrlCommand(hostView, url);
		}
	};

	private boolean handleUrlCommand(View hostView, String url) {
		// Other commands return false so they are left to the default handling.
		if (!url.startsWith("cmd://pay/")) {
			return false;
		}
		if (TextUtils.isEmpty(zdbh)) {
			// The command is consumed, but without a bill number nothing is paid.
			return true;
		}
		// Type "0" makes the pay result screen lead to my orders; the bill number is what it polls.
		UserApp.getInstance().putCityObject("orderType", "0");
		UserApp.getInstance().putCityObject("BILLNUMBER", zdbh);
		if (weixinRadio.isChecked()) {
			IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
			// When either check fails, only a message is shown and no payment parameters are
			// requested.
			if (msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI()) {
				payWeChat();
			} else {
				UserApp.showMessage("没有安装微信，请先安装微信");
			}
		} else {
			payAlipay();
		}
		return true;
	}

	private void payWeChat() {
		loadPayInfo("cvId=13241&itemId=1&addparam_zdbh=" + zdbh, new PayInfoEvent() {
			@Override
			public void onDataLoaded(CtDataLoader sender) {
				// Any result code other than "0" ends here silently; onDataError alerts only on
				// load errors.
				if ("0".equals(sender.resultCode)) {
					// appid, partnerid, prepayid and sign go through CryptUtil.decode, while
					// package, noncestr and timestamp are used as received.
					String appId = CryptUtil.decode(DataUtil.toStr(sender.dataMap.get("appid")));
					IWXAPI msgApi = WXAPIFactory.createWXAPI(SqPaymentOrderActivity.this, appId, false);
					// The decoded appId is registered before the request is sent with the same
					// appId.
					msgApi.registerApp(appId);
					PayReq request = new PayReq();
					request.appId = appId;
					request.partnerId = CryptUtil.decode(DataUtil.toStr(sender.dataMap.get("partnerid")));
					request.prepayId = CryptUtil.decode(DataUtil.toStr(sender.dataMap.get("prepayid")));
					request.packageValue = DataUtil.toStr(sender.dataMap.get("package"));
					request.nonceStr = DataUtil.toStr(sender.dataMap.get("noncestr"));
					request.timeStamp = DataUtil.toStr(sender.dataMap.get("timestamp"));
					request.sign = CryptUtil.decode(DataUtil.toStr(sender.dataMap.get("sign")));
					msgApi.sendReq(request);
					// The page closes as soon as the request is handed to WeChat, without waiting
					// for the outcome here.
					finish();
				}
			}
		});
	}

	private void payAlipay() {
		loadPayInfo("cvId=710783&itemId=1&addparam_outtradeno=" + zdbh, new PayInfoEvent() {
			@Override
			public void onDataLoaded(CtDataLoader sender) {
				if ("0".equals(sender.resultCode)) {
					final String orderInfo = DataUtil.toStr(sender.dataMap.get("orderInfo"));
					// payV2 blocks while Alipay runs, so it runs on its own thread and answers
					// through resultHandler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, String> result = new PayTask(SqPaymentOrderActivity.this).payV2(orderInfo, true);
							Message msg = new Message();
							// 1 is the only value resultHandler acts on.
							msg.what = 1;
							msg.obj = result;
							resultHandler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
	}

	/** Asks the server for the payment parameters of the bill (params name the cvId). */
	private void loadPayInfo(String params, CtDataLoader.OnCtDataEvent evt) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(evt);
		// The tk timestamp makes every request URL different.
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&" + params
				+ "&tk=" + System.currentTimeMillis();
		dataLoader.cacheExpireTm = 0;
		dataLoader.needVerifyCode = true;
		dataLoader.showProgress = false;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * Shares the error alert and empty callbacks, so each payment way only supplies onDataLoaded.
	 */
	private abstract class PayInfoEvent implements CtDataLoader.OnCtDataEvent {
		@Override
		public void onDataError(String error) {
			UserApp.showAlert(SqPaymentOrderActivity.this, "错误提示", error);
		}

		@Override
		public void onDataCanceled() {
		}

		@Override
		public void afterFetchData() {
		}
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and can
	 * start pages, even though the message comes from the payV2 worker thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages with any other what are ignored and leave the page open.
			if (msg.what != 1) {
				return;
			}
			@SuppressWarnings("unchecked")
			PayResult payResult = new PayResult((Map<String, String>) msg.obj);
			// resultStatus "9000" means paid; otherwise the order waits unpaid in my orders.
			if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
				UserApp.gotoUrlCtx(SqPaymentOrderActivity.this, "act://pay_success/");
			} else {
				UserApp.gotoUrlCtx(SqPaymentOrderActivity.this, "act://sq_myorder/");
			}
			// The page closes in both outcomes, after the next page is opened.
			finish();
		}
	};
}
