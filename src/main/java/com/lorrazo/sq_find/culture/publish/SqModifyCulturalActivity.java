/*
 * Lets the user edit an existing published lesson entry: its title, brief, cover image, publishing
 * scope and attached photos and videos. onCreate reads the record from the intent, builds the form
 * and fills it, and the attachment list keeps both server-side and newly added items. Publishing
 * sorts attachments into new, updated and deleted lists, checks the combined text with the server,
 * and uploads the cover and new files when there are any. After that, submitModifyRequest posts
 * the edited fields and, when it succeeds, updateLesson posts the new attachment list and closes
 * the screen. The canLeave flag is cleared for the whole upload-and-submit sequence, so goBack
 * refuses to leave until a request ends.
 */
package com.lorrazo.sq_find.culture.publish;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easefun.polyvsdk.demo.upload.PolyvUDBService;
import com.easefun.polyvsdk.demo.upload.PolyvUploadInfo;
import com.easefun.polyvsdk.upload.PolyvMThreadUploadManager;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit screen built on the shared publish activity, whose inherited state (cover paths,
 * selectedScope, scopeNames, uploadCount, canLeave, sessionId) this class reads and sets.
 */
public class SqModifyCulturalActivity extends BPublishActivity {

    private LinearLayout progressLayout;
    private TextView typeNameView;
    private TextView publishView;

    private static ListView contentListView;
    private ImageView coverView;
    private TextView rangeView;

    private EditText nameEdit;
    private EditText briefEdit;
    private View headerView;

    /**
     * Adapter over attachments; it is created once in fillForm and reused, so later changes only
     * need notifyDataSetChanged.
     */
    private CulturalPublishAdapter attachAdapter;
    /**
     * Every attachment row in display order. Rows loaded from the server come from REL_ATT, and
     * rows added here carry a "type" key ("1" for image, "2" for video).
     */
    private List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>();
    /**
     * One entry per file passed to uploadFiles, holding filename, path, title and an empty vid. It
     * is cleared only after a successful updateLesson.
     */
    private List<Map<String, Object>> uploadQueue = new ArrayList<Map<String, Object>>();

    private PolyvUDBService udbService;
    private String currentFilePath;
    /**
     * Static, so the sequence keeps counting across instances of this screen for as long as the
     * process lives. It labels each upload.
     */
    private static int uploadSeq = 0;
    /**
     * Becomes 1 once a cover upload is expected, so onUploadDone counts the cover as one more
     * finished upload.
     */
    private int pendingOffset = 0;
    private Map<String, Object> lessonData = null;
    private String jurisdiction = "";
    /**
     * Attachments removed through the adapter. submitModifyRequest sends them as deletejson.
     */
    private List<Map<String, Object>> deletedItems = new ArrayList<Map<String, Object>>();
    /**
     * Server attachments that carry an "update" key, rebuilt on each validateForm run.
     */
    private List<Map<String, Object>> updatedItems = new ArrayList<Map<String, Object>>();
    /**
     * Attachments added on this screen, rebuilt on each validateForm run. This list both sets how
     * many uploads must finish and becomes the updatelessonatt payload.
     */
    private List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
    private String category = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. loadExtras must come first because initViews reads category.
        // initViews must come before bindListeners and fillForm because both use the views it
        // looks up.
        super.onCreate(savedInstanceState);
        // 上传视频过程中屏幕不锁屏。
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_sq_cultural_publish);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // A fresh session id per screen. submitModifyRequest sends it when a cover or new
        // attachments are involved.
        this.sessionId = DataUtil.newSessionId();
        loadExtras();
        initViews();
        bindListeners();
        fillForm();
    }

    private void loadExtras() {
        // The intent must carry extras, and getExtras() is dereferenced without a check. fillForm
        // also needs "dataMap", because it reads lessonData without a null check.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle.containsKey("dataMap")) {
            lessonData = (Map<String, Object>) bundle.get("dataMap");
        }
        if (bundle.containsKey("jurisdiction")) {
            jurisdiction = bundle.getString("jurisdiction");
        }
        // Missing "Category" leaves this null, which reads as the other category.
        category = bundle.getString("Category");
    }


    private void fillForm() {
        // Missing keys are passed through DataUtil.toStr before they reach the edit fields.
        nameEdit.setText(DataUtil.toStr(lessonData.get("课程名")));
        briefEdit.setText(DataUtil.toStr(lessonData.get("内容简介")));
        // Only admins see and can change the scope. Other users always publish at org level in
        // submitModifyRequest.
        if (OrgRoleManager.getInstance().isAnyAdmin()) {
            rangeView.setVisibility(View.VISIBLE);
            // 后台返回的范围
            if ("province".equals(jurisdiction)) {
                // Maps the server's jurisdiction word to a scope index, which is used both for
                // scopeNames and for the id branches in submitModifyRequest. For example, "city"
                // gives 1, and rangeView shows scopeNames[1]. An unknown word leaves selectedScope
                // unchanged.
                selectedScope = 0;
            } else if ("city".equals(jurisdiction)) {
                selectedScope = 1;
            } else if ("area".equals(jurisdiction)) {
                selectedScope = 2;
            } else if ("org".equals(jurisdiction)) {
                selectedScope = 3;
            }
            // -1 means no scope is chosen, so the label is only set for a real index.
            if (selectedScope != -1) {
                rangeView.setText(scopeNames[selectedScope]);
            }
        } else {
            rangeView.setVisibility(View.GONE);
        }
        // 赋值图片
        if(!("".equals(lessonData.get("封面ID")))) {
            // The timestamp cacheKey, together with removeImageCache, makes the current cover be
            // fetched again rather than shown from an older cached copy.
            String url = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?cvId=710516&sizeType=3&addparam_P_IMGDN=1&itemId="+lessonData.get("封面ID")+"&cacheKey=" + System.currentTimeMillis();
            CtWebImageLoader.writeDebugLog = true;
            CtWebImageLoader.removeImageCache(url);
            CtWebImageLoader.loadImageUrlToView(this,coverView, url);
            // Counts the existing server cover as picked, so validateForm accepts the form without
            // a new cover.
            hasPickedImage = true;
        }else{
            coverView.setImageDrawable(getResources().getDrawable(R.drawable.icon_public_logo));
            hasPickedImage = false;
        }
        // 附件
        attachments.addAll(DataUtil.toMapList(lessonData.get("REL_ATT")));
        if (attachAdapter == null) {
            attachAdapter = new CulturalPublishAdapter(this, attachments);
            attachAdapter.setOnDeleteListener(new CulturalPublishAdapter.OnDeleteListener() {
                @Override
                public void onDelete(int position) {
                    // Records the row before the adapter acts on the deletion, so the removed item
                    // can be sent to the server later.
                    deletedItems.add(attachments.get(position));
                }
            });
            contentListView.setAdapter(attachAdapter);
        } else {
            attachAdapter.notifyDataSetChanged();
        }
    }

    private void bindListeners() {
        coverView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });
        rangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Map<String, Object>> scopeList = buildScopeList();
                BottomMenuDialog dlg = new BottomMenuDialog(SqModifyCulturalActivity.this, scopeList, "NAME");
                dlg.setListener(new BottomMenuDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int which) {
                        // The dialog rows carry their scope index in LEVEL. A negative level
                        // clears the label instead of indexing scopeNames.
                        selectedScope = DataUtil.toInt(scopeList.get(which).get("LEVEL"));
                        if (selectedScope >= 0) {
                            rangeView.setText(scopeNames[selectedScope]);
                        } else {
                            rangeView.setText("");
                        }
                    }
                });
                UserApp.showDialog(dlg);
            }
        });
    }

    private void initViews() {
        typeNameView = (TextView) findViewById(R.id.typename);
        // category decides both this title and which cvId submitModifyRequest posts to. Any value
        // other than "Cultural", including null, picks the second one.
        if ("Cultural".equals(category)) {
            typeNameView.setText("修改文化长廊");
        } else {
            typeNameView.setText("修改社区百事通");
        }
        publishView = (TextView) findViewById(R.id.publish);
        publishView.setText("提交");

        progressLayout = (LinearLayout) findViewById(R.id.pubz);

        // The form fields live in a list header inflated without a parent, so they scroll together
        // with the attachment rows.
        headerView = LayoutInflater.from(this).inflate(
                R.layout.act_sq_cultural_public_listviewhead, null);
        nameEdit = (EditText) headerView.findViewById(R.id.et_name);
        briefEdit = (EditText) headerView.findViewById(R.id.et_brief);
        coverView = (ImageView) headerView.findViewById(R.id.mainview);
        rangeView = (TextView) headerView.findViewById(R.id.select_range);

        contentListView = (ListView) findViewById(R.id.contentlist);
        // With the header at position 0, attachment i sits at list position i+1, which
        // refreshAttachList relies on.
        contentListView.addHeaderView(headerView);

    }

    @Override
    public boolean handleUrl(View view, String url) {

        boolean handled = true;
        if (url.startsWith("cmd://photo/")) {
            this.pickFromMediaLibrary();
        } else if (url.startsWith("cmd://camera/")) {
            this.takePhoto();
        } else if (url.startsWith("cmd://video/")) {
            this.pickVideo();
        } else {
            handled = super.handleUrl(view, url);
        }
        return handled;
    }

    @Override
    public void publish() {
        // Publishing starts with validation, which then moves on to the content check and the
        // upload chain.
        validateForm();
    }

    /**
     * 选择视频添加入口
     */
    private void pickVideo() {
        UserApp.createAlertBuilder(this).setTitle("请选择来源")
                .setItems(new String[]{"本地视频", "录制视频"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Asks the media scanner to index the external storage root, so that
                            // recent videos can appear in the picker.
                            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                            sendBroadcast(scannerIntent);
                            // Media type 2 asks the picker for videos. The result comes back as
                            // 10008 to handlePickedMedia.
                            Intent intent = new Intent(SqModifyCulturalActivity.this, SelectMediaActivity.class)
                                    .putExtra("intent_media_type", 2);
                            startActivityForResult(intent, 10008);
                        } else if (which == 1) {
                            Intent intent = new Intent(SqModifyCulturalActivity.this,
                                    VideoRecoderActivity.class);
                            // Recorded videos come back as 10006 in onActivityResult.
                            startActivityForResult(intent, 10006);
                        }
                    }
                }).show();
    }

    /**
     * 表单校验
     */
    public void validateForm() {
        // A cover and a title are required, checked in that order, and only the first message is
        // shown. The brief may be empty.
        if (!hasPickedImage) {
            UserApp.showMessage("请设置封面");
        } else if ("".equals(nameEdit.getText().toString())) {
            UserApp.showMessage("标题不可以为空");
        } else {
            newItems.clear();
            updatedItems.clear();
            // The split is based on key presence. A row with "type" is new, a row with "update" is
            // modified, and a row with neither is left alone. For example, three server rows, one
            // of them flagged "update", plus two added photos give updatedItems of 1 and newItems
            // of 2.
            for (int i = 0; i < attachments.size(); i++) {
                if (attachments.get(i).containsKey("type")) {
                    newItems.add(attachments.get(i));
                } else if (attachments.get(i).containsKey("update")) {
                    updatedItems.add(attachments.get(i));
                }
            }
            checkContent();
        }
    }


    private void startUploadingFiles() {
        // Locks goBack until a request callback sets canLeave again.
        canLeave = false;
        progressLayout.setVisibility(View.VISIBLE);
        // uploadFiles appends to uploadQueue, so uploading a cover makes the queue non-empty
        // before the check below, and the VideoUploader branch is then taken.
        if (coverImagePath != null) {
            uploadFiles(coverImagePath);
        }
        // With nothing queued yet, every new attachment is uploaded by its local path. Otherwise
        // VideoUploader receives the existing queue together with newItems.
        if(uploadQueue.size() == 0) {
            for (int i = 0; i < newItems.size(); i++) {
                uploadFiles(DataUtil.toStr(newItems.get(i).get("path")));
            }
        } else {
            VideoUploader uploader = new VideoUploader(this);
            uploader.uploadAll(uploadQueue,newItems);
        }

    }

    /**
     * 检测文字是否含有敏感词
     */
    private void checkContent() {
        // Joins the title, the brief and each attachment note into one string. New rows contribute
        // "describe" and server rows contribute 文件备注.
        final StringBuffer str = new StringBuffer(nameEdit.getText().toString());
        str.append(briefEdit.getText().toString());
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i).containsKey("type")) {
                str.append(attachments.get(i).get("describe"));
            } else {
                str.append(attachments.get(i).get("文件备注"));
            }
        }
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataError(String errorMsg) {
                // A failed check stops here. Nothing is uploaded and canLeave is left unchanged.
                UserApp.showAlert(SqModifyCulturalActivity.this, "错误", errorMsg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Reaching onDataLoaded means the text passed. With no new cover and no new
                // attachments, the edit is submitted directly. Otherwise the files are uploaded
                // first.
                if(coverImagePath == null && newItems.size() <= 0) {
                    submitModifyRequest();
                } else {
                    startUploadingFiles();
                }
            }


        });
        dataLoader.showProgress = false;
        // The text travels URL-encoded in the query string. cacheExpireTm 0 disables any cached
        // answer.
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "inspectIllegalThesauruse.nx?str=" + NetUtil.urlEncode(str.toString());
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    private void refreshAttachList() {
        this.attachAdapter.notifyDataSetChanged();
        // Selecting position attachments.size() shows the last row. For example, three attachments
        // occupy positions 1 to 3 after the header, so the selection is 3.
        contentListView.setSelection(this.attachments.size());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 10002:
                // Uses captureImagePath rather than the returned intent. A missing or empty file
                // has length 0, and then nothing is added.
                File imgFile = new File(captureImagePath);
                if (imgFile.length() == 0)
                    break;
                String relName = imgFile.getName();
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("type", "1");
                item.put("path", imgFile.getAbsolutePath());
                item.put("describe", "");
                // orderno is 1-based and taken from the list size at insert time. For example, it
                // is 4 when three rows exist.
                item.put("orderno", attachments.size() + 1);
                item.put("filename", relName);
                attachments.add(item);
                refreshAttachList();
                break;
            case 10003:
            case 10008:
                handlePickedMedia(requestCode, resultCode, intent);
                break;
            case 10006:
                // A recorded video is added to the list and starts uploading at once. A cancelled
                // or empty result only shows a message.
                if (resultCode == RESULT_OK && intent != null) {
                    String path = com.lorrazo.sq_find.culture.CulturalContentAdapter.getFilePathFromUri(this, intent.getData());
                    Map<String, Object> item1 = new HashMap<String, Object>();
                    item1.put("type", "2");
                    item1.put("path", path);
                    item1.put("describe", "");
                    item1.put("orderno", attachments.size() + 1);
                    item1.put("filename", new File(path).getName());
                    attachments.add(item1);
                    refreshAttachList();
                    uploadFiles(path);
                } else {
                    UserApp.showMessage("视频获取失败");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    private void handlePickedMedia(int requestCode, int resultCode, Intent intent) {
        String fileType = null;
        // The request code sets the attachment type: 10008 (videos) gives "2" and 10003 (images)
        // gives "1".
        if (requestCode == 10008) {
            fileType = "2";
        } else if (requestCode == 10003) {
            fileType = "1";
        }
        if (resultCode == RESULT_OK && intent != null) {
            @SuppressWarnings("unchecked")
            ArrayList<String> picPathList = (ArrayList<String>) intent.getExtras().getSerializable("intent_selected_picture");
            // Each readable file becomes its own row, and a bad file only shows a toast while the
            // rest are still added. Videos start uploading as soon as they are added, and images
            // wait for startUploadingFiles.
            if (picPathList != null) {
                for (String path : picPathList) {
                    File mediaFile = new File(path);
                    if (mediaFile.exists() && !mediaFile.isDirectory() && mediaFile.canRead()) {
                        Map<String, Object> mediaItem = new HashMap<String, Object>();
                        mediaItem.put("type", fileType);
                        mediaItem.put("path", mediaFile.getAbsolutePath());
                        mediaItem.put("describe", "");
                        mediaItem.put("orderno", attachments.size() + 1);
                        mediaItem.put("filename", mediaFile.getName());
                        attachments.add(mediaItem);
                        refreshAttachList();
                        if (requestCode == 10008) {
                            uploadFiles(mediaFile.getAbsolutePath());
                        }
                    } else {
                        UserApp.showShortToast(this, "获取文件失败：" + mediaFile.getName());
                    }
                }
            }
        }
    }

    @Override
    public void onUploadDone() {
        // Submits once every expected upload has finished. For example, with a new cover and two
        // new attachments, submission waits until uploadCount reaches 3.
        if (coverImagePath != null) {
            pendingOffset = 1;
        }
        if (uploadCount == newItems.size() + pendingOffset) {
            submitModifyRequest();
        }
    }

    protected void submitModifyRequest() {
        CtUrlDataLoader loader = new CtUrlDataLoader();

        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {

                    // The base fields were accepted, so the new attachment list is now sent for
                    // this lesson as updatelessonatt.
                    Map data = new HashMap<String, Object>();
                    data.put("updatelessonatt", newItems);
                    updateLesson(DataUtil.toStr(lessonData.get("ID")), DataUtil.toJson(data));
            }

            @Override
            public void onDataError(String errorMsg) {
                // The server's unique-constraint message for the lesson name is turned into a
                // readable "name already exists" alert. Other errors are shown as they are.
                if ("违反唯一约束条件 (ZHIXT.IDXU_LR_LESSON_NAME)".equals(errorMsg)) {
                    UserApp.showAlert(SqModifyCulturalActivity.this, "发布出错", "课程名已存在");
                } else {
                    UserApp.showAlert(SqModifyCulturalActivity.this, "发布出错", errorMsg);
                }
                progressLayout.setVisibility(View.GONE);
                // Resets the inherited counter so that a later attempt counts its uploads from
                // zero.
                uploadCount = 0;
                canLeave = true;
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("发布中止");
                progressLayout.setVisibility(View.GONE);
                canLeave = true;
            }

            @Override
            public void afterFetchData() {

            }

        });
        Log.i("Category:" + category);
        // The same category test as the title chooses the cvId used to save the edit.
        if ("Cultural".equals(category)) {
            loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12021&itemId=1";
        } else {
            loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12061&itemId=1";
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("addparam_KCID", lessonData.get("ID"));
        params.put("addparam_USRID", UserApp.getInstance().getUserId());
        params.put("addparam_KCTITLE", nameEdit.getText().toString());
        params.put("addparam_KCCONTENT", briefEdit.getText().toString());
        // The delete and update JSON are only sent when the lists are non-empty, so unchanged rows
        // add no parameters.
        if(deletedItems.size()>0) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("deletejson", deletedItems);
            params.put("addparam_JSONDELETESTR", DataUtil.toJson(data));
        }
        if(updatedItems.size()>0) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("updatejson", updatedItems);
            params.put("addparam_JSONUPDATESTR", DataUtil.toJson(data));
        }
        // The session id goes along only when there is a picked cover or a new attachment.
        if ((coverImagePath != null && hasPickedImage) || newItems.size() > 0) {
            params.put("addparam_ATTSESSIONID", sessionId);
        }
        if (OrgRoleManager.getInstance().isAnyAdmin()) {
            // Scope 3, or no scope, posts at org level: QID is 0 and SQID is the current org.
            // Scopes 0 and 1 take entries 1 and 2 of getPIds, and scope 2 takes getCurSqPId. In
            // each of these three cases SQID is 0.
            if (selectedScope == -1 || selectedScope == 3) {
                params.put("addparam_QID", "0");
                params.put("addparam_SQID", OrgPrefs.getCurOrgId());
            } else if (selectedScope == 0) {
                params.put("addparam_QID", OrgPrefs.getPIds(this).get(1));
                params.put("addparam_SQID", "0");
            } else if (selectedScope == 1) {
                params.put("addparam_QID", OrgPrefs.getPIds(this).get(2));
                params.put("addparam_SQID", "0");
            } else if (selectedScope == 2) {
                params.put("addparam_QID", OrgPrefs.getCurSqPId());
                params.put("addparam_SQID", "0");
            }
        } else {
            params.put("addparam_QID", "0");
            params.put("addparam_SQID", OrgPrefs.getCurOrgId());
        }
        loader.postParams = params;
        loader.cacheExpireTm = 0;
        loader.init(SqModifyCulturalActivity.this, 1);
        loader.loadData();
    }

    private void updateLesson(String lessonId, String fileMapJson) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String errorMsg) {
                UserApp.showAlert(SqModifyCulturalActivity.this, "发布出错", errorMsg);
                progressLayout.setVisibility(View.GONE);
                canLeave = true;
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("发布中止");
                progressLayout.setVisibility(View.GONE);
                canLeave = true;
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Sets the shared flags and counters that other screens read to refresh, then
                // clears the upload state and removes any temporary image before finishing.
                UserApp.getInstance().putCityObject("ADDLESSON", "1");
                progressLayout.setVisibility(View.GONE);
                uploadCount = 0;
                newItems.clear();
                uploadQueue.clear();
                UserApp.showShortToast(SqModifyCulturalActivity.this, "修改成功!");
                UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_"
                        + UserApp.getInstance().getUserId());
                ParamUtils.clearUserFields("REFRESH_MYLESSON");
                if (tempImagePath != null) {
                    File tmpFile = new File(tempImagePath);
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
                finish();
            }

        });
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json";
        Map<String, Object> postDatacontent = new HashMap<String, Object>();
        // The attachment JSON and the lesson id go to the fixed cvId 11341 as post parameters.
        postDatacontent.put("addparam_JSONSTR", fileMapJson);
        postDatacontent.put("addparam_LESSONID", lessonId);
        postDatacontent.put("itemId", "1");
        postDatacontent.put("cvId", "11341");
        dataLoader.postParams = postDatacontent;
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(SqModifyCulturalActivity.this, 1);
        dataLoader.loadData();
    }


    /**
     * 上传文件
     *
     * @param filePaths 文件所在本地路径
     */
    private void uploadFiles(String... filePaths) {
        // The service is created lazily on the first upload and then reused for this screen.
        if (udbService == null) {
            udbService = new PolyvUDBService(this);
        }

        for (int i = 0; i < filePaths.length; i++) {
            currentFilePath = filePaths[i];
            // Each file gets the next shared sequence number, which is used as the label suffix in
            // the upload info.
            uploadSeq += 1;
            File tempFile = new File(currentFilePath);
            String title = tempFile.getName();

            // The title is the file name without its extension, so "clip.mp4" becomes "clip". A
            // name without a dot makes lastIndexOf return -1, and substring then throws.
            PolyvUploadInfo info = new PolyvUploadInfo(currentFilePath, title.substring(0, title.lastIndexOf(".")),
                    "测试" + uploadSeq);
            info.setFilesize(tempFile.length());
            info.setFilepath(currentFilePath);

            Map<String, Object> uploadItem = new HashMap<String, Object>();
            uploadItem.put("filename", title);
            uploadItem.put("path", currentFilePath);
            uploadItem.put("title",title.substring(0, title.lastIndexOf(".")));
            uploadItem.put("vid", "");
            // The file is queued even when the service reports it as already added.
            uploadQueue.add(uploadItem);
            // When the service already knows this upload, only a notice is shown. Otherwise the
            // file is registered and an uploader is obtained for it.
            if (udbService == null ||udbService.isAdd(info)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserApp.showMessage("上传任务已经增加到队列");
                    }
                });
            } else {
                udbService.addDownloadFile(info);
                PolyvMThreadUploadManager.getPolyvUploader(currentFilePath,
                        title.substring(0, title.lastIndexOf(".")), "测试" + uploadSeq);
            }

        }
    }

    @Override
    public void goBack() {
        // Leaving is only offered while no upload or submit is running. After confirmation the
        // picked cover file is deleted, so it is not left on storage.
        if (canLeave) {
            UserApp.createAlertBuilder(this).setTitle("注意")
                    .setMessage("未保存的内容将丢失，是否确定要退出？")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (coverImagePath != null) {
                                File coverImgFile = new File(coverImagePath);
                                if (coverImgFile.exists()) {
                                    coverImgFile.delete();
                                }
                            }
                            finish();
                        }
                    }).setNegativeButton("取消", null).show();
        } else {
            UserApp.showMessage("正在上传，请不要退出");
        }
    }


}
