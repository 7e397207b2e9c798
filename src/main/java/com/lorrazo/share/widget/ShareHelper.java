/*
 * Builds and sends one share request through the social-share library or the system chooser. init
 * stores the activity, text and source, creates the result listener and calls prepareShareData,
 * which resolves the link, title, share image and a local image file Uri. shareToSelected
 * registers Weixin and QQ credentials and updates the content's platform list shown in a
 * SharePopupWindow, and shareByType sends a chosen platform to the matching share method. init
 * must run before any share method, since every one reads the fields it fills. The static
 * imageCounter is shared by all instances, so each saved bitmap gets a new file name.
 */
package com.lorrazo.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Toast;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.image.ImageUtils;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.SharePlatform;
import com.lorrazo.share.model.ShareTargets;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShareHelper {
    public static String imageDir = UserApp.getAppDir() + "/bashareimg" ;
    public static String imagePrefix = "shareimg" ;
    /**
     * Counts bitmaps saved by any instance and is never reset here; a value of 1 gives no file
     * suffix and 2 gives "_2".
     */
    public static int imageCounter=0 ;
    private String shareText="";
    private Activity activity;
    /**
     * May be a ShareContent, a Bitmap or a String; prepareShareData uses its type to pick the
     * share image and metadata.
     */
    private Object shareSource;
    private String shareUrl;
    private String title;
    private UMImage image;
    private ShareContent shareInfo;
    /**
     * File Uri attached as EXTRA_STREAM by shareBySystem; it is set from an absolute path source
     * or from a bitmap saved by prepareShareData, and stays null for remote image URLs.
     */
    private Uri imageUri;

    private UMShareListener listener;

    public ShareHelper() {
    }

    /**
     * Every derived field is reset here, so calling init again on the same instance does not keep
     * the link, title, image or file from the previous share.
     */
    public void init(Activity activity, String shareText, Object shareSource){
        this.activity = activity;
        this.shareText=shareText;
        this.shareSource = shareSource;
        this.shareUrl = null;
        this.image = null;
        this.title = null;
        this.shareInfo = null;
        this.imageUri=null ;
        listener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                UserApp.showMessage("分享成功");
                // The broadcast carries the numeric code from platformCode, e.g. a QZONE result
                // sends platform "2".
                UserApp.getInstance().sendBroadcast(new Intent("SHARE_SUCCESS").putExtra("platform", platformCode(share_media)));
                // The content's text, not its URL, is what recordHit sends as the item id.
                if (shareInfo != null && shareInfo.getText() != null) {
                    recordHit(ShareHelper.this.activity, shareInfo.getText());
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                UserApp.showMessage("分享失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                Toast.makeText(ShareHelper.this.activity, "分享取消", Toast.LENGTH_LONG).show();
            }
        };
        prepareShareData() ;
    }

    /**
     * The share link is looked up in this order: the app resource string, then the city setting,
     * then the content's own URL. For example, an empty resource, a null city setting and a
     * content URL give the content URL. If the city setting is null and the content has no URL,
     * shareUrl ends null, which sends the share methods down their no-link branches.
     */
    private void prepareShareData() {
        if (shareSource instanceof ShareContent){
            shareInfo = (ShareContent) shareSource;
        }
        shareUrl = AppUrlManager.getAndroidResourceString(activity,"app_share_url") ;
        if (shareUrl==null)
            shareUrl = "" ;
        // An empty string here is treated as "no resource link"; a city setting of "" with no
        // content URL leaves shareUrl as "", which the share methods still treat as a link.
        if (shareUrl.length()==0){
            shareUrl = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_URL") ;
            if ((shareUrl==null || shareUrl.length()==0) && shareInfo!=null && shareInfo.getUrl()!=null)
                this.shareUrl = shareInfo.getUrl();
        }
        Bitmap theBm = null ;
        // A Bitmap or String source gives the image directly; only other sources, such as a
        // ShareContent, fall through to the content's extra, which accepts the same Bitmap and
        // String forms.
        if (shareSource!=null){
            if (shareSource instanceof Bitmap){
                theBm = (Bitmap) shareSource;
                image = new UMImage(activity, theBm);
            } else if (shareSource instanceof String) {
                String strImg=(String)shareSource ;
                // IMAGE_ACTIVITY shares a bitmap captured by ImageUtils. APP_ICON_KEY
                // shares the app's launcher icon.
                if (strImg.equals(ShareTargets.IMAGE_ACTIVITY)) {
                    theBm = ImageUtils.takeScreenshot(activity);
                    image = new UMImage(activity, theBm);
                } else if (strImg.equals(ShareTargets.APP_ICON_KEY)) {
                    theBm = ((BitmapDrawable) activity.getApplicationInfo().loadIcon(activity.getPackageManager())).getBitmap();
                    image = new UMImage(activity, theBm);
                } else if (strImg.startsWith("/")){
                    this.imageUri = Uri.fromFile(new File(strImg));
                    Bitmap bm = BitmapFactory.decodeFile(strImg);
                    image = new UMImage(activity, bm);
                } else if (strImg.contains("://")) {
                    image = new UMImage(activity, strImg);
                }
            } else if (shareInfo!=null && shareInfo.getExtra()!=null) {
                Object obj = shareInfo.getExtra() ;
                if (obj instanceof Bitmap) {
                    theBm = (Bitmap) obj;
                    image = new UMImage(activity, theBm);
                } else if (obj instanceof String) {
                    String strImg = (String) obj;
                    if (strImg.equals(ShareTargets.IMAGE_ACTIVITY)) {
                        theBm = ImageUtils.takeScreenshot(activity);
                        image = new UMImage(activity, theBm);
                    } else if (strImg.equals(ShareTargets.APP_ICON_KEY)) {
                        theBm = ((BitmapDrawable) activity.getApplicationInfo().loadIcon(activity.getPackageManager())).getBitmap();
                        image = new UMImage(activity, theBm);
                    } else if (strImg.startsWith("/")) {
                        this.imageUri = Uri.fromFile(new File(strImg));
                        Bitmap bm = BitmapFactory.decodeFile(strImg);
                        image = new UMImage(activity, bm);
                    } else if (strImg.contains("://")) {
                        image = new UMImage(activity, strImg);
                    }
                }
            }
        }
        if (shareInfo!=null)
            this.title = shareInfo.getTitle() ;
        // Only in-memory bitmaps (a passed Bitmap, a screenshot or the launcher icon) are written
        // to disk, so the system chooser has a file to attach. The first save in the process
        // writes shareimg.png and the second shareimg_2.png; the new Uri replaces any earlier
        // value.
        if (theBm!=null) {
            imageCounter ++ ;
            String strIdx = imageCounter>1?("_"+Integer.toString(imageCounter)):"" ;
            String imageFile = imagePrefix + strIdx + ".png" ;
            String imageFilePath = imageDir + "/" + imageFile ;
            ImageUtils.saveBitmap(theBm, imageDir, imageFile);
            this.imageUri = Uri.fromFile(new File(imageFilePath));
        }
    }

    /**
     * Does nothing when the source was not a ShareContent. When the content names platforms, only
     * the Weixin or QQ families it contains are configured; with no list both are configured.
     */
    public void shareToSelected(SharePopupWindow popupWindow) {
        if (shareInfo!=null) {
            ArrayList<SharePlatform> platList = shareInfo.getPlatforms();
            if (platList!=null){
                if (platList.contains(ShareTargets.WEIXIN) || platList.contains(ShareTargets.WEIXIN_CIRCLE)){
                    configWeixin(popupWindow);
                }
                if (platList.contains(ShareTargets.QQ) || platList.contains(ShareTargets.QZONE)){
                    configQQ(popupWindow);
                }
            }else{
                configQQ(popupWindow);
                configWeixin(popupWindow);
            }
        }
    }

    /**
     * The id and secret each come from app resources first and from city settings when empty. Both
     * must be non-empty to register Weixin; with a popup, both Weixin entries are then added
     * without duplicates, or both removed when a credential is missing, and the popup is
     * refreshed.
     */
    private void configWeixin(SharePopupWindow popupWindow) {
        String shareId = AppUrlManager.getAndroidResourceString(activity,"app_share_id_weixin") ;
        String shareKey = AppUrlManager.getAndroidResourceString(activity,"app_share_secret_weixin") ;
        if (shareId==null || shareId.length()==0)
            shareId = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_ID_WEIXIN") ;
        if (shareKey==null || shareKey.length()==0)
            shareKey = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_SECRET_WEIXIN") ;
        if (shareId!=null && shareId.length()>0 && shareKey!=null && shareKey.length()>0) {
            PlatformConfig.setWeixin(shareId, shareKey);
            if (popupWindow!=null) {
                if (!shareInfo.getPlatforms().contains(ShareTargets.WEIXIN))
                    shareInfo.getPlatforms().add(ShareTargets.WEIXIN);
                if (!shareInfo.getPlatforms().contains(ShareTargets.WEIXIN_CIRCLE))
                    shareInfo.getPlatforms().add(ShareTargets.WEIXIN_CIRCLE);
                popupWindow.refresh();
            }
        }else {
            if (popupWindow!=null) {
                shareInfo.getPlatforms().remove(ShareTargets.WEIXIN);
                shareInfo.getPlatforms().remove(ShareTargets.WEIXIN_CIRCLE);
                popupWindow.refresh();
            }
        }
    }

    private void configQQ(SharePopupWindow popupWindow) {
        // an empty share url only disables QQ when there is a popup to update
        if (shareUrl == null || (shareUrl.length()==0 && popupWindow!=null)) {
            shareInfo.getPlatforms().remove(ShareTargets.QQ);
            shareInfo.getPlatforms().remove(ShareTargets.QZONE);
            if (popupWindow!=null)
                popupWindow.refresh();
            return;
        }
        // Credential lookup and popup updates follow the same order and rules as configWeixin,
        // using the QQ keys.
        String shareId = AppUrlManager.getAndroidResourceString(activity,"app_share_id_qq") ;
        String shareKey = AppUrlManager.getAndroidResourceString(activity,"app_share_key_qq") ;
        if (shareId==null || shareId.length()==0)
            shareId = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_ID_QQ") ;
        if (shareKey==null || shareKey.length()==0)
            shareKey = UserApp.getInstance().getCityInfo("APP_SETTINGS.SHARE_KEY_QQ") ;
        if (shareId!=null && shareId.length()>0 && shareKey!=null && shareKey.length()>0) {
            PlatformConfig.setQQZone(shareId, shareKey);
            if (popupWindow!=null) {
                if (!shareInfo.getPlatforms().contains(ShareTargets.QQ))
                    shareInfo.getPlatforms().add(ShareTargets.QQ);
                if (!shareInfo.getPlatforms().contains(ShareTargets.QZONE))
                    shareInfo.getPlatforms().add(ShareTargets.QZONE);
                popupWindow.refresh();
            }
        }else {
            if (popupWindow!=null) {
                shareInfo.getPlatforms().remove(ShareTargets.QQ);
                shareInfo.getPlatforms().remove(ShareTargets.QZONE);
                popupWindow.refresh();
            }
        }
    }

    /**
     * Without a link, only the image, or the text when there is no image, is sent. With a link,
     * the title (or a default), the target URL, the optional image and the text are all sent.
     */
    public void shareToWeixin() {
        ShareAction shareAction = new ShareAction(activity);
        if (shareUrl == null) {
            if (image!=null) {
                shareAction.withMedia(image);
            }else{
                shareAction.withText(shareText);
            }
        } else {
            if (title != null) {
                shareAction.withTitle(title);
            } else {
                shareAction.withTitle("分享到微信");
            }
            shareAction.withTargetUrl(shareUrl);
            if (image != null) {
                shareAction.withMedia(image);
            }
            shareAction.withText(shareText);
        }
        shareAction.setCallback(listener);
        shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
        shareAction.share();
    }
    /**
     * Same no-link rule as shareToWeixin; with a link the text is set first and the title may be
     * replaced below.
     */
    public void shareToWeixinCircle() {
        ShareAction shareAction = new ShareAction(activity);
        if (shareUrl == null) {
            if (image != null) {
                shareAction.withMedia(image);
            }else{
                shareAction.withText(shareText);
            }
        } else {
            shareAction.withText(shareText);
            if (title!=null) {
                shareAction.withTitle(title);
            }else{
                shareAction.withTitle("分享到朋友圈");
            }
            shareAction.withTargetUrl(shareUrl);
            if (image != null) {
                shareAction.withMedia(image);
                // With an image and no content title, the default title set above is replaced by
                // the share text.
                if (title==null)
                    shareAction.withTitle(shareText);
            }
        }
        shareAction.setCallback(listener);
        shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
        shareAction.share();
    }

    /**
     * QQ needs a target URL, so a null link switches to the system chooser after a message; an
     * empty link still goes through the library.
     */
    public void shareToQQ() {
        if (shareUrl == null) {
            UserApp.showMessage("没有分享链接，使用默认分享功能");
            shareBySystem();
            return;
        }
        ShareAction shareAction = new ShareAction(activity);
        shareAction.withText(shareText);
        if (title==null)
            shareAction.withTitle("分享到QQ");
        else
            shareAction.withTitle(title);
        if (image != null) {
            shareAction.withMedia(image);
        }
        shareAction.withTargetUrl(shareUrl);
        shareAction.setCallback(listener);
        shareAction.setPlatform(SHARE_MEDIA.QQ);
        shareAction.share();
    }

    /**
     * Same flow as shareToQQ but for the QZONE platform and its own default title.
     */
    public void shareToQZone() {
        if (shareUrl == null) {
            UserApp.showMessage("没有分享链接，使用默认分享功能");
            shareBySystem();
            return;
        }
        ShareAction shareAction = new ShareAction(activity);
        shareAction.withText(shareText);
        shareAction.withTargetUrl(shareUrl);
        if (title==null)
            shareAction.withTitle("分享到QQ空间");
        else
            shareAction.withTitle(title);
        if (image != null) {
            shareAction.withMedia(image);
        }
        shareAction.setCallback(listener);
        shareAction.setPlatform(SHARE_MEDIA.QZONE);
        shareAction.share();
    }

    public void shareBySystem() {
        // The default title is stored in the field, so later share calls on this instance reuse
        // it.
        if (title==null || title.length()==0)
            title = "分享" ;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        if (imageUri!=null) {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("image/*");
        }
        activity.startActivity(Intent.createChooser(intent, "请选择分享方式"));
    }

    //记录日志
    private void recordHit(Context context, String url){
        // Posts one share hit with hitType "3" and a millisecond timestamp as tk; the loader runs
        // without a progress indicator.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit" ;
        Map<String,Object> params= new HashMap<>() ;
        params.put("userId", DataUtil.toStringValue(UserApp.getInstance().getUserId()));
        // devInfo and appInfo each join three values with "::" so they fit into single parameters.
        params.put("devInfo",UserApp.getInstance().getPlatformName()+"::"+UserApp.getInstance().getDeviceId2()+"::"+UserApp.getInstance().getDeviceModelInfo());
        params.put("appInfo",UserApp.getAppType()+"::"+UserApp.getPackageName2()+"::"+UserApp.getAppVersion());
        params.put("itemId",url);
        params.put("hitType","3");
        params.put("hitTypeName","分享");
        params.put("tk",Long.toString(System.currentTimeMillis()));
        loader.postParams = params;
        loader.showProgress = false;
        loader.init(context, 1);
        loader.refreshData();
    }

    /**
     * Maps the four supported platforms to "1" to "4"; any other platform, including a null one,
     * gives "999".
     */
    private String platformCode(SHARE_MEDIA share_media){
        if (share_media==SHARE_MEDIA.QQ){
            return "1" ;
        }
        else if (share_media==SHARE_MEDIA.QZONE){
            return "2";
        }
        else if (share_media==SHARE_MEDIA.WEIXIN){
            return "3" ;
        }
        else if (share_media==SHARE_MEDIA.WEIXIN_CIRCLE){
            return "4" ;
        }else
            return "999" ;
    }

    /**
     * Compares by equals against the ShareTargets constants; a null or unmatched platform does
     * nothing.
     */
    public void shareByType(SharePlatform sharePlatform){
        if (sharePlatform!=null){
            if (sharePlatform.equals(ShareTargets.WEIXIN))
                shareToWeixin();
            else if (sharePlatform.equals(ShareTargets.WEIXIN_CIRCLE))
                shareToWeixinCircle();
            else if (sharePlatform.equals(ShareTargets.QQ))
                shareToQQ();
            else if (sharePlatform.equals(ShareTargets.QZONE))
                shareToQZone();
            else if (sharePlatform.equals(ShareTargets.SYSTEM))
                shareBySystem();
        }
    }

}
