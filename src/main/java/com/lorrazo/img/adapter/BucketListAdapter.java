/*
 * Adapts a list of AlbumItem to rows, using the list position as the item id. Each row shows the
 * album's first picture, decoded from its file path at reduced size, plus its name, its picture
 * count and a selection mark. A recycled view is reused when one is given, so every part of the
 * row is set again on each call.
 */
package com.lorrazo.img.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.img.R;
import com.lorrazo.img.model.AlbumItem;

import java.util.List;

/**
 * Album rows: first picture, folder name, picture count and a mark on the selected album.
 */
public class BucketListAdapter extends BaseAdapter {
	private Context context;
	private List<AlbumItem> albums;

	public BucketListAdapter(Context context, List<AlbumItem> albums) {
		this.context = context;
		this.albums = albums;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_bucket_list, parent, false);
		AlbumItem album = albums.get(position);
		ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// An inSampleSize of 8 keeps every eighth pixel in each direction, so a 4000x3000 photo
		// decodes to 500x375, about 1/64 of the memory.
		opts.inSampleSize = 8;
		// An empty album sets a null bitmap, so a recycled row does not keep another album's
		// cover.
		cover.setImageBitmap(album.images.isEmpty() ? null : BitmapFactory.decodeFile(album.images.get(0).imagePath, opts));
		((TextView) convertView.findViewById(R.id.title)).setText(album.name);
		((TextView) convertView.findViewById(R.id.count)).setText(Integer.toString(album.images.size()));
		// Set in both cases because the row may be recycled from a selected album.
		convertView.findViewById(R.id.selected_tag).setVisibility(album.selected ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
