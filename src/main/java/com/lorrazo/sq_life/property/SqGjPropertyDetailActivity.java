/*
 * Shows property information for the current estate in a list that supports pull-to-refresh.
 * onCreate runs initViews, which sets up the ct tag UI and the refresh listener, and then
 * loadPropertyDetails. Every pull-to-refresh repeats the same request. The adapter is created on
 * the first successful response and reused after that.
 */
package com.lorrazo.sq_life.property;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class SqGjPropertyDetailActivity extends Activity {
    //列表
    XListView listView;
    CtListViewAdapter adapter;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return SqGjPropertyDetailActivity.this.handleCmdUrl(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_property_detial);
        initViews();
        loadPropertyDetails();
    }

    /**
     * @Desc  初始化链表控件
     * @Method initViews
     */
    private void initViews() {
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        listView = (XListView) findViewById(R.id.xlist);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                // Each pull-to-refresh sends a fresh request with a new loader.
                loadPropertyDetails();

            }

            @Override
            public void onLoadMore() {
            }
        });
        //不允许上拉加载
        listView.setPullLoadEnable(false);
        //允许下拉刷新
        listView.setPullRefreshEnable(true);
        listView.setNoMoreDataHint("暂无小区物业信息");
    }


    private void loadPropertyDetails() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader ctLoader) {
                // Success here is result code "0", unlike the list screen, which checks code
                // "200".
                if ("0".equals(ctLoader.resultCode)) {
                    // Rows are read from the dataMap key "物业信息" (property information).
                    List<Map<String, Object>> peopleList = DataUtil.toMapList(ctLoader.dataMap.get("物业信息"));
                    // The adapter is built and attached only on the first successful load.
                    if (adapter == null) {
                        adapter = new CtListViewAdapter();
                        adapter.setTheAct(SqGjPropertyDetailActivity.this);
                        adapter.setItemLayoutId(R.layout.act_sqgj_property_detial_item);
                        listView.setAdapter(adapter);
                    }
                    adapter.setItemList(peopleList, false);
                    listView.stopRefresh(true);
                    // A null or empty row list marks the list as having no more data; otherwise
                    // the no-more-data flag is cleared.
                    if (peopleList == null || peopleList.size() == 0) {
                        listView.setPullLoadEnable(true);
                        listView.setNoMoreData(true);
                    } else {
                        listView.setPullLoadEnable(false);
                        //允许加载更多数据
                        listView.setNoMoreData(false);
                    }
                }
            }

            @Override
            public void onDataError(String errorMsg) {
                UserApp.showAlert(SqGjPropertyDetailActivity.this, "错误", errorMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        // The current estate id from OrgPrefs.getCurXqId is appended as addparam_ID.
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?isWM=1&dataType=json&cvId=13581&itemId=1&addparam_ID=" + OrgPrefs.getCurXqId();
        dataLoader.needVerifyCode = true;
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * No command URLs are handled here; every URL returns false.
     */
    public boolean handleCmdUrl(View v, String url) {
        return false;
    }
}
