/*
 * Seven-column day grid with 1-pixel gaps over a line-coloured background, padded left by half the
 * pixels the display width leaves over after splitting into seven, plus one.
 */
package com.lorrazo.common.calendar;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lorrazo.common.R;

public class CalendarGridView extends GridView {

	private Context context;
	
	public CalendarGridView(Context context){
		super(context);	
		this.context = context;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.MATCH_PARENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		this.setNumColumns(7);
		this.setGravity(Gravity.CENTER_VERTICAL);
	    this.setVerticalSpacing(1);
	    this.setHorizontalSpacing(1);
	    this.setBackgroundResource(R.color.line);
	    // The context must be an Activity, or this cast throws. Example: width 1080 gives columns
	    // of 154, leftover 2, padding 2/2 + 1 = 2.
	    Display display = ((Activity)this.context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth() / 7;
        this.setPadding((display.getWidth() - width * 7) / 2 + 1,  0, 0, 0);
	}
	
}
