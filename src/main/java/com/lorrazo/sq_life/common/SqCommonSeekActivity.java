/*
 * Runs a form screen where the user enters text, contact and address fields, attaches photos and
 * at most one hold-to-record voice clip, and then posts everything to the server. onCreate binds
 * the views, creates a per-screen sessionId and starts a location lookup when the address row is
 * visible. Command URLs from the tagged UI go through viewUrlListener to handleCmdUrl, which
 * handles send, return, relocate, voice play and delete, and community choice. On send, each
 * attachment is uploaded under the sessionId and counted in uploadDoneCount; the last completion
 * calls submitForm, which posts buildPostParams and finishes on result code "0". photoItems always
 * ends with an add-button placeholder, and voiceInfo together with voiceFileName track the
 * recording; subclasses can override the layout, the URL, the params, the validation and the
 * success hooks.
 */
package com.lorrazo.sq_life.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.chatvoice.VoiceInfo;
import com.lorrazo.chatvoice.VoiceNoticeHelper;
import com.lorrazo.chatvoice.VoiceRecorder;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_common.selectlist.MediaPickerAdapter;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;
import com.lorrazo.sq_common.selectlist.sq.CommunityHelper;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.VoicePlayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SimpleDateFormat is built without a Locale in several places, and scheduleDismiss creates an
 * anonymous Handler, which is what these two suppressions cover.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class SqCommonSeekActivity extends Activity	{
	private TextView voiceTimeText;//录音时长显示
	// Non-null only after a recording of at least 2 seconds; while it is set the touch area
	// ignores touches, so a second clip cannot be recorded until this one is deleted.
	private VoiceInfo voiceInfo;
	private ImageView voiceIcon;
	private ProgressBar voiceProgress;
	private View voiceContentView ,voiceDeleteIcon;
	// Created once in onCreate and sent in every upload URL and as addparam_ATTSESSIONID, so the
	// server can tie the uploaded attachments to the submitted form.
	public String sessionId;
	// When set, upload callbacks are forwarded here instead of being counted, so submitForm is
	// then not triggered by uploadFile.
	public CtDataLoader.OnCtDataEvent dataEventListener;// 采用接口实现的设置监听器
	
	public EditText contentEdit;
	public EditText addressEdit;
	public EditText nameEdit;
	public EditText phoneEdit;
	protected TextView communityText;
  public LinearLayout addressLayout;
  
	// Longitude and latitude stay 0 until locate receives a fix with both values at least 1.0, and
	// they are posted as they stand.
	public double longitude;  //经度
	public double latitude;  //纬度
	// Starts as the current community id and is replaced by a choice in the choosexq dialog; it is
	// posted as addparam_SQID.
	protected String communityId;
	protected String communityDialogTitle;
	private GridView photoGrid;
	private MediaPickerAdapter photoAdapter;
	// The last entry is always the add-button placeholder, and real photos sit at indices 0 to
	// size-2, so a size of 1 means no photos are attached.
	private List<Map<String, Object>> photoItems = new ArrayList<Map<String, Object>>();				
	// Set just before the camera starts and saved in onSaveInstanceState, so that an activity
	// recreated while the camera was open can still find the captured file.
	private String cameraImagePath;
	
	// bindViews uses photoGrid, voiceTouchArea and addressLayout without null checks, so an
	// overriding layout must provide those ids; only tv_xiaoqu may be absent.
	public int getLayoutId() {
		return R.layout.act_sq_common_seek;
	}
  	@Override
  	protected void onCreate(Bundle savedInstanceState)	{
  		super.onCreate(savedInstanceState);
  		// Restored before anything else because the camera result can arrive in a recreated
  		// instance.
  		if(savedInstanceState != null) cameraImagePath = savedInstanceState.getString("cameraImagePath");
  		setContentView(getLayoutId());
  		CtActEnvHelper.createCtTagUI(this, null, viewUrlListener);
  		sessionId = DataUtil.newSessionId();
  		communityId = OrgPrefs.getCurXqId();
  		bindViews();
  		initExtra();//目前是个空函数
  		// initExtra runs first, so a subclass can change the address row's visibility there and so
  		// decide whether location is requested.
  		if(addressLayout.getVisibility()==View.VISIBLE){
  			locate();
  		}
  	}
  	public void initExtra(){// 初始化额外的操作
  	}
  	public void locate() {//执行定位操作
		PagedLoader loader = UserApp.getInstance().createHelper();
		loader.itemCount = 1;
		loader.pageNo = 3;
		loader.start(this, new PagedLoader.LocationCallback(){
			@Override
			public void onLocation(double longitude, double latitude, String address, String errorMsg) {
				// A fix with either coordinate below 1.0, including a zero fix, is ignored; the
				// previous coordinates and the address text are kept.
				if (longitude < 1.0 || latitude < 1.0)
					return;
				SqCommonSeekActivity.this.longitude = longitude;
				SqCommonSeekActivity.this.latitude = latitude;
				addressEdit.setText(address);//定位到的当前地址
			}
			@Override
			public void onError(String msg) {
				UserApp.showAlert(SqCommonSeekActivity.this, "定位出错", msg);
			}
			@Override
			public void onComplete() {
				UserApp.showMessage("定位操作取消");
			}}, true);			
	}
  	//绑定界面控件
	public void bindViews() {
		
		voiceTimeText = (TextView) findViewById(R.id.tv_voicetime);
		voiceProgress = (ProgressBar) findViewById(R.id.voice_play_progress);
		voiceContentView = findViewById(R.id.layout_voice_content);
		voiceIcon = (ImageView) findViewById(R.id.icon_voice_record);
		voiceDeleteIcon = findViewById(R.id.icon_voice_delete);
		contentEdit = (EditText) findViewById(R.id.et_content);
		addressEdit = (EditText) findViewById(R.id.et_address);
		phoneEdit = (EditText) findViewById(R.id.et_phonenum);
		nameEdit = (EditText) findViewById(R.id.et_name);
		
		communityText = (TextView) findViewById(R.id.tv_xiaoqu);
		if(communityText != null) communityText.setText(OrgPrefs.getXqOrgName(this));
		addressLayout = (LinearLayout) findViewById(R.id.ll_address);
				
		photoGrid = (GridView) findViewById(R.id.gv_photo);
		// Seeds the list with the placeholder, so the grid shows only the add button at first.
		Map<String, Object> photoItem = new HashMap<String, Object>();
		photoItem.put("filename", "nofile");//末尾的添加按钮占位项
		photoItems.add(photoItem);
		photoAdapter = new MediaPickerAdapter(this, photoItems);
		photoAdapter.setShowAddButton(true);
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The last grid cell is always the add button; any earlier cell is a photo that is
				// offered for deletion.
				if(position == parent.getCount() - 1){
					showPhotoChooser();
				}else{
					UserApp.showDialog(UserApp.createAlertBuilder(SqCommonSeekActivity.this).setTitle("删除")
							.setMessage("确定要删除这张照片？").setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Uses the position captured when the cell was clicked to remove that
							// photo; the placeholder stays last.
							photoItems.remove(position);
							photoAdapter.notifyDataSetChanged();
						}}).setNegativeButton("取消", null).create());
				}
			}});
		
		voiceTouchArea = (LinearLayout) findViewById(R.id.record);
		setupVoiceTouch();
		// Both popups are fields read when a touch happens, and the touch handler null-checks
		// them.
		talkPopup = VoiceNoticeHelper.createNoticePopup(this, R.drawable.voice_noticebg_big, R.drawable.voice_smoll_talk, R.string.notice_please_talk, true);
		failPopup = VoiceNoticeHelper.createNoticePopup(this, R.drawable.voice_noticebg_big, R.drawable.voice_smoll_talk_fail, R.string.notice_please_talk_again, false);
	}
	
	private void showPhotoChooser() {//显示照片选择的窗口
		UserApp.createAlertBuilder(this).setTitle("请选择")
			.setItems(new String[]{"拍照", "本地图片"}, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 launches the camera and index 1 opens SelectMediaActivity; the
					// picked paths come back in handlePickedPictures.
					if(which == 0){
						takePhoto();
					}else if(which == 1){
						startActivityForResult(new Intent(SqCommonSeekActivity.this, SelectMediaActivity.class)
								.putExtra("intent_media_type", 1), SELECT_LOCALPHOTO_REQUESTCODE);
					}
				}}).show();
	}	
	/**
	 * 照相
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The path is stored before launch because onActivityResult reads the captured file from
		// cameraImagePath.
		cameraImagePath = createPhotoFilePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
		startActivityForResult(intent, CAMERA_REQUESTCODE);
	}

	private String createPhotoFilePath(){
		Date date = new Date(System.currentTimeMillis());
		// 'IMG' is a quoted literal, so names look like IMG_<yyyyMMdd>_<HHmmss>.jpg with the time
		// at creation, to the second.
		SimpleDateFormat fmt = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		String fileName = fmt.format(date) + ".jpg";
		return UserApp.getAppStorageDir() + "/" + fileName;
	}
	
  	protected boolean handleCmdUrl(View view, String url) {
		boolean rv = false;
		if (url.startsWith("cmd://return/")) {// 返回
			confirmExit();
			rv = true;
		}else if(url.startsWith("cmd://send/")){
			if(validateInput()){
				// Uploads are needed only if there is at least one real photo (size above 1) or a
				// voice clip with a non-empty name; otherwise the form is posted straight away.
				if(photoItems.size() > 1 || (voiceInfo != null &&  voiceInfo.getNewName() != null && voiceInfo.getNewName().length() > 0)){
					// The counters are reset before any upload starts because uploadFile's
					// completion callback compares uploadDoneCount with photos plus voiceAttached.
					// Example: two photos and a voice clip give size 3 and three uploads, and
					// submitForm runs when the count reaches 3.
					uploadDoneCount = 0; voiceAttached = 0;
					if(voiceInfo != null && voiceInfo.getNewName() != null && voiceInfo.getNewName().length() > 0){
						uploadFile(UserApp.getAppStorageDir() + "/.record/" + voiceInfo.getNewName(),
								1);//上传语音信息
						voiceAttached = 1;
					}
					// Stops before the last index so the placeholder is never uploaded.
					for(int i=0; i<photoItems.size()-1; i++){
						uploadFile(DataUtil.toFilePath(photoItems.get(i).get("path")), 2);//上传图片信息
					}
				}else{
					submitForm();
				}
			}
			rv = true;
        }else if(url.startsWith("cmd://get_location/")){
        	if(addressLayout.getVisibility()==View.VISIBLE){
        		locate();
        	}
			rv = true;
        }else if(url.startsWith("cmd://play_voice/")){
        	if(voiceInfo != null && voiceInfo.getNewName() != null && voiceInfo.getNewName().length() > 0){
        		// Tapping while the clip plays stops it; otherwise any current playback is stopped
        		// first, then this file is played if it still exists.
        		if(voiceInfo.isPlay())
        			VoicePlayer.stop();
				else {
					VoicePlayer.stop();
					try {
						File file = new File(UserApp.getAppStorageDir() + "/.record/" + voiceInfo.getNewName());
						if (file.exists()) {
							VoicePlayer.play(voiceInfo, UserApp.getAppStorageDir() + "/.record/" + voiceInfo.getNewName(), voiceContentView, voiceProgress);
						} else {
							UserApp.showMessage("文件不存在");
						}
					} catch (Exception e) {
						e.printStackTrace();
						UserApp.showShortToast(this, "播放失败");
					}
				}
            }
		 	rv = true;
        }else if(url.startsWith("cmd://delete_voice/")){
        	if(voiceInfo != null){
        	UserApp.createAlertBuilder(this).setMessage("确定删除录音？")
			.setTitle("提示").setNegativeButton("取消", null).setPositiveButton("确定",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// Clearing voiceInfo re-enables recording, and resetting voiceFileName to "" makes
				// validation and the exit checks treat the form as having no voice.
				voiceInfo = null;
				voiceFileName = "";
				voiceTimeText.setText("按住录音");
				voiceDeleteIcon.setVisibility(View.GONE);
				voiceIcon.setImageResource(R.drawable.property_voice);
			}
		   }).create().show();
          }
		 	rv = true;
        }else if(url.startsWith("cmd://choosexq/")){
			// Loads the current organisation's sub-areas asynchronously; the chooser dialog is
			// built in the callback.
			CommunityHelper.loadSubAreas(this, OrgPrefs.getCurOrgId(), false, new CommunityHelper.ListCallback(){
				@Override
				public void onLoaded(final List<Map<String, Object>> list) {
					if(TextUtils.isEmpty(communityDialogTitle)) communityDialogTitle = "选择所在小区";
					String[] items;
					if(list != null && list.size() > 0){		
						items = new String[list.size()];
						for(int i=0; i<list.size(); i++){
							// Prefers the short name and falls back to the full name when the
							// short one is empty.
							String itemName = DataUtil.toStr(list.get(i).get("名称简称"));
							if(itemName.length() == 0) itemName = DataUtil.toStr(list.get(i).get("名称"));
							items[i] = itemName;
						}
					}else
						items = new String[] {OrgPrefs.getXqOrgName(SqCommonSeekActivity.this)};
					UserApp.createAlertBuilder(SqCommonSeekActivity.this)
					.setItems(items, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int which) {
							if(list != null && list.size() > 0){
								Map<String, Object> obj = list.get(which);
								// The ID is stored as a string through concatenation and becomes
								// addparam_SQID on submit.
								communityId = obj.get("ID")+"";
								if(communityText != null){
									String itemName = DataUtil.toStr(obj.get("名称简称"));
									if(itemName.length() == 0) itemName = DataUtil.toStr(obj.get("名称"));
									communityText.setText(itemName);
								}
							}else{
								communityId = OrgPrefs.getCurXqId();
								if(communityText != null) communityText.setText(OrgPrefs.getXqOrgName(SqCommonSeekActivity.this));
							}
						}}).setTitle(communityDialogTitle).setNegativeButton("取消", null).create().show();
				}});
        	rv = true;
        }
		return rv;
	} 
	
	
	// Both request codes are dispatched in onActivityResult.
	private static final int CAMERA_REQUESTCODE = 10002;//点击拍照的请求码。
	private static final int SELECT_LOCALPHOTO_REQUESTCODE = 10003;//点击 选域本地图片 请求码
	// A field initializer runs before onCreate, so the listener already exists when it is passed
	// to createCtTagUI.
	CtActEnvHelper.OnCtViewUrlExecEvent viewUrlListener = new CtActEnvHelper.OnCtViewUrlExecEvent(){
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			return handleCmdUrl(view, url);
		}
	};
	@Override
	public void onBackPressed() {
		// Leaves at once only when there is no voice file, the trimmed content is empty and no
		// photo is attached; any of these asks for confirmation first.
		if("".equals(voiceFileName) && TextUtils.isEmpty(contentEdit.getText().toString().trim()) 
        		&& photoItems.size() <= 1)
			super.onBackPressed();
		else
			UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("提示")
					.setMessage("是否放弃编辑？").setPositiveButton("是", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}}).setNegativeButton("否", null).create());
	}
	private void confirmExit(){
        if("".equals(voiceFileName) && TextUtils.isEmpty(contentEdit.getText().toString().trim()) 
        		&& photoItems.size() <= 1)
        	finish();
        else
        	UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("提示")
				.setMessage("是否放弃编辑？").setPositiveButton("是", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}}).setNegativeButton("否", null).create());
	}
	
	private LinearLayout voiceTouchArea;
	// Start and end times come from VoiceRecorder, and their difference gives voiceSeconds.
	private long recordStartTime;
	private long recordEndTime;
	private int voiceSeconds;//录音时长
	private PopupWindow talkPopup, failPopup;
	// An empty string means no recording; it is set on touch-down and reset when a clip is too
	// short, is deleted or fails to start.
	private String voiceFileName = "";
	// Set to 1 only while a send includes the voice upload, which raises the number of completions
	// expected by uploadFile by one.
	private int voiceAttached = 0;
	
	private void setupVoiceTouch() {
		voiceTouchArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent mv) {
				// Returning false while a clip exists lets the touch pass on without starting a
				// recording.
				if(voiceInfo != null){
					return false;
				}
				int[] location = new int[2];  
		        view.getLocationOnScreen(location);  
				switch (mv.getAction()) {
					case MotionEvent.ACTION_DOWN:
					if (failPopup != null) 
						failPopup.dismiss();
					if (talkPopup != null) 
						talkPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]-(int)(300*getResources().getDisplayMetrics().density));
					// The name is the user id followed by the current milliseconds and .amr, so
					// each press gets a new file name.
					voiceFileName = String.valueOf(UserApp.getInstance().getUserId())+ String.valueOf(System.currentTimeMillis()) + ".amr";
					try {
						recordStartTime = VoiceRecorder.startRecording(voiceFileName);
					} catch (IllegalStateException e) {
						if (failPopup != null) {
							failPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]-(int)(300*getResources().getDisplayMetrics().density));
							scheduleDismiss();
						}
						if (talkPopup != null) 
							talkPopup.dismiss();
						e.printStackTrace();
					} catch (IOException e) {
						if (failPopup != null) {
							failPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]-(int)(300*getResources().getDisplayMetrics().density));
							scheduleDismiss();
						}
						if (talkPopup != null) 
							talkPopup.dismiss();
						e.printStackTrace();
					}
					break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						try {
							// ACTION_CANCEL is handled like ACTION_UP, so the recorder is also
							// stopped when the gesture is taken away.
							recordEndTime = VoiceRecorder.stopRecording();
							if (talkPopup != null) 
								talkPopup.dismiss();
							if (failPopup != null) 
								failPopup.dismiss();
							
							// Integer division rounds down: 1999 ms gives 1 and is discarded,
							// while 2500 ms gives 2 and is kept.
							voiceSeconds = (int) ((recordEndTime - recordStartTime) / 1000);
							if (voiceSeconds < 2) {
								if (failPopup != null) {
									failPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]-(int)(300*getResources().getDisplayMetrics().density));
									scheduleDismiss();
								}
								voiceSeconds = 0;
								// The name is cleared so a clip that is too short is neither
								// attached nor counted as content.
								voiceFileName = "";
							}else{
								voiceTimeText.setText(voiceSeconds + " ″");
								voiceIcon.setImageResource(R.drawable.btn_bg_voice_icon);
								// Both new and old names are the recorded file name; setting
								// voiceInfo blocks further recording and turns on play and delete.
								voiceInfo = new VoiceInfo(new HashMap<String, Object>());
								voiceDeleteIcon.setVisibility(View.VISIBLE);
								voiceInfo.setNewName(voiceFileName);
								voiceInfo.setOldName(voiceFileName);
								voiceInfo.setTime(voiceSeconds);
							}
						} catch (Exception e) {
							if (failPopup != null) {
								failPopup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]-(int)(300*getResources().getDisplayMetrics().density));
								scheduleDismiss();
							}
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
				return true;
			}

			// The Timer fires on a background thread after 1100 ms and only posts message 1; the
			// Handler, created here from onTouch on the UI thread, does the dismiss on that
			// thread. Each call creates its own Timer.
			private synchronized void scheduleDismiss() {
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg){
						if (msg.what == 1) {
							if (failPopup != null)
								try {
									failPopup.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
						}
					}
				};
				Timer timer = new Timer();
				timer.schedule(new TimerTask(){
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
					}
				}, 1100);
			}
		});
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageData) {
		super.onActivityResult(requestCode, resultCode, imageData);
		switch (requestCode) {
		case CAMERA_REQUESTCODE:
			// A missing or empty file has length 0, so a capture that wrote nothing adds no item.
			File file = new File(cameraImagePath);
			if (file.length() != 0) {
				if(photoItems.size() >= 1){
					// The placeholder is removed so the new photo can be appended, and it is added
					// back at the end afterward.
					photoItems.remove(photoItems.size()-1);
				}
				String filename = file.getName();
				Map<String, Object> photoTakenItem = new HashMap<String, Object>();
				// Only camera items carry type "1"; items from the picker have no type key.
				photoTakenItem.put("type", "1");//附件类型
				photoTakenItem.put("path", file.getAbsolutePath());
				photoTakenItem.put("describe", "");//描述
				// After removing the placeholder, size is the photo count, so orderno is the
				// 1-based position: with two photos already, the new one gets 3.
				photoTakenItem.put("orderno", photoItems.size()+1);//排序号
				photoTakenItem.put("filename", filename);
				photoItems.add(photoTakenItem);
				photoItems.add(new HashMap<String, Object>());//末尾重新加上添加按钮占位项
				photoAdapter.notifyDataSetChanged();
		 }
			break;
		case SELECT_LOCALPHOTO_REQUESTCODE:
			handlePickedPictures(requestCode, resultCode, imageData);
			break;
		}
	}
	// Checks run in order and only the first failure is shown; content may be blank when a voice
	// clip exists, and hidden name, phone or address fields are skipped.
	protected boolean validateInput(){
		if(nameEdit.getVisibility()==View.VISIBLE && TextUtils.isEmpty(nameEdit.getText().toString().trim())){
			UserApp.showShortToast(this, "姓名不能为空");
		}else if(phoneEdit.getVisibility()==View.VISIBLE && TextUtils.isEmpty(phoneEdit.getText().toString().trim())){
			UserApp.showShortToast(this, "手机号码不能为空");
		}else if("".equals(voiceFileName) && TextUtils.isEmpty(contentEdit.getText().toString().trim())){
			UserApp.showShortToast(this, "内容不能为空");
		}else if(addressLayout.getVisibility()==View.VISIBLE && "".equals(addressEdit.getText().toString().trim())){
			UserApp.showShortToast(this, "地址信息不能为空，请点击图标重新定位，或自行输入地址信息");
		}else
			return true;
		return false;
	}
	// uploadType：1 为语音，2 为图片
	private void uploadFile(Object filePath, final int uploadType){
		CtWebUploader uploader = new CtWebUploader();	
		CtDataLoader.OnCtDataEvent dataEvent = new CtDataLoader.OnCtDataEvent(){
			@Override
			public void afterFetchData() {
				if(dataEventListener != null) dataEventListener.afterFetchData();
			}
			@Override
			public void onDataCanceled() {
				if(dataEventListener != null)
					dataEventListener.onDataCanceled();
				else
					UserApp.showMessage("上传封面操作中止");
			}
			@Override
			public void onDataError(String errMsg) {
				if(dataEventListener != null)
					dataEventListener.onDataError(errMsg);
				else
					UserApp.showMessage("上传封面出错："+errMsg);
			}
			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				// With a dataEventListener set, completions are not counted, and posting the form
				// depends on that listener.
				if(dataEventListener != null)
					dataEventListener.onDataLoaded(dataLoader);
				else{
					uploadDoneCount++;
					if(voiceAttached == 1){
						//当图片和语音都上传完了的时候，才提交
						if(uploadDoneCount == (photoItems.size()-1 + 1))
							submitForm();
					}else if(uploadDoneCount == (photoItems.size()-1))
						submitForm();
				}
			}
		};
		// The sessionId in the URL links each uploaded file to the form, which carries the same
		// id.
		String url = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="
				+ this.sessionId + "&useInAjax=1";
		if(filePath instanceof String)
			uploader.init(this, dataEvent, url, null, (String)filePath);
		else if(filePath instanceof Uri)
			uploader.initUri(this, dataEvent, url, null, (Uri)filePath);
	}
	// Counts finished uploads for the current send; it is reset in handleCmdUrl before uploads
	// start.
	int uploadDoneCount = 0;
	@SuppressLint("SimpleDateFormat")
	private void submitForm(){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.theCtx = this;
		dataLoader.custDataUrl = getCustomDataUrl();
		
		Map<String, Object> params = buildPostParams();
		
		dataLoader.postParams = params;
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){
			@Override
			public void afterFetchData() {}
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("用户取消");}
			@Override
			public void onDataError(String errMsg) {
				UserApp.showLongToast(SqCommonSeekActivity.this, errMsg);
			}
			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				onSubmitResult(dataLoader);						
			}});
		// A cache expiry of 0 with a progress display is set before loadData sends the request.
		dataLoader.cacheExpireTm = 0;
		dataLoader.showProgress = true;
		dataLoader.loadData();
	}
	
	// Only result code "0" counts as success: it runs onSubmitSuccess, clears the REFRESH_ORG_LIST
	// user field so the previous screen can refresh, and finishes.
	public void onSubmitResult(final CtDataLoader dataLoader) {
		//检查results
		if(dataLoader.resultCode.equals("0")){
			UserApp.showShortToast(this, "发送成功!");
			onSubmitSuccess();
			ParamUtils.clearUserFields("REFRESH_ORG_LIST");//前一个界面刷新一下
			finish();
		}else{
			UserApp.showShortToast(this, "发送失败!");
		}
	}
	// A subclass hook that runs after a successful send and before finish.
	public void onSubmitSuccess(){ }
	
	// The address is included only when its row is visible, and the phone number goes under the
	// main.扩展属性 key. The user id fills three entries, and the activity time is the current time
	// formatted to the second.
	public Map<String, Object> buildPostParams(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("main.作者名称", nameEdit.getText().toString());
		if(addressLayout.getVisibility()==View.VISIBLE){
			params.put("main.地址", addressEdit.getText().toString());
		}
		params.put("main.内容", contentEdit.getText().toString());
		params.put("main.纬度", latitude);
		params.put("main.经度", longitude);
		params.put("main.扩展属性", phoneEdit.getText().toString());
		params.put("main.活动时间", new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis())));
		params.put("main.用户编号", UserApp.getInstance().getUserId());
		params.put("main.CREATOR", UserApp.getInstance().getUserId());
		params.put("addparam_ATTSESSIONID", this.sessionId);
		params.put("addparam_userId", UserApp.getInstance().getUserId());
		params.put("addparam_QID", OrgPrefs.getCurSqPId());
		params.put("addparam_SQID", communityId);
		params.put("main.PID", "0");
		
		return params;
	}
	
	// Subclasses override this to give the URL that submitForm posts to.
	public String getCustomDataUrl(){
		return "";
	}
	//获取本地图片，返回数据
	private void handlePickedPictures(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		if (data == null) {
			return;
		}
		Bundle bundle = data.getExtras();
		// The picker returns its chosen paths as a string list under intent_selected_picture.
		ArrayList<String> fileList = (ArrayList<String>) bundle.getSerializable("intent_selected_picture");
		if (fileList == null) {
			return;
		}
		if(photoItems.size() >= 1){
			photoItems.remove(photoItems.size()-1);
		}
		for (String filePath : fileList) {
			File file = new File(filePath);
			// Paths that are missing, are directories or cannot be read are skipped with a toast,
			// and the rest are still added.
			if (file.exists() && !file.isDirectory() && file.canRead()) {
				Map<String, Object> photoTakenItem = new HashMap<String, Object>();
				photoTakenItem.put("path", file.getAbsolutePath());
				photoTakenItem.put("describe", "");//描述
				photoTakenItem.put("orderno", photoItems.size()+1);//排序号
				photoTakenItem.put("filename", file.getName());
				photoItems.add(photoTakenItem);
			}else
				UserApp.showShortToast(this, "获取文件失败：" + file.getName());
		}
		// The placeholder is always re-added, even when no picked file was usable.
		photoItems.add(new HashMap<String, Object>());//末尾重新加上添加按钮占位项
		photoAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume()   
	{   
		// Title bar state is resumed before super.onResume and paused before super.onPause.
		TitleBarHelper.resumeActivity(this);
		super.onResume();   
	}   
	
	@Override
	protected void onPause()   
	{   
		TitleBarHelper.pauseActivity(this);
		super.onPause();   
	} 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending camera path so onCreate can restore it after the activity is
		// recreated.
		outState.putString("cameraImagePath", cameraImagePath);
	}
}
