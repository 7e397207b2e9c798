package com.lorrazo.common;

/**
 * Posted so that a layout request runs later on the view's thread instead of during the current
 * pass.
 */
class LayoutRequester implements Runnable
{
	private HorizontalListView l;
	
	LayoutRequester(HorizontalListView horizontalListView)
	{
		l = horizontalListView;
	}

	@Override
	public void run()
	{
		l.requestLayout();
	}
}
