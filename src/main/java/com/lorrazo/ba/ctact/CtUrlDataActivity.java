/*
 * Activity whose data comes from a URL: createDataLoader supplies a CtUrlDataLoader,
 * setCtDataLoader keeps a typed reference to it, and the view event opens a page for the current
 * item.
 */
package com.lorrazo.ba.ctact;

import android.os.Bundle;

import com.lorrazo.ba.util.helpers.ActivityHelper;

public class CtUrlDataActivity extends CtActivity {
	public CtUrlDataLoader ctUrlDataLoader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public CtDataLoader createDataLoader() {
		return new CtUrlDataLoader();
	}
	
	@Override
	public void setCtDataLoader(CtDataLoader ctDataLoader)
	{
		super.setCtDataLoader(ctDataLoader);
		if (ctDataLoader instanceof CtUrlDataLoader) {
			ctUrlDataLoader = (CtUrlDataLoader)ctDataLoader;
		}
	}
	
	@Override
	protected void doCtActViewEvent()
	{
		// The page argument joins the data id and title with a colon, so id 1 and title "News"
		// give "1:News".
		ActivityHelper.launchPage(this,"CtUrlDataActivity_View",Integer.toString(ctDataLoader.dataId)+":"+ctDataLoader.getCurTitle(),1);
	}		
}
