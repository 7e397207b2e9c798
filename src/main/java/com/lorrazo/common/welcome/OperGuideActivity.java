/*
 * Shows the images in the static guideImages array as a swipeable gallery. The select listener
 * keeps currentPage in step with the gallery, and the click listener reads it to finish the
 * activity when the last image is tapped.
 */
package com.lorrazo.common.welcome;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.common.R;

public class OperGuideActivity extends Activity
{
	public static int[] guideImages = null;
	protected int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comm_oper_guide);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// When the array is null or empty, the gallery gets no adapter or listeners, so the click
		// listener's length check is never reached.
		if (guideImages == null || guideImages.length == 0)
			return;
		WelcomeGallery welcomeGallery = (WelcomeGallery) this.findViewById(R.id.welcome_img);
		welcomeGallery.setAnimationDuration(1);
		WelcomeImageAdapter adapter = new WelcomeImageAdapter(this, guideImages);
		welcomeGallery.setOnItemSelectedListener(new OperGuideSelectListener(this));
		welcomeGallery.setOnItemClickListener(new OperGuideClickListener(this));
		welcomeGallery.setAdapter(adapter);
	}

}
