/*
 * Feeds a four-column grid of square thumbnails: local pictures shown by file path, server
 * pictures fetched by ID, and an optional trailing add button. The thumbnail size is computed once
 * from the screen width in the constructor. Layout and drawables come from the sq_common R class
 * imported here.
 */
package com.lorrazo.sq_events.publish;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;

import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
	private int itemSize;
	private boolean showAddItem = false;
	
	
	public void setShowAdd(boolean add){
		this.showAddItem = add;
	}
	
	public ImageGridAdapter(Context context, List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;
		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Four columns share the width left after 50 dp, and each loses 10 dp for spacing; for
		// example, width 1080 with dipToPx giving 150 and 30 yields 930 / 4 = 232 by integer
		// division, then 202 px.
		itemSize = (outMetrics.widthPixels - DataUtil.dipToPx(context, 50)) / 4 - DataUtil.dipToPx(context,  10);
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
			// Each call inflates a fresh view, so nothing carries over from an earlier row.
			View item = LayoutInflater.from(context).inflate(R.layout.act_feedback_item, null);
			ImageView image = (ImageView) item.findViewById(R.id.image);
			image.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
			// The add button is found only by position, so its placeholder entry must be last in
			// the list.
			if(showAddItem&&position==items.size()-1){
				image.setImageResource(R.drawable.add_img);
			}else{
				// A customField key marks a local picture shown by its path; without it the entry
				// is a server picture fetched by ID at size type 1.
				if(items.get(position).containsKey("customField")){
					ImageLoaderHelper.getInstance().displayImage(context, items.get(position).get("path")+"", image);
				}else{
					String url = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId="+items.get(position).get("ID")+"&sizeType=1"+"&loadingImgRes=otherbg";
					CtWebImageLoader.loadImageUrlToView(context, image, url);
				}
			}
			return item;
	}
}
