/*
 * Lets the user attach one video, enter a title and a brief, and publish them as a course. publish
 * checks for a video and a non-empty title. checkContentThenPublish sends the text to a server
 * check, publishCourse uploads mediaInfo, and the onUploadDone override submits the course record
 * with sessionId. mediaInfo is the shared state: the picker, the recorder, draft loading, draft
 * saving and the uploader all read or replace it. canLeave is false during the upload, and goBack
 * refuses to leave while it is false. Drafts live in the sq_course table under draftKey and are
 * saved in onDestroy unless saveDraftOnExit was cleared.
 */
package com.lorrazo.sq_find.multi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.selectlist.VideoThumbnailLoader;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.publish.VideoRecoderActivity;
import com.lorrazo.sq_find.culture.publish.VideoUploader;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SqPublishSafetyCourseActivity extends BPublishActivity {

	private EditText titleEdit;
	private EditText briefEdit;
	private ImageView coverImage;
	private LinearLayout publishLayout;
	/**
	 * Comes from the intent extra, but a loaded draft overwrites it with the draft's own value.
	 */
	private String typeId;
	/**
	 * Stays null unless the intent carries a draftKey extra; a null or empty key skips draft
	 * loading.
	 */
	private String draftKey = null;
	/**
	 * Cleared once the user has chosen save or delete, or after a successful submit, so that
	 * onDestroy does not write the draft again.
	 */
	private boolean saveDraftOnExit = true;
	/**
	 * Holds a single video as type, path, describe, orderno and filename; an empty map means no
	 * video is chosen and publish refuses.
	 */
	private Map<String,Object> mediaInfo = new HashMap<String,Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_safetycourse_publish);

		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent); 
		// A new session id for each screen instance; submitCourse later sends it as
		// addparam_ATTSESSIONID.
		sessionId = DataUtil.newSessionId();
		// readIntentExtras must run before loadDraft, which needs draftKey, and bindViews must
		// also come first, because the draft is written into the edit fields and the cover image.
		readIntentExtras();
		bindViews();

		loadDraft();
	}

	private void loadDraft() {
		if (!TextUtils.isEmpty(draftKey)) {
			Map<String, Object> data = DraftWriter.loadRecord(this,
					"sq_course", draftKey);
			if (data != null) {
				titleEdit.setText(DataUtil.asStr(data.get("title")));
				briefEdit.setText(DataUtil.asStr(data.get("content")));
				
				// The draft's data field holds the video map as a string, which is parsed back
				// here.
				Map<String, Object> media = DataUtil
						.parseMap(DataUtil
								.asStr(data.get("data")));

				// Only a non-empty map replaces mediaInfo, so a draft saved without a video leaves
				// it empty and publish keeps asking for one.
				if (media!=null && !media.isEmpty()){
					String filePath = DataUtil.asString(media.get("path")); 
					
					VideoThumbnailLoader
					.getInstance(3, VideoThumbnailLoader.Type.LIFO)
					.loadThumbnail(filePath, coverImage);
					mediaInfo = media;
					
				}
				
				typeId = DataUtil.asStr(data.get("addparam_typeId"));
			}
		}
	}

	private void bindViews() {

		publishLayout = (LinearLayout) findViewById(R.id.pubz);

		titleEdit = (EditText) findViewById(R.id.et_name);
		briefEdit = (EditText) findViewById(R.id.et_brief);
		coverImage = (ImageView) findViewById(R.id.mainview);

		coverImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMediaSourceDialog();
			}
		});

	}

	private void readIntentExtras() {
		if (getIntent().hasExtra("addparam_typeId")) {
			typeId = getIntent().getStringExtra("addparam_typeId");
		}
		if (getIntent().hasExtra("draftKey")) {
			draftKey = getIntent().getStringExtra("draftKey");
		}
	}

	private void showMediaSourceDialog() {
		AlertDialog.Builder d = UserApp.createDialogBuilder(this);
		d.setTitle("请选择来源");

		// Index 0 picks a local video and index 1 records one; the click handler branches on this
		// order.
		String[] str = new String[] { "本地视频", "录制视频" };

		d.setItems(str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// 本地视频
					Intent scanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.parse("file://"
									+ Environment.getExternalStorageDirectory()));
					// A media scan of external storage is requested before the picker opens; the
					// picker is asked for media type 2 and answers through request code 10008.
					sendBroadcast(scanIntent);
					startActivityForResult(new Intent(
							SqPublishSafetyCourseActivity.this,
							SelectMediaActivity.class).putExtra(
							"intent_media_type", 2),
							10008);
				} else if (which == 1) {
					// 录制视频
					Intent intent = new Intent(
							SqPublishSafetyCourseActivity.this,
							VideoRecoderActivity.class);
					// A recorded video comes back through request code 10006 in onActivityResult.
					startActivityForResult(intent,
							10006);
				}
			}
		}).show();
	}

	// 发布
	@Override
	public void publish() {
		if (mediaInfo.isEmpty()) {
			UserApp.showTip("请选择上传视频");
			return;
		}
		
		// Only an exactly empty title is refused; a title of spaces passes, and the brief may be
		// empty.
		if (!("".equals(titleEdit.getText().toString()))){
			checkContentThenPublish();
		}else{
			UserApp.showTip("标题不可以为空");
		}
		
	}


	private void publishCourse() {
		// goBack refuses to leave from here on; only the error and cancel handlers in submitCourse
		// set canLeave back to true.
		canLeave = false;
		publishLayout.setVisibility(View.VISIBLE);
		
		// Uploads the single mediaInfo entry; completion arrives through the onUploadDone
		// override.
		VideoUploader vu = new VideoUploader(this);
		vu.uploadOne(mediaInfo);
	}

	private void checkContentThenPublish() {

		// Title and brief are joined with no separator, e.g. "Fire" and "drill" become
		// "Firedrill", and the result is URL-encoded into the str query.
		StringBuffer sb = new StringBuffer(titleEdit.getText().toString()).append(briefEdit.getText().toString());
		
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// The check's reply is only logged; any successful load moves on to the upload,
				// while onDataError shows an alert and does not upload.
				Log.i("checkIllegalVocabulary:",loader.dataMap.toString());  
				publishCourse();
			}

			@Override
			public void onDataError(String error) {
				UserApp.showAlert(
						SqPublishSafetyCourseActivity.this,
						"错误", error);
			}

			@Override
			public void onDataCanceled() {
			}
		});

		dl.showProgress = false;
		dl.custDataUrl = UserApp.getServerUrl()
				+ "inspectIllegalThesauruse.nx?str=" + NetUtil.urlEncode(sb.toString());

		dl.cacheExpireTm = 0;
		dl.init(this, 1);
		dl.loadData();
	}
	
 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers exits that bypass goBack's dialog; content is saved as a draft only if no earlier
		// choice cleared the flag.
		if (saveDraftOnExit && hasUnsavedContent()) {
			saveDraft();
		}
	}

	/**
	 * True when a video, a title or a brief is present; onDestroy and goBack use it to decide
	 * whether there is anything to keep.
	 */
	public boolean hasUnsavedContent() {
		return !mediaInfo.isEmpty()
				|| !titleEdit.getText().toString().equals("")
				|| !briefEdit.getText().toString().equals("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10006: 
			if (resultCode == RESULT_OK && data!=null) {
				String filePath = com.lorrazo.sq_find.culture.CulturalContentAdapter.getFilePathFromUri(this,
						data.getData());

				// Recording and picking fill the same five keys, so a new video replaces the
				// previous one instead of adding a second.
				mediaInfo.put("type", "2");
				mediaInfo.put("path", filePath);
				mediaInfo.put("describe", "");
				mediaInfo.put("orderno", 1);
				mediaInfo.put("filename", new File(filePath).getName());
				VideoThumbnailLoader
				.getInstance(3, VideoThumbnailLoader.Type.LIFO)
				.loadThumbnail(filePath, coverImage);
				
			} else {
				UserApp.showTip("视频获取失败");
			}

			break;
		case 10008:  
			handleSelectedPictures(resultCode, data);
			break;

		default:
			// Any other request code goes to the base activity.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}// end of switch

	}

	private void handleSelectedPictures(int resultCode, Intent data) {
		// Each readable file in the list rewrites the same keys, so with several selections the
		// last readable one wins, e.g. [a.mp4, b.mp4] leaves b.mp4; each unreadable one only shows
		// a toast.
		if (resultCode == RESULT_OK && null != data) {

			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) data.getExtras()
					.getSerializable("intent_selected_picture");
			if (list != null) {
				for (String s : list) {
					File file = new File(s);
					if (file.exists() && !file.isDirectory() && file.canRead()) {
						
						mediaInfo.put("type", "2");
						mediaInfo.put("path", file.getAbsolutePath());
						mediaInfo.put("describe", "");
						mediaInfo.put("orderno", 1);
						mediaInfo.put("filename", file.getName());
						VideoThumbnailLoader
						.getInstance(3, VideoThumbnailLoader.Type.LIFO)
						.loadThumbnail(file.getAbsolutePath(), coverImage);
						
					} else {
						UserApp.showToast(this,
								"获取文件失败：" + file.getName());
					}
				}
			}

		}
	}

	@Override
	public void onUploadDone() {
		// Submits with the edits' current text and the sessionId created in onCreate.
		submitCourse(titleEdit.getText().toString(),briefEdit.getText().toString(), sessionId); 
	}

	private void submitCourse(String name,String brief,String attId) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				
				UserApp.getInstance().putCityObject("ADDLESSON","1");
				//取消发布中界面
				publishLayout.setVisibility(View.GONE);
				// 发布到服务器成功
				saveDraftOnExit = false;
				// saveDraftOnExit is cleared just before this, so the onDestroy that follows
				// finish does not save the draft again.
				deleteDraft();
				UserApp.showToast(SqPublishSafetyCourseActivity.this,
						"创建成功!");
				// Bumping this counter changes the query key that
				// SqSafetyCourseActivity.refreshList compares, so that list reloads when it
				// resumes.
				UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
				ParamUtils.clearUserFields("REFRESH_MYLESSON");
				finish();
			}

			@Override
			public void onDataError(String error) {
				// A server error naming the unique index on lesson names is shown as a
				// course-name-exists alert; any other message is shown as received.
				if("违反唯一约束条件 (ZHIXT.IDXU_LR_LESSON_NAME)".equals(error)){
					UserApp.showAlert(
							SqPublishSafetyCourseActivity.this,
							"发布出错", "课程名已存在"); 
				}else{
					UserApp.showAlert(
							SqPublishSafetyCourseActivity.this,
							"发布出错", error);
				}
				// Error and cancel both hide the progress layout and set canLeave back to true, so
				// the user can retry or leave.
				publishLayout.setVisibility(View.GONE);
				canLeave = true;
			}

			@Override
			public void onDataCanceled() {
				UserApp.showTip("发布中止");
				publishLayout.setVisibility(View.GONE);
				canLeave = true;
			}
		});

		// Posts a NewAndSave action for cvId 12093 with the course fields under main.*; typeId is
		// the intent's value or the draft's value.
		dl.custDataUrl = UserApp.getServerUrl()
				+ "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("addparam_userId", UserApp.getInstance().getUserId());
		params.put("isWM", "1");
		params.put("cvId", "12093");
		params.put("main.NAME", name);
		params.put("main.AUTHOR", UserApp.getInstance().getRealName());
		params.put("main.BRIEF", brief);
		params.put("main.DATALEVEL", "0");
		params.put("addparam_ATTSESSIONID", attId);
		params.put("addparam_typeId", typeId);

		dl.postParams = params;
		dl.cacheExpireTm = 0;
		dl.init(this, 1);
		dl.loadData();
	}

	@Override
	public void goBack() {
		// canLeave is false from publishCourse until a submit error or cancel, and only the tip is
		// shown then.
		if (canLeave) {
			if (hasUnsavedContent()) {
				AlertDialog.Builder d = UserApp.createDialogBuilder(this);
				d.setTitle("提示")
						.setMessage("您即将退出发布界面，请问是否保存草稿？")
						.setPositiveButton("保存", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The save and delete choices both clear saveDraftOnExit before
								// finish, so onDestroy does not save a second time; cancel only
								// closes the dialog.
								saveDraftOnExit = false;
								saveDraft();
								finish();
							}
						})  
						.setNeutralButton("删除", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								saveDraftOnExit = false;
								deleteDraft();
								finish();
							}
						}) 
						.setNegativeButton("取消", null).show();
			} else {
				// With nothing entered, the screen closes without a draft.
				saveDraftOnExit = false;
				finish();
			}
		} else {
			UserApp.showTip("正在上传教程，请不要退出");
		}

	}

	private void deleteDraft() {
		DraftWriter.saveField(this, "sq_course",
				"keyId", draftKey);
	}

	/**
	 * Writes mediaInfo, both texts and typeId for draftKey; loadDraft is the reader of these
	 * sq_course records.
	 */
	private void saveDraft() {

		DraftWriter.saveCourse(this, draftKey, mediaInfo,
				titleEdit.getText().toString(), briefEdit.getText().toString(),
				typeId);
	}

}
