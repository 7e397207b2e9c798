/*
 * Serves fragments from the caller's list in list order; the list is kept by reference, not
 * copied, and each page title is read from that fragment's own arguments.
 */
package com.lorrazo.sq_common.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 基于Fragment列表的FragmentPagerAdapter，页标题取自各Fragment参数中的"titleTag"
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager fm, ArrayList<Fragment> fs) {
        super(fm);
        this.fragments = fs;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list reports zero pages.
        return fragments == null ? 0 : fragments.size();
    }

    /**
     * A missing titleTag gives an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        //获取Fragment.setArguments传递的数据。
        return fragments.get(position).getArguments().getString("titleTag", "");
    }
}
