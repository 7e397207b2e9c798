/*
 * A list screen that walks a server-side hierarchy of areas one level at a time and returns the
 * user's choice to the calling activity. A row click at levels 0 to 3 calls loadLevel, which swaps
 * the data URL and refreshes the list. bindData then commits the requested level, records its
 * parent ID and shows a "back" header row. At level 4 the mode decides what happens: pick a
 * sub-area and save it as the community, return an address path, post a membership, or toggle a
 * multi-select checkbox. Each finishing path sets the activity result and closes the activity.
 */
package com.lorrazo.sq_common.selectlist.sq;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseCommunityFragment extends BaseListFragment {
	/**
	 * Current depth shown, where 0 is the top. It changes only in bindData, after the requested
	 * level's data has been bound.
	 */
	public int level = 0;
	/**
	 * Parent ID used to load each level, so the back header can reload level-1 with the ID it was
	 * first loaded with.
	 */
	public SparseArray<String> levelPids = new SparseArray<String>();
	/**
	 * Returned by the item callback's getUrl, so assigning it and refreshing loads a different
	 * level. It starts at the top level with pid 0.
	 */
	private String dataUrl = UserApp.getServerBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11053&pid=0";
	private String parentId = "0";
	/**
	 * Level requested by loadLevel. bindData applies it and then sets it to -1, so later rebinds
	 * leave level alone. Starting at 0 makes the first bind record level 0 with parent "0".
	 */
	private int pendingLevel = 0;
	private View headerView;
	//0:设置社区 1:加入组织 2:多选 3:选择地址
	public int mode=0;
    /**
     * Multi-select choices keyed by row ID, each holding the row map. The whole map may be
     * replaced by the selection passed in the intent.
     */
    private Map<String,Object> selectedItems=new HashMap<>();
	/**
	 * Rows clicked in address mode, one per level from the top down to the current click.
	 */
	private List<Map<String,Object>> selectedAddrs=new ArrayList<>();

	/**
	 * Each selected item's name comes from the display-name key, then orgName, then the short-name
	 * key, and the text "null" counts as missing. Returns null when nothing is selected; otherwise
	 * the trailing comma is cut, so items A and B give the prefix followed by "A,B".
	 */
	public String getSelectedSummary(){
		String result="您已选择:";
		for (Map.Entry<String,Object> item:selectedItems.entrySet()){
			Map<String,Object> mapItem =(Map<String,Object>)item.getValue();
			String name=mapItem.get("显示名称")==null||mapItem.get("显示名称").equals("null")?(String)mapItem.get("orgName"):(String)mapItem.get("显示名称");
			if (null==name||name.equals("null")){
				name =(String)mapItem.get("名称简称");
			}
			result+=name+",";
		}
        return result.equals("您已选择:")?null:result.substring(0, result.length() - 1);
    }
	@Override
	public void setupAdapter() {
		// Selections are loaded before the callback exists, so checkboxes already reflect them on
		// first draw.
		loadSelectedFromIntent();
		levelPids.put(0, "0");
		itemCallback = new BaseListFragment.ItemCallback(){
			@Override
			public String getUrl(ListFragmentBase fragment, String baseUrl) {
				return dataUrl;
			}
			@Override
			public View getView(BaseItemAdapter adapter,int position, View convertView) {
				final Map<String,Object> item=(Map<String,Object>)ChooseCommunityFragment.this.adapter.getItems().get(position);
				String oid=(String)item.get("ID");
				final CheckBox checkbox;
				checkbox=(CheckBox)convertView.findViewById(R.id.checkbox);
				// The checkbox shows only in multi-select mode and only for rows with no category
				// value. Its state is reset from selectedItems on every bind, so a recycled view
				// never keeps a stale check.
				if (item.get("类别") == null && mode == 2) {
					if (selectedItems.containsKey(oid)) {
						checkbox.setChecked(true);
					} else {
						checkbox.setChecked(false);
					}
					checkbox.setVisibility(View.VISIBLE);
				}else {
                    checkbox.setVisibility(View.GONE);
                }
				checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click has already flipped the box, so internal=true makes the map
						// follow the box's new state.
						toggleSelection((CheckBox)v,item,true);
					}
				});
				convertView.findViewById(R.id.lay_orgitem).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (mode == 3){
							// Entries beyond the current level are dropped before adding, so
							// re-clicking at a level replaces that level's entry. For example, at
							// level 2 with four entries, two are removed and the clicked row
							// becomes the third.
							while (selectedAddrs.size()>level){
								selectedAddrs.remove(selectedAddrs.size()-1);
							}
							if (level<4){
								selectedAddrs.add(item);
							}
							else{
								item.put("areaType","1");
								selectedAddrs.add(item);
							}
						}
						// Levels 0 to 3 drill into the clicked row's children at the next level;
						// level 4 triggers the mode's final action.
						switch (level)
						{
							case 0:
							case 1:
							case 2:
								loadLevel(DataUtil.objToStr(item.get("ID")),level+1);
								break;
							case 3:
								loadLevel(DataUtil.objToStr(item.get("ID")),level+1);
								break;
							case 4:
								if (mode == 0 || mode == 3) {
									showSubAreaDialog(item);
								} else if (mode == 1) {
									saveOrgSelection("" + String.valueOf(item.get("ID")));
								} else if (mode == 2) {
									// A row click leaves the box untouched, so internal=false
									// makes toggleSelection flip it itself.
									toggleSelection(checkbox,item,false);
								}
								break;
						}
					}});
				return convertView;
			}
		};
		super.setupAdapter();
	}

	private void loadSelectedFromIntent(){
		String myOrgData = this.getActivity().getIntent().getStringExtra("myOrgData");
		if (myOrgData!=null) {
			selectedItems=DataUtil.jsonToMap(myOrgData);
		}
	}


	@Override
	protected void bindData() {
		// The display-name key is set to the short name when present and non-empty, and to the
		// full name otherwise. For example, an empty short name falls back to the full name.
		List<Map<String,Object>> lstData = adapter.getItems();
		for (Map<String,Object> mi : lstData) {
			String orgName = DataUtil.objToStr(mi.get("名称"));
			String dispName = DataUtil.objToStr(mi.get("名称简称"));
			if (mi.get("名称简称") != null){
				dispName = DataUtil.objToStr(mi.get("名称简称"));
				if(dispName.length()<=0) {
					dispName = orgName;
				}
			}else {
				dispName = orgName;
			}
			mi.put("显示名称", dispName);
		}
		super.bindData();
		// Runs once per loadLevel request, because pendingLevel is reset to -1 at the end.
		if (pendingLevel>=0){
			level = pendingLevel;
			levelPids.put(level, parentId);
			ChooseCommunityActivity a=(ChooseCommunityActivity)getActivity();
			if (mode == 3){
				// In address mode the OK button appears from level 3 on.
				if (pendingLevel>= 3){
					a.setOkButtonVisible(true);
				}else {
					a.setOkButtonVisible(false);
				}
			}
			pendingLevel = -1;
		}
		// The header is created once and reused. Removing it before adding keeps it from appearing
		// twice, and it shows only below the top level.
		if (headerView==null)
		{
			headerView = getActivity().getLayoutInflater().inflate(R.layout.act_choose_community_item, null);
			((TextView)headerView.findViewById(R.id.textView)).setText("返回上一级");
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Reloads the parent level with its stored parent ID; in address mode it also
					// drops the last path entry.
					loadLevel(levelPids.get(level-1),level-1);
					if (mode == 3){
						if (selectedAddrs.size()>0){
							selectedAddrs.remove(selectedAddrs.size()-1);
						}
					}
				}})
			;
		}
		listView.removeHeaderView(headerView);
		if (level>0)
			listView.addHeaderView(headerView);
		listView.setSelection(0);
	}
	
	private void loadLevel(String pid,int onLevel)
	{
		// This only records the request; level itself changes in bindData once refresh binds the
		// result. Targets 4 and 5 share one data source, filtered by addparam_QID at 4 and by pid
		// at 5; every other level uses the starting source with pid.
		pendingLevel = onLevel;
		parentId = pid;
		if (onLevel == 5){
			dataUrl = UserApp.getServerBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11141&pid="+pid;
		}
		else if (onLevel == 4){
			dataUrl = UserApp.getServerBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11141&addparam_QID="+pid;
		}
		else{
			dataUrl = UserApp.getServerBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11053&pid="+pid;
		}
		refresh(false);
	}
	
	/**
	 * Posts a new record holding the org ID and the current user's ID and real name. On success it
	 * clears the REFRESH_ORG_LIST user field and closes with RESULT_OK. An error shows an alert
	 * and a cancel shows a message; in both cases the screen stays open.
	 */
	private void saveOrgSelection(String oid){
		CtUrlDataLoader r = new CtUrlDataLoader();
		r.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				ParamUtils.clearUserFields("REFRESH_ORG_LIST");
				ChooseCommunityFragment.this.getActivity().setResult(Activity.RESULT_OK);
				ChooseCommunityFragment.this.getActivity().finish();
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(ChooseCommunityFragment.this.getActivity(), "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void afterFetchData() {
			}});
		r.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=10722";
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("main.组织编号", oid);
		params.put("main.成员编号",UserApp.getInstance().getUserId());
		params.put("main.成员名称",UserApp.getInstance().getRealName());
		r.postParams = params;
		r.cacheExpireTm = 0;
		r.init(getActivity(), 1);
		r.loadData();
	}

	private void submitCommunitySelection(final Map<String,Object> mapItem, final Map<String,Object> subAreaItem) {
		CtUrlDataLoader r = new CtUrlDataLoader();
		r.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// With no itemList in the response nothing happens and the screen stays open.
				if (loader.dataMap.get("itemList") == null){
					return;
				}
				if (mode == 0){
					List<Map<String, Object>> lstData = DataUtil.toMapList(loader.dataMap.get("itemList"));
					SparseArray<String> listPids = new SparseArray<>();
					listPids.put(0, "0");
					int curLevel;
					// Rebuilds the parent chain from the returned rows. Starting at "0", each
					// level from 1 to 4 takes the first row whose PID equals the previous level's
					// ID. For example, rows {ID 10, PID 0} and {ID 20, PID 10} give level 1 = "10"
					// and level 2 = "20". Once a level has no match, every later lookup compares
					// against null and also finds none.
					for (curLevel = 1 ; curLevel < 5 ; curLevel++){
						for (Map<String, Object> item : lstData) {
							if (("" + item.get("PID")).equals(listPids.get(curLevel - 1, null))) {
								listPids.put(curLevel, "" + item.get("ID"));
								break;
							}
						}
					}
					CommunityHelper.saveCommunity(getActivity(), mapItem, listPids,subAreaItem);
					// Role flags are refreshed only for a logged-in user, using the IDs just
					// saved.
					if (UserApp.getInstance().isLoggedIn()) {
						OrgRoleManager.getInstance().refreshAdminFlags(OrgPrefs.getCurSqPId(), OrgPrefs.getCurOrgId(),
								getActivity().getApplicationContext(),true);
						OrgRoleManager.getInstance().refreshRoleFlags(getActivity().getApplicationContext(),OrgPrefs.getCurXqId(),true);
					}
					ChooseCommunityFragment.this.getActivity().setResult(Activity.RESULT_OK);
				}else if (mode == 1){
					ParamUtils.clearUserFields("REFRESH_ORG_LIST");
					ChooseCommunityFragment.this.getActivity().setResult(Activity.RESULT_OK);
				}else if (mode == 2){
					Intent in=new Intent();
					in.putExtra("data",DataUtil.mapToJson(mapItem));
					ChooseCommunityFragment.this.getActivity().setResult(Activity.RESULT_OK,in);
				}
				ChooseCommunityFragment.this.getActivity().finish();
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(ChooseCommunityFragment.this.getActivity(), "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void afterFetchData() {
			}});
		r.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1"
				+ "&addparam_SQId=" + mapItem.get("ID") + "&addparam_userId=" + UserApp.getInstance().getUserId();
		r.cacheExpireTm = 0;
		r.init(getActivity(), 1);
		r.loadData();
	}

    public void finishWithAddress(Map item){
        // A null item means the sub-area was skipped, and the path is returned as it stands.
        // Otherwise the item is tagged areaType "1", named from its full name and appended. The
        // path goes back as JSON under "addr" in the "jddata" extra.
        if (item!=null)
        {
            item.put("areaType", "1");
            item.put("显示名称", DataUtil.objToStr(item.get("名称")));
            selectedAddrs.add(item);
        }
        Map<String,Object> mapData = new HashMap<>();
        mapData.put("addr", selectedAddrs);

        String jddata = DataUtil.mapToJson(mapData);
        Intent in=new Intent();
        in.putExtra("jddata",jddata);
        getActivity().setResult(Activity.RESULT_OK, in);
        getActivity().finish();
    }

	private void showSubAreaDialog(final Map<String, Object> mapItem){
		CtUrlDataLoader r = new CtUrlDataLoader();
		r.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// The dialog shows only for a non-empty item list; otherwise the flow continues
				// with no sub-area.
				if (loader.dataMap.get("itemList") != null && loader.dataMap.get("itemList") instanceof List && ((List)loader.dataMap.get("itemList")).size() > 0){
					final List<Map<String,Object>> list = DataUtil.toRowList(loader.dataMap, null, "itemList", "colNameList");
					// Entry 0 is the "no selection" option, so dialog index which maps to list
					// index which-1. Each child is labelled with its short name, or its full name
					// if the short name is empty.
					String[] items = new String[list.size() + 1];
					items[0] = "不选择小区";
					for (int i = 0; i < list.size() ; i++){
						String itemName = DataUtil.objToText(list.get(i).get("名称简称"));
						if (itemName.length() == 0){
							itemName = DataUtil.objToText(list.get(i).get("名称"));
						}
						items[i+1] = itemName;
					}
					UserApp.createAlertBuilder(ChooseCommunityFragment.this.getActivity())
							.setItems(items,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which > 0) {
								onAreaChosen(mapItem,list.get(which-1));
							}else {
								onAreaChosen(mapItem,null);
							}
						}
					})
							.setTitle("选择所在小区")
							.setNegativeButton("取消",null)
							.create()
							.show();

				}else {
					onAreaChosen(mapItem,null);
				}
			}
			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(ChooseCommunityFragment.this.getActivity(), "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("操作中止");
			}

			@Override
			public void afterFetchData() {
			}});
		r.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid="+mapItem.get("ID");
		r.init(getActivity(), 1);
		r.loadData();
	}

	/**
	 * Address mode finishes with the collected path; every other mode submits the community with
	 * the chosen sub-area.
	 */
	private void onAreaChosen(Map<String, Object> mapItem,Map<String, Object> subAreaItem){
		if (mode == 3){
			finishWithAddress(subAreaItem);
		}else {
			submitCommunitySelection(mapItem,subAreaItem);
		}
	}

    public Map<String,Object> getSelectedItems(){
        return selectedItems;
    }

	/**
	 * The key is the row's ID. With internal true the map follows the box state. With internal
	 * false a checked box whose ID is in the map is unchecked and removed, and an unchecked box is
	 * checked and added. A checked box whose ID is absent is left as is. A toast shows the summary
	 * only while something remains selected.
	 */
	public void toggleSelection(CheckBox checkBox ,Map<String, Object> item,boolean internal ) {
		String key=(String)item.get("ID");
		if (internal){
			if (checkBox.isChecked()){
				selectedItems.put(key,item);
			}else {
				if (selectedItems.containsKey(key)) {
					selectedItems.remove(key);
				}
			}
		}else {
			if (checkBox.isChecked()){
				if (selectedItems.containsKey(key)){
					checkBox.setChecked(false);
					selectedItems.remove(key);
				}
			}else {
				checkBox.setChecked(true);
				selectedItems.put(key,item);
			}
		}
		if (getSelectedSummary()!=null)
			UserApp.showShortToast(getContext(),getSelectedSummary());
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Any returned intent is read, whatever the request or result code. Its org JSON is added
		// under its ID only when that ID is new, so existing entries are kept.
		if (data != null){
            Map<String,Object> mapOrg=DataUtil.jsonToMap(data.getStringExtra("orgMapStr"));
			String orgId=(String)mapOrg.get("ID");
			if (orgId!=null&&!selectedItems.containsKey(orgId))
			selectedItems.put(orgId, mapOrg);
			UserApp.showShortToast(getContext(), getSelectedSummary());
		}
	}
}
