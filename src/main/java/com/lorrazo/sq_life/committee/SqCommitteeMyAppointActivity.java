/*
 * Shows the signed-in user's mails and appointments, each in its own list and fetched by user id.
 * The "type" extra read in initViews decides which requests onCreate sends and which lists, tabs
 * and title appear. Type 0 loads both behind two tabs with appointments selected, 1 shows only
 * mails, and 2 shows only appointments. Each response refills a shared list and creates its
 * adapter on first use, and an empty list gets a hint. Tapping a row opens its detail, and an OK
 * result from the appointment detail reloads the appointments.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的预约
 */
public class SqCommitteeMyAppointActivity extends Activity {

    /**
     * The two tabs switch which list is visible; they matter only for type 0, because types 1 and
     * 2 hide the tab bar.
     */
    private TextView tabAppoint, tabMail;

    private XListView appointList, mailList;
    private AppointListAdapter2 appointAdapter;
    private MailListAdapter mailAdapter;
    private List<Map<String, Object>> appoints = new ArrayList<Map<String,Object>>();
    private List<Map<String, Object>> mails = new ArrayList<Map<String,Object>>();
    private int type = 0;   // 0: 书记信箱&我的预约, 1：书记信箱，2:我的预约
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View srcView, String url) {
            return handleViewUrl(srcView, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_committee_myappoint);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // initViews must run first: it finds the lists that the callbacks write to and reads type,
        // which the branches below test.
        initViews();
        if (type == 0) {
            loadUserMails();
            loadUserAppoints();
        } else if (type == 1) {
            loadUserMails();
        } else if (type == 2) {
            // This title replaces the "办事预约" that initViews set for type 2, so that screen ends up
            // titled "我的预约".
            CtActEnvHelper.setViewValue(this, "middle_title", "我的预约");
            loadUserAppoints();
        }
    }

    /**
     * Returns false for every URL that urlExecEvent forwards.
     */
    public boolean handleViewUrl(View v, String url) {
        return false;
    }

    private void loadUserAppoints() {
        CtUrlDataLoader dldTemp = new CtUrlDataLoader();
        dldTemp.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dld) {
                showAppoints(dld.dataMap);
            }
            @Override
            public void onDataError(String message) {
                UserApp.showAlert(SqCommitteeMyAppointActivity.this, "错误", message);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
            }
            @Override
            public void afterFetchData() {
            }
        });
        dldTemp.showProgress = true;
        // Both requests use the current user id from UserApp; this one fetches the user's
        // appointments.
        dldTemp.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=appoint/userlists&userId=" + UserApp.getInstance().getUserId();
        dldTemp.cacheExpireTm = 0;
        dldTemp.init(this, 1);
        dldTemp.loadData();
    }

    private void loadUserMails() {
        CtUrlDataLoader dldTemp = new CtUrlDataLoader();
        dldTemp.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dld) {
                showMails(dld.dataMap);
            }
            @Override
            public void onDataError(String message) {
                UserApp.showAlert(SqCommitteeMyAppointActivity.this, "错误", message);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
            }
            @Override
            public void afterFetchData() {
            }
        });
        dldTemp.showProgress = true;
        dldTemp.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=mail/userlists&userId=" + UserApp.getInstance().getUserId();
        dldTemp.init(this, 1);
        dldTemp.cacheExpireTm = 0;
        dldTemp.loadData();
    }

    protected void showMails(Map<String, Object> map) {
        // The list is cleared before the null and type checks, so a missing or malformed response
        // shows as an empty list with the hint and no old rows.
        mails.clear();
        if(map != null && map.get("itemList") != null && map.get("itemList") instanceof List) {
            mails.addAll(DataUtil.toMapList(map.get("itemList")));
        }
        // No mails turns pull-load on with the no-more-data flag set, and any mails turn both off;
        // the hint text is the same either way.
        if(mails.size() == 0) {
            mailList.setPullLoadEnable(true);
            mailList.setNoMoreData(true);
            mailList.setNoMoreDataHint("暂无历史信息");
        } else {
            mailList.setPullLoadEnable(false);
            mailList.setNoMoreData(false);
            mailList.setNoMoreDataHint("暂无历史信息");
        }
        // The adapter is built on the first response and bound to mails; later responses refill
        // that list and only notify.
        if(mailAdapter == null) {
            mailAdapter = new MailListAdapter(SqCommitteeMyAppointActivity.this, mails);
            mailList.setAdapter(mailAdapter);
        } else {
            mailAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Follows the same flow as showMails, for appointments and with its own hint text.
     */
    protected void showAppoints(Map<String, Object> map) {
        appoints.clear();
        if(map != null && map.get("itemList") != null && map.get("itemList") instanceof List) {
            appoints.addAll (DataUtil.toMapList(map.get("itemList")));
        }
        if(appoints.size() == 0) {
            appointList.setPullLoadEnable(true);
            appointList.setNoMoreData(true);
            appointList.setNoMoreDataHint("暂无预约信息");
        } else {
            appointList.setPullLoadEnable(false);
            appointList.setNoMoreData(false);
            appointList.setNoMoreDataHint("暂无预约信息");
        }
        if(appointAdapter == null) {
            appointAdapter = new AppointListAdapter2(SqCommitteeMyAppointActivity.this, appoints);
            appointList.setAdapter(appointAdapter);
        } else {
            appointAdapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        appointList = (XListView)findViewById(R.id.lv_appoint);
        mailList = (XListView)findViewById(R.id.lv_mail);
        // Pull-load and pull-refresh start off on both lists; showMails and showAppoints turn
        // pull-load on only for an empty result.
        appointList.setPullLoadEnable(false);
        appointList.setPullRefreshEnable(false);
        mailList.setPullLoadEnable(false);
        mailList.setPullRefreshEnable(false);
        tabAppoint = (TextView) findViewById(R.id.tab1);
        tabMail = (TextView) findViewById(R.id.tab2);
        tabAppoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab selects itself, deselects the other and shows only its own list.
                tabAppoint.setSelected(true);
                tabMail.setSelected(false);
                appointList.setVisibility(View.VISIBLE);
                mailList.setVisibility(View.GONE);
            }
        });
        tabMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabMail.setSelected(true);
                tabAppoint.setSelected(false);
                mailList.setVisibility(View.VISIBLE);
                appointList.setVisibility(View.GONE);
            }
        });
        appointList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // header/footer rows have no matching item
                if(id < 0 || id >= appoints.size()) return;
                Intent intent = new Intent(SqCommitteeMyAppointActivity.this, SqAppointDetailActivity.class);
                // The appointment detail is opened with request code 1, which onActivityResult
                // checks before reloading.
                intent.putExtra("appointid", DataUtil.toInt(appoints.get((int) id).get("appointid")));
                startActivityForResult(intent, 1);
            }
        });
        mailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same bounds check as the appointment list; mail details are opened
                // without a request for a result.
                if(id < 0 || id >= mails.size()) return;
                Intent intent = new Intent(SqCommitteeMyAppointActivity.this, SqLetterDetailActivity.class);
                intent.putExtra("mailid", DataUtil.toInt(mails.get((int)id).get("mailid")));
                startActivity(intent);
            }
        });
        // The appointment tab starts selected in every mode.
        tabAppoint.setSelected(true);
        tabMail.setSelected(false);
        // Expects the intent to carry an extras bundle, with 0 passed as the fallback for "type".
        // For type 0 the tab bar stays visible and list visibility is left to the layout until a
        // tab is tapped.
        type = DataUtil.toInt(getIntent().getExtras().get("type"), 0);
        if (type == 1) {
            // Type 1 hides the tab bar and shows only mails; type 2 below does the same for
            // appointments.
            findViewById(R.id.layout_tab).setVisibility(View.GONE);
            mailList.setVisibility(View.VISIBLE);
            appointList.setVisibility(View.GONE);
            CtActEnvHelper.setViewValue(this, "middle_title", "书记信箱");
        } else if (type == 2) {
            findViewById(R.id.layout_tab).setVisibility(View.GONE);
            mailList.setVisibility(View.GONE);
            appointList.setVisibility(View.VISIBLE);
            CtActEnvHelper.setViewValue(this, "middle_title", "办事预约");
        } else if (type == 0) {
            
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1, the appointment detail, reloads anything, and it
        // reloads only the appointments.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            loadUserAppoints();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to TitleBarHelper after the superclass calls.
        TitleBarHelper.pauseActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TitleBarHelper.resumeActivity(this);
    }
}
