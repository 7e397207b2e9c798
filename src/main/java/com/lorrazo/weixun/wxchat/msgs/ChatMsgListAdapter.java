/*
 * Adapts chat messages into two row kinds. A message whose author type is 1 and whose author id
 * equals the signed-in user's id uses the right-hand layout, and every other message uses the
 * left. Items are served in reverse storage order, and each row the base adapter produces is
 * filled by a MsgViewBinder when one is set.
 */
package com.lorrazo.weixun.wxchat.msgs;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.weixun.R;
import com.lorrazo.weixun.msgview.MsgViewBinder;

import java.util.Map;

public class ChatMsgListAdapter extends BaseItemAdapter{
	public int leftLayoutId = R.layout.frg_wxchat_msgs_item_left;
	public int rightLayoutId = R.layout.frg_wxchat_msgs_item_right;

	public ChatMsgListAdapter() {
		super();
		// The base layout starts as the left one; getItemLayoutId picks the layout for each
		// position.
		itemLayoutId = leftLayoutId; 
	}

	@Override
	public Object getItem(int position) {
		// Position 0 maps to the last stored item; with 5 items, position 1 returns index 3.
		return itemList.get(itemList.size()-1-position);
	}
	
	public MsgViewBinder viewBinder = null;
	@Override
	public int getViewTypeCount() {
		// Two view types let the list recycle left and right rows separately.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		int zType = 0;
		Map<String, Object> itemMap = getItemMap(position);
		if (itemMap!=null) {
			// Example: author type 1 with author id 42 while the user id is 42 gives type 1, the
			// right side; author type 2 with the same id stays 0.
			int authorType = DataUtil.toInt(itemMap.get("作者类型"));
			int zAuthorId = DataUtil.toInt(itemMap.get("作者编号"));
			if (authorType==1 && zAuthorId == UserApp.getInstance().getUserId())
				zType=1;//右边
		}
		return zType;
	}

	@Override
	public int getItemLayoutId(int position) {
		return getItemViewType(position)==1?rightLayoutId:leftLayoutId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (viewBinder!=null) {
			Map<String, Object> itemMap = getItemMap(position);
			viewBinder.bindView(itemMap, v);
		}
		return v;
	}
}
