/*
 * Handles taps on the guide gallery. A tap while the last image is selected records the current
 * app version as FIRST_RUN_VER, so later resumes of that version skip the guide. It then shows
 * loading and enters the main screen.
 */
package com.lorrazo.common.welcome;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.UserApp;

class WelcomeClickListener implements AdapterView.OnItemClickListener
{
	private WelcomeActivity activity;
	private final String versionTag;
	WelcomeClickListener(WelcomeActivity activity, String versionTag)
	{
		this.activity = activity;
		this.versionTag = versionTag;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (activity.currentPage == OperGuideActivity.guideImages.length - 1)
		{
			UserApp.getInstance().setAppParam("APP_SETTINGS.FIRST_RUN_VER", versionTag);
			activity.showLoadingThenEnter();
		}
	}
}
