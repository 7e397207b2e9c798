/*
 * Drives image selection through other activities. showSourceDialog, openGallery, pickFromAlbum
 * and takePhoto each start an activity with a request code, and the host activity must forward the
 * result to onActivityResult with that code and the returned Intent. Depending on cropSize and
 * scaleImage, each result is then sent to the system crop activity (which returns with code
 * 10004), decoded, shrunk and saved as a timestamped JPEG, or passed on directly. The final Uri
 * goes to callback if one is set, and camera capture and crop output share the single tempPath
 * file.
 */
package com.lorrazo.weixun.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorrazo.ba.app.UserApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图像选取工具。
 * <p/>
 * 启动图像文件选取处理流程。
 * <ul>
 * <li>首先显示源选择器（显示相册、拍照选项）</li>
 * <li>图象保存为文件</li>
 * <li>启动裁剪处理流程</li>
 * <li>保存结果文件</li>
 * <li>启动回调接口，传输保存后文件的Uri</li>
 * <li>回调完毕后不删除文件。</li>
 * </ul>
 */
@SuppressLint("SimpleDateFormat")
public class ImagePicker {
    public static interface PickCallback {
        public void onImageSelected(Uri imageUri);
    }

    /**
     * While this is null, every result is dropped without notice.
     */
    public PickCallback callback = null;
    /**
     * This is read only when cropSize is 0: true decodes, shrinks and re-saves the image, while
     * false hands the source Uri through unchanged.
     */
    public boolean scaleImage = true;
    /**
     * This is the side in pixels of the square crop output; any value above 0 sends results
     * through cropImage and takes precedence over scaleImage.
     */
    public int cropSize = 0;

    protected Activity activity;

    /**
     * The path is computed once, when the picker is constructed; camera captures and crop output
     * both write this same file, so each new capture replaces the last.
     */
    public String tempPath = createTempPath();

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * 启动相册选取操作。
     */
    public void openGallery() {
        startPicker("image/*");
    }

    /**
     * 显示相册选取源选项（显示相册、拍照选项）
     */
    public void showSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请选择");
        builder.setItems(new String[]{"从相册选择", "拍照"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // which is the index of the tapped item, 0 for the album and 1 for the
                        // camera; any other value does nothing.
                        switch (which) {
                            case 0:
                                pickFromAlbum();
                                break;
                            case 1:
                                takePhoto();
                                break;
                        }

                    }
                });
        builder.create().show();
    }

    public void pickFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        activity.startActivityForResult(intent, 10003);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(tempPath)));
        activity.startActivityForResult(intent, 10002);
    }

    private void startPicker(String mimeType) {
        // 调用系统图片浏览器
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        // 仅打开文档
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // If no app can handle the chooser, a message is shown instead of letting the exception
        // escape.
        try {
            activity.startActivityForResult(
                    Intent.createChooser(intent, "请选择文件"),
                    10001);
        } catch (ActivityNotFoundException e) {
            UserApp.showMessage("未找到文件管理器");
        }
    }

    /**
     * 处理选取完成操作。
     *
     * @param requestCode 请求代码
     * @param data        选择映像的意图数据
     */
    public void onActivityResult(int requestCode, Intent data) {
        // The request code decides where the image comes from: codes 10001 and 10003 read the
        // picked Uri from data, 10002 reuses tempPath, and 10004 reads the cropped bitmap from the
        // extras.
        switch (requestCode) {
            case 10001:// 文件选取返回
                Uri srcUri = data.getData();
                if (cropSize > 0) {
                    cropImage(srcUri, cropSize);
                } else {
                    if (scaleImage) {
                        handleScaledImage(srcUri);
                    } else {
                        deliverResult(srcUri);
                    }
                }
                break;
            case 10002:// 拍照返回
                Uri dstUri = Uri.fromFile(new File(tempPath));
                if (cropSize > 0) {
                    cropImage(dstUri, cropSize);
                } else {
                    if (scaleImage) {
                        handleScaledImage(dstUri);
                    } else {
                        deliverResult(dstUri);
                    }
                }
                break;
            case 10003:// 相册选取返回
                if (data != null) {
                    if (cropSize > 0) {
                        Uri srcUri1 = data.getData();
                        cropImage(srcUri1, cropSize);
                    } else if (scaleImage) {
                        Uri srcUri1 = data.getData();
                        handleScaledImage(srcUri1);
                    } else {
                        deliverResult(data.getData());
                    }
                }
                break;
            case 10004:// 从剪切图片返回的数据
                if (data != null) {
                    System.out.println("PHOTO_REQUEST_CUT");
                    // Because return-data was set in cropImage, the crop activity puts the cropped
                    // bitmap in the "data" extra; it is saved to a new timestamped file rather
                    // than read from tempPath.
                    Bitmap bitmap = data.getExtras().getParcelable("data");
                    String path = createTimestampPath();
                    BitmapUtils.saveJpeg(bitmap, path);
                    File pictureFile = new File(path);
                    deliverResult(Uri.fromFile(pictureFile));
                }
                break;
        }
    }

    private void handleScaledImage(Uri srcUri) {
        // Any CtRuntimeException thrown by loading or saving propagates out through
        // onActivityResult to the host activity.
        Bitmap bitmap = BitmapUtils.loadBitmap(activity.getContentResolver(),
                srcUri);
        String path = createTimestampPath();
        BitmapUtils.saveJpeg(bitmap, path);
        File pictureFile = new File(path);
        deliverResult(Uri.fromFile(pictureFile));
    }

    private void deliverResult(Uri uri) {
        if (callback != null) {
            callback.onImageSelected(uri);
        }
    }

    private void cropImage(Uri uri, int aspectMax) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect ratio with equal outputX and outputY asks for a square of side aspectMax;
        // for example, a cropSize of 200 gives a 200x200 image.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", aspectMax);
        intent.putExtra("outputY", aspectMax);
        intent.putExtra("scale", true);
        // Output is written to the temporary file, and the bitmap is also returned through
        // return-data.
        intent.putExtra("output", Uri.fromFile(new File(tempPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, 10004);
    }

    private String createTempPath() {
        return UserApp.getAppStorageDir() + "/camera_tmp.jpg";
    }

    private String createTimestampPath() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, followed by date and time digits, so file names are
        // unique only to the second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String filePath = UserApp.getAppStorageDir() + "/" + dateFormat.format(date) + ".jpg";
        return filePath;
    }
}
