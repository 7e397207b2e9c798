/*
 * Searches communities by keyword and returns the one the user taps, handling the choice according
 * to the "chooseType" intent extra. Each text change or search key press calls searchCommunities,
 * whose response replaces resultList and the adapter in showResults. A tap routes by chooseType:
 * types 0 and 3 first load sub-areas in chooseSubArea and offer a picker dialog, type 1 goes
 * straight to finishWithSelection, and type 2 returns the map at once. finishWithSelection sends
 * one more request and, once it answers, saves or packs the choice for its type and finishes.
 */
package com.lorrazo.sq_common.selectlist.sq;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCommunityActivity extends Activity {
	private LinearLayout emptyView;
	private EditText searchEdit;
	private ListView searchList;
	/**
	 * Replaced on every search response; the click handler indexes it by the adapter's item ID,
	 * which equals the row position.
	 */
	private List<Map<String, Object>> resultList = new ArrayList<Map<String,Object>>();
	/**
	 * Only 0 to 3 are handled; any other value makes a tap do nothing.
	 */
	private int chooseType = 0;		//选中小区后的处理方式，默认为0
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search_community);
		// The value arrives as a String extra and falls back to 0.
		chooseType = DataUtil.getIntOrDefault(getIntent().getStringExtra("chooseType"), 0);
		searchEdit = (EditText) this.findViewById(R.id.et_search);
		searchList = (ListView) this.findViewById(R.id.searchlist);
		emptyView = (LinearLayout) this.findViewById(R.id.bs);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only non-blank text starts a search, without a progress display, but the
				// untrimmed text is sent; each keystroke issues its own request. Clearing the
				// field leaves the last results showing.
				if (searchEdit.getText().toString().trim().length() > 0) {
					searchCommunities(s.toString(), false);
				}
				
			}
		});
		
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// The search key hides the keyboard and searches with progress shown, and here
				// blank text is not filtered out; returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager m = (InputMethodManager) searchEdit.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			  		m.hideSoftInputFromWindow(SearchCommunityActivity.this.getCurrentFocus()
			  		.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			  		searchCommunities(searchEdit.getText().toString(), true);
			  		ret = true;
				}
				return ret;
			}
		});
		
		// urlExecListener is a field initializer, so it is already set when onCreate runs.
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		searchList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
				// The range check keeps a click from indexing past a resultList that a later
				// search has replaced.
				if (id >= 0 && id < resultList.size()) {
					Map<String, Object> m = resultList.get((int)id);
					switch (chooseType) {
					case 0:
						chooseSubArea(m);
						break;
					// Type 2 returns the map right away with no sub-area lookup or save. Type 1
					// goes straight on with no sub-area.
					case 1:
						finishWithSelection(m, null);
						break;
					case 2:
						// This path returns the map under "orgMapStr", while type 2 in
						// finishWithSelection uses "data".
						String orgMapStr = DataUtil.mapToString(m);
						Intent intent = new Intent();
						intent.putExtra("orgMapStr", orgMapStr);
						setResult(RESULT_OK, intent);
						finish();
						break;
					case 3:
						chooseSubArea(m);
						break;
					default:
						break;
					}
				}

			}
		});
	}
	
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		public boolean doExecUrl(Activity act, View view, String url) {
			return onViewUrlExec(view, url);
		}
	};

	/**
	 * Returns false for every view and URL.
	 */
	public boolean onViewUrlExec(View view, String url) {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void searchCommunities(final String keyword, boolean showProgress) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new OnCtDataEvent() {
			
			@Override
			public void onDataLoaded(CtDataLoader dcl) {
				showResults(dcl, keyword);
			}
			
			@Override
			public void onDataError(String errmsg) {
				UserApp.showAlert(SearchCommunityActivity.this, "错误", errmsg);
			}
			
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}
			
			@Override
			public void afterFetchData() {
			}
		});
		
		// The keyword is URL-encoded before it is appended, unlike the IDs in the other requests.
		dl.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11054&addparam_appType=${APPTYPE}&addparam_SKEY=" + NetUtil.urlEncode(keyword); 
		dl.showProgress = showProgress;
		dl.needVerifyCode = true;
		dl.cacheExpireTm = 0;
		dl.init(this, 1);
		dl.loadData();
	}
	
	private void showResults(CtDataLoader dcl, String keyword) {
		// If the response lacks "colNameList", the list is only cleared and the visibility of the
		// list and empty views is left as it was.
		resultList.clear();
		if (dcl.dataMap.containsKey("colNameList")) {
			resultList = DataUtil.extractListFromMap(dcl.dataMap, null,
					"itemList", "colNameList");
			if (resultList.size() != 0) {
				emptyView.setVisibility(View.GONE);
				searchList.setVisibility(View.VISIBLE);
				CommunityListAdapter adapter = new CommunityListAdapter(this, resultList, keyword);
				searchList.setAdapter(adapter);
			} else {
				// For no results, the empty view is shown and the adapter is detached from the
				// list.
				emptyView.setVisibility(View.VISIBLE);
				searchList.setVisibility(View.GONE);
				searchList.setAdapter(null);
			}
		}

	}
	
	/**
	 * Loads the sub-areas under the community's ID and lets the user pick one, or none, before
	 * moving on to finishWithSelection.
	 */
	private void chooseSubArea(final Map<String, Object> m) {
		CtUrlDataLoader dcl = new CtUrlDataLoader();
		dcl.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader dl) {
				if (dl.dataMap.get("itemList") != null && dl.dataMap.get("itemList") instanceof List && ((List<Map<String, Object>>)dl.dataMap.get("itemList")).size() > 0) {
					final List<Map<String, Object>> list = DataUtil.extractListFromMap(dl.dataMap, null,"itemList", "colNameList");
					// Slot 0 holds the "不选择小区" entry, so sub-area i sits at index i + 1; each
					// label uses "名称简称", or "名称" when that is empty. With two sub-areas the array
					// has 3 entries.
					final String[] items = new String[list.size() + 1];
					items[0] = "不选择小区";
					for (int i = 0; i < list.size(); ++i) {
						String name = DataUtil.toPlainString(list.get(i).get("名称简称"));
						if (name.length() == 0) {
							name = DataUtil.toPlainString(list.get(i).get("名称"));
						}
						items[i + 1] = name;
					}
					UserApp.createAlertBuilder(SearchCommunityActivity.this)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The index is shifted back by one, so tapping entry 2 selects
							// list.get(1); entry 0 continues with no sub-area.
							if (item > 0) {
								finishWithSelection(m, list.get(item - 1));
							} else {
								finishWithSelection(m, null);
							}
						}
					}).setTitle("选择所在小区")
					.setNegativeButton("取消", null).create().show();
				} else {
					// A community with no sub-areas continues at once with a null sub-area.
					finishWithSelection(m, null);
				}
			}

			@Override
			public void onDataError(String errmsg) {
				UserApp.showAlert(SearchCommunityActivity.this, "错误", errmsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void afterFetchData() {
				
			}
		});
		
		dcl.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + String.valueOf(m.get("ID"));
		dcl.init(this, 1);
		dcl.loadData();
	}
	
	/**
	 * Sends the community ID and the user ID in one request, and acts only on a response that
	 * contains "itemList"; otherwise the activity stays open.
	 */
	private void finishWithSelection(final Map<String, Object> m, final Map<String, Object> subArea) {
		CtUrlDataLoader dcl = new CtUrlDataLoader();
		dcl.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader dl) {
				if (dl.dataMap.get("itemList") != null) {
					if (chooseType == 0) {
						List<Map<String, Object>> list = DataUtil.toMapList(dl.dataMap.get("itemList"));
						// 从根节点"0"开始，按 PID 逐级找出各层区域的 ID
						SparseArray<String> areaTrees = new SparseArray<String>();
						// Builds the area path level by level: level 0 is "0", and each of levels
						// 1 to 4 takes the first item whose PID matches the previous level's ID.
						// Items {ID 5, PID 0} and {ID 12, PID 5} give {0:"0", 1:"5", 2:"12"};
						// levels 3 and 4 stay unset because no PID matches.
						areaTrees.put(0, "0");
						for (int i = 1; i < 5; ++i) {
							for (Map<String, Object> obj : list) {
								if (("" + obj.get("PID")).equals(areaTrees.get(i - 1, null))) {
									areaTrees.put(i, "" + obj.get("ID") );
									break;
								}
							}
						}
						CommunityHelper.saveCommunity(SearchCommunityActivity.this, m, areaTrees, subArea);
						
						// The flags are refreshed only for a logged-in user, and only after
						// saveCommunity, so the OrgPrefs getters are read once the new selection
						// has been written.
						if (UserApp.getInstance().isLoggedIn()) {
							OrgRoleManager.getInstance().refreshAdminFlags(OrgPrefs.getCurSqPId(), OrgPrefs.getCurOrgId(), getApplicationContext(), true);
							OrgRoleManager.getInstance().refreshRoleFlags(getApplicationContext(),OrgPrefs.getCurXqId(), true);
						}
						setResult(RESULT_OK);
					} else if (chooseType == 1) {
						// Type 1 saves nothing and only clears "REFRESH_ORG_LIST" before
						// returning.
						ParamUtils.clearUserFields("REFRESH_ORG_LIST");
						setResult(RESULT_OK);
					} else if (chooseType == 2) {
						Intent intent = new Intent();
						intent.putExtra("data", DataUtil.mapToString(m));
						setResult(RESULT_OK, intent);
					} else if (chooseType == 3) {
						List<Map<String, Object>> addrList = new ArrayList<Map<String,Object>>();
						// Type 3 adds "areaType" and "显示名称" to the passed maps themselves, then
						// returns {"addr": [community, sub-area]} under "jddata".
						m.put("areaType", "1");
						m.put("显示名称", DataUtil.toStringValue(m.get("名称")));
						addrList.add(m);
						// A null or empty sub-area is left out, so the list then holds only the
						// community.
						if (subArea != null && subArea.size() > 0) {
							subArea.put("areaType", "1");
							subArea.put("显示名称", DataUtil.toStringValue(subArea.get("名称")));
							addrList.add(subArea);
						}
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("addr", addrList);
						String addrStr = DataUtil.mapToString(result);
						Intent intent = new Intent();
						intent.putExtra("jddata", addrStr);
						setResult(RESULT_OK, intent);
					}
					// Reached for any chooseType once "itemList" is present, including types that
					// set no result.
					finish();
				}
			}

			@Override
			public void onDataError(String errmsg) {
				UserApp.showAlert(SearchCommunityActivity.this, "错误", errmsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void afterFetchData() {
				
			}
		});
		
		// The community ID and the user ID are appended without URL encoding.
		dcl.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1&addparam_SQId=" + m.get("ID") + "&addparam_userId=" + UserApp.getInstance().getUserId();
		dcl.cacheExpireTm = 0;
		dcl.init(this, 1);
		dcl.loadData();
	}
}
