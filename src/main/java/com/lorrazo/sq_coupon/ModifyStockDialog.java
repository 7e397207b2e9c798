/*
 * Dialog that sends a new stock count for one coupon issue to the server. The caller sets
 * receiveId before the user presses OK. The constructor computes a square size from the screen
 * width, which onCreate applies to the window. OK sends the typed value with the receive ID and
 * the current user ID. A successful reply sets stockModified and closes the dialog.
 */
package com.lorrazo.sq_coupon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_events.R;

/**
 * 修改券库存数
 */
public class ModifyStockDialog extends Dialog{

    private Context context;
    private String receiveId;
    /**
     * Screen width less twice DataUtil.dip2px(context, 20), worked out once in the constructor and
     * used for both width and height.
     */
    private int width;

    // 修改是否成功的标志
    public boolean stockModified = false;

    /**
     * The theme is passed straight to Dialog. Size is worked out here, before onCreate, from the
     * display at construction time.
     */
    public ModifyStockDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth() - DataUtil.dip2px(context, 20.0F) * 2;
    }

    /**
     * Needed before OK is pressed, because the value is put into the request URL as given.
     */
    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_modify_coupon_stock, null);
        setContentView(view);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        // Height equals width, so the dialog is square.
        params.height = width;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final EditText etStock = (EditText) view.findViewById(R.id.et_stock);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String stock = etStock.getText().toString();
                // Only empty input is rejected here; any other text, including non-digits, is sent
                // unchanged.
                if ("".equals(stock)){
                    UserApp.showToast("请输入库存");
                } else {
                    updateStock(stock);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without a request and leaves stockModified false.
                dismiss();
            }
        });
    }

    private void updateStock(String stock){
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                //不用处理
            }

            @Override
            public void onDataError(String error) {
                //不用处理
            }

            @Override
            public void afterFetchData() {
                //不用处理
            }

            @Override
            public void onDataLoaded(CtDataLoader cdl) {
                // Only a loaded reply sets the flag and closes the dialog. Errors and cancels do
                // nothing, so the dialog stays open and the flag stays false.
                UserApp.showToast("库存修改成功");
                stockModified = true;
                dismiss();
            }

        });
        // The request carries the receive ID, the current user ID and the typed stock as
        // addparam_receivenum.
        String URL_CONSTANT = UserApp.getServerUrl()+ "ct/utf8cv.nx?dataType=json&cvId=12941&itemId=1" +
                "&addparam_receiveid=" + receiveId +
                "&addparam_userId=" + UserApp.getInstance().getUserId() +
                "&addparam_receivenum=" + stock;
        dataLoader.custDataUrl = URL_CONSTANT;

        // Shows the progress indicator. Unlike the payment loaders, this one adds no timestamp and
        // sets no cache expiry.
        dataLoader.showProgress = true;
        dataLoader.init(context, 1);
        dataLoader.loadData();
    }



}
