/*
 * Collects a local business listing (name, intro, phone, main business, hours, type, address with
 * coordinates, communities, Wi-Fi and parking flags, up to nine pictures and one license image)
 * and posts it to the server. onCreate wires the views, listeners, a session id and any saved
 * draft; pictures arrive through onActivityResult into picList and the license image into
 * licenseData. Pressing create runs validateInput, then uploadAllPics sends each file through
 * uploadFile, whose success callbacks count up until checkUploadDone calls submitBusiness. The
 * uploadIdle flag is shared by these steps and by handleBack, so leaving is refused while an
 * upload or post is running. Backing out with entered data offers to save or delete the draft
 * through DraftWriter.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.ad.BannerViewBuilder;
import com.lorrazo.sq_common.ad.BannerViewPager;
import com.lorrazo.sq_common.ad.BannerItemClickListener;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_events.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for publishing one business entry; all form state lives in the fields below and is read
 * directly by the validate, upload, submit and draft methods.
 */
public class SqPublishBusinessActivity extends Activity {
    public SqPublishBusinessActivity(){
    }
    //----layouts
    protected ImageView mainView;
    protected EditText titleEdit;
    protected EditText introEdit;
    protected Button createButton;//创建
    protected TextView addressView;
    public EditText phoneEdit;
    public EditText businessEdit;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView communityView;
    public TextView sortView;
    public CheckBox wifiCheck;
    public CheckBox parkCheck;
    public ImageView coverImage;
    public BannerViewPager picPager;
    public Button addPicButton;
    public LinearLayout picCheckLayout;
    public TextView picCountView;

    protected String pendingKey=null;
    /**
     * True when no upload or submit is in progress; uploadAllPics flips it to false, and error or
     * cancel callbacks set it back so the user can retry and may leave again.
     */
    protected boolean uploadIdle = true;
    /**
     * Draft record key passed in the launching intent; null for a fresh form, in which case
     * loadDraft does nothing.
     */
    public String draftKey=null;
    /**
     * Created once in initData and sent with every file upload and with the final post, so both
     * use the same value.
     */
    public String sessionId;
    /**
     * Local file path of the license image; set by saveBitmapToFile after a camera or gallery
     * pick, or restored from a draft.
     */
    public String licenseData;//营业执照
    /**
     * Comma-joined community ids, parallel to sqNames; defaults to the current org in initViews
     * and is replaced by the community chooser result.
     */
    public String sqIds;
    public String sqNames;
    public String firstPicPath;
    public String businessType;
    /**
     * Each entry holds path, describe, orderno and filename (camera shots also carry type "1");
     * the add paths keep it at no more than nine entries.
     */
    public List<Map<String,Object>> picList = new ArrayList<Map<String,Object>>();//选中的图片列表
    /**
     * JSON object keyed by org id whose values are org info maps; sent to the community chooser
     * and replaced by its result.
     */
    public String myOrgData = "";
    /**
     * Filled lazily with the fixed business types the first time the type field is tapped.
     */
    public List<Map<String,Object>> sortList = new ArrayList<Map<String, Object>>();//类型List
    /**
     * Coordinates of the chosen address; both left at zero means no location was picked, which
     * validateInput rejects.
     */
    double longitude;
    double latitude;

    public String photoPath;
    /**
     * Where the camera is told to write its full-size image; the result handlers read the file
     * from here rather than from the returned intent.
     */
    public String capturePath;
    protected  boolean keepDraft = true;

    /**
     * Set whenever a new license image is captured or picked.
     */
    public boolean coverChanged = false;//营业执照图片是否发生变化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the draft key must be read before loadDraft, and the views must be found
        // before listeners are bound or draft values are written into them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_publish_business);
        // Routes URL commands from the shared UI layer to handleUrlCommand through urlExecEvent.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        readDraftKey();
        initViews();
        bindListeners();
        initData();
        // Runs after initViews, so draft community values override the current-org defaults set
        // there.
        loadDraft();
    }

    private void readDraftKey() {
        if (getIntent().hasExtra("draftKey")){
            draftKey = getIntent().getStringExtra("draftKey");
        }
    }

    /**
     * Restores a saved form from the "sq_business" draft store; an empty key or a missing record
     * leaves the form as initViews and initData set it.
     */
    private void loadDraft() {
        if (TextUtils.isEmpty(draftKey)){
            return;
        }
        Map<String,Object> tmpMap = DraftWriter.loadRecord(this,"sq_business",draftKey);
        if (null != tmpMap){
            titleEdit.setText(DataUtil.asString(tmpMap.get("title")));//商家名称
            introEdit.setText(DataUtil.asString(tmpMap.get("intro")));//简介
            phoneEdit.setText(DataUtil.asString(tmpMap.get("phone")));//电话
            startTimeView.setText(DataUtil.asString(tmpMap.get("startTime")));//开始时间
            endTimeView.setText(DataUtil.asString(tmpMap.get("endTime")));//结束时间
            sortView.setText(DataUtil.asString(tmpMap.get("typeName")));//商家类型
            addressView.setText(DataUtil.asString(tmpMap.get("address")));//地址
            latitude = DataUtil.toDouble(tmpMap.get("lat"));//纬度
            longitude = DataUtil.toDouble(tmpMap.get("lng"));//经度
            // Flags are stored as "1" or "0"; any other value, including empty, leaves the box
            // unchecked.
            parkCheck.setChecked(DataUtil.asString(tmpMap.get("iscanPart")).equals("1") ? true : false);//可停车
            wifiCheck.setChecked(DataUtil.asString(tmpMap.get("ishasWifi")).equals("1") ? true : false);//有WiFi
            // Pictures are stored as a JSON string whose "picItems" member holds the list of
            // picture maps in the same shape as picList.
            picList = (List<Map<String,Object>>) DataUtil.parseJson(DataUtil.asString(tmpMap.get("listItems"))).get("picItems");//图片列表
            sqIds = DataUtil.toStr(tmpMap.get("sqId"));//区域Id
            sqNames = DataUtil.toStr(tmpMap.get("sqName"));//区域
            businessType = DataUtil.toStr(tmpMap.get("businessType"));//商家类型
            licenseData = DataUtil.toStr(tmpMap.get("otherData"));//本地营业执照路径
            if (!TextUtils.isEmpty(licenseData)){
                ImageLoaderHelper.getInstance().displayImage(this,licenseData,coverImage);
            }
            // Replaces the typeName text set a few lines above with the stored businessType.
            sortView.setText(businessType);
            communityView.setText(sqNames);

            // The picture pager only appears when the draft carries at least one picture;
            // otherwise the placeholder image stays visible.
            if(picList.size() > 0){
                showPicViews();
                refreshPicBanner();
            }
        }
    }

    /**
     * Rebuilds the whole pager from picList on every call, so callers run it after any add or
     * delete; the count label reads, for three pictures, "3张".
     */
    public void refreshPicBanner(){
        picCountView.setText(picList.size()+"张");
        BannerViewBuilder bannerViewBuilder = new BannerViewBuilder() {
            @Override
            protected List<View> createViews() {
                List<View> views = new ArrayList<View>();
                for (Map<String,Object> map:picList){
                    View view = getLayoutInflater().inflate(R.layout.act_sq_business_homepage_pic,null);
                    ImageView imageView = (ImageView) view.findViewById(R.id.image);

                    String path = ""+map.get("path");
                    ImageLoaderHelper.getInstance().displayImage(SqPublishBusinessActivity.this,path,imageView);
                    // The map is attached as a tag so the delete dialog can find which picList
                    // entry the tapped image belongs to.
                    imageView.setTag(map);
                    ViewGroup tmpGp = (ViewGroup) imageView.getParent();
                    // Detaches the image from the inflated wrapper layout, since a view that still
                    // has a parent cannot be added to the pager.
                    if(tmpGp!=null) tmpGp.removeAllViews();
                    views.add(imageView);
                }
                return views;
            }
        };
        bannerViewBuilder.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
        picPager.setAutoRolling(false);
        picPager.setData(bannerViewBuilder, new BannerItemClickListener() {
            @Override
            public void onItemClick(final View view, int pos) {
                UserApp.showDialog(UserApp.createAlertBuilder((Context) SqPublishBusinessActivity.this)
                        .setTitle("提示").setMessage("删除图片？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Removal matches by map equality, then the pager is rebuilt; when
                                // the last picture goes the placeholder view returns.
                                Map<String,Object> curMap = (Map<String,Object>)view.getTag();
                                if(picList.contains(curMap)){
                                    picList.remove(curMap);
                                    refreshPicBanner();
                                    if(picList.size() == 0){
                                        hidePicViews();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("取消",null)
                        .create());
            }
        });
    }


    /**
     * Handles the commands this screen knows and returns true for them, false for any other
     * command string.
     */
    public boolean handleUrlCommand(View vw, String scmd) {
        if (scmd.startsWith("cmd://return/")) {
            // While an upload or post is running the return command only shows a warning, matching
            // the hardware back handling in handleBack.
            if(uploadIdle){
                handleBack();
            }else{
                UserApp.showMessage("正在上传，请不要退出");
            }
            return true;
        }else if(scmd.startsWith("act://choosePoi/")){
            String url = scmd;
            // The current address and coordinates are added as URL parameters so the location
            // picker can open at the last choice.
            url = NetUtil.setUrlParam(url, "address", addressView.getText().toString());
            url = NetUtil.setUrlParam(url, "longitude", longitude+"");
            url = NetUtil.setUrlParam(url, "latitude", latitude+"");
            UserApp.gotoUrlNoView(this,url);
            return true;
        }else if(scmd.startsWith("cmd://check_pic/")){
            // Opens the picture review screen only when there is something to show; it gets
            // picList as JSON under "data" and answers under request code 10005.
            if(picList.size()>0){
                Intent showPhotoIntent = new Intent(this,SqBusinessPicActivity.class);
                showPhotoIntent.putExtra("PIC_TYPE",SqBusinessPicActivity.MODE_LOCAL);
                Map<String,Object> dataMap = new HashMap<String, Object>();
                dataMap.put("data",picList);
                showPhotoIntent.putExtra("PIC_DATA", DataUtil.toJson(dataMap));
                startActivityForResult(showPhotoIntent,10005);
            }
            return true;
        }else if(scmd.startsWith("cmd://select_commity/")){
            // actRequestCode=1 makes the chooser's answer arrive in onActivityResult under case 1,
            // where the ids and names are rebuilt.
            String url = "act://choose_community/?actRequestCode=1&chooseType=2";
            url += "&myOrgData="+DataUtil.toJson(DataUtil.parseJson(myOrgData));
            UserApp.gotoUrlCtx(this,  url);
            return true;
        }
        return false;
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity actitity, View ctView, String scmd) {
            return handleUrlCommand(ctView, scmd);
        }
    };

    /**
     * Must run after initViews, because every listener is attached to a view field found there.
     */
    public void bindListeners() {
        //添加图片
        addPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the add button and the placeholder image open the picker for gallery
                // pictures, refusing once nine are already held.
                if(picList.size() < 9){
                    showPickDialog(1);
                }else{
                    UserApp.showMessage("最多只能选择9张图");
                }
            }
        });
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(picList.size() < 9){
                    showPickDialog(1);
                }else{
                    UserApp.showMessage("最多只能选择9张图");
                }
            }
        });
        //创建
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation failures show a message and stop; only a valid form starts the
                // uploads.
                if(validateInput()){
                    uploadAllPics();
                }
            }
        });
        //分类
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type list is built on first use and reused afterwards.
                if(sortList.size() == 0){
                    sortList = loadSortItems();
                }
                BottomMenuDialog dialog = new BottomMenuDialog(SqPublishBusinessActivity.this, sortList, "NAME");
                dialog.setListener(new BottomMenuDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Stores the chosen type name, which submitBusiness sends and
                        // validateInput requires.
                        businessType = DataUtil.toStr(sortList.get(position).get("NAME"));
                        sortView.setText(businessType);
                    }
                });
                UserApp.showDialog(dialog);

            }
        });
        //开始时间
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(startTimeView);
            }
        });
        //结束时间
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(endTimeView);
            }
        });
        //设置营业执照图片
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 2 routes the picked image to the license slot instead of the picture list.
                showPickDialog(2);
            }
        });
    }

    /**
     * Starts one upload per picture path plus one for the license, then returns; completion is
     * tracked asynchronously by uploadCount in the upload callbacks.
     */
    public void uploadAllPics(){
        // Ignores repeated taps while a previous upload round is still running.
        if(!uploadIdle){
            return;
        }
        uploadIdle = false;
        // Counting restarts from zero for each round, so a retry after an error uploads every file
        // again.
        uploadCount = 0;
        if(picList.size() > 0){
            for (int i = 0 ; i<picList.size() ; i++){
                String url = DataUtil.toStr(picList.get(i).get("path"));
                uploadFile(url);
            }

        }
        if(null != licenseData ){
            uploadFile(licenseData);
        }

    }

    //选择图片弹框
    private void showPickDialog(final int type){
        UserApp.createAlertBuilder((Context) this)
                .setTitle("请选择")
                .setItems(new String[]{"拍照", "本地图片"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Type 1 adds to the picture list, via the camera (REQUEST_CAMERA) or the
                        // media selector (10003); type 2 sets the license, via the camera
                        // (REQUEST_CAMERA_COVER) or the system image picker (REQUEST_GALLERY).
                        if(type == 1){
                            if(i == 0){
                                takePhoto(REQUEST_CAMERA);
                            }else if(i == 1){
                                Intent getPhotoIntent = new Intent(SqPublishBusinessActivity.this, SelectMediaActivity.class);
                                getPhotoIntent.putExtra("intent_media_type", 1);
                                startActivityForResult(getPhotoIntent, 10003);
                            }
                        }else if(type == 2){
                            if(i == 0){
                                takePhoto(REQUEST_CAMERA_COVER);
                            }else if(i == 1){
                                //选取图片
                                Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
                                intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intentFromGallery, REQUEST_GALLERY);
                            }
                        }

                    }
                })
                .show();
    }

    //时间选择器
    private void showTimePicker(final TextView textView){
        // Opens in 24-hour mode at 00:00 and writes the chosen time into the given text view.
        TimePickerDialog dialog = new TimePickerDialog
                (this, R.style.TimePickTransparentDialog, new TimePickerDialog.OnTimeSetListener(){
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                String hourStr,minutStr;
                hourStr = String.valueOf(i);
                minutStr = String.valueOf(i1);
                // Pads single digits, so hour 9 and minute 5 become "09:05".
                if (i<10){
                    hourStr = "0"+i;
                }
                if (i1<10){
                    minutStr = "0"+i1;
                }
                textView.setText(hourStr+":"+minutStr);
            }
        },
                0,0,true);
        dialog.show();
    }

    //获取分类数据
    private List<Map<String,Object>> loadSortItems(){
        // Clears and refills the field's own list with eight type names, each under key "NAME",
        // and returns that same list object.
        sortList.clear();
        String[] names = {"教育","生活服务","母婴亲子","美发丽人","美食","休闲娱乐","旅游出行","其他"};
        for(int a = 0 ;a < names.length ; a++){
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("NAME",names[a]);
            sortList.add(map);
        }
        return sortList;
    }

    public void initViews(){
        mainView = (ImageView)findViewById(R.id.mainview);
        titleEdit = (EditText)findViewById(R.id.et_title);
        introEdit = (EditText)findViewById(R.id.et_context);
        createButton = (Button)findViewById(R.id.creat_plaza);
        addressView = (TextView)findViewById(R.id.et_address);
        phoneEdit = (EditText)findViewById(R.id.et_tell);
        businessEdit = (EditText)findViewById(R.id.et_business);
        communityView = (TextView)findViewById(R.id.select_commity);
        sortView = (TextView)findViewById(R.id.select_sort);

        wifiCheck = (CheckBox)findViewById(R.id.cb_wifi);
        parkCheck = (CheckBox)findViewById(R.id.cb_park);

        startTimeView = (TextView)findViewById(R.id.tv_startTime);
        endTimeView = (TextView)findViewById(R.id.tv_endTime);

        picPager = (BannerViewPager)findViewById(R.id.layout_pic);
        addPicButton = (Button)findViewById(R.id.btn_addpic);
        picCheckLayout = (LinearLayout)findViewById(R.id.ll_check_pic);
        picCountView = (TextView)findViewById(R.id.tv_picCount);

        // Starts in the empty state: placeholder shown, pager, add button and count hidden until a
        // picture exists.
        hidePicViews();

        // Defaults the community to the current org; a draft or the chooser may replace it later.
        sqIds = OrgPrefs.getCurOrgId();
        sqNames = OrgPrefs.getOrgName(this);
        communityView.setText(sqNames);

        coverImage = (ImageView)findViewById(R.id.iv_image);
    }
    /**
     * Switches from the placeholder image to the pager, add button and picture count row;
     * hidePicViews is the exact reverse.
     */
    public void showPicViews(){
        mainView.setVisibility(View.GONE);
        picPager.setVisibility(View.VISIBLE);
        addPicButton.setVisibility(View.VISIBLE);
        picCheckLayout.setVisibility(View.VISIBLE);
    }
    public void hidePicViews(){
        mainView.setVisibility(View.VISIBLE);
        picPager.setVisibility(View.GONE);
        addPicButton.setVisibility(View.GONE);
        picCheckLayout.setVisibility(View.GONE);
    }

    /**
     * Prepares the session id for uploads and the initial myOrgData, a JSON object holding the
     * current org info under its own orgId key.
     */
    protected void initData(){
        sessionId = DataUtil.newSessionId();


        Map<String ,Object> map = new HashMap<String, Object>();
        Map<String , String> miniMap = OrgPrefs.getOrgInfo(this);
        // With no stored org info myOrgData becomes an empty JSON object.
        if(null != miniMap){
            map.put(miniMap.get("orgId"),miniMap);
        }
        myOrgData = DataUtil.toJson(map);

    }


    protected static final int REQUEST_CAMERA = 10002;
    protected static final int REQUEST_GALLERY = 10007;
    protected static final int REQUEST_CAMERA_COVER = 10008;

    /**
     * Asks the camera to write its full-size image to a new file path, stored in capturePath
     * before the activity starts so the result handler can find it.
     */
    public void takePhoto(int requestcode) {
        Intent getImageByCamera= new Intent("android.media.action.IMAGE_CAPTURE");
        capturePath = createPhotoPath();
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
        startActivityForResult(getImageByCamera, requestcode);
    }

    private String createPhotoPath(){
        Date date = new Date(System.currentTimeMillis());
        // Names the file IMG_ followed by date and time to the second plus .jpg; two captures
        // within the same second produce the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String photoFileName = dateFormat.format(date)+".jpg";
        return UserApp.getAppStorageDir()+"/"+photoFileName;
    }

    /**
     * Successful uploads in the current round; compared against picList.size() + 1 in
     * checkUploadDone.
     */
    int uploadCount;
    /**
     * When set, upload callbacks are forwarded here instead of being counted toward the automatic
     * submit.
     */
    public CtDataLoader.OnCtDataEvent uploadListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10003:
                // Result of the multi-picture selector started with request code 10003.
                addSelectedPics(requestCode,resultCode,data);
                break;
            case REQUEST_CAMERA:
                // Called without checking the result code; addCapturedPic instead checks whether
                // the camera wrote a non-empty file.
                addCapturedPic();
                break;
            case 101:
                // Location result: address text plus longitude and latitude as strings, each
                // parsed with a 0.0 fallback.
                if (data != null) {
                    addressView.setText(data.getStringExtra("address"));
                    longitude = DataUtil.parseDouble(data.getStringExtra("longitude"),0.0);
                    latitude = DataUtil.parseDouble(data.getStringExtra("latitude"),0.0);
                }
                break;
            case REQUEST_CAMERA_COVER:
                if(capturePath != null){
                    coverChanged = true;
                    // Decodes the full-size capture, copies it to the license file and shows it in
                    // the cover image view.
                    Bitmap bitmap= BitmapFactory.decodeFile(capturePath);
                    try {
                        licenseData = saveBitmapToFile(bitmap);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UserApp.getInstance().reportError(ex);
                        UserApp.showMessage("获取图片出错："+ex.getMessage());
                    }
                    coverImage.setImageDrawable(new BitmapDrawable(bitmap));
                }
                break;
            case 10004:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    Bitmap photo = null;
                    if (extras != null) {
                        // Prefers a bitmap returned under the "data" extra and falls back to
                        // decoding the file at photoPath.
                        photo = (Bitmap) extras.getParcelable("data");
                    }
                    if (photo == null)
                        photo = BitmapFactory.decodeFile(photoPath);
                    try {
                        licenseData = saveBitmapToFile(photo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UserApp.getInstance().reportError(ex);
                        UserApp.showMessage("获取图片出错："+ex.getMessage());
                    }
                    coverChanged = true;
                    coverImage.setImageDrawable(new BitmapDrawable(photo));
                }
                break;
            case 10005://照片删除返回
                if(null != data){
                    boolean needRefresh = data.getBooleanExtra("needRefresh",false);
                    if(needRefresh){
                        List<String> selPos = data.getStringArrayListExtra("delItems");
                        if(selPos != null && selPos.size()!= 0){
                            for(String item : selPos){
                                // Each returned string is a position in picList; remove(int)
                                // deletes by index, not by value.
                                picList.remove(Integer.parseInt(item));
                            }
                            refreshPicBanner();
                            if(picList.size() == 0){
                                hidePicViews();
                            }
                        }
                    }
                }
                break;
            case REQUEST_GALLERY:
                if(data != null){
                    // A file URI is first mapped to a MediaStore content URI when possible, then
                    // the real file path is looked up from it.
                    Uri uri = resolveImageUri(data);
                    String imagePath  = getPathFromUri(uri);
                    if(!TextUtils.isEmpty(imagePath)){
                        Bitmap bitmap= BitmapFactory.decodeFile(imagePath);
                        // An undecodable file leaves the license unchanged and shows nothing.
                        if(bitmap != null){
                            try {
                                licenseData = saveBitmapToFile(bitmap);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                UserApp.getInstance().reportError(ex);
                                UserApp.showMessage("获取图片出错："+ex.getMessage());
                            }
                            coverChanged = true;
                            coverImage.setImageDrawable(new BitmapDrawable(bitmap));
                        }
                    }
                }
                break;
            case 1:
                if (data != null) {
                    // Chooser result: a JSON object of org maps, kept as myOrgData so the next
                    // chooser call starts from this selection.
                    myOrgData = data.getStringExtra("data");
                    Map<String, Object> orgMap = DataUtil.parseJson(myOrgData);
                    if(null != orgMap){
                        sqNames = "";
                        sqIds = "";
                        try{
                            for (Map.Entry<String, Object> entry : orgMap.entrySet()) {
                                Map<String, Object> curOrgMap = (Map<String, Object>)entry.getValue();
                                // Each org may use either key set; the first pair of name and id
                                // keys is tried and the second used when missing or the string
                                // "null".
                                String orgName = (String) curOrgMap.get("名称简称");
                                if (orgName == null || orgName.equals("null"))
                                    orgName =(String) curOrgMap.get("orgName");
                                sqNames += DataUtil.toStr(orgName) + ",";
                                String orgId =(String) curOrgMap.get("ID");
                                if (orgId == null || orgId.equals("null"))
                                    orgId = (String) curOrgMap.get("orgId");
                                sqIds += DataUtil.toStr(orgId) + ",";
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        // Drops the trailing comma, so orgs A (id 3) and B (id 7) give sqNames
                        // "A,B" and sqIds "3,7".
                        if (sqNames.length() > 0)
                            sqNames = sqNames.substring(0,sqNames.length()-1);
                        if (sqIds.length() > 0)
                            sqIds = sqIds.substring(0,sqIds.length()-1);
                        communityView.setText(sqNames);
                    }
                }
                break;
            default:
                break;
        }
    }
    //添加拍照的图片到列表
    public void addCapturedPic(){
        File file = new File(capturePath);
        if(file.length() != 0){
            String filename = file.getName();
            Map<String,Object> tmpMap = new HashMap<String, Object>();
            tmpMap.put("type", "1");
            tmpMap.put("path", file.getAbsolutePath());
            tmpMap.put("describe", "");
            tmpMap.put("orderno",picList.size()+1);
            tmpMap.put("filename",filename);
            picList.add(tmpMap);
                if(picList.size()>0){
                   showPicViews();
                    refreshPicBanner();
                }
        }
    }
    //添加返回的选中的图片到list中
    public void addSelectedPics(int requestCode, int resultCode, Intent data){
        // Reads the selected file paths from the "intent_selected_picture" extra; a cancelled or
        // empty result changes nothing.
        if (resultCode == RESULT_OK && null != data) {
            Bundle b = data.getExtras();
            ArrayList<String> imgs = (ArrayList<String>) b
                    .getSerializable("intent_selected_picture");
            if (imgs != null ) {
                for(String path : imgs){
                    File file = new File(path);
                    // Unreadable entries are reported and skipped; once nine pictures are held the
                    // rest are dropped, so seven held plus four selected adds two.
                    if(!file.exists() || file.isDirectory() || !file.canRead()){
                        UserApp.showShortToast(this, "获取文件失败："+file.getName());
                    }else if(picList.size() == 9){
                        break;
                    }else{
                        Map<String,Object> tmpMap = new HashMap<String, Object>();
                        tmpMap.put("path", file.getAbsolutePath());
                        tmpMap.put("describe", "");
                        tmpMap.put("orderno",picList.size()+1);
                        tmpMap.put("filename",file.getName());
                        picList.add(tmpMap);
                    }
                }
                if(picList.size() > 0){
                    showPicViews();
                    refreshPicBanner();
                }
            }
        }
    }


    /**
     * Reads the file path from the DATA column of the first row the URI returns.
     */
    public String getPathFromUri(Uri uri){
        String[] imgs = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri,imgs,null,null, null);
        cursor.moveToFirst();
        String bitmapPath = cursor
                .getString(cursor
                        .getColumnIndex(imgs[0]));
        cursor.close();
        return bitmapPath;
    }
    /**
     * For a file URI of an image, looks up the MediaStore row with that path and returns a content
     * URI for its id; any other URI, or no match, comes back unchanged.
     */
    public Uri resolveImageUri(Intent data) {
        Uri uri = data.getData();

        Uri temp = uri;
        String type = data.getType();
        if (uri.getScheme().equals("file") && (type == null || type.contains("image/"))) {
            String path = uri.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = this.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA)
                        .append("=")
                        .append("?")
                        .append(")");
                Cursor cur = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.ImageColumns._ID},
                        buff.toString(), new String[] { path }, null);
                int index = 0;
                // Walks every matching row and keeps the _ID of the last one; zero means no row
                // matched.
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    // set _id value
                    index = cur.getInt(index);
                }
                if (index == 0) {
                    // do nothing
                } else {
                    Uri uri_temp = Uri
                            .parse("content://media/external/images/media/"
                                    + index);
                    if (uri_temp != null) {
                        temp = uri_temp;
                    }
                }
            }
        }
        return temp;
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to a path built from the fixed name QT.jpg in app
     * storage, passed through DataUtil.prepareFilePath, and returns that path.
     */
    private String saveBitmapToFile(Bitmap bitmap) throws Exception {
        String photoPath = UserApp.getAppStorageDir() + "/QT.jpg";
        photoPath = DataUtil.prepareFilePath(photoPath);
        File file = new File(photoPath);
        FileOutputStream outputStream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        outputStream.flush();
        outputStream.close();
        return photoPath;
    }

    //提交商家数据
    public void submitBusiness(){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = this;
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave"+ "&isWM=1&cvId=12921" ;
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("main.商家名称",titleEdit.getText().toString());
        params.put("sqids",sqIds);
        params.put("main.商家简介",introEdit.getText().toString());
        params.put("main.商家电话",phoneEdit.getText().toString());
        params.put("main.地址",addressView.getText().toString());
        params.put("main.主营业务",businessEdit.getText().toString());
        StringBuffer businessTime = new StringBuffer();
        // Opening hours are sent as start and end joined by a tilde, such as "08:00~22:00".
        businessTime.append(startTimeView.getText().toString()).append("~").append(endTimeView.getText().toString());
        params.put("main.营业时间",businessTime);
        // Checkbox states go to the server as "1" or "0".
        params.put("main.可停车",parkCheck.isChecked() ? "1" : "0");
        params.put("main.有WIFI",wifiCheck.isChecked() ? "1" : "0");
        params.put("main.纬度",latitude);
        params.put("main.经度",longitude);
        params.put("main.商家类型",businessType);
        params.put("addparam_ATTSESSIONID",sessionId);


        loader.postParams = params;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                // On success the flag stays false so back stays blocked while the draft is removed
                // and the screen closes with RESULT_OK.
                uploadIdle = false;
                keepDraft = false;
                deleteDraft();//提交成功，删除草稿

                UserApp.showMessage("商家入驻成功");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onDataError(final String dataErrMsg) {
                UserApp.showAlert(SqPublishBusinessActivity.this, "发布出错", dataErrMsg);
                // Error and cancel clear the busy flag so the user can correct and press create
                // again.
                uploadIdle = true;
            }
            @Override
            public void onDataCanceled() {
                uploadIdle = true;
            }

            @Override
            public void afterFetchData() {

            }

        });
        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadData();
        // Marks the screen busy once the request has been started.
        uploadIdle = false;
    }

    /**
     * Starts one upload of a path (String) or content Uri; any other argument type starts nothing.
     */
    protected void uploadFile(Object uploadFile){
        CtWebUploader ctWebUploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent uploadEvent = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                // Without an external listener each success counts toward the automatic submit.
                if(uploadListener!= null){
                    uploadListener.onDataLoaded(ctDataLoader);
                }else{
                    uploadCount++;
                    checkUploadDone();
                }
            }

            @Override
            public void onDataError(final String dataErrMsg) {
                // A failed upload clears the busy flag, so the next press of create restarts the
                // whole round.
                uploadIdle = true;
                if(uploadListener!= null){
                    uploadListener.onDataError(dataErrMsg);
                }else{
                    UserApp.showMessage("上传封面出错："+ dataErrMsg);
                }
            }

            @Override
            public void onDataCanceled() {
                uploadIdle = true;
                if(uploadListener!= null){
                    uploadListener.onDataCanceled();
                }else{
                    UserApp.showMessage("上传封面操作中止");
                }
            }

            @Override
            public void afterFetchData() {
                if(uploadListener!= null){
                    uploadListener.afterFetchData();
                }
            }
        };
        String uploadApi = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="+ sessionId+"&useInAjax=1";
        if(uploadFile instanceof String){
            ctWebUploader.init(this, uploadEvent, uploadApi, null, (String) uploadFile);
        }else if(uploadFile instanceof Uri){
            ctWebUploader.initUri(this,uploadEvent,uploadApi,null,(Uri)uploadFile);
        }
    }

    // all pictures plus the license image have been uploaded
    public void checkUploadDone(){
        // Needs one success per picture plus one for the license, so three pictures require four
        // completed uploads.
        if(uploadCount== picList.size()+1){
            submitBusiness();
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first gap, showing its message.
     */
    public boolean validateInput(){
        if(picList.size() == 0){
            UserApp.showMessage("商家封面不能为空");
            return false;
        }
        if(TextUtils.isEmpty(licenseData)){
            UserApp.showMessage("商家营业执照不能为空");
            return false;
        }
        if(sqIds == null || "".equals(sqIds)){
            UserApp.showShortToast(this, "所属社区不能为空");
            return false;
        }
        if(businessType == null || "".equals(businessType)){
            UserApp.showShortToast(this, "所属商家类型不可以为空");
            return false;
        }
        if(TextUtils.isEmpty(titleEdit.getText().toString())){
            UserApp.showShortToast(this, "商家名称不可以为空");
            return false;
        }
        // Rejects the address when the text is empty or when both coordinates lie within about
        // 0.316 of zero, treating that as no location chosen.
        if(TextUtils.isEmpty(addressView.getText().toString()) || (latitude*latitude < 0.1 && longitude*longitude < 0.1)){
            UserApp.showShortToast(this, "商家详细地址不可以为空");
            return false;
        }
        if(TextUtils.isEmpty(introEdit.getText().toString())){
            UserApp.showShortToast(this, "商家简介不可以为空");
            return false;
        }
        if(TextUtils.isEmpty(startTimeView.getText().toString())){
            UserApp.showShortToast(this, "营业开始时间不可以为空");
            return false;
        }
        if(TextUtils.isEmpty(endTimeView.getText().toString())){
            UserApp.showShortToast(this, "营业结束时间不可以为空");
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through handleBack and is consumed, so the default finish never runs
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //退出时是否存储草稿提示
    protected  void handleBack(){
        if (uploadIdle) {
            if (hasUnsavedData()) {
                UserApp.createAlertBuilder((Context) this)
                        .setTitle("提示")
                        .setMessage("您即将退出创建界面，请问是否保存草稿？")
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveDraft();

                                // Saving writes the draft before finishing; cancel leaves the
                                // screen open.
                                keepDraft = false;
                                finish();
                            }
                        })
                        .setNeutralButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                keepDraft = false;
                                deleteDraft();
                                finish();
                            }
                        })
                        .setNegativeButton("取消",null)
                        .show();
            }else{
                keepDraft = false;
                finish();
            }
        } else {
            UserApp.showMessage("正在上传，请不要退出");
        }

    }
    /**
     * True if any picture, text field, time, type or license is set; the community and the
     * checkboxes are not considered.
     */
    public boolean hasUnsavedData(){
        return picList.size()!= 0
                || !titleEdit.getText().toString().equals("")
                || !introEdit.getText().toString().equals("")
                || !titleEdit.getText().toString().equals("")
                || !addressView.getText().toString().equals("")
                || !phoneEdit.getText().toString().equals("")
                || !introEdit.getText().toString().equals("")
                || !startTimeView.getText().toString().equals("")
                || !endTimeView.getText().toString().equals("")
                || !sortView.getText().toString().equals("")
                || !TextUtils.isEmpty(licenseData)
                ;
    }
    //删除草稿数据
    private void deleteDraft(){
        // Hands the current draftKey to DraftWriter.saveField in the "sq_business" store under the
        // field name keyId; draftKey is null when the form was not opened from a draft.
        DraftWriter.saveField(SqPublishBusinessActivity.this,
                "sq_business",
                "keyId",draftKey);
    }

    //保存草稿
    private void saveDraft() {
        // The first picture becomes the draft's cover path; with no pictures firstPicPath keeps
        // whatever value it already had.
        if(picList.size() > 0){
            firstPicPath = DataUtil.asString(picList.get(0).get("path"));//商家封面
        }
        // Text values are trimmed before saving, and the flags use the same "1"/"0" encoding that
        // loadDraft compares against.
        DraftWriter.saveBusiness(SqPublishBusinessActivity.this,
                draftKey,
                firstPicPath,
                sqIds,
                sqNames,
                businessType,//类型
                titleEdit.getText().toString().trim(),//商家名称
                addressView.getText().toString().trim(),//商家地址
                String.valueOf(latitude),
                String.valueOf(longitude),
                startTimeView.getText().toString().trim(),//营业开始时间
                endTimeView.getText().toString().trim(),//营业结束时间
                phoneEdit.getText().toString().trim(),//联系电话
                (wifiCheck.isChecked()) ? "1" : "0",//是否有WIFI
                (parkCheck.isChecked()) ? "1" : "0",//是否可停车
                introEdit.getText().toString().trim(),//简介
                picList,//配图
                licenseData);//营业执照
    }
}
