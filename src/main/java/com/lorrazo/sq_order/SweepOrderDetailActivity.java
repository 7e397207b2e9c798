/*
 * Shows one order's details and lets the user mark it as delivered. onCreate sets the layout and
 * title, reads itemId from the intent, finds the views and requests the details, in that order.
 * The data callback passes the result to showDetail, which binds the tagged fields, fills the
 * product list and wires the deliver button. A confirmed delivery sends a request and closes the
 * screen on success.
 */
package com.lorrazo.sq_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_products.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SweepOrderDetailActivity extends Activity {
    private String itemId;
    private NoScrollListView productListView;
    private Button deliverButton;
    /**
     * Set only in showDetail, which is also the only place that wires the deliver button, so the
     * button cannot read it before data has arrived.
     */
    private Map<String, Object> orderData;

    /**
     * Every tagged-view binding here routes its URL commands through this handler, which returns
     * handleViewUrl's result.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity fromActivity, View uiView, String urlCmd) {
            return handleViewUrl(uiView, urlCmd);
        }
    };

    private boolean handleViewUrl(View uiView, String urlCmd) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sweep_order_detail);
        // Binds the tagged views once with an empty map so the layout is wired before data
        // arrives; showDetail binds again with the loaded order.
        CtActEnvHelper.createCtTagUIEx(this, null, new HashMap<String, Object>(), urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "订单详情");
        // itemId must be read before loadDetail builds its URL, and views must be found before the
        // load callback uses them.
        loadItemId();
        initViews();
        loadDetail();
    }

    private void loadItemId() {
        // Without the extra, itemId stays null and the request URL carries the text "null".
        if (getIntent().hasExtra("itemId")) {
            this.itemId = getIntent().getStringExtra("itemId");
        }
    }

    private void initViews() {
        productListView = (NoScrollListView) findViewById(R.id.lv_product);
        deliverButton = (Button) findViewById(R.id.btn_delivery);
    }

    private void loadDetail() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {

            }

            @Override
            public void onDataError(String errMsg) {
                // Load errors appear as an alert showing the server message.
                UserApp.showAlert(SweepOrderDetailActivity.this, "错误提示", errMsg);
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader uiUrlDataLoader) {
                if (uiUrlDataLoader.resultCode.equals("0")) {
                    showDetail(uiUrlDataLoader.dataMap);
                }
            }
        });
        // itemId is sent as addparam_zdbh, the same parameter that deliverOrder fills with the
        // order number.
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json" +
                "&cvId=710873&itemId=1&addparam_zdbh=" + itemId;
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }

    private void showDetail(Map<String, Object> dataMap) {
        // With no data the screen keeps its empty binding and the deliver button stays unwired.
        if (dataMap == null) {
            return;
        }

        orderData = dataMap;
        CtActEnvHelper.createCtTagUIEx(this, null, orderData, urlExecEvent);

        if (orderData.containsKey("商品")) {
            List<Map<String, Object>> products = DataUtil.toMapList(orderData.get("商品"));
            if (products != null && products.size() > 0) {
                // urlExecEvent is non-null, so the adapter always takes its tag-binding path here.
                OrderProductListAdapter adapter = new OrderProductListAdapter(this, products, urlExecEvent);
                productListView.setAdapter(adapter);
            }
        }

        deliverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = UserApp.createAlertBuilder((Context) SweepOrderDetailActivity.this)
                        .setTitle("提示")
                        .setMessage("是否确认发货？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the order number from the loaded data, not the itemId the
                                // screen was opened with.
                                deliverOrder(DataUtil.toStr(orderData.get("账单编号")));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                UserApp.showDialog(alertDialog);
            }
        });
    }

    /**
     * Sends the same request as OrderCardAdapter.confirmReceive; on result code "0" it shows a
     * message and closes this screen.
     */
    private void deliverOrder(String orderNo) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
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
            public void onDataLoaded(CtDataLoader uiUrlDataLoader) {
                if (uiUrlDataLoader.resultCode.equals("0")) {
                    UserApp.showMessage("发货成功！");
                    finish();
                }
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json" +
                "&cvId=710857&itemId=1&addparam_zdbh=" + orderNo;
        loader.init(this, 1);
        loader.showProgress = true;
        loader.loadData();
    }
}
