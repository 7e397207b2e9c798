/*
 * Copies the gallery's selected position into WelcomeActivity.currentPage. WelcomeClickListener
 * compares that value with the last guide index before recording the version; clearing the
 * selection leaves the old value.
 */
package com.lorrazo.common.welcome;

import android.view.View;
import android.widget.AdapterView;

class WelcomeSelectListener implements AdapterView.OnItemSelectedListener
{
	private WelcomeActivity activity;

	WelcomeSelectListener(WelcomeActivity activity)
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
