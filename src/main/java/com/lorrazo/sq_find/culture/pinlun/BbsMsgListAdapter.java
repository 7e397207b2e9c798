/*
 * List adapter that lets BaseSmartAdapter build or recycle each row. When an itemBinder is set,
 * the binder then fills the row from that position's data map; without one, rows are returned as
 * built.
 */
package com.lorrazo.sq_find.culture.pinlun;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.list.BaseSmartAdapter;

import java.util.Map;

public class BbsMsgListAdapter extends BaseSmartAdapter{
	// 定义数据绑定器对象，通过在调用BaseSmartAdapter的getView方法后追加数据绑定实现列表项的渲染
	public BbsMsgItemBinder itemBinder=null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (itemBinder!=null) {
			Map<String, Object> dataMap = getItemMap(position);
			itemBinder.fillView(dataMap, v);
		}
        return v;
    }
}
