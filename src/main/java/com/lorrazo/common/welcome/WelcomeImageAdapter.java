/*
 * Adapts an array of drawable resource ids for a Gallery. It builds one full-size ImageView per id
 * up front and returns the prebuilt view for each position, ignoring convertView.
 */
package com.lorrazo.common.welcome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class WelcomeImageAdapter extends BaseAdapter
{
	private Context context;
	private int[] resIds;
	private List<ImageView> frameViews = new ArrayList<ImageView>();

	public WelcomeImageAdapter(Context context, int[] resIds)
	{
		this.context = context;
		this.resIds = resIds;
		// resIds must be non-null. An empty array gives zero items and no views.
		for (int i = 0; i < resIds.length; i++)
		{
			ImageView imageView = new ImageView(this.context);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The image is set as the background, which is drawn stretched to the view's bounds.
			imageView.setBackgroundResource(resIds[i]);
			frameViews.add(imageView);
		}
	}

	@Override
	public int getCount()
	{
		return resIds.length;
	}

	@Override
	public Object getItem(int position)
	{
		// The item is the resource id, boxed as an Integer.
		return resIds[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return getCount();
	}

	@Override
	public int getItemViewType(int position)
	{
		return position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Scrolling back to a position returns the same instance, with its background already set.
		return frameViews.get(position);
	}

}
