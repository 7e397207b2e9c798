package com.lorrazo.sq_life.zyservice;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.AlarmPagerAdapter;

import java.util.ArrayList;

public class HumbleWishListActivity extends CtFragmentActivity {

	ViewPager viewPager;
	TabLayout tabLayout;
	AlarmPagerAdapter pagerAdapter;
	/**
	 * Defaults to "0" and is replaced only when the intent carries "pageType"; the value is passed
	 * on to every tab fragment.
	 */
	private String pageType = "0";
	String[] tabTitles = {"未领取", "已领取", "已完成"};
	private ArrayList<BaseListFragment> fragments = new ArrayList<BaseListFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_humblewishlist);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "微心愿");
		if (getIntent().hasExtra("pageType")) {
			pageType = getIntent().getStringExtra("pageType");
		}

		if (getIntent().hasExtra("title")) {
			CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
		}
		fragments.clear();
		// Runs after the intent "title" override, so page type "1" always wins over a
		// caller-supplied title.
		if (pageType.equals("1")) {
			findViewById(R.id.iv_add).setVisibility(View.GONE);
            CtActEnvHelper.setViewValue(this, "middle_title", "我的微心愿");
		}
		for(int i = 0; i < tabTitles.length; i++) {
			// The index becomes the fragment's type string ("0", "1", "2"), which the fragment
			// sends as addparam_TYPE.
			HumbleWishListFragment fragment = HumbleWishListFragment.newInstance("" + i, tabTitles[i], pageType);
			fragments.add(fragment);
		}
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// A limit of length - 1, which is 2 for three tabs, keeps every tab fragment alive while
		// the user switches tabs.
		viewPager.setOffscreenPageLimit(tabTitles.length - 1);
		pagerAdapter = new AlarmPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
	}

	/**
	 * Field initializers run during construction, so this listener is already non-null when
	 * onCreate hands it to createCtTagUI.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity theAct, View v, String url) {
			return handleUrl(v, url);
		}
	};

	/**
	 * Returns true when the url is one of the two commands handled here, and false so that other
	 * handling can take over.
	 */
	protected boolean handleUrl(View v, String url) {
		boolean ret = true;
		if (url.startsWith("cmd://add/")) {
			UserApp.gotoUrlCtx(HumbleWishListActivity.this, "act://" + SqGjApplyWishActivity.class.getName() + "/");
		} else if (url.startsWith("cmd://renlin/")) {
			// The "renlin" command only shows a toast; no request is made.
			UserApp.showMessage("认领");
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
		// Any exception from the service lookup or the cancel is swallowed, so resume continues
		// regardless.
		try {
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(535);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TitleBarHelper.pauseActivity(this);
	}
}
