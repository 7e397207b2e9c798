/*
 * Shows the shop list fragment from the layout, limited to the currently chosen community and
 * loaded automatically.
 */
package com.lorrazo.sq_find.business;

import android.os.Bundle;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_find.R;

/**
 * 商家列表：列表的数据地址和列表项布局在布局的fragment标签中（每行点开商家主页）。
 */
public class SqBusinessListActivity extends CtFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_businesslist);
		CtActEnvHelper.createCtTagUI(this, null, null);
		BaseListFragment list = (BaseListFragment) getPageFragmentById(R.id.frg_wxlist);
		// the shops of the chosen community
		list.setExtraParams("addparam_SQID=" + OrgPrefs.getCurSqId());
		// Auto-load is turned on after the extra params are set, so the first request already
		// carries the SQID filter.
		list.setAutoLoad(true);
	}
}
