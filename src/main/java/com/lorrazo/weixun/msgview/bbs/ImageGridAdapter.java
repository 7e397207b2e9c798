/*
 * Adapts a list of image URLs to grid cells, choosing the cell size from the list length. A single
 * image gets a box whose longer side is 200 dp, scaled from the cached drawable. A five-entry list
 * treats a "kong" at index 2 as a hidden spacer. Every other length uses square cells one third of
 * the screen width in dp, less the padding. Images load through CtWebImageLoader into a holder
 * kept as each cell's tag.
 */
package com.lorrazo.weixun.msgview.bbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.weixun.msgview.R;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<String> imageUrls;
	private Activity activity;
	/**
	 * Width in dp subtracted from the screen width before it is split into three columns.
	 */
	private int padding;
	
	public ImageGridAdapter(Context mcontext,ArrayList<String> list,int padding) {
		this.context=mcontext;
		this.imageUrls=list;
		this.activity=(Activity)mcontext;
		this.padding=padding;
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells reuse the holder stored in their tag, while new cells are inflated from
		// item_gridview and get a fresh holder.
		ImageViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_gridview, null);
			holder = new ImageViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ImageViewHolder) convertView.getTag();
		}
		holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
		// For a single image, loading starts first and then the cache is checked. Only when a
		// drawable is already cached is the cell resized so its longer side is 200 dp: 400×300
		// gives scale 2 and 200×150 dp, while 300×600 gives scale 3 and 100×200 dp. Otherwise the
		// layout's default size stays.
		if (imageUrls.size()==1) {
			CtWebImageLoader.loadImageUrlToView(context, holder.image, imageUrls.get(position));
			double scale;
			Drawable drawable = CtWebImageLoader.loadImageOfUrlFromCache(
					imageUrls.get(position), null);
			if (drawable!=null) {
			    if (drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()) {
			    	scale = drawable.getIntrinsicWidth() / 200d;
					 holder.image.getLayoutParams().width =DataUtil.dip2px(context, 200.0F);
				      holder.image.getLayoutParams().height=DataUtil.dip2px(context, (float)(drawable.getIntrinsicHeight() / scale));
				} else {
					 scale = drawable.getIntrinsicHeight() / 200d;
					 holder.image.getLayoutParams().width = DataUtil.dip2px(context, (float)(drawable.getIntrinsicWidth() / scale));
				      holder.image.getLayoutParams().height=DataUtil.dip2px(context, 200.0F);
				}
				holder.image.setImageDrawable(drawable);
			}
		} else if(imageUrls.size() == 5){
			// Visibility is reset here because a recycled view may be the one hidden as the
			// spacer.
			convertView.setVisibility(View.VISIBLE);
			// The spacer cell is hidden, yet it is still sized to one column and given pic_ico
			// instead of a loaded URL.
			if (position==2&&imageUrls.get(2).equals("kong")) {
				convertView.setVisibility(View.GONE);
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
				DisplayMetrics dm = new DisplayMetrics();    
				wm.getDefaultDisplay().getMetrics(dm);
				int col = (int)((dm.widthPixels/dm.density-padding)/3.0f);
				holder.image.getLayoutParams().width =DataUtil.dip2px(context, col);
				holder.image.getLayoutParams().height=DataUtil.dip2px(context, col);
				holder.image.setImageResource(R.drawable.pic_ico);
			} else {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
				DisplayMetrics dm = new DisplayMetrics();    
				   wm.getDefaultDisplay().getMetrics(dm);
				  int col = (int)((dm.widthPixels/dm.density-padding)/3.0f);
				  holder.image.getLayoutParams().width =DataUtil.dip2px(context, col);
			      holder.image.getLayoutParams().height=DataUtil.dip2px(context, col);
				CtWebImageLoader.loadImageUrlToView(context, holder.image, imageUrls.get(position));
			}
		}else {
		    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		    
		    DisplayMetrics dm = new DisplayMetrics();
		    wm.getDefaultDisplay().getMetrics(dm);
		    // Column size in dp is (screen width in dp − padding) / 3, truncated. A 360 dp screen
		    // with padding 78 gives 94 dp squares, converted to px for the layout params.
		    int col = (int)((dm.widthPixels/dm.density-padding)/3.0f);
		      holder.image.getLayoutParams().width =DataUtil.dip2px(context, col);
		      holder.image.getLayoutParams().height=DataUtil.dip2px(context, col);
			  CtWebImageLoader.loadImageUrlToView(context, holder.image, imageUrls.get(position));
		}
		
		return convertView;
	}

	class ImageViewHolder {
		ImageView image;
	}

}
