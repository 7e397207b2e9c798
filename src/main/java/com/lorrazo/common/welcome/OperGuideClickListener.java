/*
 * Closes the operation guide when an item is tapped while the last image is the selected page.
 */
package com.lorrazo.common.welcome;

import android.view.View;
import android.widget.AdapterView;

class OperGuideClickListener implements AdapterView.OnItemClickListener
{
	private OperGuideActivity activity;

	OperGuideClickListener(OperGuideActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The check uses the selected page rather than the tapped position. With 3 images, only
		// page 2 finishes the activity.
		if (activity.currentPage == OperGuideActivity.guideImages.length - 1)
		{
			activity.finish();
		}
	}
}
