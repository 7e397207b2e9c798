/*
 * Binds each map in the list to one comment row. CtActEnvHelper.createCtTagUIEx is applied first
 * with the row's map and the url callback, then a read-only rating bar, the comment text and a
 * comment icon are shown or hidden from the row's own keys. Tapping the icon opens
 * SqAlarmCommentActivity for that row's USERID, but only once setTbId has supplied a non-null id.
 * The activity is started for a result with request code 1.
 */
package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class CommentListAdapter extends BaseAdapter {
    private Activity activity;
    private List<Map<String, Object>> items;
    private boolean commentEnabled = false;
    private String tbId;
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;

    public CommentListAdapter(Activity activity, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent) {
        this.activity = activity;
        this.items = items;
        this.urlExecEvent = urlExecEvent;
    }

    /**
     * Read when the icon is tapped, not when the row is bound, so setting it after the list is
     * shown still takes effect.
     */
    public void setTbId(String tbId) {
        this.tbId = tbId;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (items == null) return null;
        ViewHolder vh;
        // A new row is inflated through ViewHolder; a recycled row's tag is cast back to its
        // ViewHolder.
        if (convertView == null) {
            vh = new ViewHolder(activity, R.layout.act_sq_alarm_record_info_handlerlist_item);
            convertView = vh.getRootView();
        } else {
            vh = (ViewHolder)convertView.getTag();
        }
        CtActEnvHelper.createCtTagUIEx(activity, convertView, items.get(position), urlExecEvent);
        ImageView iv = (ImageView)vh.findView(R.id.iv_comment);
        RatingBar ratingBar = (RatingBar) vh.findView(R.id.ratingbar);
        TextView tv_comment = (TextView) vh.findView(R.id.tv_comment);
        // Each optional view is set both visible and gone because rows are reused: without the
        // else branches a row could keep the rating, text or icon of the item it showed before.
        if (items.get(position).get("评价星数") != null){
            ratingBar.setVisibility(View.VISIBLE);
            // The value goes through DataUtil.toInt and sets how many stars are drawn; the
            // indicator flag keeps the user from changing it.
            ratingBar.setNumStars(DataUtil.toInt(items.get(position).get("评价星数")));
            ratingBar.setIsIndicator(true);
        } else {
            ratingBar.setVisibility(View.GONE);
        }
        if (items.get(position).get("评语") != null){
            tv_comment.setVisibility(View.VISIBLE);
            tv_comment.setText(DataUtil.toStr(items.get(position).get("评语")));
        } else {
            tv_comment.setVisibility(View.GONE);
        }
        // Only a "可评价" value that converts to 1 shows the icon; a fresh listener is attached on
        // every bind and captures this position.
        if (DataUtil.toInt(items.get(position).get("可评价")) == 1) {
            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tbId != null) {
                        Intent intent = new Intent(activity, SqAlarmCommentActivity.class);
                        intent.putExtra("tbId", tbId);
                        intent.putExtra("objectId", DataUtil.toStr(items.get(position).get("USERID")));
                        activity.startActivityForResult(intent, 1);
                    }
                }
            });
        } else {
            iv.setVisibility(View.GONE);
        }

        return convertView;
    }
}
