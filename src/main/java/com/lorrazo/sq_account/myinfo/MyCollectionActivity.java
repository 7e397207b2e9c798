/*
 * Loads the current user's collection from the server and shows it in a FavoriteListAdapter, or
 * shows an empty layout when there is none. initViews finds the views, then starts
 * loadCollections, whose success callback calls showList. handleUrl returns false, so URLs from
 * the adapter and tag UI are never consumed here.
 */
package com.lorrazo.sq_account.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.wisq_account.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyCollectionActivity extends Activity {
		
	/**
	 * One list instance is kept for the whole screen and given to the adapter; showList empties
	 * and refills it on each reply.
	 */
	private List<Map<String,Object>>  items = new ArrayList<Map<String,Object>>();
	private LinearLayout  emptyLayout;
	private ListView listView;
	private FavoriteListAdapter adapter; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_mycollection);		
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(MyCollectionActivity.this, "middle_title", "我的收藏");
		initViews();
		setupContent();
		
	}
	
	private void initViews(){
		emptyLayout = (LinearLayout)findViewById(R.id.nodata);	
		listView = (ListView)findViewById(R.id.listview);
		// The load starts only after both views are found, because showList uses them when the
		// reply arrives.
		loadCollections();
	}

	private void setupContent() {
	}
	
	@SuppressLint("NewApi")
	public boolean handleUrl(final View v, String url) {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void loadCollections(){
		CtUrlDataLoader urlData = new CtUrlDataLoader();    
	  	urlData.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {    
	  		@Override
	  		public void onDataLoaded(CtDataLoader tag) {
	  			showList(tag);
	  		}
	  		@Override
	  		public void onDataError(String e) {
	  			UserApp.showAlert(MyCollectionActivity.this,"错误",e);
	  		}
	  		@Override
	  		public void onDataCanceled() {
	  			UserApp.showMessage("获取数据操作中止");
	  		}
	  		@Override
	  		public void afterFetchData() {
	  		}
	  	});
	  	// The request is built from the logged-in user id, and cacheExpireTm of 0 keeps it from
	  	// coming back from the cache.
	  	urlData.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11521&itemId=1&addparam_USRID="+ UserApp.getInstance().getUserId() + "&addparam_appType=${APPTYPE}";
	  	urlData.cacheExpireTm = 0L;
	  	urlData.init(this, 1);
	  	urlData.loadData();
	  	
	}
	
	private void showList(CtDataLoader tag){
		// The list is cleared before the check, so a reply without "itemList" empties the data and
		// the adapter but leaves the views as they were.
		items.clear();
  		if(tag.dataMap.containsKey("itemList")){
  			items.addAll( DataUtil.toList(tag.dataMap.get("itemList")));
  			// For example, an "itemList" with 0 entries shows the empty layout, and one with 3
  			// entries hides it and shows the list.
  			if(items.size()>0){
  				emptyLayout.setVisibility(View.GONE);
  				listView.setVisibility(View.VISIBLE);
  				// The adapter is made on the first reply that has items; later replies pass the
  				// list again and notify it.
  				if(adapter==null){
  					adapter = new FavoriteListAdapter(MyCollectionActivity.this, items,urlExecEvent);
  					listView.setAdapter(adapter);
  				}else{
  					adapter.setItems(items);
  					adapter.notifyDataSetChanged();
  				}
  				
  			} else
  			{
  				emptyLayout.setVisibility(View.VISIBLE);
  				listView.setVisibility(View.GONE);
  			}
  		} else if (adapter != null)
  			adapter.notifyDataSetChanged();
	}
	
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View iv, String url) {
				return handleUrl(iv, url);
		}
	};
}
