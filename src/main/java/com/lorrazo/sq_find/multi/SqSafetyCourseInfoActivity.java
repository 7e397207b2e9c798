/*
 * Shows one course. The Id and Title extras name it, loadCourseData fetches its record by id, and
 * showCourse binds that record into the tag UI. showCourse also takes a video id from the first
 * attachment's file name, loads a cover image by that id and makes the player frame start playback
 * on tap. handleCmdUrl handles no URL.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.easefun.polyvsdk.demo.IjkVideoActicity;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

public class SqSafetyCourseInfoActivity extends CtFragmentActivity {

	private String courseId;
	private String courseTitle;  
	private ImageView coverImage; 
	private FrameLayout playerFrame; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_safetycourse_info);

		CtActEnvHelper.createCtTagUI(this, null, urlExecHandler);
		
		Bundle params = getIntent().getExtras();
		
		// The Id extra becomes the itemId query value in loadCourseData.
		courseId = params.getString("Id");
		courseTitle = params.getString("Title");
		
		CtActEnvHelper.setViewValue(this, "middle_title",courseTitle);
		
		bindViews();
		
		loadCourseData();
	}
	
 
	private void bindViews() {
		coverImage = (ImageView) findViewById(R.id.voiceImage);
		playerFrame = (FrameLayout) this.findViewById(R.id.frame);

		
	}

	@SuppressLint("NewApi")
    public boolean handleCmdUrl(View activeView, String url) {
        // Every URL is reported as unhandled.
        return false;
    }

	
	 CtActEnvHelper.OnCtViewUrlExecEvent urlExecHandler = new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity ctActivity, View target, String url) {
				return handleCmdUrl(target, url);
			}
		};
		
	private void loadCourseData() {

		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showCourse(loader);
			}

			@Override
			public void onDataError(String error) {
				UserApp.showAlert(
						SqSafetyCourseInfoActivity.this,
						"错误", error);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showTip("获取数据操作中止");
			}
		});

		// E.g. courseId 42 gives ...&cvId=11339&itemId=42; the id is appended without encoding.
		dl.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=11339&itemId=" + courseId;
				
		dl.cacheExpireTm = 0;
		dl.init(this, 1);
		dl.loadData();
	}

	private void showCourse(CtDataLoader loader) {
		// With no data, neither the fields nor the player are set up.
		if (loader.dataMap == null ){return;}
		// A second tag UI pass fills the layout from the loaded values.
		CtActEnvHelper.createCtTagUIEx(this, null, loader.dataMap, urlExecHandler);
		// Only the first REL_ATT attachment is used; an empty or missing list leaves the cover and
		// player unset.
		List<Map<String, Object>> listFiles = DataUtil.toMapList(loader.dataMap.get("REL_ATT"));
		if (listFiles != null && listFiles.size() > 0){ 
			String filename = DataUtil.asString(listFiles.get(0).get("文件名称"));
			// The attachment filename holds the player video id before ".vidno"; a name without
			// ".vidno" leaves the cover and player unset.
			int vidEnd = filename == null ? -1 : filename.lastIndexOf(".vidno");
			if (vidEnd < 0) {return;}
			// E.g. abc123.vidno gives abc123; lastIndexOf makes a.vidno.vidno give a.vidno.
			final String vid = filename.substring(0, vidEnd);
			
			// The cover image is fetched from the polyv image service by video id.
			String url = "http://v.polyv.net/uc/video/getImage?vid="+vid; 
			
			CtWebImageLoader.loadImageUrlToView(this,
					coverImage, url);
			
			// The frame becomes clickable only once a video id is found, and then opens the
			// landscape player for that vid.
			playerFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IjkVideoActicity.intentTo(SqSafetyCourseInfoActivity.this, IjkVideoActicity.PlayMode.landScape, IjkVideoActicity.PlayType.vid, vid, true);
				}
			});
			
		} 
		
	}

}
