/*
 * Loads the committees of the current community and lets the user open one. The response fills
 * committees, the list behind a SimpleAdapter that shows each committeename. An empty or malformed
 * response shows a message and closes the screen, and a single committee is opened at once instead
 * of showing the list. Opening a committee, from a tap or from that shortcut, goes to the
 * appointment list URL for committee roles. Other users go to SqDanyuanInfoActivity when the title
 * is "党员服务" and to SqCommitteeInfoActivity for any other title, with committeeid and title passed
 * along.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 居委会列表
 */
public class SqCommitteeListActivity extends Activity {

    /**
     * Default title; the "title" extra replaces it, and the value is forwarded to the next screen,
     * where "党员服务" selects SqDanyuanInfoActivity.
     */
    private String title = "居委会";

    private XListView listView;
    private SimpleAdapter adapter;
    private List<Map<String, Object>> committees = new ArrayList<Map<String, Object>>();

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View srcView, String url) {
            return handleViewUrl(srcView, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_committee_list);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        if(getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            CtActEnvHelper.setViewValue(SqCommitteeListActivity.this, "middle_title", title);
        }
        setupListView();
        loadCommittees();
    }

    /**
     * Returns false for every URL that urlExecEvent forwards.
     */
    public  boolean handleViewUrl(View v, String url){
        return false;
    };

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(SqCommitteeListActivity.this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(SqCommitteeListActivity.this);
        super.onPause();
    }

    private void loadCommittees() {
        CtUrlDataLoader dldTemp = new CtUrlDataLoader();
        dldTemp.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
                // A cancelled load also closes the screen; the isFinishing check skips finish when
                // the screen is already closing.
                if(!isFinishing()) finish();
            }

            @Override
            public void onDataError(String message) {
                UserApp.showAlert(SqCommitteeListActivity.this, "错误", message);
            }

            @Override
            public void onDataLoaded(CtDataLoader dld) {
                if (dld.dataMap != null) {
                    // Three cases end the screen with the same message: a null dataMap, an
                    // "itemList" that is missing or not a List, and an empty list.
                    if(dld.dataMap.get("itemList") != null && dld.dataMap.get("itemList") instanceof List) {
                        List<Map<String, Object>> list = DataUtil.toMapList(dld.dataMap.get("itemList"));
                        committees.clear();
                        committees.addAll(list);
                        // The adapter is built on the first response and bound to the shared
                        // committees list; later responses refill that list and only notify.
                        if(adapter == null) {
                            adapter = new SimpleAdapter(SqCommitteeListActivity.this, committees, R.layout.act_sq_committee_list_item, new String[]{"committeename"}, new int[]{R.id.tv_name});
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        // Zero committees closes the screen, exactly one opens that committee at
                        // once, and two or more stay on the list for the user to tap.
                        if(committees.size() == 0) {
                            UserApp.showMessage("该社区尚未开通网上居委会功能");
                            if(!isFinishing())
                                finish();
                        } else if(committees.size() == 1) {
                            if(OrgRoleManager.getInstance().isCommitteeStaff() ||
                                    OrgRoleManager.getInstance().isCommittee()) {
                                UserApp.gotoUrlCtx(SqCommitteeListActivity.this, "act://appoint_list/?committeeid="+ DataUtil.toInt(committees.get(0).get("committeeid")));
                            } else {
                                Intent intent;
                                if("党员服务".equals(title)) {
                                    intent = new Intent(SqCommitteeListActivity.this, SqDanyuanInfoActivity.class);
                                } else {
                                    intent = new Intent(SqCommitteeListActivity.this, SqCommitteeInfoActivity.class);
                                }
                                intent.putExtra("committeeid", DataUtil.toInt(committees.get(0).get("committeeid")));
                                intent.putExtra("title", title);
                                startActivity(intent);
                            }
                            // This screen closes after the shortcut, whichever branch ran, so
                            // going back skips a one-item list.
                            SqCommitteeListActivity.this.finish();
                        }
                    } else {
                        UserApp.showMessage("该社区尚未开通网上居委会功能");
                        if(!isFinishing())
                            finish();
                    }

                } else {
                    UserApp.showMessage("该社区尚未开通网上居委会功能");
                    if(!isFinishing())
                        finish();
                }
            }

            @Override
            public void afterFetchData() {

            }
        });
        dldTemp.showProgress = true;
        // Committees are looked up by the current community id that OrgPrefs holds.
        dldTemp.custDataUrl = UserApp.getServerBaseUrl()
                + "sqgj_committee.nx?api_act=region/committee&community_id=" + OrgPrefs.getCurXqId();
        dldTemp.init(this, 1);
        dldTemp.loadData();
    }

    protected void setupListView() {
        listView = (XListView)findViewById(R.id.lv_committee);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id, not position, indexes committees; rows with no matching entry fall outside 0
                // to size-1 and are ignored.
                if (id >= 0 && id < committees.size()) {
                    if(OrgRoleManager.getInstance().isCommitteeStaff() ||
                            OrgRoleManager.getInstance().isCommittee()) {
                        UserApp.gotoUrlCtx(SqCommitteeListActivity.this, "act://appoint_list/?committeeid="+ DataUtil.toInt(committees.get((int)id).get("committeeid")));
                    } else {
                        Intent intent;
                        if("党员服务".equals(title)) {
                            intent = new Intent(SqCommitteeListActivity.this, SqDanyuanInfoActivity.class);
                        } else {
                            intent = new Intent(SqCommitteeListActivity.this, SqCommitteeInfoActivity.class);
                        }
                        intent.putExtra("committeeid", DataUtil.toInt(committees.get((int) id).get("committeeid")));
                        intent.putExtra("title", title);
                        startActivity(intent);
                    }
                }
            }
        });
    }

}
