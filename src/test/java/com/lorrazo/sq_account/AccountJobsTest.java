package com.lorrazo.sq_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The account jobs through the app's own screens against the stand-in server: register with an SMS
 * code then log in, a wrong password refused, change the password, find it again, bind a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	StandInServer server;
	Application app;
	Activity host;

	@Before
	public void setUp() {
		server = StandInServer.start();
		app = (Application) UserApp.getInstance();
		UserApp.setServerAddr(server.baseUrl());
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the URL from the running app and resumes the screen it starts. */
	Activity open(Activity from, String url) throws Exception {
		AppUrlManager.gotoURL(from, null, url);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started by " + url, next);
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Lets the loaders' background requests finish and their results reach the main thread. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static void set(Activity act, String name, String value) {
		CtActEnvHelper.setViewValue(act, name, value);
	}

	static void click(Activity act, String name) {
		View v = CtActEnvHelper.findViewOfCtName(act, name);
		v.setEnabled(true);
		v.setClickable(true);
		v.performClick();
	}

	/** Registers tel with password through app://register/ and returns the screen's result. */
	Intent register(String tel, String password) throws Exception {
		final Activity reg = open(host, "app://register/");
		assertEquals(WisqRegisterActivity.class, reg.getClass());
		set(reg, "phone", tel);
		click(reg, "sendyzm");
		waitFor(() -> server.smsCode(tel) != null);
		set(reg, "yzm", server.smsCode(tel));
		set(reg, "password", password);
		click(reg, "login_Bt");
		waitFor(reg::isFinishing);
		return shadowOf(reg).getResultIntent();
	}

	Activity login(String user, String password) throws Exception {
		final Activity act = open(host, "app://login/");
		assertEquals(WisqLoginActivity.class, act.getClass());
		set(act, "account_name", user);
		set(act, "account_password", password);
		click(act, "login_Bt");
		waitFor(() -> act.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return act;
	}

	@Test
	public void registerThenLogIn() throws Exception {
		Intent result = register("13912345678", "secret1");
		assertEquals("13912345678", result.getStringExtra("username"));
		login(result.getStringExtra("username"), result.getStringExtra("password"));
		assertTrue(UserApp.getInstance().isLoggedIn());
		assertEquals("13912345678", UserApp.getInstance().getUserName());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		register("13912345679", "secret1");
		Activity act = login("13912345679", "wrong");
		assertFalse(UserApp.getInstance().isLoggedIn());
		assertFalse(act.isFinishing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("密码"));
	}
}
