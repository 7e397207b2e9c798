/*
 * Supplies message board rows by letting the base adapter build or recycle each row view and then,
 * when a BbsMessageView binder is set, filling it from that row's data map.
 */
package com.lorrazo.weixun.wxbbs.msgs;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.weixun.msgview.bbs.BbsMessageView;

import java.util.Map;

public class BbsMsgListAdapter extends BaseItemAdapter{

	public BbsMsgListAdapter() {
		super();
	}

	/**
	 * Set by the owning fragment after construction; while it is null, rows show only the base
	 * adapter's output.
	 */
	public BbsMessageView viewBinder = null;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (viewBinder!=null) {
			Map<String, Object> itemMap = getItemMap(position);
			viewBinder.fillView(itemMap, v);
		}
		return v;
	}
}
