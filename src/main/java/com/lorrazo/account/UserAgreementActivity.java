/*
 * Shows the user agreement screen, setting its title-bar title and making the left title-bar area
 * close the screen.
 */
package com.lorrazo.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.common.helpers.TitleBarHelper;

public class UserAgreementActivity extends Activity{
	protected TitleBarHelper helper = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_useragreement);
        helper = new TitleBarHelper();
        helper.attach(this);
        
        // initHeader reads helper.titleText, so it must run after attach.
        initHeader();
    }

    protected void initHeader() {
    	helper.titleText.setText("用户协议");
 
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
        
      }
    
	@Override
	protected void onPause() {
		super.onPause();
		// This call and the one in onResume are made as a pair, matching each pause with a resume.
		TitleBarHelper.pauseActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
	}
}
