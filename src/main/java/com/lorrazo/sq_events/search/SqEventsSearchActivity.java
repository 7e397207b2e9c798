/*
 * Hosts a search box and a result list for events. Each text change with a non-blank keyword
 * starts a search with no progress display. The keyboard's search action hides the keyboard and
 * starts one with progress, or prompts when the box is blank. loadSearch builds the request URL
 * and hands the loaded data to showResults, which refills the shared resultItems list and sets
 * either a new adapter or the empty view. URL clicks in the tag UI are routed through
 * urlExecListener to handleUrlExec.
 */
package com.lorrazo.sq_events.search;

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
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_events.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqEventsSearchActivity extends Activity{
	private EditText searchEdit;
	private ListView listView;
	private LinearLayout emptyView;
	private List<Map<String, Object>> resultItems = new ArrayList<Map<String, Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_events_search);
		searchEdit = (EditText)findViewById(R.id.et_search);
		listView = (ListView)findViewById(R.id.searchlist);
		emptyView = (LinearLayout)findViewById(R.id.bs);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// The blank check uses the trimmed text, but the query sent is the untrimmed
				// editable text.
				String kw = searchEdit.getText().toString().trim();
				if("".equals(kw) || kw.length()==0){
					return;
				}else{
					loadSearch(arg0.toString(),false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) searchEdit.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					String kw = searchEdit.getText().toString().trim();
					if("".equals(kw) || kw.length()==0){
						// A blank keyword shows a prompt and still consumes the action.
						UserApp.showMessage("请输入搜索名称");
						return true;
					}else{
						loadSearch(kw,true);
					}
					return true;
				}
				// Other editor actions return false so their default handling continues.
				return false;
			}

		});
		CtActEnvHelper.createCtTagUI(this,null,urlExecListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	};
	private void loadSearch(final String query,boolean showProgress){
		// Each call builds its own loader and callbacks, so every keystroke search is a separate
		// request.
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new OnCtDataEvent() {
			
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showResults(loader, query);
			}
			
			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(SqEventsSearchActivity.this, "错误", errMsg);
			}
			
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}
			
			@Override
			public void afterFetchData() {
				
			}
		});
		// With a current XqId set, the request also carries QID from getCurSqPId and SQID;
		// otherwise only the encoded keyword is sent. ${APPTYPE} is passed through as written.
		if(OrgPrefs.getCurXqId() != null){
			loader.custDataUrl = UserApp.getServerBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=12262&itemId=1&addparam_appType=${APPTYPE}&addparam_SKEY="+NetUtil.urlEncode(query)+"&addparam_QID=" + OrgPrefs.getCurSqPId() + "&addparam_SQID" + "=" + OrgPrefs.getCurXqId();
		}else{
			loader.custDataUrl = UserApp.getServerBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=12262&itemId=1&addparam_appType=${APPTYPE}&addparam_SKEY="+NetUtil.urlEncode(query);
		}
		// The URL and progress flag are set on the loader before init and loadData run.
		loader.showProgress = showProgress;
		loader.init(this, 1);
		loader.loadData();
	}
	private void showResults(CtDataLoader loader, String key) {
		// Results are cleared before filling. If the response has no itemList, the list drops its
		// adapter, and the list and empty view keep their previous visibility.
		resultItems.clear();
		if(loader.dataMap.containsKey("itemList")){
			resultItems.addAll(DataUtil.toMapList(loader.dataMap.get("itemList")));
			if(resultItems.size()!=0){
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// A new adapter is built over the same resultItems list on every non-empty result.
				SearchResultAdapter adapter = new SearchResultAdapter(this, resultItems);
				listView.setAdapter(adapter);
			}else{
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				listView.setAdapter(null);
			}
		} else
			listView.setAdapter(null);
	};
	@SuppressLint("NewApi")
	public boolean handleUrlExec(View v,String url){
		// Returns false for any view and URL.
		return false;
	}
	/**
	 * A field initializer, so it is assigned at construction and is already set when onCreate
	 * passes it to createCtTagUI.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent(){
        public boolean doExecUrl(Activity ctx, View v, String url){
            return handleUrlExec(v, url);
        }
    };
}
