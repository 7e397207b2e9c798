package com.lorrazo.sq_order;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_products.R;
import com.lorrazo.sq_products.SpecPagerAdapter;

/**
 * My orders (act://sq_myorder/): one OrderListFragment page per order status; ids are the
 * 账单状态 values sent as addparam_type, an empty id lists every order.
 */
public class MyOrderActivity extends CtFragmentActivity {
    /**
     * Tab labels. TYPE_IDS below must keep the same length and order.
     */
    private static final String[] TITLES = {"全部", "待付款", "待收货", "已完成"};
    /**
     * Each tab sends the id at its index; for example, tab 待收货 sends "1".
     */
    private static final String[] TYPE_IDS = {"", "0", "1", "2"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myorder);
        CtActEnvHelper.createCtTagUI(this, null, null);
        CtActEnvHelper.setViewValue(this, "middle_title", "我的订单");
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Type 7 is the order list page of SpecPagerAdapter.
        viewPager.setAdapter(new SpecPagerAdapter(getSupportFragmentManager(), TITLES, TYPE_IDS, 7));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
