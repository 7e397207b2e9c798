/*
 * Binds a shared title bar to an activity and forwards activity events to the app. attach stores
 * the activity through the superclass, then onAttach looks up each title-bar view; an id missing
 * from the layout leaves that field null, and only the left layout gets a listener, one that
 * finishes the activity. The static methods keep no state and pass lifecycle, result and page-open
 * calls to the UserApp singleton, and fitListViewHeight sizes a ListView to its full content.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.util.helpers.ActivityHelper;
import com.lorrazo.common.R;

public class TitleBarHelper extends ActivityHelper {
	
	public View 				leftLayout, rightLayout;
	public ImageView 			leftImage, rightImage;
	public TextView 			leftText, rightText;
	public TextView 			titleText;
	public RelativeLayout       switchCityLayout;
	public ImageView        moreCityImage;
	@Override
	public void attach(Activity a_){
		super.attach(a_);
		// Must follow super.attach, because onAttach reads the activity it sets.
		onAttach();
	}
	
	@Override
	public void onAttach(){
		leftLayout = activity.findViewById(R.id.left_layout);
		if (leftLayout!=null) leftLayout.setOnClickListener(new BackClickListener(this));
		leftImage = (ImageView)activity.findViewById(AppUrlManager.getAndroidResourceIdOfURL("res://id/left_img"));
		leftText = (TextView)activity.findViewById(AppUrlManager.getAndroidResourceIdOfURL("res://id/left_text"));
		rightLayout = (RelativeLayout)activity.findViewById(R.id.right_layout);
		rightImage = (ImageView)activity.findViewById(R.id.right_img);
		rightText = (TextView)activity.findViewById(AppUrlManager.getAndroidResourceIdOfURL("res://id/right_text"));
		titleText = (TextView)activity.findViewById(R.id.middle_title);
		switchCityLayout = (RelativeLayout)activity.findViewById(R.id.switch_city_layout);
		moreCityImage = (ImageView)activity.findViewById(R.id.more_city);
	}
	
	public static void resumeActivity(Activity a_){
		UserApp.getInstance().onActivityResume(a_);
		// Resume is also reported to PopupHelper; pause is not.
		PopupHelper.onActivityResumed(a_);
	}

	public static void pauseActivity(Activity a_){
		UserApp.getInstance().onActivityPause(a_);
	}
	public static void handleActivityResult(Activity a_, int requestCode, int resultCode, Intent data){
		UserApp.getInstance().onActivityResultDispatch(a_, requestCode, resultCode, data);
	}
	public static void openPage(Context activity,String url,String query,int rid){
		UserApp.getInstance().dispatchAppEvent(activity, url, query, rid);
	}
	// Sets the list height to the sum of all item heights so it does not scroll inside a parent
	public static void fitListViewHeight(ListView l) {
		ListAdapter likeListAdapter = l.getAdapter();
		if (likeListAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int count = likeListAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View listItem = likeListAdapter.getView(i, null, l);
			// Zero measure specs are UNSPECIFIED, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = l.getLayoutParams();
		// One divider is added between each pair of rows; e.g. three 40px rows with a 2px divider
		// give 120 + 4 = 124.
		params.height = totalHeight+ (l.getDividerHeight()*(likeListAdapter.getCount()-1));
		l.setLayoutParams(params);
	}
}
