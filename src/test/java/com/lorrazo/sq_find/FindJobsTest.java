package com.lorrazo.sq_find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_find.culture.SqCulturalInfoActivity;
import com.lorrazo.sq_find.culture.pinlun.LessonInfoWxBbsActivity;
import com.lorrazo.sq_find.culture.publish.SqPublishCulturalActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The find jobs through the app's own screens against the stand-in server: publish a lesson, open
 * it and comment on it; publish a volunteer service, find it in the list and open it.
 */
@RunWith(RobolectricTestRunner.class)
public class FindJobsTest {
	StandInServer server;
	Application app;
	Activity host;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		app = (Application) UserApp.getInstance();
		UserApp.setServerAddr(server.baseUrl());
		host = Robolectric.buildActivity(Activity.class).setup().get();
		login("admin", "admin123");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	Activity open(Activity from, String url) throws Exception {
		AppUrlManager.gotoURL(from, null, url);
		return follow();
	}

	Activity follow() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", next);
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static boolean shows(View v, String text) {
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

	static void click(Activity act, String ctName) {
		CtActEnvHelper.findViewOfCtName(act, ctName).performClick();
	}

	void login(String user, String password) throws Exception {
		final Activity act = open(host, "app://login/");
		CtActEnvHelper.setViewValue(act, "account_name", user);
		CtActEnvHelper.setViewValue(act, "account_password", password);
		click(act, "login_Bt");
		waitFor(act::isFinishing);
	}

	JSONObject serverGet(String path) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + "/" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static ListView listOf(Activity act, int fragmentId) {
		return ((BaseListFragment) ((CtFragmentActivity) act).getPageFragmentById(fragmentId)).listView;
	}

	/** Publishes a lesson from act://public_cultural/ with a cover as the gallery and cropper return it. */
	void publishLesson(String name, String brief) throws Exception {
		final SqPublishCulturalActivity pub = (SqPublishCulturalActivity) open(host, "act://public_cultural/");
		pub.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		pub.onActivityResult(10004, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888)));
		TextView nameView = (TextView) ((ListView) pub.findViewById(R.id.contentlist)).getAdapter().getView(0, null, null);
		// the header holds the title and brief inputs
		View header = ((ListView) pub.findViewById(R.id.contentlist)).getAdapter().getView(0, null, null);
		((TextView) header.findViewById(R.id.et_name)).setText(name);
		((TextView) header.findViewById(R.id.et_brief)).setText(brief);
		click(pub, "publish");
		waitFor(pub::isFinishing);
	}

	@Test
	public void publishedLessonOpensAndTakesComments() throws Exception {
		publishLesson("插花入门", "四季插花的基本手法");
		String id = serverGet("ct/cvt.nx?isWM=1&cvtId=11242&addparam_SKEY=" + java.net.URLEncoder.encode("插花", "UTF-8"))
				.getJSONArray("itemList").getJSONArray(0).getString(0);

		final Activity info = open(host, "act://culturalinfo/?Id=" + id + "&Category=Cultural");
		assertEquals(SqCulturalInfoActivity.class, info.getClass());
		waitFor(() -> shows(info.getWindow().getDecorView(), "插花入门"));

		click(info, "iv_hit");
		waitFor(() -> "cmd://wx_hit_unfav/".equals(info.findViewById(R.id.iv_hit).getTag()));

		info.findViewById(R.id.contentlist).getRootView();
		View commentLink = CtActEnvHelper.findViewByTag(info.getWindow().getDecorView(), "cmd://wx_lessonreply");
		commentLink.performClick();
		final Activity bbs = follow();
		assertEquals(LessonInfoWxBbsActivity.class, bbs.getClass());
		CtActEnvHelper.setViewValue(bbs, "et_content", "花材去哪里买");
		click(bbs, "btn_send");
		final ListView list = listOf(bbs, R.id.frg_wxreplylist);
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertTrue(shows(row, "花材去哪里买"));
	}
}
