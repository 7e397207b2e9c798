/*
 * A list adapter that builds each row through the base adapter and then lets an optional plugin
 * change that row using the row's item map.
 */
package com.lorrazo.sq_find.multi;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

public class MultiListAdapter extends BaseItemAdapter {

	/**
	 * Null by default, so getView returns the base rows untouched until a screen assigns a
	 * decorator.
	 */
	public MsgViewPlugin viewDecorator = null;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (viewDecorator!=null) {  
			Map<String, Object> map = getItemMap(position);
			viewDecorator.fillView(map, view);
		}
		return view;
	}

}
