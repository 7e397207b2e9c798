/*
 * Shows the user's reported alarms in three tabs, each an AlarmRecordFragment built from its tab
 * index and title, paged through AlarmPagerAdapter with the TabLayout kept in step. onCreate sets
 * the title and takes a message ID from the intent, or from city info, which it then removes. When
 * handle is called back, it bumps a per-user update counter and reloads the tab on screen.
 */
package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.callback.MapCallback;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.Map;

public class SqAlarmRecordListActivity extends CtFragmentActivity implements MapCallback{

    ViewPager viewPager;
    TabLayout tabLayout;
    AlarmPagerAdapter pagerAdapter;
    String alarmMsgId = null;
    /**
     * The array order sets each fragment's index: positions 0, 1 and 2 are passed to newInstance
     * as strings.
     */
    String[] tabTitles = {"全部", "上报记录", "指派处理"};
    private ArrayList<BaseListFragment> fragments = new ArrayList<BaseListFragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_alarm_record);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this,"middle_title","我的上报");
        alarmMsgId = getIntent().getStringExtra("msgId");
        // A city-info value, when present, overrides the intent extra and is removed, so it
        // applies to one opening only.
        if (UserApp.getInstance().getCityInfo("SqAlarmId")!=null){
            alarmMsgId = UserApp.getInstance().getCityInfo("SqAlarmId");
            UserApp.getInstance().removeCityInfo("SqAlarmId");
        }

        fragments.clear();
        for ( int i = 0 ;i < tabTitles.length;i++) {
            AlarmRecordFragment fragment = AlarmRecordFragment.newInstance(i+"", tabTitles[i]);
            fragments.add(fragment);
        }
        tabLayout = (TabLayout) this.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        // A limit of 2 keeps both neighbours of the current page, so with three tabs every
        // fragment stays alive.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new AlarmPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Initialized as a field, so it already exists when onCreate passes it to createCtTagUI.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String url) {
            return handleViewUrl(v,url);
        }
    };
    /**
     * Returns false for every URL here; subclasses can override it to handle view URLs.
     */
    protected boolean handleViewUrl(View v,String url) {
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        TitleBarHelper.resumeActivity(this);
        // Cancels the notification with id 535 each time the screen returns, ignoring any failure.
        try {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(535);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TitleBarHelper.pauseActivity(this);
    }

    @Override
    public void handle(Map<String, Object> map){
        viewPager.getCurrentItem();
        // The counter key combines a fixed prefix with the user ID. The reload targets only the
        // fragment on the current page, and the cast holds because every entry is an
        // AlarmRecordFragment.
        String dataKey = "ALARMMSG_"+UserApp.getInstance().getUserId();
        UserApp.getInstance().incrementUpdateCounter(dataKey);
        ((AlarmRecordFragment )fragments.get(viewPager.getCurrentItem())).reloadAlarms();
    }

}
