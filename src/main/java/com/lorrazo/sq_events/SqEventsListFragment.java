/*
 * Fills an event list using EventListFragment as the list helper and EventListAdapter as the
 * adapter. The fragment's tag can pick the adapter's two row layouts. The pullLoadEnabled flag
 * switches pull-to-load-more on after each load, and it stays off once the data runs out. A
 * registered Callback replaces the base class's loading entirely.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.BaseListFragment;

public class SqEventsListFragment extends BaseListFragment {
	/**
	 * Applied again on every data load, so setting it to false stops pull-to-load-more from the
	 * next load onwards.
	 */
	public boolean pullLoadEnabled = true;
	public interface Callback {
		void onAction();
	}
	private Callback callback;

	@Override
	protected void initComponents() {
		listHelper = new EventListFragment();
		adapter = new EventListAdapter();
	}

	@Override
	public void onAttach(Activity activity) {
		// The adapter is cast to EventListAdapter here, so adapter and listHelper must already be
		// set when the fragment attaches.
		super.onAttach(activity);
		((EventListAdapter)adapter).itemBinder = new EventItemBinder();
		((EventListAdapter)adapter).itemBinder.attach(activity,listHelper);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void initParams() {
		super.initParams();
		EventListAdapter adp = (EventListAdapter) adapter;
		String fmTag = getTag();
		String s = CtActEnvHelper.getTagStringValue(fmTag,"item_layout_1");
		if (s!=null && s.length()>0) {
			adp.layoutDefault = AppUrlManager.getAndroidResourceIdOfURL("res://layout/"+s);
		}
		s = CtActEnvHelper.getTagStringValue(fmTag,"item_layout_2");
		if (s!=null && s.length()>0) {
			adp.layoutMultiPic = AppUrlManager.getAndroidResourceIdOfURL("res://layout/"+s);
		}

	}

	@Override
	protected void onDataLoaded() {
		listView.setPullLoadEnable(pullLoadEnabled);
		super.onDataLoaded();
	}

	@Override
	protected void onNoMoreData() {
		super.onNoMoreData();
		// Runs after the base handling, so pull-to-load stays off until the next onDataLoaded
		// turns it on again.
		listView.setPullLoadEnable(false);
	}


	@Override
	public void loadData(boolean isAppend) {
		// A registered callback takes over loading from the default behaviour
		if (callback != null) {
			// The loading state is cleared first because the base loader will not run. The
			// isAppend value is not passed on to the callback.
			listView.setLoading(false);
			callback.onAction();
		} else {
			super.loadData(isAppend);
		}
	}

	public void setCallback(Callback callback) {
		// Passing null restores the base class's loading.
		this.callback = callback;
	}
}
