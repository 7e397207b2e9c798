/*
 * Starts the platform camera, gallery, crop screen or the app's SelectMediaActivity for a host
 * activity, and writes bitmaps into the cache directory. Every launch goes through
 * activity.startActivityForResult with a fixed request code, so results arrive in the host's
 * onActivityResult, which must tell them apart: 1000 gallery, 1001 camera from the image dialog,
 * 1002 camera from the media dialog, 1004 media selector, 1006 crop. Camera and crop write to a
 * file path the caller supplies, usually from generateImageFilePath or getTempCropPath, so the
 * caller must keep that path to read the image afterwards.
 */
package com.lorrazo.sq_common.picker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePicker {
    protected Activity activity;
    public ImagePicker(Activity activity) {
        this.activity = activity;
    }
    /**
     * Both dialogs offer the same camera and local-image choices. Here the camera uses code 1001,
     * and the local-image choice opens the system gallery.
     */
    public void showImageSourceDialog(final String savePath) {
        UserApp.createAlertBuilder((Context) activity)
                .setTitle("请选择")
                .setItems(new String[] { "拍照", "本地图片" },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    captureImage(savePath,1001);
                                } else if (which == 1) {
                                    openGallery();
                                }
                            }
                        }).show();
    }
    /**
     * Here the camera uses code 1002, and the local-image choice opens SelectMediaActivity instead
     * of the gallery.
     */
    public void showMediaSourceDialog(final String savePath) {
        UserApp.createAlertBuilder((Context) activity)
                .setTitle("请选择")
                .setItems(new String[] { "拍照", "本地图片" },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    takePhoto(savePath);
                                } else if (which == 1) {
                                    openMediaSelector();
                                }
                            }
                        }).show();
    }
    public void openMediaSelector(){
        Intent intent = new Intent(activity, SelectMediaActivity.class);
        intent.putExtra("intent_media_type",1);
        activity.startActivityForResult(intent, 1004);
    }
    public void takePhoto(String savePath) {
        captureImage(savePath,1002);
    }
    public void captureImage(String savePath,int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full picture to this file, so savePath must name a location
        // that can be written.
        Uri u = Uri.fromFile(new File(savePath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
        activity.startActivityForResult(intent, requestCode);
    }
    public String generateImageFilePath() {
        // 照片命名
        Date date = new Date(System.currentTimeMillis());
        // Names carry the time to the second, so two calls within one second return the same path,
        // and the later photo overwrites the earlier one.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");
        String cameraPath = UserApp.getCacheDirPath() + "/"
                + dateFormat.format(date) + ".jpg";
        return cameraPath;
    }
    public String getTempCropPath()
    {
        // The name is fixed, so each crop replaces the previous temporary file.
        return DataUtil.preparePath(UserApp.getCacheDirPath() + "/" + "tempcrop.jpg");
    }
    public void openGallery() {
        openGalleryForResult(1000);
    }
    public void openGalleryForResult(int requestCode) {
        // ACTION_PICK over external image media returns the chosen image's URI in the result.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public void cropImage(Uri data,String filePath)
    {
        // The default crop is a 2:1 frame scaled to 480 by 240 pixels.
        cropImage(data,filePath,2,1,480,240);
    }

    /**
     * 调用系统的裁剪图片功能
     * @param data 图片的URI
     * @param filePath 保存路径
     * @param aspectX X轴比例
     * @param aspectY Y轴比例
     * @param outputX 保存图片宽度
     * @param outputY 保存图片高度
     */
    public void cropImage(Uri data,String filePath,int aspectX,int aspectY,int outputX,int outputY){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // With return-data set to false, the bitmap is not put in the result intent; the cropped
        // image is read from filePath instead.
        intent.putExtra("return-data", false);
        activity.startActivityForResult(intent, 1006);
    }

    public String saveBitmap(Bitmap bitmap,String fileKey) throws Exception {
        // fileKey is the file name inside the cache directory, and an existing file with that name
        // is overwritten.
        String filename = DataUtil.preparePath(UserApp.getCacheDirPath() + "/" + fileKey);
        File file = new File(filename);
        FileOutputStream out = new FileOutputStream(file);
        // Writes JPEG at quality 90. Any exception from opening or writing the stream propagates
        // to the caller.
        bitmap.compress(Bitmap.CompressFormat.JPEG,90,out);
        out.flush();
        out.close();
        return  filename;
    }

}
