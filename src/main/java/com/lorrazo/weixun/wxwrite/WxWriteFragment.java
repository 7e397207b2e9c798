/*
 * Chat composer that sends text, emoji, images, location and voice clips through a ChatPublisher.
 * onCreate configures the publisher from the host intent's "chatId" and "groupId" extras, and
 * wires an ImagePicker so that a picked image is uploaded as content type 2. dispatchCmd maps
 * command URLs from CtActEnvHelper to sending text (type 1), picking or taking photos, sending
 * location (type 3), toggling the emoji and "more" panels, and switching between text and voice
 * modes. A press-to-talk touch listener records audio between finger down and up and uploads clips
 * of two seconds or longer as type 4. The send and more buttons swap places according to whether
 * the input is empty.
 */
package com.lorrazo.weixun.wxwrite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.chatface.FaceFragment;
import com.lorrazo.chatvoice.VoiceNoticeHelper;
import com.lorrazo.chatvoice.VoiceRecorder;
import com.lorrazo.chatvoice.VoiceUploadState;
import com.lorrazo.fragment.CtFragment;
import com.lorrazo.weixun.R;
import com.lorrazo.weixun.image.ImagePicker;
import com.lorrazo.weixun.wxpub.publish.ChatPublisher;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class WxWriteFragment extends CtFragment {
	// 底部菜单栏相关的控件

	/** 发送按钮、显示更多按钮 */
	private Button sendButton, showChooseButton;

	/** 语音、文字输入切换按钮 */
	private Button sayButton, writeButton;

	/** 编辑栏、语音栏、图片布局 */
	private View editLayout, sayingLayout, imageLayout;

	/** 语音栏容器 */
	private LinearLayout pressTalkLayout;

	/** 语音提示文本 */
	private TextView voiceNoticeText;

	/** 语音图标 */
	private ImageView voiceIcon;

	/**
	 * Cached in onCreate and used by findViews to build the voice popups, so onCreate must run
	 * before onCreateView.
	 */
	private Activity activity;
	/** 语音提示浮动窗体 */
	private PopupWindow talkNoticePopup, talkFailPopup;

	/** 记录开始录音的时刻 */
	private long startTime;

	/** 记录结束录音的时刻 */
	private long stopTime;

	/** 语音参数 */
	public VoiceUploadState voiceRecord = new VoiceUploadState();


	private View rootView;
	//EditText输入框
	private EditText inputEdit;
	//表情布局容器
	private View faceLayout;
	//软键盘管理类
	private InputMethodManager inputMethodManager;
	//表情布局
	public FaceFragment chatFaceFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private int limit = 5;
	//照片选择器
	private ImagePicker mediaPicker;
	private boolean inputEnabled = false;
	private boolean enabled = true;
	
	public ChatPublisher msgSender;

	@Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		msgSender = new ChatPublisher(activity);
		msgSender.activity = activity;
		// A missing or unparseable chatId falls back to 0 through parseIdOrDefault.
		msgSender.chatId = DataUtil.parseIdOrDefault(activity.getIntent().getStringExtra("chatId"), 0);
		// Set to true before any upload can start.
		msgSender.submitAfterUpload = true;
		msgSender.groupId = DataUtil.toInt(activity.getIntent().getStringExtra("groupId"));
		//照片选择器
		mediaPicker = new ImagePicker(getActivity());
		mediaPicker.callback = new ImagePicker.PickCallback() {
			@Override
			public void onImageSelected(Uri uri) {
				// contentType must be 2 before uploadUri, so the uploaded image is tagged as a
				// picture.
				msgSender.contentType = 2;
				msgSender.uploadUri(uri);
			}
		};
		fragmentManager = this.getFragmentManager();
		if (fragmentManager.findFragmentById(R.id.chatface) instanceof FaceFragment) {
			this.chatFaceFragment = (FaceFragment) fragmentManager.findFragmentById(R.id.chatface);
			// Returns early once an existing FaceFragment is found; only the else path adds a new
			// one with "name" set to "et_content".
			return;
		}
		this.fragmentTransaction = fragmentManager.beginTransaction();
		this.chatFaceFragment = new FaceFragment();
		Bundle bu=new Bundle();
		bu.putString("name", "et_content");
		this.chatFaceFragment.setArguments(bu);
		this.fragmentTransaction.add(R.id.chatface,chatFaceFragment);
		this.fragmentTransaction.commit();

		 
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 rootView=inflater.inflate(R.layout.frg_wxwrite, null, false);
		 // findViews also runs initVoiceTouch and builds the popups, so it goes first.
		 findViews(rootView);
		 initInputMethod(rootView);
		 initTouch();
		 initTextWatcher();

		return rootView;
	}
	
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CtActEnvHelper.createCtTagUIEx(getActivity(), rootView, null,urlExecListener);

		}
	 CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent(){
			@Override
			public boolean doExecUrl(Activity activity, View view, String url) {
				return dispatchCmd(view, url);
			}

		};
	public boolean dispatchCmd(View view, String url)
	{
		boolean ret = true;
		//回车消息不做处理
		if (url.startsWith("cmd://edittextmsg/")) {
		}
		//发送消息
		else if (url.startsWith("cmd://sendmsg/")) {
			sendMessage();
		}
		//从相册选取图片
		else if (url.startsWith("cmd://choose_pic/")) {
			mediaPicker.openGallery();
		}
		//打开摄像头拍照并且从照相机选择
		else if (url.startsWith("cmd://take_photo/")) {
			mediaPicker.takePhoto();
		}
		//发送地理位置信息
		else if (url.startsWith("cmd://get_my_position/")) {
			// The type is set before locate, so the position is sent as content type 3.
			msgSender.contentType = 3;
			msgSender.locate();
		}
		//显示表情界面
		else if (url.startsWith("cmd://showface/")) {
			// The emoji and image panels are mutually exclusive. Showing one hides the other and
			// the keyboard, and tapping again hides the one that is showing.
			if (faceLayout.isShown()) {
				faceLayout.setVisibility(View.GONE);
			} else {
				inputMethodManager.hideSoftInputFromWindow(
						inputEdit.getWindowToken(), 0);
				imageLayout.setVisibility(View.GONE);
				faceLayout.setVisibility(View.VISIBLE);
			}
		}
		//显示更多(图片、地理位置)界面
		else if (url.startsWith("cmd://add_more/")) {
			if (imageLayout.isShown()) {
				imageLayout.setVisibility(View.GONE);
			} else {
				inputMethodManager.hideSoftInputFromWindow(
						inputEdit.getWindowToken(), 0);
				faceLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.VISIBLE);	
			}
		}
		//点击切换到语音输入
		else if (url.startsWith("cmd://say/")) {
			// Acts only in text mode, when sayButton is visible. Voice mode always shows the more
			// button instead of send, whatever text is in the field.
			if (sayButton.isShown()) {
				inputMethodManager.hideSoftInputFromWindow(
						inputEdit.getWindowToken(), 0);
				sayButton.setVisibility(View.GONE);
				writeButton.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.GONE);
				sayingLayout.setVisibility(View.VISIBLE);	
				//切换输入模式隐藏其他输入界面
				faceLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);	
				sendButton.setVisibility(View.GONE);
				showChooseButton.setVisibility(View.VISIBLE);
			}
		}
		//点击切换到文字输入
		else if (url.startsWith("cmd://write/")) {
			// Acts only in voice mode. The send/more choice follows the same empty-text rule as
			// the TextWatcher, then focus and the keyboard return to the input.
			if (writeButton.isShown()) {
				writeButton.setVisibility(View.GONE);
				sayButton.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.VISIBLE);
				sayingLayout.setVisibility(View.GONE);	
				//切换输入模式隐藏其他输入界面
				faceLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				if (inputEdit.getText().toString()==null || inputEdit.getText().toString().length()==0) {
					sendButton.setVisibility(View.GONE);
					showChooseButton.setVisibility(View.VISIBLE);
				}
				else {
					sendButton.setVisibility(View.VISIBLE);
					showChooseButton.setVisibility(View.GONE);
				}
				//弹出键盘
				inputEdit.requestFocus();
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		else{
			ret = false;
		}
		return ret;
	}
	
	//发送消息
	private void sendMessage() {
		// Unlike the reply composer, this text is not trimmed, so whitespace-only input passes the
		// empty check.
		msgSender.content = inputEdit.getText().toString();
		if (msgSender.content==null||msgSender.content.length()==0) {
			UserApp.showMessage("请输入内容");
			return;
		}
		msgSender.contentType = 1;
		msgSender.submit();
	}

	public void clearInput() {
		inputEdit.setText("");
		inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
		//隐藏表情、图片布局
		imageLayout.setVisibility(View.GONE);
		faceLayout.setVisibility(View.GONE);	
	}
	
	private void initTouch() {
		inputEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				//如果内容编辑界面获取焦点后，表情、图片布局都不显示
				if (inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED)) {	
					faceLayout.setVisibility(View.GONE);
					imageLayout.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
	}
	//文本编辑栏变化情况的监听处理
	private void initTextWatcher() {
		// After every edit the send button appears for non-empty text and the more button for
		// empty text. For example, typing "a" shows send, and deleting it brings back more.
		inputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (inputEdit.getText().toString()!=null && inputEdit.getText().toString().length()!=0) {
					sendButton.setVisibility(View.VISIBLE);
					showChooseButton.setVisibility(View.GONE);
				} else {
					sendButton.setVisibility(View.GONE);
					showChooseButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are forwarded to mediaPicker with their request code; cancelled
		// results are dropped.
		if (resultCode == Activity.RESULT_OK) {
			mediaPicker.onActivityResult(requestCode, data);
	        return ;
		}

	}

	//软键盘初始化
	private void initInputMethod(View view) {
		msgSender.activity = getActivity();
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	//页面布局初始化
	private void findViews(View view) {
		inputEdit = (EditText) view.findViewById(R.id.et_content);
		faceLayout =  view.findViewById(R.id.face_ly);	
		imageLayout = view.findViewById(R.id.image_ly);
		
		sendButton = (Button) view.findViewById(R.id.btn_send);
		showChooseButton = (Button) view.findViewById(R.id.show_choose);
		
		sayButton = (Button) view.findViewById(R.id.say);
		writeButton = (Button) view.findViewById(R.id.write);
		editLayout = view.findViewById(R.id.edt);
		sayingLayout = view.findViewById(R.id.saying);
		pressTalkLayout = (LinearLayout) view.findViewById(R.id.press_talk_ly);
		voiceNoticeText = (TextView) view.findViewById(R.id.voice_notice_tv);
		voiceIcon = (ImageView) view.findViewById(R.id.iv_write_voice);
		// The press-to-talk bar starts visible, although sayingLayout decides whether voice mode
		// is on screen.
		pressTalkLayout.setVisibility(View.VISIBLE);
		initVoiceTouch();
		talkNoticePopup = VoiceNoticeHelper.createNoticePopup(activity,
				R.drawable.voice_noticebg_big, R.drawable.voice_smoll_talk,
				R.string.notice_please_talk, true);
		talkFailPopup = VoiceNoticeHelper.createNoticePopup(activity,
				R.drawable.voice_noticebg_big,
				R.drawable.voice_smoll_talk_fail,
				R.string.notice_please_talk_again, false);
	}

	/**
	 * A DOWN event starts recording and an UP or CANCEL event stops it, so startTime and stopTime
	 * always pair within a single gesture.
	 */
	private void initVoiceTouch() {
		pressTalkLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int[] location = new int[2];
				// location[1] is the view's top edge on screen. Every popup is placed 300 dp above
				// it, converted to pixels by density; for example a top of 1500 px at density 2
				// gives 1500 - 600 = 900.
				v.getLocationOnScreen(location);
				switch (event.getAction()) {
				// 用户按下，开始录音
				case MotionEvent.ACTION_DOWN:
					voiceNoticeText
							.setText(getString(R.string.loosen_stop_talk));
					if (talkFailPopup != null)
						talkFailPopup.dismiss();
					if (talkNoticePopup != null)
						talkNoticePopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
								0,
								location[1]
										- (int) (300 * activity.getResources()
												.getDisplayMetrics().density));
					// Builds the clip name from the user id followed by the current milliseconds,
					// for example user 42 at 123456 gives "42123456.amr". uploadVoice later reads
					// it from UserApp.getAppDataDir() + "/.record/" + this name.
					voiceRecord.dir = String.valueOf(UserApp.getInstance().getUserId()) + String.valueOf(System.currentTimeMillis()) + ".amr";
					try {
						startTime = VoiceRecorder
								.startRecording(voiceRecord.dir);
					} catch (IllegalStateException e) {
						if (talkFailPopup != null){
							talkFailPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,location[1] - (int) (300 * activity.getResources().getDisplayMetrics().density));
							scheduleDismiss();
						}
						if (talkNoticePopup != null)
							talkNoticePopup.dismiss();
						e.printStackTrace();
					} catch (IOException e) {
						if (talkFailPopup != null){
							talkFailPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,location[1] - (int) (300 * activity.getResources().getDisplayMetrics().density));
						scheduleDismiss();
						}
						if (talkNoticePopup != null)
							talkNoticePopup.dismiss();
						e.printStackTrace();
					}
					break;
				// 用户抬起，停止录音
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					try {
						
						stopTime = VoiceRecorder.stopRecording();
						if (talkNoticePopup != null)
							talkNoticePopup.dismiss();
						if (talkFailPopup != null)
							talkFailPopup.dismiss();
						// Whole seconds, truncated. For example 1900 ms gives 1, which is rejected
						// below, while 2500 ms gives 2 and is uploaded.
						voiceRecord.position = (int) ((stopTime - startTime) / 1000);
						if (voiceRecord.position < 2) {
							if (talkFailPopup != null){
								talkFailPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,location[1] - (int) (300 * activity.getResources().getDisplayMetrics().density));
							scheduleDismiss();
							}
							pressTalkLayout.setVisibility(View.VISIBLE);
							pressTalkLayout.setBackgroundColor(Color.WHITE);
							voiceNoticeText.setText(getString(R.string.pressed_to_talk));
							voiceIcon.setBackgroundResource(R.drawable.write_voice);
							voiceRecord.position = 0;
							voiceRecord.dir = "";
							// After a rejected clip the duration and name are cleared. This break
							// inside the try leaves the switch and skips the upload.
							break;
						}
						pressTalkLayout.setBackgroundColor(Color.WHITE);
						voiceNoticeText
								.setText(getString(R.string.pressed_to_talk));
						voiceIcon.setBackgroundResource(R.drawable.write_voice);
						// Type 4 is set before uploadVoice, so the clip is sent as voice with its
						// length in seconds.
						msgSender.contentType = 4;
						msgSender.uploadVoice(UserApp.getAppDataDir() + "/.record/" + voiceRecord.dir, voiceRecord.position);
					} catch (Exception e) {
						if (talkFailPopup != null){
							talkFailPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,location[1] - (int) (300 * activity.getResources().getDisplayMetrics().density));
						scheduleDismiss();
						}
						pressTalkLayout.setBackgroundColor(Color.WHITE);
						voiceNoticeText
								.setText(getString(R.string.pressed_to_talk));
						voiceIcon.setBackgroundResource(R.drawable.write_voice);
						e.printStackTrace();
					}
					break;
				}
				// Every event is consumed. Returning true on DOWN is what keeps the later UP or
				// CANCEL events coming to this listener.
				return true;
			}

			@SuppressLint("HandlerLeak")
			private synchronized void scheduleDismiss() {
				Handler dismissHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1) {
							if (talkFailPopup != null) {
								try {
									talkFailPopup.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				Timer dismissTimer = new Timer();
				dismissTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						dismissHandler.sendEmptyMessage(1);
					}
				}, 1100);
			}
		});
	}

}
