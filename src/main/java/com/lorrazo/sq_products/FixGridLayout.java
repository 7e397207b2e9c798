/*
 * Places visible children left to right and wraps to a new row when the next child would pass the
 * right edge. Children are 8dp apart across, and rows are 8dp apart down. onMeasure and onLayout
 * walk the children with the same wrap test, so onLayout places them at the positions whose total
 * height onMeasure reported. Example: width 300px, density 2 (spacing 16), three 120px children.
 * The first ends at x=136, the second fits (136+120=256) and ends at 272, and the third wraps
 * because 272+120=392 is more than 300.
 */
package com.lorrazo.sq_products;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new row when the next child does not fit.
 */
public class FixGridLayout extends ViewGroup {
	private final int spacing;

	public FixGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8dp in pixels, for example 16 at density 2.
		spacing = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Each child may be as wide as the whole width, and its height is unbounded.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The x > 0 test puts a child wider than the row alone on its own row instead of
			// leaving an empty row before it.
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				x = 0;
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			// The spacing is added after every child, so it counts in the next child's fit test.
			x += child.getMeasuredWidth() + spacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The width always takes the spec's size; the height is the last row's top plus its
		// height, adjusted to the spec by resolveSize.
		setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Wraps against the width actually given, using the sizes from the last measure pass.
		int width = r - l;
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (x > 0 && x + w > width) {
				x = 0;
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + spacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
