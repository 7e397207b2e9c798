/*
 * Provides the list screen shared by the multi pages: a PlazaListDataSource feeding a
 * MultiListAdapter, whose item binder starts as MultiItemBinderOne on attach. The remaining
 * overrides only call the base class.
 */
package com.lorrazo.sq_find.multi;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.BaseListFragment;

public class MultiListFragment extends BaseListFragment {



    protected void initListComponents() {
        dataSource = new PlazaListDataSource();
        adapter = new MultiListAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        // The casts assume adapter is the MultiListAdapter created in initListComponents. Host
        // activities replace this binder in their refreshList.
        super.onAttach(activity);
        ((MultiListAdapter)adapter).viewDecorator = new MultiItemBinderOne();
        ((MultiListAdapter) adapter).viewDecorator.attach(activity, dataSource);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position,
                                long id) {
        super.onListItemClick(l, v, position, id);
    }

    public void refreshData() {
        super.refreshData();
    }

    @Override
    protected void updateListView() {
        super.updateListView();
    }
}
