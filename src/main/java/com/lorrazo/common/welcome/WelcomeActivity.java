package com.lorrazo.common.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.common.R;
import com.lorrazo.common.helpers.TitleBarHelper;

public class WelcomeActivity extends Activity
{
	/**
	 * Created with the activity and attached in onCreate, before any animation starts. attach may
	 * also launch auto login.
	 */
	WelcomeAnimator animator = new WelcomeAnimator();
	/**
	 * Written by WelcomeSelectListener and compared by WelcomeClickListener against the last guide
	 * index.
	 */
	protected int currentPage = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		UserApp.getInstance().onAppStart();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comm_welcome);
		animator.attach(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		WelcomeGallery welcomeGallery = (WelcomeGallery) this.findViewById(R.id.welcome_img);
		LinearLayout lin = (LinearLayout) this.findViewById(R.id.linearLayout1);
		String versionCheck = UserApp.getInstance().getAppParam("APP_SETTINGS.FIRST_RUN_VER", "");
		String appVersion = UserApp.getAppVersion();
		// The guide is shown once per app version. For example, a stored "1.2" against app "1.3"
		// shows it; when the last page is tapped, "1.3" is stored and later resumes show the
		// loading layout instead.
		if (welcomeGallery != null && OperGuideActivity.guideImages != null && OperGuideActivity.guideImages.length > 0 && !appVersion.equals(versionCheck))
		{
			lin.setVisibility(View.GONE);
			welcomeGallery.setVisibility(View.VISIBLE);
			WelcomeImageAdapter adapter = new WelcomeImageAdapter(this, OperGuideActivity.guideImages);
			welcomeGallery.setOnItemSelectedListener(new WelcomeSelectListener(this));
			welcomeGallery.setOnItemClickListener(new WelcomeClickListener(this, appVersion));
			welcomeGallery.setAdapter(adapter);
		} else
		{
			lin.setVisibility(View.VISIBLE);
			if (welcomeGallery != null)
				welcomeGallery.setVisibility(View.GONE);
		}
		TitleBarHelper.resumeActivity(this);
	}

	protected void showLoadingThenEnter()
	{
		int progId = AppUrlManager.getAndroidResourceIdOfURL("res://id/welcome_progloading");
		View progl = (progId != 0 ? this.findViewById(progId) : null);
		if (progl != null)
		{
			progl.setVisibility(View.VISIBLE);
			progl.postDelayed(new WelcomeFinishTask(this), 300);
		} else
			animator.activity.enterMainActivity();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			LinearLayout lin = (LinearLayout) this.findViewById(R.id.linearLayout1);
			// The animation starts only while the loading layout is shown, so the guide path never
			// runs the ticker.
			if (lin.isShown())
				animator.startAnimation();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The animation is stopped in both onPause and onStop, so no tick fires while the screen
		// is hidden.
		animator.stopAnimation();
		TitleBarHelper.pauseActivity(this);
	}

	@Override
	protected void onStop()
	{
		animator.stopAnimation();
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Every back key event is consumed, so the user cannot leave the splash with back.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void enterMainActivity()
	{
		// The ticker, the finish task and the click path can each reach this method; once finish()
		// has run, isFinishing makes any later call do nothing.
		if (!this.isFinishing())
		{
			UserApp.logDebug("welcome to main act..");
			String url = UserApp.getInstance().getCityInfo("APP_SETTINGS.MAIN_ACT_URL");
			if (url == null || url.length() == 0)
				url = "act://main/";

			// The activity finishes only when navigation succeeds. Otherwise an alert names the
			// missing entry and the welcome screen stays open.
			if (AppUrlManager.gotoURL(this, null, url))
				finish();
			else
				UserApp.showAlert(
						this,
						"未找到主界面配置",
						url.equals("act://main/") ? "未找到主界面的入口，请设置全局变量APP_SETTINGS.MAIN_ACT_URL或实现app://main/接口。"
								: "未找到主界面的入口（" + url + "），请确保主Activity已经在AndroidManifest.xml里注册。");
		}
	}

}
