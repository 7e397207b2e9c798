/*
 * Shows a grid of picture thumbnails, one for each attachment map. The cell size is worked out
 * once, in the constructor, from the screen width. Each image is loaded from the server's getPic
 * action using the attachment's ID.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class PicGridAdapter extends BaseAdapter {
	private List<Map<String,Object>> items = null;
	private Context context;
	private int itemSize;
	public PicGridAdapter(Context context, List<Map<String,Object>> items){
		super();
		this.context = context;
		this.items = items;
		DisplayMetrics metrics =new DisplayMetrics();  
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);  
		// Sets aside 100 dp, splits the rest into four columns and subtracts 5 dp from each. For
		// example, on a screen 1080 px wide, if dip2px gives 300 and 15, the size is
		// (1080-300)/4-15 = 180 px, using integer division.
		itemSize = (metrics.widthPixels-DataUtil.dip2px(context, 100))/4  - DataUtil.dip2px(context, 5);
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
		if (convertView == null) {
			holder = new ViewHolder(context, R.layout.act_feedback_item);
			convertView = holder.getRootView();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageView iv = (ImageView)holder.findView(R.id.image);
		// Every cell gets the same square size, whatever the picture's own size.
		iv.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
		// sizeType 1 requests the smallest image size, which matches the thumbnail cells.
		String url = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
				+ items.get(position).get("ID") + "&sizeType="+1 +"&loadingImgRes=otherbg";
		CtWebImageLoader.loadImageUrlToView(context, iv, url);
		return convertView;
	}

}
