/*
 * Loads one order by the itemId intent extra and fills the page from it. onCreate builds the tag
 * UI with urlExecEvent and starts loadDetail. On a successful answer, showDetail stores the map in
 * orderData and rebuilds the tag UI with it. It then sets the status text from 账单状态 and lists the
 * 商品 products. The QR command reads orderData, so it shows a dialog only once a load has
 * succeeded.
 */
package com.lorrazo.sq_order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_products.R;

import java.util.List;
import java.util.Map;

/**
 * One order of mine (act://sq_myorder_detail/?itemId=ID, from the order cards): its products,
 * status and amount, and the order QR code the shop scans.
 */
public class MyOrderDetailActivity extends Activity {
    private String itemId;
    /**
     * Stays null until a load with resultCode "0" arrives.
     */
    private Map<String, Object> orderData;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity fromActivity, View uiView, String urlCmd) {
            // The command is consumed even while orderData is null, so nothing else handles it
            // before the data arrives.
            if (urlCmd.startsWith("cmd://qrcode/")) {
                if (orderData != null) {
                    QrCodeDialog dialog = new QrCodeDialog(MyOrderDetailActivity.this, R.style.Comm_Dialog_Theme, "0");
                    // The dialog gets the order's 账单编号 value as its order number.
                    dialog.setOrderNo(DataUtil.toStr(orderData.get("账单编号")));
                    UserApp.showDialog(dialog);
                }
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myorder_detail);
        itemId = getIntent().getStringExtra("itemId");
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "订单详情");
        loadDetail();
    }

    private void loadDetail() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ldr) {
                // Only result code "0" shows data; any other code leaves the page as built in
                // onCreate, with no message.
                if ("0".equals(ldr.resultCode)) {
                    showDetail(ldr.dataMap);
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(MyOrderDetailActivity.this, "错误提示", errMsg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        // The intent's itemId is sent as addparam_zdbh.
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710873&itemId=1&addparam_zdbh=" + itemId;
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }

    private void showDetail(Map<String, Object> dataMap) {
        orderData = dataMap;
        // Building the tag UI again, now with the order map, fills the page's views from the
        // order's fields.
        CtActEnvHelper.createCtTagUIEx(this, null, orderData, urlExecEvent);
        String[] states = {"待付款", "待收货", "已完成"};
        // 账单状态 indexes states. For example, 1 shows 待收货, and any value outside 0 to 2 shows empty
        // text.
        int state = DataUtil.toIntDef(orderData.get("账单状态"), 0);
        ((TextView) findViewById(R.id.tv_status)).setText(state >= 0 && state < states.length ? states[state] : "");
        List<Map<String, Object>> products = DataUtil.toMapList(orderData.get("商品"));
        // With no 商品 list, no adapter is set and the product list stays empty.
        if (products != null) {
            ((NoScrollListView) findViewById(R.id.lv_product)).setAdapter(new OrderProductListAdapter(this, products, null));
        }
    }
}
