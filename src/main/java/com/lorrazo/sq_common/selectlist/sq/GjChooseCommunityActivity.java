/*
 * Lets the user pick a community in two ways: from nearby results found after a location lookup,
 * or from the level-by-level list in the embedded GjChooseCommunityFragment. onCreate reads
 * chooseType, builds the fragment and its header, then starts locate(). A location fix feeds
 * loadNearbyCommunities, which fills the header with tappable rows. A tap runs
 * showCommunityPicker, which fetches the tapped community's sub-entries and shows a dialog. The
 * choice goes to submitSelection, which calls the server and then, depending on chooseType, saves
 * the community, clears org-list fields or returns the row before finishing. chooseType is set
 * once in onCreate and copied into the fragment.
 */
package com.lorrazo.sq_common.selectlist.sq;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;

import java.util.List;
import java.util.Map;

/**
 * 选择小区Activity
 * 支持两种选择方式：
 * 1. 定位后选择附近社区
 * 2. 通过分层列表选择
 */
public class GjChooseCommunityActivity extends CtFragmentActivity implements View.OnClickListener {

    /**
     * Looked up from R.id.frg in setupFragment, so it is null until that runs.
     */
    protected GjChooseCommunityFragment fragment;
    /**
     * Serves as the status label, and handleUrl also compares its text to decide whether a lookup
     * is already running.
     */
    private TextView locationText;
    /**
     * Holds one inflated row per nearby community and is emptied at the start of each nearby load.
     */
    private LinearLayout itemContainer;
    /**
     * Inflated once; the null check keeps repeated setupFragment calls from adding a second header
     * to the list.
     */
    private View headerView;
    /**
     * Any other value still finishes after a successful submit but sets no result in
     * submitSelection.
     */
    private int chooseType = 0; // 0=切换小区, 1=加入/添加组织, 2=返回选择结果

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_choose_community_gj);

        // Get chooseType from intent
        chooseType = DataUtil.toInt(getIntent().getStringExtra("chooseType"), 0);

        // Show myOrg only when the user is logged in and chooseType is 0
        if (UserApp.getInstance().isLoggedIn() && chooseType == 0)
            findViewById(R.id.myOrg).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.myOrg).setVisibility(View.GONE);

        // Write the parsed chooseType back into the intent
        getIntent().putExtra("chooseType", "" + chooseType);
        // urlExecListener is a field initialised when the object is constructed, so it already
        // exists when it is passed here.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);

        // Must run before locate(): the location callbacks write to locationText, which only
        // exists once the header is inflated here.
        setupFragment();

        locate();
    }

    /**
     * 配置Fragment
     */
    protected void setupFragment() {
        // Depends on the layout set in onCreate, since the fragment is found by its id in that
        // layout.
        fragment = (GjChooseCommunityFragment) getPageFragmentById(R.id.frg);
        fragment.setExtraParams("type=1");
        fragment.urlExecListener = urlExecListener;
        // The list is navigated by level instead of being paged, so both pull gestures are turned
        // off.
        fragment.listView.setPullLoadEnable(false);
        fragment.listView.setPullRefreshEnable(false);
        fragment.autoLoad = true;
        fragment.reload(false);
        // Set after reload; the fragment reads chooseType only when a row is clicked, so setting
        // it here is early enough.
        fragment.chooseType = chooseType;

        // 创建ListView Header (定位UI)
        if (headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.act_choose_community_header, null);
            locationText = (TextView) headerView.findViewById(R.id.textView);
            itemContainer = (LinearLayout) headerView.findViewById(R.id.layout);
            // Connects the header's views to the same listener, so URL actions from the header
            // also reach handleUrl.
            CtActEnvHelper.createCtTagUIEx(this, headerView, null, urlExecListener);
            // Added as a list header, so the nearby results scroll together with the level list.
            fragment.listView.addHeaderView(headerView);
        }
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity actobj, View titleView, String turl) {
            return GjChooseCommunityActivity.this.handleUrl(titleView, turl);
        }
    };

    protected boolean handleUrl(View titleView, String turl) {
        boolean handled = false;
        if (turl.startsWith("cmd://getLocation/")) {
            // Acts as a busy guard: while the label still shows the searching text, another tap
            // does not start a second lookup.
            if (!locationText.getText().toString().equals("正在查找附近社区...")) {
                locate();
                locationText.setText("正在查找附近社区...");
            }
            handled = true;
        }
        return handled;
    }

    // chooseType=2: 把返回的intent转交给调用方
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reacts only to request codes 10010 and 10011 with RESULT_OK. With chooseType 2 the
        // child's intent is forwarded to this activity's caller; otherwise a plain OK is set.
        // Either way the activity then closes.
        if ((requestCode == 10010 || requestCode == 10011) && resultCode == Activity.RESULT_OK){
            if (chooseType == 2) {
                this.setResult(RESULT_OK, intent);
            }else{
                this.setResult(RESULT_OK);
            }
            finish();
        }
    }

    /**
     * 使用定位服务
     */
    public void locate() {
        PagedLoader loc = UserApp.getInstance().createHelper();
        loc.itemCount = 1;
        loc.pageNo = 3;
        loc.requestLocation(this, new PagedLoader.LocationCallback() {
            @Override
            public void onLocation(double lang, double longt, String cityId, String cityName) {
                // A fix with either coordinate below 1 is dropped without a nearby query. For
                // example, (0.0, 0.0) returns here.
                if (lang < 1 || longt < 1){
                    return;
                }

                loadNearbyCommunities(lang, longt);
            }

            @Override
            public void onError(String errormessage) {
                // The retry text differs from the searching text, so the next getLocation tap
                // passes the guard in handleUrl and starts a new lookup.
                locationText.setText("定位失败，请点击重新定位");
            }

            @Override
            public void onComplete() {
                locationText.setText("定位失败，请点击重新定位");
            }

        }, false);
    }

    /**
     * 加载附近社区数据
     */
    private void loadNearbyCommunities(double lang, double longt) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Cleared first so that running the lookup again replaces the rows instead of
                // adding to them.
                itemContainer.removeAllViews();
                
                // A missing itemList, or one that is not a List, is reported the same way as an
                // empty result.
                if (loader.dataMap == null || loader.dataMap.get("itemList") == null
                    || (loader.dataMap.get("itemList") instanceof List == false)) {
                    locationText.setText("附近暂无相关社区");
                    locationText.setTag("");
                    return;
                }
                
                List<Map<String, Object>> items = DataUtil.toMapList(loader.dataMap.get("itemList"));
                if (items.size() == 0) {
                    locationText.setText("附近暂无相关社区");
                    locationText.setTag("");
                } else {
                    locationText.setText("附近社区");
                    locationText.setTag("");
                    // Only the success path disables the label; the empty and error paths leave
                    // its enabled state as it was.
                    locationText.setEnabled(false);
                    
                    for (Map<String, Object> item : items) {
                        // Null rows are skipped, so fewer views than list entries may be added.
                        if (item == null) continue;

                        View v = LayoutInflater.from(GjChooseCommunityActivity.this).inflate(
                            R.layout.act_choose_community_item, null);
                        TextView tv = (TextView) v.findViewById(R.id.textView);
                        // The short name is preferred. If it is empty, the full name is used; for
                        // example, a short name of "" with a full name of "X" shows "X".
                        String displayName = DataUtil.asString(item.get("名称简称"));
                        if(displayName.length()==0)
                            displayName = DataUtil.asString(item.get("名称"));
                        tv.setText(displayName);
                        tv.setTextColor(getResources().getColor(R.color.lr_red));
                        // onClick reads this row map back from the tag.
                        v.setTag(item);
                        v.setOnClickListener(GjChooseCommunityActivity.this);
                        itemContainer.addView(v);
                    }

                    // Covers a list made only of null entries, which leaves the container empty
                    // even though items was not empty.
                    if(itemContainer.getChildCount()==0){
                        locationText.setText("附近暂无相关社区");
                        locationText.setTag("");
                    }
                }
            }

            @Override
            public void onDataError(String errormessage) {
                locationText.setText("查找附近社区出现错误 " + errormessage);
            }

            @Override
            public void onDataCanceled() {
                // Ignore
            }

            @Override
            public void afterFetchData() {
                // Ignore
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() + "wisq_lbsgetsq.nx?lat="+longt+"&lng="+lang;
        loader.init(this, 1);
        loader.showProgress = false;
        loader.loadData();
    }

    /**
     * 点击附近社区
     */
    @Override
    public void onClick(View v) {
        // Ignores any clicked view whose tag is not a Map.
        if (v.getTag() == null || !(v.getTag() instanceof Map)) return;

        // Passes the row that loadNearbyCommunities stored on the view to the picker.
        showCommunityPicker(DataUtil.toMap(v.getTag()));
    }

    /**
     * 提交选择结果
     */
    private void submitSelection(final Map<String, Object> item, final Map<String, Object> gjInfo) {
        // item is the chosen community row. gjInfo is the sub-entry picked in the dialog, or null
        // when there were none or the user chose the "no selection" entry.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Without an itemList the method returns with no result set and no finish, so the
                // activity stays open.
                if (loader.dataMap.get("itemList") == null) {
                    return;
                }

                if(chooseType == 0){ // 切换小区
                    List<Map<String, Object>>dataList = DataUtil.toMapList(loader.dataMap.get("itemList"));
                    SparseArray<String> levelPath = new SparseArray<String>();
                    levelPath.put(0, "0");
                    // Rebuilds the hierarchy path from the returned rows. Starting from root "0",
                    // each level 1 to 4 takes the first row whose PID equals the previous level's
                    // ID. For example, rows {ID 5, PID 0} and {ID 9, PID 5} give 0→"0", 1→"5",
                    // 2→"9". Once a level finds no match, its key is absent, get returns null, and
                    // later levels cannot match either.
                    for(int lv=1; lv<5; ++lv){
                        // This loop variable shadows the captured parameter item only inside the
                        // loop; saveCommunity below receives the parameter.
                        for(Map<String, Object> item : dataList){
                            if((""+item.get("PID")).equals(levelPath.get(lv-1, null))){
                                levelPath.put(lv, ""+item.get("ID"));
                                break;
                            }
                        }
                    }
                    CommunityHelper.saveCommunity(GjChooseCommunityActivity.this,
                            item,
                            levelPath,
                            gjInfo
                    );
                    // Runs only for logged-in users, and only after saveCommunity has been called.
                    if(UserApp.getInstance().isLoggedIn()){
                        OrgRoleManager.getInstance().refreshAdminFlags(OrgPrefs.getCurSqPId(),
                                OrgPrefs.getCurOrgId(), getApplicationContext(), true);
                        OrgRoleManager.getInstance().refreshRoleFlags(
                                getApplicationContext(), OrgPrefs.getCurXqId(),
                                true);
                    }
                    setResult(RESULT_OK);
                }else if(chooseType == 1){ // 加入/添加组织
                    ParamUtils.clearUserFields("REFRESH_ORG_LIST");
                    setResult(RESULT_OK);
                }else if(chooseType == 2){ // 返回选择结果
                    Intent result = new Intent();
                    // Uses the "data" key, the same key the fragment uses when it returns a row
                    // directly.
                    result.putExtra("data", DataUtil.encodeMap(item));
                    setResult(RESULT_OK, result);
                }
                // Reached for every chooseType once itemList is present.
                finish();
            }

            @Override
            public void onDataError(String errormessage) {
                // On error the activity stays open, so the user can pick again.
                UserApp.showAlert(GjChooseCommunityActivity.this, "错误", errormessage);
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
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1&addparam_SQId=" + item.get("ID") + "&addparam_userId=" + UserApp.getInstance().getUserId();
        // Expiry 0 is set for this submit only; the nearby lookup leaves the loader's default.
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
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
                // If the community has no sub-entries, no dialog is shown and the selection is
                // submitted with gjInfo null.
                if (loader.dataMap.get("itemList")==null
                    || (loader.dataMap.get("itemList") instanceof List == false)
                    || ((List)loader.dataMap.get("itemList")).size()==0)
                {
                    submitSelection(item, null);
                    return;
                }

                final List<Map<String, Object>>list = DataUtil.extractRows(loader.dataMap, null, "itemList", "colNameList");
                // One extra slot: index 0 is the "no selection" entry, so dialog index which maps
                // to list.get(which - 1). For example, 2 rows give 3 entries, and which = 2
                // selects list.get(1).
                String[] items = new String[list.size()+1];
                items[0] = "不选择小区";
                for(int i=0; i<list.size(); ++i){
                    String displayName = DataUtil.asString(list.get(i).get("名称简称"));
                    if(displayName.length()==0)
                        displayName = DataUtil.asString(list.get(i).get("名称"));
                    items[i+1] = displayName;
                }
                // The negative button has no listener, so cancelling only closes the dialog and
                // submits nothing.
                UserApp.createAlertBuilder((Context) GjChooseCommunityActivity.this).setItems(items, new DialogInterface.OnClickListener(){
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
                UserApp.showAlert(GjChooseCommunityActivity.this, "错误", errormessage);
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
        // Uses the same query the fragment's loadLevel builds for level 2, with the tapped
        // community's ID as pid.
        ldr.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + item.get("ID");
        ldr.init(this, 1);
        ldr.loadData();

    }

}
