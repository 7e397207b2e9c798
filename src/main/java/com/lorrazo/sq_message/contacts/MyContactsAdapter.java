/*
 * Item adapter for the contacts screen that keeps a reference to its owning activity and otherwise
 * renders rows through the base adapter.
 */
package com.lorrazo.sq_message.contacts;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.list.BaseItemAdapter;

public class MyContactsAdapter extends BaseItemAdapter{
    public MyContactsAdapter(MyContactsActivity activity){
        this.activity = activity;
    }

    MyContactsActivity activity;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v  = super.getView(position, convertView, parent);
        getItemMap(position);
        return v;
    }

}
