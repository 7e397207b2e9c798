/*
 * Runs a keyword search screen whose target is chosen by the "whichSearch" intent extra:
 * "Cultural" or "Instructions". Every text edit and the keyboard's search action build a request
 * URL with the encoded keyword, plus the current org ids when an org is set, and start a
 * CtUrlDataLoader. When the data loads, the response table is turned into row maps. The rows are
 * shown in the list through the adapter for that search type, or the empty layout is shown
 * instead. The views and the results list are shared by both search paths.
 */
package com.lorrazo.sq_find.culture;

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

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.instruction.InstructionItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqCulturalSearchActivity extends Activity {
	
	private EditText searchInput;//搜索框
	private ListView resultList;//显示列表
	private LinearLayout emptyLayout;//无结果时显示空白
	/**
	 * Each response's rows replace this list rather than being appended to it.
	 */
	private List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();// 显示的结果
	/**
	 * Any value other than "Cultural" or "Instructions" makes both typing and the search key start
	 * no request.
	 */
	private String searchType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_events_search);
		searchType = getIntent().getStringExtra("whichSearch");
		searchInput = (EditText) findViewById(R.id.et_search);// 搜索框
		searchInput.setHint("请输入搜索名称");
		resultList = (ListView) findViewById(R.id.searchlist);// 搜索结果
		emptyLayout = (LinearLayout) findViewById(R.id.bs);// 空白

		/**
		 * 搜索框内容变化监听器
		 */
		searchInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Fires on every edit, so typing "ab" sends one request for "a" and one for "ab", both
			// without progress. Clearing the box sends nothing, so the last results stay on
			// screen.
			public void afterTextChanged(Editable s) {
				if (!"".equals(searchInput.getText().toString())
						&& searchInput.getText().toString() != null
						&& searchInput.getText().toString().length() != 0) {
					if(searchType.equals("Cultural")) {
						searchCultural(s.toString(), false);// 联想搜索
					}else if(searchType.equals("Instructions")){
						searchInstructions(s.toString(), false);// 联想搜索
					}
				}
			}
		});
		/**
		 * 搜索键(确认键)监听器
		 */
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed; returning false for other actions leaves
				// them to the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// hidden out input method 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					//搜索结果
					if(searchType.equals("Cultural")) {
						searchCultural(searchInput.getText().toString(), true);
					}else if(searchType.equals("Instructions")){
						searchInstructions(searchInput.getText().toString(), false);
					}
					handled = true;
				}
				return handled;
			}
		});
		
		// Registers urlExecEvent so URL commands raised by tag views are routed into handleUrl.
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
	}

	@SuppressLint("NewApi")
	public boolean handleUrl(View v, String cmdUrl) {
		boolean ret = false;

		return ret;
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity arg0, View arg1, String url) {
			return handleUrl(arg1, url);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The keyword goes URL-encoded into addparam_SKEY. When a current org id exists, addparam_QID
	 * and addparam_SQID also carry the current parent id and org id. ${APPTYPE} is placed in the
	 * URL literally.
	 */
	private void searchCultural(String searchKey, boolean showProgress) {
		CtUrlDataLoader t = new CtUrlDataLoader();
		final String keyword = searchKey;
		// The listener captures this call's keyword, so each request reports its own results even
		// when several requests overlap.
		t.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader dl) {
				showCulturalResults(dl, keyword);
			}

			@Override
			public void onDataError(String error) {
				UserApp.showErrorMsg(SqCulturalSearchActivity.this, "错误", error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast("获取数据操作中止");
			}

			public void afterFetchData() {

			}
		});
		if(OrgPrefs.getCurOrgId() != null) {
		t.custDataUrl = UserApp.getBaseUrl()
		+ "/ct/cvt.nx?isWM=1&cvtId=11242&addparam_appType=${APPTYPE}&addparam_SKEY=" + NetUtil.urlEncode(searchKey) + "&addparam_QID=" + OrgPrefs.getCurSqPId() + "&addparam_SQID=" + OrgPrefs.getCurOrgId();
		}
		else {
		t.custDataUrl = UserApp.getBaseUrl()+ "/ct/cvt.nx?isWM=1&cvtId=11242&addparam_appType=${APPTYPE}&addparam_SKEY=" + NetUtil.urlEncode(searchKey); 		
		}
		// Is true only when the search comes from the keyboard's search action, so requests made
		// while typing show no progress.
		t.showProgress = showProgress;
		t.init(this, 1);
		t.loadData();
	}
	
	/**
	 * Same flow as searchCultural, but it uses cvtId 11241 and its results go to
	 * showInstructionResults.
	 */
	private void searchInstructions(String searchKey, boolean showProgress) {
		CtUrlDataLoader t = new CtUrlDataLoader();
		final String keyword = searchKey;
		t.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader dl) {
				showInstructionResults(dl, keyword);
			}

			@Override
			public void onDataError(String error) {
				UserApp.showErrorMsg(SqCulturalSearchActivity.this, "错误", error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast("获取数据操作中止");
			}

			public void afterFetchData() {

			}
		});
		if(OrgPrefs.getCurOrgId() != null) {
		t.custDataUrl = UserApp.getBaseUrl()
		+ "/ct/cvt.nx?isWM=1&cvtId=11241&addparam_appType=${APPTYPE}&addparam_SKEY=" + NetUtil.urlEncode(searchKey) + "&addparam_QID=" + OrgPrefs.getCurSqPId() + "&addparam_SQID=" + OrgPrefs.getCurOrgId();
		}
		else {
		t.custDataUrl = UserApp.getBaseUrl()+ "/ct/cvt.nx?isWM=1&cvtId=11241&addparam_appType=${APPTYPE}&addparam_SKEY=" + NetUtil.urlEncode(searchKey); 		
		}
		t.showProgress = showProgress;
		t.init(this, 1);
		t.loadData();
	}

	/**
	 * 显示查询后的展览展馆
	 */
	private void showCulturalResults(CtDataLoader dl, String searchKey) {
		results.clear();
		if (dl.dataMap.containsKey("colNameList")) {
			results = DataUtil.getTableRows(dl.dataMap, null, "itemList", "colNameList");
			if (results.size() != 0) {
				emptyLayout.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
				// A new adapter is built for each response, using the new rows and urlExecEvent
				// for URL commands from the rows.
				CulturalCorridorAdapter adapter = new CulturalCorridorAdapter(this, results, urlExecEvent);
				resultList.setAdapter(adapter);
			} else {
				emptyLayout.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
				// Removing the adapter clears the rows of the previous search from the hidden
				// list.
				resultList.setAdapter(null);
			}
		}
	}
	
	/**
	 * 显示查询后的课程
	 */
	private void showInstructionResults(CtDataLoader dl, String searchKey) {
		results.clear();
		if (dl.dataMap.containsKey("colNameList")) {
			results = DataUtil.getTableRows(dl.dataMap, null, "itemList", "colNameList");
			if (results.size() != 0) {
				emptyLayout.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
				InstructionItemAdapter adapter = new InstructionItemAdapter(this, results, urlExecEvent);
				resultList.setAdapter(adapter);
			} else {
				emptyLayout.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
				resultList.setAdapter(null);
			}
		}
	}
}
