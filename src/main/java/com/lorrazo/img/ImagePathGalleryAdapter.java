/*
 * Supplies a Gallery with one full-size image view per file path, decoding the file on each
 * getView call. The count follows the path list given to the constructor, and a position serves as
 * both item and id. A file that cannot be decoded yields a blank view filling the slot.
 */
package com.lorrazo.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.List;

public class ImagePathGalleryAdapter extends BaseAdapter {
    private List<String> paths = new ArrayList<String>();
    private List<Uri> uris = new ArrayList<Uri>();
    private Context context;

    public ImagePathGalleryAdapter(Context context, List<String> paths) {
        // The caller's list is kept by reference, so later changes to it change what getCount
        // reports.
        this.paths = paths;
        this.context = context;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 1 decodes every pixel, so a 3000x2000 file becomes a 3000x2000 bitmap.
		opts.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeFile(paths.get(position), opts);
		// decodeFile gives null for a missing or undecodable file; an empty view keeps that
		// gallery slot filled.
		if (bitmap == null) {
			View empty = new View(context);
			empty.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			return empty;
		}

		MyImageView cover = new MyImageView(context, bitmap.getWidth(), bitmap.getHeight());
		cover.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
		cover.setImageBitmap(bitmap);
        return cover;
    }

}
