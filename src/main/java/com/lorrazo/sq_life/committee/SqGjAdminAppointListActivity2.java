/*
 * Shows appointments for one committee and community in two tabs, each a PendingAppointFragment.
 * The tabs get state "0" and "1" and the titles at the same index. If no community id arrives, the
 * current community preference is used. When a new intent or handle() brings a different community
 * or committee, the screen routes to an appoint_list URL with those ids instead of updating
 * itself. When the region is unchanged, handle() bumps a per-user update counter and asks the
 * visible fragment to refresh.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.callback.MapCallback;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.mailbox.MailboxPagerAdapter;

import java.util.ArrayList;
import java.util.Map;

public class SqGjAdminAppointListActivity2 extends  CtFragmentActivity implements MapCallback {
    private String committeeId;
    private String communityId;

    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Index 0 and 1 here match the fragment order and the state argument passed to each fragment.
     */
    String[] tabTitles= new String[]{"预约中","已完结"};
    private ArrayList<Fragment> fragments = new ArrayList<>();
    MailboxPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_alarm_record);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(SqGjAdminAppointListActivity2.this, "middle_title", "预约列表");

        committeeId = getIntent().getStringExtra("committeeid");
        communityId = getIntent().getStringExtra("communityid");
        //if no communityid ,set default
        if (TextUtils.isEmpty(communityId)) {
            communityId = OrgPrefs.getCurXqId();
        }
        // Clearing first keeps the list at exactly two fragments.
        fragments.clear();
        fragments.add(PendingAppointFragment.newInstance("0",tabTitles[0], committeeId, communityId));
        fragments.add(PendingAppointFragment.newInstance("1", tabTitles[1], committeeId, communityId));

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new MailboxPagerAdapter(getSupportFragmentManager(),fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };


    public boolean handleUrl(View view, String url) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TitleBarHelper.resumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TitleBarHelper.pauseActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads camel-case keys, unlike the lower-case "communityid" and "committeeid" that
        // onCreate reads.
        String c = DataUtil.toStr(intent.getStringExtra("communityId"));
        String l = DataUtil.toStr(intent.getStringExtra("committeeId"));
        // Both ids must be non-empty. If they equal the current ones nothing happens; otherwise
        // the screen routes to the new region.
        if (!TextUtils.isEmpty(c) && !TextUtils.isEmpty(l)) {
            //check if need change region url
            if (communityId.equals(c) && committeeId.equals(l)) {
                return;
            }

            String url = "act://appoint_list/?committeeid=" + l + "&communityid=" + c;
            UserApp.gotoUrlNoView(SqGjAdminAppointListActivity2.this, url);
        }
    }

    @Override
    public void handle(Map<String, Object> data) {
        // The data map uses the same camel-case keys as onNewIntent.
        String c = DataUtil.toStr(data.get("communityId"));
        String l = DataUtil.toStr(data.get("committeeId"));
        //check if need change region url
        if (!TextUtils.isEmpty(c) && !TextUtils.isEmpty(l) && (!communityId.equals(c) || !committeeId.equals(l))) {
            // Example: the current ids are community A and committee 5. Data with A and 6 routes
            // to a new list. Data with A and 5, or with either id empty, takes the refresh branch.
            String url = "act://appoint_list/?committeeid=" + l + "&communityid=" + c;
            UserApp.gotoUrlNoView(SqGjAdminAppointListActivity2.this, url);
        } else {
            int curPos = viewPager.getCurrentItem();
            // Bumps the per-user counter before asking the fragment to refresh. Only the fragment
            // on the visible page is asked; the other page is not told here.
            UserApp.getInstance().incrementUpdateCounter("APPROINT_REFRESH" + UserApp.getInstance().getUserId());
            PendingAppointFragment fragment = (PendingAppointFragment) fragments.get(viewPager.getCurrentItem());
            fragment.refreshIfChanged();
        }
    }
}
