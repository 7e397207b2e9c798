/*
 * Lets a user edit an existing community event. The launching intent carries the event's current
 * values, and fillData copies them into the form; submitting posts the edited fields back to the
 * server. The first stored attachment is shown as the cover, and the rest fill a photo grid where
 * pictures can be added or removed. Each new image is uploaded under a shared session id, and the
 * edit is posted once the count of successful uploads reaches the number of new files. The chosen
 * publication range and the user's role decide which region or community ids go with the post.
 */
package com.lorrazo.sq_events.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.activity.TimePickDialog;
import com.lorrazo.sq_common.picker.ImagePicker;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.util.DateFormatUtils;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_events.R;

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
 * 社区活动修改
 */
public class SqModifyEventActivity extends Activity implements BottomMenuDialog.OnItemSelectListener {
	protected ImageView coverView;
	protected EditText titleEdit, contentEdit, remarksEdit, fareEdit;
	protected Button submitButton;
	/**
	 * Local path of the cropped cover saved by handleCropResult. It stays null until a new cover
	 * is picked; when it is set, the file is uploaded on submit and deleted on exit or destroy.
	 */
	protected String coverFile = null;
	/**
	 * Set false once the edit is posted and set back to true on a post error or cancel. While it
	 * is false, the back key and return commands only show a warning.
	 */
	protected boolean canExit = true;
	private String placeholder = null, typeId, coverPath;
	private List<Map<String, Object>> colNames = new ArrayList<Map<String, Object>>();
	private String fareText = "";
	private Map<String, Object> eventData = null;
	/**
	 * True when the event already has a stored cover or a new one was picked. validateInput
	 * refuses to submit while it is false.
	 */
	boolean hasCover = false;
	private TextView startTimeView, endTimeView, sortView, addressView, titleView, rangeView;
	private String jurisdiction = "";
	/**
	 * Index into rangeNames and into the LEVEL values of buildRangeList; -1 means no range has
	 * been chosen.
	 */
	private int rangeLevel = -1;
	private String[] rangeNames = new String[] { "全省", "全市", "全区", "本社区" };
	public double latitude, longitude;
	private GridView photoGrid;
	private ImageGridAdapter photoAdapter;
	/**
	 * Grid model holding kept attachments and new pictures. It always ends with one empty map,
	 * which the grid shows as the add cell.
	 */
	private List<Map<String, Object>> photoItems = new ArrayList<Map<String, Object>>();
	/**
	 * Previously stored attachments that the user removed; submitEvent sends them as JSON under
	 * deletejson.
	 */
	private List<Map<String, Object>> deletedItems = new ArrayList<Map<String, Object>>();
	/**
	 * New pictures that are not yet uploaded, each marked by a customField key; every one is
	 * uploaded before the post.
	 */
	private List<Map<String, Object>> newPhotoItems = new ArrayList<Map<String, Object>>();
	/**
	 * Created once in fillData. Every upload and the final post use it, so the server can tie the
	 * new attachments to this edit.
	 */
	public String sessionId;
	/**
	 * Counts the successful uploads of the current submit and is reset to 0 before each batch.
	 */
	int uploadedCount = 0;
	/**
	 * Path the camera writes to. It is set before capture and read back when the result arrives.
	 */
	private String cameraFile;
	/**
	 * When set, this listener receives every upload callback in place of the built-in counting, so
	 * the edit is then not posted from uploadFile.
	 */
	public CtDataLoader.OnCtDataEvent dataListener;

	/**
	 * Extras are read before initViews because initViews uses jurisdiction to preselect the range.
	 * The views must exist before listeners are attached and before fillData writes into them.
	 * getExtras is used without a null check, and fillData reads eventData, so the intent must
	 * carry a dataMap.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_publish_event2);
		uploadHelper = new ImagePicker(this);
		Bundle args = getIntent().getExtras();
		if (args.containsKey("dataMap")) {
			eventData = (Map<String, Object>) args.get("dataMap");
		}
		if (args.containsKey("jurisdiction")) {
			jurisdiction = args.getString("jurisdiction");
		}
		if (jurisdiction == null) {
			jurisdiction = "";
		}
		typeId = args.getString("typeId");
		initViews();
		initListeners();
		fillData();
	}

	public boolean handleUrlCommand(View sender, String theUrl) {
		if (theUrl.startsWith("cmd://return/")) {
			if (canExit) {
				confirmExit();
			} else
				UserApp.showMessage("正在上传活动，请不要退出");
			return true;
		}
		return false;
	}

	protected void initListeners() {
		// Hooks the shared tag UI so that URL commands from it reach handleUrlCommand.
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity activity, View sourceView, String url) {
				return handleUrlCommand(sourceView, url);
			}

		});
		coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh target path is made on each tap and handed to the picker's source
				// dialog.
				cameraFile = uploadHelper.generateImageFilePath();
				uploadHelper.showImageSourceDialog(cameraFile);
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (validateInput()) {
					// With nothing new to upload, the edit is posted at once with an empty file
					// name. Otherwise every upload starts here, and the success that completes the
					// count posts the edit.
					if (coverFile == null && newPhotoItems.size() <= 0) {
						submitEvent("");
					} else {
						uploadedCount = 0;
						if (coverFile != null) {
							uploadFile(coverFile, "coverFile");
						}
						for (Map<String, Object> mpi : newPhotoItems) {
							uploadFile(DataUtil.toStr(mpi.get("path")), "");
						}
					}
				}
			}
		});
		sortView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Categories are fetched lazily; in type 2 mode the menu opens once the list
				// arrives.
				if (colNames.size() <= 0) {
					loadColumnList(2);
				} else {
					BottomMenuDialog btmDialog = new BottomMenuDialog(SqModifyEventActivity.this, colNames, "NAME");
					btmDialog.setListener(SqModifyEventActivity.this);
					UserApp.showDialog(btmDialog);
				}
			}
		});
		startTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				TimePickDialog mDialog = new TimePickDialog(SqModifyEventActivity.this);
				mDialog.setListener(new TimePickDialog.OnDateTimeSetListener() {
					@Override
					public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
						// "#00" pads each part to two digits, so month 3 and minute 5 become "03"
						// and "05". Seconds are always "00", which gives text of the form
						// year-MM-dd HH:mm:00.
						DecimalFormat df = new DecimalFormat("#00");
						startTimeView.setText(new StringBuilder().append(year).append("-").append(df.format(month)).append("-").append(df.format(day)).append(" ").append(df.format(hour)).append(":")
								.append(df.format(minute)).append(":").append("00"));
					}
				});
				mDialog.show();
			}
		});
		endTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				TimePickDialog mDialog = new TimePickDialog(SqModifyEventActivity.this);
				mDialog.setListener(new TimePickDialog.OnDateTimeSetListener() {
					@Override
					public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
						DecimalFormat df = new DecimalFormat("#00");
						endTimeView.setText(new StringBuilder().append(year).append("-").append(df.format(month)).append("-").append(df.format(day)).append(" ").append(df.format(hour)).append(":")
								.append(df.format(minute)).append(":").append("00"));
					}
				});
				mDialog.show();
			}
		});
		rangeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Map<String, Object>> ranges = buildRangeList();
				BottomMenuDialog btmDialog = new BottomMenuDialog(SqModifyEventActivity.this, ranges, "NAME");
				btmDialog.setListener(new BottomMenuDialog.OnItemSelectListener() {

					@Override
					public void onItemSelected(int position) {
						// The LEVEL stored in the chosen row, not the row position, indexes
						// rangeNames, because buildRangeList can leave out the higher levels. For
						// example, a district admin sees two rows, and row 0 carries LEVEL 2.
						rangeLevel = DataUtil.toInt(ranges.get(position).get("LEVEL"));
						if (rangeLevel >= 0) {
							rangeView.setText(rangeNames[rangeLevel]);
						} else
							rangeView.setText("");
					}
				});
				UserApp.showDialog(btmDialog);
			}
		});
		addressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked place comes back through onActivityResult under request code 101.
				UserApp.gotoUrlCtx(SqModifyEventActivity.this, "act://choosePoi/?actRequestCode=101");
			}
		});
	}

	/**
	 * Builds menu rows whose LEVEL matches the rangeNames index. Province admins and role type 150
	 * get all four levels, city admins get levels 1 to 3, district admins get 2 and 3, and
	 * community admins get only 3. Anyone else gets an empty list.
	 */
	private List<Map<String, Object>> buildRangeList() {
		List<Map<String, Object>> ranges = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("NAME", "全省");
		map.put("LEVEL", 0);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("NAME", "全市");
		map2.put("LEVEL", 1);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("NAME", "全区");
		map3.put("LEVEL", 2);
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("NAME", "本社区");
		map4.put("LEVEL", 3);
		if (OrgRoleManager.getInstance().isProvinceAdmin() || "150".equals(DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			ranges.add(map);
			ranges.add(map2);
			ranges.add(map3);
			ranges.add(map4);
		} else {
			if (OrgRoleManager.getInstance().isCityAdmin()) {
				ranges.add(map2);
				ranges.add(map3);
				ranges.add(map4);
			} else if (OrgRoleManager.getInstance().isDistrictAdmin()) {
				ranges.add(map3);
				ranges.add(map4);
			} else if (OrgRoleManager.getInstance().isSqAdmin()) {
				ranges.add(map4);
			}
		}
		return ranges;
	}

	/**
	 * Fetches the category list with caching off. Type 1 only shows the name of the category whose
	 * ID equals typeId; type 2 opens the choice menu. A missing or empty list leaves colNames
	 * unchanged.
	 */
	private void loadColumnList(final int type) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (loader.dataMap.containsKey("colNameList")) {
					List<Map<String, Object>> colMapList = DataUtil.toList(loader.dataMap, null, "itemList", "colNameList");
					if (colMapList != null && colMapList.size() > 0) {
						colNames.clear();
						colNames.addAll(colMapList);
						if (type == 1) {
							//select checked item which matched typeId.
							for (int i = 0; i < colNames.size(); i++) {
								if (DataUtil.toStr(colNames.get(i).get("ID")).equals(typeId)) {
									sortView.setText(colNames.get(i).get("NAME") + "");
								}
							}
						} else if (type == 2) {
							BottomMenuDialog btmDialog = new BottomMenuDialog(SqModifyEventActivity.this, colNames, "NAME");
							btmDialog.setListener(SqModifyEventActivity.this);
							UserApp.showDialog(btmDialog);
						}
					}
				}

			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(SqModifyEventActivity.this, "错误", errMsg);

			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		dataLoader.showProgress = true;
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "/ct/cvt.nx?isWM=1&cvtId=11161&addparam_appType=" + UserApp.getAppType();
		dataLoader.cacheExpireTm = 0;
		dataLoader.init(this, 1);
		dataLoader.loadData();

	}

	protected void initViews() {
		titleView = (TextView) findViewById(R.id.middle_title);
		titleView.setText("修改活动");
		coverView = (ImageView) findViewById(R.id.mainview);
		sortView = (TextView) findViewById(R.id.select_sort);
		rangeView = (TextView) findViewById(R.id.select_range);
		titleEdit = (EditText) findViewById(R.id.et_title);
		contentEdit = (EditText) findViewById(R.id.et_context);
		submitButton = (Button) findViewById(R.id.creat_plaza);
		submitButton.setText("提交");
		fareEdit = (EditText) findViewById(R.id.et_fare);
		startTimeView = (TextView) findViewById(R.id.et_time);
		endTimeView = (TextView) findViewById(R.id.et_endtime);
		addressView = (TextView) findViewById(R.id.et_address);
		remarksEdit = (EditText) findViewById(R.id.et_remarks);
		// The range row is shown only to admins or role type 150. The jurisdiction extra
		// preselects its level; an unknown value leaves rangeLevel at -1, and no text is shown.
		if (OrgRoleManager.getInstance().isAnyAdmin() || "150".equals(DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			rangeView.setVisibility(View.VISIBLE);
			if (jurisdiction.equals("province")) {
				rangeLevel = 0;
			} else if (jurisdiction.equals("city")) {
				rangeLevel = 1;
			} else if (jurisdiction.equals("area")) {
				rangeLevel = 2;
			} else if (jurisdiction.equals("org")) {
				rangeLevel = 3;
			}
			if (rangeLevel != -1) {
				rangeView.setText(rangeNames[rangeLevel]);
			}
		} else
			rangeView.setVisibility(View.GONE);
		findViewById(R.id.gv_coupon).setVisibility(View.GONE);
		photoGrid = (GridView) findViewById(R.id.gv_photo);
	}

	protected void fillData() {
		sessionId=DataUtil.newSessionId();
		titleEdit.setText(DataUtil.toStr(eventData.get("标题")));
		contentEdit.setText(DataUtil.toStr(eventData.get("内容")));
		String fare=DataUtil.toStr(eventData.get("活动金额"));
		// A fare of "免费" is shown as 0. submitEvent turns an empty or 0 fare back into "免费", so
		// the value survives an unchanged round trip.
		if (fare.equals("免费")){
			fare="0";
		}
		fareEdit.setText(DataUtil.toStr(fare));
		startTimeView.setText(DataUtil.toStr(eventData.get("活动开始时间")));
		endTimeView.setText(DataUtil.toStr(eventData.get("活动结束时间")));
		addressView.setText(DataUtil.toStr(eventData.get("活动地点")));
		remarksEdit.setText(DataUtil.toStr(eventData.get("备注")));
		if (eventData.get("附件信息").toString().equals("[]")) {// 活动封面
			coverView.setImageDrawable(getResources().getDrawable(R.drawable.icon_public_logo));
			hasCover = false;
		} else {

			List<Map<String, Object>> attList = DataUtil.toList(eventData, null, "附件信息", "附件信息");
			if (attList.size() > 0) {
				// The first attachment is used as the cover, and the rest go to the grid followed
				// by the empty add cell.
				String imageUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + attList.get(0).get("ID") + "&sizeType=3&loadingImgRes=otherbg";
				CtWebImageLoader.loadImageUrlToView(this, coverView, imageUrl);
				hasCover = true;
				if (attList.size() > 1) {
					photoItems.addAll(attList.subList(1, attList.size()));
				}
				photoItems.add(new HashMap<String, Object>());
				setupPhotoGrid();
			} else {
				coverView.setImageDrawable(getResources().getDrawable(R.drawable.icon_public_logo));
				hasCover = false;
			}
		}
		latitude = DataUtil.toDouble(eventData.get("纬度"), 0);
		longitude = DataUtil.toDouble(eventData.get("经度"), 0);
		// Type 1 mode only looks up and shows the name of the event's current typeId.
		loadColumnList(1);
	}

	private void setupPhotoGrid() {
		photoGrid.setVisibility(View.VISIBLE);
		photoAdapter = new ImageGridAdapter(this, photoItems);
		photoAdapter.setShowAdd(true);
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The last cell is the add cell. With the empty map counted, fewer than 10 entries
				// means fewer than 9 pictures; for example, 8 pictures plus the cell give a size
				// of 9, and the picker opens.
				if (position == parent.getCount() - 1) {
					if (photoItems.size() < 10) {
						showPickDialog();
					} else {
						UserApp.showMessage("最多只能选择9张图");
					}
				} else {
					AlertDialog dialog = UserApp.createAlertBuilder(SqModifyEventActivity.this).setTitle("删除").setMessage("确定要删除这张照片？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i("picItems.get(position)",photoItems.get(position).toString());
							// A customField key marks a picture added on this screen and not yet
							// uploaded, so dropping it from newPhotoItems is enough. A stored
							// attachment is instead recorded in deletedItems for the server.
							if (photoItems.get(position).containsKey("customField")){
								newPhotoItems.remove(photoItems.get(position));
							}
							else {
								deletedItems.add(photoItems.get(position));
							}
							photoItems.remove(position);
							photoAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton("取消", null).create();
					UserApp.showDialog(dialog);
				}
			}
		});
	}

	private void showPickDialog() {
		// Option 0 takes a photo under request code 10002; option 1 opens the media list for
		// images under request code 10003.
		UserApp.createAlertBuilder(SqModifyEventActivity.this).setTitle("请选择").setItems(new String[] { "拍照", "本地图片" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0) {
					takePhoto();
				} else if (whichButton == 1) {
					startActivityForResult(new Intent(SqModifyEventActivity.this, SelectMediaActivity.class).putExtra("intent_media_type", 1),
							10003);
				}
			}
		}).show();
	}

	/**
	 * 拍照.
	 */
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraFile = createCameraFilePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFile)));
		startActivityForResult(intent, 10002);
	}

	/**
	 * Names the file IMG_ plus the current time to the second, in the form
	 * IMG_yyyyMMdd_HHmmss.jpg, inside the app cache directory.
	 */
	private String createCameraFilePath() {
		Date dt = new Date(System.currentTimeMillis());
		SimpleDateFormat fmt = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return UserApp.getCacheDirPath() + "/" + fmt.format(dt) + ".jpg";
	}

	/**
	 * Uses the bitmap returned in the "data" extra, or else decodes the crop output at coverPath.
	 * It then saves the bitmap through the picker as COVER.jpg and keeps the saved path in
	 * coverFile for upload. A null intent changes nothing.
	 */
	private void handleCropResult(Intent data) {
		Bitmap photo = null;
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				photo = extras.getParcelable("data");
			}
			if (photo == null) {
				photo = BitmapFactory.decodeFile(coverPath);
			}
			try {
				coverFile = uploadHelper.saveBitmap(photo, "COVER" + ".jpg");
			} catch (Exception e) {
				e.printStackTrace();
				UserApp.getInstance().reportError(e);
				UserApp.showMessage("获取图片出错：" + e.getMessage());
			}
			coverView.setImageDrawable(new BitmapDrawable(photo));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1000 and 1001 take a gallery pick or a camera shot for the cover and pass it to
		// the picker's crop step, whose output path is kept in coverPath. Code 1006 then handles
		// the cropped result.
		switch (requestCode) {
			case 1000:
				if (data != null) {
					hasCover = true;
					Uri uri = data.getData();
					coverPath = uploadHelper.getTempCropPath();
					uploadHelper.cropImage(uri, coverPath);
				}
				break;
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					hasCover = true;
					Uri uri = Uri.fromFile(new File(cameraFile));
					coverPath = uploadHelper.getTempCropPath();
					uploadHelper.cropImage(uri, coverPath);
				}
				break;
			case 1006:
				handleCropResult(data);
				break;
			case 101:
				if (data != null) {
					//获取选择的位置
					addressView.setText(data.getStringExtra("address"));
					longitude = DataUtil.toDouble(data.getStringExtra("longitude"), 0);
					latitude = DataUtil.toDouble(data.getStringExtra("latitude"), 0);
				}
				break;
			// A camera file of non-zero length means a picture was taken. The add cell is removed,
			// and the new map is appended to both lists with orderno one past the current count.
			// The add cell is then put back last.
			case 10002:
				File cmeraFile = new File(cameraFile);
				if (cmeraFile.length() != 0) {
					if (photoItems.size() >= 1) {
						photoItems.remove(photoItems.size() - 1);
					}
					String fileName = cmeraFile.getName();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", "1");
					map.put("path", cmeraFile.getAbsolutePath());
					map.put("describe", "");
					map.put("orderno", photoItems.size() + 1);
					map.put("filename", fileName);
					map.put("customField", "拍照");
					photoItems.add(map);
					newPhotoItems.add(map);
					photoItems.add(new HashMap<String, Object>());
					photoAdapter.notifyDataSetChanged();
				}
				break;
			// The add cell is removed first so that the cap counts only pictures, and unreadable
			// paths are skipped with a toast. Once 9 pictures are in the grid the rest are
			// dropped; for example, with 7 pictures and 4 selected, only the first 2 readable ones
			// are kept. The add cell is then re-added.
			case 10003:
				if (resultCode == Activity.RESULT_OK && data != null) {
					ArrayList<String> sourcePaths = ArrayList.class.cast(data.getExtras().getSerializable("intent_selected_picture"));
					if (sourcePaths != null) {
						if (photoItems.size() >= 1) {
							photoItems.remove(photoItems.size() - 1);
						}
						for (String path : sourcePaths) {
							File file = new File(path);
							if (!file.exists() || file.isDirectory() || !file.canRead()) {
								UserApp.showShortToast(this, "获取文件失败：" + file.getName());
								continue;
							}
							if (photoItems.size() == 9)
								break;
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("path", file.getAbsolutePath());
							map.put("describe", "");
							map.put("orderno", photoItems.size() + 1);
							map.put("filename", file.getName());
							map.put("customField", "相册");
							newPhotoItems.add(map);
							photoItems.add(map);
						}
						photoItems.add(new HashMap<String, Object>());
						photoAdapter.notifyDataSetChanged();
					}
				}
				break;
		}
	}

	/**
	 * Starts one upload to the attachment endpoint under the shared sessionId. A String is sent as
	 * a file path and a Uri goes through initUri; any other type starts nothing. fileName reaches
	 * submitEvent only from the upload whose success completes the count.
	 */
	protected void uploadFile(Object cvFile, final String fileName) {
		CtWebUploader mUploader = new CtWebUploader();
		CtDataLoader.OnCtDataEvent ctDataEvent = new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (dataListener != null) {
					dataListener.onDataLoaded(loader);
					return;
				}
				uploadedCount++;
				// Finishes only when every success so far equals new photos plus the new cover, if
				// any; e.g. 1 cover and 3 photos fire submitEvent on the 4th success, in any order.
				if (uploadedCount == newPhotoItems.size() + (coverFile != null ? 1 : 0)) {
					UserApp.showMessage("上传图片成功");
					submitEvent(fileName);
				}
			}

			@Override
			public void onDataError(String errMsg) {
				if (dataListener != null) {
					dataListener.onDataError(errMsg);
					return;
				}
				// A failed upload leaves the count short, so this batch does not post the edit.
				UserApp.showMessage("上传图片出错：" + errMsg);
			}

			@Override
			public void onDataCanceled() {
				if (dataListener != null) {
					dataListener.onDataCanceled();
					return;
				}
				UserApp.showMessage("上传图片操作中止");
			}

			@Override
			public void afterFetchData() {
				if (dataListener != null) {
					dataListener.afterFetchData();
					return;
				}
			}
		};
		String uploadURL = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
		if (cvFile instanceof String) {
			mUploader.init(this, ctDataEvent, uploadURL, null, (String) cvFile);
		} else if (cvFile instanceof Uri) {
			mUploader.initUri(this, ctDataEvent, uploadURL, null, (Uri) cvFile);
		}

	}

	/**
	 * Collects the form into post parameters and posts the edit, then sets canExit to false so the
	 * user cannot leave mid-post. Whenever the server answers, whatever its resultCode, the crop
	 * temp file is deleted, RESULT_OK is set and the screen closes. On an error or cancel the
	 * screen stays open, and exit is allowed again.
	 */
	protected void submitEvent(String fileName) {
		fareText = fareEdit.getText().toString();
		if ("".equals(fareText) || fareText.equals("0")){
			fareText="免费";
		}
		CtUrlDataLoader mLoader = new CtUrlDataLoader();
		mLoader.theCtx = this;
		mLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12961&itemId=1";
		Map<String, Object> postParams = new HashMap<String, Object>();
		postParams.put("addparam_HDID", eventData.get("ID"));
		postParams.put("addparam_USERID", UserApp.getInstance().getUserId());
		postParams.put("addparam_HDTITLE", titleEdit.getText().toString());
		postParams.put("addparam_HDCONTENT", contentEdit.getText().toString());
		// HDSJ joins the start and end times as start~end; with no end time it is the start time
		// followed by a bare ~.
		postParams.put("addparam_HDSJ", new StringBuffer(startTimeView.getText().toString()).append("~").append(endTimeView.getText().toString()));
		postParams.put("addparam_HDSTATETIME", startTimeView.getText().toString());
		if ("".equals(endTimeView.getText().toString())) {
			postParams.put("addparam_HDSTOPTIME", "");
		} else
			postParams.put("addparam_HDSTOPTIME", endTimeView.getText().toString());
		postParams.put("addparam_HDDZ", addressView.getText().toString());// 活动地址
		postParams.put("addparam_lng", longitude);
		postParams.put("addparam_lat", latitude);
		postParams.put("addparam_HDJE", fareText);
		postParams.put("addparam_HDBZ", remarksEdit.getText().toString());
		postParams.put("addparam_HDLB", typeId);
		// The session id is sent only when something new was uploaded under it.
		if ((coverFile != null && hasCover) || (newPhotoItems.size() > 0)) {
			postParams.put("addparam_ATTSESSIONID", sessionId);
		}
		if (deletedItems.size() > 0) {
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("deletejson", deletedItems);
			postParams.put("addparam_JSONDELETESTR", DataUtil.toJson(map));
		}
		postParams.put("main.消息类别", "11");
		// 如果是社区管理人员或角色类型150则调用全区全市全省发布接口。否则调用本社区发布接口
		if (OrgRoleManager.getInstance().isAnyAdmin() || "150".equals(DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			// Levels 0 to 2 publish to a region with community id 0. Level 0 sends the second
			// entry of OrgPrefs.getPIds, level 1 sends the third, and level 2 sends the current
			// community's parent id. Level 3, an unset level, or any non-admin publishes to the
			// current community with region id 0.
			if (rangeLevel != -1 && rangeLevel != 3) {
				if (rangeLevel == 0) {
					postParams.put("addparam_QID", OrgPrefs.getPIds(this).get(1));
					postParams.put("addparam_SQID", "0");
				} else if (rangeLevel == 1) {
					postParams.put("addparam_QID", OrgPrefs.getPIds(this).get(2));
					postParams.put("addparam_SQID", "0");
				} else if (rangeLevel == 2) {
					postParams.put("addparam_QID", OrgPrefs.getCurSqPId());
					postParams.put("addparam_SQID", "0");
				}
			} else {
				postParams.put("addparam_QID", "0");
				postParams.put("addparam_SQID", OrgPrefs.getCurOrgId());
			}
		} else {
			postParams.put("addparam_QID", "0");
			postParams.put("addparam_SQID", OrgPrefs.getCurOrgId());
		}
		mLoader.postParams = postParams;
		mLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (loader.resultCode.equals("0")) {
					UserApp.showShortToast(SqModifyEventActivity.this, "修改成功!");
					// Bumps the update counter under a key built from the current user id.
					UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
				} else {
					UserApp.showShortToast(SqModifyEventActivity.this, "修改失败!");
				}
				File file;
				if (coverPath != null) {
					file = new File(coverPath);
					if (file.exists()) {
						file.delete();
					}
				}
				setResult(RESULT_OK);
				finish();

			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showLongToast(SqModifyEventActivity.this, errMsg);
				canExit = true;
			}

			@Override
			public void onDataCanceled() {
				canExit = true;
			}

			@Override
			public void afterFetchData() {
			}
		});
		mLoader.cacheExpireTm = 0;// 不启用缓存
		mLoader.showProgress = true;
		mLoader.loadData();
		canExit = false;
	}

	/**
	 * Checks the fields in form order and stops at the first failure with a toast. The end time is
	 * optional, but when given it may not be earlier than the start; an equal time passes.
	 */
	protected boolean validateInput() {
		if (TextUtils.isEmpty(sortView.getText().toString())) {
			UserApp.showShortToast(this, "活动分类不可以为空");
			return false;
		}
		if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			UserApp.showShortToast(this, "活动名称不可以为空");
			return false;
		}
		if (TextUtils.isEmpty(contentEdit.getText().toString())) {
			UserApp.showShortToast(this, "活动内容不可以为空");
			return false;
		}
		if (TextUtils.isEmpty(startTimeView.getText().toString())) {
			UserApp.showShortToast(this, "活动开始时间不可以为空");
			return false;
		}
		if (!TextUtils.isEmpty(endTimeView.getText().toString())) {
			if((Long.valueOf(DateFormatUtils.parseDateToMillis(endTimeView.getText().toString())) - Long.valueOf(DateFormatUtils.parseDateToMillis(startTimeView.getText().toString()))<0)){
				UserApp.showShortToast(this, "活动结束时间必须大于活动开始时间");
				return false;
			}
		}
		if (TextUtils.isEmpty(this.addressView.getText().toString())) {
			UserApp.showShortToast(this, "活动地点不可以为空");
			return false;
		}
		if (!hasCover) {
			UserApp.showShortToast(this,  "请设置活动封面");
			return false;
		}
		return true;

	}

	/**
	 * The back key always goes through confirmExit instead of closing the screen directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When leaving is allowed, asks before discarding the edits and deletes the saved cover file
	 * on exit.
	 */
	protected void confirmExit() {
		if (canExit) {
			UserApp.createAlertBuilder(this).setTitle("注意").setMessage("未保存的内容将丢失，是否确定要退出？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (coverFile != null) {
						File file = new File(coverFile);
						if (file.exists())
							file.delete();
					}
					finish();

				}
			}).setNegativeButton("取消", null).show();
		} else
			UserApp.showMessage("正在上传，请不要退出");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the saved cover file only when the screen is closing for good, not when it is
		// being recreated.
		if (isFinishing()) {
			// clean up
			if (coverFile != null) {
				File file = new File(coverFile);
				if (file.exists())
					file.delete();
			}

		}
	}

	private ImagePicker uploadHelper;

	/**
	 * Callback of the category menu. The chosen ID becomes typeId, which submitEvent sends as the
	 * event category.
	 */
	@Override
	public void onItemSelected(int position) {
		sortView.setText(colNames.get(position).get("NAME") + "");
		typeId = DataUtil.toStr(colNames.get(position).get("ID"));
	}
}
