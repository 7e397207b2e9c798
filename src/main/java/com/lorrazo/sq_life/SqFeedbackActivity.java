/*
 * Collects a feedback text, an optional contact field and optional images, then posts them to the
 * server. The activity shares photoItems with the grid adapter, and the last entry is always an
 * empty map that stands for the add button, so real images are every entry except the last. On
 * submit, each image is uploaded under one session id, and the form is saved with that same id
 * only after every upload has succeeded. The same submit action also works as a command hook:
 * content that starts with a command prefix launches screens or apps instead of sending feedback.
 */
package com.lorrazo.sq_life;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.sq_common.selectlist.MediaPickerAdapter;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.ParamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqFeedbackActivity extends Activity {
    private GridView photoGrid;
    private MediaPickerAdapter photoAdapter;

    private EditText contactInput;
    private EditText contentInput;

    /** 已选图片 */
    private List<Map<String, Object>> photoItems = new ArrayList<Map<String, Object>>();
    private String cameraPhotoPath;

    /**
     * Created once per activity instance and used both in the upload URL and in the save request,
     * which is what links the uploaded files to the saved record.
     */
    private String sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_feedback);

        // Gives urlExecEvent to the helper; the URL tags it reports are passed on to
        // handleFeedbackCommand.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this,"middle_title","帮助与反馈");

        // Must be set before any upload can start, because uploadCoverImage builds its URL from
        // it.
        sessionId = DataUtil.newSessionId();

        initViews();
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View curView,
                                 String urlTag) {
            // Returning true tells the caller that the tag was consumed here.
            return handleFeedbackCommand(curView, urlTag);
        }
    };

    private void initViews(){
        contactInput = (EditText) findViewById(R.id.contact);
        contentInput = (EditText) findViewById(R.id.content);

        photoGrid = (GridView) findViewById(R.id.gv_photo);
        // Seeds the placeholder before the adapter exists, so the grid shows the add cell even
        // when no image has been picked.
        photoItems.add(new HashMap<String, Object>());
        this.photoAdapter = new MediaPickerAdapter(this, photoItems);
        this.photoAdapter.setShowAddButton(true);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Only the last cell, the add button, reacts to a click; clicks on images that are
                // already picked are ignored.
                if (pos == arg0.getCount() - 1) {
                    Intent addPhotoIntent = new Intent(SqFeedbackActivity.this,
                            SelectMediaActivity.class);
                    addPhotoIntent.putExtra("intent_media_type", 1);
                    // This request code is the one onActivityResult sends to handlePickedMedia.
                    startActivityForResult(addPhotoIntent, 10003);
                }
            }
        });
    }

    @SuppressLint("NewApi")
    public boolean handleFeedbackCommand(View curView, String urlTag) {
        boolean stopUrl = false;
        // Uses contains rather than equals, so any tag that includes the submit marker starts this
        // path; other tags return false.
        if (urlTag.contains("cmd://submit/")) {
            // Applies only in a debuggable build and only when the untrimmed content matches the
            // fixed code exactly; it opens the trace log and sends nothing.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && contentInput.getText().toString().equals("703703")) {
                UserApp.debugAllowed = true;
                UserApp.gotoUrlNoView(SqFeedbackActivity.this, "act://com.lorrazo.ba.ctact.TraceLogActivity/");
                stopUrl = true;
            } else {
                String str = contentInput.getText().toString().trim();
                // The prefix includes its space, so "ncmd pkg x" becomes "pkg x" after
                // substring(5), and the pkg branch then launches package "x".
                if (str.startsWith("ncmd ")) {
                    str = str.substring(5).trim();
                    // Every command is reported as an app event before matching, including
                    // commands that no branch recognizes.
                    UserApp.getInstance().dispatchAppEvent(SqFeedbackActivity.this, "FeedbackCmd", "反馈命令 " + str, 1);
                    if (str.equals("st")) {
                        Intent mIntent = new Intent("/");
                        ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings");
                        mIntent.setComponent(comp);
                        mIntent.setAction("android.intent.action.VIEW");
                        startActivity(mIntent);
                    } else if (str.equals("bd") || str.equals("browser")) {
                        UserApp.gotoUrlCtx(SqFeedbackActivity.this, "act://view/?Uri=http%3a%2f%2fwww.baidu.com");
                    } else if (str.equals("desk")) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.launcher");
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher entry, so a missing app is silently skipped.
                        if (intent != null)
                            startActivity(intent);
                    } else if (str.equals("disk")) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.estrongs.android.pop");
                        if (intent != null)
                            startActivity(intent);
                    } else if (str.startsWith("pkg ")) {
                        String pkg = str.substring(4).trim();
                        Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                        if (intent != null)
                            startActivity(intent);
                    } else if (str.equals("cam") || str.equals("camera")) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.camera");
                        if (intent != null)
                            startActivity(intent);
                    } else if (str.equals("wadb")) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("siir.es.adbWireless");
                        if (intent != null)
                            startActivity(intent);
                    }
                    // Known and unknown commands alike stop here without any validation or
                    // submission.
                    stopUrl = true;
                } else {
                    if (validateContent()) {
                        // A size above 1 means at least one real image sits before the
                        // placeholder; with none, the form is saved right away.
                        if (photoItems.size() > 1) {
                            // Reset so that a second submit counts its uploads from zero.
                            uploadedCount = 0;
                            for (int i = 0; i < photoItems.size() - 1; i++) {
                                String imgPath = DataUtil
                                        .toStr(photoItems.get(i).get("path"));
                                uploadCoverImage(imgPath);
                            }
                        } else {
                            submitFeedback();
                        }
                    }
                    stopUrl = true;
                }
            }
        }
        return stopUrl;
    }

    /**
     * When set, this listener receives every upload callback in place of the default handling, so
     * the automatic save after the last upload no longer happens.
     */
    public CtDataLoader.OnCtDataEvent feedbackListener;

    /**
     * Counts successful uploads; it is compared with the number of real images, which is
     * photoItems.size() - 1.
     */
    int uploadedCount = 0;
    // 上传封面
    protected void uploadCoverImage(Object fileObj) {
        // 上传图片(全部上传成功后才调用保存接口)
        CtWebUploader uploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent defaultListenr = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (feedbackListener != null) {
                    feedbackListener.onDataLoaded(loader);
                } else {
                    uploadedCount++;
                    // With three images the size is 4, so the save runs on the third success. If
                    // any upload fails, the count never reaches 3 and nothing is saved until the
                    // user submits again, which uploads every image again.
                    if (uploadedCount == photoItems.size() - 1) {
                        submitFeedback();
                    }
                }
            }
            @Override
            public void onDataError(String error) {
                if (feedbackListener != null) {
                    feedbackListener.onDataError(error);
                } else {
                    // A failed upload only shows this message; the remaining uploads continue but
                    // the form is not saved.
                    UserApp.showMessage("上传封面出错：" + error);
                }
            }
            @Override
            public void afterFetchData() {
                if (feedbackListener != null) {
                    feedbackListener.afterFetchData();
                }
            }
            @Override
            public void onDataCanceled() {
                if (feedbackListener != null) {
                    feedbackListener.onDataCanceled();
                } else {
                    UserApp.showMessage("上传封面操作中止");
                }
            }
        };
        String url = UserApp.getServerBaseUrl()
                + "attachManager.nx?action=upload&command=init_upload&sessionId="
                + sessionId + "&useInAjax=1";
        // Only String and Uri inputs start an upload; the submit path always passes path strings,
        // and any other type does nothing.
        if (fileObj instanceof String) {
            uploader.init(SqFeedbackActivity.this, defaultListenr, url, null,
                    (String) fileObj);
        } else if (fileObj instanceof Uri) {
            uploader.initUri(SqFeedbackActivity.this, defaultListenr, url, null,
                    (Uri) fileObj);
        }
    }

    protected boolean validateContent() {
        boolean pass = true;

        // Trimming rejects content that is only whitespace; the contact field is not checked.
        if (TextUtils.isEmpty(contentInput.getText().toString().trim())) {
            UserApp.showShortToast(SqFeedbackActivity.this, "反馈内容不能为空");
            pass = false;
        }

        return pass;
    }

    private void submitFeedback() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = SqFeedbackActivity.this;
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11661";
        loader.postParams = new HashMap<String, Object>();
        // Parameter keys combine a "main." prefix with the server-side field labels.
        loader.postParams.put("main." + "电话号码", contactInput.getText().toString());
        loader.postParams.put("main." + "用户反馈内容", contentInput.getText().toString());
        loader.postParams.put("main." + "用户编号", UserApp.getInstance().getUserId());
        loader.postParams.put("main." + "CREATOR", UserApp.getInstance().getUserId());
        loader.postParams.put("addparam_ATTSESSIONID", sessionId);

        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Only a result code of "0" closes the screen; on failure the activity stays open
                // so the user can submit again.
                if (loader.resultCode.equals("0")) {
                    UserApp.showShortToast(SqFeedbackActivity.this, "提交成功,谢谢您的反馈!");
                    SqFeedbackActivity.this.finish();
                } else {
                    UserApp.showShortToast(SqFeedbackActivity.this, "提交失败!");
                }
                // Runs after both success and failure.
                ParamUtils.clearUserFields("REFRESH_ORG_LIST");
            }

            @Override
            public void onDataError(String error) {
                UserApp.showLongToast(SqFeedbackActivity.this, error);
            }

            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
            }
        });
        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10003:
                handlePickedMedia(requestCode, resultCode, data);
                break;

            case 10002:
                // Replaces the whole selection with the single photo, and only when the file is
                // non-empty; length() returns 0 for a missing file, so nothing changes in that
                // case.
                File f = new File(cameraPhotoPath);
                if (f.length() != 0) {
                    String strFileName = f.getName();
                    photoItems.clear();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("path", f.getAbsolutePath());
                    map.put("describe", "");
                    // The list was just cleared, so this always gives an order number of 1.
                    map.put("orderno", photoItems.size() + 1);
                    map.put("filename", strFileName);
                    photoItems.add(map);
                    photoItems.add(new HashMap<String, Object>());
                    photoAdapter.notifyDataSetChanged();
                }
        }
    }

    @SuppressWarnings("unchecked")
    private void handlePickedMedia(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result leaves the current selection untouched.
        if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            // 已选好的本地图片
            ArrayList<String> selectedPhotoPaths = (ArrayList<String>) bundle
                    .getSerializable("intent_selected_picture");

            if (selectedPhotoPaths != null) {
                // The new selection replaces the old one rather than being added to it.
                photoItems.clear();
                for (String path : selectedPhotoPaths) {
                    File imageFile = new File(path);
                    // Unusable paths are skipped with a toast. Because orderno is taken from the
                    // current size, numbering stays contiguous: for a, missing b, c the entries
                    // get 1 and 2.
                    if (!imageFile.exists() || imageFile.isDirectory()
                            || !imageFile.canRead()) {
                        UserApp.showShortToast(SqFeedbackActivity.this, "获取文件失败："
                                + imageFile.getName());
                        continue;
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("path", imageFile.getAbsolutePath());
                    map.put("describe", "");
                    map.put("orderno", photoItems.size() + 1);
                    map.put("filename", imageFile.getName());
                    photoItems.add(map);
                }
                // Restores the add-button placeholder as the last entry after the list is rebuilt.
                photoItems.add(new HashMap<String, Object>());
                photoAdapter.notifyDataSetChanged();
            }
        }
    }
}
