/*
 * Binds each map in the list to one reply row. CtActEnvHelper.createCtTagUIEx is applied with the
 * row's map and the url callback. The "内容" value is then turned into a spannable through
 * FaceManager, with 24 passed as given, and set on the text view.
 */
package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.chatface.FaceManager;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class ReplyListAdapter extends BaseAdapter {
    private Activity activity;
    private List<Map<String, Object>> items;
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    FaceManager chatFace;

    public ReplyListAdapter(Activity activity, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent) {
        this.activity = activity;
        this.items = items;
        this.urlExecEvent = urlExecEvent;
        chatFace = new FaceManager();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getCount returns 0 when items is null, so this guard is reached only if a view is
        // requested anyway.
        if (items == null) return null;
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder(activity, R.layout.act_sq_alarm_record_info_replylist_item);
            convertView = vh.getRootView();
        } else {
            vh = (ViewHolder)convertView.getTag();
        }
        CtActEnvHelper.createCtTagUIEx(activity, convertView, items.get(position), urlExecEvent);
        TextView tv_content = (TextView)vh.findView(R.id.pinglun_wxmsg_text);
        // The constructor already creates chatFace; this recreates it should the field have been
        // cleared.
        if (chatFace == null)
            chatFace = new FaceManager();
        // Concatenating with "" turns the value into text, so a missing "内容" is shown as the
        // string "null".
        tv_content.setText(chatFace.toSpannable(activity, "" + items.get(position).get("内容"), 24));

        return convertView;
    }
}
