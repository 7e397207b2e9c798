/*
 * Hosts a paged list fragment of micro-actions and reloads it only when a per-user update counter
 * has changed. onCreate sets up the ct tag UI, reads pageType from the launch intent, and then
 * configures the list. That setup installs a MicroActionItemAdapter as the row binder, registers
 * this activity as its refresh listener and writes the query values QID, SQID and CVID into the
 * activity's own intent. reloadIfChanged builds a key from the user token and the counter, and it
 * runs from onResume and from onChanged.
 */
package com.lorrazo.sq_life.microaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_common.activity.ItemMapAdapter;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.zyservice.SqGjApplyWishActivity;
import com.lorrazo.sq_life.zyservice.WishListAdapter;

public class SqMicroActionListActivity extends CtFragmentActivity implements WishListAdapter.OnWishChangedListener {

    private CommCtPgListFragment listFragment;
    /**
     * Starts empty, so the first reloadIfChanged from onResume always reloads.
     */
    private String lastQueryKey = "";

    /**
     * "0" is the general list. "1" retitles the screen and hides the add button.
     */
    private String pageType = "0";//界面类型

    /**
     * Routes ct view URLs to handleCmdUrl; the returned boolean says whether the URL was handled.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return SqMicroActionListActivity.this.handleCmdUrl(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_microaction_list);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "微行动");
        // Must run before initList, because initList passes pageType to the row binder and picks
        // CVID from it.
        initPageType();
        initList();
    }

    //初始化界面
    private void initPageType() {
        if (getIntent().hasExtra("pageType")) {
            pageType = getIntent().getStringExtra("pageType");
        }
        //我的微行动，隐藏添加按钮
        if (pageType.equals("1")) {
            CtActEnvHelper.setViewValue(this, "middle_title", "我的微行动");
            findViewById(R.id.iv_add).setVisibility(View.GONE);
        }
    }

    //初始化列表
    private void initList() {
        // The row binder is replaced, then attached to this activity and to the fragment's data
        // loader before the listener and page type are set on it.
        listFragment = (CommCtPgListFragment) getPageFragmentById(R.id.frg_xlist);
        ((ItemMapAdapter) this.listFragment.itemAdapter).rowBinder = new MicroActionItemAdapter();
        ((ItemMapAdapter) this.listFragment.itemAdapter).rowBinder.attach(this, this.listFragment.dataLoader);

        ((MicroActionItemAdapter) ((ItemMapAdapter) this.listFragment.itemAdapter).rowBinder).setRefreshListener(this);
        ((MicroActionItemAdapter) ((ItemMapAdapter) this.listFragment.itemAdapter).rowBinder).setPageType(pageType);
        this.listFragment.setExtraParam("type=1");
        this.listFragment.urlExecEvent = urlExecEvent;

        // These extras go into this activity's own launch intent; no new intent is created.
        Intent intent = this.getIntent();

        // When a current XqId exists, QID takes the SqPId and SQID takes the XqId; otherwise both
        // are "0".
        if (OrgPrefs.getCurXqId() != null) {
            intent.putExtra("QID", OrgPrefs.getCurSqPId());
            intent.putExtra("SQID", OrgPrefs.getCurXqId());
        } else {
            intent.putExtra("QID", "0");
            intent.putExtra("SQID", "0");
        }
        // Page type "0" uses CVID 711064, and any other page type uses 711063.
        if (pageType.equals("0")) {
            intent.putExtra("CVID", "711064");
        } else {
            intent.putExtra("CVID", "711063");
        }

    }

    //处理添加命令，打开发布页面
    protected boolean handleCmdUrl(View v, String url) {
        boolean ret = false;
        if (url.startsWith("cmd://add/")) {
            UserApp.gotoUrlCtx(this, "act://" + SqGjApplyWishActivity.class.getName() + "/?pageType=1");
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TitleBarHelper.resumeActivity(this);
        reloadIfChanged();
    }

    public void reloadIfChanged() {
        // For example, token "abc" with counter 3 gives "UID=abc&DTID=3". A like or claim that
        // bumps the counter to 4 changes the key and forces a reload.
        String queryKey = "UID=" + UserApp.getInstance().getUserToken() + "&DTID=" + UserApp.getInstance().getUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId());
        if (!lastQueryKey.equals(queryKey)) {
            lastQueryKey = queryKey;
            this.listFragment.reload(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TitleBarHelper.pauseActivity(this);
    }
    @Override
    public void onChanged() {
        // Called by the row binder after a successful like or claim, once the counter has already
        // been bumped, so the key differs and the list reloads.
        reloadIfChanged();
    }
}
