package com.lorrazo.sq_products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.activity.BottomMenuDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The goods jobs through the app's own screens against the stand-in server: a shop owner publishes
 * goods with a spec, finds them in the product manager and opens their detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {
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

	void logIn(String user, String password) throws Exception {
		Activity act = open(host, "act://" + com.lorrazo.sq_account.WisqLoginActivity.class.getName() + "/");
		CtActEnvHelper.setViewValue(act, "account_name", user);
		CtActEnvHelper.setViewValue(act, "account_password", password);
		CtActEnvHelper.findViewOfCtName(act, "login_Bt").performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	/** What only the shop registration (another area's screen) makes: the signed-in user's shop. */
	void shopOfMe(String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/ct/utf8cv.nx?dataType=json&cvId=12921&ctAction=NewAndSave").openConnection();
		c.setRequestProperty("Cookie", UserApp.getInstance().getCookieHeader());
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("main." + URLEncoder.encode("商家名称", "UTF-8") + "=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void publishedGoodsAreManagedAndShown() throws Exception {
		logIn("admin", "admin123");
		shopOfMe("老王超市");
		final SqPublishGoodsActivity pub = (SqPublishGoodsActivity) open(host, "act://sq_publish_goods/");
		pub.onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		CtActEnvHelper.setViewValue(pub, "et_goodname", "东北大米");
		CtActEnvHelper.setViewValue(pub, "et_context", "今年的新米");
		CtActEnvHelper.findViewOfCtName(pub, "select_range").performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomMenuDialog);
		Dialog shops = ShadowDialog.getLatestDialog();
		ListView shopList = (ListView) shops.findViewById(com.lorrazo.sq_common.R.id.lv);
		shopList.performItemClick(null, 0, 0);
		assertEquals("老王超市", CtActEnvHelper.getCtViewValue(pub, "select_range"));
		CtActEnvHelper.findViewOfCtName(pub, "cb_songhuo").performClick();
		CtActEnvHelper.setViewValue(pub, "et_fare", "5");

		GridView specs = (GridView) CtActEnvHelper.findViewOfCtName(pub, "gv_spec");
		specs.performItemClick(null, specs.getAdapter().getCount() - 1, 0);
		Intent toSpec = shadowOf(pub).getNextStartedActivityForResult().intent;
		Activity spec = Robolectric.buildActivity(SqCreateSpecActivity.class, toSpec).setup().get();
		CtActEnvHelper.setViewValue(spec, "et_describe", "五公斤装");
		CtActEnvHelper.setViewValue(spec, "et_money", "68");
		CtActEnvHelper.setViewValue(spec, "et_stock", "20");
		CtActEnvHelper.findViewByTag(spec.getWindow().getDecorView(), "cmd://create_spec/").performClick();
		assertTrue(spec.isFinishing());
		shadowOf(pub).receiveResult(toSpec, shadowOf(spec).getResultCode(), shadowOf(spec).getResultIntent());

		CtActEnvHelper.findViewByTag(pub.getWindow().getDecorView(), "cmd://publish/").performClick();
		waitFor(pub::isFinishing);

		final Activity manager = open(host, "act://product_manager/");
		final GridView grid = (GridView) CtActEnvHelper.findViewOfCtName(manager, "gv_products");
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertTrue(shows(grid.getAdapter().getView(2, null, grid), "东北大米"));
		grid.performItemClick(null, 2, 2);
		final Activity info = follow();
		assertEquals(SqProductInfoActivity.class, info.getClass());
		waitFor(() -> shows(info.getWindow().getDecorView(), "五公斤装"));
		assertTrue(shows(info.getWindow().getDecorView(), "今年的新米"));
		// choose the spec, then put one in the cart
		((ViewGroup) CtActEnvHelper.findViewOfCtName(info, "fix_attribute")).getChildAt(0).performClick();
		CtActEnvHelper.findViewOfCtName(info, "tv_addShopcart").performClick();
		waitFor(() -> "添加成功，在购物车等您~".equals(ShadowToast.getTextOfLatestToast()));
	}
}

