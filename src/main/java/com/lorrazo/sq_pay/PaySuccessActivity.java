/*
 * Shows the payment result for the bill number that UserApp stores under "BILLNUMBER". onCreate
 * builds the tagged UI and shows a progress view. It then posts loadPayResult to the app handler
 * instead of calling it directly. loadPayResult asks the server for the result. When the result
 * code is "0" and "res" is 1, it swaps the progress view for the finish icon, shows the points
 * earned, sets up the check button from the stored "orderType", and adds one row per gift coupon
 * item. On an error or a cancel, nothing on screen changes.
 */
package com.lorrazo.sq_pay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_order.MyOrderActivity;
import com.lorrazo.sq_products.R;

import java.util.List;
import java.util.Map;

public class PaySuccessActivity extends Activity {
    private String billNumber;
    private Button checkOrderButton;
    /**
     * Returns false for every URL, so this screen takes no tagged URL command itself. The same
     * handler goes to the page UI and to each gift coupon row.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity owner, View view, String url) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pay_success);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        checkOrderButton = (Button) findViewById(R.id.btn_check);
        CtActEnvHelper.setViewValue(this, "middle_title", "支付订单");
        // Read once at creation, so the request below always uses the bill number that was current
        // then.
        billNumber = UserApp.getInstance().getCityInfo("BILLNUMBER");
        // The progress view stays and the finish icon stays hidden until a successful result
        // reverses them.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_finish).setVisibility(View.GONE);
        UserApp.getInstance().getAppHandler().post(new Runnable() {
            @Override
            public void run() {
                loadPayResult(billNumber);
            }
        });
    }
    /**
     * The bill number is appended to the query as addparam_zdbh without encoding. The listener is
     * attached before init and loadData so that it receives the response.
     */
    public void loadPayResult(String buildNumber) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String errMsg) {
            }

            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader ldr) {
                // Both checks must pass. A result code other than "0", or a "res" other than 1,
                // leaves the progress view showing and adds no rows.
                if ("0".equals(DataUtil.objToStr(ldr.resultCode))) {
                    if (DataUtil.objToInt(ldr.dataMap.get("res")) == 1) {
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        findViewById(R.id.iv_finish).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
                        TextView score = (TextView) findViewById(R.id.tv_score);
                        score.setVisibility(View.VISIBLE);
                        // The "getscore" value is concatenated as it is, so a missing key shows
                        // the text "null".
                        score.setText("恭喜您获得"+ldr.dataMap.get("getscore")+"积分");
                        // Declared final so the click listener can read it. "0" offers the order
                        // list, "1" offers the voucher list, and any other value hides the button.
                        final String orderType = UserApp.getInstance().getCityInfo("orderType");
                        if("0".equals(orderType)){
                            checkOrderButton.setVisibility(View.VISIBLE);
                            checkOrderButton.setText("查看我的订单");
                        }else if("1".equals(orderType)){
                            checkOrderButton.setVisibility(View.VISIBLE);
                            checkOrderButton.setText("查看我的代金券");
                        }else{
                            checkOrderButton.setVisibility(View.GONE);
                        }
                        checkOrderButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if("0".equals(orderType)){
                                    UserApp.gotoUrlCtx(PaySuccessActivity.this, "act://" + MyOrderActivity.class.getName() + "/");
                                }else{
                                    UserApp.gotoUrlCtx(PaySuccessActivity.this, "act://sq_mygroupCouponList/?couponType=1");
                                }
                            }
                        });
                        // Each gift coupon item gets its own inflated row. The row's use button
                        // opens that item's "活动链接" value.
                        if (ldr.dataMap.containsKey("DataBand_ct_礼包券")) {
                            List<Map<String, Object>> items = DataUtil.objToMapList(ldr.dataMap.get("DataBand_ct_礼包券"));
                            if (items != null && items.size() > 0) {
                                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_giftcoupon);
                                for (final Map<String, Object> stringObjectMap : items) {
                                    View item = LayoutInflater.from(PaySuccessActivity.this).inflate(R.layout.act_sq_giftcoupon_item, null);
                                    Button btnUse = (Button) item.findViewById(R.id.btn_use);
                                    btnUse.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.i("onClick", DataUtil.objToStr(stringObjectMap.get("活动链接")));
                                            UserApp.gotoUrlNoView(PaySuccessActivity.this, DataUtil.objToStr(stringObjectMap.get("活动链接")));
                                        }
                                    });
                                    // The row, its item map and the shared URL handler go to
                                    // CtActEnvHelper before the row is added to the list.
                                    CtActEnvHelper.createCtTagUIEx(PaySuccessActivity.this, item, stringObjectMap, urlExecEvent);
                                    linearLayout.addView(item);
                                }
                            }


                        }
                    }
                }
            }

        });
        dataLoader.custDataUrl = UserApp.getServerBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=13102&itemId=1&addparam_zdbh="
                + buildNumber;
        // All flags must be set before init and loadData, which start the request.
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = true;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }



}
