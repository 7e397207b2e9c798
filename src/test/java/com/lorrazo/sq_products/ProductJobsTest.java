package com.lorrazo.sq_products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.activity.BottomMenuDialog;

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

import standin.AppJobsTest;

/**
 * The goods jobs through the app's own screens against the stand-in server: a shop owner publishes
 * goods with a spec, finds them in the product manager and opens their detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest extends AppJobsTest {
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

