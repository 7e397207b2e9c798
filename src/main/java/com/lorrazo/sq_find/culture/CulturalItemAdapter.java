/*
 * Extends a base list adapter so that, when an itemBinder is set, each row view the superclass
 * builds is then filled from that position's item map.
 */
package com.lorrazo.sq_find.culture;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.adapter.BaseItemAdapter;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

public class CulturalItemAdapter extends BaseItemAdapter {

	public MsgViewPlugin itemBinder = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// With no binder, rows are returned exactly as the superclass built them.
		if (itemBinder != null) {
			Map<String, Object> mp = getItemMap(position);
			itemBinder.fillView(mp, view);
		}
		return view;
	}

}
