/*
 * Lists people a mailbox message can be assigned to and assigns it to the one tapped. setupList
 * gives the layout's list fragment an org filter, the type=1 query and this activity's URL
 * handler. onResume reloads the list only when a signature built from the user token and an update
 * counter has changed. A tap passes the row's ID to assignTo, which sends it with the PID and
 * mailboxType extras and returns RESULT_OK on result code 0.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;

import java.util.Map;

public class SqGjAssignListActivity extends CtFragmentActivity {
    private String pid;
    private BaseListFragment listFragment;
    private String mailboxType;
    /**
     * Last signature used by refreshList; starting empty forces a load on the first resume.
     */
    private String lastParams = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_assignlist);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this,"middle_title","选择指派人员");
        pid=getIntent().getStringExtra("PID");
        mailboxType=getIntent().getStringExtra("mailboxType");
        setupList();
    }

    private void setupList() {
        listFragment = (BaseListFragment) this.getPageFragmentById(R.id.frg_mycontacts);
        // With a current org, the list is limited by addparam_SQID; otherwise no extra parameters
        // are sent.
        if (OrgPrefs.getCurOrgId()!=null) {
            listFragment.dataLoader.extraParams = "&addparam_SQID=" + OrgPrefs.getCurOrgId();
        } else {
            listFragment.dataLoader.extraParams ="";
        }

        listFragment.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Negative ids are skipped; the id, not the position, indexes the adapter's row
                // map, and rows with no map are ignored.
                if (id >= 0) {
                    Map<String, Object> clickedDt = listFragment.itemAdapter.getItemMap((int) id);
                    if (clickedDt != null) {
                        assignTo(DataUtil.asString(clickedDt.get("ID")));
                    }
                }
            }
        });
        listFragment.setQueryParams("type=1");
        // List views route their URLs here, and handleViewUrl handles none.
        listFragment.urlExecEvent=urlExecEvent;
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        refreshList();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    public void refreshList() {
        // Example: token abc and counter 4 give UID=abc&DTID=4; a later resume with the same
        // values skips the reload.
        String s = "UID=" + UserApp.getInstance().getUserToken()
                + "&DTID=" + UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (lastParams.equals(s))
            return;
        lastParams = s;
        listFragment.reloadData(true);
    }

    private void assignTo(String zprId) {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dt) {
                // Result code "0" toasts, returns RESULT_OK and finishes; any other code only
                // toasts and the list stays open.
                if(dt.resultCode.equals("0")){
                    UserApp.showShortToast(SqGjAssignListActivity.this,"指派成功！");
                    SqGjAssignListActivity.this.setResult(Activity.RESULT_OK);
                    SqGjAssignListActivity.this.finish();
                }else{
                    UserApp.showShortToast(SqGjAssignListActivity.this,"指派失败！");
                }
            }

            @Override
            public void onDataError(String sError) {
                UserApp.showAlert(SqGjAssignListActivity.this, "错误", sError);
            }
            @Override
            public void onDataCanceled() {
                // A cancelled request closes the screen unless it is already finishing.
                UserApp.showMessage("\u83b7\u53d6\u6570\u636e\u64cd\u4f5c\u4e2d\u6b62");
                if (!isFinishing())
                    finish();
            }
            @Override
            public void afterFetchData() {
            }
        });
        dl.showProgress = true;
        // pid, zprId and mailboxType are appended without encoding.
        dl.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1"
                + "&cvId=13441&addparam_id=" + pid +"&addparam_zprId="+zprId+"&addparam_type="+mailboxType;
        // init comes before refreshData on this loader.
        dl.init(this, 1);
        dl.refreshData();
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        public boolean doExecUrl(Activity act, View et, String sUrl) {
            return handleViewUrl(et, sUrl);
        }
    };

    /**
     * Returns false for every URL, so none is handled here.
     */
    private boolean handleViewUrl(View et, String sUrl) {
        return false;
    }
}
