/*
 * Builds each card in the order list. The product area is filled from the order's "商品" list: a
 * single product gets a full row with title, spec, price, quantity and image, and several products
 * get a strip of square thumbnails. The "账单状态" value sets the status label and the action button:
 * status 0 opens payment, and status 1 asks for confirmation and then calls confirmReceive. On
 * success, confirmReceive makes the owning fragment refresh its list. Card views may be reused, so
 * each bind first resets the product area and the button before filling them.
 */
package com.lorrazo.sq_order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.sq_products.R;

import java.util.List;
import java.util.Map;

public class OrderCardAdapter extends BaseItemAdapter {
    /**
     * The fragment that created this adapter; confirmReceive calls refreshList on it after a
     * successful request.
     */
    OrderListFragment ownerFragment;
    public OrderCardAdapter(OrderListFragment owner)
    {
        ownerFragment = owner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup cltParent) {
        // The base adapter supplies either a fresh or a reused card view, so everything below must
        // overwrite whatever the previous order left behind.
        View v = super.getView(position, convertView, cltParent);
        LinearLayout llProduct = (LinearLayout) CtActEnvHelper.findSubviewOfCtName(v, "ll_product");
        // Without this, a reused card would keep the previous order's product rows and add this
        // order's after them.
        llProduct.removeAllViews();
        TextView tvStatus = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "tv_status");
        Button btnPay = (Button) CtActEnvHelper.findSubviewOfCtName(v, "btn_pay");
        // Hidden by default; only statuses 0 and 1 show it again, so a completed or unrecognised
        // status never shows a stale button.
        btnPay.setVisibility(View.GONE);
        // Final so the click listeners below can capture this position's map and read it when
        // tapped, not when bound.
        final Map<String, Object> itemMap = getItemMap(position);
        if (itemMap.containsKey("商品")) {
            List<Map<String, Object>> products = DataUtil.toMapList(itemMap.get("商品"));
            if (products != null && products.size() > 0) {
                if (products.size() == 1) {
                    Map<String, Object> product = products.get(0);
                    // Inflated with a null parent, so the layout params must be set explicitly on
                    // the next lines.
                    View contentView = LayoutInflater.from(theAct).inflate(R.layout.act_myorder_listview_item, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    contentView.setLayoutParams(layoutParams);
                    ImageView iv = (ImageView) contentView.findViewById(R.id.plaza_image);
                    TextView tvTitle = (TextView) contentView.findViewById(R.id.title);
                    TextView tvProperty = (TextView) contentView.findViewById(R.id.property);
                    TextView tvPrice = (TextView) contentView.findViewById(R.id.price);
                    TextView tvNum = (TextView) contentView.findViewById(R.id.num);
                    contentView.findViewById(R.id.tv_zitiAddr).setVisibility(View.GONE);
                    // Quantity and amount get fixed prefixes, e.g. a quantity of 2 shows "x2" and
                    // an amount of 12.5 shows "￥12.5".
                    tvNum.setText("x" + DataUtil.toDisplayString(product.get("购买数量")));
                    tvPrice.setText("￥" + DataUtil.toDisplayString(product.get("购买金额")));
                    tvTitle.setText(DataUtil.toDisplayString(product.get("名称")));
                    tvProperty.setText(DataUtil.toDisplayString(product.get("规格")));
                    CtWebImageLoader.loadImageUrlToView(theAct, iv, product.get("PICURL") + "");
                    llProduct.addView(contentView);
                } else {
                    // Several products: show a row of square thumbnails, four per screen width
                    int itemWidth = (theAct.getResources().getDisplayMetrics().widthPixels - DataUtil.dip2px(theAct, 20.0f)) / 4;
                    // Each thumbnail is a quarter of the screen width less 20 dp; e.g. 1080 px at
                    // density 3 gives (1080 − 60) / 4 = 255 px.
                    for (Map<String, Object> product : products) {
                        View contentView = LayoutInflater.from(theAct).inflate(R.layout.rectangle_imageview_item, null);
                        // Width and height are both itemWidth, so every thumbnail is square.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                        contentView.setLayoutParams(layoutParams);
                        RectangleImageView iv = (RectangleImageView) contentView.findViewById(R.id.imageView);
                        CtWebImageLoader.loadImageUrlToView(theAct, iv, product.get("PICURL") + "");
                        llProduct.addView(contentView);
                    }
                }
            }
        }
        // 0 is passed as the default; statuses other than 0, 1 and 2 match no case, leaving the
        // label untouched and the button hidden.
        switch (DataUtil.toIntDef(itemMap.get("账单状态"), 0)) {
            case 0: {
                tvStatus.setText("待付款");
                btnPay.setText("去支付");
                btnPay.setVisibility(View.VISIBLE);
                // Setting a new listener on every bind replaces the one attached for the order
                // this view showed before.
                btnPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String orderNo = DataUtil.toStr(itemMap.get("账单编号"));
                        String total = DataUtil.toStr(itemMap.get("支付金额"));
                        // Both the order number and the amount are required; if either is empty
                        // the tap does nothing.
                        if (TextUtils.isEmpty(orderNo) || TextUtils.isEmpty(total)) {
                            return;
                        }

                        String url = "act://sq_payment_order/?zdbh="+orderNo+"&total=" + total;
                        UserApp.gotoUrlNoView(theAct, url);
                    }
                });
            }
            break;
            case 1: {
                tvStatus.setText("待收货");
                btnPay.setText("确认收货");
                btnPay.setVisibility(View.VISIBLE);
                btnPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the positive button sends the request; the negative button has no
                        // listener and just dismisses the dialog.
                        AlertDialog alertDialog = UserApp.createAlertBuilder((Context) theAct)
                                .setTitle("提示")
                                .setMessage("是否确认收货？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        confirmReceive(DataUtil.toStr(itemMap.get("账单编号")));
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .create();
                        UserApp.showDialog(alertDialog);
                    }
                });
            }
            break;
            // Completed orders show only the label; the button stays hidden from the reset above.
            case 2: {
                tvStatus.setText("已完成");
            }
            break;
        }
        // Tapping anywhere on the card opens the detail activity, addressed by its class name,
        // with the order's "ID" as itemId.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "act://"+ MyOrderDetailActivity.class.getName()+"/?itemId="+DataUtil.toStr(itemMap.get("ID"));
                UserApp.gotoUrlNoView(theAct, url);
            }
        });
        return v;
    }

    /**
     * Sends the confirm-receipt request for one order number with a progress indicator; only a
     * result code of "0" gives user feedback and a list refresh.
     */
    private void confirmReceive(String orderNo) {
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
                    UserApp.showMessage("操作成功！");
                    // The list is reloaded so this card shows the order's new status.
                    ownerFragment.refreshList(true);
                }
            }
        });
        // The same request is used by SweepOrderDetailActivity.deliverOrder; only the order number
        // varies.
        loader.custDataUrl =  UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json" +
                "&cvId=710857&itemId=1&addparam_zdbh=" + orderNo;
        loader.init(theAct, 1);
        loader.showProgress = true;
        loader.loadData();
    }
}
