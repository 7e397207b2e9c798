package com.lorrazo.sq_find;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorrazo.account.LoginActivity;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
	@Test
	public void smoke() throws Exception {
		StandInServer server = StandInServer.start();
		Application app = (Application) UserApp.getInstance();
		UserApp.setServerAddr(server.baseUrl());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Activity login = open(app, host, "act://" + LoginActivity.activityClass.getName() + "/");
		CtActEnvHelper.setViewValue(login, "account_name", "admin");
		CtActEnvHelper.setViewValue(login, "account_password", "admin123");
		CtActEnvHelper.findViewOfCtName(login, "login_Bt").performClick();
		for (int i = 0; i < 100 && !login.isFinishing(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		String[] urls = { "act://sixLifeService/?pageType=0&title=居民服务", "act://sqmultigover/",
			"act://com.lorrazo.sq_find.instruction.SqInstructionsActivity/", "act://com.lorrazo.sq_find.honor.SqHonorWallActivity/",
			"act://com.lorrazo.sq_find.multi.SqAlarmInfoActivity/", "act://com.lorrazo.sq_find.multi.SqFireControlActivity/",
			"act://com.lorrazo.sq_find.multi.SqAssistBulletinActivity/", "act://com.lorrazo.sq_find.multi.SqSafetyCourseActivity/",
			"act://com.lorrazo.sq_find.multi.SqVideoConferencesActivity/", "act://sq_businesslist/", "act://video_recorder/",
			"act://public_multi/?draftTable=sq_alarm&addparam_typeId=113", "act://public_course/?addparam_typeId=115",
			"act://com.lorrazo.sq_find.culture.SqCulturalSearchActivity/?whichSearch=Instructions", "act://com.lorrazo.sq_find.service.SqServiceSearchActivity/",
			"act://com.lorrazo.sq_find.service.SqVolunteerServiceActivity/", "act://com.lorrazo.sq_find.lifeservice.SqLifeServiceSubListActivity/?typeId=1&title=x" };
		for (String u : urls) {
			try {
				Activity a = open(app, host, u);
				for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
				System.out.println("SMOKE OK " + u + " -> " + (a == null ? "nothing" : a.getClass().getSimpleName()));
			} catch (Throwable t) {
				Throwable c = t; while (c.getCause() != null) c = c.getCause();
				StackTraceElement[] st = c.getStackTrace();
				String where = "";
				for (StackTraceElement e : st) if (e.getClassName().startsWith("com.lorrazo")) { where = e.toString(); break; }
				System.out.println("SMOKE FAIL " + u + " : " + c + " @ " + where);
			}
		}
		server.stop();
	}

	static Activity open(Application app, Activity from, String url) throws Exception {
		AppUrlManager.gotoURL(from, null, url);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null) return null;
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}
}
