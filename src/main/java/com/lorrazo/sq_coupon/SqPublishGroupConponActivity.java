/*
 * Shows a form for publishing an event with a cover image, up to nine photos, times, a fee, a
 * publication range, a category and a list of coupon tier rows, and sends it to the server in
 * three stages. Pressing the create button validates the form, then uploads the cover and each
 * real photo under one attachment session ID. When the number of successful uploads reaches
 * picItems.size(), submitActivityInfo posts the event, passes the returned ID to submitCoupons,
 * and that call's success runs onPublishSuccess, which closes the screen. The notUploading flag is
 * shared by these stages and by back handling, which refuses to leave while a post is in flight.
 * The form can be restored from a draft on create and is saved again on destroy unless
 * shouldSaveDraft was cleared. picItems is kept ending with one placeholder row for the grid's add
 * cell, so several methods strip that row and re-append it.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.activity.TimePickDialog;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.selectlist.MediaPickerAdapter;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.DateFormatUtils;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_products.LadderPriceAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements BottomMenuDialog.OnItemSelectListener only for the category menu built in
 * loadSortOptions; the range menu in bindClickListeners uses its own inline listener instead.
 */
public class SqPublishGroupConponActivity extends Activity implements BottomMenuDialog.OnItemSelectListener {
    protected ImageView coverImage;

    protected EditText titleEdit;

    protected EditText contentEdit;

    protected EditText addressEdit;

    protected Button createButton;

    /**
     * Null until a cover is cropped and saved, or restored from a draft. validateInput refuses to
     * publish while it is null, and it is always the first file passed to uploadCover.
     */
    protected String coverUrl = null;

    /**
     * Set by takePhoto just before the camera starts and read back when request 10002 returns,
     * because the camera writes its output to this path, not into the result intent.
     */
    private String photoFilePath;
    /**
     * False while the event or coupon post is in flight. handleCmdUrl and onBackPressedCheck
     * refuse to leave in that state, and each failure callback sets it back to true.
     */
    protected boolean notUploading = true;
    /**
     * Cleared once the user has chosen save or delete on exit, or once publishing succeeds, so
     * onDestroy does not write the draft a second time.
     */
    protected boolean shouldSaveDraft = true;

    /**
     * submitActivityInfo replaces an empty value or "0" with a free-of-charge label before sending
     * it as the event amount.
     */
    public String payAmount = "";
    /**
     * Index into rangeNames, or -1 when no range was chosen. Values 0 to 3 run from the widest
     * range down to the single community, and submitActivityInfo turns each one into the QID/SQID
     * pair it posts.
     */
    public int rangeLevel = -1;
    /**
     * Indexed directly by rangeLevel, in the same order as the LEVEL values built in
     * buildRangeOptions, so the two lists must stay aligned.
     */
    public String[] rangeNames = new String[] {
            "全省",
            "全市",
            "全区",
            "本社区",
    };

    /**
     * Starts at 2, but the intent extra or the draft replaces it. Apart from that it is only
     * written back into the draft by saveDraft.
     */
    private int eventType = 2;
    /**
     * Empty unless the intent or the draft supplies it. setupPhotoGrid shows the add-coupon row
     * only when it is non-empty, and submitCoupons sends it with the coupons.
     */
    private String dpId = "";

    private String dpName = "";

    /**
     * The four time views hold text in yyyy-MM-dd HH:mm:ss form, written by showDateTimePicker. In
     * a draft, start is paired with buy-start and end with buy-end.
     */
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView buyStartTimeView;
    public TextView buyEndTimeView;
    public EditText fareEdit;

    private GridView photoGrid;
    /**
     * Built over the picItems list object that exists when setupPhotoGrid runs, so every later
     * change to that list must be followed by notifyDataSetChanged.
     */
    private MediaPickerAdapter photoAdapter;
    /**
     * Key of the draft record in the sq_event1 store. When it is empty, restoreDraft does nothing
     * and the form starts blank.
     */
    public String draftKey = null;
    /**
     * Photo rows with path, describe, orderno and filename keys, followed by one placeholder row
     * that the grid draws as the add cell.
     */
    public List<Map<String,Object>> picItems = new ArrayList<Map<String,Object>>();
    /**
     * Holds the category rows loaded by loadSortOptions. onItemSelected reads NAME and ID from it
     * by the menu position, so it must not change while that menu is open.
     */
    public List<Map<String,Object>> rangeItems = new ArrayList<Map<String,Object>>();
    private NoScrollListView groupCouponList;
    private LadderPriceAdapter groupCouponAdapter;
    /**
     * Tier rows with gradient and value keys, edited through LadderPriceAdapter and sent as JSON
     * under the key list by submitCoupons. It can be null after a draft restore.
     */
    private List<Map<String,Object>> couponItems = new ArrayList<Map<String,Object>>();
    private LinearLayout addCouponLayout;
    private ScrollView scrollView;

    public TextView sortView;
    public TextView rangeView;

    /**
     * Created fresh in setupPhotoGrid. Every upload targets this session, and the event post sends
     * it as addparam_ATTSESSIONID, which links the uploaded files to the event.
     */
    public String attachSessionId;
    /**
     * When set, uploadCover forwards every upload callback to it instead of counting successes, so
     * the automatic call to submitActivityInfo does not happen.
     */
    public CtDataLoader.OnCtDataEvent uploadListener;

    /**
     * Local path of the cover JPEG, set by saveCoverBitmap or the draft. saveDraft stores it and
     * hasContent checks it.
     */
    public String coverPath;
    /**
     * ID of the chosen category, set by onItemSelected or restoreDraft and posted as
     * addparam_typeId.
     */
    public String typeId;
    /**
     * Fixed target file for the crop intent. onPublishSuccess deletes it if it exists.
     */
    public String cropFilePath;

    /**
     * Number of uploads that have succeeded since the last press of the create button.
     */
    int uploadedCount = 0;

    /**
     * The order of calls matters. Views must be bound before the listeners and the draft restore
     * use them. The draft must be restored before setupPhotoGrid, because the draft replaces
     * picItems and dpId, and setupPhotoGrid then appends the placeholder, builds the adapter over
     * that list and uses dpId to decide whether the coupon row is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_publish_groupconpon);
        // Registers urlExecListener, so command URLs from the tag-built UI reach handleCmdUrl.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        readIntentExtras();
        bindViews();
        bindClickListeners();
        restoreDraft();
        setupPhotoGrid();
    }

    /**
     * Each extra is read only when present, so fields keep their defaults otherwise. restoreDraft,
     * which runs later, can overwrite eventType, dpId and dpName, but not draftKey.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("dpId")){
            dpId = getIntent().getStringExtra("dpId");
        }
        if (getIntent().hasExtra("dpName")){
            dpName = getIntent().getStringExtra("dpName");
        }
        if (getIntent().hasExtra("eventType")){
            eventType = getIntent().getIntExtra("eventType",0);
        }
        if (getIntent().hasExtra("draftKey")) {
            draftKey = getIntent().getStringExtra("draftKey");
        }
    }

    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity uiForm, View view, String url) {
            return handleCmdUrl(view, url);
        }
    };

    public boolean handleCmdUrl(View view, String url) {
        boolean bResult = false;
        if (url.startsWith("cmd://return/")) {
            if (notUploading) {
                onBackPressedCheck();
            } else {
                UserApp.showToast("正在上传活动，请不要退出");
            }
            bResult = true;
        }
        return bResult;
    }

    public void bindClickListeners() {
        coverImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImageFromGallery();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The counter is reset before any upload starts, so a second press counts from
                // zero. The loop bound stops before the trailing placeholder row, which has no
                // path.
                if (validateInput()) {
                    uploadedCount = 0;
                    // coverUrl is a local file path at this point, so uploadCover takes its String
                    // branch.
                    uploadCover(coverUrl);
                    for (int i = 0; i < picItems.size() - 1; i++) {
                        uploadCover(DataUtil.asString(picItems.get(i).get("path")));
                    }
                }
            }
        });

        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSortOptions();
            }
        });
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(startTimeView);
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(endTimeView);
            }
        });
        buyStartTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(buyStartTimeView);
            }
        });
        buyEndTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(buyEndTimeView);
            }
        });
        rangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The option list is rebuilt on every click, so it follows the user's current
                // role.
                final List<Map<String,Object>> rangeList = buildRangeOptions();
                final BottomMenuDialog bottomMenu = new BottomMenuDialog(SqPublishGroupConponActivity.this, rangeList, "NAME");
                bottomMenu.setListener(new BottomMenuDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // LEVEL, not the menu position, picks the range name, because lower roles
                        // see a shortened menu. For example, a city admin's menu starts with the
                        // city row, so position 0 gives LEVEL 1 and the name at rangeNames[1].
                        rangeLevel = DataUtil.asInt(rangeList.get(position).get("LEVEL"));
                        if (rangeLevel >= 0){
                            rangeView.setText(rangeNames[rangeLevel]);
                        }else {
                            rangeView.setText("");
                        }
                    }
                });
                UserApp.showDialog(bottomMenu);
            }
        });
        addCouponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click appends an empty tier row. The adapter is created on first use
                // because couponItems may have started empty, or been null after a draft restore,
                // in which case no adapter was attached.
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("gradient","");
                map.put("value", "");
                if (couponItems == null) {
                    couponItems = new ArrayList<Map<String,Object>>();
                }
                couponItems.add(map);
                if (groupCouponAdapter == null) {
                    groupCouponAdapter = new LadderPriceAdapter(SqPublishGroupConponActivity.this, couponItems);
                    groupCouponList.setAdapter(groupCouponAdapter);
                } else {
                    groupCouponAdapter.notifyDataSetChanged();
                }
                // Scrolls to the bottom so the newly added row comes into view.
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Writes the picked value into textView, padding each part to two digits with DecimalFormat
     * #00 and fixing the seconds at 00. For example, month 3, day 7, hour 9 and minute 5 become
     * -03-07 09:05:00. The month is written exactly as TimePickDialog passes it.
     */
    public void showDateTimePicker(final TextView textView) {
        Calendar now = Calendar.getInstance();
        TimePickDialog timePickDialog = new TimePickDialog(this);
        timePickDialog.setListener(new TimePickDialog.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(int year, int month, int dayOfMonth, int hourOfDay, int minute) {
                DecimalFormat df = new DecimalFormat("#00");
                textView.setText(new StringBuilder().append(year).append("-")
                        .append(df.format(month)).append("-")
                        .append(df.format(dayOfMonth)).append(" ")
                        .append(df.format(hourOfDay)).append(":")
                        .append(df.format(minute)).append(":").append("00"));
            }
        });
        timePickDialog.show();
    }

    /**
     * Returns the range rows this user may pick. A province admin, or a user whose ROLETYPE is
     * 150, gets all four rows. A city admin gets three, a district admin two, a community admin
     * one, and anyone else an empty list. Each row carries NAME for display and LEVEL, the index
     * into rangeNames.
     */
    private List<Map<String,Object>> buildRangeOptions() {
        List<Map<String,Object>> rangeList = new ArrayList<Map<String,Object>>();
        Map<String,Object> provinceMap = new HashMap<String, Object>();
        provinceMap.put("NAME","全省");
        provinceMap.put("LEVEL",0);
        Map<String,Object> cityMap = new HashMap<String, Object>();
        cityMap.put("NAME","全市");
        cityMap.put("LEVEL",1);
        Map<String,Object> regionMap = new HashMap<String, Object>();
        regionMap.put("NAME","全区");
        regionMap.put("LEVEL",2);
        Map<String,Object> sqMap = new HashMap<String, Object>();
        sqMap.put("NAME","本社区");
        sqMap.put("LEVEL",3);
        if (OrgRoleManager.getInstance().isProvinceAdmin() || "150".equals(DataUtil.asString(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            rangeList.add(provinceMap);
            rangeList.add(cityMap);
            rangeList.add(regionMap);
            rangeList.add(sqMap);
        } else if (OrgRoleManager.getInstance().isCityAdmin()){
            rangeList.add(cityMap);
            rangeList.add(regionMap);
            rangeList.add(sqMap);
        } else if (OrgRoleManager.getInstance().isDistrictAdmin()){
            rangeList.add(regionMap);
            rangeList.add(sqMap);
        } else if (OrgRoleManager.getInstance().isSqAdmin()) {
            rangeList.add(sqMap);
        }
        return rangeList;
    }

    /**
     * Fetches the category list from the server on every click and shows it in a bottom menu whose
     * choice lands in onItemSelected. Nothing is shown if the response lacks colNameList or
     * converts to an empty list. Errors appear in an alert, and a cancel appears in a toast.
     */
    private void loadSortOptions() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {

                if (ctDataLoader.dataMap.containsKey("colNameList")) {
                    final List<Map<String, Object>> sortList = DataUtil.tableToList(ctDataLoader.dataMap, null, "itemList", "colNameList");
                    if (sortList != null && sortList.size() > 0) {
                        // rangeItems is refilled in place because onItemSelected later reads it by
                        // the chosen menu position.
                        rangeItems.clear();
                        rangeItems.addAll(sortList);
                        BottomMenuDialog bottomMenu = new BottomMenuDialog(SqPublishGroupConponActivity.this, rangeItems, "NAME");
                        bottomMenu.setListener(SqPublishGroupConponActivity.this);
                        UserApp.showDialog(bottomMenu);
                    }
                }
            }

            @Override
            public void onDataError(String s) {
                UserApp.showAlert(SqPublishGroupConponActivity.this, "错误", s);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getServerUrl() + "/ct/cvt.nx?isWM=1&cvtId=11161&addparam_appType=" + UserApp.getAppType();
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * The range picker is shown only to admins or the special role type. This is the same test
     * submitActivityInfo uses before it honours rangeLevel.
     */
    public void bindViews() {
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        coverImage = (ImageView) findViewById(R.id.mainview);
        sortView = (TextView) findViewById(R.id.select_sort);
        rangeView = (TextView) findViewById(R.id.select_range);
        titleEdit = (EditText) findViewById(R.id.et_title);
        contentEdit = (EditText) findViewById(R.id.et_context);
        addressEdit = (EditText) findViewById(R.id.et_address);
        createButton = (Button) findViewById(R.id.creat_plaza);
        fareEdit = (EditText) findViewById(R.id.et_cfare);
        startTimeView = (TextView)findViewById(R.id.et_time);
        buyStartTimeView = (TextView)findViewById(R.id.et_ctime);
        buyEndTimeView = (TextView)findViewById(R.id.et_cendtime);
        endTimeView = (TextView) findViewById(R.id.et_endtime);
        if (OrgRoleManager.getInstance().isAnyAdmin() || OrgRoleManager.getInstance().isSpecialRoleType()) {
            rangeView.setVisibility(View.VISIBLE);
        } else {
            rangeView.setVisibility(View.GONE);
        }
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        groupCouponList = (NoScrollListView)findViewById(R.id.lv_groupconpon);
        photoGrid.setVisibility(View.VISIBLE);
        addCouponLayout = (LinearLayout)findViewById(R.id.ll_addCoupon);
    }

    /**
     * Returns without changes when there is no draft key or no stored record. Start and end are
     * each stored as two comma-joined times, as saveDraft writes them, and a stored value without
     * a comma is ignored.
     */
    private void restoreDraft(){
        if(TextUtils.isEmpty(draftKey)){
            return;
        }
        Map<String,Object> draftMap = DraftWriter.loadRecord(this, "sq_event1", draftKey);
        if(null==draftMap){
            return;
        }
        coverPath = DataUtil.asNonNullString(draftMap.get("cover"));
        titleEdit.setText(DataUtil.asNonNullString(draftMap.get("title")));
        contentEdit.setText(DataUtil.asNonNullString(draftMap.get("content")));
        fareEdit.setText(DataUtil.asNonNullString(draftMap.get("fare")));
        if (DataUtil.asNonNullString(draftMap.get("startTime")).contains(",")) {
            // split drops trailing empty strings. So "T," yields only T, which is placed in the
            // start view and leaves buy-start unchanged, and "," yields an empty array, which sets
            // nothing.
            String[] times = DataUtil.asNonNullString(draftMap.get("startTime")).split(",");
            if (times != null && times.length > 0) {
                startTimeView.setText(times[0]);
            }
            if (times != null && times.length > 1) {
                buyStartTimeView.setText(times[1]);
            }
        }
        if (DataUtil.asNonNullString(draftMap.get("endTime")).contains(",")) {
            String[] times = DataUtil.asNonNullString(draftMap.get("endTime")).split(",");
            if (times != null && times.length > 0) {
                endTimeView.setText(times[0]);
            }
            if (times != null && times.length > 1) {
                buyEndTimeView.setText(times[1]);
            }
        }
        sortView.setText(DataUtil.asNonNullString(draftMap.get("typeName")));
        typeId = DataUtil.asNonNullString(draftMap.get("typeId"));
        // Falls back to -1, meaning no range, when the draft holds no level.
        rangeLevel = DataUtil.asIntOrDefault(draftMap.get("rangeLevel"),-1);
        Map<String, Object> objectMap = DataUtil.parseJsonMap(DataUtil.asNonNullString(draftMap.get("listItems")));
        // Replaces the list object itself. setupPhotoGrid, which runs next from onCreate, appends
        // the placeholder to this list, because saveDraft stored it without one.
        picItems = (List<Map<String, Object>>) objectMap.get("picItems");
        // rangeNames is indexed directly, so a stored level must be between -1 and 3.
        if (rangeLevel >= 0){
            rangeView.setText(rangeNames[rangeLevel]);
        }else {
            rangeView.setText("");
        }
        // A stored cover is decoded and shown, and coverUrl is set so validation accepts it
        // without the user picking a cover again.
        if (!coverPath.equals("")) {
            Bitmap coverBitmap = BitmapUtils.decodeSampledFile(coverPath);
            coverImage.setImageDrawable(new BitmapDrawable(coverBitmap));
            coverUrl = coverPath;
        }

        // The draft may have no coupon tiers, in which case couponItems can become null. The
        // add-coupon handler re-creates it, and validateInput and hasContent check for null.
        couponItems = (List<Map<String, Object>>) objectMap.get("groupcouponItems");
        eventType = DataUtil.asIntOrDefault(draftMap.get("eventType"),0);
        dpId = DataUtil.asString(draftMap.get("dpId"));
        dpName = DataUtil.asString(draftMap.get("dpName"));

        // The adapter is attached only when rows exist. Otherwise the add-coupon click creates it
        // when the first row is added.
        if (couponItems != null && couponItems.size() > 0) {
            groupCouponAdapter = new LadderPriceAdapter(this, couponItems);
            groupCouponList.setAdapter(groupCouponAdapter);
        }
    }

    /**
     * Creates a new attachment session, appends the add cell and wires grid clicks. A tap on the
     * last cell opens the photo source choice, and a tap on any other cell asks before deleting
     * that photo.
     */
    protected void setupPhotoGrid() {
        attachSessionId = DataUtil.newSessionId();
        // the trailing placeholder item is the "add photo" cell
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("filename", "nofile");
        picItems.add(map);
        photoAdapter = new MediaPickerAdapter(this, picItems);
        photoAdapter.setShowAddButton(true);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                if (i == adapterView.getCount() - 1) {
                    // The size counts the placeholder. Fewer than 10 items means at most 8 real
                    // photos, so one more may be added. At 10 items there are 9 photos, and the
                    // limit toast is shown instead.
                    if (picItems.size() < 10) {
                        showPhotoSourceDialog();
                    } else {
                        UserApp.showToast("最多只能选择9张图");
                    }
                } else {
                    UserApp.showDialog(UserApp.newDialogBuilder(SqPublishGroupConponActivity.this)
                            .setTitle("删除").setMessage("确定要删除这张照片？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the tapped photo row. The placeholder stays last,
                                    // because taps on the last position never reach this branch.
                                    picItems.remove(i);
                                    photoAdapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton("取消", null).create());
                }
            }
        });

        // The add-coupon row appears only when the user info marks coupon creation with the value
        // 1 and dpId is non-empty. dpId comes from the intent or the draft, and both are read
        // before this point.
        if (DataUtil.asInt(UserApp.getInstance().getUserInfoMap().get("可创建优惠券")) == 1) {
            if (!dpId.equals("")){
                addCouponLayout.setVisibility(View.VISIBLE);
            }else {
                addCouponLayout.setVisibility(View.GONE);
            }
        }else {
            addCouponLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Item 0 starts the camera, which returns as request 10002. Item 1 opens SelectMediaActivity
     * with media type 1, which returns as request 10003.
     */
    private void showPhotoSourceDialog() {
        UserApp.newDialogBuilder(this)
                .setTitle("请选择")
                .setItems(new String[]{"拍照", "本地图片"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    takePhoto();
                } else if (i == 1) {
                    startActivityForResult(new Intent(SqPublishGroupConponActivity.this, SelectMediaActivity.class)
                            .putExtra("intent_media_type", 1), 10003);
                }
            }
        }).show();
    }

    /**
     * Stores the target path in photoFilePath before starting the camera, because onActivityResult
     * reads the photo from that file.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFilePath = createImageFilePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoFilePath)));
        startActivityForResult(intent, 10002);
    }

    /**
     * The quoted IMG in the pattern is literal text, followed by the current date and time down to
     * the second, under the app data directory.
     */
    private String createImageFilePath() {
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return UserApp.getAppDataDir() + "/" + dateFormat.format(curDate) + ".jpg";
    }

    /**
     * The picked image returns as request 10000, and onActivityResult sends it on to be cropped
     * for the cover.
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 10000);
    }

    /**
     * Asks a crop activity for a 2:1 crop, scaled to outputX by outputY and written as JPEG to a
     * fixed temp file rather than returned in the intent. The result arrives as request 10004. The
     * only caller passes 480 by 240, which matches the 2:1 aspect.
     */
    private void cropImage(Uri uri, int outputX, int outputY) {
        cropFilePath = DataUtil.ensureFilePath(UserApp.getAppDataDir()+"/"+ "tempcope.jpg");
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
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cropFilePath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 10004);
    }

    /**
     * Routes by request code: 10000 is a gallery pick sent on to cropping, 10002 a camera photo,
     * 10003 a multi-pick and 10004 the cropped cover.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10000:
                if (data != null) {
                    cropImage(data.getData(), 480,240);
                }
                break;
            case 10002:
                File file = new File(photoFilePath);
                // A length of zero, which File.length also returns for a missing file, means no
                // photo was taken, so the list stays unchanged.
                if (file.length() != 0) {
                    // The placeholder is removed first, so the new row's orderno counts only real
                    // photos and the placeholder can be re-added at the end. For example, with
                    // photos A and B plus the placeholder, the removal leaves 2 rows and the new
                    // row gets orderno 3.
                    if (picItems.size() >= 1){
                        picItems.remove(picItems.size() - 1);
                    }
                    String s = file.getName();
                    Map<String,Object> map = new HashMap<String, Object>();
                    map.put("type","1");
                    map.put("path",file.getAbsolutePath());
                    map.put("describe","");
                    map.put("orderno",picItems.size() + 1);
                    map.put("filename",s);
                    picItems.add(map);
                    picItems.add(new HashMap<String, Object>());
                    photoAdapter.notifyDataSetChanged();
                }
                break;
            case 10003:
                handleMultiPicked(requestCode,resultCode,data);
                break;
            case 10004:
                // Takes a bitmap from the data extra if there is one, and otherwise decodes the
                // crop file, since cropImage asked for return-data false.
                if (data != null) {
                    Bitmap coverBitmap = null;
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        coverBitmap = (Bitmap) extras.getParcelable("data");
                    }
                    if (coverBitmap == null) {
                        coverBitmap = BitmapFactory.decodeFile(cropFilePath);
                    }
                    // If saving throws, coverUrl keeps its earlier value, and the toast reports
                    // the error message.
                    try {
                        coverUrl = saveCoverBitmap(coverBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UserApp.getInstance().reportError(e);
                        UserApp.showToast("获取图片出错：" + e.getMessage());
                    }
                    coverImage.setImageDrawable(new BitmapDrawable(coverBitmap));
                }
                break;
        }
    }

    /**
     * Acts only on RESULT_OK with a non-null path list. Missing, directory or unreadable paths are
     * skipped with a toast, and adding stops once nine real photos are in the list.
     */
    private void handleMultiPicked(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<String> pathList = (ArrayList<String>) data.getExtras().getSerializable(
                    "intent_selected_picture");
            if (pathList == null) return;
            if (picItems.size() >= 1){
                picItems.remove(picItems.size() - 1);
            }
            for (int i = 0; i < pathList.size(); i++) {
                String path = pathList.get(i);
                File file = new File(path);
                if (!file.exists() || file.isDirectory() || !file.canRead()) {
                    UserApp.showShortToast(this, "获取文件失败：" + file.getName());
                    continue;
                }
                // Checked after the placeholder was removed, so the size is the count of real
                // photos. For example, with 7 photos and 4 picked, two are added and the loop
                // breaks at 9.
                if (picItems.size() == 9) break;
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("path",file.getAbsolutePath());
                map.put("describe","");
                map.put("orderno",picItems.size() + 1);
                map.put("filename",file.getName());
                picItems.add(map);
            }
            // Re-adds the add cell even when no path was usable, so the list still ends in a
            // placeholder.
            picItems.add(new HashMap<String, Object>());
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to a fixed COVER.jpg in the app data directory,
     * replacing any earlier cover. It sets coverPath and also returns that path. A stream failure
     * throws to the caller.
     */
    private String saveCoverBitmap(Bitmap bitmap) throws Exception {
        coverPath = DataUtil.ensureFilePath(UserApp.getAppDataDir() +"/"+ "COVER.jpg");
        File coverFile = new File(coverPath);
        FileOutputStream fos = new FileOutputStream(coverFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.flush();
        fos.close();
        return coverPath;
    }

    /**
     * Posts the event fields, range and category. On resultCode "0" it passes the returned ID to
     * submitCoupons. The event time is sent as start~end, so an empty end time gives a value that
     * ends in ~.
     */
    private void submitActivityInfo(){
        if ("".equals(payAmount) || payAmount.equals("0")) {
            payAmount = "免费";
        }
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = this;
        loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11316";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("main.标题", titleEdit.getText().toString());
        params.put("main.内容", contentEdit.getText().toString());
        params.put("main.活动时间", new StringBuffer(startTimeView.getText().toString()).append("~").append(endTimeView.getText().toString()));
        params.put("addparam_starttime", startTimeView.getText().toString());
        if ("".equals(endTimeView.getText().toString())) {
            params.put("addparam_stoptime", "");
        } else {
            params.put("addparam_stoptime", endTimeView.getText().toString());
        }
        params.put("main.活动地点", addressEdit.getText().toString());
        params.put("main.活动金额", payAmount);
        params.put("main.备注", "");

        params.put("main.作者编号", UserApp.getInstance().getUserId());
        params.put("main.作者名称", UserApp.getInstance().getRealName());
        params.put("main.消息类别", "11");

        // Other users always publish to their own community, whatever rangeLevel holds.
        if (OrgRoleManager.getInstance().isAnyAdmin() || OrgRoleManager.getInstance().isSpecialRoleType()) {
            // The range maps to the QID/SQID pair as follows. -1 or 3 sends the community ID with
            // QID 0. 0 and 1 send entries 1 and 2 of the org ID list as QID. 2 sends the district
            // ID. The last three all send SQID 0.
            if (rangeLevel == -1 || rangeLevel == 3) {
                params.put("addparam_QID","0");
                params.put("addparam_SQID",OrgPrefs.getCommunityId());
            } else if (rangeLevel == 0) {
                params.put("addparam_QID", OrgPrefs.getOrgIdList(this).get(1));
                params.put("addparam_SQID","0");
            } else if (rangeLevel == 1) {
                params.put("addparam_QID", OrgPrefs.getOrgIdList(this).get(2));
                params.put("addparam_SQID","0");
            } else if (rangeLevel == 2) {
                params.put("addparam_QID",OrgPrefs.getDistrictId());
                params.put("addparam_SQID","0");
            }
        } else {
            params.put("addparam_QID","0");
            params.put("addparam_SQID",OrgPrefs.getCommunityId());
        }

        params.put("addparam_typeId",typeId);
        params.put("addparam_userId", UserApp.getInstance().getUserId());
        params.put("addparam_TITLE", titleEdit.getText().toString());
        params.put("addparam_ATTSESSIONID", attachSessionId);
        loader.postParams = params;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                // Only the string "0" counts as success. Any other code shows a failure toast and
                // resets notUploading, so the user can retry or leave.
                if(ctDataLoader.resultCode.equals("0")){
                    String activityId = DataUtil.asString(ctDataLoader.dataMap.get("ID"));
                    submitCoupons(activityId);
                }else{
                    UserApp.showShortToast(SqPublishGroupConponActivity.this, "创建失败!");
                    notUploading = true;
                }
            }

            @Override
            public void onDataError(String e) {
                UserApp.showAlert(SqPublishGroupConponActivity.this, "发布出错", e);
                notUploading = true;
            }

            @Override
            public void onDataCanceled() {
                notUploading = true;
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadData();
        // notUploading is cleared only after loadData is called. It goes back to true on error,
        // cancel or a refused result. A successful load leaves it false, because the screen then
        // goes on to submit the coupons or closes.
        notUploading = false;
    }

    /**
     * Handles the draft and clears shouldSaveDraft before finish, so onDestroy does not save the
     * finished form as a draft again. It also removes the temporary crop file if one exists.
     */
    private void onPublishSuccess() {
        deleteDraft();
        shouldSaveDraft = false;
        UserApp.showShortToast(this, "创建成功!");
        UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        ParamUtils.clearUserFields("REFRESH_ORG_LIST");

        if (cropFilePath != null) {
            File cropFile = new File(cropFilePath);
            if (cropFile.exists()) {
                cropFile.delete();
            }
        }
        finish();
    }

    /**
     * Posts the coupon settings for activityId: the price, dpId, start, end and buy-start times,
     * the stock read from the et_couponstock tag view, and couponItems serialized as JSON under
     * list. On resultCode "0" it calls onPublishSuccess. Every other outcome resets notUploading.
     */
    public void submitCoupons(String activityId) {
        String couponStock = CtActEnvHelper.getCtViewValue(this, "et_couponstock");
        Map<String, Object> couponParams = new HashMap<String, Object>();
        couponParams.put("addparam_money", fareEdit.getText().toString().trim());
        couponParams.put("addparam_dpId", dpId);
        couponParams.put("addparam_startDate", startTimeView.getText().toString().trim());
        couponParams.put("addparam_endDate", endTimeView.getText().toString().trim());
        couponParams.put("addparam_buystartDate", buyStartTimeView.getText().toString().trim());
        couponParams.put("addparam_couponStock", couponStock);
        couponParams.put("addparam_activityId", activityId);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("list", couponItems);
        couponParams.put("addparam_JSONSTR", DataUtil.toJsonString(m));
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = this;
        loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=" + "13265" + "&itemId=" + "1" + "&addparam_userId=" + UserApp.getInstance().getUserId();
        loader.postParams = couponParams;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                if(ctDataLoader.resultCode.equals("0")){
                    onPublishSuccess();
                }else{
                    UserApp.showShortToast(SqPublishGroupConponActivity.this, "创建失败!");
                    notUploading = true;
                }
            }

            @Override
            public void onDataError(String e) {
                UserApp.showAlert(SqPublishGroupConponActivity.this, "发布出错", e);
                notUploading = true;
            }

            @Override
            public void onDataCanceled() {
                notUploading = true;
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadData();
        notUploading = false;
    }

    /**
     * Accepts either a file path String or a content Uri and picks the matching uploader init. Any
     * other type, including null, starts no upload. Success callbacks go to uploadListener if one
     * is set, and otherwise count towards submitActivityInfo.
     */
    protected void uploadCover(Object uploadParam) {
        CtWebUploader uploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent uploadEvt = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                if (uploadListener != null) {
                    uploadListener.onDataLoaded(ctDataLoader);
                } else {
                    UserApp.showToast("上传封面成功");
                    // the activity is submitted once every file has been uploaded
                    uploadedCount++;
                    // uploadedCount is compared with picItems.size(). The cover plus
                    // picItems.size() - 1 photos gives exactly picItems.size() uploads, and the
                    // placeholder cell is what makes up the difference. With 3 real photos plus
                    // the placeholder, size is 4: the cover plus 3 photos gives 4 uploads. An
                    // error or a cancel never raises the count, so submitActivityInfo is never
                    // reached on that press. The counter is reset on each press of the create
                    // button, so a second press starts from zero.
                    if (uploadedCount == picItems.size()) {
                        submitActivityInfo();
                    }
                }
            }
            @Override
            public void onDataError(String s) {
                if (uploadListener != null) {
                    uploadListener.onDataError(s);
                } else {
                    UserApp.showToast("上传封面出错：" + s);
                }
            }

            @Override
            public void onDataCanceled() {
                if (uploadListener != null) {
                    uploadListener.onDataCanceled();
                } else {
                    UserApp.showToast("上传封面操作中止");
                }
            }

            @Override
            public void afterFetchData() {
                if (uploadListener != null) {
                    uploadListener.afterFetchData();
                }
            }
        };
        // Every file goes to the same session URL, so all uploads from one press land under
        // attachSessionId.
        String url = UserApp.getServerUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="+attachSessionId+"&useInAjax=1";
        if (uploadParam instanceof String) {
            uploader.init(this, uploadEvt, url, null, (String) uploadParam);
        } else if (uploadParam instanceof Uri) {
            uploader.initUri(this, uploadEvt, url, null, (Uri) uploadParam);
        }
    }

    /**
     * Checks the form in this order and stops at the first failure with a toast: cover, category,
     * title, address, content, start time, end not before start, price, coupon stock, and at least
     * one coupon row. An empty end time is allowed and skips the order check.
     */
    protected boolean validateInput() {
        if (coverUrl == null) {
            UserApp.showToast("请设置活动封面");
            return false;
        }
        if(TextUtils.isEmpty(sortView.getText().toString())) {
            UserApp.showShortToast(this, "活动分类不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            UserApp.showShortToast(this, "活动名称不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(addressEdit.getText().toString())) {
            UserApp.showShortToast(this, "活动地址不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            UserApp.showShortToast(this, "活动内容不可以为空");
            return false;
        }
        if(TextUtils.isEmpty(startTimeView.getText().toString())) {
            UserApp.showShortToast(this, "活动开始时间不可以为空");
            return false;
        }
        if(!TextUtils.isEmpty(endTimeView.getText().toString())) {
            // Equal start and end times pass, since only a negative difference fails. For example,
            // a start of 10:00 and an end of 09:00 on the same day give a negative difference and
            // are refused.
            Long l = Long.valueOf(DateFormatUtils.parseDateToMillis(endTimeView.getText().toString()))-Long.valueOf(DateFormatUtils.parseDateToMillis(startTimeView.getText().toString()));
            if(l<0){
                UserApp.showShortToast(this,"活动结束时间必须大于活动开始时间");
                return false;
            }
        }
        if(TextUtils.isEmpty(fareEdit.getText().toString().trim())) {
            UserApp.showShortToast(this, "购买金额不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(CtActEnvHelper.getCtViewValue(this,"et_couponstock"))){
            UserApp.showShortToast(this,"团购券库存数量不可以为空");
            return false;
        }
        if(couponItems == null || couponItems.size() == 0){
            UserApp.showShortToast(this,"团购券活动至少需要包含一张团购券");
            return false;
        }
        return true;
    }

    /**
     * Consumes the back key on press, so every exit by back goes through onBackPressedCheck and
     * its draft prompt.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackPressedCheck();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves a draft on any destroy, including one from a configuration change, unless an explicit
     * save, delete or publish cleared shouldSaveDraft, and only when hasContent finds something.
     */
    @Override
    protected void onDestroy() {
        if (shouldSaveDraft && hasContent()) {
            saveDraft();
        }
        super.onDestroy();
    }

    /**
     * Calls DraftWriter.saveField with the keyId field and draftKey in the sq_event1 store, and
     * does not remove a record itself.
     */
    public void deleteDraft(){
        DraftWriter.saveField(this, "sq_event1", "keyId", draftKey);
    }

    /**
     * Strips the placeholder first, so only real photos are stored, and does not re-add it. Every
     * caller either finishes right after or is already in onDestroy. Start and end are each joined
     * with their buy time by a comma, the form that restoreDraft splits.
     */
    public void saveDraft(){
        if (picItems.size() >= 1){
            picItems.remove(picItems.size()-1);
        }
        DraftWriter.saveEvent(this,draftKey,coverPath,sortView.getText().toString(),
                typeId,""+rangeLevel,titleEdit.getText().toString(),startTimeView.getText().toString()+","+buyStartTimeView.getText().toString(),
                endTimeView.getText().toString()+","+buyEndTimeView.getText().toString(),
                "",fareEdit.getText().toString(),contentEdit.getText().toString(),"",picItems,new ArrayList<Map<String, Object>>(),
                couponItems,"0",String.valueOf(eventType), dpId, dpName,"","");
    }

    /**
     * Refuses to leave while a post is in flight. If the form has content, a dialog offers save,
     * delete or cancel. Without content the screen finishes at once. Both exits clear
     * shouldSaveDraft, so onDestroy does not save again.
     */
    protected void onBackPressedCheck() {
        if (notUploading) {
            if (hasContent()) {
                UserApp.newDialogBuilder(this).setTitle("提示").setMessage("您即将退出发布界面，请问是否保存草稿？")
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveDraft();
                                shouldSaveDraft = false;
                                finish();
                            }
                        }).setNeutralButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                shouldSaveDraft = false;
                                deleteDraft();
                                finish();
                            }
                        }).setNegativeButton("取消", null).show();
            } else {
                shouldSaveDraft = false;
                finish();
            }
        } else {
            UserApp.showToast("正在上传，请不要退出");
        }
    }

    /**
     * True if the cover, a real photo, a title, content, any time, a range, a category or a coupon
     * row is present. picItems.size() > 1 allows for the placeholder, so a single item means no
     * photos.
     */
    public boolean hasContent() {
        return !TextUtils.isEmpty(coverPath) || picItems.size()>1 || !titleEdit.getText().toString().equals("")
                || !contentEdit.getText().toString().equals("")
                || !startTimeView.getText().toString().equals("") || !endTimeView.getText().toString().equals("")  || !buyStartTimeView.getText().toString().equals("")
                || !buyEndTimeView.getText().toString().equals("") || !rangeView.getText().toString().equals("") || !sortView.getText().toString().equals("")
                || (couponItems != null && couponItems.size() != 0);
    }

    /**
     * Handles the category menu from loadSortOptions. It shows NAME and stores ID as typeId,
     * reading rangeItems by the chosen position.
     */
    @Override
    public void onItemSelected(int position) {
        sortView.setText("" + rangeItems.get(position).get("NAME"));
        typeId = DataUtil.asString(rangeItems.get(position).get("ID"));
    }
}
