/*
 * Adapter that fills each instruction row from its item map through
 * CtActEnvHelper.createCtTagUIEx, passing the activity's URL handler through, and opens
 * SqCulturalInfoActivity with the lesson id and title when a row is tapped.
 */
package com.lorrazo.sq_find.instruction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.SqCulturalInfoActivity;

import java.util.List;
import java.util.Map;

public class InstructionItemAdapter extends BaseAdapter {
	private List<Map<String, Object>> items = null;
	private Activity activity;
	private CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;

	public InstructionItemAdapter(Activity activity, List<Map<String, Object>> items,
			CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent) {
		this.activity = activity;
		this.items = items;
		this.urlExecEvent = urlExecEvent;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is built only when there is no recycled view; otherwise the recycled
			// convertView is bound again.
			convertView = new ViewHolder(activity, R.layout.act_sq_instruction_item2).getRootView();
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}

		final Map<String, Object> item = items.get(position);

		// Binding runs on every call, recycled rows included, so values from a previous position
		// are overwritten.
		CtActEnvHelper.createCtTagUIEx(activity, convertView, item, urlExecEvent);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SqCulturalInfoActivity.class);
				// String concatenation turns a missing key into the text "null", so the target
				// activity always receives non-null extras.
				intent.putExtra("Id", "" + item.get("LESSONID"));
				intent.putExtra("Title", "" + item.get("课程名"));
				activity.startActivity(intent);
			}
		});

		return convertView;
	}
}
