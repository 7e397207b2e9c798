/*
 * Connects a CvDataLoader to the CtActivity framework. createDataLoader supplies the loader and
 * setCtDataLoader keeps a typed reference to it. The view event opens the "CvActivity_View" page
 * with a "dataId:title" argument, and text-view tagging also applies the loader's purview
 * visibility.
 */
package com.lorrazo.ba.ctact;

import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.util.helpers.ActivityHelper;

import java.util.Map;

public class CvActivity extends CtActivity {
	public CvDataLoader cvDataLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	// 创建数据加载器实例，需要由子类重载
	public CtDataLoader createDataLoader() {
		return new CvDataLoader();
	}
	@Override
	public void setCtDataLoader(CtDataLoader ldr) {
		super.setCtDataLoader(ldr);
		if (ldr instanceof CvDataLoader)
			cvDataLoader = (CvDataLoader) ldr;
	}
	@Override
	protected void doCtActViewEvent() {
		// The argument joins id and title, so dataId 12 with the title Orders gives "12:Orders".
		ActivityHelper.launchPage(this, "CvActivity_View",
				Integer.toString(ctDataLoader.dataId) + ":" + ctDataLoader.getCurTitle(), 1);
	}
	@Override
	public void checkViewTextTags(View txtView, Map<String, Object> map) {
		super.checkViewTextTags(txtView, map);
		cvDataLoader.checkPurviews(txtView, map);
	}

}
