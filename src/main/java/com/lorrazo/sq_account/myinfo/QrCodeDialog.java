/*
 * Shows a dialog holding the current user's QR code image, which is loaded from the server. The
 * dialog's size comes from the screen width measured when it is constructed.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.wisq_account.R;

public class QrCodeDialog extends Dialog {
    private Context context;
    private int screenWidth;

    public QrCodeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(context).inflate(R.layout.dlg_myqrcode, null);
        setContentView(view);
        // The context must be an Activity, because it is cast for CtActEnvHelper here.
        CtActEnvHelper.createCtTagUIEx ((Activity)context,view,null,null);
        //设置尺寸
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); //获取对话框当前的参数值
        // Both sizes are in pixels. On a 1080 px wide screen, the window is 880 px wide and 1080
        // px tall.
        lp.width = screenWidth - 200; //宽高可设置具体大小
        lp.height = screenWidth;
        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        dialogWindow.setAttributes(lp);
        ImageView ewm = (ImageView) findViewById(R.id.ewm);
        // The QR picture is requested with the current user id added to the URL as the userId
        // parameter.
        String urlString= UserApp.getServerBaseUrl() + "/ct/utf8cv.nx?dataType=json&cvId=11627&itemId=1&userId="+ UserApp.getInstance().getUserId();
        CtWebImageLoader.loadImageUrlToView(context, ewm, urlString);
    }
}
