/*
 * Builds the order confirmation screen from cart items passed in the intent as JSON, plus an
 * optional fare and order type. onCreate reads the extras, binds the views, then calls
 * updateOrderView. That method orders the items with door delivery first and pickup second. It
 * loads an address only when some item is delivered, sums the subtotal, and requests coupons,
 * applying the first one returned. payAmount, subtotal, fare, receiveId and addressId are shared
 * by the coupon callback, the coupon picker and submitOrder. submitOrder posts the items and the
 * chosen coupon, then opens the payment screen with the final total. A picked address comes back
 * through onActivityResult with request code 1.
 */
package com.lorrazo.sq_pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_order.OrderProductCtAdapter;
import com.lorrazo.sq_products.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqConfirmOrderActivity extends Activity{
    private NoScrollListView productListView;
    private OrderProductCtAdapter productAdapter;
    /**
     * Replaced in readIntentExtras, then reordered in place by updateOrderView. The adapter, the
     * subtotal and submitOrder all read this same list.
     */
    private List<Map<String, Object>> cartItems = new ArrayList<>();
    private TextView noAddressView;
    private RelativeLayout addressLayout;
    private LinearLayout couponLayout;
    private TextView couponText;
    private TextView totalView;
    /**
     * "0" stands for no coupon, the same value the "不使用优惠券" entry carries.
     */
    private String receiveId = "0";
    /**
     * Holds the server's coupons plus one trailing no-coupon entry. It stays empty until coupons
     * load, so the picker does nothing before that.
     */
    private List<Map<String, Object>> couponList = new ArrayList<>();
    /**
     * Comes from the intent and is 0 when absent. It is added to every total shown and submitted.
     */
    private double fare;
    /**
     * Quantity times price summed over the cart. It is the base for both kinds of coupon.
     */
    private double subtotal;
    private int orderType;
    private DecimalFormat priceFormat;
    /**
     * Null until an address loads or is picked. While it is empty and addressRequired is true,
     * submission is refused.
     */
    private String addressId;
    /**
     * Stays true unless updateOrderView finds no door-delivery item.
     */
    private boolean addressRequired = true;
    /**
     * The subtotal after the chosen coupon. It can go negative: the displayed total then shows
     * only the fare, and submitOrder clamps it at 0.
     */
    private double payAmount;
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity owner, View view, String url) {
            return handleUrlCommand(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_confirm_order);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "确认订单");
        // Prints up to two decimals and drops trailing zeros, so 12.50 shows as "12.5" and 12.0 as
        // "12".
        priceFormat = new DecimalFormat("#.##");
        // Must run before updateOrderView, which needs cartItems, fare and orderType. initViews
        // must also come first because updateOrderView writes to those views.
        readIntentExtras();
        initViews();

        updateOrderView();
    }

    /**
     * Requests the user's addresses and shows only the first row returned.
     */
    private void loadAddress() {
        CtUrlDataLoader ctLoader = new CtUrlDataLoader();
        ctLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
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
                // Acts only on result code "0" with a "colNameList" present. The row maps are
                // built from "itemList" and "colNameList".
                if (ldr.resultCode.equals("0") && ldr.dataMap.containsKey("colNameList")) {
                    List<Map<String, Object>> result = DataUtil.extractItemList(ldr.dataMap, null, "itemList", "colNameList");
                    if (result != null && result.size() > 0) {
                        Map<String, Object> addressInfo = result.get(0);
                        showAddress(addressInfo);
                    }
                }
            }
        });
        ctLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?dataType=json&cvtId=17379";
        ctLoader.showProgress = true;
        ctLoader.init(this, 1);
        ctLoader.loadData();
    }

    /**
     * Keeps the "ID" for submission and swaps the no-address text for the address block.
     */
    private void showAddress(Map<String, Object> addressInfo) {
        addressId = DataUtil.objToStr(addressInfo.get("ID"));
        addressLayout.setVisibility(View.VISIBLE);
        noAddressView.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_username)).setText("收货人：" + DataUtil.objToStr(addressInfo.get("收货人")));
        ((TextView) findViewById(R.id.tv_phone)).setText(DataUtil.objToStr(addressInfo.get("电话")));
        ((TextView) findViewById(R.id.tv_address)).setText(DataUtil.objToStr(addressInfo.get("地区")) + " " + DataUtil.objToStr(addressInfo.get("地址")));
    }

    /**
     * An item flagged "送货上门" is checked first, so an item with both flags counts as delivery. An
     * item with neither flag falls into neither list.
     */
    private void updateOrderView() {
        List<Map<String, Object>> sndList = new ArrayList<>();
        List<Map<String, Object>> zqList = new ArrayList<>();
        for (Map<String, Object> item : cartItems) {
            if ("1".equals(DataUtil.objToStr(item.get("送货上门")))) {
                sndList.add(item);
            } else if ("1".equals(DataUtil.objToStr(item.get("社区自提"))))
                zqList.add(item);
        }
        // The fare row starts hidden and is shown only for a positive fare.
        findViewById(R.id.ll_hasFare).setVisibility(View.GONE);
        if (fare > 0 || fare > 0) {
            findViewById(R.id.ll_hasFare).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_fare)).setText("￥" + fare);
        }

        // An address is only needed when some item is delivered to the door
        if (sndList.size() == 0) {
            addressRequired = false;
            addressLayout.setVisibility(View.GONE);
            noAddressView.setVisibility(View.GONE);
        } else {
            loadAddress();
        }
        // Rebuilds the cart as delivery items followed by pickup items. Items with neither flag
        // are dropped here, so they are neither shown nor submitted.
        cartItems.clear();
        cartItems.addAll(sndList);
        cartItems.addAll(zqList);
        productAdapter = new OrderProductCtAdapter(this, cartItems, urlExecEvent);
        productListView.setAdapter(productAdapter);


        StringBuffer activity = new StringBuffer();
        for (Map<String, Object> item : cartItems) {
            // For example, 2 of an item at 9.5 adds 19. The spec numbers are joined with commas,
            // such as "A1,B2,", and the trailing comma is then removed.
            subtotal += DataUtil.objToInt(item.get("商品数量")) * DataUtil.objToDouble(item.get("价格"));
            activity.append(DataUtil.objToStr(item.get("规格编号"))).append(",");
        }
        if (activity.length() > 0) {
            activity.deleteCharAt(activity.length() - 1);
        }
        // Until coupons arrive, the total shows the subtotal plus the fare.
        payAmount = subtotal;
        totalView.setText("￥" + priceFormat.format(payAmount + fare));

        loadCouponInfo(subtotal, activity.toString());
    }

    /**
     * Sends the subtotal, the spec list and the order type as query parameters, without encoding.
     * The first coupon in the response becomes the default choice.
     */
    private void loadCouponInfo(double subtotal, String activity) {
        CtUrlDataLoader ctLoader = new CtUrlDataLoader();
        ctLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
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
                if (ldr.resultCode.equals("0") && ldr.dataMap.containsKey("colNameList")) {
                    List<Map<String, Object>> result = DataUtil.extractItemList(ldr.dataMap, null, "itemList", "colNameList");
                    if (result != null && result.size() > 0) {
                        couponLayout.setVisibility(View.VISIBLE);
                        Map<String, Object> couponInfo = result.get(0);
                        couponText.setText(DataUtil.objToStr(couponInfo.get("描述")));
                        receiveId = DataUtil.objToStr(couponInfo.get("RECEIVEID"));
                        double couponMoney = DataUtil.objToDoubleOrDefault(result.get(0).get("金额"), 0.0);
                        // Coupon type "2" is a discount rate in tenths, other types subtract a fixed amount
                        if ("2".equals(DataUtil.objToStr(couponInfo.get("优惠券类型")))) {
                            // A type "2" value of 8 with a subtotal of 100 gives 8 / 10 × 100 = 80
                            // before the fare is added.
                            payAmount = couponMoney / 10 * SqConfirmOrderActivity.this.subtotal;
                            // A zero or negative amount shows only the fare.
                            if (payAmount > 0) {
                                totalView.setText("￥" + priceFormat.format(payAmount + fare));
                            } else {
                                totalView.setText("￥" + priceFormat.format(fare + 0));
                            }
                        } else {
                            // A fixed coupon of 20 on 100 gives 80. A coupon of 120 gives −20, so
                            // only the fare is shown.
                            payAmount = SqConfirmOrderActivity.this.subtotal - couponMoney;
                            if (payAmount > 0) {
                                totalView.setText("￥" + priceFormat.format(payAmount + fare));
                            } else {
                                totalView.setText("￥" + priceFormat.format(fare + 0));
                            }
                        }
                        couponList.clear();
                        couponList.addAll(result);

                        // Lets the user go back to no coupon. Its amount "0" and its empty type
                        // take the fixed branch, so payAmount returns to the subtotal.
                        Map<String, Object> noUseResult = new HashMap<>();
                        noUseResult.put("描述", "不使用优惠券");
                        noUseResult.put("金额", "0");
                        noUseResult.put("优惠券类型", "");
                        noUseResult.put("RECEIVEID", "0");
                        couponList.add(noUseResult);
                    } else {
                        // With no coupons returned the coupon row is hidden, and couponList stays
                        // as it was.
                        couponLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        ctLoader.showProgress = true;
        ctLoader.cacheExpireTm = 0L;
        ctLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=17382&addparam_useNum=" + subtotal + "&addparam_useAnge=0&addparam_useActivity=" + activity + "&addparam_type=" + orderType;
        ctLoader.init(this, 1);
        ctLoader.loadData();
    }

    /**
     * Shows the no-address text until showAddress replaces it.
     */
    private void initViews() {
        productListView = (NoScrollListView) findViewById(R.id.lv_product);
        addressLayout = (RelativeLayout) findViewById(R.id.ll_address);
        noAddressView = (TextView) findViewById(R.id.tv_noaddress);
        couponLayout = (LinearLayout) findViewById(R.id.ll_hasCoupon);
        couponText  = (TextView) findViewById(R.id.tv_selectCoupon);
        totalView = (TextView) findViewById(R.id.tv_total);
        noAddressView.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);

    }

    /**
     * The "map" extra is JSON whose own "map" key holds the item list, cast without a check.
     * Without it, cartItems stays empty. A missing fare or type leaves the field at 0.
     */
    private void readIntentExtras() {
        Map<String, Object> intentExtras = DataUtil.jsonToMap(getIntent().getStringExtra("map"));
        if (intentExtras != null && intentExtras.size() > 0) {
            cartItems = (List<Map<String, Object>>) intentExtras.get("map");
        }
        if (getIntent().hasExtra("fare")) {
            fare = getIntent().getDoubleExtra("fare", 0);
        }
        if (getIntent().hasExtra("type")) {
            orderType = getIntent().getIntExtra("type", 0);
        }
    }

    /**
     * Returns true for the three known commands and false for any other URL. The address link
     * carries actRequestCode=1, the code that onActivityResult checks.
     */
    private boolean handleUrlCommand(View view, String url) {
        boolean ret = true;
        if (url.startsWith("cmd://choose_address/")) {
            UserApp.gotoUrlNoView(this, "act://myAddress/?whiceType=1&actRequestCode=1");
        } else if (url.startsWith("cmd://submit_order/")) {
            // Refused only when some item is delivered and no address has been set.
            if (addressRequired && TextUtils.isEmpty(addressId)) {
                UserApp.showMessage("请选择收货地址");
            } else {
                submitOrder();
            }
        } else if (url.startsWith("cmd://select_coupon")) {
            // The dialog opens only after coupons have loaded, because until then the list is
            // empty.
            if (couponList.size() > 0) {
                BottomMenuDialog dialog = new BottomMenuDialog(this, couponList,"描述");
                dialog.setListener(new BottomMenuDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Uses the same pricing as the first coupon applied in loadCouponInfo. The
                        // chosen receiveId is what submitOrder sends.
                        receiveId = DataUtil.objToStr(couponList.get(position).get("RECEIVEID"));
                        couponText.setText(DataUtil.objToStr(couponList.get(position).get("描述")));
                        double couponMoney = DataUtil.objToDoubleOrDefault(couponList.get(position).get("金额"), 0.0);
                        if ("2".equals(DataUtil.objToStr(couponList.get(position).get("优惠券类型")))) {
                            payAmount = couponMoney / 10 * SqConfirmOrderActivity.this.subtotal;
                            if (payAmount > 0) {
                                totalView.setText("￥" + priceFormat.format(payAmount + fare));
                            } else {
                                totalView.setText("￥" + priceFormat.format(fare + 0));
                            }
                        } else {
                            payAmount = SqConfirmOrderActivity.this.subtotal - couponMoney;
                            if (payAmount > 0) {
                                totalView.setText("￥" + priceFormat.format(payAmount + fare));
                            } else {
                                totalView.setText("￥" + priceFormat.format(fare + 0));
                            }
                        }
                    }
                });
                UserApp.showDialog(dialog);

            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Posts the address id, psType "1", the coupon receiveId, the user id and the item JSON. On
     * result code "0", it opens the payment screen with zdbh and max(payAmount, 0) + fare. With
     * payAmount −20 and fare 5, that total is "5". It then bumps the user's cart counter and
     * closes the screen. Errors show an alert.
     */
    private void submitOrder() {
        CtUrlDataLoader ctLoader = new CtUrlDataLoader();
        ctLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {

            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqConfirmOrderActivity.this, "错误：", errMsg);
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader ldr) {
                if (ldr.resultCode.equals("0")) {
                    String zdbh = DataUtil.objToStr(ldr.dataMap.get("zdbh"));
                    UserApp.gotoUrlNoView(SqConfirmOrderActivity.this, "act://sq_payment_order/?zdbh=" + zdbh + "&total=" + priceFormat.format(Math.max(payAmount, 0) + fare));
                    UserApp.getInstance().incrementUpdateCounter("SHOPCART_" + UserApp.getInstance().getUserId());
                    finish();
                }
            }
        });
        ctLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710851&itemId=1";
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("addparam_addressId", addressId);
        postParams.put("addparam_psType", "1");
        postParams.put("addparam_receiveid", receiveId);
        postParams.put("addparam_userId", UserApp.getInstance().getUserId());
        List<Map<String, Object>> postJson = new ArrayList<>();
        for (Map<String, Object> item : cartItems) {
            Map<String, Object> cvData = new HashMap<>();
            cvData.put("productId", DataUtil.objToStr(item.get("规格编号")));
            cvData.put("buyNum", DataUtil.objToStr(item.get("商品数量")));
            postJson.add(cvData);
        }
        Map<String, Object> cvData = new HashMap<>();
        cvData.put("list", postJson);

        // Produces JSON shaped like {"list":[{"productId":…,"buyNum":…}]}, with one entry per
        // remaining cart item.
        postParams.put("addparam_JSONSTR", DataUtil.mapToJson(cvData));
        // A current-time value, so each post differs.
        postParams.put("tk", System.currentTimeMillis());
        ctLoader.postParams = postParams;
        ctLoader.needVerifyCode = true;

        ctLoader.init(this, 1);
        ctLoader.loadData();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for request 1 with data updates the address, by decoding the
        // "addressInfo" JSON.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        Map<String, Object> address = DataUtil.jsonToMap(data.getStringExtra("addressInfo"));
                        showAddress(address);
                    }
                    break;
            }
        }
    }
}
