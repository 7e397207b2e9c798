/*
 * Closes the given CtListViewActivity when the view it is attached to, the left header layout, is
 * clicked.
 */
package com.lorrazo.common.select;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	private CtListViewActivity activity;
	CloseClickListener(CtListViewActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View view) {
		activity.finish();
	}

}
