/*
 * Sets the layout named by the intent's layout extra, looked up by resource name, and prepares a
 * CtUrlDataLoader with id 1 for subclasses; onCtUrlResult is an empty hook.
 */
package com.lorrazo.account.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

/**
 * “我的”类页面基类：intent 的 layout 给出布局名时用该布局；ctDataLoader 供子类替换 ${} 值。
 */
public class CommonMoreActivity extends Activity {
	protected CtDataLoader ctDataLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String layout = getIntent().getStringExtra("layout");
		// With no layout extra, no content view is set here.
		if (layout != null && layout.length() > 0)
			setContentView(getResources().getIdentifier(layout, "layout", getPackageName()));
		ctDataLoader = new CtUrlDataLoader();
		ctDataLoader.init(this, 1);
	}

	/**
	 * 异步URL（如 app://logout/）的结果由 AppUrlManager 送到这里
	 */
	public void onCtUrlResult(String url, String resType, Object result, View v) {
	}
}
