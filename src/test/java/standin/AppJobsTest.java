package standin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;
import com.lorrazo.sq_events.search.SqEventsSearchActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the job tests share: the stand-in server the app is pointed at, a host screen, a URL opened
 * through AppUrlManager and the screen it starts resumed, the loaders waited for.
 */
public abstract class AppJobsTest {
	protected StandInServer server;
	protected Application app;
	protected Activity host;

	@Before
	public void startServer() {
		server = StandInServer.start();
		app = (Application) UserApp.getInstance();
		UserApp.setServerAddr(server.baseUrl());
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() throws Exception {
		// the loads a test started answer within it, not into the next test
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits up to 250 × 20 ms = 5 s for loader threads, then idles so their answers land in
		// this test.
		for (int i = 0; i < 250 && pool.getActiveCount() > 0; i++)
			Thread.sleep(20);
		idle();
		// The server stops only after those loads have answered.
		server.stop();
		// The answer is static, so a test's setAnswer would otherwise carry into later tests.
		PayTask.setAnswer("6001");
	}

	protected Activity open(Activity from, String url) throws Exception {
		// gotoURL's result is ignored here; follow fails when nothing was started.
		AppUrlManager.gotoURL(from, null, url);
		return follow();
	}

	/** Resumes the screen the last action started. */
	protected Activity follow() throws Exception {
		return follow("nothing started");
	}

	/** Resumes the screen the last action started; none fails with the message given. */
	protected Activity follow(String none) throws Exception {
		// Idles first so starts posted to the main looper have been made.
		idle();
		// Only screens started from app are seen; those started from host stay queued.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(none, next);
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps the main looper until done holds (the loaders answer on it from their threads). */
	protected void waitFor(Callable<Boolean> done) throws Exception {
		// 10 s limit; done is checked before the first idle, so a condition already true returns
		// at once.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			// The sleep lets background threads post their answers before the next idle.
			Thread.sleep(20);
		}
	}

	/** Whether v or a view in it, shown, has a text holding text. */
	protected static boolean shows(View v, String text) {
		// GONE and INVISIBLE both hide the whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The device's location fix, as its GPS would report it. */
	protected void deviceAt(double lon, double lat) {
		// Granted first, so the app may read the fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		// Without a time the fix would date from the epoch.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	protected static void set(Activity act, String name, String value) {
		CtActEnvHelper.setViewValue(act, name, value);
	}

	/** Logs in through the login screen's own form. */
	protected void logIn(String user, String password) throws Exception {
		Activity act = open(host, "act://com.lorrazo.sq_account.WisqLoginActivity/");
		set(act, "account_name", user);
		set(act, "account_password", password);
		CtActEnvHelper.findViewOfCtName(act, "login_Bt").performClick();
		// Waits on the logged-in state, not on the screen finishing.
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	/** A resident, not the publisher, registers with phone through the register screen and signs in. */
	protected void signInResident(String phone) throws Exception {
		// The register screen is opened signed out, whoever was logged in before.
		UserApp.getInstance().onUserLogout();
		final Activity reg = open(host, "app://register/");
		set(reg, "phone", phone);
		CtActEnvHelper.findViewOfCtName(reg, "sendyzm").performClick();
		waitFor(() -> server.smsCode(phone) != null);
		set(reg, "yzm", server.smsCode(phone));
		set(reg, "password", "secret1");
		Thread.sleep(600); // the screen ignores a second click within its click delay
		CtActEnvHelper.findViewOfCtName(reg, "login_Bt").performClick();
		waitFor(reg::isFinishing);
		logIn(phone, "secret1");
	}

	/** Fills the publish form as its pickers would: cover, category, title, content, time, place. */
	protected SqPublishEventActivity fillForm(String title) throws Exception {
		return fillForm(title, (SqPublishEventActivity) open(host, "act://sq_publish_events/"));
	}

	protected SqPublishEventActivity fillForm(String title, final SqPublishEventActivity act) throws Exception {
		// Calls the screen's own result handler as the cover picker would; 1006 must stay the code
		// the screen checks.
		act.onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		CtActEnvHelper.findViewOfCtName(act, "select_sort").performClick();
		// The category list loads from the server; picking before it arrives would have nothing to
		// select.
		waitFor(() -> act.colNames.size() > 0);
		act.onItemSelected(0);
		CtActEnvHelper.setViewValue(act, "et_title", title);
		CtActEnvHelper.setViewValue(act, "et_context", "周末在小区广场下棋");
		CtActEnvHelper.setViewValue(act, "et_time", "2030-05-01 09:00:00");
		CtActEnvHelper.setViewValue(act, "et_endtime", "2030-05-01 17:00:00");
		// As the place picker would answer, under request code 101.
		act.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("address", "小区广场")
				.putExtra("longitude", "116.40").putExtra("latitude", "39.90"));
		return act;
	}

	/** Searches the events for key and returns the one row found. */
	protected View searchRow(String key) throws Exception {
		final SqEventsSearchActivity search = (SqEventsSearchActivity) open(host, "act://" + SqEventsSearchActivity.class.getName() + "/");
		CtActEnvHelper.setViewValue(search, "et_search", key);
		final ListView list = (ListView) CtActEnvHelper.findViewOfCtName(search, "searchlist");
		// Zero or several rows both time out after 10 s.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// A null convertView makes the adapter build a new row.
		return list.getAdapter().getView(0, null, list);
	}

	/** A request straight to the stand-in server (test data that another user's phone would create). */
	protected JSONObject serverGet(String path) throws Exception {
		// Goes past the app to the server; the body must be one JSON object in UTF-8.
		try (InputStream in = new URL(server.baseUrl() + "/" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
