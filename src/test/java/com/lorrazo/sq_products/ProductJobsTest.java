/*
 * Drives the goods screens in Robolectric against the app's server. A signed-in user gets a shop
 * by posting the form directly, then publishes goods either with one spec or sold by group price.
 * The user finds them in the product manager grid, opens their detail and acts on them through the
 * cart, the group join button or the shelf toggle. publishGroupGoods fills the group form with two
 * price tiers, and managedGoods waits until the grid holds the new goods before it returns their
 * cell. Other tests check the forms' refusal toasts in the order the forms raise them, and the
 * purchase count on seeded goods. Click throttling is turned off for each test and restored
 * afterwards.
 */
package com.lorrazo.sq_products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_pay.SqConfirmOrderActivity;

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

import standin.AppJobsTest;

/**
 * The goods jobs through the app's own screens against the stand-in server: a shop owner publishes
 * goods with a spec or sold by group price, finds them in the product manager and opens their detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest extends AppJobsTest {
	@Before
	public void setUp() {
		// the forms are submitted again at once, faster than a finger taps twice
		CtActEnvHelper.setClickDelayTime(0);
	}

	@After
	public void tearDown() {
		// The click delay is a static setting, so it must go back to 500 ms or later tests would
		// run without the throttle.
		CtActEnvHelper.setClickDelayTime(500);
	}

	/** What only the shop registration (another area's screen) makes: the signed-in user's shop. */
	void shopOfMe(String name) throws Exception {
		// Posts a NewAndSave to cvId 12921 with the signed-in user's session cookie and one
		// url-encoded field 商家名称 set to name; only the 200 reply is checked.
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
		// Hands the form a 40×30 bitmap under extra data as the result of request 1006, giving it
		// a picture without opening a camera.
		pub.onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		CtActEnvHelper.setViewValue(pub, "et_goodname", "东北大米");
		CtActEnvHelper.setViewValue(pub, "et_context", "今年的新米");
		// The shop chooser is a BottomMenuDialog listing the user's shops; row 0 is the shop
		// shopOfMe just made, and its name then fills select_range.
		CtActEnvHelper.findViewOfCtName(pub, "select_range").performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomMenuDialog);
		Dialog shops = ShadowDialog.getLatestDialog();
		ListView shopList = (ListView) shops.findViewById(com.lorrazo.sq_common.R.id.lv);
		shopList.performItemClick(null, 0, 0);
		assertEquals("老王超市", CtActEnvHelper.getCtViewValue(pub, "select_range"));
		CtActEnvHelper.findViewOfCtName(pub, "cb_songhuo").performClick();
		CtActEnvHelper.setViewValue(pub, "et_fare", "5");

		GridView specs = (GridView) CtActEnvHelper.findViewOfCtName(pub, "gv_spec");
		// The spec grid's last cell starts the spec screen for a result. The test builds that
		// screen from the intent, fills in a description, price 68 and stock 20, and passes its
		// result code and intent back to the form by hand, because the shadow only records the
		// start.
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

		// The manager grid lists four cells before this publish and five afterwards, with the new
		// goods at position 2 showing the spec price of 68.
		final Activity manager = open(host, "act://product_manager/");
		final GridView grid = (GridView) CtActEnvHelper.findViewOfCtName(manager, "gv_products");
		waitFor(() -> grid.getAdapter().getCount() == 5);
		assertTrue(shows(grid.getAdapter().getView(2, null, grid), "东北大米"));
		assertTrue(shows(grid.getAdapter().getView(2, null, grid), "￥68"));
		grid.performItemClick(null, 2, 2);
		final Activity info = follow();
		assertEquals(SqProductInfoActivity.class, info.getClass());
		waitFor(() -> shows(info.getWindow().getDecorView(), "五公斤装"));
		assertTrue(shows(info.getWindow().getDecorView(), "今年的新米"));
		// choose the spec, then put one in the cart
		((ViewGroup) CtActEnvHelper.findViewOfCtName(info, "fix_attribute")).getChildAt(0).performClick();
		CtActEnvHelper.findViewOfCtName(info, "tv_addShopcart").performClick();
		// Adding to the cart completes later, so the test waits for the success toast.
		waitFor(() -> "添加成功，在购物车等您~".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Picks the signed-in user's first shop in the goods form. */
	void chooseShop(SqPublishGoodsActivity pub) throws Exception {
		CtActEnvHelper.findViewOfCtName(pub, "select_range").performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomMenuDialog);
		((ListView) ShadowDialog.getLatestDialog().findViewById(com.lorrazo.sq_common.R.id.lv)).performItemClick(null, 0, 0);
	}

	/** Whether v and the views holding it are all visible. */
	static boolean shownInForm(View v) {
		// Walks from v up through its parents until a parent is no longer a View (the window root)
		// and fails on the first one that isn't VISIBLE, so a GONE ancestor hides a field that is
		// itself visible.
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	/** Sets the tier at row to gradient people for price, through the tier row's own fields. */
	static void tier(SqPublishGoodsActivity pub, int row, String gradient, String price) {
		// Builds a fresh row view from the adapter and types into its et_number and et_fare
		// fields, so the row must already exist; each ll_addCoupon click adds one row.
		ListView tiers = (ListView) CtActEnvHelper.findViewOfCtName(pub, "lv_groupconpon");
		View v = tiers.getAdapter().getView(row, null, tiers);
		((android.widget.EditText) v.findViewById(R.id.et_number)).setText(gradient);
		((android.widget.EditText) v.findViewById(R.id.et_fare)).setText(price);
	}

	/** Publishes goods sold by group price (two tiers below 30) from the product manager's second cell, on the shelf. */
	void publishGroupGoods(String title) throws Exception {
		logIn("admin", "admin123");
		shopOfMe("老王超市");
		Activity manager = open(host, "act://product_manager/");
		GridView grid = (GridView) CtActEnvHelper.findViewOfCtName(manager, "gv_products");
		// Before any publish the grid has four cells, and cell 1 opens the goods form in its group
		// mode.
		waitFor(() -> grid.getAdapter().getCount() == 4);
		grid.performItemClick(null, 1, 1);
		final SqPublishGoodsActivity pub = (SqPublishGoodsActivity) follow();
		// the group form shows what it asks for, and no specs
		for (String field : new String[] { "et_cfare", "et_marketfare", "et_couponstock", "et_ctime", "ll_addCoupon", "et_fare" })
			assertTrue(field, shownInForm(CtActEnvHelper.findViewOfCtName(pub, field)));
		// The spec grid, or one of its parents, is hidden in group mode.
		assertFalse(shownInForm(CtActEnvHelper.findViewOfCtName(pub, "gv_spec")));
		pub.onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		set(pub, "et_goodname", title);
		set(pub, "et_context", "满五人更便宜");
		chooseShop(pub);
		CtActEnvHelper.findViewOfCtName(pub, "cb_songhuo").performClick();
		set(pub, "et_fare", "5");
		// cb_shangjia puts the goods on the shelf, which is why the manager's status button later
		// reads 下架.
		CtActEnvHelper.findViewOfCtName(pub, "cb_shangjia").performClick();
		set(pub, "et_cfare", "30");
		set(pub, "et_marketfare", "50");
		set(pub, "et_couponstock", "100");
		set(pub, "et_ctime", "2020-01-01 08:00:00");
		// Two clicks add two tier rows, filled as 2 people at 25 and 5 people at 20. Both prices
		// are below the price of 30, as the tier rule in the refusal test requires.
		CtActEnvHelper.findViewOfCtName(pub, "ll_addCoupon").performClick();
		CtActEnvHelper.findViewOfCtName(pub, "ll_addCoupon").performClick();
		tier(pub, 0, "2", "25");
		tier(pub, 1, "5", "20");
		CtActEnvHelper.findViewByTag(pub.getWindow().getDecorView(), "cmd://publish/").performClick();
		waitFor(pub::isFinishing);
	}

	/** The product manager's third cell: the goods just published. */
	View managedGoods(Activity manager) throws Exception {
		final GridView grid = (GridView) CtActEnvHelper.findViewOfCtName(manager, "gv_products");
		// Publishing one goods takes the grid from four cells to five, and position 2 holds the
		// newest.
		waitFor(() -> grid.getAdapter().getCount() == 5);
		return grid.getAdapter().getView(2, null, grid);
	}

	@Test
	public void goodsSoldByGroupPriceShowTheirTiersAndTheJoinButton() throws Exception {
		publishGroupGoods("团购大米");
		Activity manager = open(host, "act://product_manager/");
		// The manager cell shows the group goods' price of 30.
		assertTrue(shows(managedGoods(manager), "￥30"));
		((GridView) CtActEnvHelper.findViewOfCtName(manager, "gv_products")).performItemClick(null, 2, 2);
		final SqProductInfoActivity info = (SqProductInfoActivity) follow();
		// The tiers appear after the detail loads; the first reads 2人团购￥25.
		waitFor(() -> shows(info.getWindow().getDecorView(), "2人团购￥25"));
		// the refund at each tier is off the goods' price
		assertTrue(shows(info.getWindow().getDecorView(), "退回￥10"));
		// and the goods' own name and price
		for (String text : new String[] { "团购大米", "￥30" })
			assertTrue(text, shows(info.getWindow().getDecorView(), text));
		// Group goods hide the buy and cart buttons and show only the join button.
		assertEquals(View.GONE, info.buyText.getVisibility());
		assertEquals(View.GONE, info.addShopcartText.getVisibility());
		assertEquals("立即参团", info.groupBuyText.getText().toString());
		info.groupBuyText.performClick();
		// Joining starts order confirmation with type 3 and the goods' data in the map string,
		// which holds the price of 30.
		Intent order = shadowOf(app).getNextStartedActivity();
		assertEquals(SqConfirmOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(3, order.getIntExtra("type", 0));
		assertTrue(order.getStringExtra("map").contains("30"));
	}

	@Test
	public void theProductManagerTakesGoodsOffTheShelfAndBack() throws Exception {
		publishGroupGoods("团购面粉");
		final Activity manager = open(host, "act://product_manager/");
		// Each press of the status button asks for confirmation, and after the server replies the
		// state flips. Because getView builds a new cell each time, the test calls managedGoods
		// again instead of keeping the old view.
		View status = managedGoods(manager).findViewById(R.id.tv_status);
		assertEquals("下架", ((android.widget.TextView) status).getText().toString());
		status.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shows(managedGoods(manager).findViewById(R.id.tv_status), "上架"));
		managedGoods(manager).findViewById(R.id.tv_status).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shows(managedGoods(manager).findViewById(R.id.tv_status), "下架"));
	}

	@Test
	public void theSpecAndGoodsFormsRefuseWhatTheirRulesDoNotAllow() throws Exception {
		// The spec screen checks the description, then the price, then stock above zero, showing
		// one toast per failure and staying open; the dpId extra is all it is given here.
		Activity spec = Robolectric.buildActivity(SqCreateSpecActivity.class, new Intent().putExtra("dpId", "1")).setup().get();
		View done = CtActEnvHelper.findViewByTag(spec.getWindow().getDecorView(), "cmd://create_spec/");
		done.performClick();
		assertEquals("规格描述不能为空", ShadowToast.getTextOfLatestToast());
		set(spec, "et_describe", "五公斤装");
		done.performClick();
		assertEquals("价格不能为空", ShadowToast.getTextOfLatestToast());
		set(spec, "et_money", "68");
		set(spec, "et_stock", "0");
		done.performClick();
		assertEquals("库存必须大于0", ShadowToast.getTextOfLatestToast());
		assertFalse(spec.isFinishing());

		logIn("admin", "admin123");
		shopOfMe("老王超市");
		// The form opened with productType 1 takes the group fields that follow; with the picture
		// already given, the first refusal is the empty name.
		SqPublishGoodsActivity pub = (SqPublishGoodsActivity) open(host, "act://sq_publish_goods/?productType=(Integer)1");
		View publish = CtActEnvHelper.findViewByTag(pub.getWindow().getDecorView(), "cmd://publish/");
		pub.onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		publish.performClick();
		assertEquals("商品名称不可以为空", ShadowToast.getTextOfLatestToast());
		set(pub, "et_goodname", "团购大米");
		set(pub, "et_context", "满五人更便宜");
		chooseShop(pub);
		CtActEnvHelper.findViewOfCtName(pub, "cb_songhuo").performClick();
		set(pub, "et_fare", "5");
		set(pub, "et_ctime", "2020-01-01 08:00:00");
		set(pub, "et_cfare", "30");
		set(pub, "et_marketfare", "20");
		set(pub, "et_couponstock", "100");
		publish.performClick();
		assertEquals("市场价必须大于或者等于购买金额", ShadowToast.getTextOfLatestToast());
		set(pub, "et_marketfare", "50");
		// A single tier at 35 is not below 30, so publishing is refused again and the form stays
		// open.
		CtActEnvHelper.findViewOfCtName(pub, "ll_addCoupon").performClick();
		tier(pub, 0, "2", "35");
		publish.performClick();
		assertEquals("团购价格必须要低于购买金额", ShadowToast.getTextOfLatestToast());
		assertFalse(pub.isFinishing());
	}

	@Test
	public void theManagerShowsTheSeededGoodsNamePriceAndShelfButtonOnTheScreen() throws Exception {
		logIn("admin", "admin123");
		final Activity manager = open(host, "act://product_manager/");
		final GridView grid = (GridView) CtActEnvHelper.findViewOfCtName(manager, "gv_products");
		// getChildCount counts views that are actually laid out, so this waits for the four seeded
		// cells to be drawn. A width above zero for the title, price and status shows they take up
		// space on screen.
		waitFor(() -> grid.getChildCount() == 4);
		View cell = grid.getChildAt(2);
		for (int id : new int[] { R.id.tv_title, R.id.tv_price, R.id.tv_status })
			assertTrue(cell.findViewById(id).getWidth() > 0);
		assertTrue(shows(cell, "凉皮"));
		assertTrue(shows(cell, "￥9"));
		// Taking the seeded 凉皮 off the shelf flips its status text, which is checked on the
		// redrawn child at position 2.
		cell.findViewById(R.id.tv_status).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> grid.getChildCount() == 4 && shows(grid.getChildAt(2).findViewById(R.id.tv_status), "上架"));
	}

	@Test
	public void theProductPageRaisesTheCountOfGoodsWithoutPurchaseLimit() throws Exception {
		// Seeded item 93 has no purchase limit, so the cart button is clickable and one press of
		// num_add raises the count to 2.
		final SqProductInfoActivity info = (SqProductInfoActivity) open(host, "act://sq_productinfo/?itemId=93");
		waitFor(() -> shows(info.getWindow().getDecorView(), "一份"));
		assertTrue(info.addShopcartText.isClickable());
		info.getWindow().getDecorView().findViewWithTag("cmd://num_add/").performClick();
		assertEquals("2", ((android.widget.TextView) info.getWindow().getDecorView().findViewById(R.id.et_num)).getText().toString());
	}

	@Test
	public void theProductPageStopsTheCountAtThePurchaseLimit() throws Exception {
		final SqProductInfoActivity info = (SqProductInfoActivity) open(host, "act://sq_productinfo/?itemId=91");
		waitFor(() -> shows(info.getWindow().getDecorView(), "大碗"));
		// For item 91 the second press leaves the count at 2, where goods without a limit would
		// reach 3.
		info.getWindow().getDecorView().findViewWithTag("cmd://num_add/").performClick();
		info.getWindow().getDecorView().findViewWithTag("cmd://num_add/").performClick();
		assertEquals("2", ((android.widget.TextView) info.getWindow().getDecorView().findViewById(R.id.et_num)).getText().toString());
	}
}
