/*
 * Parses the memberItems extra as a map, takes its own memberItems entry as a list of member maps
 * and shows it in a grid through SignedMemberAdapter.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.List;
import java.util.Map;

/**
 * 报名人员: every signed-up member of an event, from the "memberItems" list the detail screen sends.
 */
public class SqEventMemberListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_event_member_list);
        CtActEnvHelper.createCtTagUI(this, null, null);
        Map<String, Object> data = DataUtil.parseMap(getIntent().getStringExtra("memberItems"));
        // If parsing gives null, null is passed on to toMapList in place of the list.
        List<Map<String, Object>> members = DataUtil.toMapList(data == null ? null : data.get("memberItems"));
        ((GridView) findViewById(R.id.gv_members)).setAdapter(new SignedMemberAdapter(this, members));
    }
}
