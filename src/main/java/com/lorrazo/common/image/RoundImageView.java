package com.lorrazo.common.image;

import android.content.Context;
import android.util.AttributeSet;

import com.lorrazo.sq_common.views.RectangleImageView;

/**
 * ImageView drawn as a circle (e.g. a portrait).
 */
public class RoundImageView extends RectangleImageView {
	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected float getCornerRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}
}
