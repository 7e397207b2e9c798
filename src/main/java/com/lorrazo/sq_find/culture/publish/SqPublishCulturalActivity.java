/*
 * Runs a publish screen that collects a title, a brief, a cover image and an ordered list of image
 * and video rows, then posts them as a lesson. Setup reads the draft extras, builds the header
 * views, wires the click handlers and then restores or starts a draft. Publishing is a chain of
 * callbacks: publish validates, checkIllegalWordsAndSubmit posts the text, uploadMediaAndPublish
 * starts the uploads, and onUploadDone calls createLesson. createLesson's returned ID then drives
 * saveLessonBody. mediaItems and videoItems are shared by the list adapter, the upload code and
 * the draft writer. draftTable switches between the cultural and instruction variants, and
 * canLeave blocks exit while a publish is in flight.
 */
package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;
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
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqPublishCulturalActivity extends BPublishActivity {
	// 文化建设
	private static int uploadSeq = 0;
	private ListView contentList;
	private View listHeaderView;
	private EditText titleInput;
	private EditText briefInput;
	private ImageView coverView;
	private TextView rangeView;
	private TextView sortView;
	private LinearLayout publishProgressLayout;
	private PolyvUDBService uploadService;

	/**
	 * Null for a fresh publish; set from the launching Intent when an existing draft is reopened.
	 */
	private String draftKey = null;
	/**
	 * Cleared on every path that has already saved, deleted or published, so onDestroy does not
	 * write the draft a second time.
	 */
	private boolean saveDraftOnExit = true;
	private String draftTable = "sq_cultural";
	/**
	 * Rows carry type, path, describe, orderno and filename keys; the same list object is handed
	 * to the adapter, so replacing it needs a new adapter.
	 */
	private List<Map<String, Object>> mediaItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> videoItems = new ArrayList<Map<String, Object>>();
	private CulturalPublishSimpleAdapter mediaAdapter;
	private String currentUploadPath;
	/**
	 * Holds the category options for the sort dialog, despite its name; rebuilt on every
	 * successful category load.
	 */
	public List<Map<String, Object>> rangeOptions = new ArrayList<Map<String, Object>>();
	private String typeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_sq_cultural_publish);

		sessionId = DataUtil.newSessionId();
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		// Must run before initViews, which reads draftTable to decide whether the sort selector is
		// shown.
		readDraftIntent();
		initViews();
		bindClickListeners();
		// Runs last because it fills the header views created in initViews and may open the
		// gallery straight away.
		loadDraft();
	}

	/** 从Intent中取出草稿相关参数 */
	private void readDraftIntent() {
		if (getIntent().hasExtra("draftTable"))
			draftTable = getIntent().getStringExtra("draftTable");
		if (getIntent().hasExtra("draftKey"))
			draftKey = getIntent().getStringExtra("draftKey");
	}

	/** 初始化界面控件 */
	private void initViews() {
		publishProgressLayout = (LinearLayout) findViewById(R.id.pubz);

		listHeaderView = LayoutInflater.from(this).inflate(
				R.layout.act_sq_cultural_public_listviewhead, null);
		titleInput = (EditText) listHeaderView.findViewById(R.id.et_name);
		briefInput = (EditText) listHeaderView.findViewById(R.id.et_brief);
		coverView = (ImageView) listHeaderView.findViewById(R.id.mainview);
		rangeView = (TextView) listHeaderView.findViewById(R.id.select_range);

		// The range selector is shown only to users for whom isAnyAdmin is true or whose ROLETYPE
		// is "150"; createLesson tests the same condition to decide whether selectedScope is used
		// at all.
		if (!OrgRoleManager.getInstance().isAnyAdmin()
				&& !"150".equals(DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			rangeView.setVisibility(View.GONE);
		} else {
			rangeView.setVisibility(View.VISIBLE);
		}
		sortView = (TextView) listHeaderView.findViewById(R.id.select_sort);
		// Only "sq_instruction" uses a category (typeId), and only it shows the sort selector.
		if (draftTable.equals("sq_instruction")) {
			sortView.setVisibility(View.VISIBLE);
		}else{
			sortView.setVisibility(View.GONE);
		}
		
	}

	/** 绑定各控件的点击事件 */
	private void bindClickListeners() {
		
		sortView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadSortOptions();
			}
		});

		coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					pickFromGallery();
			}
		});

		rangeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The LEVEL of the chosen option becomes selectedScope and indexes scopeNames; a
				// negative level clears the label instead of indexing.
				final List<Map<String, Object>> options = buildScopeList();
				BottomMenuDialog dlg = new BottomMenuDialog(
						SqPublishCulturalActivity.this, options,
						"NAME");
				dlg.setListener(new BottomMenuDialog.OnItemSelectListener() {
					@Override
					public void onItemSelected(int position) {
						selectedScope = DataUtil.toInt(options.get(position).get("LEVEL"));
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

	/**
	 * Without a draft key this is a fresh publish, so the list starts empty and the gallery opens
	 * at once. With a key the fields are restored from the stored record. If that record is
	 * missing, the list starts empty.
	 */
	private void loadDraft() {
		if (TextUtils.isEmpty(draftKey)) {
			contentList = (ListView) findViewById(R.id.contentlist);
			// The header is added before setAdapter, which older ListView versions require; the
			// same order is kept in every branch below.
			contentList.addHeaderView(listHeaderView);
			mediaItems.clear();
			mediaAdapter = new CulturalPublishSimpleAdapter(this, mediaItems);
			contentList.setAdapter(mediaAdapter);
			pickFromGallery();
		} else {
			Map<String, Object> draftData = DraftWriter.loadRecord(this,
					draftTable, draftKey);
			if (draftData != null) {
				// The cover path is read into captureImagePath and is copied to coverImagePath
				// only when it is non-empty.
				captureImagePath = DataUtil.toText(draftData.get("cover"));
				titleInput.setText(DataUtil.toText(draftData.get("title")));
				briefInput.setText(DataUtil.toText(draftData.get("content")));
				// A missing rangeLevel falls back to -1, which leaves the range label blank and
				// counts as no scope in hasUnsavedContent.
				selectedScope = DataUtil.toIntOr(draftData.get("rangeLevel"), -1);
				if (draftTable.equals("sq_instruction")) {
					sortView.setText(DataUtil.toText(draftData.get("typeName")));
					typeId = DataUtil.toText(draftData.get("typeId"));
				}
				if (selectedScope >= 0) {
					rangeView.setText(scopeNames[selectedScope]);
				} else {
					rangeView.setText("");
				}

				// The draft keeps both lists as one JSON text under "data"; the parsed lists
				// replace the fields before the adapter is built, so the adapter shows the
				// restored rows.
				Map<String, Object> draftLessonData = DataUtil
						.toMap(DataUtil.toText(draftData.get("data")));
				mediaItems = (List<Map<String, Object>>) draftLessonData
						.get("listdata");
				videoItems = (List<Map<String, Object>>) draftLessonData
						.get("videodata");

				contentList = (ListView) findViewById(R.id.contentlist);
				contentList.addHeaderView(listHeaderView);
				mediaAdapter = new CulturalPublishSimpleAdapter(this, mediaItems);
				contentList.setAdapter(mediaAdapter);

				if (!captureImagePath.equals("")) {
					Bitmap bitmap = BitmapUtils.decodeSampledFile(captureImagePath);
					coverView.setImageDrawable(new BitmapDrawable(bitmap));
					// Marking the image as picked lets publish pass its cover check without the
					// user choosing the cover again.
					hasPickedImage = true;
					coverImagePath = captureImagePath;
				}
			} else {
				contentList = (ListView) findViewById(R.id.contentlist);
				contentList.addHeaderView(listHeaderView);
				mediaAdapter = new CulturalPublishSimpleAdapter(this, mediaItems);
				contentList.setAdapter(mediaAdapter);
			}
		}
	}

	/* 加载数据 */
	private void loadSortOptions() {
		CtUrlDataLoader ldv = new CtUrlDataLoader();
		ldv.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@SuppressWarnings("unchecked")
			@Override
			public void onDataLoaded(CtDataLoader sender) {
				// The dialog opens only when the response has colNameList and a non-empty item
				// list; otherwise nothing is shown and typeId stays unchanged.
				if (sender.dataMap.containsKey("colNameList")) {
					List<Map<String, Object>> list = DataUtil.getList(
							sender.dataMap, null, "itemList", "colNameList");
					if (list != null && list.size() > 0) {
						rangeOptions.clear();
						// 添加全部
						Map<String, Object> all = new HashMap<String, Object>();
						all.put("NAME", "全部");
						all.put("ID", "81");
						rangeOptions.add(all);
						rangeOptions.addAll(list);
						final BottomMenuDialog dlg = new BottomMenuDialog(SqPublishCulturalActivity.this, rangeOptions, "NAME");
						dlg.setListener(new BottomMenuDialog.OnItemSelectListener() {
							@Override
							public void onItemSelected(int position) {
								sortView.setText("" + rangeOptions.get(position).get("NAME"));
								// The chosen ID becomes typeId, which publish requires and
								// createLesson sends for the instruction variant.
								typeId =  DataUtil.toStr(rangeOptions.get(position).get("ID"));				}
						});
						UserApp.showDialog(dlg);
				}
			}
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqPublishCulturalActivity.this, "错误", errorMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		ldv.showProgress = true;
		ldv.custDataUrl = UserApp
				.getServerBaseUrl()
				+ "/ct/cvt.nx?isWM=1&cvtId=11681&addparam_appType=${APPTYPE}";
		ldv.cacheExpireTm = 0;
		ldv.init(this, 1);
		ldv.loadData();
	}

	@Override
	public boolean handleUrl(View view, String url) {
		boolean ret = true;
		if (url.startsWith("cmd://photo/")) { // 选择图片
			pickFromMediaLibrary();
		} else if (url.startsWith("cmd://camera/")) {
				takePhoto();
		}  else if (url.startsWith("cmd://video/")) {
			showVideoSourceDialog();
		} else {
			ret = super.handleUrl(view, url);
		}
		return ret;
	}

	private void showVideoSourceDialog() {
		UserApp.createAlertBuilder((Context) this).setTitle("请选择来源")
				.setItems(new String[] { "本地视频", "录制视频" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 first asks the media scanner to scan external storage so a
						// recently recorded file can appear in the picker; both choices report
						// back through onActivityResult.
						if (which == 0) {
							// 刷新媒体库，可以选中刚录制的文件
							Intent it = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
											.parse("file://"
													+ Environment
															.getExternalStorageDirectory()));
							sendBroadcast(it);
							startActivityForResult(new Intent(
									SqPublishCulturalActivity.this, SelectMediaActivity.class)
									.putExtra("intent_media_type", 2),
									SELECT_VIDEO_LOCALLY);
						} else if (which == 1) {
							Intent it = new Intent(
									SqPublishCulturalActivity.this, VideoRecoderActivity.class);
							startActivityForResult(it,
									RECORD_VIDEO_LOCALLY);
						}
					}
				}).show();
	}

	@Override
	public void publish() {
		// Checks run in a fixed order: cover, then title, then category for the instruction
		// variant only; the first failure shows a message and stops. The title check is an exact
		// empty-string test, so a title of spaces passes.
		if (!hasPickedImage) {
			UserApp.showMessage("请设置封面");
			return;
		}
		if ("".equals(titleInput.getText().toString())) {
			UserApp.showMessage("标题不可以为空");
			return;
		} 
		
		if (draftTable.equals("sq_instruction")) {
			if (TextUtils.isEmpty(typeId)) {
				UserApp.showMessage("请选择分类");
				return;
			}
		}
		checkIllegalWordsAndSubmit();
	}

	@Override
	public void onUploadDone(){
		// uploadCount is kept by the base class; the lesson is created only when it equals the
		// media rows plus the cover. With 3 media rows the lesson is created when the count
		// reaches 4.
		if (uploadCount == mediaItems.size() + 1)// 封面也需要上传，所以+1
			createLesson(titleInput.getText().toString(),
					briefInput.getText().toString(), sessionId);
	}

	/**
	 * 真正执行发布的方法
	 */
	private void uploadMediaAndPublish() {
		// 执行发布前锁定不可退出，失败时恢复
		canLeave = false;
		// canLeave is set back to true only on the failure and cancel paths of createLesson and
		// saveLessonBody; a successful publish finishes the screen instead.
		publishProgressLayout.setVisibility(View.VISIBLE); // 显示发布提示
		int mediaFileCount = mediaItems.size();
		uploadFile(coverImagePath); // 上传封面
		// 上传文件
		if (videoItems.size() == 0) {
			for (int i = 0; i < mediaFileCount; i++) { // 上传媒体文件
				uploadVideoFiles(DataUtil.toStr(mediaItems.get(i).get("path")));
			}
		} else {
			new VideoUploader(this)
					.uploadAll(videoItems, mediaItems);

		}
	}

	/**
	 * 敏感词校验
	 */
	private void checkIllegalWordsAndSubmit() {
		// 检验禁用词
		StringBuffer buff = new StringBuffer();
		// Title, brief and every row's describe are joined with no separator; a row with no
		// describe appends the text "null" through StringBuffer.append(Object).
		buff.append(titleInput.getText().toString());
		buff.append(briefInput.getText().toString());
		for (int i = 0; i < mediaItems.size(); i++) {
			buff.append(mediaItems.get(i).get("describe"));
		}

		CtUrlDataLoader ldv = new CtUrlDataLoader();
		ldv.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader sender) {
				uploadMediaAndPublish();
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqPublishCulturalActivity.this, "错误", errorMsg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		ldv.showProgress = false;
		ldv.custDataUrl = UserApp.getServerBaseUrl()
				+ "inspectIllegalThesauruse.nx?str=" + NetUtil.urlEncode(buff.toString());
		ldv.cacheExpireTm = 0;
		ldv.init(this, 1);
		ldv.loadData();
	}

	private void refreshMediaList() {
		// The header takes list position 0, so the last of n rows sits at position n; with 2 rows
		// the list scrolls to position 2, the newest row.
		mediaAdapter.notifyDataSetChanged();
		contentList.setSelection(mediaItems.size());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves only when no exit path has cleared the flag and hasUnsavedContent finds something
		// to keep.
		if (saveDraftOnExit && hasUnsavedContent())
			saveDraft();
	}

	/** 判断当前是否有未保存内容 */
	public boolean hasUnsavedContent() {
		boolean res = false;
		// True unless cover, title, brief, both lists and scope are all empty or unset; for the
		// instruction variant a chosen category alone also counts.
		if (!(TextUtils.isEmpty(coverImagePath)
				&& titleInput.getText().toString().equals("")
				&& briefInput.getText().toString().equals("")
				&& mediaItems.size() == 0 
				&& videoItems.size() == 0 
				&& selectedScope == -1))
			res = true;
		if (draftTable.equals("sq_instruction") && !TextUtils.isEmpty(typeId)) {
			res = true;
		}
		return res;
	}

	/** 保存草稿 */
	private void saveDraft() {
		// A draftTable other than these two names writes nothing. Scope is stored as text, so -1
		// is saved as "-1".
		if (draftTable.equals("sq_cultural"))
			DraftWriter.saveCultural(this, draftKey, mediaItems, videoItems,
					coverImagePath, titleInput.getText().toString(), briefInput
							.getText().toString(), selectedScope + "");
		else if (draftTable.equals("sq_instruction")) {
			DraftWriter.saveInstruction(this, draftKey, mediaItems, videoItems,
					coverImagePath, titleInput.getText().toString(), briefInput
							.getText().toString(), selectedScope + "", typeId, sortView.getText().toString());
		}
	}

	/** 删除草稿 */
	private void deleteDraft() {
		// Used after a successful publish and by the exit dialog's delete choice; for a fresh
		// publish draftKey is null and is passed on as is.
		DraftWriter.saveField(this, draftTable, "keyId", draftKey);
	}

	/**
	 * Request codes that route results in onActivityResult; any other code goes to the base class.
	 */
	private static final int PUBLISH_IMAGE_TO = 10003; // 跳转选择本地图片
	private static final int PUBLISH_CAMERA_TO = 10002; // 拍照返回部分代码
	private static final int SELECT_VIDEO_LOCALLY = 10008;
	private static final int RECORD_VIDEO_LOCALLY = 10006;

	// 返回图片处理
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PUBLISH_CAMERA_TO: // 拍照返回
			// The result code is ignored and the file at captureImagePath decides instead:
			// File.length() is 0 for a missing or empty file, so a cancelled capture adds no row.
			File localFile1 = new File(captureImagePath);
			if (localFile1.length() != 0) {
				String fileName = localFile1.getName();
				Map<String, Object> newRow = new HashMap<String, Object>();
				newRow.put("type", "1");
				newRow.put("path", localFile1.getAbsolutePath());
				newRow.put("describe", "");
				// orderno is 1-based and follows insertion order. refreshMediaList runs after the
				// add, so the row just added shows up at once.
				newRow.put("orderno", mediaItems.size() + 1);
				newRow.put("filename", fileName);
				mediaItems.add(newRow);
				refreshMediaList();
			}
			break;
		case PUBLISH_IMAGE_TO: // 选择媒体返回
		case SELECT_VIDEO_LOCALLY: // 从本地选择返回
			// Images picked from the media library get type "1" and local videos get type "2";
			// both arrive as a serialized list of paths.
			String type = null;
			if (requestCode == SELECT_VIDEO_LOCALLY) {
				type = "2";
			} else if (requestCode == PUBLISH_IMAGE_TO) {
				type = "1";
			}
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle bundle = data.getExtras();
				ArrayList<String> selected = (ArrayList<String>) bundle
						.getSerializable("intent_selected_picture");
				if (selected != null) {
					for (String filename : selected) {
						File file = new File(filename);
						// Each path is checked on its own; an unreadable one shows a toast naming
						// the file, and the other selected files are still added.
						if (file.exists()
								&& !file.isDirectory() && file.canRead()) {
							Map<String, Object> newRow = new HashMap<String, Object>();
							newRow.put("type", type);
							newRow.put("path", file.getAbsolutePath());
							newRow.put("describe", "");
							newRow.put("orderno", mediaItems.size() + 1);
							newRow.put("filename", file.getName());
							mediaItems.add(newRow);
							refreshMediaList();
							// Only videos start uploading as soon as they are picked; images wait
							// for publish.
							if (requestCode == SELECT_VIDEO_LOCALLY) {
								uploadVideoFiles(file.getAbsolutePath());
							}
						} else {
							UserApp.showShortToast(
									SqPublishCulturalActivity.this,
									"获取文件失败：" + file.getName());
						}
					}
				}
			}
			break;
		case RECORD_VIDEO_LOCALLY:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri cameraFileUri = data.getData();
				// The recorder returns a content Uri, which is resolved to a file path before the
				// row is built and the upload starts.
				String cameraPath = com.lorrazo.sq_find.culture.CulturalContentAdapter.getFilePathFromUri(this, cameraFileUri);
				Map<String, Object> newRow = new HashMap<String, Object>();
				newRow.put("type", "2");
				newRow.put("path", cameraPath);
				newRow.put("describe", "");
				newRow.put("orderno", mediaItems.size() + 1);
				newRow.put("filename", new File(cameraPath).getName());
				mediaItems.add(newRow);
				refreshMediaList();
				uploadVideoFiles(cameraPath);
			} else {
				UserApp.showMessage("视频获取失败");
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * 创建课程
	 * 
	 * @param title
	 *            标题
	 * @param brief
	 *            简介
	 * @param attachSessionId
	 *            文件上传的sessionId
	 */
	private void createLesson(final String title, final String brief,
			final String attachSessionId) {
		CtUrlDataLoader ldv = new CtUrlDataLoader();
		ldv.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader sender) {
				Map<String, Object> postParams = new HashMap<String, Object>();
				// The second request carries the full media rows as JSON, keyed by the lesson ID
				// that this request returned.
				postParams.put("updatelessonatt", mediaItems); // 添加到参数
				String keyId = DataUtil.toStr(sender.dataMap.get("ID"));
				saveLessonBody(keyId, DataUtil.toJson(postParams));
			}

			@Override
			public void onDataError(String errorMsg) {
				// A unique-constraint failure on the lesson name is shown as a duplicate-name
				// message; any other error text is shown unchanged.
				if ("违反唯一约束条件 (ZHIXT.IDXU_LR_LESSON_NAME)"
						.equals(errorMsg)) {
					UserApp.showAlert(SqPublishCulturalActivity.this, "发布出错",
							"课程名已存在");
				} else {
					UserApp.showAlert(SqPublishCulturalActivity.this, "发布出错",
							errorMsg);
				}
				// Both failure paths hide the progress bar and unlock exit so the user can edit
				// and try again.
				publishProgressLayout.setVisibility(View.GONE);
				canLeave = true;
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("发布中止");
				publishProgressLayout.setVisibility(View.GONE);
				canLeave = true;
			}

			@Override
			public void afterFetchData() {
			}
		});
		ldv.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave";
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("addparam_userId", UserApp.getInstance().getUserId());
		p.put("isWM", "1");
		// The instruction variant uses a different cvId and also sends typeId.
		if (draftTable.equals("sq_instruction")) {
			p.put("cvId", "11881");
			p.put("addparam_typeId",typeId);
		}else{
			p.put("cvId", "11340");
		}
		p.put("main.NAME", title);
		p.put("main.AUTHOR", UserApp.getInstance().getRealName());
		p.put("main.BRIEF", brief);
		p.put("main.DATALEVEL", "0");
		// sessionId is created once in onCreate, so the lesson and the files uploaded from this
		// screen share the same session id.
		p.put("addparam_ATTSESSIONID", attachSessionId);

		// Scope maps to the QID/SQID pair. Levels -1 and 3 post to the current org. Levels 0 and 1
		// use entries 1 and 2 of the parent id list. Level 2 uses the current sq parent id.
		// Other users always post to the current org.
		if (OrgRoleManager.getInstance().isAnyAdmin()
				|| "150".equals(DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			if (selectedScope == -1 || selectedScope == 3) {
				p.put("addparam_QID", "0");
				p.put("addparam_SQID", OrgPrefs.getCurOrgId());
			} else if (selectedScope == 0) {
				p.put("addparam_QID", OrgPrefs.getPIds(this).get(1));
				p.put("addparam_SQID", "0");
			} else if (selectedScope == 1) {
				p.put("addparam_QID", OrgPrefs.getPIds(this).get(2));
				p.put("addparam_SQID", "0");
			} else if (selectedScope == 2) {
				p.put("addparam_QID", OrgPrefs.getCurSqPId());
				p.put("addparam_SQID", "0");
			}
		} else {
			p.put("addparam_QID", "0");
			p.put("addparam_SQID", OrgPrefs.getCurOrgId());
		}
		ldv.postParams = p;
		ldv.cacheExpireTm = 0;
		ldv.init(this, 1);
		ldv.loadData();
	}

	/**
	 * 保存文件
	 * 
	 * @param keyId
	 *            课程id
	 * @param jsonStr
	 *            json文件
	 */
	private void saveLessonBody(String keyId, String jsonStr) {
		CtUrlDataLoader ldv = new CtUrlDataLoader();
		ldv.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader sender) {
				// Order matters: the lists are cleared and the draft is removed before the flag is
				// dropped and the screen finishes, so onDestroy neither saves nor restores stale
				// content.
				UserApp.getInstance().putCityObject("ADDLESSON", "1");
				publishProgressLayout.setVisibility(View.GONE);
				mediaItems.clear();
				videoItems.clear();
				deleteDraft();
				saveDraftOnExit = false;
				UserApp.showShortToast(SqPublishCulturalActivity.this, "创建成功!");
				// 发布成功，我的bbs新增+1
				UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
				ParamUtils.clearUserFields("REFRESH_MYLESSON");
				finish();
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqPublishCulturalActivity.this, "发布出错", errorMsg);
				publishProgressLayout.setVisibility(View.GONE);
				canLeave = true;
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("发布中止");
				publishProgressLayout.setVisibility(View.GONE);
				canLeave = true;

			}

			@Override
			public void afterFetchData() {
			}
		});
		ldv.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json";
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("addparam_JSONSTR", jsonStr);
		// The lesson ID comes from the NewAndSave response in createLesson; this request attaches
		// the JSON body to it.
		p.put("addparam_LESSONID", keyId);
		p.put("itemId", "1");
		p.put("cvId", "11341");
		ldv.postParams = p;
		ldv.cacheExpireTm = 0;
		ldv.init(this, 1);
		ldv.loadData();
	}

	/**
	 * 上传文件
	 * 
	 * @param paths
	 *            文件路径
	 */
	private void uploadVideoFiles(String... paths) {
		// The service is created lazily on the first upload and reused for later calls.
		if (uploadService == null) {
			uploadService = new PolyvUDBService(this);
		}
		for (int i = 0; i < paths.length; i++) { // 上传媒体文件
			// The last path also stays in currentUploadPath after the loop. Every file name must
			// contain a dot, since substring(0, lastIndexOf(".")) throws when lastIndexOf returns
			// -1; for "clip.mp4" the title is "clip".
			currentUploadPath = paths[i];
			uploadSeq++;
			File curObject = new File(currentUploadPath);
			String fileName = curObject.getName();
			PolyvUploadInfo UploadInfo = new PolyvUploadInfo(
					currentUploadPath,
					fileName.substring(0, fileName.lastIndexOf(".")), "测试"
							+ uploadSeq);
			UploadInfo.setFilesize(curObject.length());
			UploadInfo.setFilepath(currentUploadPath);
			Map<String, Object> newRow = new HashMap<String, Object>();
			newRow.put("filename", fileName);
			newRow.put("path", currentUploadPath);
			newRow.put("title", fileName.substring(0, fileName.lastIndexOf(".")));
			newRow.put("vid", "");
			// The row is appended before the queue check, so a file that is already queued still
			// gains a second videoItems row.
			videoItems.add(newRow);

			// A file the service has not seen is registered and its uploader requested using the
			// path, the name without extension and the sequence title; a file already queued only
			// shows a message, posted to the UI thread.
			if (uploadService != null && !uploadService.isAdd(UploadInfo)) {
				uploadService.addDownloadFile(UploadInfo);
				PolyvMThreadUploadManager.getPolyvUploader(currentUploadPath,
						fileName.substring(0, fileName.lastIndexOf(".")), "测试"
								+ uploadSeq);
			} else {
				runOnUiThread(new Runnable() {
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
		// While canLeave is false the user can only read a warning; exit returns after the publish
		// fails or is cancelled.
		if (canLeave) {
			if (hasUnsavedContent()) {
				// Save writes the draft, delete removes it, and cancel keeps the screen open. Both
				// finishing choices clear saveDraftOnExit first so onDestroy does not save again.
				UserApp.createAlertBuilder((Context) this).setTitle("提示")
				.setMessage("您即将退出发布界面，请问是否保存草稿？")
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveDraft();
						saveDraftOnExit = false;
						finish();
					}
				}).setNeutralButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
}
