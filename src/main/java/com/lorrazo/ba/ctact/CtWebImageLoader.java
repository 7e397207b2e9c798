package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.ObjectLruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * web图片加载服务类，支持本地磁盘缓存机制
 *
 */

public class CtWebImageLoader {
    /**
     * Default disk cache table; the memory LRU cache is only read and written for loaders using
     * this table.
     */
    public static final String TABLE_CT_IMG_CACHE = "ct_image_cache";

    /**
     * Class instantiated by loadImageUrlToViewEx through newInstance, so it needs a public
     * no-argument constructor; assigning a subclass here changes how every view load is handled.
     */
    public static Class<?> ctWebImageLoaderClass = CtWebImageLoader.class;

    /**
     * A 1x1 bitmap whose single pixel is 0 (fully transparent) marks "no usable image" in the
     * memory cache; code detects it by that size and pixel rather than by identity, so a
     * downloaded 1x1 transparent image is treated the same way.
     */
    public static Bitmap nullBitmap = null;
    public static BitmapDrawable nullDrawable = null;
    static {
        nullBitmap = createNullBitmap();
        nullDrawable = new BitmapDrawable(nullBitmap);
    }

    /**
     * Created lazily by getLruCache; read it only through that method.
     */
    protected static ObjectLruCache<String, Bitmap> ctlruCache = null;
    /**
     * Loaders between init and doOnPostExec; guarded by synchronizing on the list itself, and
     * scanned by the context-cancel methods.
     */
    public static List<CtWebImageLoader> runningImgLoaders = new ArrayList<CtWebImageLoader>();

    public static boolean writeDebugLog = false;

    /**
     * Logs only when writeDebugLog is set, independent of UserApp.isDebugAllowed.
     */
    private static void ctImgLog(String s) {
        if (writeDebugLog)
            UserApp.logDebug(s);
    }

    private static Bitmap createNullBitmap() {
        Bitmap oRet = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        oRet.setPixel(0, 0, 0);
        return oRet;
    }

    /**
     * Maps a URL being downloaded to the start time, as a millisecond string, of the loader doing
     * it; ImgUrlLoader uses it to make other loaders of the same URL wait.
     */
    public static Map<String, String> loadingCtWebImgUrlInfo = new HashMap<String, String>();

    /**
     * Double-checked creation: the unsynchronized test makes later calls cheap, and the second
     * test inside the lock stops two first callers from each building a cache.
     */
    public static ObjectLruCache<String, Bitmap> getLruCache() {
        if (ctlruCache != null)
            return ctlruCache;
        synchronized (UserApp.getInstance()) {
            // Get memory class of this device, exceeding this amount will throw an
            // OutOfMemory exception.
            if (ctlruCache != null)
                return ctlruCache;
            // Memory class is in megabytes, so with 64 the limit is 1024 * 1024 * 64 / 8 =
            // 8,388,608 bytes.
            final int memClass = ((ActivityManager) UserApp
                    .getInstance().getSystemService(
                            Context.ACTIVITY_SERVICE)).getMemoryClass();

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = 1024 * 1024 * memClass / 8;

            ctlruCache = new ObjectLruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(Object key, Object value) {
                    // Weight is the bitmap's pixel bytes, so a 100x100 ARGB_8888 bitmap counts as
                    // 400 row bytes * 100 rows = 40,000 against the limit.
                    Bitmap bmp = (Bitmap) value;
                    // The cache size will be measured in bytes rather than number
                    // of items.
                    return bmp.getRowBytes() * bmp.getHeight();
                }
            };
            return ctlruCache;
        }
    }

    public static void loadImageUrlToView(Context cont, View imgView,
                                          String imgUrl) {
        loadImageUrlToViewEx(cont, imgView, imgUrl, false);
    }

    public static void loadImageUrlToViewEx(Context cont, View imgView,
                                            String imgUrl, boolean bAutoCancelOnActStop) {
        imgUrl = NetUtil.resolveUrl(imgUrl, cont);
        if (setImageDrawable(imgView, (imgUrl))) {
            // Clearing the loading tag here makes any earlier pending loader for this view drop
            // its result, because doOnPostExec only applies an image while the tag still equals
            // its URL.
            if (imgView.getTag() == null || imgView.getTag() instanceof String)
                CtActEnvHelper.setTagItemValue(imgView, "ct_web_img_loading_url", null);
            if (UserApp.isDebugAllowed())
                ctImgLog("web image cache loaded: " + imgUrl);
            return;
        }
        if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
            CtWebImageLoader wil;
            try {
                wil = (CtWebImageLoader) ctWebImageLoaderClass.newInstance();
            } catch (Exception e) {
                throw new CtRuntimeException(e);
            }
            // A null message means init shows no progress dialog for view loads.
            wil.loadingMessage = null;
            wil.autoCancelOnActStop = bAutoCancelOnActStop;
            wil.init(cont, imgView, imgUrl);
        }
    }

    /**
     * Context the loader belongs to; the context-cancel methods compare it by identity.
     */
    public Context theCtx;
    public View theView;
    public String imgUrl;
    public String cacheTableName = TABLE_CT_IMG_CACHE;
    /**
     * Disk cache lifetime in milliseconds, 30 * 60 * 1000 = 1,800,000 (30 minutes); a value of 0
     * or less stores nothing on disk or in memory. A "cacheExpireTm" URL parameter overrides it in
     * init.
     */
    public long cacheExpireTm = 30 * 60 * 1000;
    public String cacheType = "common_image";
    /**
     * Non-null by default, so calling init directly shows a modal progress dialog unless the
     * caller clears this first.
     */
    public String loadingMessage = "正在加载...";
    public ProgressDialog mProgressDlg = null;
    /**
     * Optional callbacks: afterFetchData runs on the worker thread after a download, the others
     * run on the main thread from doOnPostExec.
     */
    public CtDataLoader.OnCtDataEvent dataEvt = null;

    public boolean autoCancelOnActStop = false;

    /**
     * Set by cancelDataLoading; the worker checks it between steps and doOnPostExec treats any
     * result as cancelled once it is set.
     */
    protected boolean queryCanceled = false;
    protected boolean canceledByActivity = false; // 被activity取消时置位
    /**
     * URL whose connections cancelDataLoading aborts; nulled after cancel or success.
     */
    protected String queryingUrl = null;
    protected ImgUrlLoader imgloaderTsk;

    /**
     * Extra request headers passed to NetUtil.requestDataWithBody for every download by this
     * loader.
     */
    public Map<String, Object> headerInfo = null;


    /**
     * Must run on the main thread, because it starts an AsyncTask and may show a dialog; the
     * thread check comes after the tag and placeholder are set, so those are already applied when
     * it throws. Returns before starting a task when the view already waits for this URL, leaving
     * imgloaderTsk null.
     */
    public void init(Context cont, View iv, String imgUrl) {
        theCtx = cont;
        theView = iv;
        this.imgUrl = imgUrl;
        queryingUrl = imgUrl;

        // 如果当前view已经在加载相同的url，则不重复发起
        String s = CtActEnvHelper.getTagItemValue(theView, "ct_web_img_loading_url");
        if(s != null && s.equals(imgUrl)){
            return;
        }
        // The tag item is written only when the view's tag is empty or a String; with any other
        // tag object the duplicate check and the stale-result check in doOnPostExec do not apply.
        if(theView != null && (theView.getTag() == null || theView.getTag() instanceof String)){
            CtActEnvHelper.setTagItemValue(theView, "ct_web_img_loading_url", imgUrl);
        }

        String cacheKey = UserApp.getCacheKey(this.imgUrl);
        Bitmap bp = getLruCache().get(cacheKey);
        // A missing entry or the empty-image marker shows the "loadingImgRes" drawable named in
        // the URL, if any; a real bitmap is shown now, and the task still runs and normally finds
        // it again through loadImageOfUrlFromCache.
        if (bp == null || (bp.getWidth() == 1 && bp.getHeight() == 1 && bp.getPixel(0, 0) == 0)) {
            s = NetUtil.getUrlParam(imgUrl, "loadingImgRes");
            if(s != null && s.length() > 0){
                setImageDrawable(theView, "res://drawable/" + s);
            }
        } else {
            doSetImgToView(theView, new BitmapDrawable(bp), null);
        }

        s = NetUtil.getUrlParam(imgUrl, "cacheExpireTm");
        if(s != null && s.length() > 0) cacheExpireTm = UserApp.parseTimeUnit(s);

        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("WebImage异步任务只能在主线程中调用");

        if (loadingMessage != null) {
            // Create a progressdialog
            mProgressDlg = UserApp.createProgressDialog(theCtx);

            mProgressDlg.setMessage(loadingMessage);
            // Not cancellable by touch; only the back key handler below stops the load, and it
            // also consumes that key.
            mProgressDlg.setCancelable(false);

            final CtWebImageLoader loader = this;
            DialogInterface.OnKeyListener lis = new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    boolean oRet = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Cancel loading
                        loader.cancelDataLoading();
                        oRet = true;
                    }
                    return oRet;
                }
            };
            mProgressDlg.setOnKeyListener(lis);
            // Nulling the field on dismiss keeps doOnPostExec from dismissing a dialog that is
            // already gone.
            DialogInterface.OnDismissListener disLis = new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    loader.mProgressDlg = null;
                }
            };

            mProgressDlg.setOnDismissListener(disLis);
            UserApp.showDialog(mProgressDlg);
        }
        // ImgUrlLoader is an inner class, so ctwImgLoader is set to the same loader its outer
        // reference already points to.
        imgloaderTsk = new ImgUrlLoader();
        imgloaderTsk.ctwImgLoader = this;
        // Registering the loader before execute lets the context-cancel methods find it. The entry
        // is removed in doOnPostExec, which onCancelled calls too.
        synchronized (runningImgLoaders) {
            runningImgLoaders.add(this);
        }
        imgloaderTsk.execute();
    }

    /**
     * 自动终止指定上下文中所有发起的网络连接
     */
    public static void autoCancelImageTasksOfContext(
            android.content.Context cont) {
        synchronized (runningImgLoaders) {
            // Walking backwards keeps indexes valid while entries are removed, so no loader is
            // skipped.
            for (int i = runningImgLoaders.size() - 1; i >= 0; i--) {
                CtWebImageLoader el = runningImgLoaders.get(i);
                // Only loaders started with autoCancelOnActStop are stopped;
                // cancelImageTasksOfContext below stops all of them for the context.
                if (el.theCtx == cont && el.autoCancelOnActStop) {
                    runningImgLoaders.remove(i);
                    el.canceledByActivity = true;
                    ctImgLog("load web image: auto canceling by act - "
                            + el.queryingUrl);
                    el.cancelDataLoading();
                }
            }
        }
    }

    public static void cancelImageTasksOfContext(android.content.Context cont) {
        synchronized (runningImgLoaders) {
            for (int i = runningImgLoaders.size() - 1; i >= 0; i--) {
                CtWebImageLoader el = runningImgLoaders.get(i);
                if (el.theCtx == cont) {
                    runningImgLoaders.remove(i);
                    el.canceledByActivity = true;
                    ctImgLog("load web image: canceling by act - "
                            + el.queryingUrl);
                    el.cancelDataLoading();
                }
            }
        }
    }

    /**
     * Requires a started task: imgloaderTsk is only set once init gets past its duplicate check.
     * cancel(true) interrupts the worker, which may be sleeping in its wait loop, and makes
     * AsyncTask call onCancelled instead of onPostExecute.
     */
    public void cancelDataLoading() {
        queryCanceled = true;
        if (queryingUrl != null)
            NetUtil.abortConnectionsByUrl(queryingUrl);
        queryingUrl = null;
        imgloaderTsk.cancel(true);
    }

    /**
     * Polled by the worker: true after cancelDataLoading, after a context cancel, or when an
     * auto-cancel loader's Activity is finishing; any error while checking counts as not
     * cancelled.
     */
    private boolean isLoadCanceled() {
        if (queryCanceled)
            return true;
        try {
            if (canceledByActivity) {
                ctImgLog("load web image: canceled by act - " + imgUrl);
                return true;
            }
            if (autoCancelOnActStop && theCtx instanceof Activity) {
                if (((Activity) theCtx).isFinishing()) {
                    ctImgLog("load web image: canceled by act stop - "
                            + imgUrl);
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the tag only while it still holds this loader's URL, so a newer request on the same
     * view keeps its entry.
     */
    private void clearLoadingUrlTag() {
        if (theView != null && (theView.getTag() == null || theView.getTag() instanceof String)
                && imgUrl.equals(CtActEnvHelper.getTagItemValue(theView, "ct_web_img_loading_url")))
            CtActEnvHelper.setTagItemValue(theView, "ct_web_img_loading_url", null);
    }

    /**
     * Runs on the main thread from both onPostExecute and onCancelled, so dialog dismissal and
     * removal from runningImgLoaders happen on every outcome. The result is checked in order:
     * cancelled, then Throwable, then success.
     */
    public void doOnPostExec(Object oRes) {
        UserApp.dismissDialog(this.mProgressDlg);
        synchronized (runningImgLoaders) {
            runningImgLoaders.remove(CtWebImageLoader.this);
        }
        // A non-Drawable result, including the null returned on an md5 mismatch, ends this view's
        // wait so a later request for the same URL is not skipped by init.
        if (!(oRes instanceof Drawable) || queryCanceled)
            clearLoadingUrlTag();
        if (UserApp.isCancelOrInterrupt(oRes) || queryCanceled) {
            if (dataEvt != null) {
                dataEvt.onDataCanceled();
            }
            return;
        }
        if (oRes instanceof Throwable) {
            String errMsg = ((Throwable) oRes).getMessage();
            if (dataEvt != null) {
                dataEvt.onDataError(errMsg);
            }
            return;
        } else {
            // A success leaves nothing to abort, so a later cancelDataLoading aborts no
            // connection.
            queryingUrl = null;
            if (theView != null && (oRes instanceof Drawable)) {
                // With a non-String tag object the URL check is skipped and the image is always
                // applied.
                if(theView.getTag() == null || theView.getTag() instanceof String) {
                    // 仅在当前View仍在加载相同的url才进行回调
                    String s = CtActEnvHelper.getTagItemValue(theView, "ct_web_img_loading_url");
                    // The view has moved on to another URL, for example a recycled list row, so
                    // this image is dropped and onDataLoaded is not called.
                    if (!imgUrl.equals(s))
                        return;
                    CtActEnvHelper.setTagItemValue(theView, "ct_web_img_loading_url", null);
                }
                // A nullDrawable result shows the URL's "loadingImgRes" placeholder instead of the
                // empty marker.
                doSetImgToView(theView, (Drawable) oRes, imgUrl);
            }
            if (dataEvt != null) {
                dataEvt.onDataLoaded(null);
            }
        }
    }

    /**
     * Subclasses can override this to change how a downloaded image is applied; the cache-hit path
     * in init calls it too, with a null URL.
     */
    protected void doSetImgToView(View iv, Drawable dw, String imgUrl) {
        setImgToViewEx(iv, dw, imgUrl);
    }


    /**
     * Uses a fresh loader, so lookups go to the default table.
     */
    public static Map<String, Object> loadImgsFromCache(Object data) {
        CtWebImageLoader loader = new CtWebImageLoader();
        return loader.doLoadImgsFromCache(data);
    }

    /**
     * Returns a map from each "IMGURL*" string value found in the data, at any nesting depth, to
     * the raw disk-cached data for it; URLs with no cached entry are left out, and an empty table
     * gives an empty map without walking the data.
     */
    public Map<String, Object> doLoadImgsFromCache(Object data) {
        Map<String, Object> cachedImgs = new HashMap<String, Object>();
        if (!UserApp.getInstance().hasData(cacheTableName)) {
            return cachedImgs;
        }
        if (data instanceof List) {
            List<Map<String, Object>> ds = DataUtil.toMapList(data);
            for (Map<String, Object> d : ds) {
                collectCachedImages(d, cachedImgs);
            }
        }
        if (data instanceof Map) {
            Map<String, Object> d = DataUtil.toMap(data);
            collectCachedImages(d, cachedImgs);
        }
        return cachedImgs;
    }

    private void collectCachedImages(Map<String, Object> dm,
                                     Map<String, Object> cachedImgs) {
        if (dm == null)
            return;
        for (String k : dm.keySet()) {
            Object v = dm.get(k);
            // Only keys beginning with "IMGURL" and holding a non-empty string are looked up; for
            // example keys IMGURL and IMGURL_SMALL both count, while a key named url does not.
            if (v instanceof String && k.startsWith("IMGURL")) {
                String imgUrl = DataUtil.toStr(v);
                if (imgUrl != null && imgUrl.length() > 0) {
                    Object d = UserApp.getInstance().getDataWithParam(
                            cacheTableName, UserApp.getCacheKey(imgUrl));
                    if (d != null)
                        cachedImgs.put(imgUrl, d);
                }
            }
            // Nested maps and lists of maps are searched recursively, so images inside sub-records
            // are collected too.
            if (v instanceof Map) {
                collectCachedImages(DataUtil.toMap(v), cachedImgs);
            }
            if (v instanceof List) {
                List<Map<String, Object>> ds = DataUtil.toMapList(v);
                for (Map<String, Object> d : ds) {
                    collectCachedImages(d, cachedImgs);
                }
            }
        }
    }

    /**
     * Downloads synchronously on the calling thread, one URL after another, so it should not be
     * called from the main thread; a failed download throws and stops the walk over the remaining
     * images.
     */
    public void downloadImgsToCache(Object data) {
        if (data instanceof List) {
            List<Map<String, Object>> ds = DataUtil.toMapList(data);
            for (Map<String, Object> d : ds) {
                downloadImagesInMap(d);
            }
        }
        if (data instanceof Map) {
            Map<String, Object> d = DataUtil.toMap(data);
            downloadImagesInMap(d);
        }
    }

    private void downloadImagesInMap(Map<String, Object> dm) {
        if (dm == null)
            return;
        for (String k : dm.keySet()) {
            Object v = dm.get(k);
            if (v instanceof String && k.startsWith("IMGURL")) {
                String imgUrl = DataUtil.toStr(v);
                if (imgUrl != null && imgUrl.length() > 0) {
                    saveImageOfUrlToCache(imgUrl);
                }
            }
            if (v instanceof Map) {
                downloadImagesInMap(DataUtil.toMap(v));
            }
            if (v instanceof List) {
                // List elements that are not maps are skipped.
                for (Object dj : (List<?>) v) {
                    if (dj instanceof Map)
                        downloadImagesInMap((Map<String, Object>) dj);
                }
            }
        }
    }

    /**
     * Stores the image without decoding it, so the return value of the Ex method is always null
     * here.
     */
    public void saveImageOfUrlToCache(String imgUrl) {
        saveImageOfUrlToCacheEx(imgUrl, false);
    }

    /**
     * 将URL存至本地磁盘缓存，返回Drawable
     */
    public Drawable saveImageOfUrlToCacheEx(String imgUrl, boolean needDrawable) {
        // Returns null for a null URL, for one that does not resolve to http(s), for an md5
        // mismatch, or when needDrawable is false.
        Drawable oRet = null;
        if (imgUrl != null) {
            imgUrl = NetUtil.resolveUrl(imgUrl, null);
            if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
                ctImgLog("loading web image: " + imgUrl);
                InputStream is = (InputStream) (NetUtil.requestDataWithBody(imgUrl,
                        null, headerInfo, UserApp.getInstance(), true));
                // A missing stream becomes an exception, which the worker turns into an
                // onDataError result.
                if (is == null)
                    throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_ctdata_image_download_failed", "下载图像内容失败"));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole body is buffered in memory because it is both written to the disk
                // cache and decoded.
                byte[] b = new byte[8192];
                // 读取出错时记录并抛出异常
                for (int len; ; ) {
                    try {
                        if ((len = is.read(b)) == -1)
                            break;
                        baos.write(b, 0, len);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new CtRuntimeException(e);
                    }
                }
                byte[] data = baos.toByteArray();
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // 校验图像文件md5
                String md5 = NetUtil.getUrlParam(imgUrl, "md5");
                // An "md5" URL parameter makes the download checked case-insensitively against the
                // MD5 of the bytes; on mismatch nothing is cached and null is returned.
                if (md5 != null && md5.length() > 0) {
                    md5 = md5.toLowerCase();
                    String imgmd5 = CryptUtil.md5Hex(data);
                    // A null digest becomes an empty string, which never equals a non-empty
                    // expected value, so the check fails.
                    if (imgmd5 == null)
                        imgmd5 = "";
                    imgmd5 = imgmd5.toLowerCase();
                    if (!md5.equals(imgmd5)) {
                        ctImgLog("load web image failed: md5 mismatch - "
                                + imgmd5);
                        return null;
                    } else {
                        ctImgLog("load web image md5 check ok - " + imgmd5);
                    }
                }


                // The disk key is derived from the resolved URL, the same key
                // loadImageOfUrlFromCache and removeImageCache use.
                String cacheKey = UserApp.getCacheKey(imgUrl);
                // Empty bodies are stored too; later reads turn them into the empty-image marker.
                if (cacheExpireTm > 0)
                    UserApp.getInstance().putDataEx(cacheTableName, cacheType,
                            cacheKey, data, cacheExpireTm);
                ctImgLog("loaded web image: size="
                        + Integer.toString(data.length));
                if (needDrawable) {
                    // An empty or undecodable body yields nullDrawable, never null, so the caller
                    // sees a success and setImgToViewEx shows the placeholder instead.
                    if (data.length == 0) {
                        if (cacheExpireTm > 0
                                && TABLE_CT_IMG_CACHE.equals(cacheTableName)) {
                            getLruCache().put(cacheKey, nullBitmap);
                        }
                        oRet = nullDrawable;
                    } else {
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                                data);
                        Bitmap bp = null;
                        try {
                            bp = BitmapFactory.decodeStream(bais);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (bp != null) {
                            bp.setDensity(Bitmap.DENSITY_NONE);
                            // Memory caching is limited to the default table, matching
                            // loadImageOfUrlFromCache, which only reads memory for that table.
                            if (cacheExpireTm > 0
                                    && TABLE_CT_IMG_CACHE
                                    .equals(cacheTableName)) {
                                getLruCache().put(cacheKey, bp);
                            }
                            oRet = new BitmapDrawable(bp);
                        } else {
                            if (cacheExpireTm > 0
                                    && TABLE_CT_IMG_CACHE
                                    .equals(cacheTableName)) {
                                getLruCache().put(cacheKey, nullBitmap);
                            }
                            oRet = nullDrawable;
                        }
                    }
                }
            }
        }
        return oRet;
    }

    /**
     * Background half of init. The first pass of the loop waits while another loader owns this URL
     * in loadingCtWebImgUrlInfo; the second pass rechecks the cache and downloads only on a miss.
     * Example: loader A starts downloading at 0 s, B starts at 1 s and polls every 200 ms; when A
     * finishes at 3 s and removes its entry, B's next poll proceeds, finds the cached image and
     * returns it without a second download.
     */
    class ImgUrlLoader extends AsyncTask<String, Integer, Object> {
        public CtWebImageLoader ctwImgLoader;

        @Override
        protected Object doInBackground(String... params) {
            Object oRet = null;
            try {
                // A loader cancelled before it starts returns a cancel exception at once.
                if (CtWebImageLoader.this.isLoadCanceled()) {
                    oRet = new CtRuntimeCancelException();
                } else {
                    boolean loadOk = false;
                    long startTm = System.currentTimeMillis();
                    while (true) {
                        String s;
                        // Set once no other loader holds the URL or the wait has passed 30
                        // seconds; the next iteration then tries the cache and downloads.
                        if (loadOk) {
                            // 已经有别的线程载入了相同图片，放弃以防止多次加载
                            s = CtWebImageLoader.this.cacheTableName;
                            // Returns from inside the loop, so afterFetchData is not called on a
                            // cache hit.
                            oRet = CtWebImageLoader.loadImageOfUrlFromCache(CtWebImageLoader.this.imgUrl, s);
                            if (oRet != null) {
                                CtWebImageLoader.ctImgLog("load web image: skipped because already loadded by other thread - " + CtWebImageLoader.this.imgUrl);
                                return oRet;
                            } else {
                                if (CtWebImageLoader.this.isLoadCanceled()) {
                                    oRet = new CtRuntimeCancelException();
                                    break;
                                }
                                long curTm = System.currentTimeMillis();
                                // Registering the current time claims the URL, making other
                                // loaders wait.
                                synchronized (loadingCtWebImgUrlInfo) {
                                    loadingCtWebImgUrlInfo.put(CtWebImageLoader.this.imgUrl, Long.toString(curTm));
                                }
                                try {
                                    if (CtWebImageLoader.this.isLoadCanceled()) {
                                        oRet = new CtRuntimeCancelException();
                                        break;
                                    }
                                    Map<String, Object> heads = new HashMap<String, Object>();
                                    heads.put("IMGURL", CtWebImageLoader.this.imgUrl);
                                    // The drawable comes back decoded from the downloaded bytes.
                                    oRet = ctwImgLoader.saveImageOfUrlToCacheEx(CtWebImageLoader.this.imgUrl, true);
                                    if (CtWebImageLoader.this.dataEvt != null)
                                        CtWebImageLoader.this.dataEvt.afterFetchData();
                                    break;
                                } finally {
                                    // The entry is removed only if it still holds this loader's
                                    // timestamp; if a waiter took over after a timeout and wrote
                                    // its own time, that newer claim is kept.
                                    synchronized (loadingCtWebImgUrlInfo) {
                                        if (DataUtil.toLong(loadingCtWebImgUrlInfo.get(CtWebImageLoader.this.imgUrl)) == curTm) {
                                            loadingCtWebImgUrlInfo.remove(CtWebImageLoader.this.imgUrl);
                                        }
                                    }
                                }
                            }
                        } else {
                            synchronized (loadingCtWebImgUrlInfo) {
                                if (loadingCtWebImgUrlInfo.containsKey(CtWebImageLoader.this.imgUrl)) {
                                    // 检测是否正在运行中或者时间太长
                                    long curTm = System.currentTimeMillis();
                                    // Stops waiting when the owner's claim is older than 30,000 ms
                                    // or this loader has waited more than 30,000 ms since
                                    // starting; e.g. an owner that started at 0 s is passed over
                                    // by a poll after 30 s, and the stale entry is removed before
                                    // this loader claims the URL.
                                    if (((curTm - DataUtil.toLong(loadingCtWebImgUrlInfo.get(CtWebImageLoader.this.imgUrl))) > 30000L) ||
                                            ((curTm - startTm) > 30000L)) {
                                        // 假如超过30秒，放弃等待以防止出现死锁
                                        loadingCtWebImgUrlInfo.remove(CtWebImageLoader.this.imgUrl);
                                        loadOk = true;
                                    }
                                } else loadOk = true;
                            }
                            if (!loadOk) {
                                // 等待正在进行的过程
                                try {
                                    // An interrupt from cancel(true) is swallowed here; the cancel
                                    // check just below then ends the loop.
                                    Thread.sleep(200); // 等待
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Checked on every iteration, so a cancelled waiter stops within about one
                        // 200 ms poll.
                        if (CtWebImageLoader.this.isLoadCanceled()) {
                            oRet = new CtRuntimeCancelException();
                            break;
                        }
                    }// for while
                }//isLoadCanceled
            } catch (Throwable e) {
                // Any failure becomes the result, and doOnPostExec reports its message through
                // onDataError.
                oRet = e;
                e.printStackTrace();
            }
            return oRet;
        }

        /**
         * Called instead of onPostExecute once the task is cancelled, so cleanup and
         * onDataCanceled still run.
         */
        @Override
        protected void onCancelled() {
            CtWebImageLoader.this.doOnPostExec(new CtRuntimeCancelException());
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            CtWebImageLoader.this.doOnPostExec(result);
        }
    }// end AsyncTask

    /**
     * Resolves the URL first so the key matches the one used when the image was saved.
     */
    public static void removeImageCache(String imgUrl) {
        if (imgUrl != null) {
            imgUrl = NetUtil.resolveUrl(imgUrl, null);
            String cacheKey = UserApp.getCacheKey(imgUrl);
            removeImageCacheByKey(cacheKey);
        }
    }

    /**
     * Deletes the row from the ct_image_cache table by id through UserApp.loadData, then drops the
     * memory copy so a later read cannot return the removed image.
     */
    public static void removeImageCacheByKey(String cacheKey) {
        String url = "sqldb://ct_image_cache/remove?id="
                + NetUtil.urlEncode(cacheKey);
        UserApp.getInstance().loadData(url, null);
        getLruCache().remove(cacheKey); // need to clear memory-cached version.
        ctImgLog("remove web image cache: " + cacheKey);
    }

    public static boolean setImageDrawable(View iv, String imgUrl) {
        if (iv == null || imgUrl == null)
            return false;
        imgUrl = NetUtil.resolveUrl(imgUrl, null);
        if (imgUrl.startsWith("res://")) {
            int resId = AppUrlManager.getAndroidResourceIdOfURL(imgUrl);
            // Views that already have a background, or are not ImageViews, get the resource as
            // background; an ImageView without one gets it as its image.
            if (resId > 0) {
                if (iv.getBackground() != null
                        || !(iv instanceof android.widget.ImageView)) {
                    iv.setBackgroundResource(resId);
                } else {
                    ((android.widget.ImageView) iv).setImageResource(resId);
                }
                return true;
            }
            return false;
        } else if (imgUrl.startsWith("http://")
                || imgUrl.startsWith("https://")) {

            Drawable bdr = loadImageOfUrlFromCache(imgUrl,
                    TABLE_CT_IMG_CACHE);
            if (bdr != null) {
                setImgToViewEx(iv, bdr, imgUrl);
                return true;
            }
        }
        return false;
    }

    public static void setImgToView(View iv, Drawable dw) {
        setImgToViewEx(iv, dw, null);
    }

    /**
     * The nullDrawable marker is never put on the view: with a URL its "loadingImgRes" placeholder
     * is shown, without one the view is left unchanged.
     */
    public static void setImgToViewEx(View iv, Drawable dw, String imgUrl) {
        if (iv != null) {
            if (dw == nullDrawable) {
                if (imgUrl != null) {
                    String s = NetUtil.getUrlParam(imgUrl, "loadingImgRes");
                    if (s != null && s.length() > 0) {
                        setImageDrawable(iv, "res://drawable/" + s);
                    }
                }
            } else {
                if (iv instanceof android.widget.ImageView) {
                    ((android.widget.ImageView) iv).setImageDrawable(dw);
                } else {
                    iv.setBackgroundDrawable(dw);
                }
            }
        }
    }

    public static Drawable loadImageOfUrlFromCache(String imgUrl,
                                                   String cacheTableName) {
        Drawable oRet = null;
        try {
            if (cacheTableName == null) {
                cacheTableName = TABLE_CT_IMG_CACHE;
            }
            imgUrl = NetUtil.resolveUrl(imgUrl, null);
            if (imgUrl.startsWith("res://")) {
                int resId = AppUrlManager.getAndroidResourceIdOfURL(imgUrl);
                if (resId > 0) {
                    return UserApp.getInstance().getResources()
                            .getDrawable(resId);
                }
            }
            String cacheKey = UserApp.getCacheKey(imgUrl);
            if (TABLE_CT_IMG_CACHE.equals(cacheTableName)) {
                Bitmap bm = getLruCache().get(cacheKey);
                if (bm != null) {
                    // A memory hit is only used while the disk entry is still valid according to
                    // checkData, so expired or removed images are not served from memory;
                    // otherwise the disk table is read.
                    if (UserApp.getInstance().checkData(cacheTableName,
                            cacheKey)) {
                        if (bm.getWidth() == 1 && bm.getHeight() == 1 && bm.getPixel(0, 0) == 0) {
                            oRet = nullDrawable;
                        } else {
                            oRet = new BitmapDrawable(bm);
                        }
                        return oRet;
                    }
                }
            }
            // On a disk hit the decoded bitmap, or the empty-image marker for empty or undecodable
            // bytes, is put into the memory cache for later reads.
            Object oResData = UserApp.getInstance().getDataWithParam(
                    cacheTableName, cacheKey);
            if (oResData != null) {
                byte[] data = (byte[]) oResData;
                if (data.length == 0) {
                    getLruCache().put(cacheKey, nullBitmap);
                    oRet = nullDrawable;
                } else {
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                            data);
                    Bitmap bp = null;
                    try {
                        bp = BitmapFactory.decodeStream(bais);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (bp != null) {
                        bp.setDensity(Bitmap.DENSITY_NONE);
                        getLruCache().put(cacheKey, bp);
                        oRet = new BitmapDrawable(bp);
                    } else {
                        getLruCache().put(cacheKey, nullBitmap);
                        oRet = nullDrawable;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oRet;
    }
}
