/*
 * Searches service posts by keyword and lists the matches with ServiceItemAdapter. Each text
 * change starts a quiet search. The keyboard search key hides the keyboard and searches again with
 * a progress indicator. Results replace items, and the empty-result layout and the list swap
 * visibility depending on whether any rows came back.
 */
package com.lorrazo.sq_find.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_find.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqServiceSearchActivity extends Activity {

	private EditText searchEdit;// 搜索输入框
	private ListView resultList; // 搜索结果数据
	private LinearLayout emptyLayout; // 结果为空时的显示情况
	/**
	 * Cleared and refilled on each result, and shared with every adapter created in showResults.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	
	
	/**
	 * Routes tag-UI URLs to handleViewUrl, which returns false for all of them.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			return handleViewUrl(view, url);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_events_search);
		searchEdit = (EditText)findViewById(R.id.et_search);
		resultList = (ListView)findViewById(R.id.searchlist);
		emptyLayout = (LinearLayout)findViewById(R.id.bs);
		
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only non-empty text starts a search, so clearing the box leaves the last results
				// on screen.
				if(!"".equals(searchEdit.getText().toString()) 
						&& searchEdit.getText().toString() != null
						&& searchEdit.getText().toString().length() != 0)
				searchData(s.toString(), false);

			}
		});
		
		// 键盘搜索键监听
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean handled = false;
				// Only IME_ACTION_SEARCH is consumed. Other editor actions return false and keep
				// their default behaviour.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager)searchEdit.getContext().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					searchData(searchEdit.getText().toString(), true);
					handled = true;
				}
				return handled;
			}
		});

		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
	}
	
	@SuppressLint("NewApi") 
	public boolean handleViewUrl(View v, String url) {
		boolean handled = false;

		return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Each call builds a new loader. Several quick keystrokes therefore send several requests, and
	 * each response replaces the list when it arrives.
	 */
	private void searchData(final String keyword, boolean showProgress) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loaded) {
				showResults(loaded, keyword);
			}

			
			
			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqServiceSearchActivity.this,"错误",errorMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
					
		// The keyword is URL-encoded. When a current org is set, the query also carries
		// addparam_QID and addparam_SQID. Otherwise only the keyword and user id are sent.
		if(OrgPrefs.getCurOrgId() != null) {	// 用户所属社区
			dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?" +
					"dataType=json" + "&cvId=" + "13062" + "&itemId=" + "1" + "&addparam_appType=${APPTYPE}" + "&addparam_SKEY=" +
					NetUtil.urlEncode(keyword) + "&addparam_usrId=" + UserApp.getInstance().getUserId() +
					"&addparam_QID=" + OrgPrefs.getCurSqPId() + "&addparam_SQID=" +OrgPrefs.getCurOrgId();
		}
		else {
			dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?" +
					"dataType=json" + "&cvId=" + "13062" + "&itemId=" + "1" + "&addparam_appType=${APPTYPE}" + "&addparam_SKEY=" +
					NetUtil.urlEncode(keyword) + "&addparam_usrId=" + UserApp.getInstance().getUserId();
		}
		dataLoader.showProgress = showProgress;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}
	
	/**
	 * Replaces the list contents with the new results. If the response has no "itemList", the list
	 * is cleared and its adapter dropped, the views are left as they were.
	 */
	private void showResults(CtDataLoader loader, String keyword) {  
		// The list is cleared before the response is checked. A response without "itemList"
		// therefore still empties the data behind the old adapter.
		items.clear();
		if(loader.dataMap.containsKey("itemList")){
			items.addAll(DataUtil.toMapList(loader.dataMap.get("itemList")));
			if(items.size() == 0) {         // 没有搜索结果
				emptyLayout.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
				resultList.setAdapter(null);	
			}
			else {
				emptyLayout.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
				// A new adapter over the shared items list is created for every non-empty result.
				ServiceItemAdapter apt = new ServiceItemAdapter(this, items); 
				resultList.setAdapter(apt);
			}
		} else
			resultList.setAdapter(null);
	}
}
