/*
 * Collects a product listing (cover, name, description, shop, pickup or delivery option, pictures,
 * coupons, and either specs or a group-buy price ladder), checks it and publishes it to the server
 * through a chain of requests. onCreate reads the intent extras, builds the header form, wires the
 * listeners and restores any saved draft before the adapters are attached. Picker and sub-screen
 * results come back through onActivityResult, sorted by request code. Publishing uploads the cover
 * and every picture; when the upload count matches, submitGoods creates the product, and its
 * result starts either createGroupBuy or one createSpec per spec, ending in onPublishSuccess. The
 * coupon, spec and picture lists each end with an empty map that acts as the add button, so size
 * checks and draft saving must account for it, and the idle flag blocks leaving while a publish
 * request runs.
 */
package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.lorrazo.sq_common.picker.ImagePicker;
import com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_common.util.ScreenUtils;
import com.lorrazo.sq_common.views.NoScrollGridView;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_common.views.ScaleImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps all form state in fields that the click listeners, activity results and network callbacks
 * read and change, so a value set in one of them, such as shopId or communityId, is what a later
 * request sends.
 */
public class SqPublishGoodsActivity extends Activity {

    /**
     * Inflated form added as the first row of contentList, so the form and the picture rows scroll
     * together as one list.
     */
    private ViewGroup headerView;
    private ListView contentList;

    private ScaleImageView coverImage;
    private EditText goodsNameEdit;
    private EditText contentEdit;

    private GridView couponGrid;
    private TextView rangeText;
    private CheckBox deliveryCheck, selfPickCheck, shelvesCheck;
    private NoScrollGridView specGrid;
    private NoScrollListView groupList;
    private LinearLayout addGroupButton;
    private TextView startTimeText;
    private EditText payMoneyEdit;
    private EditText stockEdit;
    private EditText marketPriceEdit;

    private TextView communityText;
    private EditText fareEdit;
    private EditText makeDateEdit, validDateEdit;
    protected String coverPath = null;  // 封面本地文件路径

    private LinearLayout singleLayout, multiLayout;
    private boolean coverSet;
    private boolean idle = true;
    /**
     * Key of the draft to restore, taken from the intent; null or empty means a fresh form. The
     * same key is passed to DraftWriter when saving and in deleteDraft.
     */
    private String draftKey = null;
    /**
     * onDestroy saves a draft only while this is true. Every explicit exit path in handleBack and
     * onPublishSuccess clears it first, so the user's choice or a finished publish is not
     * overwritten by an autosave.
     */
    private boolean saveDraftOnExit = true;
    /**
     * 1 shows the multi layout and makes validateForm require start time, prices, stock and at
     * least one ladder row; any other value shows the single layout and requires at least one
     * spec. A restored draft overwrites the value read from the intent.
     */
    private int productType;
    private ProductPhotoAdapter contentAdapter;

    private AddCouponAdapter couponAdapter;
    private AddCouponAdapter specAdapter;
    private LadderPriceAdapter groupAdapter;

    private String draftTable = null;
    private ImagePicker imageHelper;

    /**
     * Filled by loadShops on the first tap of the shop field and kept, so later taps open the menu
     * from this cache without another request.
     */
    private List<Map<String, Object>> shopList = new ArrayList<Map<String, Object>>();

    /**
     * Path generated right before a picker dialog opens; the 1001 and 1002 results and
     * addPictureFromFile read the image from this path.
     */
    private String tempPicPath;
    /**
     * Output path of the crop step. onCoverPicked decodes it when the result carries no bitmap
     * extra, and onPublishSuccess deletes the file.
     */
    private String cameraPath;
    private String shopId;
    private String shopName;
    /**
     * This list, couponList and specList each keep one empty map as their last entry, the
     * adapters' add item, so the count of real entries is size minus one; every insert removes
     * that entry, appends, then adds it back.
     */
    private List<Map<String, Object>> pictureList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> couponList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> specList = new ArrayList<Map<String, Object>>();
    /**
     * Price ladder rows with "gradient" and "value" keys; unlike the other lists it has no
     * placeholder entry, so its size is the real row count.
     */
    private List<Map<String, Object>> groupGradientList = new ArrayList<Map<String, Object>>();
    /**
     * Routes URL commands from the tagged views of the activity and of the header to handleUrlCmd,
     * whose return value reports whether the command was consumed.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent viewUrlListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity theActivity, View theView, String theUrl) {
            return handleUrlCmd(theView, theUrl);
        }
    };
    /**
     * ID of the last entry of the address list chosen in the community picker; required by
     * validateForm for self pickup and sent as main.扩展参数6.
     */
    private String communityId;

    /**
     * Generated anew in initViewsFromDraft for each screen; every upload URL carries it and
     * submitGoods posts it as addparam_ATTSESSIONID, so the attachments and the product share one
     * value.
     */
    public String sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_publish_goods);
        imageHelper = new ImagePicker(this);

        readIntentExtras();
        initHeaderViews();
        bindListeners();
        initViewsFromDraft();
        CtActEnvHelper.createCtTagUI(this, null, viewUrlListener);
    }

    /**
     * Each extra is read only when present, so a missing one leaves the field null, or 0 for
     * productType, which means the single-spec form.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("draftTable")) {
            draftTable = getIntent().getStringExtra("draftTable");
        }
        if (getIntent().hasExtra("draftKey")) {
            draftKey = getIntent().getStringExtra("draftKey");
        }
        if (getIntent().hasExtra("productType")) {
            productType = getIntent().getIntExtra("productType", 0);
        }
    }

    /**
     * 编辑内容的文本框、图片都放在一个头部viewgroup里，
     * 通过listview.addHeaderView的方式添加为listview的第一个项目
     */
    private void initHeaderViews() {
        headerView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.act_sq_goods_content_header, null);
        // Passes viewUrlListener so that URL commands from views inside the header also reach
        // handleUrlCmd.
        CtActEnvHelper.createCtTagUIEx(this, headerView, null, viewUrlListener);

        singleLayout = (LinearLayout) headerView.findViewById(R.id.ll_single);
        multiLayout = (LinearLayout) headerView.findViewById(R.id.ll_multi);

        coverImage = (ScaleImageView) headerView.findViewById(R.id.iv_cover);
        // Sets the cover height to the screen width in pixels, giving the cover area a height that
        // matches the device width.
        coverImage.getLayoutParams().height = ScreenUtils.getScreenWidth(this);

        goodsNameEdit = (EditText) headerView.findViewById(R.id.et_goodname);
        contentEdit = (EditText) headerView.findViewById(R.id.et_context);
        couponGrid = (GridView) headerView.findViewById(R.id.gv_coupon);
        // The coupon grid starts hidden, although initViewsFromDraft still gives it an adapter and
        // the placeholder entry.
        couponGrid.setVisibility(View.GONE);

        rangeText = (TextView) headerView.findViewById(R.id.select_range);

        selfPickCheck = (CheckBox) headerView.findViewById(R.id.cb_ziti);
        deliveryCheck = (CheckBox) headerView.findViewById(R.id.cb_songhuo);
        shelvesCheck = (CheckBox) headerView.findViewById(R.id.cb_shangjia);

        specGrid = (NoScrollGridView) headerView.findViewById(R.id.gv_spec);

        // contentList comes from the activity layout, not from the header; the header becomes its
        // first row below.
        contentList = (ListView) findViewById(R.id.contentlist);

        groupList = (NoScrollListView) headerView.findViewById(R.id.lv_groupconpon);
        startTimeText = (TextView) headerView.findViewById(R.id.et_ctime);
        payMoneyEdit = (EditText) headerView.findViewById(R.id.et_cfare);

        marketPriceEdit = (EditText) headerView.findViewById(R.id.et_marketfare);

        stockEdit = (EditText) headerView.findViewById(R.id.et_couponstock);

        addGroupButton = (LinearLayout) headerView.findViewById(R.id.ll_addCoupon);

        communityText = (TextView) headerView.findViewById(R.id.select_sq);
        fareEdit = (EditText) headerView.findViewById(R.id.et_fare);

        validDateEdit = (EditText) headerView.findViewById(R.id.et_validData);
        makeDateEdit = (EditText) headerView.findViewById(R.id.et_makeData);

        // Added before initViewsFromDraft calls setAdapter; on older platform versions ListView
        // rejects a header added after its adapter is set.
        contentList.addHeaderView(headerView);
    }

    /**
     * Must run after initHeaderViews, since every listener is attached to a view found there.
     */
    private void bindListeners() {
        // 优惠券删除和增加的点击
        couponGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The last grid cell is the placeholder, so a tap there means "add" and any other
                // tap asks to delete that coupon.
                if (position == parent.getCount() - 1) {
                    // Size counts the placeholder, so 10 entries mean nine real coupons, which
                    // matches the limit in the message.
                    if (couponList.size() >= 10) {
                        UserApp.showMessage("优惠券最多只能添加9种");
                    } else {
                        if (TextUtils.isEmpty(shopId)) {
                            UserApp.showMessage("请先选择商品所属店铺");
                        } else {
                            // The request code 10005 in the URL is the one onActivityResult routes
                            // to onCouponResult; a shop must be chosen first because its ID goes
                            // into the URL.
                            UserApp.gotoUrlCtx(SqPublishGoodsActivity.this, "act://create_coupon/?dpId=" + shopId + "&dpName=&actRequestCode=10005");
                        }
                    }
                } else {
                    UserApp.showDialog(UserApp.createAlertBuilder(SqPublishGoodsActivity.this)
                            .setTitle("删除").setMessage("确定要删除这张优惠券？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Removes the tapped coupon; the placeholder stays last, so
                                    // the add cell is kept.
                                    couponList.remove(position);
                                    couponAdapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton("取消", null).create());
                }
            }
        });

        // 规格增加和删除的点击
        specGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Same add-or-delete split as the coupon grid: the last cell opens the spec
                // editor, any other asks to delete that spec.
                if (position == parent.getCount() - 1) {
                    if (TextUtils.isEmpty(shopId)) {
                        UserApp.showMessage("请先选择商品所属店铺");
                    } else {
                        Intent it = new Intent(SqPublishGoodsActivity.this, SqCreateSpecActivity.class);
                        it.putExtra("dpId", shopId);
                        // Result returns with request code 10006 and is handled by onSpecResult.
                        startActivityForResult(it, 10006);
                    }
                } else {
                    UserApp.showDialog(UserApp.createAlertBuilder(SqPublishGoodsActivity.this)
                            .setTitle("删除").setMessage("确定要删除这款规格？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    specList.remove(position);
                                    specAdapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton("取消", null).create());
                }
            }
        });

        // 商品内容图片添加和删除的点击
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // getCount here includes the header row, but the last position is still the
                // placeholder picture row, so it opens the picker.
                if (position == parent.getCount() - 1) {
                    // A fresh target path is made before the dialog opens, so the later 1001 or
                    // 1002 result can find the captured file.
                    tempPicPath = imageHelper.generateImageFilePath();
                    imageHelper.showMediaSourceDialog(tempPicPath);
                } else {
                    UserApp.showDialog(UserApp.createAlertBuilder(SqPublishGoodsActivity.this)
                            .setTitle("删除").setMessage("确定要删除这张图片？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    pictureList.remove(position);
                                    contentAdapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton("取消", null).create());
                }
            }
        });

        // 点击增加量价梯度
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new ladder row starts with empty gradient and value strings.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("gradient", "");
                map.put("value", "");
                if (groupGradientList == null) {
                    groupGradientList = new ArrayList<Map<String, Object>>();
                }
                groupGradientList.add(map);
                // The adapter is normally created in initViewsFromDraft; this branch only builds
                // one when it is still missing.
                if (groupAdapter == null) {
                    groupAdapter = new LadderPriceAdapter(SqPublishGoodsActivity.this, groupGradientList);
                    groupList.setAdapter(groupAdapter);
                } else {
                    groupAdapter.notifyDataSetChanged();
                }
            }
        });

        // 选择日期
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar ca = Calendar.getInstance();
                TimePickDialog timePickDialog = new TimePickDialog(SqPublishGoodsActivity.this);
                timePickDialog.setListener(new TimePickDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
                        // "#00" pads to at least two digits: month 3, day 7, hour 9 and minute 5
                        // give "03-07 09:05" after the year, and seconds are always written as 00.
                        DecimalFormat df = new DecimalFormat("#00");
                        String timeString = year + "-" + df.format(month) + "-" + df.format(day) + " " + df.format(hour) + ":" + df.format(minute) + ":" + "00";
                        startTimeText.setText(timeString);
                    }
                });
                timePickDialog.show();
            }
        });


        // 选择店铺
        rangeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only starts loadShops, whose callback shows the menu itself; later
                // taps build the menu from the cached shopList.
                if (shopList.size() == 0) {
                    loadShops();
                } else {
                    BottomMenuDialog menuDialog = new BottomMenuDialog(SqPublishGoodsActivity.this, shopList, "商家名称");
                    menuDialog.setListener(new BottomMenuDialog.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(int index) {
                            // The picked row's "ID" becomes shopId and its "商家名称" becomes
                            // shopName, which coupon and spec creation and submitGoods all need.
                            shopId = DataUtil.getStringSafe(shopList.get(index).get("ID"));
                            shopName = DataUtil.getStringSafe(shopList.get(index).get("商家名称"));
                            rangeText.setText(shopName);
                        }
                    });
                    UserApp.showDialog(menuDialog);
                }
            }
        });

        // 自提
        selfPickCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two boxes act as an exclusive pair: a click forces this one on and the other
                // off, so clicking an already checked box never clears it. Self pickup shows the
                // community field and hides the fare field.
                selfPickCheck.setChecked(true);
                deliveryCheck.setChecked(false);
                communityText.setVisibility(View.VISIBLE);
                fareEdit.setVisibility(View.GONE);

            }
        });

        // 配送
        deliveryCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the self pickup handler: delivery shows the fare field and hides the
                // community field.
                selfPickCheck.setChecked(false);
                deliveryCheck.setChecked(true);
                communityText.setVisibility(View.GONE);
                fareEdit.setVisibility(View.VISIBLE);
            }
        });

        // 选择社区
        communityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SqPublishGoodsActivity.this, ChooseCommunityActivity.class);
                // Opens the community picker with chooseType "3"; its result returns on request
                // code 10007.
                intent.putExtra("chooseType", "3");
                startActivityForResult(intent, 10007);
            }
        });
    }

    /**
     * Fetches the shop list once and, if it holds any shops, replaces the cache and shows the
     * selection menu from inside the callback.
     */
    public void loadShops() {
        CtUrlDataLoader dpLoader = new CtUrlDataLoader();
        dpLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader theLoader) {
                // Only result code "0" with an itemList counts; an empty or missing list shows
                // nothing and gives no message.
                if (theLoader.resultCode.equals("0") && theLoader.dataMap.containsKey("itemList")) {
                    List<Map<String, Object>> tmpList = DataUtil.toMapList(theLoader.dataMap.get("itemList"));
                    if(tmpList != null && tmpList.size() > 0) {
                        shopList.clear();
                        shopList.addAll(tmpList);
                        BottomMenuDialog menuDialog = new BottomMenuDialog(SqPublishGoodsActivity.this, shopList, "商家名称");
                        menuDialog.setListener(new BottomMenuDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int index) {
                                shopId = DataUtil.getStringSafe(shopList.get(index).get("ID"));
                                shopName = DataUtil.getStringSafe(shopList.get(index).get("商家名称"));
                                rangeText.setText(shopName);
                            }
                        });
                        UserApp.showDialog(menuDialog);
                    }
                }
            }

            @Override
            public void onDataError(String errMessage) {
                // On error shopList stays empty, so the next tap on the shop field starts a new
                // load.
                UserApp.showAlert(SqPublishGoodsActivity.this, "错误", errMessage);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        dpLoader.showProgress = true;

        dpLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710865&itemId=1&addparam_type=0";
        dpLoader.init(this, 1);
        dpLoader.loadData();
    }

    /**
     * Restores field values and the four lists from a stored draft when draftKey is set, then, in
     * every case, appends the placeholder to the picture, coupon and spec lists and attaches all
     * four adapters.
     */
    private void initViewsFromDraft() {
        // A new session ID is made even when a draft is restored, so uploads from this screen
        // never reuse an earlier session.
        sessionId = DataUtil.generateSessionId();
        if (!TextUtils.isEmpty(draftKey)) {
            // A null record leaves the form empty, but the adapters below are still set up.
            Map<String, Object> draft = DraftWriter.loadRecord(this, draftTable, draftKey);
            if (draft != null) {
                shopId = DataUtil.getStringValue(draft.get("dpid"));
                shopName = DataUtil.getStringValue(draft.get("dpname"));
                coverPath = DataUtil.getStringValue(draft.get("cover"));
                goodsNameEdit.setText(DataUtil.getStringValue(draft.get("title")));
                contentEdit.setText(DataUtil.getStringValue(draft.get("content")));
                // The draft's type wins over the one from the intent; 0 is the fallback when the
                // field is missing.
                productType = DataUtil.getIntValue(draft.get("productType"),0);
                rangeText.setText(shopName);
                if ("1".equals(DataUtil.getStringSafe(draft.get("hasZiti")))) {
                    selfPickCheck.setChecked(true);
                }
                if ("1".equals(DataUtil.getStringSafe(draft.get("hasSonghuo")))) {
                    deliveryCheck.setChecked(true);
                }
                // If both options were saved as checked, the delivery branch runs second and
                // leaves the fare field visible and the community field hidden.
                if (selfPickCheck.isChecked()) {
                    communityText.setVisibility(View.VISIBLE);
                    fareEdit.setVisibility(View.GONE);
                }
                if (deliveryCheck.isChecked()) {
                    communityText.setVisibility(View.GONE);
                    fareEdit.setVisibility(View.VISIBLE);
                }

                // Extra fields are kept as a JSON string under otherdata and are restored only
                // when that map has an isShelves key.
                Map<String, Object> saveText = DataUtil.parseMap(DataUtil.getStringValue(draft.get("otherdata")));
                if (saveText != null && saveText.containsKey("isShelves")) {
                    String isSet = DataUtil.getStringSafe(saveText.get("isShelves"));
                    if ("1".equals(isSet)) {
                        shelvesCheck.setChecked(true);
                    }
                    makeDateEdit.setText(DataUtil.getStringSafe(saveText.get("makeData")));
                    validDateEdit.setText(DataUtil.getStringSafe(saveText.get("validData")));
                    communityText.setText(DataUtil.getStringSafe(saveText.get("select_sq")));
                    fareEdit.setText(DataUtil.getStringSafe(saveText.get("fare")));
                    // Restoring communityId means a draft saved with self pickup passes
                    // validateForm without choosing the community again.
                    communityId = DataUtil.getStringSafe(saveText.get("zitiSqId"));
                }

                startTimeText.setText(DataUtil.getStringValue(draft.get("ctime")));
                payMoneyEdit.setText(DataUtil.getStringValue(draft.get("cfare")));
                stockEdit.setText(DataUtil.getStringValue(draft.get("goodsStock")));

                // Each list is stored as a JSON object whose "data" key holds the rows; saveDraft
                // stripped the placeholders before storing, and they are added back below.
                Map<String, Object> pictureMap = DataUtil.parseMap(DataUtil.getStringValue(draft.get("contentdata")));
                pictureList.clear();
                pictureList.addAll((List<Map<String, Object>>) pictureMap.get("data"));

                Map<String, Object> couponMap = DataUtil.parseMap(DataUtil.getStringValue(draft.get("coupons")));
                couponList.clear();
                couponList.addAll((List<Map<String, Object>>) couponMap.get("data"));

                Map<String, Object> specMap = DataUtil.parseMap(DataUtil.getStringValue(draft.get("specs")));
                specList.clear();
                specList.addAll((List<Map<String, Object>>) specMap.get("data"));

                Map<String, Object> groupCouponMap = DataUtil.parseMap(DataUtil.getStringValue(draft.get("groupcoupons")));
                groupGradientList.clear();
                groupGradientList.addAll((List<Map<String, Object>>) groupCouponMap.get("data"));

                // The cover is decoded only for a non-empty stored path, using sampled decoding to
                // limit memory.
                if (!coverPath.equals("")) {
                    Bitmap bmp = BitmapUtils.decodeSampledFile(coverPath);
                    coverImage.setImageDrawable(new BitmapDrawable(bmp));
                    coverSet = true;
                }
            }

        }
        // The placeholder is appended whether or not a draft was loaded, so every add grid and the
        // picture list always show an add item.
        couponList.add(new HashMap<String, Object>());
        couponAdapter = new AddCouponAdapter(this, couponList);
        couponAdapter.setShowAddItem(true);
        couponGrid.setAdapter(couponAdapter);

        specList.add(new HashMap<String, Object>());
        specAdapter = new AddCouponAdapter(this, specList);
        specAdapter.setMode(1);
        specAdapter.setShowAddItem(true);
        specGrid.setAdapter(specAdapter);

        pictureList.add(new HashMap<String, Object>());
        contentAdapter = new ProductPhotoAdapter(this, pictureList);
        contentAdapter.setMode(1);
        contentAdapter.setShowAddButton(true);
        contentList.setAdapter(contentAdapter);

        // The ladder adapter gets the list as is, with no placeholder; rows are added through
        // addGroupButton.
        groupAdapter = new LadderPriceAdapter(this, groupGradientList);
        groupList.setAdapter(groupAdapter);

        // Type 1 shows the multi layout with the group-buy fields; every other type shows the
        // single layout.
        if (productType == 1) {
            multiLayout.setVisibility(View.VISIBLE);
            singleLayout.setVisibility(View.GONE);
        } else {
            multiLayout.setVisibility(View.GONE);
            singleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each prefix is checked on its own and sets handled, so an unrecognised URL returns false and
     * is left to the caller.
     */
    private boolean handleUrlCmd(View theView, String theUrl) {
        boolean handled = false;
        if (theUrl.startsWith("cmd://choose_pic")) {
            tempPicPath = imageHelper.generateImageFilePath();
            // The cover uses showImageSourceDialog, while the picture list uses
            // showMediaSourceDialog; both write to the freshly generated tempPicPath.
            imageHelper.showImageSourceDialog(tempPicPath);
            handled = true;
        }
        if (theUrl.startsWith("cmd://return/")) {
            // Leaving is refused while a publish request is running, because its callbacks still
            // touch this screen.
            if (idle) {
                handleBack();
            } else {
                UserApp.showMessage("正在上传，请不要退出");
            }
            handled = true;
        }
        if (theUrl.startsWith("cmd://publish/")) {
            if (validateForm()) {
                // The counter restarts so that only this round's upload successes are compared
                // with pictureList.size().
                uploadedCount = 0;
                uploadCover(coverPath);
                // Stops before the placeholder. Example: three pictures give pictureList size 4;
                // the cover plus three pictures are four uploads, and submitGoods runs when the
                // count reaches 4.
                for (int index = 0; index < pictureList.size() - 1; index++) {
                    uploadCover(DataUtil.getStringSafe(pictureList.get(index).get("path")));
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing its message; only a full
     * pass returns true and starts the uploads.
     */
    private boolean validateForm() {
        if (TextUtils.isEmpty(coverPath)) {
            UserApp.showMessage("请设置商品封面");
            return false;
        }

        // The name is not trimmed, so a name of only spaces passes; the description check at the
        // end works the same way.
        if (TextUtils.isEmpty(goodsNameEdit.getText().toString())) {
            UserApp.showShortToast(this, "商品名称不可以为空");
            return false;
        }
        if (TextUtils.isEmpty(shopId)) {
            UserApp.showShortToast(this, "商品所属店铺不可以为空");
            return false;
        }
        if (!deliveryCheck.isChecked() && !selfPickCheck.isChecked()) {
            UserApp.showShortToast(this, "必须选择一种配送方式");
            return false;
        }

        // Self pickup takes precedence: it needs a community ID, and the fare is checked only when
        // delivery is the chosen option.
        if (selfPickCheck.isChecked()) {
            if (TextUtils.isEmpty(communityId)) {
                UserApp.showShortToast(this, "社区自提时，自提社区地址不可以为空");
                return false;
            }
        } else {
            if (deliveryCheck.isChecked() && TextUtils.isEmpty(fareEdit.getText().toString().trim())) {
                UserApp.showShortToast(this, "送货上门时，请填写运费");
                return false;
            }
        }

        if (productType == 1) {
            if (TextUtils.isEmpty(startTimeText.getText().toString().trim())) {
                UserApp.showShortToast(this, "商品团购开始时间不可以为空");
                return false;
            }

            String payMoneyText = payMoneyEdit.getText().toString().trim();
            if (TextUtils.isEmpty(payMoneyText)) {
                UserApp.showShortToast(this, "商品购买金额不可以为空");
                return false;
            }
            String marketPriceText = marketPriceEdit.getText().toString().trim();
            if (TextUtils.isEmpty(marketPriceText)) {
                UserApp.showShortToast(this, "商品市场价不可以为空");
                return false;
            }
            // The market price may equal the purchase amount but not be lower: paying 10 with a
            // market price of 8 fails, and 10 against 10 passes.
            if (Double.valueOf(marketPriceText) < Double.valueOf(payMoneyText)) {
                UserApp.showShortToast(this, "市场价必须大于或者等于购买金额");
                return false;
            }

            // Stock is only checked for being non-empty; its value is sent as typed in
            // createGroupBuy.
            if (TextUtils.isEmpty(stockEdit.getText().toString().trim())) {
                UserApp.showShortToast(this, "商品库存数量不可以为空");
                return false;
            }

            if (groupGradientList == null || groupGradientList.size() == 0) {
                UserApp.showShortToast(this, "团购商品至少需要包含至少一种团购梯度");
                return false;
            } else {
                for (Map<String, Object> map : groupGradientList) {
                    // A ladder price may equal but not exceed the purchase amount: with 10 to pay,
                    // a row value of 10 passes and 10.5 fails; 0.0 is passed as the fallback for a
                    // row with no value.
                    if (DataUtil.getDoubleValue(map.get("value"), 0.0) > Double.valueOf(payMoneyText)) {
                        UserApp.showShortToast(this, "团购价格必须要低于购买金额");
                        return false;
                    }
                }
            }
        } else {
            // A size of 1 or less means only the placeholder is present, so there is no real spec.
            if (specList.size() <= 1) {
                UserApp.showShortToast(this, "商品至少需要包含至少一种规格");
                return false;
            }
        }
        if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            UserApp.showShortToast(this, "商品描述不可以为空");
            return false;
        }

        return true;
    }


    /**
     * A null result, such as a cancelled pick, changes nothing; otherwise the bitmap comes from
     * the "data" extra, or else is decoded from the crop output at cameraPath.
     */
    private void onCoverPicked(Intent data) {
        if (data == null) {
            return;
        }
        Bitmap bmp = null;
        Bundle extra = data.getExtras();
        if (extra != null) {
            bmp = extra.getParcelable("data");
        }
        if (bmp == null) {
            bmp = BitmapFactory.decodeFile(cameraPath);
        }
        try {
            // Stores the bitmap as COVER.jpg and keeps the returned path; if saving fails,
            // coverPath keeps its old value while the preview below still shows the new image.
            coverPath = imageHelper.saveBitmap(bmp, "COVER.jpg");
        } catch (Exception e) {
            e.printStackTrace();
            UserApp.getInstance().reportError(e);
            UserApp.showMessage("获取图片出错：" + e.getMessage());
        }
        coverImage.setImageDrawable(new BitmapDrawable(bmp));
    }

    /**
     * A null intent leaves the list unchanged. Otherwise the placeholder is swapped out, the new
     * coupon is appended and the placeholder is added back, so the add cell stays last.
     */
    private void onCouponResult(Intent i) {
        if (i != null) {
            if(couponList.size() >= 1) {
                couponList.remove(couponList.size() - 1);
            }
            // The seven extras are copied under the same key names, so each row can be used as
            // request parameters as it stands.
            String typeId = i.getStringExtra("addparam_typeId");
            String denomination = i.getStringExtra("addparam_denomination");
            String restriction = i.getStringExtra("addparam_useConditions");
            String stock = i.getStringExtra("addparam_couponStock");
            String describe = i.getStringExtra("addparam_describe");
            String couponLimit = i.getStringExtra("addparam_couponLimit");
            String dpId = i.getStringExtra("addparam_dpId");

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("addparam_typeId", typeId);
            map.put("addparam_denomination", denomination);
            map.put("addparam_useConditions", restriction);
            map.put("addparam_couponStock", stock);
            map.put("addparam_describe", describe);
            map.put("addparam_couponLimit", couponLimit);
            map.put("addparam_dpId", dpId);

            couponList.add(map);
            couponList.add(new HashMap<String, Object>());
            couponAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The spec comes back as a JSON string under "map"; the parsed map goes in before the
     * placeholder, as in onCouponResult.
     */
    private void onSpecResult(Intent i) {
        if (i != null) {
            if (specList.size() >= 1) {
                specList.remove(specList.size() - 1);
            }
            String mapStr = i.getStringExtra("map");
            Map<String, Object> map = DataUtil.parseMap(mapStr);
            specList.add(map);
            specList.add(new HashMap<String, Object>());
            specAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A zero length means nothing was written; this is also the length Java reports for a missing
     * file, so a cancelled capture adds no row.
     */
    private void addPictureFromFile() {
        File tempFile = new File(tempPicPath);
        if (tempFile.length() != 0) {
            if (pictureList.size() >= 1) {
                pictureList.remove(pictureList.size() - 1);
            }
            String fileName = tempFile.getName();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "1");
            map.put("path", tempFile.getAbsolutePath());
            map.put("describe", "");
            // orderno is worked out after the placeholder is removed: with two pictures present,
            // the new one gets 3.
            map.put("orderno", pictureList.size() + 1);
            map.put("filename", fileName);
            pictureList.add(map);
            pictureList.add(new HashMap<String, Object>());
            contentAdapter.notifyDataSetChanged();
            // With the header at row 0 and the pictures after it, position pictureList.size() is
            // the placeholder's row, so the list scrolls to the end.
            contentList.smoothScrollToPosition(pictureList.size());
        }
    }

    /**
     * Handles a multi-picture selection: only RESULT_OK with a non-null list under
     * "intent_selected_picture" is used, and unreadable or missing paths are skipped with a toast.
     */
    private void onPictureResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<String> selected = (ArrayList<String>) data.getExtras().getSerializable("intent_selected_picture");
            if (selected != null) {
                if (pictureList.size() >= 1) {
                    pictureList.remove(pictureList.size() - 1);
                }
                for (String path : selected) {
                    File pictureFile = new File(path);
                    if (pictureFile.exists() && !pictureFile.isDirectory() && pictureFile.canRead()) {
                        Map<String, Object> pMap = new HashMap<String, Object>();
                        pMap.put("type", 1);
                        pMap.put("path", pictureFile.getAbsolutePath());
                        pMap.put("describe", "");
                        // Numbering continues from the rows already present, and the placeholder
                        // is added once after the loop.
                        pMap.put("orderno", pictureList.size() + 1);
                        pMap.put("filename", pictureFile.getName());
                        pictureList.add(pMap);
                    } else {
                        UserApp.showShortToast(this, "获取文件失败：" + pictureFile.getName());
                    }
                }
                pictureList.add(new HashMap<String, Object>());
                contentAdapter.notifyDataSetChanged();
                contentList.smoothScrollToPosition(pictureList.size());
            }
        }
    }

    /**
     * Sends each request code to its handler: 1000 and 1001 crop an image, 1002 compresses a
     * capture, 1004 adds selected pictures, 1006 sets the cover, 10005 to 10007 take the
     * sub-screen results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                if (data != null) {
                    cameraPath = imageHelper.getTempCropPath();
                    // Crops the chosen image to a 4:3 ratio at 480 by 360 into the temp crop path,
                    // and keeps that path in cameraPath for onCoverPicked.
                    imageHelper.cropImage(data.getData(), cameraPath, 4, 3, 480, 360);
                }
                break;
            case 1001:
                Uri takenUri = Uri.fromFile(new File(tempPicPath));
                // Without result data this case returns before any crop starts.
                if (data == null) {
                    return;
                }
                cameraPath = imageHelper.getTempCropPath();
                imageHelper.cropImage(data.getData(), cameraPath, 4, 3, 480, 360);
                break;
            case 1002:
                // Recompresses the captured file and writes it back to the same path; if writing
                // fails, the error is only printed and the uncompressed file is used.
                Bitmap zipBmp = BitmapUtils.compressToLimit(BitmapUtils.decodeSampledFile(tempPicPath));
                if (zipBmp != null) {
                    try {
                        BitmapUtils.saveJpeg(zipBmp, tempPicPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                addPictureFromFile();
                break;
            case 1004:
                onPictureResult(resultCode, data);
                break;
            case 1006:
                onCoverPicked(data);
                break;
            case 10005:
                onCouponResult(data);
                break;
            case 10006:
                onSpecResult(data);
                break;
            // The picker returns JSON under "jddata" whose "addr" list runs through the chosen
            // address levels; the last entry's ID becomes communityId and all display names are
            // joined for the label.
            case 10007:
                if (data != null) {
                    String resultStr = data.getStringExtra("jddata");
                    if (resultStr != null) {
                        Map<String, Object> resultMap = DataUtil.parseMap(resultStr);
                        List<Map<String, Object>> list = null;
                        if(resultMap != null) {
                            list = DataUtil.toMapList(resultMap.get("addr"));
                        }
                        if(list != null && list.size() > 0) {
                            communityId = DataUtil.getStringSafe(list.get(list.size() - 1).get("ID"));
                            communityText.setText(joinAddressNames(list));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Concatenates the "显示名称" of every entry with no separator, so entries named X and Y give
     * "XY"; an empty list gives an empty string.
     */
    private String joinAddressNames(List<Map<String, Object>> list) {
        String result = "";
        for (int index = 0; index < list.size(); index++) {
            result += DataUtil.getStringSafe(list.get(index).get("显示名称"));
        }
        return result;
    }

    /**
     * Starts one upload for a file path or a Uri; any other value, null included, starts nothing.
     * Every upload shares one listener shape whose success count gates submitGoods.
     */
    protected void uploadCover(Object coverObj) {
        CtWebUploader uploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent listener = new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader theLoader) {
                UserApp.showMessage("上传封面成功");
                // Only successes are counted; a failed or cancelled upload just shows a message,
                // so the count gets no increment from it.
                uploadedCount++;
                if (uploadedCount == pictureList.size()) {
                    submitGoods();
                }
            }

            @Override
            public void onDataError(String errMessage) {
                UserApp.showMessage("上传封面出错：" + errMessage);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("上传封面操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        };
        // Each upload URL carries sessionId, the same value submitGoods later posts as
        // addparam_ATTSESSIONID.
        String uploadUrl = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
        if (coverObj instanceof String) {
            uploader.init(this, listener, uploadUrl, null, (String) coverObj);
        } else if (coverObj instanceof Uri) {
            uploader.initUri(this, listener, uploadUrl, null, (Uri) coverObj);
        }
    }

    /**
     * Posts the main product record built from the form, then starts the next stage from the
     * success callback. The picture rows are not sent here; only the shared session ID links the
     * uploads.
     */
    private void submitGoods() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.theCtx = this;
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=710824";
        Map<String, Object> postParamMap = new HashMap<String, Object>();
        postParamMap.put("main.标题", goodsNameEdit.getText().toString());
        postParamMap.put("main.内容", contentEdit.getText().toString());
        postParamMap.put("main.作者编号", UserApp.getInstance().getUserId());
        postParamMap.put("main.作者名称", UserApp.getInstance().getRealName());
        postParamMap.put("main.商家编号", shopId);
        // Self pickup and delivery are sent as "1" or "0" flags; the community ID and the fare are
        // added only for the option that is checked.
        postParamMap.put("main.扩展参数8", selfPickCheck.isChecked() ? "1" : "0");
        postParamMap.put("main.扩展参数9", deliveryCheck.isChecked() ? "1" : "0");
        postParamMap.put("main.生产日期", makeDateEdit.getText().toString().trim());
        postParamMap.put("main.保质期", validDateEdit.getText().toString().trim());
        if (selfPickCheck.isChecked()) {
            postParamMap.put("main.扩展参数6", communityId);
        }
        if (deliveryCheck.isChecked()) {
            postParamMap.put("main.扩展参数7", fareEdit.getText().toString().trim());
        }
        postParamMap.put("addparam_isShelves", shelvesCheck.isChecked() ? "1" : "0");
        postParamMap.put("addparam_QID", "0");
        // The current organisation ID from OrgPrefs is sent as the community scope of the product.
        postParamMap.put("addparam_SQID", OrgPrefs.getCurOrgId());
        postParamMap.put("addparam_userId", UserApp.getInstance().getUserId());
        postParamMap.put("addparam_TITLE", goodsNameEdit.getText().toString());
        postParamMap.put("addparam_ATTSESSIONID", sessionId);

        dataLoader.postParams = postParamMap;
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader theLoader) {
                // The new product's "ID" from the response becomes the activity ID for the
                // group-buy record or for each spec.
                if (theLoader.resultCode.equals("0")) {
                    if(productType == 1) {
                        createGroupBuy(DataUtil.getStringSafe(theLoader.dataMap.get("ID")));
                    } else {
                        // Starts one createSpec per real spec, skipping the trailing placeholder.
                        if(specList.size() > 1) {
                            for(int index = 0; index < specList.size() - 1; index++) {
                                createSpec(DataUtil.getStringSafe(theLoader.dataMap.get("ID")), specList.get(index));
                            }
                        }
                    }
                }else {
                    UserApp.showShortToast(SqPublishGoodsActivity.this, "创建商品失败!");
                }
            }

            @Override
            public void onDataError(String errMessage) {
                UserApp.showAlert(SqPublishGoodsActivity.this, "发布出错", errMessage);
                // Errors and cancels reset idle so the user can leave or try again.
                idle = true;
            }

            @Override
            public void onDataCanceled() {
                idle = true;
            }

            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.cacheExpireTm = 0;
        dataLoader.showProgress = true;
        dataLoader.loadData();
        idle = false;
    }

    /**
     * Writes the activity ID into the spec's own map and posts that map as the parameters, so the
     * row in specList carries addparam_activityId afterwards.
     */
    private void createSpec(String activityId, Map<String, Object> nextSpec) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.theCtx = this;
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710842&itemId=1&addparam_userId=" + UserApp.getInstance().getUserId();
        nextSpec.put("addparam_activityId", activityId);

        dataLoader.postParams = nextSpec;
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader theLoader) {
                if (theLoader.resultCode.equals("0")) {
                    // Publishing finishes when the count reaches the number of real specs: three
                    // specs give specList size 4, so success comes at the third created spec.
                    createdSpecCount++;
                    if(createdSpecCount == specList.size() - 1) {
                        onPublishSuccess();
                    }
                }else {
                    UserApp.showShortToast(SqPublishGoodsActivity.this, "创建失败!");
                }
            }

            @Override
            public void onDataError(String errMessage) {
                UserApp.showAlert(SqPublishGoodsActivity.this, "发布出错", errMessage);
                idle = true;
            }

            @Override
            public void onDataCanceled() {
                idle = true;
            }

            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.cacheExpireTm = 0;
        dataLoader.showProgress = true;
        dataLoader.loadData();
        idle = false;
    }

    /**
     * Builds the group-buy record from the price, market price, stock and start time fields; start
     * and end dates are sent empty, and the ladder rows go as a JSON object with a "list" key.
     */
    public void createGroupBuy(String activityId) {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("addparam_money", payMoneyEdit.getText().toString().trim());
        dataMap.put("addparam_denomination", marketPriceEdit.getText().toString().trim());
        dataMap.put("addparam_dpId", shopId);
        dataMap.put("addparam_startDate", "");
        dataMap.put("addparam_endDate", "");
        dataMap.put("addparam_buystartDate", startTimeText.getText().toString().trim());
        dataMap.put("addparam_couponStock", stockEdit.getText().toString().trim());
        dataMap.put("addparam_activityId", activityId);

        Map<String, Object> dataStr = new HashMap<String, Object>();
        dataStr.put("list", groupGradientList);
        dataMap.put("addparam_JSONSTR", DataUtil.toJsonString(dataStr));

        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.theCtx = this;
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=13265&itemId=1&addparam_userId=" + UserApp.getInstance().getUserId();

        dataLoader.postParams = dataMap;
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader theLoader) {
                if (theLoader.resultCode.equals("0")) {
                    onPublishSuccess();
                }else {
                    UserApp.showShortToast(SqPublishGoodsActivity.this, "创建失败!");
                }
            }

            @Override
            public void onDataError(String errMessage) {
                UserApp.showAlert(SqPublishGoodsActivity.this, "发布出错", errMessage);
                idle = true;
            }

            @Override
            public void onDataCanceled() {
                idle = true;
            }

            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.cacheExpireTm = 0;
        dataLoader.showProgress = true;
        dataLoader.loadData();
        idle = false;
    }

    /**
     * Ends a successful publish: calls deleteDraft, clears saveDraftOnExit so onDestroy does not
     * save again, bumps the user's product update counter, clears the REFRESH_ORG_LIST field,
     * removes the crop file and closes the screen.
     */
    private void onPublishSuccess() {
        deleteDraft();
        saveDraftOnExit = false;
        UserApp.showShortToast(this, "创建成功!");
        UserApp.getInstance().incrementUpdateCounter("PRODUCTS_" + UserApp.getInstance().getUserId());
        ParamUtils.clearUserFields("REFRESH_ORG_LIST");
        if (cameraPath != null) {
            File crappedPic = new File(cameraPath);
            if (crappedPic.exists()) {
                crappedPic.delete();
            }
        }
        finish();
    }

    /**
     * Shared across callbacks: uploadedCount is reset at each publish, createdSpecCount is
     * compared with the number of real specs.
     */
    int uploadedCount = 0;
    int createdSpecCount = 0;

    /**
     * Removes the placeholder from each of the three lists before storing, which changes them in
     * memory too; it is only called right before finish or from onDestroy, when the lists are no
     * longer shown.
     */
    private void saveDraft() {
        if (couponList.size() >= 1) {
            couponList.remove(couponList.size() - 1);
        }
        if (specList.size() >= 1) {
            specList.remove(specList.size() - 1);
        }
        if (pictureList.size() >= 1) {
            pictureList.remove(pictureList.size() - 1);
        }

        // Arguments are positional; the empty string fills one slot between the production date
        // and the shelf-life value.
        DraftWriter.saveGoods(this, draftKey, String.valueOf(productType), coverPath, goodsNameEdit.getText().toString(), shopId, shopName, selfPickCheck.isChecked() ? "1" : "0",
                deliveryCheck.isChecked() ? "1" : "0", startTimeText.getText().toString().trim(), payMoneyEdit.getText().toString().trim(), stockEdit.getText().toString().trim(),
                couponList, groupGradientList, specList, pictureList, contentEdit.getText().toString().trim(), shelvesCheck.isChecked() ? "1" : "0", makeDateEdit.getText().toString().trim(),
                "", validDateEdit.getText().toString().trim(), communityText.getText().toString().trim(), communityId, fareEdit.getText().toString().trim());
    }

    /**
     * Calls DraftWriter.saveField on draftTable with the field "keyId" and draftKey as its value.
     */
    private void deleteDraft() {
        DraftWriter.saveField(this, draftTable, "keyId", draftKey);
    }

    /**
     * Counts as unsaved when a cover or name exists or any list holds more than its placeholder;
     * description, prices and the ladder rows are not checked.
     */
    public boolean hasUnsavedContent() {
        return !TextUtils.isEmpty(coverPath) || !goodsNameEdit.getText().toString().equals("")
                || couponList.size() > 1 || pictureList.size() > 1 || specList.size() > 1;
    }


    /**
     * When idle, offers save, delete or cancel if there is content, and otherwise closes at once
     * without saving; while busy it only shows a message.
     */
    public void handleBack() {
        if (idle) {
            if (hasUnsavedContent()) {
                UserApp.createAlertBuilder(this).setTitle("提示").setMessage("您即将退出发布界面，请问是否保存草稿？")
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                saveDraft();
                                saveDraftOnExit = false;
                                finish();
                            }
                        }).setNeutralButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveDraftOnExit = false;
                        deleteDraft();
                        finish();
                    }
                }).setNegativeButton("取消", null).show();
            } else {
                saveDraftOnExit = false;
                finish();
            }
        } else {
            UserApp.showMessage("正在上传教程，请不要退出");
        }
    }

    /**
     * Back presses are taken on ACTION_DOWN and sent to handleBack, so the system never closes the
     * screen directly; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Autosaves when the screen is destroyed by a path that did not clear saveDraftOnExit, but
     * only if hasUnsavedContent finds something to keep.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveDraftOnExit && hasUnsavedContent()) {
            saveDraft();
        }
    }
}
