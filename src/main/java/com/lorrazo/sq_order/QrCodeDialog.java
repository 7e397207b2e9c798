/*
 * Shows a square, centred dialog holding an order's QR code image, which is loaded from the
 * server. The constructor computes the side length from the screen width. onCreate applies that
 * size, builds the image URL from the order number and starts the image load, so setOrderNo must
 * be called before the dialog is first shown.
 */
package com.lorrazo.sq_order;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_products.R;

public class QrCodeDialog extends Dialog {

    private Context appContext;
    /**
     * The side length in pixels is the screen width less 10 dp on each side; e.g. 1080 px at
     * density 3 gives 1080 − 60 = 1020.
     */
    private int size;
    /**
     * Replaced by the constructor argument; a null argument makes qrType.equals throw in onCreate.
     */
    private String qrType = "0";
    private String orderNo;

    public QrCodeDialog(Context context, int theme, String qrType) {
        super(context, theme);
        this.appContext = context;
        this.qrType = qrType;
        @SuppressWarnings("deprecation")
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        size = wm.getDefaultDisplay().getWidth() - DataUtil.dip2px(context, 10.0f)*2;
    }

    /**
     * Must be called before the first show; onCreate reads orderNo to build the URL.
     */
    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflater.from(appContext).inflate(R.layout.dlg_qrcode, null));
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Equal width and height make the dialog square.
        wl.width = size;
        wl.height = size;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(wl);

        ImageView ivQr = (ImageView) findViewById(R.id.ewm);
        // Only type "0" has a QR code image URL
        String qrUrl = null;
        if (qrType.equals("0")) {
            // The order number is appended as-is; a null orderNo becomes the text "null".
            qrUrl = UserApp.getServerBaseUrl()+"ct/utf8cv.nx?cvId=710872&itemId=1&orderNo="+orderNo;
        }
        CtWebImageLoader.loadImageUrlToView(appContext, ivQr, qrUrl);
    }
}
