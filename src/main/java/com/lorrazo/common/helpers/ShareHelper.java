package com.lorrazo.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.common.image.ImageUtils;

import java.io.File;
import java.io.IOException;

public class ShareHelper {
    public static class AppShareUrlParser implements AppUrlParserIntf {

        @Override
        public String getParserName() {
            return "AppShareUrlParser";
        }
        @Override
        public String getDescribe() {
            return "用于分享信息，可以自动截屏";
        }

        @Override
        public String getSampleUrl() {
            return "app://share/?msg=分享信息&image=SCREENSHOT";
        }

        @Override
        public String getUrlProtocol() {
            return "app://share/";
        }
        @Override
        public boolean isMyUrl(String url) {
            // Unlike the notify-bar parser, this does not trim, so a URL with leading spaces is
            // not matched.
            return url.startsWith(getUrlProtocol());
        }

        @Override
        public boolean gotoUrl(Context pContext, String url) {
            if (!isMyUrl(url)) return false;
            String title=NetUtil.getUrlParam(url, "title");
            // When the type is empty, it falls back to "share".
            String type=NetUtil.getUrlParam(url, "type");
            // The image parameter arrives as a String, so it is handled as SCREENSHOT, APP_ICON or
            // a file path.
            share(pContext, null==type || type.length()==0?"share":type, title, NetUtil.getUrlParam(url, "msg"), NetUtil.getUrlParam(url, "image"));
            return true;
        }
    }
    /**
     * Computed once when the class loads; saved images go here, and isShareablePath always allows
     * files under it.
     */
    public static String shareImageDir = UserApp.getAppStorageDir() + "/bashareimg";
    public static String shareImagePrefix = "shareimg";
    /**
     * Counts images saved in this process: the first is shareimg.png, later ones shareimg_2.png,
     * shareimg_3.png and so on, so a later share does not overwrite an earlier file.
     */
    public static int shareImageCount = 0;

    /**
     * msg falls back to title, and the share stops with a message when both are blank. The intent
     * text uses the same fallback.
     */
    public static void share(Context context, String type, String title, String msg, Object image) {
        String content = msg;
        if (content==null || content.trim().length()==0) content = title;
        if (content==null || content.trim().length()==0) { UserApp.showMessage(UserApp.getResStringOrDefault("ba_share_no_data_to_share", "没有可分享的内容")); return; }
        // When handleShareInfo returns true, no chooser is shown; it receives the content after
        // the msg-to-title fallback, but before the default title is applied.
        if (UserApp.getInstance().handleShareInfo(context, type, content, image)) return;
        if (null==title || title.length()==0) {
            title = UserApp.getResStringOrDefault("ba_msg_share", "分享");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        Uri sharedUri=null;
        // Image sharing is on unless the city setting ENABLE_SHARE_IMAGES is exactly '0'; a
        // missing setting defaults to '1'.
        String cfg = UserApp.getInstance().getCityInfoOrDefault("APP_SETTINGS.ENABLE_SHARE_IMAGES", "1");
        if (image!=null && (!"0".equals(cfg))) {
            Bitmap bm = null;
            if (image instanceof Bitmap) bm = (Bitmap) image;
            else if (image instanceof String) {
                String path = (String) image;
                // use SCREENSHOT to share the current screenshot
                if ("SCREENSHOT".equals(path) && (context instanceof Activity)) {
                    bm = ImageUtils.takeScreenshot((Activity) context);
                } else if ("APP_ICON".equals(path) && (context instanceof Activity)) {
                    bm = ImageUtils.getAppIcon(context);
                } else if (isShareablePath(context, path)) {
                    // An accepted file path is attached directly rather than copied into
                    // shareImageDir.
                    sharedUri=Uri.fromFile(new File(path));
                }
            }
            if (bm!=null) {
                shareImageCount++;
                String imgSfx=shareImageCount>1?"_"+Integer.toString(shareImageCount):"";
                String fn=shareImagePrefix+imgSfx+".png";
                String sfxPath = shareImageDir+"/"+fn;
                ImageUtils.saveBitmap(bm, shareImageDir, fn);
                sharedUri = Uri.fromFile(new File(sfxPath));
            }
        }
        if (sharedUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, sharedUri);
            // Any attached stream sets the intent type to image/png, whatever the file is.
            intent.setType("image/png");
        }
        context.startActivity(Intent.createChooser(intent, UserApp.getResStringOrDefault("ba_share_choose_share_way", "请选择分享方式")));
    }

    /**
     * Allows files under shareImageDir, and otherwise any file outside the app's private data
     * directory, comparing canonical paths so that '..' segments and symlinks are resolved first.
     * If dataDir is null, every path is allowed; a canonicalisation error refuses the path.
     */
    private static boolean isShareablePath(Context context, String path) {
        try {
            String fp = new File(path).getCanonicalPath();
            if (isUnderDir(fp, shareImageDir)) return true;
            String dataDir = context.getApplicationInfo().dataDir;
            return dataDir == null || !isUnderDir(fp, dataDir);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A trailing separator is added before the prefix test, so a sibling such as /data/app2 is not
     * taken as inside /data/app; the directory itself also counts.
     */
    private static boolean isUnderDir(String canonicalPath, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return canonicalPath.equals(base) || canonicalPath.startsWith(prefix);
    }
}
