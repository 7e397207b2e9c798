/*
 * Base activity that creates a TitleBarHelper and attaches it to itself on create, then passes
 * each resume and pause to the helper's static methods.
 */
package com.lorrazo.common;

import android.app.Activity;
import android.os.Bundle;
import com.lorrazo.common.helpers.TitleBarHelper;

public class BaseActivity extends Activity {
	protected TitleBarHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new TitleBarHelper();
		helper.attach(this);
	}

    @Override
    protected void onResume() {
	    super.onResume();
	    TitleBarHelper.resumeActivity(this);
    }

    @Override
    protected void onPause() {
	    super.onPause();
	    TitleBarHelper.pauseActivity(this);
    }
}
