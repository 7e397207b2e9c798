/*
 * Base fragment activity for contact screens. It fixes the order of the setup hooks in onCreate
 * and reloads its list when the user token or the contacts update counter changes. Subclasses
 * assign dataLoader and override the empty hooks. On each resume, a key built from the token and
 * the counter is compared with lastParams, and a change triggers a refresh.
 */
package com.lorrazo.sq_message.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;

public class ContactsBaseActivity extends CtFragmentActivity{
	
	protected BaseListFragment dataLoader;
	protected String lastParams = "";
	/**
	 * Routes URL clicks to onExecUrl, so subclasses handle them by overriding that method.
	 */
	protected CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			return onExecUrl(view, url);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content view is set, so this comes
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// dataLoader must be assigned by one of these hooks before the first onResume, because
		// that resume always calls refresh on it.
		initViews();		// 初始化视图
		initListeners();	// 初始化事件监听
		loadInitialData();	// 加载数据
		initExtras();		// 初始化其他特殊设置
	}
	
	// 初始化视图（子类可重写）
	protected void initViews() {
	}
	
	// 初始化事件监听（子类可重写）
	protected void initListeners() {
	}
	
	// 加载初始数据（子类可重写）
	protected void loadInitialData() {
	}
	
	// 初始化其他设置（子类可选重写）
	protected void initExtras() {
	}
	
	protected boolean onExecUrl(View view, String url) {
		// 默认实现不处理 URL，子类可根据需要重写
		return false;
	}
	
	@Override
	protected void onResume() {
		TitleBarHelper.resumeActivity(this);
		super.onResume();
		refreshDataIfChanged();
	}

	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}

	protected void refreshDataIfChanged() {
		String s = "UID=" + UserApp.getInstance().getUserToken() 
				+ "&DTID=" + UserApp.getInstance().getUpdateCounter("MYCONTACTS_" + UserApp.getInstance().getUserId());
		// lastParams starts empty, so the first resume always refreshes. After that, a refresh
		// happens only when the token or the MYCONTACTS_<userId> counter changes, for example when
		// the counter goes from 3 to 4.
		if (!lastParams.equals(s)) {
			lastParams = s;
			dataLoader.refresh(true);
		}
	}
}
