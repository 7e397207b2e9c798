/*
 * Shows the lock-list layout, looked up by resource name at runtime, with a top-left control that
 * closes the screen; ToolsUtil.goToOpenDoor starts it once a valid token is stored.
 */
package com.dortador.sdk.activity;

import android.os.Bundle;
import android.view.View;

import com.dortador.sdk.utils.ToolsUtil;

/**
 * 门禁页：停留在此页时摇一摇开门
 */
public class LockListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ToolsUtil.getIdByName(getApplication(), "layout", "dortador_activity_lock_list"));
		findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ll_top_left")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
