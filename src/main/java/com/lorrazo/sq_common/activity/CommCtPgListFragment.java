/*
 * Sets up a pull-to-refresh list fragment whose rows are item maps built by ItemMapAdapter, with a
 * MsgViewPlugin as row binder that is attached to the host activity and the list's data loader. A
 * caller can register a LoadCallback to take over pull refreshes; otherwise the base class handles
 * them.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

public class CommCtPgListFragment extends BaseListFragment {

	/**
	 * Read only in setupPullLoad, so set it before that runs for it to take effect.
	 */
	public boolean pullLoadEnabled =true;
	private LoadCallback listener;
	@Override
	protected void initComponents() {
		dataLoader = new ListFragmentBase();
		adapter = new ItemMapAdapter();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        ((ItemMapAdapter)adapter).rowBinder = new MsgViewPlugin();
		((ItemMapAdapter)adapter).rowBinder.attach(activity,dataLoader);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	}
	@Override
	protected void setupPullLoad(){
		pullListView.setPullLoadEnable(pullLoadEnabled);
        super.setupPullLoad();
    }
	  
	@Override
	public void onLoadFinished() {
		super.onLoadFinished();
	}
	   @Override
	  public void onPullRefresh(boolean loadMore) {
			// With a callback registered, the refresh indicator is stopped at once and reloading
			// is left to the callback, so the base load never runs.
			if (listener != null) {
				pullListView.stopRefresh(false);
				listener.onRefresh();
			} else
	            super.onPullRefresh(loadMore);
	    }
	public static interface LoadCallback{
		public void onRefresh();
	}
	public void setListener(LoadCallback listener) {
		this.listener = listener;
	}
}
