/*
 * Shows the user's events list when the screen resumes. onResume calls refreshList, which finds
 * the list fragment, sets its query, reloads it and passes it urlExecEvent, but only when the
 * token and update counter string has changed since the last call. urlExecEvent returns false, so
 * no URL is consumed here.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.wisq_account.R;

public class MyEventsActivity extends CtFragmentActivity {

	private SqEventsListFragment eventsFragment;
	/**
	 * Starts empty, so the first resume always loads the list.
	 */
	private String lastQuery = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_events);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "我的活动");
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	public void refreshList() {
		// The counter is read under "PLAZAWXBBS_" plus the logged-in user id; a new token or
		// counter value makes the list reload on the next resume.
		String q = "UID=" + UserApp.getInstance().getUserToken() + "&DTID=" + UserApp.getInstance().getUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
		if (!lastQuery.equals(q)) {
			lastQuery = q;
			eventsFragment = (SqEventsListFragment)getPageFragmentById(R.id.frg_wxlist);
			eventsFragment.setQueryParams("type=1");
			eventsFragment.reloadData(true);
			eventsFragment.ctViewUrlExecEvent = urlExecEvent;
		}
	}
	
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View iv, String url) {
				return false;
		}
	};
}
