/*
 * Supplies the plaza cache config and list adapter to BaseListFragment. On attach, it gives the
 * adapter a PlazaItemBinder tied to the activity and that cache config. The other overrides only
 * defer to the base class.
 */
package com.lorrazo.sq_find.service;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.BaseListFragment;

public class VolunteerServiceListFragment extends BaseListFragment {

    @Override
    protected void createComponents() {
            cacheConfig = new PlazaListCacheConfig();
            listAdapter = new PlazaListAdapter();
    }

    /**
     * The casts below rely on listAdapter already being the PlazaListAdapter created in
     * createComponents.
     */
    @Override
    public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((PlazaListAdapter)listAdapter).binder = new PlazaItemBinder();
            ((PlazaListAdapter)listAdapter).binder.attach(activity, cacheConfig);
    }
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}
    
    @Override
	public void setupList() {
		super.setupList();
	}

   

	@Override
	protected void updateListView() {
		super.updateListView();
	}
}
