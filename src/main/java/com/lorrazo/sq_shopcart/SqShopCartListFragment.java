/*
 * Supplies the cart list: createComponents builds a ListFragmentBase data source and a
 * ShopCartAdapter, which SqShopCartActivity casts and drives. The remaining overrides only call
 * through to BaseListFragment.
 */
package com.lorrazo.sq_shopcart;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;

/**
 *  Fragment：  购物车商品列表
 */

public class SqShopCartListFragment extends BaseListFragment {
    @Override
    protected void createComponents() {
        dataSource = new ListFragmentBase();
        // Must stay a ShopCartAdapter, since the activity casts the adapter to that type.
        adapter = new ShopCartAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void initView() {
        super.initView();
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
    }
}
