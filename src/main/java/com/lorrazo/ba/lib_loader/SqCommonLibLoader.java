package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorrazo.account.LoginActivity;
import com.lorrazo.account.RegisterActivity;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.login.LogoutManager;
import com.lorrazo.sq_account.BindPhoneActivity;
import com.lorrazo.sq_common.activity.SqChoosePoiActivity;
import com.lorrazo.sq_common.activity.SqWebViewActivity;
import com.lorrazo.sq_common.share.LifeCircleShareItem;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity;
import com.lorrazo.sq_common.selectlist.sq.GjChooseCommunityActivity;

public class SqCommonLibLoader extends AppLibLoader {

    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("choosePoi", SqChoosePoiActivity.class.getName());
        AppUrlManager.registerActParser("sqweb", SqWebViewActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sqweb/", "act://sqweb/");
        AppUrlManager.registerActParser("bindPhone", BindPhoneActivity.class.getName());
        // Both branches register choose_community, so AppPackageChecker.isGuanjiaApp() decides
        // which community picker opens.
        if (AppPackageChecker.isGuanjiaApp()) {
            AppUrlManager.registerActParser("choose_community", GjChooseCommunityActivity.class.getName());
        } else {
            AppUrlManager.registerActParser("choose_community", ChooseCommunityActivity.class.getName());
        }
    }
    @Override
    public String onAppURLCall(Context theActivity, View callView, final String appUrl)
    {
        String url=appUrl;
        // 登录、注册界面由应用设置的 activityClass 决定，参数原样带上
        if (appUrl.startsWith("app://login/"))
            return "act://" + LoginActivity.activityClass.getName() + appUrl.substring(11);
        if (appUrl.startsWith("app://register/"))
            return "act://" + RegisterActivity.activityClass.getName() + appUrl.substring(14);
        // Returns null at once. The caller gets its result only after logout finishes, through
        // returnURLResultData with an empty string.
        if (appUrl.startsWith("app://logout/")) {
            final Context ctx = theActivity;
            final View v = callView;
            LogoutManager.startLogout(ctx, false, new LogoutManager.LogoutListener() {
                @Override
                public void afterLogout() {
                    AppUrlManager.returnURLResultData(ctx, v, appUrl, null, "");
                }
            });
            return null;
        }
        if(appUrl.startsWith("app://sqweb") || appUrl.startsWith("act://sqweb")) {
            int p2 = appUrl.indexOf("_URL=");
            if (p2 > 0) {
                String url2 = appUrl.substring(p2 + 5);
                url = appUrl.substring(0, p2);
                url = NetUtil.setUrlParam(url, "url", url2);
            }
        }
        return super.onAppURLCall(theActivity, callView, url);
    }

    @Override
    public void onActivityResult(Activity currActivity, int requestCode, int resultCode, Intent data)
    {
        if(requestCode== LifeCircleShareItem.getInstance().getShareId()&&resultCode== Activity.RESULT_OK){
            UserApp.getInstance().sendBroadcast(new Intent("SHARE_SUCCESS").putExtra("platform","5"));
        }
    }

}
