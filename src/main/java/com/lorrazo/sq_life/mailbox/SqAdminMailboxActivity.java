/*
 * Shows a four-tab mailbox: a ViewPager of MailboxFragment pages, each built from a status code
 * and the mailboxType intent extra, with a TabLayout bound to it. mailboxType also picks the title
 * text, and a pending msgId from UserApp can replace the intent's one. As a MapCallback, handle
 * bumps the user's mailbox update counter and then asks the visible page to reload. Each resume
 * cancels notification id 535.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.callback.MapCallback;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.Map;

public class SqAdminMailboxActivity extends CtFragmentActivity implements MapCallback {
    ViewPager viewPager;
    TabLayout tabLayout;
    MailboxPagerAdapter adapter;

    private String mailboxType;
    String msgId = null;
    /**
     * Order here fixes the page order and the index-to-status mapping built in onCreate.
     */
    String[] tabTitles = new String[]{"待处理","处理中","已指派","已处理"};

    private ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_alarm_record);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        mailboxType = getIntent().getStringExtra("mailboxType");
        // Only "1" and "2" set a title; any other value leaves middle_title as laid out.
        if(mailboxType.equals("1"))
            CtActEnvHelper.setViewValue(this,"middle_title","书记信箱");
        else if(mailboxType.equals("2"))
            CtActEnvHelper.setViewValue(this,"middle_title","物业信箱");
        msgId = getIntent().getStringExtra("msgId");
        // A value UserApp holds under this key replaces the intent's msgId and is removed right
        // after, so it is used once.
        if(UserApp.getInstance().getCityInfo("")!=null) {
            msgId = UserApp.getInstance().getCityInfo("");
            UserApp.getInstance().removeCityInfo("");
        }
        fragments.clear();
        // Status codes come out as "0", "1", "5", "2" for indices 0 to 3, so only the first two
        // follow the index; the last tab uses "2", the code SqMailboxActivity gives its third tab.
        for(int i=0;i<tabTitles.length;i++){
            MailboxFragment fragment=null;
            if(i==2){
                 fragment = MailboxFragment.newInstance("5", tabTitles[i], mailboxType, true);
            }
            else if(i==3) {
                fragment = MailboxFragment.newInstance("2", tabTitles[i], mailboxType, true);
            }
            else {
                 fragment = MailboxFragment.newInstance("" + i, tabTitles[i], mailboxType, true);
            }
            fragments.add(fragment);
        }
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps two pages on each side alive; with four tabs, page 3 is out of range while page 0
        // shows and may be destroyed and rebuilt.
        viewPager.setOffscreenPageLimit(2);
        adapter = new MailboxPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }
    /**
     * A field initializer runs at construction, so this is set before onCreate hands it to
     * createCtTagUI.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        public boolean doExecUrl(Activity act, View et, String sUrl) {
            return handleViewUrl(et, sUrl);
        }
    };

    /**
     * Handles no URLs; false reports every one as not handled here.
     */
    protected boolean handleViewUrl(View et, String sUrl) {
        return false;
    };

    @Override
    protected void onResume() {
        super.onResume();
        TitleBarHelper.resumeActivity(this);
        try {
            // Cancels notification id 535 on each resume; any exception from the lookup or the
            // cancel is swallowed so resuming continues.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(535);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TitleBarHelper.pauseActivity(this);
    }

    @Override
    public void handle(Map<String, Object> result) {
        int position = viewPager.getCurrentItem();
        // The counter is bumped before the reload call, and only the page now showing is asked to
        // reloadIfChanged; other kept pages are not called here.
        UserApp.getInstance().incrementUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
        ((MailboxFragment) fragments.get(viewPager.getCurrentItem())).reloadIfChanged();
    }
}
