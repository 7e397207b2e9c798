package com.lorrazo.sq_common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.views.ScaleImageView;
import com.lorrazo.sq_common.views.SelfAdaptHeightImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoaderHelper {

    private static ImageLoaderHelper instance = null;
    /**
     * Built on the first initLoader call and reused by every later call, whichever instance makes
     * it.
     */
    private static DisplayImageOptions displayOptions = null;
    private static ImageLoadingListener
            loadingListener = null;

    /**
     * Synchronized so concurrent first calls create only one instance; the instance holds no
     * fields of its own, and all loader state is static.
     */
    public static synchronized ImageLoaderHelper getInstance() {
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }
        return instance;
    }

    private static void initLoader(Context context) {
        // The init flag is read from UserApp rather than a static field, so the global loader is
        // configured only while that stored value is not "1"; init runs before the flag is
        // written.
        if (!"1".equals(UserApp.getInstance().getCityInfo("APP_SETTINGS.IMGLOADER_INITED"))) {
            // Decoded images are bounded to 480x800 for memory and disk caching, three download
            // threads run in FIFO order, and disk files in the app cache directory are named by
            // hash code.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration
                    .Builder(context)
                    .memoryCacheExtraOptions(480, 800)
                    .diskCacheExtraOptions(480, 800, null)
                    .threadPoolSize(3)
                    .threadPriority(4)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .memoryCacheSizePercentage(13)
                    .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(context.getApplicationContext().getCacheDir()))
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(100)
                    .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
                    .imageDownloader(new BaseImageDownloader(context))
                    .imageDecoder(new com.nostra13.universalimageloader.core.decode.BaseImageDecoder(false))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .build();
            ImageLoader.getInstance().init(config);
            UserApp.getInstance().putCityObject("APP_SETTINGS.IMGLOADER_INITED", "1");
        }
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(false)
                    .build();
        }
        if (loadingListener == null) {
            loadingListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Views of these two types keep what they show while loading; any other
                    // ImageView gets the loading drawable.
                    if (view instanceof ScaleImageView) {
                        return;
                    }
                    if (view instanceof SelfAdaptHeightImageView) {
                        return;
                    }
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource(R.drawable.ic_picture_loading);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Failures and cancellations both show the same load-failed drawable.
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource(R.drawable.ic_picture_loadfailed);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource(R.drawable.ic_picture_loadfailed);
                    }
                }
            };
        }
    }

    public void displayImage(Context context, String inPicPath, ImageView img) {
        // initLoader must run first, since displayOptions and loadingListener stay null until it
        // does.
        initLoader(context);
        ImageLoader.getInstance()
                .displayImage("file://" + inPicPath, img, displayOptions, loadingListener);
    }

    /**
     * The parameter shadows the static displayOptions, so the caller's options replace the shared
     * ones while the shared listener still applies.
     */
    public void displayImageWithOptions(Context context, String inPicPath, ImageView img, DisplayImageOptions displayOptions) {
        initLoader(context);
        ImageLoader.getInstance()
                .displayImage("file://" + inPicPath, img, displayOptions, loadingListener);
    }

}
