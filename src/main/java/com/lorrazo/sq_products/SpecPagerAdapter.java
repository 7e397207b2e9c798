/*
 * Supplies one ViewPager page per title. With type 7 each page is an order list for the id at the
 * same position, and other types give null pages. FragmentStatePagerAdapter may call getItem again
 * whenever a page is rebuilt. ids must have at least as many entries as titles.
 */
package com.lorrazo.sq_products;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_order.OrderListFragment;

public class SpecPagerAdapter extends FragmentStatePagerAdapter {
	
	private String[] ids;
	private String[] titles;
	private int type;
	public SpecPagerAdapter(FragmentManager fm,String[] titles,String[] ids,int type) {
		super(fm);
		this.titles = titles;
		this.ids = ids;
		this.type = type;
	}

	@Override
	public Fragment getItem(int position) {
		if(type == 7){
			return OrderListFragment.newInstance(DataUtil.toStr(ids[position]));
		}
		return null;
	}
	@Override
	public int getCount() {
		// The page count comes from titles alone, and a null array gives no pages.
		return titles == null ? 0 : titles.length;
	}
	@Override  
    public CharSequence getPageTitle(int position) {  
        return DataUtil.toStr(titles[position]);  
    } 
}
