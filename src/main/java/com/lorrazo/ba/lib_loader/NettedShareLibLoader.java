/*
 * Routes share requests from an activity to the Umeng social share helper. A ShareContent that is
 * enabled and has a default platform is shared straight to that platform; otherwise a share board
 * pops up at the bottom of the screen. The activity that last shared is kept in a weak reference,
 * and only its later activity results are forwarded to UMShareAPI so that a share started there
 * can complete.
 */
package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import com.lorrazo.share.model.ActionShareTarget;
import com.lorrazo.share.model.SharePlatform;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.widget.SharePopupWindow;
import com.lorrazo.share.widget.ShareHelper;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMShareAPI;

import java.lang.ref.WeakReference;

public class NettedShareLibLoader extends  AppLibLoader {

    /**
     * Weak, so the loader does not keep a finished activity alive; onActivityResult compares it by
     * identity with the reporting activity.
     */
    WeakReference<Activity> last_share_act = null;
    /**
     * Static, so every instance shares one helper, which is re-initialised with the new activity,
     * content and info on each share.
     */
    static ShareHelper shareOperator;
    SharePopupWindow shareBoard = null;
    @Override
    public void onAppInit() {
        Config.IsToastTip = false;
        Config.DEBUG = false;
        Config.dialogSwitch = false;
        UMShareAPI umShareAPI=UMShareAPI.get(theApp);
    }

    @Override
    public boolean  onAppShareInfo(Context currActivity, String title, String content, Object info) {
        if(currActivity!=null && currActivity instanceof Activity){
            Activity activity=(Activity)currActivity;
            if (shareOperator == null) {
                shareOperator = new ShareHelper();
            }
            shareOperator.init(activity,content,info);
            last_share_act=new WeakReference<>(activity);
            if(info instanceof ShareContent){
                ShareContent shareInfo = (ShareContent)info;
                if(shareInfo.isEnabled()) {
                    // With a default platform the board is skipped. shareToSelected(null) is
                    // called first, then an ActionShareTarget performs the share itself while any
                    // other platform goes through shareByType.
                    if (shareInfo.getDefaultPlatform() != null) {
                        shareOperator.shareToSelected(null);
                        SharePlatform platform = shareInfo.getDefaultPlatform();
                        if (platform instanceof ActionShareTarget) {
                            ActionShareTarget actionShareTarget = (ActionShareTarget) platform;
                            actionShareTarget.share(activity, shareInfo, shareOperator);
                        } else
                            shareOperator.shareByType(platform);
                        return true;
                    }
                }
                shareBoard = new SharePopupWindow(activity, shareOperator,shareInfo);
                shareBoard.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                return true;
            }
        }
        // Anything but a ShareContent is left to the system share.
        return false;
    }

    @Override
    public void onActivityResult(Activity currActivity, int requestCode, int resultCode, Intent data) {
        // A cleared weak reference yields null, which never equals the passed activity, so results
        // reported by any other activity are ignored.
        if(last_share_act!=null ){
            Activity activity = last_share_act.get();
            if(activity==currActivity){
                UMShareAPI.get(activity).onActivityResult( requestCode, resultCode, data);
            }
        }
    }
}
