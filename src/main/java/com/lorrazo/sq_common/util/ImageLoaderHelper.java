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
    private static DisplayImageOptions displayOptions = null;
    private static ImageLoadingListener
            loadingListener = null;

    public static synchronized ImageLoaderHelper getInstance() {
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }
        return instance;
    }

    private static void initLoader(Context context) {
        if (!"1".equals(UserApp.getInstance().getCityInfo("APP_SETTINGS.IMGLOADER_INITED"))) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration
                    .Builder(context)
                    .memoryCacheExtraOptions(480, 800)
                    .a(480, 800, null)
                    .a(3)
                    .b(4)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .a()
                    .a(new com.nostra13.universalimageloader.a.b.a.b(2 * 1024 * 1024))
                    .c(2 * 1024 * 1024)
                    .d(13)
                    .a(new com.nostra13.universalimageloader.a.a.a.b(context.getApplicationContext().getCacheDir()))
                    .e(50 * 1024 * 1024)
                    .f(100)
                    .a(new com.nostra13.universalimageloader.a.a.b.b())
                    .imageDownloader(new BaseImageDownloader(context))
                    .a(new com.nostra13.universalimageloader.core.a.a_2(false))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .c();
            ImageLoader.getInstance().init(config);
            UserApp.getInstance().putCityObject("APP_SETTINGS.IMGLOADER_INITED", (Object) "1");
        }
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .b(true)
                    .c(true)
                    .d(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .a(false)
                    .a();
        }
        if (loadingListener == null) {
            loadingListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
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
        initLoader(context);
        ImageLoader.getInstance()
                .displayImage("file://" + inPicPath, img, displayOptions, loadingListener);
    }

    public void displayImageWithOptions(Context context, String inPicPath, ImageView img, DisplayImageOptions displayOptions) {
        initLoader(context);
        ImageLoader.getInstance()
                .displayImage("file://" + inPicPath, img, displayOptions, loadingListener);
    }

}
