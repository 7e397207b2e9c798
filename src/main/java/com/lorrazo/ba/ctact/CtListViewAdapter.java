/*
 * Binds a list of row maps to inflated item views. getView inflates or reuses a row, keeps the
 * layout's own tag under a fixed key while the row map becomes the view tag, and fills text tags
 * and views whose ids match the map keys. It then attaches a click handler from the tag URL or
 * CLICKURL. When the host activity is a CtActivity, its loader, tag handling and before-, after-
 * and click hooks are used; otherwise CtActEnvHelper's defaults apply.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtListViewAdapter extends BaseAdapter {
	/**
	 * setItemList copies entries into this list rather than keeping the caller's list.
	 */
	public List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	public Activity theAct;
	public int itemLayoutId;
	public CtDataLoader ctDataLoader;
	protected CtActivity theCtAct;
	public CtActEnvHelper.CtEnvViewEvents theCtUIEvt; // 仅用于使用tag时
	public CtListViewAdapter() {
	}

	public CtListViewAdapter(Activity theAct,
			List<Map<String, Object>> itemList, int layoutId) {
		this.theAct = theAct;
		// Only a CtActivity host supplies ctDataLoader and the hooks; other activities leave both
		// null.
		if (this.theAct instanceof CtActivity) {
			theCtAct = (CtActivity) this.theAct;
			ctDataLoader = theCtAct.ctDataLoader;
		}
		this.itemLayoutId = layoutId;
		setItemList(itemList, false);
	}

	public Activity getTheAct() {
		return theAct;
	}

	public void setTheAct(Activity theAct) {
		this.theAct = theAct;
	}

	/**
	 * Clears first unless appending, then notifies the list so visible rows are rebuilt.
	 */
	public void setItemList(List<Map<String, Object>> itemList, boolean append) {
		if (!append)
			this.itemList.clear();
		this.itemList.addAll(itemList);
		notifyDataSetChanged();
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	public Map<String, Object> getItemMap(int position) {
		return DataUtil.objToMap(getItem(position));
	}

	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	public List<Map<String, Object>> getItemList() {
		return this.itemList;
	}

	public int getItemLayoutId(int position) {
		return this.itemLayoutId;
	}

	public void setItemLayoutId(int itemLayoutId) {
		// Zero is ignored and the previous layout is kept.
		if (itemLayoutId != 0)
			this.itemLayoutId = itemLayoutId;
	}

	public View getView(final int position, View convertView, final ViewGroup arg2) {
		View ret = convertView;
		if (theAct==null) {
			throw new CtRuntimeException("CtListViewAdapter: theAct should not be null");
		}
		// A new row saves its view template; a recycled row has that template restored before it
		// is bound to another item.
		if (ret == null) {
			ret = theAct
			.getLayoutInflater().inflate(getItemLayoutId(position), null);
			CtActEnvHelper.saveViewValueTemplate(theAct, ret);
		} else
			CtActEnvHelper.restoreViewValueTemplate(theAct, ret);
		// After the first bind the tag is the row map, so the layout's original tag is read back
		// from the fixed key, and the next line stores it again, which keeps it across recycling.
		Object oTag = ret.getTag();
		if (oTag instanceof Map)
			oTag = ((Map<?, ?>) oTag).get("ListView.item.convertView.Tag");
		Map<String, Object> data = getItemMap(position);
		// A null item map becomes an empty one, so binding still runs.
		if (data==null)data = new HashMap<String, Object>();
		data.put("ListView.item.convertView.Tag", oTag);
		ret.setTag(data);
		final Map<String, Object> data1 = data;
		beforeListItemViewRefresh(this, position, ret, arg2, data1);
		if (theCtAct!=null)
			theCtAct.checkViewTextTags(ret, data1);
		else {
			if (theCtUIEvt==null) {
				theCtUIEvt=CtActEnvHelper.createCtTagUIEvt(theAct, null, null);
			}
			CtActEnvHelper.checkViewTextTags(theAct, ret, theCtUIEvt, null, data1);
		}
		// Each key is mapped to a view id; keys with no id or no matching view are skipped. "IMG"
		// keys on an ImageView load the image by URL, and all others go through setCtViewValue.
		for (String k : data.keySet()) {
			int vid=0;
			if (ctDataLoader!=null)
				vid = ctDataLoader.getFieldViewId(k);
			else
				vid = CtActEnvHelper.getCtFieldViewId(k);
			View fv = vid>0?ret.findViewById(vid):null;
    		if (fv==null)
    			continue;
        	Object v = data.get(k);
            if (k.startsWith("IMG") && (fv instanceof ImageView)) {
               	ImageView iv = (ImageView)fv;
               	if (iv!=null) {
               		CtWebImageLoader.setImageDrawable(iv, DataUtil.objToStr(v));
               	}
            	continue;
            }
        	CtActEnvHelper.setCtViewValue(theAct, fv, k, v, ctDataLoader, data);
		}
		String onClkUrl=null;
		// A string tag counts as the click URL only if it holds a URL command and no "[NO_CT_CMD]"
		// marker; otherwise CLICKURL from the row map is used.
		if (oTag instanceof String) {
			onClkUrl = (String)oTag;
			if (!CtActEnvHelper.hasUrlCmd(onClkUrl) || onClkUrl.indexOf("[NO_CT_CMD]")>=0)
				onClkUrl = null;
		}
		if (onClkUrl==null || onClkUrl.length()==0)
			onClkUrl = (String) data.get("CLICKURL");
        final String onClickUrl = onClkUrl;
    	if (onClickUrl!=null && onClickUrl.length()>0) {
        	ret.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			if (!CtActEnvHelper.canViewClick(v))return;
        			// The item-click hook runs first; only when it returns false are the URLs
        			// executed.
        			if (!doListItemClick(CtListViewAdapter.this, v, position, data1)) {
        				doExecViewUrls(v, data1, onClickUrl);
        			}
        		}
        	});
    	} else if (ret.hasOnClickListeners()) {
    		// A recycled row may still hold an earlier item's listener, so it is cleared when this
    		// item has no URL.
    		ret.setOnClickListener(null);
    		ret.setClickable(false);
    	}
    	if (oTag!=null && oTag.toString().indexOf("cmd://doItemClick/")>=0) {
        	ret.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			doListItemClick(CtListViewAdapter.this, v, position, data1);
        		}
        	});
    	}
		afterListItemViewRefresh(this, position, ret, arg2, data1);
		return ret;
	}
	protected void doExecViewUrls(View v, Map<String, Object> data, String urls) {
		// Uses the CtActivity helper first, then the URL events of theCtUIEvt, then no events.
		if (theCtAct!=null) {
			theCtAct.ctActivityHelper.doExecUrl(v, urls);
		} else if (this.theCtUIEvt!=null) {
			CtActEnvHelper.doUrlBlockExec(theAct, data, v, theCtUIEvt.urlExecEvt, urls);
		} else {
			CtActEnvHelper.doUrlBlockExec(theAct, data, v, null, urls);
		}
	}
	/** this event will be called before ListItemViewRefresh within CtListViewAdapter.getView()
	 *  @param adpt 指向此Adapter
	 *  @param position ItemView在Adapter中的位置
	 *  @param vItem 当前ListItemView正在刷新
	 *  @param parentView 此vItem的父view，就是调用接口的parent参数
	 *  @param dataMap 此Item对应的数据Map
	 */
	public void beforeListItemViewRefresh(CtListViewAdapter adpt, int position, View vItem, ViewGroup parentView, Map<String, Object> dataMap) {
		if (theCtAct!=null)
			theCtAct.beforeListItemViewRefresh(adpt, position, vItem, parentView, dataMap);
	}
	/** this event will be called after ListItemViewRefresh but before CtListViewAdapter.getView() returned into android framework
	 * @param adpt 指向此Adapter
	 * @param position ItemView在Adapter中的位置
	 * @param vItem 当前ListItemView正在刷新
	 * @param parentView 此vItem的父view，就是调用接口的parent参数
	 * @param dataMap 此Item对应的数据Map
	 */
	public void afterListItemViewRefresh(CtListViewAdapter adpt, int position, View vItem, ViewGroup parentView, Map<String, Object> dataMap) {
		if (theCtAct!=null)
			theCtAct.afterListItemViewRefresh(adpt, position, vItem, parentView, dataMap);
	}
	public boolean doListItemClick(CtListViewAdapter adpt, View vItem, int position, Map<String, Object> dataMap) {
		// Returns false without a CtActivity, so the click falls through to the URL execution.
		if (theCtAct!=null)
			return theCtAct.doListItemClick(adpt, vItem, position, dataMap);
		return false;
	}
}
