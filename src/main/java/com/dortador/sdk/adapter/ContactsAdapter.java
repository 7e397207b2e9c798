/*
 * Feeds a ListView from its own copy of a contact list and draws each contact in the platform's
 * two-line item, with the name above the number. updateListView swaps in a fresh copy and
 * refreshes, so later changes to the caller's list show only when the list is passed again.
 */
package com.dortador.sdk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.Contact;

/**
 * 通讯录列表：姓名与号码
 */
public class ContactsAdapter extends BaseAdapter {
	private Activity mContext;
	private List<Contact> list;

	public ContactsAdapter(Activity mContext, List<Contact> list) {
		this.mContext = mContext;
		this.list = new ArrayList<Contact>(list);
	}

	public void updateListView(List<Contact> list) {
		this.list = new ArrayList<Contact>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id does not follow a contact across updates.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as it is; only a null view is inflated, and both texts are
		// reset every time.
		if (view == null)
			view = mContext.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		Contact contact = list.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(contact.getName());
		((TextView) view.findViewById(android.R.id.text2)).setText(contact.getNumber());
		return view;
	}
}
