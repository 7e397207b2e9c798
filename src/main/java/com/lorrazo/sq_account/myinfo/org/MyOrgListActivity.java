/*
 * Shows the user's organisations in a pull-to-refresh list and lets them be switched, removed or
 * added. onResume loads the list the first time it runs. It loads it again whenever the
 * REFRESH_ORG_LIST parameter has changed. Pull-to-refresh and a successful return from the
 * community chooser also reload it. loadOrgList refills orgList in place, and that same list
 * object is handed to OrgListAdapter, which renders the rows and can remove entries from it. When
 * started in choose mode, the header's right-hand area is hidden and the adapter closes this
 * screen after a community is switched.
 */
package com.lorrazo.sq_account.myinfo.org;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.wisq_account.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyOrgListActivity extends Activity implements XListView.IXListViewListener {
    protected List<Map<String, Object>> orgList = new ArrayList<Map<String, Object>>();
    protected XListView listView;
    protected OrgListAdapter adapter;
    protected boolean loaded = false;
    protected String refreshToken;
    /**
     * Set once in onCreate from the launching intent. It decides the header's right-hand area and
     * whether the adapter finishes this screen after a switch.
     */
    protected boolean chooseMode=false;

    private TextView editButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_org_list);
        // Only the exact string "1" turns choose mode on. A missing extra gives null, which
        // equals() rejects, so choose mode stays off.
        if ("1".equals(getIntent().getStringExtra("chooseOrg")))
            chooseMode=true;
        else
            chooseMode=false;
        initViews();
        // URLs executed from the tag UI are routed to handleUrlExec, whose return value reports
        // whether the URL was handled here.
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity ctx, View view, String url) {
                return handleUrlExec(view, url);
            }
        });
    }

    protected boolean handleUrlExec(final View view, String url) {
        boolean handled = false;
        if (url.startsWith("cmd://addOrg/")) {
            // The request code 1000 in this URL is the one onActivityResult checks before
            // reloading the list.
            UserApp.gotoUrlNoView(this, "act://choose_community/?actRequestCode=1000&chooseType=1");
            handled = true;
        }
        return handled;
    }
    protected void initViews() {
        if(this.chooseMode)
            findViewById(R.id.right_layout).setVisibility(View.GONE);
        else
            findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
        listView = (XListView) findViewById(R.id.orgList);
        listView.setXListViewListener(this);
        // Pull-to-load is off, so onLoadMore stays empty and each load fetches the full list in
        // one request.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        editButton = ((TextView) findViewById(R.id.edit));

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // The button's own label holds the mode. A click while it shows the first
                    // label enters edit mode, and any other label leaves it. Clicks before the
                    // first successful load do nothing because the adapter is still null.
                    if (editButton.getText().toString().equals("编辑")) {
                        editButton.setText("完成");
                        adapter.setEditMode(true);
                    } else {
                        editButton.setText("编辑");
                        adapter.setEditMode(false);
                    }
                    // The adapter reads its edit flag only when rows are rebound, so this refresh
                    // is what shows or hides the delete buttons.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 社区选择
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and non-OK results are ignored.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            loadOrgList();
        }
    }
    @Override
    public void onRefresh() {
        loadOrgList();
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        // reload on first show, or when another screen has flagged the list for refresh
        if (!loaded) {
            loaded = true;
            // This snapshot is what isParamChanged compares against on later resumes. It is
            // rebuilt before each reload, so the next check starts from the value current at that
            // time.
            refreshToken = ParamUtils.buildQueryString(new String[]{"REFRESH_ORG_LIST"});
            loadOrgList();
        } else if (ParamUtils.isParamChanged(refreshToken, new String[]{"REFRESH_ORG_LIST"})) {
            refreshToken = ParamUtils.buildQueryString(new String[]{"REFRESH_ORG_LIST"});
            loadOrgList();
        }
    }

    protected void loadOrgList() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.theCtx = this;
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=10572";
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                // Only result code "0" replaces the list. Any other code keeps the rows already
                // shown.
                if (sender.resultCode.equals("0")) {
                    List<Map<String, Object>> dataList = DataUtil.parseTableData(sender.dataMap, null, "itemList", "colNameList");
                    // Clearing and refilling in place keeps the adapter in step, because it holds
                    // this same list object.
                    orgList.clear();
                    orgList.addAll(dataList);
                    // The adapter is built on the first successful load, so choose mode is passed
                    // to it only at that point.
                    if (adapter == null) {
                        adapter = new OrgListAdapter(MyOrgListActivity.this, orgList);
                        adapter.setFinishOnSelect(chooseMode);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Every outcome, including error and cancel, stops the refresh indicator so the
                // list header does not keep spinning.
                listView.stopRefresh();
                listView.stopLoadMore();
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showLongToast(MyOrgListActivity.this, errMsg);
                listView.stopRefresh();
                listView.stopLoadMore();
            }

            @Override
            public void onDataCanceled() {
                listView.stopRefresh();
                listView.stopLoadMore();
            }

            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.cacheExpireTm = 0;
        dataLoader.showProgress = true;
        dataLoader.loadData();
    }
}
