/*
 * Adds nothing to ScaleImageView, so it fills the width allowed and takes its height from the
 * picture's shape.
 */
package com.lorrazo.sq_common.views;

import android.content.Context;
import android.util.AttributeSet;

public class SelfAdaptHeightImageView extends ScaleImageView {
	public SelfAdaptHeightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
