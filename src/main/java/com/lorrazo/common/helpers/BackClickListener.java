/*
 * Finishes the helper's activity when the title bar's left area is clicked.
 */
package com.lorrazo.common.helpers;

import android.view.View;

class BackClickListener implements View.OnClickListener{
	private TitleBarHelper obj;
	BackClickListener(TitleBarHelper obj){
		this.obj=obj;
	}
	@Override
	public void onClick(View view)
	{
		this.obj.activity.finish();
	}
}
