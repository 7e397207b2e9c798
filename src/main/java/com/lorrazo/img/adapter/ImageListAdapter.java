/*
 * Adapts a list of ImageItem to grid cells. Each cell decodes its picture from the file path at a
 * quarter of its width and height and shows a mark when the item is selected. Recycled cells are
 * reused, and both the image and the mark are set again on each call.
 */
package com.lorrazo.img.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.img.R;
import com.lorrazo.img.model.ImageItem;

import java.util.List;

/**
 * Picture grid cells, with a mark on the selected ones.
 */
public class ImageListAdapter extends BaseAdapter {
	private Context context;
	private List<ImageItem> images;

	public ImageListAdapter(Context context, List<ImageItem> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_image_list, parent, false);
		ImageItem item = images.get(position);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// For example, a 4000x3000 photo decodes to 1000x750.
		opts.inSampleSize = 4;
		((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(item.imagePath, opts));
		// Set in both cases because a recycled cell may still carry the previous item's mark.
		convertView.findViewById(R.id.selected_tag).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
