/*
 * Sets up the chat list screen. initComponents wires in a ChatListDataSource, a ChatListAdapter,
 * the JSON data URL and the row layout, and turns on automatic loading. onAttach then gives the
 * adapter a MsgViewBinder attached to the activity and that data source. onAttach casts and uses
 * adapter and dataSource, so initComponents must have set them before onAttach runs.
 */
package com.lorrazo.weixun.chatlist;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.weixun.R;
import com.lorrazo.weixun.msgview.MsgViewBinder;

public class WxChatListFragment extends BaseListFragment {

    @Override
    protected void initComponents() {
        dataSource = new ChatListDataSource();
        adapter = new ChatListAdapter();
        // 我的消息列表：cvId 由 APP_SETTINGS.MY_MESSAGES.CVID 设定；主页面用代码加入本fragment，没有布局tag
        dataUrl = "ct/utf8cv.nx?dataType=json&cvId=${GPARAM[APP_SETTINGS.MY_MESSAGES.CVID]}";
        adapter.setItemLayoutId(R.layout.wx_chatlist_item);
        autoLoad = true;
    }

    @Override
    public void onAttach(Activity activity) {
        // The binder is created here because its attach call needs the activity as well as the
        // data source.
        super.onAttach(activity);
        ((ChatListAdapter)adapter).itemRenderer = new MsgViewBinder();
        ((ChatListAdapter)adapter).itemRenderer.attach(activity, dataSource);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void refreshData() {
        super.refreshData();
    }

    @Override
    protected void releaseData() {
        super.releaseData();
    }
}
