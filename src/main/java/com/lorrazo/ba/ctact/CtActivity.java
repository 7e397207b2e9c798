/*
 * Generic screen driven by its intent: onCreate turns the intent extras into a string parameter
 * map, gives it to the loader from createDataLoader, and starts loading. When the current loader
 * reports data, showCtView builds the view once (layout, saved text templates, init command) and
 * afterwards only refreshes it from the loader's current data map. addToHistory pushes loaders
 * that the back key returns through via the helper, and onResume re-checks watched expressions
 * once the view exists. Subclasses customise it through createDataLoader, doExecUrl, the list item
 * hooks and afterCtViewRefresh.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.ActivityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用CT界面：按 Intent 参数（act:// URL 的参数）创建数据加载器，载入数据后显示其布局
 * （layout 参数或 cv_act_英文名），视图按id名称显示数据字段，按tag执行URL命令。
 */
public class CtActivity extends Activity {
	public CtDataLoader ctDataLoader;
	/**
	 * Loaders saved by addToHistory, each with the input values captured at that moment; while the
	 * list is non-empty, the back key goes to the helper instead of closing the screen.
	 */
	public List<CtDataLoader> ctDataLoaderStack = new ArrayList<CtDataLoader>();
	public CtActivityHelper ctActivityHelper;
	/**
	 * Set by the first data load; it decides whether a later load rebuilds or only refreshes,
	 * whether a cancel closes the screen, and whether async results and watch checks are applied.
	 */
	protected boolean ctViewCreated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctActivityHelper = new CtActivityHelper(this);
		Map<String, Object> params = new HashMap<String, Object>();
		AppUrlManager.putIntentToParamMap(getIntent(), params);
		CtDataLoader ldr = createDataLoader();
		ldr.initLoaderParams(this, DataUtil.toStringMap(params));
		setCtDataLoader(ldr);
		loadData(false);
	}

	// 创建数据加载器实例，需要由子类重载
	public CtDataLoader createDataLoader() {
		return new CtDataLoader();
	}

	public void setCtDataLoader(CtDataLoader ldr) {
		ctDataLoader = ldr;
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Events from a loader that is no longer current, for example one replaced by
				// setCtDataLoader, are ignored.
				if (loader == ctDataLoader)
					showCtView();
			}
			@Override
			public void onDataError(String errMsg) {
				// AppUrlManager gets the first chance at the error; a plain alert is shown only
				// when it does not handle it as a login error.
				if (!AppUrlManager.showLoginError(CtActivity.this, errMsg))
					UserApp.showAlertDialog(CtActivity.this, UserApp.getResString("ba_msg_error"), errMsg, !ctViewCreated);
			}
			@Override
			public void onDataCanceled() {
				// A cancel before the first load would leave an empty screen, so the activity
				// closes; after that, the data already shown stays.
				if (!ctViewCreated)
					finishAct();
			}
			@Override
			public void afterFetchData() {
			}
		});
	}

	public void loadData(boolean refresh) {
		if (refresh)
			ctDataLoader.refreshData();
		else
			ctDataLoader.loadData();
	}

	// 第一次载入数据后创建界面，之后只刷新
	protected void showCtView() {
		if (!ctViewCreated) {
			ctViewCreated = true;
			int layoutId = ctDataLoader.getActLayoutId();
			// A non-positive id keeps whatever content view is already set.
			if (layoutId > 0)
				setContentView(layoutId);
			// Templates are saved once, before the first refresh fills them in, so each later
			// refresh can restore the original text and apply the new data to it.
			CtActEnvHelper.saveViewValueTemplate(this, getRootView());
			refreshCtView();
			// The init command runs once, after the first refresh, so it sees the view already
			// filled.
			if (ctDataLoader.initCmd != null)
				ctActivityHelper.doExecUrl(getRootView(), ctDataLoader.initCmd);
			doCtActViewEvent();
		} else
			refreshCtView();
	}

	protected void doCtActViewEvent() {
		// For example, dataId 12 and title Orders give the page name parameter 12:Orders.
		ActivityHelper.launchPage(this, "CtActivity_View", Integer.toString(ctDataLoader.dataId) + ":" + ctDataLoader.getCurTitle(), 1);
	}

	// 按当前数据刷新界面：模板文字、tag事件，以及与数据字段同名的视图
	public void refreshCtView() {
		View root = getRootView();
		Map<String, Object> dataMap = ctDataLoader.getCurrentDataMap();
		// Restoring the templates first undoes the text that the previous refresh substituted, so
		// the values do not pile up.
		CtActEnvHelper.restoreViewValueTemplate(this, root);
		String title = ctDataLoader.getCurTitle();
		if (title != null)
			setTitle(title);
		checkViewTextTags(root, dataMap);
		// Only a key whose view id is positive and exists in the current layout gets a value.
		for (String k : dataMap.keySet()) {
			int vid = ctDataLoader.getFieldViewId(k);
			View fv = vid > 0 ? findViewById(vid) : null;
			if (fv != null)
				CtActEnvHelper.setCtViewValue(this, fv, k, dataMap.get(k), ctDataLoader, dataMap);
		}
		afterCtViewRefresh();
	}

	public void afterCtViewRefresh() {
	}

	public void checkViewTextTags(View txtView, Map<String, Object> map) {
		CtActEnvHelper.checkViewTextTags(this, txtView, ctActivityHelper.onViewTagEvents, ctDataLoader, map);
	}

	public View getRootView() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// Returns the inflated layout, or the content frame itself before any content is set.
		return content.getChildCount() > 0 ? content.getChildAt(0) : content;
	}

	// 点击带URL tag的视图
	public void doViewClick(View v) {
		if (v.getTag() instanceof String)
			ctActivityHelper.doExecUrl(v, (String) v.getTag());
	}

	// 子类可先处理URL命令，返回true表示已处理
	public boolean doExecUrl(View v, String url) {
		return false;
	}

	// 把当前界面的输入值保存到历史堆栈，cmd://return/ 时恢复
	public void addToHistory() {
		Map<String, Object> vmap = new HashMap<String, Object>();
		CtActEnvHelper.saveUiValueMap(this, getRootView(), vmap);
		// An empty map is stored as null, so a return has nothing to restore.
		ctDataLoader.uiValMap = vmap.size() == 0 ? null : vmap;
		ctDataLoaderStack.add(ctDataLoader);
	}

	public void finishAct() {
		finish();
	}

	public void beforeListItemViewRefresh(CtListViewAdapter adpt, int position, View vItem, ViewGroup parentView, Map<String, Object> dataMap) {
	}

	public void afterListItemViewRefresh(CtListViewAdapter adpt, int position, View vItem, ViewGroup parentView, Map<String, Object> dataMap) {
	}

	public boolean doListItemClick(CtListViewAdapter adpt, View vItem, int position, Map<String, Object> dataMap) {
		return false;
	}

	// 异步URL（app://net/ 等）的结果：数据放到当前数据的 reqId 项下并刷新，出错时提示
	public void onCtUrlResult(String url, String resType, Object result, View v) {
		// Cancels and interrupts stay silent; other errors show their message as a toast.
		if (result instanceof Throwable) {
			if (!UserApp.isCancelOrInterrupt(result))
				UserApp.showShortToast(this, ((Throwable) result).getMessage());
		} else if (resType != null && ctViewCreated) {
			// Stored under resType in the current data map, so the refresh binds the result like
			// any loaded field.
			ctDataLoader.getCurrentDataMap().put(resType, result);
			refreshCtView();
		}
	}

	@Override
	public void onBackPressed() {
		if (ctDataLoaderStack.size() > 0)
			ctActivityHelper.checkReturn();
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.onStart(this);
		// Watched values may have changed while another screen was in front; before the first load
		// there is nothing to reload.
		if (ctViewCreated)
			ctActivityHelper.checkWatchExpr();
	}

	@Override
	protected void onPause() {
		ActivityHelper.onStop(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ctActivityHelper.stopAllThread(true);
		ActivityHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppUrlManager.returnTo(requestCode, resultCode, data, this);
		ActivityHelper.onActivityResult(this, requestCode, resultCode, data);
	}
}
