package com.lorrazo.sq_business;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 商家位置: the place of a shop or event (businessname, businessaddress, businesslat, businesslng,
 * businessid), shown as text; no map SDK is part of this build.
 */
public class BusinessMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String[] lines = {getIntent().getStringExtra("businessname"), getIntent().getStringExtra("businessaddress"),
				getIntent().getStringExtra("businesslng") + ", " + getIntent().getStringExtra("businesslat")};
		for (String line : lines) {
			TextView text = new TextView(this);
			text.setText(line);
			text.setPadding(24, 24, 24, 0);
			layout.addView(text);
		}
		setContentView(layout);
	}
}
