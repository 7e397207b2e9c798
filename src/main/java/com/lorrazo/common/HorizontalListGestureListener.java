/*
 * Turns gestures into HorizontalListView behaviour: down and fling go to the list's handlers,
 * scrolls add to its pending nextX offset and request a layout, and taps or long presses are
 * hit-tested against the visible children to fire the item listeners. It works directly on the
 * list's fields.
 */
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
	private HorizontalListView listView;
	
	HorizontalListGestureListener(HorizontalListView horizontalListView)
	{
		listView = horizontalListView;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return listView.handleDown(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY)
	{
		return listView.handleFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if(listView.scrollEnabled)
		{
			// nextX changes under the list's monitor, then a new layout pass is requested.
			synchronized (listView)
			{
				listView.nextX += (int)distanceX;
			}
			listView.requestLayout();
		}
		// Returns true even when scrolling is disabled, so the scroll is consumed either way.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		for(int index = 0; index < listView.getChildCount(); index++)
		{
			View child = listView.getChildAt(index);
			if (isViewHit(e, child))
			{
				// The adapter position is leftViewIndex + 1 + child index: with leftViewIndex 4,
				// the child at index 2 reports position 7.
				if(listView.itemClickListener != null)
					listView.itemClickListener.onItemClick(listView, child, listView.leftViewIndex + 1 + index, listView.adapter.getItemId(listView.leftViewIndex + 1 + index));
				if (listView.itemSelectedListener != null)
					listView.itemSelectedListener.onItemSelected(listView, child, listView.leftViewIndex + 1 + index, listView.adapter.getItemId(listView.leftViewIndex + 1 + index));
				break;
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		int childCount = listView.getChildCount();
		for(int index = 0; index < childCount; index++)
		{
			View child = listView.getChildAt(index);
			if (isViewHit(e, child))
			{
				if(listView.itemLongClickListener != null)
				{
					listView.itemLongClickListener.onItemLongClick(listView,
							child,
							listView.leftViewIndex + 1 + index,
							listView.adapter.getItemId(listView.leftViewIndex + 1 + index));
				}
				break;
			}
		}
	}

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
		// Screen location and raw event point share screen coordinates; Rect.contains includes the
		// left and top edges but excludes right and bottom.
		return viewRect.contains((int)event.getRawX(), (int)event.getRawY());
	}
}
