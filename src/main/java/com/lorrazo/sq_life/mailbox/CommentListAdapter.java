/*
 * Shows comment rows from a list of string-keyed maps. CtActEnvHelper.createCtTagUIEx fills each
 * row's fields and routes its actions to the supplied callback. A rating bar is shown or hidden
 * for each row, depending on the row's "评价星数" value. Row views are reused through the ViewHolder
 * kept in the view's tag.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class CommentListAdapter extends BaseAdapter {
	private List<Map<String,Object>> items;
	private Context context;
	private CtActEnvHelper.OnCtViewUrlExecEvent execEvent;
	public CommentListAdapter(Context context, List<Map<String,Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent execEvent){
		this.context = context;
		this.items = items;
		this.execEvent = execEvent;
	}
	@Override
	public int getCount() {
		return items != null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items != null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder(context, R.layout.act_sqgj_mailbox_commentlist_item);
			convertView = holder.getRootView();
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,Object> item = items.get(position);
		// Generic binding runs first, and the rating bar is then set up by hand from the same item
		// map.
		CtActEnvHelper.createCtTagUIEx((Activity)context, convertView, item,execEvent);
		RatingBar ratingBar = (RatingBar)holder.findView(R.id.ratingbar);
		// An empty or "0" star value hides the bar, so unrated comments show no stars. Any other
		// value, for example "4", shows the bar and sets its star count to 4.
		if(DataUtil.toStr(item.get("评价星数")).equals("")|| DataUtil.toStr(item.get("评价星数")).equals("0")){
			ratingBar.setVisibility(View.GONE);
		}else{
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setNumStars(DataUtil.toInt(item.get("评价星数")));
			// Indicator mode makes the bar display-only, so the user cannot change the stored
			// rating.
			ratingBar.setIsIndicator(true);
		}
		return convertView;
	}

}
