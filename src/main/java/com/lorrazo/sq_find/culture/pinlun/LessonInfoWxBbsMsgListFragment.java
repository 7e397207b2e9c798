/*
 * Paged comment list whose rows are cached by a BbsMsgListCache and drawn by a BbsMsgListAdapter
 * with a BbsMsgItemBinder; the other overrides only call their base versions.
 */
package com.lorrazo.sq_find.culture.pinlun;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.PagedListFragment;

public class LessonInfoWxBbsMsgListFragment extends PagedListFragment {

    @Override
    protected void initDataObjects() {
        dataCache = new BbsMsgListCache(); // 初始化数据缓存管理对象
        adapter = new BbsMsgListAdapter(); // 初始化Adapter适配器
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BbsMsgListAdapter) adapter).itemBinder = new BbsMsgItemBinder();// 初始化Item数据绑定器
        ((BbsMsgListAdapter) adapter).itemBinder.attach(activity, dataCache);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    protected void updateList() {
        super.updateList();
    }
}
