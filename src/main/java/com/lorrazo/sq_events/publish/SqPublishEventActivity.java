/*
 * Lets a user compose and publish a community event: a cover image, title, content, times, place,
 * fare, category, reach level, up to nine photos and, depending on the event type from the intent
 * or a restored draft, coupons or group-buy vouchers attached to it. onCreate reads intent extras,
 * finds views, binds handlers, restores any draft and only then builds the grids, so restored
 * lists and event type shape what is shown. Submitting validates the form, uploads the cover and
 * each photo into one attachment session, and when every upload has reported back posts the event.
 * A successful post then posts its coupons with the returned event ID before clearing the draft
 * and closing. Leaving with input offers to save a draft, and onDestroy saves one unless a save,
 * delete or publish already cleared needSaveDraft.
 */
package com.lorrazo.sq_events.publish;

import static com.lorrazo.ba.app.DataUtil.createSessionId;
import static com.lorrazo.ba.app.DataUtil.findList;
import static com.lorrazo.ba.app.DataUtil.parseMap;
import static com.lorrazo.ba.app.DataUtil.toDouble;
import static com.lorrazo.ba.app.DataUtil.toInt;
import static com.lorrazo.ba.app.DataUtil.toStr;
import static com.lorrazo.ba.app.DataUtil.toText;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.activity.BottomMenuDialog.OnItemSelectListener;
import com.lorrazo.sq_common.activity.TimePickDialog;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.picker.ImagePicker;
import com.lorrazo.sq_common.selectlist.MediaPickerAdapter;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.DateFormatUtils;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_coupon.SqCreateCouponActivity;
import com.lorrazo.sq_coupon.SqCreateGroupCouponActivity;
import com.lorrazo.sq_products.AddCouponAdapter;
import com.lorrazo.sq_events.R;
import com.lorrazo.weixun.wxpub.PublishUploader;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnItemSelectListener so the category menu opened by loadColumnNames reports its
 * choice back to onItemSelected.
 */
public class SqPublishEventActivity extends Activity implements OnItemSelectListener{

    protected ImageView coverImage;
    protected EditText titleEdit;
    protected EditText contentEdit;
    protected Button submitButton;
    public EditText fareEdit;  //活动费用
    public EditText remarkEdit;
    public TextView startTimeText,endTimeText;
    public TextView addressText;    //活动地点
    public TextView sortText;       //活动分类
    public TextView rangeText;      //活动范围
    public String typeId; //活动分类的ID
    /**
     * Set when a crop starts; handleCropResult falls back to decoding this file, and a successful
     * publish deletes it if it exists.
     */
    public String coverTempPath;  //活动封面的临时剪裁路径
    /**
     * Local path of the saved cover; empty means no cover, which validateForm rejects and
     * hasUnsavedInput treats as no input. Submit uploads this path first.
     */
    protected String coverUrl="";
    /**
     * False from the moment a publish request starts until an error, cancel or failed result
     * resets it; while false, back and the return link refuse to leave.
     */
    protected boolean notUploading=true;
    /**
     * Cleared once a draft is saved or deleted or a publish succeeds, so onDestroy does not write
     * a draft again.
     */
    protected boolean needSaveDraft=true;
    /**
     * Filled by submitEvent; an empty fare or "0" becomes 免费 before it is sent.
     */
    public String fareText = "";
    /**
     * -1 means no reach chosen; 0 to 3 index rangeNames and match the LEVEL values built in
     * buildRangeOptions.
     */
    public int rangeLevel=-1;
    /**
     * Order must match LEVEL 0 to 3, because rangeLevel indexes this array directly.
     */
    public String[] rangeNames ={"全省", "全市", "全区", "本社区" };

    private String dpId = "";
    private String dpName = "";
    /**
     * Null or empty for a new event, in which case restoreDraft does nothing; also handed to the
     * publish task as its cachedUrl and to the form as sortId.
     */
    public String draftKey=null;
    /**
     * Picked photos followed by one placeholder entry that the grid shows as the add cell; the
     * real photo count is size minus one, capped at nine.
     */
    public List<Map<String,Object>> photoItems = new ArrayList<Map<String,Object>>();
    public List<Map<String,Object>> colNames = new ArrayList<Map<String,Object>>();
    /**
     * In the coupon branch this also ends with an empty placeholder, so real coupons are size
     * minus one.
     */
    private List<Map<String, Object>> couponItems = new ArrayList<Map<String, Object>>(); // 优惠券列表
    /**
     * In a group-buy event this ends with an empty placeholder; in a coupon event a draft stores
     * the selected voucher here.
     */
    private List<Map<String, Object>> groupCouponItems = new ArrayList<Map<String, Object>>(); // 代金券列表
    private MediaPickerAdapter photoAdapter;
    private AddCouponAdapter couponAdapter;
    private CashCouponAdapter groupCouponAdapter;
    private GridView photoGrid,couponGrid,groupCouponGrid;
    private LinearLayout timeLayout,addressLayout,fareLayout,groupBuyLayout,crashCouponLayout;
    private ImageView crashCouponIcon;
    private TextView groupBuyText;
    private Map<String,Object> selectedCoupon; // 已选的代金券

    /**
     * Created in setupPhotoGrids; range picks, category picks and photo results write into it, so
     * they rely on setupPhotoGrids having run in onCreate.
     */
    PublishForm activityData; //活动数据参数
    PublishDataLoader publishTask;
    PublishUploader wxPublishHelper;
    /**
     * One session per activity instance, made in setupPhotoGrids; every upload goes into it and
     * submitEvent sends it so the server can tie the files to the event.
     */
    public String attachSessionId;
    /**
     * When set, uploadCover forwards every upload callback to it and skips its own counting, so
     * submitEvent is not reached from the uploads.
     */
    public CtDataLoader.OnCtDataEvent externalListener;
    private ImagePicker photoHelper;
    /**
     * Shared by the cover picker and takePhoto: each click writes a new path before launching, and
     * results 1001 and 10002 read it back.
     */
    private String photoPath;
    private int eventType; //活动类型  0普通活动,1优惠券活动,2团购活动,3热点活动
    /**
     * Handed to the tag UI in onCreate so links in the layout are routed to handleViewUrl.
     */
    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity ctx, View theView, String url) {
            return handleViewUrl(theView, url);
        }
    };
    /**
     * Counts successful coupon posts; publishCoupons compares it with the real coupon count to
     * know when all are done.
     */
    int uploadedCount;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_publish_event2);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        photoHelper = new ImagePicker(this);
        // Extras are read first so restoreDraft can overwrite dpId, dpName and eventType and
        // setupPhotoGrids sees the final values.
        readIntentExtras();
        findViews();
        bindClickListeners();
        // Draft restore must precede setupPhotoGrids: that step appends the placeholders to the
        // restored lists and picks the visible sections from eventType.
        restoreDraft();
        setupPhotoGrids();
    }

    /**
     * Each extra is only read if present, so the field defaults stand otherwise: empty dpId and
     * dpName, eventType 0 and a null draftKey.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("dpId")) {
            dpId = getIntent().getStringExtra("dpId");
        }
        if (getIntent().hasExtra("dpName")) {
            dpName = getIntent().getStringExtra("dpName");
        }
        if (getIntent().hasExtra("eventType")) {
            eventType = getIntent().getIntExtra("eventType", 0);
        }
        if (getIntent().hasExtra("draftKey")) {
            draftKey = getIntent().getStringExtra("draftKey");
        }
    }

    public boolean handleViewUrl(View actDp, String curHref) {
        if (curHref.startsWith("cmd://return/")) {
            if(notUploading){
                confirmLeave();
            }
            else{
                UserApp.showMessage("正在上传活动，请不要退出");
            }

            return true;
        }
        return false;
    }

    /**
     * Must run after findViews, since every listener is set on a view found there.
     */
    public void bindClickListeners() {
        coverImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh path per tap gives the camera choice a new file; result 1001 crops from
                // this path.
                photoPath = photoHelper.generateImageFilePath();
                photoHelper.showImageSourceDialog(photoPath);
            }
        });
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only on a valid form: uploads the cover and then every photo except the trailing
                // placeholder. With 3 photos (size 4) that is 4 uploads, and the counter in
                // uploadCover reaches photoItems.size() after the last success.
                if (validateForm()){   //验证表单
                    uploadDoneCount=0;
                    uploadCover(coverUrl);
                    for (int i = 0; i < photoItems.size() - 1; i++) {
                        uploadCover(toStr(photoItems.get(i).get("path")));
                    }
                }
            }
        });
        sortText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category list is fetched again on each tap; the menu only opens once data
                // arrives.
                loadColumnNames();
            }
        });
        startTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                TimePickDialog d = new TimePickDialog(SqPublishEventActivity.this);
                d.setListener(new TimePickDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(int year, int month, int day,
                            int hour, int minute) {
                        DecimalFormat format = new DecimalFormat("#00");
                        // #00 pads each part to two digits: month 3, day 7, hour 9, minute 5 give
                        // -03-07 09:05:00 after the year, and seconds are always written as 00.
                        startTimeText.setText(year + "-" + format.format(month) + "-" + format.format(day) + " "
                                + format.format(hour) + ":" + format.format(minute) + ":" + format.format(00));
                    }
                });
                d.show();
            }
        });
        endTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                TimePickDialog d = new TimePickDialog(SqPublishEventActivity.this);
                d.setListener(new TimePickDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(int year, int month, int day,
                            int hour, int minute) {
                        DecimalFormat format = new DecimalFormat("#00");
                        // Same format as the start time, so validateForm can parse both the same
                        // way and compare them.
                        endTimeText.setText(year + "-" + format.format(month) + "-" + format.format(day) + " "
                                + format.format(hour) + ":" + format.format(minute) + ":" + format.format(00));
                    }
                });
                d.show();
            }
        });
        rangeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The options depend on the user's role, so positions differ per user; the picked
                // entry's LEVEL, not its position, becomes rangeLevel.
                final List<Map<String, Object>> levelList = buildRangeOptions();
                BottomMenuDialog listDialog = new BottomMenuDialog(SqPublishEventActivity.this, levelList, "NAME");
                listDialog.setListener(new OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Example: a city admin sees 全市, 全区, 本社区; picking position 0 gives LEVEL
                        // 1, so the text shows rangeNames[1].
                        rangeLevel=toInt(levelList.get(position).get("LEVEL"));
                        activityData.selectedIndex=rangeLevel;
                        if (rangeLevel>=0){
                            rangeText.setText(rangeNames[rangeLevel]);
                        }
                        else{
                            rangeText.setText("");
                        }
                    }
                });
                UserApp.showDialog(listDialog);
            }
        });
        addressText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The POI chooser answers on request code 101, where the address and coordinates
                // are read.
                UserApp.gotoUrlCtx(SqPublishEventActivity.this, "act://choosePoi/?actRequestCode=101");
            }
        });
    }

    /**
     * Each admin tier gets its own level and every narrower one; province admins and users with
     * ROLETYPE 150 get all four. A user matching none of the checks gets an empty list, so the
     * menu offers nothing.
     */
    private List<Map<String,Object>> buildRangeOptions(){
        List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
        Map<String,Object> mapAll=new HashMap<String,Object>();
        mapAll.put("NAME","全省");
        mapAll.put("LEVEL",0);
        Map<String,Object> mapCity=new HashMap<String,Object>();
        mapCity.put("NAME","全市");
        mapCity.put("LEVEL",1);
        Map<String,Object> mapDistrict=new HashMap<String,Object>();
        mapDistrict.put("NAME","全区");
        mapDistrict.put("LEVEL",2);
        Map<String,Object> mapShop=new HashMap<String,Object>();
        mapShop.put("NAME","本社区");
        mapShop.put("LEVEL",3);
        // Tested from widest to narrowest, so the widest matching role decides the list.
        if (OrgRoleManager.getInstance().isProvinceAdmin() || "150".equals(toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            list.add(mapAll);
            list.add(mapCity);
            list.add(mapDistrict);
            list.add(mapShop);
        } else if (OrgRoleManager.getInstance().isCityAdmin()) {
            list.add(mapCity);
            list.add(mapDistrict);
            list.add(mapShop);
        } else if (OrgRoleManager.getInstance().isDistrictAdmin()) {
            list.add(mapDistrict);
            list.add(mapShop);
        } else if (OrgRoleManager.getInstance().isSqAdmin()) {
            list.add(mapShop);
        }
        return list;
    }

    /*获取活动类型列表*/
    private void loadColumnNames() {
        CtUrlDataLoader loader= new CtUrlDataLoader();
        loader.setCtDataEvt(new OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Nothing happens when the reply lacks colNameList or the list is empty; the menu
                // only opens with at least one entry.
                if(loader.dataMap.containsKey("colNameList")) {
                    List<Map<String,Object>> resultList= (List<Map<String, Object>>) findList(loader.dataMap, null, "itemList", "colNameList");
                    if(resultList!=null&&resultList.size()>0) {

                        // Replaced rather than merged, because onItemSelected looks up the pick by
                        // its position in this list.
                        colNames.clear();
                        colNames.addAll(resultList);
                        BottomMenuDialog listDialog=new BottomMenuDialog(SqPublishEventActivity.this, colNames,  "NAME");
                        // The activity itself is the listener, so a pick lands in onItemSelected.
                        listDialog.setListener(SqPublishEventActivity.this);
                        UserApp.showDialog(listDialog);
                    }
                }

            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqPublishEventActivity.this, "错误", errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.showProgress=true;
        loader.custDataUrl = UserApp.getServerBaseUrl() + "/ct/cvt.nx?isWM=1&cvtId=11161&addparam_appType=" + UserApp.getAppType();
        loader.cacheExpireTm=0;
        loader.init(SqPublishEventActivity.this, 1);
        loader.loadData();
    }

    /**
     * Also seeds the category name and typeId from the typeName and typeId extras; restoreDraft
     * overwrites both when a draft exists.
     */
    public void findViews() {
        coverImage = (ImageView) findViewById(R.id.mainview);
        sortText = (TextView) findViewById(R.id.select_sort);
        // a service list's add entry names its own category
        sortText.setText(getIntent().getStringExtra("typeName"));
        typeId = getIntent().getStringExtra("typeId");
        rangeText = (TextView) findViewById(R.id.select_range);
        titleEdit = (EditText) findViewById(R.id.et_title);
        contentEdit = (EditText) findViewById(R.id.et_context);
        submitButton = (Button) findViewById(R.id.creat_plaza);
        fareEdit = (EditText) findViewById(R.id.et_fare);
        startTimeText = (TextView) findViewById(R.id.et_time);
        endTimeText = (TextView) findViewById(R.id.et_endtime);
        addressText = (TextView) findViewById(R.id.et_address);
        remarkEdit = (EditText) findViewById(R.id.et_remarks);
        // The reach picker is only shown to admins and the special role type; submitEvent applies
        // the same test, so other users always post to their current org.
        if (OrgRoleManager.getInstance().isAnyAdmin() || OrgRoleManager.getInstance().isSpecialRoleType()) {
            rangeText.setVisibility(View.VISIBLE);
        } else {
            rangeText.setVisibility(View.GONE);
        }
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        photoGrid.setVisibility(View.VISIBLE);

        couponGrid = (GridView) findViewById(R.id.gv_coupon);
        groupCouponGrid = (GridView) findViewById(R.id.gv_groupcoupon);

        timeLayout = (LinearLayout) findViewById(R.id.ll_time);
        addressLayout = (LinearLayout) findViewById(R.id.ll_address);
        fareLayout = (LinearLayout) findViewById(R.id.ll_fare);
        groupBuyLayout = (LinearLayout) findViewById(R.id.ll_addgroupbuy);
        crashCouponLayout = (LinearLayout) findViewById(R.id.ll_addcrashcoupon);
        groupBuyText = (TextView) findViewById(R.id.tv_addgroupbuy);
        crashCouponIcon = (ImageView) findViewById(R.id.iv_addcrashcoupon);
    }
    
    /**
     * Reads the record stored under draftKey in the sq_event1 store and fills every field. List
     * entries come back without placeholders, since saveDraft strips them, and eventType, dpId and
     * dpName from the draft replace the intent's values.
     */
    private void restoreDraft(){
    	if (!TextUtils.isEmpty(draftKey)) {
            // 读取草稿数据
            Map<String, Object> data = DraftWriter.loadRecord(this, "sq_event1", draftKey);
            if (data != null){
            	coverUrl=toText(data.get("cover"));
            	titleEdit.setText(toText(data.get("title")));
            	contentEdit.setText(toText(data.get("content")));
            	remarkEdit.setText(toText(data.get("remark")));
            	fareEdit.setText(toText(data.get("fare")));
            	startTimeText.setText(toText(data.get("startTime")));
            	endTimeText.setText(toText(data.get("endTime")));
            	sortText.setText(toText(data.get("typeName")));
                typeId = toText(data.get("typeId"));
            	addressText.setText(toText(data.get("address")));
            	// A missing rangeLevel reads as -1, which leaves the reach blank.
            	rangeLevel=toInt(data.get("rangeLevel"),-1);
                // listItems holds the three saved lists as one serialized map; picItems replaces
                // photoItems entirely.
                Map<String,Object> listItems= parseMap(toText(data.get("listItems")));
                photoItems = (List<Map<String, Object>>) listItems.get("picItems");
                if (rangeLevel>=0){
                    rangeText.setText(rangeNames[rangeLevel]);
                }
                else {
                    rangeText.setText("");
                }

                // An empty path means the draft had no cover; otherwise the image is decoded from
                // that local path, so the file must still be on disk.
                if(!coverUrl.equals("")) {
                    Bitmap bmp=BitmapUtils.decodeSampledFile(coverUrl);
                    coverImage.setImageDrawable(new BitmapDrawable(bmp));
                }
                couponItems = (List<Map<String, Object>>) listItems.get("couponItems");
                groupCouponItems = (List<Map<String, Object>>) listItems.get("groupcouponItems");
                // saveDraft stores only the chosen cash voucher in this list, so its first entry
                // is restored as the selection.
                if (groupCouponItems != null && groupCouponItems.size() > 0){
                	selectedCoupon = groupCouponItems.get(0);
                }
                eventType= toInt(data.get("eventType"),0);
                dpId = toStr(data.get("dpId"));
                dpName = toStr(data.get("dpName"));
                toText(data.get("isaddsignup"));
                // Coordinates are only restored when otherData is present and non-empty; otherwise
                // they stay 0 and validateForm asks to locate the place again.
                if (!TextUtils.isEmpty(toText(data.get("otherData")))){
                	Map<String,Object> otherDataMap = parseMap(toText(data.get("otherData")));
                	if (otherDataMap != null && otherDataMap.size() > 0){
                		latitude = toDouble(otherDataMap.get("latitude"), 0.0);
                		longitude = toDouble(otherDataMap.get("longitude"), 0.0);
                	}
                }
            }
        }
    }

    /**
     * Builds the photo grid and the sections for eventType, then wires the publish task. Because
     * it appends placeholders, it must run once and after restoreDraft.
     */
    protected void setupPhotoGrids(){
        attachSessionId=createSessionId();

        // This entry is the add cell; it has no path, which is why submit and the counters skip
        // the last entry.
        HashMap<String,Object> imageMap=new HashMap<String, Object>();
        imageMap.put("filename","nofile");
        photoItems.add(imageMap);

        photoAdapter=new MediaPickerAdapter(this, photoItems);
        photoAdapter.setShowAddButton(true);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // The last cell is always the add button; 10 entries means 9 photos plus the
                // placeholder, the upper limit.
                if(position==parent.getCount()-1){
                    if(photoItems.size()>=10){
                        UserApp.showMessage("最多只能选择9张图");
                    }
                    else{
                        showPhotoSourceDialog();
                    }

                }
                else{
                    UserApp.showDialog(UserApp.createAlertBuilder((Context) SqPublishEventActivity.this).setTitle("删除").setMessage("确定要删除这张照片？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // position always points at a real photo here, since a tap on
                                    // the last cell took the add branch.
                                    photoItems.remove(position);
                                    photoAdapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("取消",null).create());
                }
            }
        });
        // Only the value 1 opens the coupon and voucher sections below.
        final int isHirePartGroup = toInt(UserApp.getInstance().getUserInfoMap().get("可创建优惠券"));
        // Sections per event type: 0 hides both coupon grids, 1 offers coupons and one cash
        // voucher, 2 offers group-buy vouchers, and 3 hides fare, place and time, which
        // validateForm then skips as well.
        switch (eventType){
            case 0: //普通活动
                couponGrid.setVisibility(View.GONE);
                groupCouponGrid.setVisibility(View.GONE);
                break;
            case 1: // 优惠券活动
                // Coupons need both the creation right and a merchant ID, because the creators are
                // started with dpId and dpName.
                if(isHirePartGroup==1 && !dpId.equals("")){//有创建优惠券权限
                    // Only the special role type gets the multi-coupon grid; other permitted users
                    // see just the single cash-voucher button.
                    if (OrgRoleManager.getInstance().isSpecialRoleType()) {
                        couponGrid.setVisibility(View.VISIBLE);
                        couponItems.add(new HashMap<String, Object>());
                        couponAdapter = new AddCouponAdapter(this, couponItems);
                        couponAdapter.setShowAddItem(true);
                        couponGrid.setAdapter(couponAdapter);
                        couponGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                                if (position == parent.getCount() - 1) {
                                    // Same cap as photos: 10 entries means 9 coupons plus the
                                    // placeholder.
                                    if (couponItems.size() >= 10) {
                                        UserApp.showMessage("优惠券最多只能添加9种");
                                    } else {
                                        // 添加
                                        Intent intent = new Intent(SqPublishEventActivity.this, SqCreateCouponActivity.class);
                                        intent.putExtra("dpId", dpId);
                                        intent.putExtra("dpName", dpName);
                                        // Result 10005 removes the placeholder, appends the new
                                        // coupon and then a fresh placeholder.
                                        startActivityForResult(intent, 10005);
                                    }
                                } else {
                                    UserApp.showDialog(UserApp.createAlertBuilder((Context) SqPublishEventActivity.this).setTitle("删除").setMessage("确定要删除这张优惠券？")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    couponItems.remove(position);
                                                    couponAdapter.notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton("取消", null).create());
                                }
                            }
                        });
                    } else {
                        couponGrid.setVisibility(View.GONE);
                    }
                    groupBuyLayout.setVisibility(View.VISIBLE);
                    crashCouponLayout.setVisibility(View.VISIBLE);
                    groupBuyText.setVisibility(View.VISIBLE);
                    groupBuyText.setText("添加代金券");
                    // A voucher restored from a draft shows its amount at once, e.g. denomination
                    // 20 gives 代金券:20元.
                    if (selectedCoupon != null) {
                        groupBuyText.setText("代金券:" + toStr(selectedCoupon.get("addparam_denomination") + "元"));
                    }
                    crashCouponLayout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The label doubles as state: only the add text opens the
                                    // creator, and once a voucher is chosen, result 10006 installs
                                    // a delete handler instead.
                                    String buttonName = groupBuyText.getText().toString().trim();
                                    if (buttonName.equals("添加代金券")) {
                                        Intent intent = new Intent(
                                                SqPublishEventActivity.this,
                                                SqCreateGroupCouponActivity.class);
                                        intent.putExtra("dpId", dpId);
                                        intent.putExtra("dpName", dpName);
                                        startActivityForResult(
                                                intent,
                                                10006);
                                    } 
                                }
                            });
                }
                else{//没有创建优惠券权限或没有商家
                    couponGrid.setVisibility(View.GONE);
                    groupBuyLayout.setVisibility(View.GONE);
                }
                break;
            case 2: // 团购券活动
                couponGrid.setVisibility(View.GONE);
                if(isHirePartGroup==1) {//有创建用券权限
                    // Group-buy vouchers also need a merchant; without one the grid stays hidden
                    // even with the right.
                    if (!dpId.equals("")) {
                        groupCouponGrid.setVisibility(View.VISIBLE);
                        groupCouponItems.add(new HashMap<String, Object>());
                        groupCouponAdapter = new CashCouponAdapter(this, groupCouponItems);
                        groupCouponAdapter.setShowAdd(true);
                        groupCouponGrid.setAdapter(groupCouponAdapter);
                        groupCouponGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                                if (position == parent.getCount() - 1) {
                                    if (groupCouponItems.size() >= 10) {
                                        UserApp.showMessage("团购券最多只能添加9种");
                                    } else {
                                        // 添加
                                        Intent intent = new Intent(SqPublishEventActivity.this, SqCreateGroupCouponActivity.class);
                                        intent.putExtra("dpId", dpId);
                                        intent.putExtra("dpName", dpName);
                                        // Result 10006 with eventType 2 appends to this grid
                                        // rather than setting the single voucher.
                                        startActivityForResult(intent, 10006);
                                    }
                                } else {
                                    UserApp.showDialog(UserApp.createAlertBuilder((Context) SqPublishEventActivity.this).setTitle("删除").setMessage("确定要删除这张团购券？")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    groupCouponItems.remove(position);
                                                    groupCouponAdapter.notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton("取消", null).create());
                                }
                            }
                        });
                    } else {
                        groupCouponGrid.setVisibility(View.GONE);
                    }
                }
                else{
                    groupCouponGrid.setVisibility(View.GONE);
                }

                break;
            case 3: // 热点事件
                // Hot events skip time, place and fare; validateForm skips the same checks for
                // eventType 3.
                fareLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                timeLayout.setVisibility(View.GONE);
                break;
        }

        //优惠券参数信息集
        activityData=new PublishForm();
        /*创建上传的dataloader*/
        wxPublishHelper=new PublishUploader();
        publishTask=new PublishDataLoader();
        publishTask.attach(this);
        // Both the uploader and the form data are registered as listeners of the publish task.
        publishTask.addListener(wxPublishHelper);    //设置上传对象
        publishTask.addListener(activityData);
        publishTask.cachedUrl = draftKey;
        activityData.sortId=draftKey;
        activityData.typeId = typeId;
        activityData.selectedIndex=rangeLevel;
        activityData.extraParams.clear();
        activityData.extraParams.addAll(photoItems);
        CtDataLoader.OnCtDataEvent listener = new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader ctx) {
                // With real coupons (size above 1) each is posted with the new event ID; otherwise
                // the draft is cleared and the activity closes, the same steps as
                // finishAfterPublish.
                if(ctx.resultCode.equals("0")){//发布活动成功
                    if(couponItems.size() > 1){
                        for (int i = 0; i < couponItems.size()-1; i++) {
                            publishCoupons(toStr(ctx.dataMap.get("ID")),couponItems.get(i));
                        }
                    }
                    else{
                        deleteDraft();
                        needSaveDraft=false;
                        UserApp.showShortToast(SqPublishEventActivity.this, "创建成功!");
                        UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                        ParamUtils.clearUserFields("REFRESH_ORG_LIST");
                        if (coverTempPath != null) {
                            File fileCoverTemp = new File(coverTempPath);
                            if (fileCoverTemp.exists()) {
                                fileCoverTemp.delete();
                            }
                        }
                        finish();
                    }
                }else {
                    UserApp.showShortToast(SqPublishEventActivity.this, "创建失败!");
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqPublishEventActivity.this,"发布出错",errMsg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
            
        };
        publishTask.setCtDataEvt(listener);
    }

    /**
     * The camera goes through takePhoto and request 10002; the media picker is opened for images
     * (intent_media_type 1) and answers on 10003.
     */
    private void showPhotoSourceDialog() {
        UserApp.createAlertBuilder((Context) this)
        .setTitle("请选择")
        .setItems(new String[] { "拍照", "本地图片" },new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                if (position == 0) {
                    takePhoto();
                }
                else if(position==1){
                    startActivityForResult(new Intent(
                              SqPublishEventActivity.this,
                                SelectMediaActivity.class).putExtra(
                                        "intent_media_type", 1),
                            10003);
                }
            }
        }).show();
    }

    /**
     * The camera writes to a time-named file in the cache dir; result 10002 checks that file's
     * length to know a picture was taken.
     */
    public void takePhoto() {// 拍照
        Intent it=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoPath = createPhotoFileName();
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(it, 10002);
    }

    /**
     * The quotes keep IMG literal, giving names like IMG_yyyyMMdd_HHmmss.jpg; two shots in the
     * same second get the same name.
     */
    private String createPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return UserApp.getCacheDirPath() + "/" + dateFormat.format(date) + ".jpg";
    }

    /**
     * Prefers the bitmap returned in the data extra and falls back to decoding the crop target
     * file; with no result intent nothing changes. The bitmap is saved as COVER.jpg and that path
     * becomes coverUrl, which submit uploads.
     */
    private void handleCropResult(Intent data) { // 裁剪后
        Bitmap bmp=null;
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                bmp = extras.getParcelable("data");
            }
            if (bmp==null){
                bmp=BitmapFactory.decodeFile(coverTempPath);
            }
            try {
                coverUrl= photoHelper.saveBitmap(bmp, "COVER.jpg");

            } catch (Exception e) {
                e.printStackTrace();
                UserApp.getInstance().reportError(e);
                UserApp.showMessage("获取图片出错："+e.getMessage());
            }
            coverImage.setImageDrawable(new BitmapDrawable(bmp));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is only checked for 10003; the other branches rely on null data or an empty
        // file to notice a cancel.
        switch (requestCode){
            // 1000 and 1001 start a crop into a new temp path, and 1006 is the crop's answer that
            // sets the cover.
            case 1000: //从选择图片返回的intent中读取,调裁剪
                if(data!=null) {
                    coverTempPath = photoHelper.getTempCropPath();
                    photoHelper.cropImage(data.getData(), coverTempPath);
                }
                break;
            case 1001: { // 拍照后裁剪封面
                Uri uri = Uri.fromFile(new File(photoPath));
                coverTempPath = photoHelper.getTempCropPath();
                photoHelper.cropImage(uri, coverTempPath);
                break;
            }
            case 10002: { // 拍照返回
                File file =new File(photoPath);
                // File.length is 0 when the camera wrote nothing or the file is missing, so a
                // cancelled shot adds nothing.
                if(file.length() != 0){
                    // The placeholder is taken off before appending and put back after, keeping it
                    // last.
                    if(photoItems.size() >= 1){
                        photoItems.remove(photoItems.size()-1);
                        // Guarded so an out-of-range index only prints a trace instead of stopping
                        // the photo from being added.
                        try {
                            activityData.extraParams.remove(photoItems.size()-1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    String fileName =file.getName();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type","1");
                    map.put("path",file.getAbsolutePath());
                    map.put("describe", "");
                    // orderno is 1-based: with two photos already present the new one gets 3.
                    map.put("orderno", photoItems.size()+1);
                    map.put("filename", fileName);
                    photoItems.add(map);
                    photoItems.add(new HashMap<String, Object>());

                    activityData.extraParams.add(map);
                    activityData.extraParams.add(new HashMap<String, Object>());
                    photoAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 1006: // 读取剪裁完的图片
                handleCropResult(data);
                break;
            case 10003: // 图片选择页返回
                handlePickedPhotos(requestCode,resultCode,data);
                break;

            case 101:
                // Coordinates default to 0.0 when they cannot be parsed, which validateForm treats
                // as not located.
                if(data!=null) {
                    addressText.setText(data.getStringExtra("address"));
                    longitude=toDouble(data.getStringExtra("longitude"),0.0);
                    latitude=toDouble(data.getStringExtra("latitude"),0.0);
                }
                break;
            // A new coupon from SqCreateCouponActivity; its fields are copied under the same
            // addparam_ keys that publishCoupons posts.
            case 10005:
                if (data != null) {
                	if (couponItems.size() >= 1){
                		couponItems.remove(couponItems.size() - 1);
                	}
                	Map<String, Object> map = new HashMap<String, Object>();
                	map.put("addparam_typeId", data.getStringExtra("addparam_typeId"));
                	map.put("addparam_denomination", data.getStringExtra("addparam_denomination"));
                	map.put("addparam_useConditions", data.getStringExtra("addparam_useConditions"));
                	map.put("addparam_couponStock", data.getStringExtra("addparam_couponStock"));
                	map.put("addparam_describe", data.getStringExtra("addparam_describe"));
                	map.put("addparam_couponLimit", data.getStringExtra("addparam_couponLimit"));
                	map.put("addparam_dpId", data.getStringExtra("addparam_dpId"));
                	couponItems.add(map);
                	couponItems.add(new HashMap<String, Object>());
                	couponAdapter.notifyDataSetChanged();
                }
                break;
            case 10006:
            	if (data != null) {
            		// The voucher creator returns its data as one serialized map under the map
            		// extra.
            		Map<String, Object> dataMap = parseMap(data.getStringExtra("map"));
            		if (dataMap != null && eventType == 2){
            			// A group-buy event adds the coupon to its grid, keeping the placeholder last.
            			if (groupCouponItems.size() >= 1){
            				groupCouponItems.remove(groupCouponItems.size() - 1);
            			}
            			groupCouponItems.add(dataMap);
            			groupCouponItems.add(new HashMap<String, Object>());
            			groupCouponAdapter.notifyDataSetChanged();
            		} else if (dataMap != null){
            			selectedCoupon = dataMap;
            			crashCouponIcon.setVisibility(View.GONE);
            			crashCouponLayout.setBackgroundResource(R.drawable.wisq_addcoupo_item_bg);
            			groupBuyText.setTextColor(Color.parseColor("#ffffff"));
            			groupBuyText.setText("代金券:" + toStr(dataMap.get("addparam_denomination") + "元"));
            			crashCouponLayout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                	UserApp.showDialog(UserApp.createAlertBuilder((Context) SqPublishEventActivity.this).setTitle("删除").setMessage("确定要删除这张代金券？")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                	// Deleting restores the hollow style and the add
                                                	// label and reinstalls the add handler, so the next
                                                	// tap opens the creator again.
                                                	crashCouponLayout.setBackgroundResource(R.drawable.btn_bg_hollow_gray);
                                          			 	crashCouponIcon.setVisibility(View.VISIBLE);
                                          				groupBuyText.setTextColor(Color.parseColor("#000000"));
                                                		groupBuyText.setText("添加代金券");
                                                		if (selectedCoupon != null){
                                                			selectedCoupon = null;
                                                		}
                                                		crashCouponLayout
                                                        .setOnClickListener(new OnClickListener() {

                                                            @Override
                                                            public void onClick(View v) {
                                                                String buttonName = groupBuyText.getText().toString().trim();
                                                                if (buttonName.equals("添加代金券")) {
                                                                    Intent intent = new Intent(
                                                                            SqPublishEventActivity.this,
                                                                            SqCreateGroupCouponActivity.class);
                                                                    intent.putExtra("dpId", dpId);
                                                                    intent.putExtra("dpName", dpName);
                                                                    startActivityForResult(
                                                                            intent,
                                                                            10006);
                                                                } 
                                                            }
                                                        });
                                                    }
                                            })
                                            .setNegativeButton("取消", null).create());
                                }
                            });
            		}
            	}
            	break;
            default:
                break;
        }

    }

    /**
     * Only a RESULT_OK answer with a list is used. The placeholder is removed, readable files are
     * appended until there are 9 photos, missing or unreadable ones are reported and skipped, and
     * a fresh placeholder goes last.
     */
    private void handlePickedPhotos(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> selectedPhotos = (ArrayList<String>) data.getExtras().getSerializable("intent_selected_picture");
            if (selectedPhotos != null) {
            	  if(photoItems.size() >= 1){
                      photoItems.remove(photoItems.size()-1);
                      try {
                          activityData.extraParams.remove(photoItems.size()-1);
                      }catch (Exception e){
                          e.printStackTrace();
                      }
                  }
                  for (String filePath : selectedPhotos) {
                    File f = new File(filePath);
                    if (!f.exists() || f.isDirectory() || !f.canRead()) {
                        UserApp.showShortToast(this, "获取文件失败："+f.getName());
                        continue;
                    }
                    // Checked before adding, so with 7 photos present and 5 picked only 2 are
                    // added and the rest are dropped without a message.
                    if (photoItems.size() == 9) {
                        break;
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("path", f.getAbsolutePath());
                    map.put("describe", "");
                    map.put("orderno", photoItems.size()+1);
                    map.put("filename", f.getName());
                    photoItems.add(map);
                    activityData.extraParams.add(map);
                }
                // Added even when every file was skipped, so the add cell always comes back.
                photoItems.add(new HashMap<String, Object>());
                activityData.extraParams.add(new HashMap<String, Object>());
                photoAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Set from the POI chooser or a draft; both 0 means no location.
     */
    public double longitude,latitude;
    /**
     * Called from uploadCover once all uploads succeed. Posts the form as main. and addparam_
     * fields to the save endpoint, then on success attaches coupons or vouchers according to
     * eventType.
     */
    private void submitEvent(){
        fareText = fareEdit.getText().toString();
        // Example: a fare left blank or entered as 0 is sent as 免费; any other text goes as typed.
        if ("".equals(fareText) || fareText.equals("0")) {
            fareText = "免费";
        }
        final CtUrlDataLoader loader=new CtUrlDataLoader();
        loader.theCtx=this;
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11316";
        Map<String, Object > params=new HashMap<String, Object>();
        params.put("main.标题", titleEdit.getText().toString());
        params.put("main.内容", contentEdit.getText().toString());
        // Start and end are sent joined as start~end, and each also on its own.
        StringBuffer time =new StringBuffer(startTimeText.getText().toString());
        time.append("~").append(endTimeText.getText().toString());
        params.put("main.活动时间", time);
        params.put("addparam_starttime", startTimeText.getText().toString());

        if ("".equals(endTimeText.getText().toString())) {
            params.put("addparam_stoptime", "");
        } else {
            params.put("addparam_stoptime", endTimeText.getText().toString());
        }
        // The sign-up flag goes only with ordinary events; the merchant ID goes with ordinary and
        // hot events, and only when a merchant is set.
        if (eventType == 0) {
            params.put("main.报名按钮", 0);
            if (!dpId.equals("")) {
                params.put("main.商家编号", dpId);
            }
        }
        params.put("main.活动地点", addressText.getText().toString());
        params.put("main.纬度", latitude);
        params.put("main.经度", longitude);
        params.put("main.活动金额", fareText);
        params.put("main.备注", remarkEdit.getText().toString());
        params.put("main.作者编号", UserApp.getInstance().getUserId());
        params.put("main.作者名称", UserApp.getInstance().getRealName());
        // Hot events are sent with message type 10, every other type with 11.
        if(eventType == 3){
            params.put("main.消息类别", "10");
            if (!dpId.equals("")) {
                params.put("main.商家编号", dpId);
            }
        }else{
            params.put("main.消息类别", "11");
        }

        // rangeLevel maps to the QID/SQID pair sent to the server. -1 (unset) and 3 (own
        // community) target the current org. Levels 0 and 1 take entries 1 and 2 of getPIds, and
        // level 2 takes getCurSqPId, with SQID "0". Other users always post to the current org.
        if (OrgRoleManager.getInstance().isAnyAdmin() || OrgRoleManager.getInstance().isSpecialRoleType()) {
            if (rangeLevel==-1||rangeLevel==3){
                params.put("addparam_QID", "0");
                params.put("addparam_SQID",OrgPrefs.getCurOrgId());
            }
            else if(rangeLevel==0){
                params.put("addparam_QID", OrgPrefs.getPIds(this).get(1));
                params.put("addparam_SQID","0");
            }else if(rangeLevel==1){
                params.put("addparam_QID",OrgPrefs.getPIds(this).get(2));
                params.put("addparam_SQID","0");
            }else if(rangeLevel==2){
                params.put("addparam_QID",OrgPrefs.getCurSqPId());
                params.put("addparam_SQID","0");
            }
        } else {
            params.put("addparam_QID", "0");
            params.put("addparam_SQID", OrgPrefs.getCurOrgId());
        }
        params.put("addparam_typeId", typeId);
        params.put("addparam_userId", UserApp.getInstance().getUserId());
        params.put("addparam_TITLE", titleEdit.getText().toString());
        params.put("addparam_ATTSESSIONID", attachSessionId);

        loader.postParams = params;

        loader.setCtDataEvt(new OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader ctx) {
                // resultCode 0 means saved; the ID in the reply is the new event's ID, which every
                // coupon post carries.
                if (ctx.resultCode.equals("0")) {
                    switch (eventType) {
                        case 0://普通活动
                            finishAfterPublish();
                            break;
                        case 1: //优惠券活动
                            // Coupons go first; publishCoupons posts the cash voucher after the
                            // last coupon succeeds, so it is not posted here as well.
                            if(couponItems.size() > 1){
                                for (int i = 0; i < couponItems.size()-1; i++) {
                                    publishCoupons(toStr(ctx.dataMap.get("ID")),couponItems.get(i));
                                }
                            }else{ // 代金券
                            	if (selectedCoupon != null){
                            		publishGroupCoupon(toStr(ctx.dataMap.get("ID")), selectedCoupon);
                            	}
                            }
                            break;
                        case 2: // 团购券
                            // Each group-buy voucher except the placeholder is posted with the new
                            // event ID.
                            if(groupCouponItems.size() > 1){
                                for (int i = 0; i < groupCouponItems.size()-1; i++) {
                                	publishGroupCoupon(toStr(ctx.dataMap.get("ID")),groupCouponItems.get(i));
                                }
                            }
                            break;
                        case 3: //热点活动
                            finishAfterPublish();
                            break;
                    }
                }else {
                    UserApp.showShortToast(SqPublishEventActivity.this, "创建失败!");
                    notUploading=true;
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqPublishEventActivity.this, "发布出错", errMsg);
                notUploading=true;
            }

            @Override
            public void onDataCanceled() {
                notUploading=true;
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.cacheExpireTm=0;
        loader.showProgress=true;
        loader.loadData();
        // Set after the request starts; leaving is refused until an error, cancel or failed result
        // resets it.
        notUploading=false;
    }

    /**
     * Shared success end: clears the draft, stops onDestroy from saving one, bumps the user's
     * PLAZAWXBBS_ update counter, clears REFRESH_ORG_LIST, deletes the crop temp file if any, and
     * closes.
     */
    private void finishAfterPublish(){
        deleteDraft();
        needSaveDraft = false;
        UserApp.showShortToast(SqPublishEventActivity.this, "创建成功!");
        UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        ParamUtils.clearUserFields("REFRESH_ORG_LIST");
        if (coverTempPath != null) {
            File fileCoverTemp = new File(coverTempPath);
            if (fileCoverTemp.exists()) {
                fileCoverTemp.delete();
            }
        }
        finish();
    }

    /**
     * Adds the event ID and the event's start and end times to the coupon map itself, then posts
     * it. Each success raises uploadedCount, and when it equals the real coupon count the cash
     * voucher follows or the activity finishes.
     */
    public void publishCoupons(String activityId,Map<String,Object> params){
        final CtUrlDataLoader loader=new CtUrlDataLoader();
        loader.theCtx=this;
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12761&itemId=1&addparam_userId="+ UserApp.getInstance().getUserId();
        params.put("addparam_activityId", activityId);
        params.put("addparam_startDate", startTimeText.getText().toString());
        params.put("addparam_endDate", endTimeText.getText().toString());
        loader.postParams = params;
        loader.setCtDataEvt(new OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctx) {
                if(ctx.resultCode.equals("0")){
                    uploadedCount++;
                    // Example: two coupons plus the placeholder give size 3, so the chain moves on
                    // after the second success.
                    if (uploadedCount == couponItems.size()-1) { //上传完毕
                        if (selectedCoupon != null){
                    		publishGroupCoupon(activityId, selectedCoupon);
                    	}else{
                    		finishAfterPublish();
                    	}
                    }

                }else {
                    UserApp.showShortToast(SqPublishEventActivity.this, "创建失败!");
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqPublishEventActivity.this, "发布出错", errMsg);
                notUploading=true;
            }

            @Override
            public void onDataCanceled() {
                notUploading=true;
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.cacheExpireTm=0;
        loader.showProgress=true;
        loader.loadData();
        notUploading=false;
    }
    
    /**
     * Same request shape as publishCoupons, against the voucher endpoint; a successful answer ends
     * the publish through finishAfterPublish.
     */
    public void publishGroupCoupon(String activityId,Map<String,Object> params){
        final CtUrlDataLoader loader=new CtUrlDataLoader();
        loader.theCtx=this;
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710822&itemId=1&addparam_userId="+ UserApp.getInstance().getUserId();
        params.put("addparam_activityId", activityId);
        params.put("addparam_startDate", startTimeText.getText().toString());
        params.put("addparam_endDate", endTimeText.getText().toString());
        loader.postParams = params;
        loader.setCtDataEvt(new OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctx) {
                if(ctx.resultCode.equals("0")){
            		finishAfterPublish();
                }else {
                    UserApp.showShortToast(SqPublishEventActivity.this, "创建失败!");
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showAlert(SqPublishEventActivity.this, "发布出错", errMsg);
                notUploading=true;
            }

            @Override
            public void onDataCanceled() {
                notUploading=true;
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.cacheExpireTm=0;
        loader.showProgress=true;
        loader.loadData();
        notUploading=false;
    }


    int uploadDoneCount=0;
    /**
     * Uploads one local file, given as a path String or a Uri, into the attachment session; any
     * other type starts no upload. Without an external listener each success counts toward the
     * submit.
     */
    protected void uploadCover(final Object fpath) {
        CtDataLoader.OnCtDataEvent listener=new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
                if (externalListener !=null){
                    externalListener.afterFetchData();
                }
            }

            @Override
            public void onDataCanceled() {
                if (externalListener !=null){
                    externalListener.onDataCanceled();
                }
                else{
                    UserApp.showMessage("上传封面操作中止");
                }
            }

            @Override
            public void onDataError(String errMsg) {
                if (externalListener !=null){
                    externalListener.onDataError(errMsg);
                }
                else{
                    UserApp.showMessage("上传封面出错："+errMsg);
                }
            }

            @Override
            public void onDataLoaded(CtDataLoader ctx) {
                if (externalListener !=null){
                    externalListener.onDataLoaded(ctx);
                }
                else{
                    UserApp.showMessage("上传封面成功");
                    // uploadDoneCount is reset when a submit starts its uploads, so each round
                    // counts from zero.
                    uploadDoneCount++;
                    // photoItems.size() equals the number of uploads started, the cover plus size
                    // minus one photos, so this fires after the last success; a failed upload
                    // keeps the count short and the event is not posted.
                    if(uploadDoneCount == photoItems.size()){
                        submitEvent();
                    }
                }
            }
        };
        CtWebUploader uploader=new CtWebUploader();
        // Every upload goes to the same session ID, made once in setupPhotoGrids.
        String uploadUrl = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + attachSessionId + "&useInAjax=1";
        if(fpath instanceof String) {
            uploader.init(this, listener,uploadUrl,null, (String)fpath);
        }
        else if(fpath instanceof Uri) {
            uploader.initUri(this, listener,uploadUrl,null, (Uri)fpath);
        }
    }

	/**
	 * Checks fields in order and shows only the first problem. Cover, category, title and content
	 * are always required; start time, place and located coordinates too except for hot events;
	 * coupon events need a coupon or a voucher and group-buy events at least one voucher.
	 */
	protected boolean validateForm(){
        if(TextUtils.isEmpty(coverUrl)){
            UserApp.showMessage("请设置活动封面");
        }
        else if(TextUtils.isEmpty(sortText.getText().toString())){
            UserApp.showShortToast(SqPublishEventActivity.this, "活动分类不可以为空");
        }
        else if(TextUtils.isEmpty(titleEdit.getText().toString())){
            UserApp.showShortToast(SqPublishEventActivity.this, "活动名称不可以为空");
        } else if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            UserApp.showShortToast(SqPublishEventActivity.this, "活动内容不可以为空");
        } else {
            if (eventType == 3) {
                // 热点事件
            } else {
                if (TextUtils.isEmpty(startTimeText.getText().toString())) {
                    UserApp.showShortToast(SqPublishEventActivity.this,
                            "活动开始时间不可以为空");
                    return false;
                } else {
                    // The end time is optional; when set it must not be earlier than the start,
                    // and equal times pass because only a negative difference fails.
                    if (!TextUtils.isEmpty(endTimeText.getText().toString())){
                        Long endTime = Long.valueOf(DateFormatUtils.parseDateToMillis(endTimeText.getText().toString()));
                        Long startTime = Long.valueOf(DateFormatUtils.parseDateToMillis(startTimeText.getText().toString()));
                        Long time = endTime - startTime;
                        if (time<0){
                            UserApp.showShortToast(SqPublishEventActivity.this, "活动结束时间必须大于活动开始时间");
                            return false;
                        }
                    }
                }
                if (TextUtils.isEmpty(addressText.getText().toString())) {
                    UserApp.showShortToast(SqPublishEventActivity.this, "活动地点不可以为空");
                    return false;
                }else{
                    // 0,0 is the unset value, so a place that was typed but not located is
                    // rejected.
                    if(longitude==0&&latitude==0){
                        UserApp.showShortToast(SqPublishEventActivity.this, "请重新定位活动地点");
                        return false;
                    }
                }
            }
            // Size 1 is only the placeholder, so this means no real coupon.
            if (eventType==1 && couponItems.size() <= 1 && selectedCoupon == null ){
                UserApp.showShortToast(SqPublishEventActivity.this, "优惠券活动至少需要包含至少一张优惠券或者代金券");
            }  else if (eventType==2 && groupCouponItems.size() <=1){
                UserApp.showShortToast(SqPublishEventActivity.this, "团购券活动至少需要包含一张团购券");
            }
            else {
                return true;
            }
        }
        return false;
    }
    /**
     * Back always goes through confirmLeave and is consumed, so it never finishes directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            confirmLeave();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);

        }
    }
    /**
     * Last chance to keep input: a draft is saved only if no save, delete or publish cleared
     * needSaveDraft and something was entered.
     */
    @Override
    protected void onDestroy() {
        if (needSaveDraft) {
            if (this.hasUnsavedInput()) {
                this.saveDraft();
            }
        }
        super.onDestroy();
    }
    /**
     * Writes draftKey under keyId in the sq_event1 store, the same store restoreDraft reads from.
     */
    public void deleteDraft(){
        DraftWriter.saveField(this, "sq_event1", "keyId", draftKey); //清除草稿
    }
    /**
     * Strips the photo and coupon placeholders from the live lists before saving; each caller
     * finishes right after or is already being destroyed. groupCouponItems is replaced by at most
     * the selected voucher, which restoreDraft reads back as element 0.
     */
    public void saveDraft(){
    	if (photoItems.size() >= 1){
    		photoItems.remove(photoItems.size() - 1);
    	}
    	if (couponItems.size() >= 1){
    		couponItems.remove(couponItems.size() - 1);
    	}
    	groupCouponItems.clear();
    	if (selectedCoupon != null){
    		groupCouponItems.add(selectedCoupon);
    	}
    	
        DraftWriter.saveEvent(this, draftKey, coverUrl, sortText.getText().toString(), typeId, rangeLevel+"",
                titleEdit.getText().toString(), startTimeText.getText().toString(), endTimeText.getText().toString(),
                addressText.getText().toString(), fareEdit.getText().toString(), contentEdit.getText().toString(),
                remarkEdit.getText().toString(),photoItems,couponItems,groupCouponItems,null,String.valueOf(eventType),
                dpId, dpName, String.valueOf(longitude), String.valueOf(latitude));
    }
    /**
     * Refuses while a publish is running. With input it offers Save, Delete or Cancel; Save and
     * Delete both clear needSaveDraft before finishing so onDestroy does not save again. With no
     * input it just finishes.
     */
    protected void confirmLeave()
    {
        if(notUploading) {
            if (this.hasUnsavedInput()) {
                UserApp.createAlertBuilder((Context) this).setTitle("提示").setMessage("您即将退出发布界面，请问是否保存草稿？")
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveDraft();
                                needSaveDraft = false;
                                finish();
                            }
                        }).setNeutralButton("删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needSaveDraft = false;
                        deleteDraft();
                        finish();
                    }
                })
                        .setNegativeButton("取消", null).show();

            } else {
                needSaveDraft = false;
                finish();
            }
        }
        else{
            UserApp.showMessage("正在上传，请不要退出");
        }

    }

    /**
     * Photos count only from size above 1 because of the placeholder; a category prefilled from
     * the typeName extra counts as input too.
     */
    public boolean hasUnsavedInput()
    {
        return !TextUtils.isEmpty(coverUrl)|| photoItems.size() > 1 || !titleEdit.getText().toString().equals("") || !contentEdit.getText().toString().equals("")
                || !fareEdit.getText().toString().equals("") || !addressText.getText().toString().equals("")
                || !startTimeText.getText().toString().equals("") || !remarkEdit.getText().toString().equals("") || !endTimeText.getText().toString().equals("")
                || !rangeText.getText().toString().equals("")||!sortText.getText().toString().equals("");
    }

    /**
     * position indexes colNames as filled by loadColumnNames; the ID goes to typeId and to
     * activityData so both the post and the publish form use it.
     */
    @Override
    public void onItemSelected(int position) {
        sortText.setText(colNames.get(position).get("NAME")+"");
        typeId = toStr(colNames.get(position).get("ID"));
        activityData.typeId=typeId;
    }

}
