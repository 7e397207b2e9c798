/*
 * Data-set observer for a HorizontalListView: on change it flags the view's data as changed while
 * holding the view's lock, on invalidation it resets the view, and in both cases it redraws and
 * relays out.
 */
package com.lorrazo.common;

import android.database.DataSetObserver;

class HorizontalListViewObserver extends DataSetObserver {

    private HorizontalListView listView;


	HorizontalListViewObserver(HorizontalListView listView) {

        super();

        this.listView = listView;

    }

	@Override
    public void onChanged() {

        synchronized(listView) {

            listView.dataChanged = true;

        }

        listView.invalidate();

        listView.requestLayout();

    }

	@Override
    public void onInvalidated() {

        listView.reset();

          
        listView.invalidate();

        listView.requestLayout();

    }
}
