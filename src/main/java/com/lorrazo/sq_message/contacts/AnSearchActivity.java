/*
 * Lets the user search for contacts by keyword through the soft keyboard's search action and lists
 * the matches. The editor listener hides the keyboard, rejects a blank keyword, then calls
 * searchContacts, which sends a one-off server request. Its success callback passes the loader to
 * showResults, which replaces the shared resultItems list and switches between the result list and
 * the empty view.
 */
package com.lorrazo.sq_message.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import com.lorrazo.ba.ctact.CtActEnvHelper.OnCtViewUrlExecEvent;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_message.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnSearchActivity extends Activity {
	private EditText searchInput;
	private ListView resultList;
	private LinearLayout emptyView;
	private List<Map<String, Object>> resultItems = new ArrayList<Map<String, Object>>();
	/**
	 * Passes URL clicks from the CT tag UI straight to onExecUrl and returns its boolean to the
	 * helper unchanged.
	 */
	OnCtViewUrlExecEvent urlExecEvent = new OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			return onExecUrl(view, url);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ansearch);
		searchInput = (EditText) findViewById(R.id.et_searchan);
		resultList = (ListView) findViewById(R.id.searchanlist);
		emptyView = (LinearLayout) findViewById(R.id.bs);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the IME search action starts a search. Other actions return false, so the
                // editor handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        			String keyword = searchInput.getText().toString().trim();
					// The keyword is trimmed first, so input made only of spaces counts as empty
					// and shows a prompt instead of sending a request. True is still returned to
					// consume the action.
					if (keyword.equals("") || keyword.length() == 0) {
						UserApp.showMessage("请输入手机号或账户");
						return true;
					}
					searchContacts(keyword);
                    return true;
                } else {
                	return false;
                }
			}
		});
		
		// Builds the CT tag UI for this activity, with urlExecEvent as its URL callback.
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
	}
	
	@SuppressLint("NewApi")
	public boolean onExecUrl(View view, String url) {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void searchContacts(final String keyword) {
		// Each search creates its own loader, and its callback captures that search's keyword for
		// the adapter.
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showResults(loader, keyword);
			}
			
			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(AnSearchActivity.this, "错误", errMsg);
			}
			
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
				return;
			}

			@Override
			public void afterFetchData() {
			}
		});
		// The keyword is URL-encoded before it becomes the SKEY parameter, so spaces or symbols in
		// a phone number or account name cannot break the query string.
		loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=10721&addparam_appType=${APPTYPE}&addparam_SKEY=" + NetUtil.urlEncode(keyword);
        loader.needVerifyCode = true;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}

	private void showResults(CtDataLoader loader, String keyword) {
    	resultItems.clear();
    	// If the response has no colNameList, nothing below runs. resultItems stays cleared, but
    	// the list and empty view keep whatever they showed before.
    	if (loader.dataMap.containsKey("colNameList")) {
    		// resultItems is replaced by the list DataUtil builds from the itemList rows and
    		// colNameList columns. It is not filled in place, so the clear above only has an
    		// effect when colNameList is missing.
    		resultItems = DataUtil.getDataList(loader.dataMap, null, "itemList", "colNameList");
    		if (resultItems.size() != 0) {
    			emptyView.setVisibility(View.GONE);
    			resultList.setVisibility(View.VISIBLE);
	    		// The adapter receives the keyword along with the rows, and a new adapter is set
	    		// on each non-empty result.
	    		FriendSearchAdapter adapter = new FriendSearchAdapter(AnSearchActivity.this, resultItems, keyword);
				resultList.setAdapter(adapter);
    		} else {
	    		emptyView.setVisibility(View.VISIBLE);
	    		resultList.setVisibility(View.GONE);
	    		// Clearing the adapter keeps rows from an earlier search from staying attached to
	    		// the hidden list.
	    		resultList.setAdapter(null);
    		}
    	}
    }
}
