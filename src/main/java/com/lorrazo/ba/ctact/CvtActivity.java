/*
 * Connects a CvtDataLoader to CtActivity. createDataLoader supplies the loader, setCtDataLoader
 * keeps a typed reference when the loader has that type, and the view event opens the
 * "CvtActivity_View" page with "dataId:title" as its argument.
 */
package com.lorrazo.ba.ctact;

import android.os.Bundle;

import com.lorrazo.ba.util.helpers.ActivityHelper;

public class CvtActivity extends CtActivity {
	public CvtDataLoader cvtDataLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	// 创建数据加载器实例，需要由子类重载
	public CtDataLoader createDataLoader() {
		return new CvtDataLoader();
	}
	@Override
	public void setCtDataLoader(CtDataLoader ldr) {
		super.setCtDataLoader(ldr);
		if (ldr instanceof CvtDataLoader)
			cvtDataLoader = (CvtDataLoader) ldr;
	}
	@Override
	protected void doCtActViewEvent() {
		ActivityHelper.launchPage(this, "CvtActivity_View",
				Integer.toString(ctDataLoader.dataId) + ":" + ctDataLoader.getCurTitle(), 1);
	}

}
