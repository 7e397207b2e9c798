/*
 * Clips drawing to a rounded rectangle covering the view's bounds when the radius is positive; the
 * corner is kept in dp and converted to pixels at each draw.
 */
package com.lorrazo.sq_common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn with rounded corners (corner radius in dp, set by setCorner).
 */
public class RectangleImageView extends ImageView {
	private int corner = 0;
	private final Path clipPath = new Path();

	public RectangleImageView(Context context) {
		super(context);
	}

	public RectangleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCorner(int cornerDp) {
		corner = cornerDp;
		invalidate();
	}

	protected float getCornerRadius() {
		// For example, setCorner(8) on a density-2.0 screen gives a 16-pixel radius.
		return corner * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = getCornerRadius();
		// A corner of zero or less draws the image unclipped.
		if (r > 0) {
			clipPath.reset();
			clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}
}
