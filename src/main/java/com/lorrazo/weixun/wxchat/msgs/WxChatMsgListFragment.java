/*
 * Shows a chat conversation using ChatMsgListData and ChatMsgListAdapter, and hooks a
 * MsgViewBinder to the activity, the loader and the adapter. The fragment's tag can override the
 * left and right row layouts. Pull-up loading is off from the start, and pull-down refresh is
 * switched off after each completed load, after which the list scrolls to its last row.
 */
package com.lorrazo.weixun.wxchat.msgs;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.weixun.msgview.MsgViewBinder;

public class WxChatMsgListFragment extends BaseListFragment {

    @Override
    protected void initListAdapter() {
    	// onAttach casts listAdapter to ChatMsgListAdapter, so this must have run before it.
    	dataLoader = new ChatMsgListData();
		listAdapter = new ChatMsgListAdapter();
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((ChatMsgListAdapter)listAdapter).viewBinder = new MsgViewBinder();
		((ChatMsgListAdapter)listAdapter).viewBinder.attachWithAdapter(activity, dataLoader, listAdapter);
	}

	@Override
	protected void initListView() {
		// Pull-down calls refreshList and load-more calls loadListData(true); the base
		// initListView is not called, so this listener setup is the only one.
		XListView.XListViewListener listener = new XListView.XListViewListener() {
			@Override
			public void onRefresh() {refreshList();}
			@Override
			public void onLoadMore() { 	loadListData(true); }			
		};
		xListView.setXListViewListener(listener);
		xListView.setPullLoadEnable(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

    @Override
    public void onViewReady() {
    	super.onViewReady();
 		ChatMsgListAdapter chatAdapter = (ChatMsgListAdapter)listAdapter;
    	String wxTag = getTag();
 		String layoutId = CtActEnvHelper.getTagStringValue(wxTag, "item_layout_left");
 		if (layoutId!=null && layoutId.length()>0) chatAdapter.leftLayoutId = AppUrlManager.getAndroidResourceIdOfURL("res://layout/"+layoutId); 		
 		layoutId = CtActEnvHelper.getTagStringValue(wxTag, "item_layout_right");
 		if (layoutId!=null && layoutId.length()>0) chatAdapter.rightLayoutId = AppUrlManager.getAndroidResourceIdOfURL("res://layout/"+layoutId); 		
     }

	@Override
	protected void onLoadComplete() {
		super.onLoadComplete();
		// Refresh is disabled after every load, and the selection moves to index count minus 1,
		// which is -1 when the adapter is empty.
		xListView.setPullRefreshEnable(false);
		xListView.setSelection(listAdapter.getCount()-1);
	}
}
