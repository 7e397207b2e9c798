/*
 * Runnable that calls requestLayout on the given horizontal list each time it runs.
 */
package com.lorrazo.common;

class LayoutRequester implements Runnable
{
	private HorizontalListView listView;
	
	LayoutRequester(HorizontalListView horizontalListView)
	{
		listView = horizontalListView;
	}

	@Override
	public void run()
	{
		listView.requestLayout();
	}
}
