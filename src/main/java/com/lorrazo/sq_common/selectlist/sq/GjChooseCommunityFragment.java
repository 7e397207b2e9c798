/*
 * Shows the level-by-level community list and handles taps on it. Clicking a row at level 0 calls
 * loadLevel for level 1. loadLevel records a pending level and parent id, swaps the dataUrl that
 * getUrl returns, and reloads. onLoadFinished then commits the pending values into level and
 * levelPath and shows a "back one level" header whenever level > 0. At level 1 a tap acts on
 * chooseType, which the host activity sets: it opens the sub-entry picker and submits, joins the
 * organisation, or returns the row.
 */
package com.lorrazo.sq_common.selectlist.sq;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择小区Fragment
 * 按层级逐级加载列表，可通过"返回上一级"回到上一层。
 */
public class GjChooseCommunityFragment extends BaseListFragment {

    /**
     * Changes only in onLoadFinished, so it describes the list currently shown, not the one being
     * fetched.
     */
    public int level = 0; // 当前显示层级
    /**
     * Maps each level to the parent id used to load it; the back header reads the entry one level
     * up.
     */
    public SparseArray<String> levelPath = new SparseArray<String>();
    /**
     * Built lazily on the first finished load and reused afterwards.
     */
    private View headerView;
    /**
     * Starts at the root query; loadLevel replaces it and getUrl returns it.
     */
    private String dataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?cvtId=17200&isWM=1";
    private String parentId = "0";
    /**
     * -1 means nothing is pending. The initial 0 makes the first finished load commit level 0 with
     * parentId "0".
     */
    private int pendingLevel = 0;
    /**
     * Read only inside click handlers.
     */
    public int chooseType = 0; // 0=切换小区, 1=加入/添加组织, 2=返回选择结果

    @Override
    public void setupAdapter()
    {
        levelPath.put(0, "0");
        this.adapterCallback = new AdapterCallback() {
            @Override
            public View getView(BaseItemAdapter adapter, final int position,
                                View convertView) {
                // The row is taken by position when the view is bound. A new listener is set on
                // every bind, replacing the one left on a recycled view.
                final Map<String, Object> item = listBase.getDataList().get(position);
                convertView.findViewById(R.id.lay_orgitem).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decided by the level at the moment of the click. Levels other than 0 and
                        // 1 have no case, so a tap there does nothing.
                        switch (level){
                            case 0:
                                // For example, tapping a row with ID "7" at level 0 calls
                                // loadLevel("7", 1).
                                loadLevel(DataUtil.toStr(item.get("ID")), level+1);
                                break;
                            case 1:
                                if(chooseType == 0){ // 切换小区
                                    showCommunityPicker(item);
                                }else if(chooseType == 1){ // 加入/添加组织
                                    joinOrganization(""+item.get("ID"));
                                }else if(chooseType == 2){ // 返回选择结果
                                    Intent result = new Intent();
                                    result.putExtra("data", DataUtil.encodeMap(item));
                                    getActivity().setResult(android.app.Activity.RESULT_OK, result);
                                    getActivity().finish();
                                }
                                break;
                        }
                    }
                });
                return convertView;
            }

            @Override
            public String getUrl(ListFragmentBase fragment, String nextToken) {
                // nextToken is ignored, so every request fetches whatever dataUrl currently holds.
                return dataUrl;
            }
        };

        super.setupAdapter();
    }

    @Override
    protected void onLoadFinished() {
        // Adds a display-name field to each row before the base class handles the finished load. A
        // non-empty short name wins over the full name; otherwise the full name stays.
        for(Map<String, Object> item : listBase.getDataList()){
            String displayName = DataUtil.toStr(item.get("名称"));
            if(item.get("名称简称")!=null){
                String nameReduce = DataUtil.toStr(item.get("名称简称"));
                if(nameReduce.length()>0)
                    displayName = nameReduce;
            }
            item.put("显示名称", displayName);
        }
        super.onLoadFinished();

        // Commits the navigation that loadLevel requested. For example, after loadLevel("7", 1)
        // finishes, level becomes 1 and levelPath[1] becomes "7".
        if(pendingLevel>=0){
            level = pendingLevel;
            levelPath.put(level, parentId);
            pendingLevel = -1;
        }

        // 创建"返回上一级"Header
        if(headerView == null){
            // Reuses the nearby-item row layout for the header.
            headerView = getActivity().getLayoutInflater().inflate(R.layout.act_choose_community_item, null);
            TextView tv = (TextView) headerView.findViewById(R.id.textView);
            tv.setText("返回上一级");
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes up one level using the stored parent. For example, from level 1 this
                    // calls loadLevel(levelPath[0] = "0", 0), which selects the root query.
                    loadLevel(levelPath.get(level-1), level-1);
                }
            });
        }

        // Removed first so the header is never added twice, and it stays off the list at level 0.
        listView.removeHeaderView(headerView);
        if(level>0){
            listView.addHeaderView(headerView);
        }
        listView.setSelection(0); // 滚动到第一个
    }

    /**
     * 加载指定层级的数据
     */
    private void loadLevel(String parentId, int level){
        // Stored until onLoadFinished; level itself does not change until the load finishes.
        this.pendingLevel = level;
        this.parentId = parentId;
        // Level 2 queries by pid, level 1 by addparam_QID, and any other level uses the root
        // query.
        if(level == 2){
            dataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + parentId;
        }else if(level == 1){
            dataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&addparam_QID=" + parentId;
        }else{
            dataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?cvtId=17200&isWM=1";
        }
        reload(false);
    }

    /**
     * 加入组织
     */
    private void joinOrganization(String orgId){
        // Posts a record made of the organisation id, the user's id and the user's real name. On
        // success it clears the "REFRESH_ORG_LIST" user fields and finishes with RESULT_OK.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                ParamUtils.clearUserFields("REFRESH_ORG_LIST");
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override
            public void onDataError(String errormessage) {
                UserApp.showAlert(getActivity(), "错误", errormessage);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
                // Ignore
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=10722";
        Map<String, Object> postData = new HashMap<String, Object>();
        postData.put("main.组织编号", orgId);
        postData.put("main.成员编号", UserApp.getInstance().getUserId());
        postData.put("main.成员名称", UserApp.getInstance().getRealName());
        loader.postParams = postData;
        // Expiry 0 is set for this post only.
        loader.cacheExpireTm = 0;
        loader.init(getActivity(), 1);
        loader.loadData();
    }

    /**
     * 提交选择结果
     */
    private void submitSelection(final Map<String, Object> item, final Map<String, Object> gjInfo) {
        // Same flow as the activity's submitSelection, but it sets the result on and finishes the
        // host activity.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (loader.dataMap.get("itemList") == null) {
                    return;
                }

                if(chooseType == 0){ // 切换小区
                    List<Map<String, Object>>dataList = DataUtil.toMapList(loader.dataMap.get("itemList"));
                    // This local shadows the levelPath field, so rebuilding the saved path leaves
                    // the fragment's navigation path untouched.
                    SparseArray<String> levelPath = new SparseArray<String>();
                    levelPath.put(0, "0");
                    for(int lv=1; lv<5; ++lv){
                        // Walks levels 1 to 4 from root "0", each taking the first row whose PID
                        // matches the previous level's ID. The loop variable shadows the captured
                        // item only inside the loop.
                        for(Map<String, Object> item : dataList){
                            if((""+item.get("PID")).equals(levelPath.get(lv-1, null))){
                                levelPath.put(lv, ""+item.get("ID"));
                                break;
                            }
                        }
                    }
                    CommunityHelper.saveCommunity(getActivity(),
                            item,
                            levelPath,
                            gjInfo
                    );
                    if(UserApp.getInstance().isLoggedIn()){
                        OrgRoleManager.getInstance().refreshAdminFlags(OrgPrefs.getCurSqPId(),
                                OrgPrefs.getCurOrgId(), getActivity().getApplicationContext(), true);
                        OrgRoleManager.getInstance().refreshRoleFlags(
                                getActivity().getApplicationContext(), OrgPrefs.getCurXqId(),
                                true);
                    }
                    // Reached only when chooseType is 0; the other branches set their own results
                    // before the shared finish.
                    getActivity().setResult(Activity.RESULT_OK);
                }else if(chooseType == 1){ // 加入/添加组织
                    ParamUtils.clearUserFields("REFRESH_ORG_LIST");
                    getActivity().setResult(Activity.RESULT_OK);
                }else if(chooseType == 2){ // 返回选择结果
                    Intent result = new Intent();
                    result.putExtra("data", DataUtil.encodeMap(item));
                    getActivity().setResult(Activity.RESULT_OK, result);
                }
                getActivity().finish();
            }

            @Override
            public void onDataError(String errormessage) {
                UserApp.showAlert(getActivity(), "错误", errormessage);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
                // Ignore
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() +
            "ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1&addparam_SQId=" +
            item.get("ID") + "&addparam_userId=" + UserApp.getInstance().getUserId();
        loader.cacheExpireTm = 0;
        loader.init(getActivity(), 1);
        loader.loadData();
    }

    /**
     * 显示选择小区对话框
     */
    private void showCommunityPicker(final Map<String, Object> item){
        CtUrlDataLoader ldr = new CtUrlDataLoader();
        ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (loader.dataMap.get("itemList")==null
                    || (loader.dataMap.get("itemList") instanceof List == false)
                    || ((List)loader.dataMap.get("itemList")).size()==0)
                {
                    // With no sub-entries, the selection is submitted straight away with gjInfo
                    // null.
                    submitSelection(item, null);
                    return;
                }

                final List<Map<String, Object>>list = DataUtil.extractRows(loader.dataMap, null, "itemList", "colNameList");
                // Index 0 holds "no selection", so dialog index which maps to list.get(which - 1).
                String[] items = new String[list.size()+1];
                items[0] = "不选择小区";
                for(int i=0; i<list.size(); ++i){
                    String displayName = DataUtil.asString(list.get(i).get("名称简称"));
                    if(displayName.length()==0)
                        displayName = DataUtil.asString(list.get(i).get("名称"));
                    items[i+1] = displayName;
                }
                UserApp.createAlertBuilder((Context) getActivity()).setItems(items, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which>0)
                            submitSelection(item, list.get(which-1));
                        else
                            submitSelection(item, null);
                    }
                }).setTitle("选择所在小区").setNegativeButton("取消", null).create().show();
            }

            @Override
            public void onDataError(String errormessage) {
                UserApp.showAlert(getActivity(), "错误", errormessage);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
                // Ignore
            }
        });
        // Fetches the sub-entries of the tapped level-1 row by its ID.
        ldr.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + item.get("ID");
        ldr.init(getActivity(), 1);
        ldr.loadData();

    }
}
