package com.lorrazo.sq_common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView as wide as its layout allows, whose height follows the shape of its picture.
 */
public class ScaleImageView extends ImageView {
	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// A drawable with no intrinsic width falls back to normal measuring and avoids division by
		// zero.
		if (d != null && d.getIntrinsicWidth() > 0) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// Height keeps the picture's ratio: width 1080 with a 400x300 picture gives 810.
			setMeasuredDimension(w, w * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
