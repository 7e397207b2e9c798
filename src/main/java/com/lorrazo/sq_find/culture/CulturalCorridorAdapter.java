/*
 * Adapter for lesson rows. Each row view comes from a ViewHolder using the corridor item layout.
 * CtActEnvHelper.createCtTagUIEx then fills the row from its map and passes tagged views the
 * urlEvent callback. A tap on a row opens SqCulturalInfoActivity for that lesson.
 */
package com.lorrazo.sq_find.culture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

/**
 * 文化长廊adapter
 */
public class CulturalCorridorAdapter extends BaseAdapter {

    private List<Map<String, Object>> items = null;
    private Activity activity;
    private CtActEnvHelper.OnCtViewUrlExecEvent urlEvent;

    public CulturalCorridorAdapter(Activity activity, List<Map<String, Object>> lstItems, CtActEnvHelper.OnCtViewUrlExecEvent onCtViewUrlExecEvent) {
        this.activity = activity;
        this.items = lstItems;
        this.urlEvent=onCtViewUrlExecEvent;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View ret = convertView;
        // A new row takes the holder's root view, and a recycled row is reused as it is; in both
        // cases createCtTagUIEx below refills it from the map.
        if (ret == null) {
            ViewHolder vh = new ViewHolder(activity, R.layout.act_sq_cultural_corridor_frg_item);
            ret = vh.getRootView();
        } else {
            ViewHolder vh = (ViewHolder) ret.getTag();
        }
        final Map<String, Object> map = items.get(position);
        CtActEnvHelper.createCtTagUIEx(activity,ret,map,urlEvent);
        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, SqCulturalInfoActivity.class);
                // String concatenation means a missing "LESSONID" or "课程名" value is sent as the
                // text "null" rather than as a null extra.
                intent.putExtra("Id", "" + map.get("LESSONID"));
                intent.putExtra("Title", ""+map.get("课程名"));
                activity.startActivity(intent);
            }
        });
        return ret;
    }
}
