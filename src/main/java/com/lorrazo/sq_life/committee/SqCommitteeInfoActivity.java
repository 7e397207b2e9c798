/*
 * Shows one committee's introduction and its list of appointment items. onCreate reads the
 * committee id and the optional title from the intent, hides the my-appointment view for committee
 * roles, builds the list with an intro header, and then starts two URL loads. The detail response
 * fills the expandable intro text in the header. The list response is pruned by removeEmptySubs,
 * filtered by title in showAppointList, and written into appoints, which is the list handed to
 * CommitteeInfoAdapter. setupListView must run before the loads because their callbacks use
 * introTextView and appointAdapter.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;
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
 * 居委会 简介
 */
public class SqCommitteeInfoActivity extends Activity {

    /**
     * Inflated once in setupListView and added as the list header; the null check there stops a
     * second call from adding another header.
     */
    View headerView;
    ExpandableTextView introTextView;
    private XListView committeeList;
    private CommitteeInfoAdapter appointAdapter;
    private List<Map<String, Object>> appoints = new ArrayList<Map<String,Object>>();

    private int committeeId;
    private String title;

    private TextView myAppointView;

    /**
     * Forwards each URL tap from the tag UI built in onCreate to handleViewUrl.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View srcView, String url) {
            return handleViewUrl(srcView, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_committee_info);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // Defaults to 0 when the launching intent has no "committeeid" extra; the id goes into
        // both requests and into the adapter.
        committeeId = getIntent().getIntExtra("committeeid", 0);
        myAppointView = (TextView) findViewById(R.id.tv_myappoint);
        // The title must be read before setupListView, which passes it to the adapter through
        // setParentTitle, and before any list response arrives, because showAppointList filters by
        // it.
        if(getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            CtActEnvHelper.setViewValue(SqCommitteeInfoActivity.this, "middle_title", title);
        }
        // Either committee role hides the my-appointment view, and every other user sees it.
        if(OrgRoleManager.getInstance().isCommitteeStaff() ||
                OrgRoleManager.getInstance().isCommittee()) {
            myAppointView.setVisibility(View.GONE);
        } else {
            myAppointView.setVisibility(View.VISIBLE);
        }
        setupListView();
        loadCommitteeDetail();
        loadAppointList();
    }

    protected void setupListView() {
        committeeList = (XListView)findViewById(R.id.lv_committee);
        committeeList.setPullLoadEnable(false);
        committeeList.setPullRefreshEnable(false);
        if(headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.act_sq_committee_info_header, null);
            committeeList.addHeaderView(headerView);
            introTextView = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
            ((TextView)headerView.findViewById(R.id.tv_committee_title)).setText(OrgPrefs.getOrgName(SqCommitteeInfoActivity.this) + " 简介");
        }
        // appoints is the same list object that showAppointList clears and refills, so later
        // responses only need notifyDataSetChanged.
        appointAdapter = new CommitteeInfoAdapter(this, appoints, committeeId);
        appointAdapter.setParentTitle(title);
        committeeList.setAdapter(appointAdapter);
    }

    /**
     * Returns false for every URL, whatever the view.
     */
    public  boolean handleViewUrl(View v, String url){
        return false;
    };

    /**
     * 居委会介绍
     */
    private void loadCommitteeDetail() {
        CtUrlDataLoader dldTemp = new CtUrlDataLoader();
        dldTemp.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
            }

            @Override
            public void onDataError(String message) {
                UserApp.showAlert(SqCommitteeInfoActivity.this, "错误", message);
            }

            @Override
            public void onDataLoaded(CtDataLoader dld) {
                // Only a Map under "itemList" is used; any other shape leaves the intro text as it
                // was. Its "intro" value is parsed as HTML, so markup in it shows as styled text.
                if (dld.dataMap.get("itemList") != null && dld.dataMap.get("itemList") instanceof Map) {
                    Map map = DataUtil.toMap(dld.dataMap.get("itemList"));
                    SpannableStringBuilder spannable = new SpannableStringBuilder(Html.fromHtml("" + map.get("intro")));
                    introTextView.setText(spannable);
                }
            }

            @Override
            public void afterFetchData() {
            }
        });
        dldTemp.showProgress = true;
        // This request names the parameter committee_id, while the appointment list request names
        // it committeeid.
        dldTemp.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=region/committeedetail&committee_id=" + committeeId;
        dldTemp.cacheExpireTm = 0;
        dldTemp.init(this, 1);
        dldTemp.loadData();
    }
    /**
     * 加载预约列表
     */
    private void loadAppointList() {
        CtUrlDataLoader dldTemp = new CtUrlDataLoader();
        dldTemp.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
            }

            @Override
            public void onDataError(String message) {
                // A failure only alerts the user, and appoints and the list keep their current
                // rows.
                UserApp.showAlert(SqCommitteeInfoActivity.this, "错误", message);
            }

            @Override
            public void onDataLoaded(CtDataLoader dld) {
                showAppointList(dld.dataMap);
            }

            @Override
            public void afterFetchData() {
            }
        });
        dldTemp.showProgress = true;
        dldTemp.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/lists&committeeid=" + committeeId;
        dldTemp.cacheExpireTm = 0;
        dldTemp.init(this, 1);
        dldTemp.loadData();
    }

    /**
     * 显示预约列表
     */
    protected void showAppointList(Map<String, Object> map) {
        if(map != null) {
            if(map.get("itemList") != null && map.get("itemList") instanceof List) {
                // Sub-entries whose id and name are both empty are dropped first, and then the
                // items are filtered by the page title.
                List<Map<String, Object>> list = removeEmptySubs(DataUtil.toMapList(map.get("itemList")));
                appoints.clear();
                // For the "政务服务" title, items whose appoint_typename is "党员服务" are left out, so
                // items typed A, "党员服务", B become A and B. Any other title keeps all items.
                if ("政务服务".equals(title)) {
                    List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> m : list) {
                        if (!DataUtil.toStr(m.get("appoint_typename")).equals("党员服务")) {
                            temp.add(m);
                        }
                    }
                    appoints.addAll (temp);
                } else {
                    appoints.addAll (list);
                }
                appointAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 去除空的子列表
     */
    private List<Map<String, Object>> removeEmptySubs(List<Map<String, Object>> list) {
        // Entries to drop are gathered in temp and removed after the scan, because removing inside
        // the index loop would shift later entries and skip one.
        for(int i=0; i<list.size(); i++) {
            Map<String, Object> map = list.get(i);
            if(map.containsKey("sub")) {
                List<Map<String, Object>> l = DataUtil.toMapList(map.get("sub"));
                List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
                if(l != null && l.size() > 0) {
                    for(int j=0; j<l.size(); j++) {
                        // Both fields must convert to empty strings: {subid:"",subname:""} is
                        // dropped, while {subid:"",subname:"B"} stays. Removal acts on the list
                        // that DataUtil.toMapList returned for the "sub" value, and the same outer
                        // list is returned.
                        if(DataUtil.toStr(l.get(j).get("subid")).equals("") && DataUtil.toStr(l.get(j).get("subname")).equals("")) {
                            temp.add(l.get(j));
                        }
                    }
                    l.removeAll(temp);
                }
            }
        }
        return list;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to TitleBarHelper after the superclass calls.
        TitleBarHelper.pauseActivity(SqCommitteeInfoActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TitleBarHelper.resumeActivity(SqCommitteeInfoActivity.this);
    }

}
