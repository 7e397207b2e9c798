package com.lorrazo.sq_events.publish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActEnvHelper.OnCtViewUrlExecEvent;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_events.R;
import com.lorrazo.weixun.image.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BPublishActivity extends Activity{
    /**
     * Created once in onCreate and sent with every upload, so all files uploaded from this screen
     * share one attachment session.
     */
    public String sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bpublish);
        sessionId = DataUtil.createSessionId();
        // urlExecEvent is set by a field initializer, so it already exists when onCreate passes it
        // here.
        CtActEnvHelper.createCtTagUI(this, null, this.urlExecEvent);
    }

    public OnCtViewUrlExecEvent urlExecEvent = new OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };

    /**
     * Returns true when the URL was one of the two commands and was consumed, false so other
     * handling can take it; only the prefix is checked, so anything after it is ignored.
     */
    public boolean handleUrl(View view, String url) {
        if (url.startsWith("cmd://return/")) {
            if (canLeave) goBack();
            else {
                // While canLeave is false, the return command is refused with a message instead of
                // leaving.
                UserApp.showMessage("正在上传，请不要退出");
            }
        } else if (url.startsWith("cmd://publish/")) {
            publish();
        } else {
            return false;
        }
        return true;
    }

    public void goBack() {
    }

    /**
     * When false, the return command is refused; the default upload error and cancel paths set it
     * back to true.
     */
    public boolean canLeave = true;
    /**
     * Set as soon as a gallery picture comes back, before the crop result arrives.
     */
    public boolean hasPickedImage = false;
    /**
     * Fixed cache file the crop activity writes into, so each crop overwrites the previous one.
     */
    public String tempImagePath = DataUtil.resolvePath(UserApp.getCacheDirPath() + "/" + "tempcope.jpg");
    public String coverImagePath;
    public void publish() {
    }

    public int selectedScope = -1;
    /**
     * Display names in LEVEL order 0 to 3, the same order buildScopeList uses.
     */
    public String[] scopeNames = new String[]{"全省", "全市", "全区", "本社区"};
    // key: NAME(String), LEVEL(integer, 0-3)
    public List<Map<String, Object>> buildScopeList() {
        // Builds the scopes the current user may publish to, and the first matching role check
        // wins. A top admin or ROLETYPE "150" gets all four, a province admin all four, a city
        // admin levels 1 to 3, a district admin levels 2 and 3, and anyone else an empty list.
        List<Map<String, Object>> scopeList = new ArrayList<Map<String, Object>>();
        Map<String, Object> item;
        item = new HashMap<String, Object>();
        item.put("NAME", "全省");
        item.put("LEVEL", 0);
        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("NAME", "全市");
        item1.put("LEVEL", 1);
        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("NAME", "全区");
        item2.put("LEVEL", 2);
        Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("NAME", "本社区");
        item3.put("LEVEL", 3);
        if (OrgRoleManager.getInstance().isTopAdmin() || "150".equals(DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            scopeList.add(item);
            scopeList.add(item1);
            scopeList.add(item2);
            scopeList.add(item3);
        } else if (OrgRoleManager.getInstance().isProvinceAdmin()) {
            scopeList.add(item);
            scopeList.add(item1);
            scopeList.add(item2);
            scopeList.add(item3);
        } else if (OrgRoleManager.getInstance().isCityAdmin()) {
            scopeList.add(item1);
            scopeList.add(item2);
            scopeList.add(item3);
        } else if (OrgRoleManager.getInstance().isDistrictAdmin()) {
            scopeList.add(item2);
            scopeList.add(item3);
        }
        return scopeList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back press stops the default finish, so whether to leave is up to goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10000:
                    if (data != null) {
                        hasPickedImage = true;
                        // 480 by 240 matches the 2:1 aspect ratio that cropImage requests.
                        cropImage(data.getData(), 480, 240);
                    }
                    break;
                case 10004:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // The crop asks for return-data false, so the bitmap normally arrives
                            // as the tempImagePath file and is read by the fallback below.
                            bitmap = extras.getParcelable("data");
                        } else {
                            bitmap = null;
                        }
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeFile(tempImagePath);
                        }
                        try {
                            // The cover always goes to the same COVER.jpg path, replacing any
                            // earlier cover.
                            coverImagePath = getCoverImagePath();
                            BitmapUtils.saveJpeg(bitmap, coverImagePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            UserApp.getInstance().reportError(e);
                            UserApp.showMessage("获取图片出错：" + e.getMessage());
                        }
                        // The preview is set from the decoded bitmap even when saving it failed.
                        ImageView imageView = (ImageView) CtActEnvHelper.findViewOfCtName(this, "mainview");
                        if (imageView != null) {
                            imageView.setImageDrawable(new BitmapDrawable(bitmap));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void pickFromMediaLibrary() {
        Intent pic = new Intent(this, SelectMediaActivity.class).
                putExtra("intent_media_type", 1);
        startActivityForResult(pic, 10003);
    }

    public String captureImagePath;
    public void takePhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The path is stored before launching so it is known when the camera returns; the camera
        // writes the full picture there through EXTRA_OUTPUT.
        captureImagePath = newCaptureFilePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(captureImagePath)));
        startActivityForResult(intent, 10002);
    }

    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 10000);
    }

    @SuppressLint("SimpleDateFormat")
    public String newCaptureFilePath() {
        long c = System.currentTimeMillis();
        java.util.Date date = new java.util.Date(c);
        // The quoted IMG is literal text, so names are IMG_ followed by date and time to the
        // second; two captures within the same second get the same file name.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("'IMG'" + "_yyyyMMdd_HHmmss");
        return UserApp.getCacheDirPath() + "/" + sdf.format(date) + ".jpg";
    }

    public void cropImage(Uri uri, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // The cropped result is written to tempImagePath and read back when request 10004 returns.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempImagePath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 10004);
    }

    public String getCoverImagePath() {
        return DataUtil.resolvePath(UserApp.getCacheDirPath() + "/" + "COVER.jpg");
    }

    /**
     * When set, this receives every upload callback instead of the default handling in uploadFile.
     */
    public CtDataLoader.OnCtDataEvent dataEvent;
    /**
     * Counts successful uploads on the default path only, and each success then calls
     * onUploadDone.
     */
    public int uploadCount = 0;
    public void uploadFile(Object url) {
        CtWebUploader uploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent event = new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (dataEvent != null) dataEvent.onDataLoaded(loader);
                else {
                    uploadCount++;
                    onUploadDone();
                }
            }

            @Override
            public void onDataError(String errorInfo) {
                if (dataEvent != null) dataEvent.onDataError(errorInfo);
                else {
                    UserApp.showMessage("上传文件出错：" + errorInfo);
                    // After a failed upload the user may leave again.
                    canLeave = true;
                }
            }

            @Override
            public void onDataCanceled() {
                if (dataEvent != null) dataEvent.onDataCanceled();
                else {
                    UserApp.showMessage("上传文件操作中止");
                    canLeave = true;
                }
            }

            @Override
            public void afterFetchData() {
                if (dataEvent != null) dataEvent.afterFetchData();
            }

        };
        // The session ID in the URL ties this upload to the others from the same screen.
        String baseUrl = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
        // A String and a Uri go to different uploader entry points; any other type starts no
        // upload and no callback fires.
        if (url instanceof String) {
            uploader.init(this, event, baseUrl, null, (String)url);
        } else if (url instanceof Uri) {
            uploader.initUri(this, event, baseUrl, null, (Uri)url);
        }
    }

    public void onUploadDone() {}
}
