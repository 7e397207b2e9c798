/*
 * Pager adapter over a fixed list of list fragments, one page per fragment in list order, with
 * each tab title taken from that fragment's arguments.
 */
package com.lorrazo.sq_life.alarm;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorrazo.fragment.list.BaseListFragment;

import java.util.ArrayList;

public class AlarmPagerAdapter extends FragmentPagerAdapter  {

    private ArrayList<BaseListFragment> fragments;
    public AlarmPagerAdapter(FragmentManager fm, ArrayList<BaseListFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
       return  (fragments == null)?0:fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Reads the title under "titleTag", falling back to an empty string; the fragment must
        // have arguments set.
        return fragments.get(position).getArguments().getString("titleTag","");
    }



}
