/*
 * Composes a text reply with an optional emoji panel and hands it to a ReplyPublisher. onCreate
 * builds the publisher and reuses or adds a FaceFragment in the R.id.chatface container.
 * onCreateView inflates the shared frg_wxwrite layout, hides its voice button, and wires the
 * keyboard and touch handling. Command URLs reported by CtActEnvHelper come back through
 * urlExecListener into dispatchCmd, which sends the text or toggles the emoji panel against the
 * soft keyboard. The lifecycle runs onCreate before onCreateView, and that order is required
 * because initInputMethod writes to msgSender.
 */
package com.lorrazo.weixun.wxwrite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.chatface.FaceFragment;
import com.lorrazo.fragment.CtFragment;
import com.lorrazo.weixun.R;
import com.lorrazo.weixun.wxpub.publish.ReplyPublisher;

public class WxReplyFragment extends CtFragment{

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
	private boolean inputEnabled = false;

	private Button sendButton;

	public ReplyPublisher msgSender;


	@Override
	 public void onCreate(Bundle savedInstanceState)
	 {
		super.onCreate(savedInstanceState);
		 FragmentActivity activity = getActivity();
		 msgSender = new ReplyPublisher(activity);
		 msgSender.activity = activity;
		 fragmentManager = this.getFragmentManager();
			// A FaceFragment already attached to R.id.chatface is reused, so it is not added
			// twice. Otherwise a new one is added with "name" set to "et_content", the same name
			// as the EditText id looked up in findViews.
			if (fragmentManager.findFragmentById(R.id.chatface) instanceof FaceFragment) {
			this.chatFaceFragment = (FaceFragment) fragmentManager.findFragmentById(R.id.chatface);
			} else {
			this.fragmentTransaction = fragmentManager.beginTransaction();
			this.chatFaceFragment = new FaceFragment();
			Bundle bu=new Bundle();
			bu.putString("name", "et_content");
			this.chatFaceFragment.setArguments(bu);
			this.fragmentTransaction.add(R.id.chatface,chatFaceFragment);
			this.fragmentTransaction.commit();
			}
		 
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		 // The layout is inflated with a null root, so it is not attached to the container here.
		 rootView=inflater.inflate(R.layout.frg_wxwrite, null, false);
		 // findViews must run before initTouch, because initTouch attaches its listener to
		 // inputEdit.
		 findViews(rootView);
			initInputMethod(rootView);
			initTouch();
		 return rootView;
	}
	
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
			// Passes rootView and urlExecListener to CtActEnvHelper; any URL it reports is routed
			// through doExecUrl into dispatchCmd.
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
		}	//显示表情界面
		else if (url.startsWith("cmd://showface/")) {
			if (faceLayout.isShown()) {
				faceLayout.setVisibility(View.GONE);
			} else {
				// The keyboard is hidden before the emoji panel is shown, so the two are not on
				// screen together.
				inputMethodManager.hideSoftInputFromWindow(
						inputEdit.getWindowToken(), 0);
				faceLayout.setVisibility(View.VISIBLE);
			}
		}
		else{
			ret = false;
		}
		return ret;
	}
	
	//发送消息
	private void sendMessage() {
		// The input is trimmed first, so "  " becomes "", is rejected with a prompt and never
		// reaches the publisher.
		msgSender.content = inputEdit.getText().toString().trim();
		if (msgSender.content==null || msgSender.content.length()==0) {
			UserApp.showMessage("请输入内容");
			return;
		}
		// contentType 1 marks the content as plain text before submit.
		msgSender.contentType = 1;
		msgSender.submit();
	}

	/**
	 * Empties the field and hides both the keyboard and the emoji panel.
	 */
	public void clearInput() {
		inputEdit.setText("");
		inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
		//隐藏表情布局
		faceLayout.setVisibility(View.GONE);	
	}
	
	private void initTouch() {
		inputEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				//如果内容编辑界面获取焦点后，表情布局不显示
				if (inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED)) {	
					faceLayout.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	//软键盘初始化
	private void initInputMethod(View view) {
		// Relies on msgSender having been created in onCreate.
		msgSender.activity = getActivity();
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	//页面布局初始化
	private void findViews(View view) {
		inputEdit = (EditText) view.findViewById(R.id.et_content);
		Button sayingbutton = (Button) view.findViewById(R.id.say);
		sayingbutton.setVisibility(View.GONE);
		faceLayout =  view.findViewById(R.id.face_ly);	
		sendButton = (Button) view.findViewById(R.id.btn_send);

	}


}
