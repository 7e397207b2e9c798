/*
 * Shows replies to the user's posts through the list fragment in the layout. The list is refreshed
 * after the tag views are created. The title bar helper follows the activity's pause and resume.
 */
package com.lorrazo.sq_message.bbs;

import android.os.Bundle;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_message.R;

/**
 * 帖子通知（act://bbsNotifyMsg/）：别人对我的帖子的回复，列表由布局中的列表fragment加载
 */
public class BbsNotifyMsgActivity extends CtFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bbs_notify);
        CtActEnvHelper.createCtTagUI(this, null, null);
        ((BaseListFragment) getPageFragmentById(R.id.frg_wxlist)).refreshList();
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }
}
