/*
 * Builds a reply list screen that pairs a ReplyListData loader with a ReplyListAdapter. When the
 * fragment is attached, the adapter gets a BbsMessageView binder tied to the hosting activity and
 * that loader.
 */
package com.lorrazo.weixun.reply.msgs;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.weixun.msgview.bbs.BbsMessageView;

public class WxReplyListFragment extends BaseListFragment {

    @Override
    protected void initListAdapter() {
    	// onAttach casts listAdapter to ReplyListAdapter and uses dataLoader, so it depends on
    	// this method having already set both.
    	dataLoader = new ReplyListData();
		listAdapter = new ReplyListAdapter();
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((ReplyListAdapter)listAdapter).viewBinder = new BbsMessageView();
		((ReplyListAdapter)listAdapter).viewBinder.attach(activity, dataLoader);
	}

	/**
	 * The remaining overrides only delegate to the base class.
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
