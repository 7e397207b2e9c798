/*
 * Hosts an order-management list fragment under a fixed title. It reloads the list on resume only
 * when the user's token or the order update counter has changed since the last load. One
 * URL-execution listener is handed both to the tag UI built in onCreate and to the fragment, and
 * both route to onUrlExec.
 */
package com.lorrazo.sq_business_order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_products.R;

public class SqBusinessOrderManagerActivity extends CtFragmentActivity {
    private BaseListFragment fragment;
    private String lastParams = "";
    /**
     * Shared by the tag UI and the list fragment, so any URL either one executes passes through
     * onUrlExec.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity xt, View view, String sUrl) {
            SqBusinessOrderManagerActivity self = SqBusinessOrderManagerActivity.this;
            return self.onUrlExec(view, sUrl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_business_order_manager);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(SqBusinessOrderManagerActivity.this,"middle_title","订单管理");
        setupViews();
        // Runs before onResume, which needs the fragment reference stored here.
        initFragment();
    }

    private void setupViews() {

    }

    private void initFragment() {
        // The cast fails with ClassCastException if the fragment found for that id is not a
        // BaseListFragment.
        fragment = (BaseListFragment) getPageFragmentById(R.id.frg_wxlist);
        fragment.urlExecEvent = urlExecListener;
    }

    private boolean onUrlExec(View view, String sUrl) {
        // Returns false for every URL.
        return false;
    }
    @Override
    protected void onResume(){
        super.onResume();
        refreshList();
    }
    public void refreshList(){
        // Combining the token with the counter keyed by BUSINESSORDER_ and the user id means a
        // change in either yields a different string.
        String params = "UID="+UserApp.getInstance().getUserToken()
                +"&DTID="+UserApp.getInstance().getUpdateCounter("BUSINESSORDER_"+ UserApp.getInstance().getUserId());
        // lastParams starts empty and params always begins with UID=, so the first resume always
        // reloads; later resumes reload only after the token or counter changes.
        if(!lastParams.equals(params)){
            lastParams = params;
            fragment.refreshData(true);
        }
    }

}
