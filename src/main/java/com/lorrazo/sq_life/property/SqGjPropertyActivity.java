/*
 * Shows the property service companies for the current community and opens a detail screen when
 * one is tapped. onCreate sets up the ct tag UI and title, then initViews builds a
 * CtListViewAdapter over propertyList before loadPropertyList fetches "property/lists". The loader
 * callback clears and refills that same propertyList, then hands it back to the adapter and
 * redraws. Pull-to-load and pull-to-refresh start disabled, so one request per creation fills the
 * list.
 */
package com.lorrazo.sq_life.property;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqGjPropertyActivity extends Activity {
    //列表
    XListView listView;
    CtListViewAdapter adapter;
    //列表项对应的详情显示页
    View propertyDetailLayout;
    //物业数据存储
    private List<Map<String, Object>> propertyList = new ArrayList<Map<String,Object>>();
    //列表中物业信息布局
    TextView propertyNameView;
    TextView managerView;
    TextView contactView;
    TextView addressView;
    private ImageView callIcon;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return SqGjPropertyActivity.this.handleCmdUrl(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_property);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "找物业");
        initViews();
        loadPropertyList();
    }

    /**
     * @Desc  初始化链表控件
     * @Method initViews
     */
    private void initViews() {
        //列表
        propertyDetailLayout=findViewById(R.id.layout_property_detail);
        propertyNameView= (TextView) findViewById(R.id.tv_propertyname);
        managerView= (TextView) findViewById(R.id.tv_manager);
        contactView= (TextView) findViewById(R.id.tv_contact);
        addressView= (TextView) findViewById(R.id.tv_address);
        callIcon= (ImageView) findViewById(R.id.call);
        listView = (XListView) findViewById(R.id.listview);
        //不允许上拉加载
        listView.setPullLoadEnable(false);
        //不允许下拉刷新
        listView.setPullRefreshEnable(false);
        //不同的链表有不同的item，所以单独设置
        if (adapter == null) {
            adapter = new CtListViewAdapter();
            adapter.setTheAct(this);
            adapter.setItemLayoutId(R.layout.act_sqgj_property_item);
            adapter.setItemList(propertyList, false);
            listView.setNoMoreDataHint("暂无物业服务数据");
            listView.setAdapter(adapter);
        }
        //设置item点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click is ignored unless the row id is a valid index into propertyList. For
                // example, with 3 entries only ids 0 to 2 open details.
                if (id >= 0 && id < propertyList.size()) {
                    //跳转到物业详情
                    Map<String, Object> map = propertyList.get((int) id);
                    // The tapped entry's propertyid is passed as the detail screen's query
                    // parameter.
                    UserApp.gotoUrlNoView(SqGjPropertyActivity.this, "act://" + SqGjPropertyDetailActivity.class.getName() + "/?propertyid=" + DataUtil.toStr(map.get("propertyid")));

                }
            }
        });
    }

    /**
     * 加载物业列表数据
     */
    private void loadPropertyList() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader ctLoader) {
                // Success here means dataMap "code" equals the string "200". Any other code leaves
                // the list and adapter untouched.
                if ("200".equals(ctLoader.dataMap.get("code"))) {
                    propertyList.clear();
                    // A missing itemList, or one that is not a List, is treated the same as an
                    // empty result.
                    if (ctLoader.dataMap.get("itemList") != null && ctLoader.dataMap.get("itemList") instanceof List) {
                        List<Map<String, Object>> mList = DataUtil.toMapList(ctLoader.dataMap.get("itemList"));
                        // An empty result leaves propertyList cleared and marks the list as having
                        // no more data.
                        if (mList.size() == 0) {
                            listView.setNoMoreData(true);
                            listView.setPullLoadEnable(true);
                        } else {
                            propertyList.addAll(mList);
                            listView.setNoMoreData(false);
                            //不允许加载更多数据
                            listView.setPullLoadEnable(false);
                        }
                    } else {
                        listView.setNoMoreData(true);
                        listView.setPullLoadEnable(true);
                    }

                    // The adapter is refreshed after every branch, so a cleared list also redraws.
                    adapter.setItemList(propertyList, false);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDataError(String errorMsg) {
                UserApp.showAlert(SqGjPropertyActivity.this, "错误", errorMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        // The community id comes from OrgPrefs.getCurSqId and is appended to the api_act query.
        dataLoader.custDataUrl = UserApp.getServerUrl() + "wisq_apidata.nx?api_act=property/lists&community_id=" + OrgPrefs.getCurSqId();

        // These loader flags are set before init and loadData, the same order the detail screen
        // uses.
        dataLoader.needVerifyCode = true;
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    @Override
    protected void onResume() {
        // TitleBarHelper is called here before super, unlike the list activity, which calls super
        // first.
        TitleBarHelper.resumeActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    /**
     * No command URLs are handled here; every URL returns false.
     */
    public boolean handleCmdUrl(View v, String url) {
        return false;
    }
}
