/*
 * Feeds a list of picture rows to a list view, one image per row, each row being a map from the
 * shared items list. The constructor measures the screen once so that server pictures can be drawn
 * at a fixed width just under the screen width. getView reuses row views through ViewHolder, then
 * either shows a local path or builds a server picture URL from the row's ID, depending on
 * displayMode.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * 活动帖子的图片展示
 */
public class EventInfoAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items = null;
	private int itemWidth;
	private int displayMode = 0;
	private boolean showAddItem = false;

	public EventInfoAdapter(Context context, List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;
		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Width given to each picture is the screen width minus 24 dp of margins; for example, a
		// 1080 px screen where dipToPx returns 72 gives 1008 px.
		itemWidth = outMetrics.widthPixels - DataUtil.dipToPx(context, 24);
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder(context, R.layout.act_sq_wisq_eventinfo_listview_item);
			convertView = holder.getRootView();
		} else {
			// A recycled row is expected to carry its ViewHolder as the view tag.
			holder = (ViewHolder) convertView.getTag();
		}
		if (displayMode == 1) {
			ImageView item = (ImageView) holder.findView(R.id.photo_content);
			if (showAddItem && position == items.size() - 1) {
				item.setImageResource(com.lorrazo.sq_common.R.drawable.icon_public_logo3);
			} else {
				ImageLoaderHelper.getInstance().displayImage(context, items.get(position).get("path") + "", item);
			}
		} else {
			ImageView item = (ImageView) holder.findView(R.id.photo_content);
			// Asks the server image endpoint for this row's picture ID at size type 3.
			String url = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + items.get(position).get("ID") + "&sizeType=3"
					+ "&loadingImgRes=otherbg";
			// Fixing the width, letting the height wrap and adjusting bounds lets the view's
			// height follow the loaded picture's aspect ratio.
			item.getLayoutParams().width = itemWidth;
			item.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			item.setAdjustViewBounds(true);
			item.setScaleType(ScaleType.FIT_XY);
			CtWebImageLoader.loadImageUrlToView(context, item, url);
		}
		return convertView;
	}
}
