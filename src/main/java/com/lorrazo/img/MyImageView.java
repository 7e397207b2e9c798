package com.lorrazo.img;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view of the viewer gallery: it knows its picture's size and shows it whole, centred.
 */
public class MyImageView extends ImageView {
	public int imageWidth;
	public int imageHeight;

	public MyImageView(Context context, int w, int h) {
		super(context);
		imageWidth = w;
		imageHeight = h;
		setScaleType(ScaleType.FIT_CENTER);
	}
}
