/*
 * Supplies the mailbox pages to a ViewPager from a fixed list of fragments. Each page title is
 * read from that fragment's "titleTag" argument.
 */
package com.lorrazo.sq_life.mailbox;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MailboxPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;
	public MailboxPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int i) {
		return fragments.get(i);
	}

	@Override
	public int getCount() {
		// A null fragment list gives an empty pager.
		return fragments == null ? 0 : fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Reads the title that MailboxFragment.newInstance stored, and falls back to an empty
		// string when the key is missing.
		return fragments.get(position).getArguments().getString("titleTag", "");
	}
}
