/*
 * Shows one row of the honor-wall ranking list. Each call builds a fresh row view and loads the
 * user's portrait from a server URL built from the row's "id". It colors the rank number by
 * position and highlights the row whose "name" equals the logged-in user's name. It shows
 * "readtime" as hours and minutes. The list is kept by reference, so the owning activity changes
 * it in place and then calls notifyDataSetChanged.
 */
package com.lorrazo.sq_find.honor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

public class HonorWallAdapter extends BaseAdapter {
	/**
	 * Assigned directly from the constructor argument, so this adapter and its caller share one
	 * list instance.
	 */
	private List<Map<String, Object>> items = null;
	private Context context;

	public HonorWallAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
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

	@SuppressWarnings("deprecation")
	@SuppressLint({ "ViewHolder", "InflateParams", "NewApi" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and any recycled convertView is ignored, so no state
		// from an earlier position carries over.
		convertView = LayoutInflater.from(context).inflate(R.layout.act_honorwall_item, null);

		// No null check is needed here: getCount returns 0 when items is null, so the list never
		// asks for a row.
		Map<String, Object> map = items.get(position);
		final String name = DataUtil.getStringValue(map.get("name"));
		final int readTime = DataUtil.getIntValue(map.get("readtime"));
		String userPatratUrl = UserApp.getServerUrl() + "ctuser.nx?action=getUserPortrait&userId="
				+ DataUtil.getStringValue(map.get("id")) + "&sizeType=1&loadingImgRes=wx_portrait_default"
				+ "&cacheKey=Portrait_1_" + DataUtil.getStringValue(map.get("id"));

		ImageView userPatrat = (ImageView) convertView.findViewById(R.id.userPatrat);
		CtWebImageLoader.loadImageUrlToView(context, userPatrat, userPatratUrl);
		TextView pname = (TextView) convertView.findViewById(R.id.rank_pname);
		TextView time = (TextView) convertView.findViewById(R.id.read_time);
		TextView rank = (TextView) convertView.findViewById(R.id.rank_prank);
		// Only the first three positions get their own color (red, yellow, blue); every later rank
		// uses the same gray.
		switch (position) {
		case 0:
			rank.setTextColor(context.getResources().getColor(R.color.lr_red));
			break;
		case 1:
			rank.setTextColor(context.getResources().getColor(R.color.lr_yellow));
			break;
		case 2:
			rank.setTextColor(context.getResources().getColor(R.color.lr_blue));
			break;
		default:
			rank.setTextColor(context.getResources().getColor(R.color.lr_grayD2));
			break;
		}
		// Positions start at 0, but ranks are shown from 1, so position 0 shows "1".
		rank.setText("" + (position + 1));
		// 若是当前用户，则进行颜色的改变
		if (name.equals(UserApp.getInstance().getUserName())) {
			pname.setTextColor(context.getResources().getColor(R.color.lr_red));
			time.setTextColor(context.getResources().getColor(R.color.lr_red));
		} else {
			pname.setTextColor(context.getResources().getColor(R.color.black));
			time.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
		}
		pname.setText(name);
		// 转化时间的单位
		if (readTime > 60) {
			if (readTime % 60 == 0) {
				time.setText(readTime / 60 + "小时");
			} else {
				time.setText(readTime / 60 + "小时" + readTime % 60 + "分钟");
			}

		} else {
			time.setText(readTime + "分钟");
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (position == 0) {
				}
			}
		});

		return convertView;
	}
}
