/*
 * Builds a message board list screen from a BbsMsgListData loader and a BbsMsgListAdapter. On
 * attach it gives the adapter a BbsMessageView binder linked to the hosting activity and the
 * loader.
 */
package com.lorrazo.weixun.wxbbs.msgs;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.weixun.msgview.bbs.BbsMessageView;

public class WxBbsMsgListFragment extends BaseListFragment {

    @Override
    protected void initListAdapter() {
    	// onAttach casts listAdapter to BbsMsgListAdapter and passes dataLoader on, so both must
    	// already be set here.
    	dataLoader = new BbsMsgListData();
		listAdapter = new BbsMsgListAdapter();
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((BbsMsgListAdapter)listAdapter).viewBinder = new BbsMessageView();
		((BbsMsgListAdapter)listAdapter).viewBinder.attach(activity, dataLoader);
	}

	/**
	 * These overrides add nothing beyond calling the base class.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

    @Override
    public void onViewReady() {
    	super.onViewReady();
    }

	@Override
	protected void onLoadComplete() {
		super.onLoadComplete();
	}
}
