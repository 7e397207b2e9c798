/*
 * Binds a list of menu entries to grid cells inside a sliding drawer. Each cell shows a fixed
 * arrow icon and the entry's "itemName" text. Tapping a cell closes the drawer first, then passes
 * the cell's position to the click listener.
 */
package com.lorrazo.maps.objmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorrazo.maps.R;

import java.util.List;
import java.util.Map;

public class MenuAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items;
	private SlidingDrawer drawer;

	private MenuClickListener listener; // 抽屉点击事件

	public MenuAdapter(Context context, List<Map<String, Object>> items,
			SlidingDrawer drawer, MenuClickListener listener) {
		this.context = context;
		this.items = items;
		this.drawer = drawer;
		this.listener = listener;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int item) {
		return items.get(item);
	}

	public long getItemId(int id) {
		// The position doubles as the id, so ids are stable only while the list order does not
		// change.
		return id;
	}

	// 创建View方法
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		// A recycled cell is reused as it is, so every field set below must be set on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item_menu, null);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
		TextView text = (TextView) convertView.findViewById(R.id.area_name);

		image.setImageResource(R.drawable.icon_arrow);// 箭头
		// Each map must hold an "itemName" value; a missing one throws when toString is called on
		// null.
		text.setText(items.get(position).get("itemName").toString());

		// The listener is replaced on each bind, so a recycled cell reports its current position,
		// not its old one.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawer.close();
				listener.onItemClick(position);
			}
		});

		return convertView;
	}
}
