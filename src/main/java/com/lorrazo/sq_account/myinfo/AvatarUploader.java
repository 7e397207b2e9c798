/*
 * Lets the user replace their avatar. A dialog offers the camera or the gallery, the chosen image
 * goes to a system crop activity, and the cropped picture is shown, saved as a JPEG and uploaded.
 * The host activity must pass its onActivityResult calls here, because request codes 10002
 * (camera), 10003 (gallery) and 10004 (crop) link each step to the next. tempPhotoPath and
 * cropPath carry file locations between these steps. sessionId ties the file upload to the later
 * setPortrait request.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.wisq_account.R;

import java.io.File;
import java.io.FileOutputStream;

public class AvatarUploader {
    private Activity activity;
    /**
     * Set by showPickDialog before each pick. The camera writes its photo here, and saveBitmap
     * later overwrites the same path with the cropped JPEG.
     */
    private String tempPhotoPath; // 临时照片
    /**
     * Set by startCrop. The crop activity writes its output here, and case 10004 decodes this file
     * when the result carries no inline bitmap.
     */
    private String cropPath;

    /**
     * Used only by submitPortrait, to resolve the portrait cache keys that it evicts.
     */
    private CtDataLoader dataLoader;

    public AvatarUploader(Activity activity, CtDataLoader dataLoader) {
        this.activity = activity;
        this.dataLoader = dataLoader;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture, pick or crop ends the chain here and changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 10002:
                // The photo is read from the path chosen in showPickDialog, which was passed as
                // EXTRA_OUTPUT. If that file does not exist, nothing happens.
                File file = new File(tempPhotoPath);
                if (file.exists()) {
                    startCrop(Uri.fromFile(file), 150);
                }
                break;
            case 10003:
                if (data != null) {
                    // The gallery returns the picked image's URI in the result Intent, and that
                    // URI is cropped directly.
                    startCrop(data.getData(), 150);
                }
                break;
            case 10004:
                // Uses an inline bitmap from the "data" extra if the crop result has one;
                // otherwise it decodes the file at cropPath. startCrop requests return-data false,
                // so the file fallback covers that case.
                Bundle extras = data != null ? data.getExtras() : null;
                Bitmap bitmap = null;

                if (extras != null) {
                    bitmap = (Bitmap) extras.getParcelable("data");
                }
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(cropPath);
                }

                // The activity's layout must contain R.id.userPatrat, because the cast view is
                // used without a null check.
                ImageView userPatrat = (ImageView) activity.findViewById(R.id.userPatrat);
                userPatrat.setImageBitmap(bitmap);

                // If both sources gave a null bitmap, compress in saveBitmap throws. That error,
                // like any file write or upload setup failure, lands in the catch and is shown to
                // the user.
                try {
                    String filePath = saveBitmap(bitmap);
                    uploadAvatar(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    UserApp.showMessage("上传头像出错：" + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示修改头像的对话框
     */
    public void showPickDialog() {

        // Index 0 opens the camera and index 1 the gallery, so the order of these items must match
        // the cases of the which switch below.
        final String[] items = new String[]{"拍照", "相册"};
        AlertDialog.Builder builder = UserApp.createAlertBuilder((Context) activity);
        builder.setTitle("选择获取图片方式");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        //用户选择直接拍照获取图片
                        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Each choice resets tempPhotoPath before starting its activity, so
                        // onActivityResult and saveBitmap work on the file of the latest pick.
                        tempPhotoPath = DataUtil.checkFilePath(UserApp.getCacheDirPath() + "/cap2_photo.jpg");
                        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPhotoPath)));
                        activity.startActivityForResult(it, 10002);
                        break;
                    case 1:
                        //用户选择从相册中选择图片
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        tempPhotoPath = DataUtil.checkFilePath(UserApp.getCacheDirPath() + "/cap1_photo.jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPhotoPath)));
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        activity.startActivityForResult(intent, 10003);
                        break;
                    default:
                }
            }
        });
        AlertDialog dialog = builder.create();
        UserApp.showDialog(dialog);
    }

    /**
     * Starts the crop activity on the image at uri and asks for a square size x size result (150 x
     * 150 from both callers). The result is written as a JPEG to cropPath rather than returned
     * inline, and it comes back as request 10004.
     */
    private void startCrop(Uri uri, int size) {
        // The file name is the same for every crop, so each crop overwrites the previous output.
        cropPath = DataUtil.checkFilePath(UserApp.getCacheDirPath() + "/userlogo.jpg");

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");//可裁剪
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cropPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", false);

        activity.startActivityForResult(intent, 10004);
    }

    /**
     * 保存裁剪之后的图片数据
     */
    public String saveBitmap(Bitmap bitmap) throws Exception {
        // Writes over tempPhotoPath, so the uploaded file is the cropped JPEG at quality 90, not
        // the original capture. showPickDialog must have set tempPhotoPath first.
        String avatarPath = DataUtil.checkFilePath(tempPhotoPath);
        File tempAvatar = new File(avatarPath);
        FileOutputStream fos = new FileOutputStream(tempAvatar);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.flush();
        fos.close();
        return avatarPath;
    }

    /**
     * Created on the first upload and reused by every later upload from this instance.
     * submitPortrait sends the same value as attachSessionId, which links the uploaded file to the
     * portrait change.
     */
    private String sessionId = "";

    private void uploadAvatar(final String filePath) {
        if (sessionId.length() == 0)
            sessionId = DataUtil.newSessionId();

        CtWebUploader webFileUpload = new CtWebUploader();
        // afterFetchData goes on to submitPortrait, and onDataLoaded shows a success message and
        // broadcasts an Intent with the action CHANGETX.
        CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {

            @Override
            public void afterFetchData() {
                submitPortrait();
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("上传头像操作中止");
            }

            @Override
            public void onDataError(String errorMsg) {
                UserApp.showMessage("上传头像出错：" + errorMsg);
            }

            @Override
            public void onDataLoaded(CtDataLoader sender) {
                UserApp.showMessage("成功修改了头像");
                Intent intent = new Intent("CHANGETX");
                activity.sendBroadcast(intent);
            }

        };
        String urlString = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
        webFileUpload.init(activity, evt, urlString, null, filePath);

    }

    /**
     * Asks the server to set the user's portrait from the attachment uploaded under sessionId. The
     * loader runs with no progress shown and with dontUseAsyncTask set, and the URL keeps its
     * ${USERID} placeholders as written.
     */
    protected void submitPortrait() {
        CtUrlDataLoader webLoader = new CtUrlDataLoader();

        webLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader sender) {
                // On success, drops the cached images stored under the two keys that
                // dataLoader.checkSpecValue returns for the portrait templates.
                CtWebImageLoader.removeImageCacheByKey(dataLoader.checkSpecValue("Portrait_1_${USERID}"));
                CtWebImageLoader.removeImageCacheByKey(dataLoader.checkSpecValue("Portrait_0_${头像编号}"));
            }

            @Override
            public void onDataError(String errorMsg) {
                // Failures and cancellations are thrown as runtime exceptions here instead of
                // being shown as messages.
                throw new CtRuntimeException(errorMsg);
            }

            @Override
            public void onDataCanceled() {
                throw new CtRuntimeCancelException();
            }
        });
        // sessionId is URL-encoded in this URL, while the upload URL inserts it unencoded.
        webLoader.custDataUrl = UserApp.getServerBaseUrl() + "ctuser.nx?action=setPortrait&&userId=${USERID}&resId=${USERID}&resType=1&attachSessionId=" + NetUtil.urlEncode(sessionId);
        webLoader.init(activity, 1);
        webLoader.showProgress = false;
        webLoader.dontUseAsyncTask = true;
        webLoader.loadData();
    }
}
