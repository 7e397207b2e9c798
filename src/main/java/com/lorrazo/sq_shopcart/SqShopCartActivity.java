package com.lorrazo.sq_shopcart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_pay.SqConfirmOrderActivity;
import com.lorrazo.sq_products.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SqShopCartActivity extends CtFragmentActivity {

    /**
     * Public so the adapter and data source can be reached from outside; its adapter is cast to
     * ShopCartAdapter throughout.
     */
    public SqShopCartListFragment listFragment;
    // 底部统计布局
    private Button deleteButton, payButton;
    public Button editButton;
    private CheckBox selectAllBox;
    private TextView totalView;
    /**
     * Starts empty, so the first onResume never matches the built key and loads the cart.
     */
    private String cartKey = "";
    /**
     * Mirrors the select-all box, which is flipped here rather than read from the CheckBox state.
     */
    private boolean allSelected = false;
    /**
     * Last computed delivery fare; handed to the order screen on pay and zeroed by resetCart.
     */
    private double fare = 0.00;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_shopcart);
        // urlExecListener is a field initializer, so it is already set when onCreate registers it.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "购物车");

        initViews();
        initFragment();
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String u) {
            return handleCommand(view, u);
        }
    };

    private void initViews() {
        deleteButton = (Button) findViewById(R.id.btn_delete);
        editButton = (Button) findViewById(R.id.btn_edit);
        payButton = (Button) findViewById(R.id.btn_pay);
        totalView = (TextView) findViewById(R.id.tv_total);
        selectAllBox = (CheckBox) findViewById(R.id.cb_allselect);
        // 全选按钮初始化
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!allSelected) {
                    allSelected = true;
                    Map<String, Map<String, Object>> selectedItems = new HashMap<>();
                    List<Map<String, Object>> items = listFragment.dataSource.getDataList();
                    // In normal mode only items whose stock state is 1 are selected; in edit mode
                    // every item is selected, since the delete button then acts on them.
                    String mode = editButton.getText().toString().trim();
                    if (items != null && items.size() > 0) {
                        for (Map<String, Object> item : items) {
                            if (mode.equals("编辑")) {
                                int stockState = ((ShopCartAdapter) listFragment.adapter).getStockState(item);
                                if (stockState == 1) {
                                    // Keys are the item "ID" strings, the same keys delete and pay
                                    // read back.
                                    selectedItems.put(DataUtil.getString(item.get("ID")), item);
                                }
                            } else {
                                selectedItems.put(DataUtil.getString(item.get("ID")), item);
                            }
                        }
                        ((ShopCartAdapter) listFragment.adapter).setSelectedItems(selectedItems);
                        updateTotal(selectedItems);
                    }
                } else {
                    // A second press clears everything through resetCart instead of deselecting
                    // item by item.
                    resetCart();
                }
            }
        });
    }

    private void initFragment() {
        listFragment = (SqShopCartListFragment) getPageFragmentById(R.id.frg_wxlist);

        ((ShopCartAdapter) listFragment.adapter).setListener(new ShopCartAdapter.CartChangeListener() {
            @Override
            public void onSelectionChanged(Map<String, Map<String, Object>> selectedItems) {

                // Select-all is checked only when every loaded row is selected: 3 rows and 3
                // selected checks it, 3 rows and 2 selected clears it.
                if (listFragment.dataSource.getDataList().size() == selectedItems.size()) {
                    selectAllBox.setChecked(true);
                    allSelected = true;
                } else {
                    selectAllBox.setChecked(false);
                    allSelected = false;
                }
                Log.i("SqShopCartActivity", "initFragment_onCheck: " + selectedItems);
                updateTotal(selectedItems);
            }

            @Override
            public void onCountChanged(String id, int val) {
                modifyQuantity(id, val);
            }
        });

        listFragment.listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Selection is cleared before reloading, as the reloaded rows may differ from the
                // selected ones.
                resetCart();
                listFragment.refreshData(true);
            }

            @Override
            public void onLoadMore() {
                listFragment.loadMoreData();
            }
        });

        listFragment.setOnDataLoadListener(new BaseListFragment.OnDataLoadListener() {
            @Override
            public void onDataLoaded(List<Map<String, Object>> currentDataSource) {
                // When pageNo is other than 1 the button is shown; on page 1 it is hidden only
                // when the loaded data is null or empty.
                if (listFragment.dataSource.pageNo != 1) {
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    // 数据为空
                    if (currentDataSource == null || currentDataSource.size() == 0) {
                        editButton.setVisibility(View.GONE);
                    } else {
                        editButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Sums price times count, with count defaulting to 1, and adds delivery fare only for items
     * whose "送货上门" is 1. Each merchant is charged once, at the highest fare among its selected
     * items: merchant A with fares 5 and 8 and merchant B with 3 gives 8 + 3 = 11.
     */
    private void updateTotal(Map<String, Map<String, Object>> selectedItems) {
        payButton.setText("结算(" + selectedItems.size() + ")");
        Iterator it = selectedItems.entrySet().iterator();
        Map<String, Double> dists = new HashMap<>();
        double total = 0.0;
        while (it.hasNext()) {
            Map<String, Object> map = (Map<String, Object>) ((Map.Entry<String, Object>) it.next()).getValue();
            double price = DataUtil.getDouble(map.get("价格"), 0.0);
            int count = DataUtil.getInt(map.get("商品数量"), 1);
            // 计算总运费
            if (DataUtil.getInt(map.get("送货上门"), 0) == 1) {
                String merchantId = DataUtil.getString(map.get("商家编号"));
                if (dists.containsKey(merchantId)) {
                    double dist = DataUtil.getDouble(dists.get(merchantId), 0.0);
                    if (DataUtil.getDouble(map.get("运费"), 0.0) > dist) {
                        dists.remove(merchantId);
                        dists.put(merchantId, DataUtil.getDouble(map.get("运费"), 0.0));
                    }
                } else {
                    dists.put(merchantId, DataUtil.getDouble(map.get("运费"), 0.0));
                }
            }
            // Zero-price items still counted toward the fare above, but add nothing to the goods
            // total.
            if (price == 0) {
                continue;
            }
            // 计算商品总价
            total = price * count + total;
        }
        // 计算总运费
        fare = 0;
        if (dists != null && dists.size() > 0) {
            Iterator iterator = dists.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Double> entry = (Map.Entry) iterator.next();
                fare += entry.getValue();
            }
        }
        if (fare == 0) {
            // "#.##" prints up to two decimals and drops trailing zeros: 12.50 shows as "12.5",
            // 12.00 as "12".
            totalView.setText("合计:￥" + new DecimalFormat("#.##").format(total));
        } else {
            totalView.setText("合计:￥" + new DecimalFormat("#.##").format(total + fare) + "(含运费￥" + new DecimalFormat("#.##").format(fare) + ")");
        }
    }

    private void modifyQuantity(String id, int val) {
        // Posts the new count for one cart item; evt reloads the list when the server answers "0".
        CtUrlDataLoader dataloader = new CtUrlDataLoader();
        dataloader.setCtDataEvt(evt);
        dataloader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=ModifyAndSave";
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("main.商品数量", String.valueOf(val));
        postParams.put("itemId", id);
        dataloader.postParams = postParams;
        dataloader.init(this, 1);
        // No progress indicator is shown, since this fires from in-row count changes.
        dataloader.showProgress = false;
        dataloader.loadData();
    }

    private boolean handleCommand(View view, String urlString) {
        // Returns false for URLs it does not recognize, so the caller can handle them.
        boolean r = true;
        if (urlString.startsWith("cmd://edit/")) {
            // The clicked view's label tells the current mode; the bottom bar swaps between
            // total-and-pay and delete.
            if (((TextView) view).getText().toString().equals("编辑")) {
                ((TextView) view).setText("完成");
                totalView.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.GONE);
                // resetCart reads editButton's label, so it runs after the label is changed here.
                resetCart();
            } else {
                ((TextView) view).setText("编辑");
                totalView.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                payButton.setVisibility(View.VISIBLE);
                resetCart();
            }
        } else if (urlString.startsWith("cmd://delete/")) {
            Map<String, Map<String, Object>> selectedItems = ((ShopCartAdapter) listFragment.adapter).getSelectedItems();
            if (selectedItems != null && selectedItems.size() > 0) {
                // Restarts the success counter before one delete request is sent per selected ID.
                deletedCount = 0;
                Iterator it = selectedItems.entrySet().iterator();
                while (it.hasNext()) {
                    String key = ((Map.Entry<String, Map<String, Object>>) it.next()).getKey();
                    deleteItem(key);
                }
            } else {
                UserApp.showShortToast(this, "请选择要删除的商品");
            }
        } else if (urlString.startsWith("cmd://pay/")) {
            Map<String, Map<String, Object>> selectedItems = ((ShopCartAdapter) listFragment.adapter).getSelectedItems();
            if (selectedItems != null && selectedItems.size() > 0) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> entry : selectedItems.entrySet()) {
                    items.add(entry.getValue());
                }
                Intent intent = new Intent(this, SqConfirmOrderActivity.class);
                Map<String, Object> map = new HashMap<>();
                map.put("map", items);
                // The selected maps travel as a serialized map under "map", along with the fare
                // from the last updateTotal and type 2.
                intent.putExtra("map", DataUtil.serializeMap(map));
                intent.putExtra("fare", fare);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
            else {
                UserApp.showShortToast(this, "请选择要购买的商品");
            }
        } else {
            r = false;
        }

        return r;
    }

    private void deleteItem(String id) {
        CtUrlDataLoader dataloader = new CtUrlDataLoader();
        dataloader.setCtDataEvt(evt2);
        dataloader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=Delete&itemId=" + id;
        dataloader.init(this, 1);
        dataloader.showProgress = true;
        dataloader.loadData();
    }

    private CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
        @Override
        public void afterFetchData() {

        }

        @Override
        public void onDataCanceled() {

        }

        @Override
        public void onDataError(String errmsg) {
            UserApp.showAlert(SqShopCartActivity.this, "错误", errmsg);
        }

        @Override
        public void onDataLoaded(CtDataLoader dataloader) {
            String rs = dataloader.resultCode;
            if (rs.equals("0")) {
                listFragment.refreshData(true);
            }
        }
    };

    /**
     * This counts successful deletes until it matches the selection size. A failed request leaves
     * it short, so the list is not refreshed; the count restarts with each delete.
     */
    int deletedCount = 0;
    /**
     * Handles each delete reply; success is counted against the selection size, and an error only
     * shows an alert.
     */
    private CtDataLoader.OnCtDataEvent evt2 = new CtDataLoader.OnCtDataEvent() {
        @Override
        public void afterFetchData() {

        }

        @Override
        public void onDataCanceled() {

        }

        @Override
        public void onDataError(String errmsg) {
            UserApp.showAlert(SqShopCartActivity.this, "错误", errmsg);
        }

        @Override
        public void onDataLoaded(CtDataLoader dataloader) {
            String rs = dataloader.resultCode;
            if (rs.equals("0")) {
                deletedCount += 1;
                // The selection is left intact until every request has succeeded, so its size
                // stays the target while replies arrive.
                if (deletedCount == ((ShopCartAdapter) listFragment.adapter).getSelectedItems().size()) {
                    UserApp.showMessage("删除成功");
                    deletedCount = 0;
                    ((ShopCartAdapter) listFragment.adapter).clearSelection();
                    listFragment.refreshData(true);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns, but reloads only when refreshCart sees a changed key.
        refreshCart();
    }

    public void refreshCart() {
        // Combines the user token with the cart update counter for this user, so a new login or a
        // cart change elsewhere produces a different key.
        String key = "UID=" + UserApp.getInstance().getUserToken() + "&DTID=" + UserApp.getInstance().getUpdateCounter("SHOPCART_" + UserApp.getInstance().getUserId());
        if (!cartKey.equals(key)) {
            cartKey = key;
            resetCart();
            listFragment.refreshData(true);
        }
    }

    /**
     * Unchecks select-all, syncs the adapter's mode with the edit button label, clears the
     * selection and zeroes the fare and bottom-bar texts.
     */
    private void resetCart() {
        selectAllBox.setChecked(false);
        allSelected = false;
        ((ShopCartAdapter) listFragment.adapter).setMode(editButton.getText().toString().trim());
        ((ShopCartAdapter) listFragment.adapter).clearSelection();
        fare = 0.00;
        payButton.setText("结算(0)");
        totalView.setText("合计:￥0");
    }
}
