/*
 * Screen for writing a bulletin-board post, either plain text with up to nine images or a share
 * card built from intent extras. onCreate reads the intent into a BbsPublisher, builds the views,
 * and adds a face panel fragment. The image grid is backed by selectedImages, whose last entry is
 * always an "add more" placeholder, so real images are every entry but the last. On the publish
 * command each real image is uploaded in turn, and publish() submits the post only after the count
 * of successful uploads reaches the number of images; with no images it submits at once.
 */
package com.lorrazo.sq_message.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.chatface.FaceFragment;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.selectlist.MediaPickerAdapter;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.views.NoScrollGridView;
import com.lorrazo.sq_message.R;
import com.lorrazo.weixun.wxpub.publish.BbsPublisher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class WxPublishActivity extends CtFragmentActivity {
    /**
     * Static, so each onCreate replaces the publisher that the callbacks and other instances see.
     */
    protected static BbsPublisher publishHelper;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    public FaceFragment chatFaceFragment;

    /**
     * The overridden save method never calls super and stores only the camera path, so a recreated
     * activity starts over with the default image list.
     */
    private LinearLayout shareLayout;
    private ImageView shareImage;
    private TextView shareText;
    private TextView pictureSumText;
    private NoScrollGridView imageGrid;
    private MediaPickerAdapter imageAdapter;
    private String cameraImagePath;

    private CheckBox publicWelfareCheck;  //公益互助的check

    /**
     * Grid data; the last entry is the add placeholder, so three chosen photos give a size of 4.
     */
    private List<Map<String, Object>> selectedImages = new ArrayList<>();
    private String clickLink = null;
    private String imageUrl = null;
    private String shareTitle = null;
    private String shareContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so that a camera result delivered to a re-created activity
        // can still find its file.
        if (savedInstanceState != null) cameraImagePath = savedInstanceState.getString("cameraImagePath");
        setContentView(R.layout.act_wxpub);

        publishHelper = new BbsPublisher(this);
        publishHelper.urlExecEvent = viewUrlExecListener;
        CtActEnvHelper.createCtTagUI(this, null, viewUrlExecListener);

        loadIntentData();
        initViews();
        setupItemClick();
        setupContent();
    }

    private void loadIntentData() {
        // Requires the launching intent to carry an extras bundle, since getExtras() is used
        // without a null check.
        clickLink = getIntent().getExtras().getString("clicklink");
        imageUrl = getIntent().getExtras().getString("imgurl");
        shareTitle = getIntent().getExtras().getString("stitle");
        shareContent = getIntent().getExtras().getString("scontent");
        // 填充后台动态需要的参数
        String val = getIntent().getStringExtra("PID");
        // PID and RLID are applied only when present and non-empty; text that cannot be parsed
        // becomes 0.
        if (val!=null && val.length()>0) publishHelper.parentId = DataUtil.parseInt(val, 0);

        val = getIntent().getStringExtra("RLID");
        if (val!=null && val.length()>0) publishHelper.replyLinkId = DataUtil.parseInt(val,0);

        int resType = DataUtil.parseInt(getIntent().getStringExtra("resType"), 0);

        val = getIntent().getStringExtra("resId");
        // resId becomes the group ID only when resType equals 7; otherwise it is ignored.
        if (val!=null && val.length()>0 && resType==7)
            publishHelper.groupId = DataUtil.parseInt(val,0);
        publishHelper.bbsType = getIntent().getStringExtra("bbsType");
    }

    private void initViews() {
        pictureSumText = (TextView) findViewById(R.id.tupian_sum);
        imageGrid = (NoScrollGridView) findViewById(R.id.gv_images);
        shareLayout = (LinearLayout) findViewById(R.id.share);
        shareImage = (ImageView) findViewById(R.id.shareImg);
        shareText = (TextView) findViewById(R.id.shareText);
        publicWelfareCheck = (CheckBox) findViewById(R.id.cb_gongyihuzhu);

        // The public-welfare checkbox is shown only in that app type; publish() also checks the
        // app type before reading it.
        if (AppPackageChecker.isGuanjiaApp()) publicWelfareCheck.setVisibility(View.VISIBLE);
        else publicWelfareCheck.setVisibility(View.GONE);
    }

    private void setupContent() {
        // 先显示无图可添加
        HashMap<String, Object> image = new HashMap<>();
        // The first entry is the add placeholder, marked with filename "nofile".
        image.put("filename", "nofile");
        selectedImages.add(image);

        imageAdapter = new MediaPickerAdapter(this, selectedImages);
        imageAdapter.setShowAddButton(true);
        imageGrid.setAdapter(imageAdapter);

        // A non-null click link switches to share mode: content type 15, the share card is shown
        // and the image grid is hidden.
        if (clickLink != null) {
            publishHelper.contentType = 15;

            //显示包含图片及图文信息的分享内容框
            shareLayout.setVisibility(View.VISIBLE);
            CtWebImageLoader.loadImageUrlToView(this, shareImage, imageUrl);
             String shareRes = "";  // 处理图文信息为空的情况
            // A title or content that is null or the literal text "null" is skipped; title "A" and
            // content "B" give "A\nB", and only "B" gives "B".
            if (shareTitle!=null && !shareTitle.equals("null")) shareRes += shareTitle + "";
            if (shareContent!=null && !shareContent.equals("null")) {
                if (shareRes.length() > 0) shareRes += "\n";
                shareRes += shareContent;
            }
            shareText.setText(shareRes);

            imageGrid.setVisibility(View.GONE);
        }
        else {
            //隐藏不需要的分享框
            shareLayout.setVisibility(View.GONE);
            imageGrid.setVisibility(View.VISIBLE);
        }

        fragmentManager = getSupportFragmentManager();
        // 开启一个Fragment事务
        fragmentTransaction = fragmentManager.beginTransaction();
        chatFaceFragment = new FaceFragment();
        // 向Activity中添加表情面板
        Bundle bundle = new Bundle();
        // The face panel is told to insert into the view named txtContent.
        bundle.putString("name", "txtContent");
        chatFaceFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.chatface, chatFaceFragment);
        fragmentTransaction.commit();
    }

    private void setupItemClick(){
        // 设置GridView的点击事件
        imageGrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The last grid cell is the add placeholder; a size below 10 means at most 8 real
                // images so far, so one more can be added.
                if (position == parent.getCount() - 1) {
                    if (selectedImages.size() < 10) showPhotoSourceDialog();
                    else UserApp.showMessage("最多只能选择9张图");
                }
                else {
                    UserApp.showDialog(UserApp.createAlertBuilder(WxPublishActivity.this)
                            .setTitle("删除")
                            .setMessage("确定要删除这张照片？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes by the position that was captured when the cell was
                                    // clicked, which is only ever a real image because the last
                                    // cell takes the other branch.
                                    selectedImages.remove(position);
                                    imageAdapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create());
                }
            }
        });
    }

    private void showPhotoSourceDialog() {
        UserApp.createAlertBuilder(this)
                .setTitle("请选择")
                .setItems(new String[]{"拍照", "本地图片"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Choice 0 starts the camera; choice 1 opens the media picker with media
                        // type 1 and request code 10003.
                        if (whichButton == 0) {
                            takePhoto();
                        } else if (whichButton == 1) {
                            startActivityForResult(new Intent(WxPublishActivity.this, SelectMediaActivity.class).
                                    putExtra("intent_media_type", 1), 10003);
                        }
                    }
                }).show();
    }

    // 调用系统照相机拍摄图片
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 调用照相机
        // The path is kept in a field so that onActivityResult can find the captured file.
        cameraImagePath = createImageFilePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
        startActivityForResult(intent, 10002);
    }
    // 生成拍照图片的保存路径
    private String createImageFilePath() {
        Date date = new Date(System.currentTimeMillis()) ;
        // The name is IMG_ followed by the date and time to the second, so two shots taken in the
        // same second get the same path.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String pathName = UserApp.getCacheDirPath() + "/" + simpleDateFormat.format(date) + ".jpg" ;
        return pathName ;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    protected void onResume() {
        // The title bar helper is notified before the super call on resume and before it on pause.
        TitleBarHelper.resumeActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same discard confirmation as the return command.
        confirmExit();
    }

    CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecListener=new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity arg0, View v, String sUrl) {
            return handleViewUrl(v, sUrl);
        }
    };
    public boolean handleViewUrl(View v, String sUrl) {
        boolean urlDone = false;
        if (sUrl.startsWith("cmd://dopub/")) {
            // Empty or whitespace-only content stops here, before any upload starts.
            if (TextUtils.isEmpty(CtActEnvHelper.getCtViewValue(this,"txtContent").trim())) {
                UserApp.showMessage("内容不可以为空");
                return true;
            }

            // A size above 1 means at least one real image; the loop stops before the placeholder,
            // so with three images uploads run for indexes 0 to 2.
            if (selectedImages.size() > 1) {
                uploadedCount = 0;
                for(int i=0; i<(selectedImages.size()-1); i++) {
                    uploadImage(DataUtil.toStr(selectedImages.get(i).get("path")));        // 上传选中的图片
                }
            } else publish();
            return true;
        }
        else if (sUrl.startsWith("cmd://getmypos/")) {
            publishHelper.locate();
            return true;
        }else if(sUrl.startsWith("cmd://return/")) {
            confirmExit();
            return true;
        }else if (sUrl.startsWith("cmd://face")) {// 切换表情面板的显示
            View view = findViewById(R.id.face_ly);
            // Toggles the face panel, hiding the soft keyboard first when the panel opens.
            if(view.isShown()) {
                view.setVisibility(View.GONE);
            }else{
                EditText et = (EditText)findViewById(R.id.txtContent);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(et.getWindowToken(), 0);
                view.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return urlDone;
    }

    /**
     * Reset at the start of each publish attempt, then counted up as uploads succeed.
     */
    int uploadedCount = 0;
    /**
     * Only a String path starts an upload; any other object creates the uploader but never
     * initialises it, so it is never counted.
     */
    protected void uploadImage(Object fileObj) {
        CtWebUploader imageUploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent evtListener = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
                // Every callback is forwarded to the publisher's upload listener when one is set;
                // without one, only cancel and error show a message.
                if (publishHelper.uploadListener != null) {
                    publishHelper.uploadListener.afterFetchData();
                }
            }
            @Override
            public void onDataCanceled() {
                if (publishHelper.uploadListener != null) {
                    publishHelper.uploadListener.onDataCanceled();
                } else UserApp.showMessage("上传文件操作中止");
            }
            @Override
            public void onDataError(String keyCode) {
                if (publishHelper.uploadListener != null) {
                    publishHelper.uploadListener.onDataError(keyCode);
                } else UserApp.showMessage("上传文件出错：" + keyCode);
            }
            @Override
            public void onDataLoaded(CtDataLoader laoder) {
                if (publishHelper.uploadListener != null) {
                    publishHelper.uploadListener.onDataLoaded(laoder);
                }

                // Counted only on success, so if any upload fails or is cancelled the count never
                // reaches the target and publish() is not called.
                uploadedCount++;
                // The target is the number of real images at the moment each upload completes.
                if (uploadedCount == (selectedImages.size()-1)) {
                    publish();
                }
            }
        };
        // The publisher's attach session ID goes into the upload URL as sessionId.
        String sUrl = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="
                + publishHelper.attachSessionId+"&useInAjax=1";
        if (fileObj instanceof String) imageUploader.init(this, evtListener, sUrl, null, (String) fileObj);
    }

    protected void confirmExit() {
        // Title and content are copied into the publisher first, because isEmpty() judges from
        // those fields.
        publishHelper.title = CtActEnvHelper.getCtViewValue(this, "txtTitle");
        publishHelper.content = CtActEnvHelper.getCtViewValue(this, "txtContent");
        if (publishHelper.isEmpty()) {
            finish();
        } else {
            UserApp.showDialog(UserApp.createAlertBuilder(this)
                    .setTitle("发布消息")
                    .setMessage("退出此次编辑？")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create());
        }
    }

    private void handleSelectedMedia(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            //得到传回来图片的地址
            ArrayList<String> mSelectPath = (ArrayList<String>) bundle.getSerializable("intent_selected_picture");
            if (mSelectPath != null) {
                if(selectedImages.size() >= 1) {
                    // The placeholder is taken off first, so the limit check and orderno below
                    // count only real images.
                    selectedImages.remove(selectedImages.size()-1);  // 移除“上传更多图片”
                }
                for (String path: mSelectPath) {
                    File imgPath = new File(path);
                    if (imgPath.exists() && !imgPath.isDirectory() && imgPath.canRead()) {
                        // Stops adding once nine real images are in the list; remaining picks are
                        // dropped without a message.
                        if (selectedImages.size() == 9) {
                            break;
                        }

                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("path", imgPath.getAbsolutePath());
                        item.put("describe", "");
                        // orderno is 1-based: the first image added to an empty list gets 1.
                        item.put("orderno", selectedImages.size()+1);
                        item.put("filename", imgPath.getName());
                        selectedImages.add(item);
                    } else {
                        // Paths that are missing, are directories, or cannot be read are skipped
                        // with a toast naming the file.
                        UserApp.showShortToast(this, "获取文件失败：" + imgPath.getName());
                    }
                }
                // Puts the placeholder back at the end, here as an empty map.
                selectedImages.add(new HashMap<String, Object>());    // 在最后添加"上传更多图片"的图标
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10003:
                handleSelectedMedia(requestCode, resultCode, data);
                break;
            case 10002:  // 拍照
                File cameraImg = new File(cameraImagePath);
                // File.length() returns 0 for a file that does not exist, so a cancelled capture
                // adds nothing.
                if (cameraImg.length() != 0) {
                    if(selectedImages.size() >= 1) {
                        selectedImages.remove(selectedImages.size()-1);  // 移除“上传更多图片”
                    }

                    String filename = cameraImg.getName();
                    Map<String, Object> item = new HashMap<String, Object>();
                    // Only camera images carry type "1"; picked images have no type key.
                    item.put("type", "1");
                    item.put("path", cameraImg.getAbsolutePath());
                    item.put("describe", "");
                    item.put("orderno", selectedImages.size()+1);
                    item.put("filename", filename);

                    // Inserting at the current size appends, so the image lands just before the
                    // new placeholder.
                    selectedImages.add(selectedImages.size(), item);
                    selectedImages.add(new HashMap<String, Object>());    // 在最后添加"上传更多图片"的图标
                    imageAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the content again, because publish() is also reached from upload callbacks after the
     * first check.
     */
    protected void publish() {
        String content = CtActEnvHelper.getCtViewValue(this, "txtContent");
        if (TextUtils.isEmpty(content.trim())) {
            UserApp.showMessage("内容不可以为空");
        } else {
            // In share mode the title is built from the share title and content the same way as
            // the share card in setupContent.
            if (clickLink != null) {   //图片分享
                String shareRes = "";  // 处理图文信息为空的情况
                if (shareTitle!=null && !shareTitle.equals("null")) shareRes += shareTitle + "";
                if (shareContent!=null && !shareContent.equals("null")) {
                    if (shareRes.length() > 0) shareRes += "\n";
                    shareRes += shareContent;
                }
                publishHelper.title = shareRes;
            }
            else {
                // In the matching app type a checked public-welfare box replaces the typed title
                // with a fixed tag.
                if (AppPackageChecker.isGuanjiaApp() && publicWelfareCheck.isChecked()) {
                    publishHelper.title = "【公益互助】";
                } else publishHelper.title = CtActEnvHelper.getCtViewValue(this, "txtTitle");
            }
            publishHelper.content = content;
            publishHelper.clickLink = clickLink;
            publishHelper.imageUrl = imageUrl;
            publishHelper.submit();
        }
    }
}
