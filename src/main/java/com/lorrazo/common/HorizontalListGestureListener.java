package com.lorrazo.common;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手势识别器
 * 
 */
class HorizontalListGestureListener extends GestureDetector.SimpleOnGestureListener
{
	private HorizontalListView l;
	
	HorizontalListGestureListener(HorizontalListView horizontalListView)
	{
		l = horizontalListView;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return l.handleDown(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY)
	{
		return l.handleFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if(l.scrollEnabled)
		{
			// nextX is changed under the list's lock, so the layout pass reads a consistent scroll
			// target; the layout is requested outside the lock.
			synchronized (l)
			{
				// distanceX is positive when the finger moves left, so the scroll offset grows and
				// the content moves toward later items.
				l.nextX += (int)distanceX;
			}
			l.requestLayout();
		}
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// Child views cover only the visible items; leftViewIndex + 1 is the adapter position of
		// child 0, e.g. leftViewIndex 4 and child 2 give position 7.
		for(int index = 0; index < l.getChildCount(); index++)
		{
			View child = l.getChildAt(index);
			if (isViewHit(e, child))
			{
				if(l.itemClickListener != null)
					l.itemClickListener.onItemClick(l, child, l.leftViewIndex + 1 + index, l.adapter.getItemId(l.leftViewIndex + 1 + index));
				if (l.itemSelectedListener != null)
					l.itemSelectedListener.onItemSelected(l, child, l.leftViewIndex + 1 + index, l.adapter.getItemId(l.leftViewIndex + 1 + index));
				// Only the first child under the touch point gets the click.
				break;
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		int childCount = l.getChildCount();
		for(int index = 0; index < childCount; index++)
		{
			View child = l.getChildAt(index);
			if (isViewHit(e, child))
			{
				if(l.itemLongClickListener != null)
				{
					l.itemLongClickListener.onItemLongClick(l,
							child,
							l.leftViewIndex + 1 + index,
							l.adapter.getItemId(l.leftViewIndex + 1 + index));
				}
				break;
			}
		}
	}

	/**
	 * Compares in screen coordinates on both sides (getLocationOnScreen against raw event x/y), so
	 * scrolling or parent offsets cannot skew the hit test.
	 */
	private static boolean isViewHit(MotionEvent event, View child)
	{
		Rect viewRect = new Rect();
		int[] childPosition = new int[2];
		child.getLocationOnScreen(childPosition);
		int left = childPosition[0];
		int right = left + child.getWidth();
		int top = childPosition[1];
		int bottom = top + child.getHeight();
		viewRect.set(left, top, right, bottom);
		return viewRect.contains((int)event.getRawX(), (int)event.getRawY());
	}
}
