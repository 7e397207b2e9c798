/*
 * Copies the gallery's selected position into OperGuideActivity.currentPage, which the click
 * listener compares with the last image index. When the selection is cleared, the old page stays
 * in place.
 */
package com.lorrazo.common.welcome;

import android.view.View;
import android.widget.AdapterView;

class OperGuideSelectListener implements AdapterView.OnItemSelectedListener
{
	private OperGuideActivity activity;

	OperGuideSelectListener(OperGuideActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		activity.currentPage = arg2;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}

}
