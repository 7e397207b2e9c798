/*
 * Lets a user build a multi-media post and save it as a draft or publish it to the server. The
 * post has a cover image, a title, a brief and a list of image and video rows. onCreate reads the
 * intent extras, builds the list header, then restores a draft or opens the gallery. Picker,
 * camera and recorder results return through onActivityResult and append rows to imageItems;
 * videos are also added to videoItems and handed to the Polyv upload service. Publishing is a
 * callback chain (publish, checkContentAndPublish, uploadMedia, onUploadDone, publishLesson,
 * updateLessonJson), and canLeave and needSaveDraft link that chain to goBack and onDestroy.
 */
package com.lorrazo.sq_find.multi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.easefun.polyvsdk.demo.upload.PolyvUDBService;
import com.easefun.polyvsdk.demo.upload.PolyvUploadInfo;
import com.easefun.polyvsdk.upload.PolyvMThreadUploadManager;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.publish.CulturalPublishSimpleAdapter;
import com.lorrazo.sq_find.culture.publish.VideoRecoderActivity;
import com.lorrazo.sq_find.culture.publish.VideoUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqPublishMultiActivity extends BPublishActivity {

    //主要组件
    private String draftKey = null;
    private EditText titleEdit;
    private EditText briefEdit;
    /**
     * Cleared whenever the activity closes on purpose (saved, deleted or published), so onDestroy
     * does not write the draft a second time.
     */
    private boolean needSaveDraft = true;
    private String draftTable = null;
    private ListView contentList;
    private ImageView coverView;
    /**
     * Shows the rows of imageItems below headerView; refreshMediaList must run after each change
     * to that list.
     */
    private CulturalPublishSimpleAdapter mediaAdapter;
    /**
     * Made visible when uploads start and hidden again on success, error or cancel in the publish
     * chain.
     */
    private LinearLayout progressView;

    private String typeId;//类型ID
    //组件集合
    private List<Map<String, Object>> imageItems = new ArrayList<Map<String, Object>>();//图片数据集合
    /**
     * Filled by uploadVideos, one entry per video; a non-empty list makes uploadMedia use
     * VideoUploader instead of plain file uploads.
     */
    private List<Map<String, Object>> videoItems = new ArrayList<Map<String, Object>>();//视频数据集合
    private View headerView;//listview的头部视图

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so long uploads are not cut off by the display sleeping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_sq_cultural_publish);
        sessionId = DataUtil.getSessionId();
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // Extras are read before initContentData, because the draft lookup and typeId depend on
        // them.
        initIntentExtra();
        initViews();
        initListeners();

        // Runs after initViews, because it fills titleEdit, briefEdit and coverView and attaches
        // headerView to the list.
        initContentData();
    }

    private void initViews() {
        progressView = (LinearLayout) findViewById(R.id.pubz);
        headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_multi_public_listviewhead, null);
        titleEdit = (EditText) headerView.findViewById(R.id.et_name);
        briefEdit = (EditText) headerView.findViewById(R.id.et_brief);
        coverView = (ImageView) headerView.findViewById(R.id.mainview);
    }

    private void initListeners() {
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });
    }

    /**
     * 获取跳转本界面传过来的参数
     */
    private void initIntentExtra() {
        if (getIntent().hasExtra("draftTable")) {
            draftTable = getIntent().getStringExtra("draftTable");
        }
        if (getIntent().hasExtra("addparam_typeId")) {
            typeId = getIntent().getStringExtra("addparam_typeId");
        }
        if (getIntent().hasExtra("draftKey")) {
            draftKey = getIntent().getStringExtra("draftKey");
        }
    }

    /**
     * 初始化内容数据
     */
    private void initContentData() {
        if (!TextUtils.isEmpty(draftKey)) {
            //从草稿箱读取内容
            Map<String, Object> data = DraftWriter.loadRecord(this, draftTable, draftKey);
            if (data != null) {

                //草稿还原图片路径
                captureImagePath = DataUtil.toStringValue(data.get("cover"));
                //草稿还原标题
                titleEdit.setText(DataUtil.toStringValue(data.get("title")));
                //草稿还原简介
                briefEdit.setText(DataUtil.toStringValue(data.get("content")));


                // The draft's "data" field is a JSON string whose "listdata" and "videodata"
                // entries replace the two lists; the adapter is then built on the restored
                // imageItems.
                Map<String, Object> dataMap = DataUtil.parseMap(DataUtil.toStringValue(data.get("data")));
                //草稿还原图片数据
                imageItems = (List<Map<String, Object>>) dataMap.get("listdata");
                //草稿还原视频数据
                videoItems = (List<Map<String, Object>>) dataMap.get("videodata");

                contentList = (ListView) findViewById(R.id.contentlist);
                // The header is added before setAdapter so the ListView wraps the adapter with it;
                // on older Android versions, adding a header after the adapter throws.
                contentList.addHeaderView(headerView);
                mediaAdapter = new CulturalPublishSimpleAdapter(this, imageItems);
                contentList.setAdapter(mediaAdapter);

                // A restored draft overrides any typeId passed in the intent.
                typeId = DataUtil.toStringValue(data.get("addparam_typeId"));

                // A saved cover path counts as a picked cover, so publish will not ask for one
                // again.
                if (!captureImagePath.equals("")) {
                    Bitmap bitmap = BitmapUtils.decodeSampledFile(captureImagePath);
                    coverView.setImageDrawable(new BitmapDrawable(bitmap));
                    hasPickedImage = true;
                    coverImagePath = captureImagePath;
                }
            } else {
                contentList = (ListView) findViewById(R.id.contentlist);
                contentList.addHeaderView(headerView);
                mediaAdapter = new CulturalPublishSimpleAdapter(this, imageItems);
                contentList.setAdapter(mediaAdapter);
            }
        } else {
            contentList = (ListView) findViewById(R.id.contentlist);
            contentList.addHeaderView(headerView);
            // A new post starts with an empty row list, then opens the gallery right away so the
            // user can choose a cover.
            imageItems.clear();
            mediaAdapter = new CulturalPublishSimpleAdapter(this, imageItems);
            contentList.setAdapter(mediaAdapter);

            //用户第一次使用,打开自己的相册选择图片
            pickFromGallery();
        }
    }

    @Override
    public boolean handleUrl(View view, String url) {
        boolean rtn = true;
        if (url.startsWith("cmd://photo/")) {
//            从手机相册中选图片
            pickFromMediaLibrary();
        } else if (url.startsWith("cmd://camera/")) {
//            拍照
            takePhoto();
        } else if (url.startsWith("cmd://video/")) {
//            添加视频的方式选择
            showVideoSourceDialog();
        } else {
            rtn = super.handleUrl(view, url);
        }
        return rtn;
    }

    /**
     * 显示视频来源
     */
    private void showVideoSourceDialog() {
        UserApp.createAlertBuilder((Context) this)
                .setTitle("请选择来源")
                .setItems(new String[]{"本地视频", "录制视频"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 0 asks the media scanner to rescan external storage so new videos
                        // appear, then opens the media picker in video mode (result 10008); choice
                        // 1 opens the recorder (result 10006).
                        if (which == 0) {
                            //发送广播刷新
                            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                    .parse("file://"
                                            + Environment.getExternalStorageDirectory()));
                            sendBroadcast(i);
                            Intent intent = new Intent(SqPublishMultiActivity.this,
                                    SelectMediaActivity.class).
                                    putExtra("intent_media_type", 2);
                            startActivityForResult(intent, 10008);
                        } else if (which == 1) {
                            Intent intent = new Intent(SqPublishMultiActivity.this, VideoRecoderActivity.class);
                            startActivityForResult(intent, 10006);
                        }

                    }
                }).show();
    }

    /**
     * 点击发布按钮
     */
    @Override
    public void publish() {
        // The cover is checked first, so a post with no cover and no title only shows the cover
        // message.
        if (!hasPickedImage) {
            UserApp.showMessage("请设置封面");
            return;
        }

        String title = titleEdit.getText().toString();
        if ("".equals(title)) {
            UserApp.showMessage("标题不可以为空");
            return;
        }


        checkContentAndPublish();


    }

    /**
     * 新学习的创建
     */
    @Override
    public void onUploadDone() {
        // Waits until the cover plus one upload per row have finished; for example, with 3 rows
        // publishing starts when uploadCount reaches 4.
        if (uploadCount == (imageItems.size() + 1)) {//标题图片+每个列表项中的图片
            publishLesson(titleEdit.getText().toString(), briefEdit.getText().toString(), sessionId);
        }

    }


    /**
     * 上传媒体
     */
    private void uploadMedia() {

        // canLeave stays false until the publish chain fails, is canceled or finishes, so goBack
        // refuses to close during uploads.
        canLeave = false;
        progressView.setVisibility(View.VISIBLE);
        //上传题头图片
        uploadFile(coverImagePath);
        //这里是多媒体图片文件上传
        if (videoItems.size() == 0) {
            for (int i = 0; i < imageItems.size(); i++) {
                uploadFile(DataUtil.getStringValue(imageItems.get(i).get("path")));
            }
        } else {
            VideoUploader videoUploader = new VideoUploader(this);
            videoUploader.uploadAll(videoItems, imageItems);
        }

    }

    /**
     * 检测内容并发布
     */
    private void checkContentAndPublish() {
        // Title, brief and each row's description are joined without separators into one string
        // for the server-side word check.
        final StringBuffer publishContent = new StringBuffer(titleEdit.getText().toString());
        publishContent.append(briefEdit.getText().toString());
        for (int i = 0; i < imageItems.size(); i++) {
            publishContent.append(imageItems.get(i).get("describe"));
        }
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                uploadMedia();
            }

            @Override
            public void onDataError(String error) {
                UserApp.showAlert(SqPublishMultiActivity.this, "错误", error);
            }

            @Override
            public void onDataCanceled() {

            }
        });
        // The loader's own progress display is turned off for this check, and caching is disabled
        // so every publish is checked again.
        loader.showProgress = false;
        // The combined title, brief and row descriptions are checked by the server before any
        // upload begins; upload starts only from onDataLoaded, so a rejected text shows the error
        // and uploads nothing.
        loader.custDataUrl = UserApp.getServerBaseUrl() + "inspectIllegalThesauruse.nx?str=" + NetUtil.urlEncode(publishContent.toString());
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * 更新列表
     */
    private void refreshMediaList() {
        mediaAdapter.notifyDataSetChanged();
        // Position 0 is the header, so rows sit at positions 1 to n and selecting size n scrolls
        // to the newest row; with 3 rows, position 3 is the last one.
        contentList.setSelection(imageItems.size());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On any teardown that was not an explicit save, delete or publish, a post with content is
        // written to the draft table.
        if (needSaveDraft && hasUnsavedContent()) {
            saveDraft();
        }
    }

    public boolean hasUnsavedContent() {
        // Returns false only when the cover path, title, brief and both lists are all empty; any
        // single field with content counts as unsaved.
        if (TextUtils.isEmpty(coverImagePath)
                && titleEdit.getText().toString().equals("")
                && briefEdit.getText().toString().equals("") && imageItems.size() == 0
                && videoItems.size() == 0
                ) {
            return false;
        } else {
            return true;
        }
    }

    private void saveDraft() {
        // Writes the current lists, cover path, texts and typeId under draftKey in draftTable.
        DraftWriter.saveContentToTable(this, draftTable, draftKey, imageItems, videoItems, coverImagePath, titleEdit.getText().toString(), briefEdit.getText().toString(), typeId);
    }

    private void deleteDraft() {
        // Passes draftKey to DraftWriter.saveField as "keyId"; it is called after a successful
        // publish and when the user picks 删除 on leaving.
        DraftWriter.saveField(this, draftTable, "keyId", draftKey);
    }


    /**
     * 刷新图片与视频等
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 10002 (camera), 10003 and 10008 (pickers) and 10006 (recorder) are handled here;
        // any other code goes to the parent.
        switch (requestCode) {
            case 10002:
                File take = new File(captureImagePath);
                // The camera result is judged by the captured file rather than resultCode:
                // File.length returns 0 for a missing or empty file, so a canceled shot adds no
                // row.
                if (take.length() != 0) {
                    String imageFileName = take.getName();
                    // The list is refreshed after the row is appended, so the new row shows at once.
                    //插入图片项的具体信息
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("type", "1");//图片类型
                    row.put("path", take.getAbsolutePath());//路径
                    row.put("describe", "");//描述
                    // orderno is 1-based and follows the list length; with 2 rows already present,
                    // the new row gets 3.
                    row.put("orderno", imageItems.size() + 1);//顺序
                    row.put("filename", imageFileName);//文件名
                    imageItems.add(row);
                    refreshMediaList();
                }
                break;
            case 10003:
            case 10008:
                handlePickResult(requestCode, resultCode, data);
                break;
            case 10006:
                // The recorder returns a content Uri that is turned into a file path; the new row
                // is shown first and then queued for video upload.
                if (resultCode == RESULT_OK && data != null) {
                    String path = com.lorrazo.sq_find.culture.CulturalContentAdapter.getFilePathFromUri(this, data.getData());

                    //插入列表每项的媒体内容
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("type", "2");
                    row.put("path", path);
                    row.put("describe", "");
                    row.put("orderno", imageItems.size() + 1);
                    row.put("filename", new File(path).getName());
                    imageItems.add(row);
                    refreshMediaList();
                    uploadVideos(new String[]{path});
                } else {
                    UserApp.showMessage("视频获取失败");
                    return;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handlePickResult(int requestCode, int resultCode, Intent data) {
        String type = null;
        // The request code sets the row type: 10008 (video picker) gives "2" and 10003 gives "1".
        if (requestCode == 10008) {
            type = "2";
        } else if (requestCode == 10003) {
            type = "1";
        }

        if (resultCode == RESULT_OK && data != null) {
//            已经选取了具体的要用的图片
            Object resultlist = data.getExtras().getSerializable("intent_selected_picture");
            if (null != resultlist) {
                ArrayList<String> filelist = (ArrayList<String>) resultlist;
                for (String file : filelist) {
                    File histPath = new File(file);
//                  构造这个File来自相册选择图片
                    if (histPath.exists() && !histPath.isDirectory() && histPath.canRead()) {
                        File fromalbm = histPath;
                        String imageFileName = fromalbm.getName();
                        //插入模式新建一行
                        Map<String, Object> row = new HashMap<String, Object>();
                        row.put("type", type);//类型 1 - 图片,2-视频
                        row.put("path", fromalbm.getAbsolutePath());//路径
                        row.put("describe", "");//描述
                        row.put("orderno", imageItems.size() + 1);//次序
                        row.put("filename", imageFileName);//文件名
                        imageItems.add(row);
                        refreshMediaList();

                        // Only video picks are queued for upload now; image files are uploaded
                        // later by uploadMedia.
                        if (requestCode == 10008) {
                            uploadVideos(new String[]{fromalbm.getAbsolutePath()});
                        }
                    } else {
                        UserApp.showShortToast(this, "获取文件失败：" + histPath.getName());
                    }
                }
            }
        }
    }

    /**
     * 创建课程，成功后提交列表内容
     */
    private void publishLesson(String title, String brief, String attSessionId) {

        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            public void afterFetchData() {
            }

            public void onDataLoaded(CtDataLoader dataLoader) {

                Map<String, Object> params = new HashMap<String, Object>();
                // The server's reply holds the new lesson ID under "ID"; the rows are then sent as
                // JSON under "updatelessonatt" in a second request.
                params.put("updatelessonatt", imageItems);
                //获取学习新id
                String lessonId = DataUtil.getStringValue(dataLoader.dataMap.get("ID"));
                updateLessonJson(lessonId,DataUtil.toJson(params));
            }

            public void onDataError(String error) {
                // This exact server error means the lesson name is already used, so a plainer
                // message is shown; other errors are shown as they come.
                if ("违反唯一约束条件 (ZHIXT.IDXU_LR_LESSON_NAME)".equals(error)) {
                    UserApp.showAlert(SqPublishMultiActivity.this, "发布出错", "课程名已存在");
                } else {
                    UserApp.showAlert(SqPublishMultiActivity.this, "发布出错", error);
                }
                progressView.setVisibility(View.GONE);
                // On failure or cancel, the progress view is hidden and leaving is allowed again,
                // so the user can edit and retry.
                canLeave = true;
            }

            public void onDataCanceled() {
                UserApp.showMessage("发布中止");
                progressView.setVisibility(View.GONE);
                canLeave = true;
            }
        });
        // Creates the lesson from the form values, the current user, typeId and the upload session
        // ID that links the uploaded files.
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("addparam_userId", UserApp.getInstance().getUserId());
        params.put("isWM", "1");
        params.put("cvId", "12093");
        params.put("main.NAME", title);
        params.put("main.AUTHOR", UserApp.getInstance().getRealName());
        params.put("main.BRIEF", brief);
        params.put("main.DATALEVEL", "0");
        params.put("addparam_ATTSESSIONID", attSessionId);
        params.put("addparam_typeId", typeId);
        loader.postParams = params;
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * 上传图片Json
     *
     * @param id   课程ID
     * @param json json
     */
    private void updateLessonJson(String id,String json) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            public void afterFetchData() {
            }

            public void onDataLoaded(CtDataLoader dataLoader) {
                // Flags a new lesson and bumps the user's update counter, and clears
                // REFRESH_MYLESSON so other screens pick up the change.
                UserApp.getInstance().putCityObject("ADDLESSON", "1");
                progressView.setVisibility(View.GONE);
                imageItems.clear();
                videoItems.clear();
                // The lists are cleared and the draft removed, but coverImagePath still makes
                // hasUnsavedContent true; setting needSaveDraft to false is what stops onDestroy
                // from saving a draft again.
                deleteDraft();
                needSaveDraft = false;
                UserApp.showShortToast(SqPublishMultiActivity.this, "创建成功!");
                UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                ParamUtils.clearUserFields("REFRESH_MYLESSON");
                // A leftover temporary image file is removed before closing.
                if (tempImagePath != null) {
                    File f = new File(tempImagePath);
                    if (f.exists())
                        f.delete();
                }
                finish();
            }

            public void onDataError(String error) {
                UserApp.showAlert(SqPublishMultiActivity.this, "发布出错", error);
                progressView.setVisibility(View.GONE);
                canLeave = true;
            }

            public void onDataCanceled() {
                UserApp.showMessage("发布中止");
                progressView.setVisibility(View.GONE);
                canLeave = true;
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("addparam_JSONSTR", json);
        params.put("addparam_LESSONID", id);
        params.put("itemId", "1");
        params.put("cvId", "11341");
        loader.postParams = params;
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Static, so the counter keeps rising across all instances of this activity for the life of
     * the process; it numbers the upload task labels.
     */
    private static int uploadCounter = 0;
    /**
     * Created lazily on the first video, then reused for every later video in this activity.
     */
    private PolyvUDBService downloadService;
    private String filePath;

    /**
     * 上传视频项
     *
     * @param filenames 视频文件路径
     */
    private void uploadVideos(String... filenames) {
        if (null == downloadService) {
            downloadService = new PolyvUDBService(this);
        }
        // Each path gets a videoItems entry with an empty vid, whether or not the upload task was
        // new.
        for (int i = 0; i < filenames.length; i++) {
            filePath = filenames[i];
            uploadCounter++;
            File videoFile = new File(filePath);
            String fileName = videoFile.getName();
            // The title is the file name without its last extension; for "clip.mp4" it is "clip".
            PolyvUploadInfo downfiles = new PolyvUploadInfo(filePath, fileName.substring(0, fileName.lastIndexOf(".")), "测试" + uploadCounter);
            downfiles.setFilesize(videoFile.length());
            downfiles.setFilepath(filePath);
            //添加到视频项组集合
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("filename", fileName);
            row.put("path", filePath);
            row.put("title", fileName.substring(0, fileName.lastIndexOf(".")));
            row.put("vid", "");
            videoItems.add(row);
            //polyv
            if (null != downloadService && !downloadService.isAdd(downfiles)) {
                downloadService.addDownloadFile(downfiles);
                PolyvMThreadUploadManager.getPolyvUploader(filePath, fileName.substring(0, fileName.lastIndexOf(".")), "测试" + uploadCounter);
            } else {
                SqPublishMultiActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        UserApp.showMessage("上传任务已经增加到队列");
                    }
                });
            }

        }

    }

    @Override
    public void goBack() {
        //正在上传视屏的时候,不可以退出页面
        if (canLeave) {
            // With content present, the dialog offers to save the draft, delete it, or cancel and
            // stay; with no content, the activity closes without saving.
            if (hasUnsavedContent()) {
                UserApp.createAlertBuilder((Context) this).setTitle("提示").setMessage("您即将退出发布界面，请问是否保存草稿？")
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveDraft();
                                needSaveDraft = false;//退出时，避免重复保存一次
                                finish();
                            }
                        })
                        .setNeutralButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                needSaveDraft = false;//退出时，避免重复保存一次
                                deleteDraft();
                                finish();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                needSaveDraft = false;
                finish();
            }
        } else {
            UserApp.showMessage("正在上传教程，请不要退出");
        }
    }

}
