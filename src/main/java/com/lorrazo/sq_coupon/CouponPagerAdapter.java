/*
 * Supplies the pages of the coupon ViewPager. The type fixed at construction picks which list
 * fragment class fills every page, and each page gets the id at its own position as its typeId.
 * The page count and titles come from titles, so ids must have at least as many entries as titles.
 */
package com.lorrazo.sq_coupon;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorrazo.ba.app.DataUtil;

/**
 * 优惠券列表ViewPager Adapter
 */

public class CouponPagerAdapter extends FragmentStatePagerAdapter {

    private String[] titles;
    private String[] ids;
    private int type;// 决定每页显示的列表类型
    
    public CouponPagerAdapter(FragmentManager fm,String[] titles, String[] ids, int type) {
        super(fm);
        this.titles = titles;
        this.ids = ids;
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {
        // Types 0, 1, 2, 3, 5 and 6 each map to one fragment class; with titles {"A","B"} and ids
        // {"7","9"}, page 1 is created with typeId "9".
        if(type==0) {
            return CouponListFragment2.newInstance(DataUtil.getStr(ids[position]));
        }
        if(type==1){
            return CouponListFragment.newInstance(DataUtil.getStr(ids[position]));
        }else if(type==2){
            return GroupCouponListFragment.newInstance(DataUtil.getStr(ids[position]));
        }else if(type==3){
            return GroupBuyCouponFragment.newInstance(DataUtil.getStr(ids[position]));
        }else if(type==5){
            return CashCouponListFragment.newInstance(DataUtil.getStr(ids[position]));
        }else if(type==6){
            return CashCouponFragment.newInstance(DataUtil.getStr(ids[position]));
        }
        return null;
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return DataUtil.getStr(titles[position]);
    }
}
