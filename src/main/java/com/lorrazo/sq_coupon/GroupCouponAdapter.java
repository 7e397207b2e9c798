/*
 * Binds group-purchase and cash-voucher rows and starts payment for unpaid ones. getView colours
 * each row by STATUS. In voucher mode it also shows the face value and price. It wires the QR-code
 * image to a QR activity and sets the pay button from the status. An unpaid row's button stores
 * the bill number in app params, then calls payByWeChat or payByAlipay. Each of these first
 * fetches signed order data from the server for that bill before calling the payment SDK.
 */
package com.lorrazo.sq_coupon;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.fragment.base.BaseItemAdapter;
import com.lorrazo.sq_events.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

public class GroupCouponAdapter extends BaseItemAdapter {

    /**
     * 优惠券类型 0-团购券 1-代金券
     */
    private int couponType = 0;

    /**
     * Call this before rows are bound. Voucher mode (1) fills the use-condition and price views,
     * and the type is also saved for WeChat payment results.
     */
    public void setCouponType(int couponType) {
        this.couponType = couponType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView=super.getView(position, convertView, parent);
        // Final so the click listeners below can read this row's data when they fire later.
        final Map<String,Object> map=getItemMap(position);

        FrameLayout flayout = (FrameLayout)CtActEnvHelper.findSubviewOfCtName(convertView,"flayout");
        // 当前TAG STATUS： 0 未支付 1 已支付  2 已核销 3已超时
        String status = DataUtil.toDisplayStr(map.get("STATUS"));
        TextView tvMoney = (TextView)CtActEnvHelper.findSubviewOfCtName(convertView,"tv_money");
        // Statuses 0, 1 and 2 get the red style. Timed-out (3) and unknown values get the gray
        // one.
        if ("0".equals(status) || "1".equals(status) || "2".equals(status)) {
            flayout.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.wisq_event_coupon_bg_02));
            tvMoney.setTextColor(theAct.getResources().getColor(R.color.lr_red));
        } else  {
            flayout.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.wisq_event_coupon_bg_03));
            tvMoney.setTextColor(theAct.getResources().getColor(R.color.coupon_gray));
        }
        // 不同券类型显示判断
        if(couponType == 1){
            // This view is only made visible in voucher mode, for example "代金券￥20".
            TextView tvName = (TextView)CtActEnvHelper.findSubviewOfCtName(convertView,"tv_useconditions");
            tvName.setVisibility(View.VISIBLE);
            String couponMoney = "代金券￥"+DataUtil.toDisplayStr(map.get("券面值"));
            tvName.setText(couponMoney);
            // A missing or unparsable 购买金额 becomes 0.0, so it shows "免费" like a zero price.
            double price = DataUtil.toDouble(map.get("购买金额"),0.0);
            if(price >0 ){
                tvMoney.setText("￥"+DataUtil.toDisplayStr(map.get("购买金额")));
            }else {
                tvMoney.setText("免费");
            }

        }
        ImageView ivCode=(ImageView)CtActEnvHelper.findSubviewOfCtName(convertView,"iv_qrcode");
        // Layouts without the QR image skip this. The URL opens CouponQRCodeActivity with this
        // row's RECEIVEID and 查询ID and type=2.
        if(ivCode != null){
            ivCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "act://"+CouponQRCodeActivity.class.getName()+"/?" +
                            "receiveId=" + DataUtil.toStr(map.get("RECEIVEID")) +
                            "&type=2"+
                            "&id=" + DataUtil.toStr(map.get("查询ID"));
                    UserApp.gotoUrlCtx(theAct, url);
                }
            });
        }
        Button btnPay = (Button)CtActEnvHelper.findSubviewOfCtName(convertView,"btn_pay");
        // Every status sets the button text and click state, so a recycled row keeps nothing
        // from the row it showed before.
        if (btnPay!=null){
            // Clears any listener left by the recycled row before a status case decides whether to
            // add one.
            btnPay.setOnClickListener(null);
            switch (status){
                case "0":
                    // The payment-method text doubles as the button label and picks the SDK: only
                    // "微信支付" goes to WeChat, any other value goes to Alipay.
                    final String payType = DataUtil.toDisplayStr(map.get("支付方式"));
                    btnPay.setText(payType);
                    btnPay.setClickable(true);
                    btnPay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String billNumber = DataUtil.toDisplayStr(map.get("账单编号"));
                            // The bill number is stored in app params before payment starts.
                            UserApp.getInstance().putParam("BILLNUMBER",billNumber);
                            if ("微信支付".equals(payType)){
                                payByWeChat(billNumber);
                            }else {
                                payByAlipay(billNumber);
                            }
                        }
                    });
                    break;
                case "2":
                    btnPay.setText("已使用");
                    btnPay.setClickable(false);
                    break;
                case "3":
                    btnPay.setText("已过期");
                    btnPay.setClickable(false);
                    break;
                case "1":
                    btnPay.setText("已支付");
                    btnPay.setClickable(false);
                    break;
                default:
                    btnPay.setText("");
                    btnPay.setClickable(false);
                    break;
            }
        }
        return convertView;
    }
    /**
     * 调用微信支付
     * @param billNumber 账单编号
     */
    private void payByWeChat(String billNumber) {
        // The server reply must have resultCode "0". Otherwise nothing is sent to WeChat and no
        // message is shown.
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader cdl) {
                if ("0".equals(cdl.resultCode)){
                    // The coupon type is stored in app params so it is available after WeChat
                    // returns.
                    UserApp.getInstance().putParam("couponType",couponType);

                    // Only these four fields go through CryptUtil.decode. package, noncestr and
                    // timestamp are used exactly as received.
                    String appId = CryptUtil.decode(DataUtil.toStr(cdl.dataMap.get("appid"))) ;
                    String partnerId = CryptUtil.decode(DataUtil.toStr(cdl.dataMap.get("partnerid")));
                    String prepayId = CryptUtil.decode(DataUtil.toStr(cdl.dataMap.get("prepayid")));
                    String sign = CryptUtil.decode(DataUtil.toStr(cdl.dataMap.get("sign")));

                    IWXAPI api = WXAPIFactory.createWXAPI(theAct, null);
                    api.registerApp(appId);

                    PayReq request = new PayReq();
                    request.appId = appId;
                    request.partnerId = partnerId;
                    request.prepayId= prepayId;
                    request.packageValue = DataUtil.toStr(cdl.dataMap.get("package"));
                    request.nonceStr= DataUtil.toStr(cdl.dataMap.get("noncestr"));
                    request.timeStamp= DataUtil.toStr(cdl.dataMap.get("timestamp"));
                    request.sign= sign;
                    api.sendReq(request);
                }
            }

            @Override
            public void onDataError(String error) {
                UserApp.showAlert(theAct, "错误提示",error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(theAct,"用户点击取消");
            }

            @Override
            public void afterFetchData() {

            }
        });
        // The tk value is the current time in milliseconds, so each request URL is different.
        // Together with cacheExpireTm 0 this means no cached order data is reused.
        String URL_CONSTANT = UserApp.getServerUrl()+ "ct/utf8cv.nx?dataType=json&cvId=13241&itemId=1&addparam_zdbh="+billNumber+"&tk=";
        dataLoader.custDataUrl = URL_CONSTANT + System.currentTimeMillis();

        dataLoader.cacheExpireTm = 0;
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = false;
        // init must run before loadData, and both run after the callback and URL are set.
        dataLoader.init(theAct, 1);
        dataLoader.loadData();
    }

    /**
     * 调用支付宝支付
     * @param billNumber 账单编号
     */
    public void payByAlipay(String billNumber) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader cdl) {
                // Alipay is only started when the order request returns resultCode "0".
                if ("0".equals(DataUtil.toStr(cdl.resultCode))){
                    final String orderInfo = DataUtil.toStr(cdl.dataMap.get("orderInfo"));

                    // payV2方式调支付宝
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(theAct);
                            // 调用支付接口，获取支付结果
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            // The result map is posted with what=1 to the activity's handler. This
                            // needs theAct to be a MyGroupCouponActivity, or the cast fails on
                            // this worker thread.
                            Message msg = new Message();
                            MyGroupCouponActivity act = (MyGroupCouponActivity) theAct;
                            msg.what = 1;
                            msg.obj = result;
                            ((MyGroupCouponActivity) theAct).payResultHandler.sendMessage(msg);
                        }
                    };
                    // 异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();


                }
            }

            @Override
            public void onDataError(String s) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        String URL_CONSTANT = UserApp.getServerUrl()+ "ct/utf8cv.nx?dataType=json&cvId=710783&itemId=1&addparam_outtradeno="+billNumber+"&tk=";
        dataLoader.custDataUrl = URL_CONSTANT + System.currentTimeMillis();

        dataLoader.cacheExpireTm = 0;
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = false;
        dataLoader.init(theAct, 1);
        dataLoader.loadData();
    }
}
