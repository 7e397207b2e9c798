package com.lorrazo.sq_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.login.LoginLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_business.BusinessMapActivity;
import com.lorrazo.sq_business.SqBusinessHomepageActivity;
import com.lorrazo.sq_business.SqModifyBusinessActivity;
import com.lorrazo.sq_business.SqPublishBusinessActivity;
import com.lorrazo.sq_order.MyOrderActivity;
import com.lorrazo.sq_order.MyOrderDetailActivity;
import com.lorrazo.sq_order.QrCodeDialog;
import com.lorrazo.sq_order.SweepOrderDetailActivity;
import com.lorrazo.sq_products.R;
import com.lorrazo.sq_products.SqProductInfoActivity;
import com.lorrazo.sq_shopcart.SqShopCartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AppJobsTest;

/**
 * Shops, cart, orders and payment, each job opened by its act:// URL from the running app against
 * the stand-in server, signed in as the seeded user.
 */
@RunWith(RobolectricTestRunner.class)
public class CommerceJobsTest extends AppJobsTest {
	/**
	 * LoginLoader signs in from host without the login screen, and the wait holds until the app
	 * marks the user logged in.
	 */
	@Before
	public void setUp() throws Exception {
		LoginLoader.startLogin(host, "admin", "admin123", null, false, null);
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	/** Runs the main looper until the condition holds (the loaders answer on it from their threads). */
	protected void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Builds and resumes the activity that the last start asked for, if any. */
	protected Activity follow() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null)
			return null;
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/**
	 * The list fragment is looked up by the frg_wxlist id that the cart, shop and order screens
	 * use.
	 */
	static BaseListFragment list(Activity act) {
		return (BaseListFragment) ((CtFragmentActivity) act).getPageFragmentById(R.id.frg_wxlist);
	}

	/**
	 * Depth first, returning the whole text of the first TextView that contains the part; hidden
	 * views are searched too.
	 */
	static String text(View v, String contains) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(contains))
			return ((TextView) v).getText().toString();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				String t = text(((android.view.ViewGroup) v).getChildAt(i), contains);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Posts main.* fields to a cv of the stand-in as the signed-in user, through the app's loader. */
	Map<String, Object> post(String cvUrl, String... kv) throws Exception {
		final boolean[] done = {false};
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.custDataUrl = UserApp.getServerBaseUrl() + cvUrl;
		Map<String, Object> p = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			p.put("main." + kv[i], kv[i + 1]);
		dl.postParams = p;
		// Only onDataLoaded acts; the error, cancel and after-fetch events are ignored.
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader l) { done[0] = true; }
			public void onDataError(String err) {}
			public void onDataCanceled() {}
			public void afterFetchData() {}
		});
		dl.init(host, 1);
		// showProgress is set after init and before loadData, so no progress dialog is shown
		// during the load.
		dl.showProgress = false;
		dl.loadData();
		waitFor(() -> done[0]);
		return dl.dataMap;
	}

	/** A cart row as the server lists it (the row added from a product page, with its goods' data). */
	void putInCart(String name, String price, String stock, String limit) throws Exception {
		post("ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=NewAndSave", "商品名称", name, "规格名称", "标准", "规格编号", "77",
				"商品数量", "1", "价格", price, "库存", stock, "限购", limit, "社区自提", "1", "送货上门", "0", "商家编号", "9", "运费", "0");
	}

	/** A seeded goods' spec put in the cart as its product page does (shop 90: 牛肉面 91/92 ￥18, 凉皮 93/94 ￥9, fare ￥5). */
	void putInCart(String goods, String spec) throws Exception {
		post("ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=NewAndSave", "商品编号", goods, "规格编号", spec, "商品数量", "1");
	}

	/**
	 * JUnit builds a new test object for each test, so this starts false and only addAddress sets
	 * it.
	 */
	boolean addressed;

	/** The buyer's delivery address, which goods delivered to the door need. */
	void addAddress() throws Exception {
		addressed = true;
		post("ct/utf8cv.nx?dataType=json&cvId=710843&ctAction=NewAndSave&addparam_address=No.2&addparam_consignee=Zhang&addparam_phone=13900000000&addparam_isDefault=1");
	}

	/** Checks out the cart's rows and submits the order; answers the payment screen it opens. */
	Activity orderFromCart() throws Exception {
		return orderFromCart(1);
	}

	/**
	 * rows must equal the cart's count, or the first wait times out. Each row is made by the
	 * adapter so its checkbox can be ticked, then checkout and order submit follow, and the
	 * payment screen is polled until it is started.
	 */
	Activity orderFromCart(int rows) throws Exception {
		Activity cart = open(host, "act://sq_shopcart/");
		BaseListFragment cartList = list(cart);
		waitFor(() -> cartList.adapter.getCount() == rows);
		for (int i = 0; i < rows; i++)
			cartList.adapter.getView(i, null, cartList.listView).findViewById(R.id.checkbox).performClick();
		cart.findViewById(R.id.btn_pay).performClick();
		Activity confirm = follow();
		assertEquals(SqConfirmOrderActivity.class, confirm.getClass());
		// With an address, the confirm screen must show the consignee before submitting, or the
		// order would go without one.
		if (addressed)
			waitFor(() -> text(confirm.getWindow().getDecorView(), "Zhang") != null);
		// The submit tag is looked up from the root of tv_total, the confirm screen's own view
		// tree.
		confirm.findViewById(R.id.tv_total).getRootView().findViewWithTag("cmd://submit_order/").performClick();
		Activity[] payment = {null};
		// The array lets the lambda keep the screen that follow returned.
		waitFor(() -> (payment[0] = followQuietly()) != null);
		return payment[0];
	}

	/**
	 * Turns follow's checked exception into an unchecked one so it can run inside a waitFor
	 * lambda.
	 */
	Activity followQuietly() {
		try {
			return follow();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void goodsInTheCartBecomeAnUnpaidOrderInMyOrders() throws Exception {
		addAddress();
		putInCart("91", "92");
		putInCart("93", "94");
		Activity payment = orderFromCart(2);
		assertEquals(SqPaymentOrderActivity.class, payment.getClass());
		// 牛肉面 ￥18 plus 凉皮 ￥9 plus the ￥5 fare comes to 32.
		assertTrue(text(payment.getWindow().getDecorView(), "应付金额").contains("32"));
		// the ordered rows left the cart
		BaseListFragment cart = list(open(host, "act://sq_shopcart/"));
		// A zero count also holds before the list loads, so the wait is for loaded data before
		// checking that the cart is empty.
		waitFor(() -> cart.adapter.dataMap != null);
		assertEquals(0, cart.adapter.getCount());

		Activity orders = open(host, "act://sq_myorder/");
		assertEquals(MyOrderActivity.class, orders.getClass());
		// the first page lists every order of mine
		BaseListFragment all = (BaseListFragment) ((CtFragmentActivity) orders).getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> all.adapter.getCount() == 1);
		View card = all.adapter.getView(0, null, all.listView);
		assertEquals("待付款", ((TextView) card.findViewById(R.id.tv_status)).getText().toString());
		assertEquals(2, ((android.view.ViewGroup) card.findViewById(R.id.ll_product)).getChildCount());
		// the seeded goods have no picture: their thumbnails show the plain placeholder
		View thumb = ((android.view.ViewGroup) card.findViewById(R.id.ll_product)).getChildAt(1).findViewById(R.id.imageView);
		assertTrue(((android.widget.ImageView) thumb).getDrawable() instanceof android.graphics.drawable.GradientDrawable);
		assertTrue(text(card, "实付：￥32") != null);
		card.findViewById(R.id.btn_pay).performClick();
		// The order card's pay button passes the same 32 on as the payment screen's total extra.
		assertEquals("32", follow().getIntent().getStringExtra("total"));
	}

	@Test
	public void goodsAddedFromTheProductPageAreCheckedOutAtTheirSpecPrice() throws Exception {
		// A goods item for shop 9 is posted with a spec at money 12.5 and price 15; the product
		// page shows 15, but the order is charged 12.5.
		Object goods = post("ct/utf8cv.nx?dataType=json&cvId=710824&ctAction=NewAndSave&isWM=1&addparam_TITLE=rice&addparam_isShelves=1", "商家编号", "9", "扩展参数8", "1").get("ID");
		post("ct/utf8cv.nx?dataType=json&cvId=710842&itemId=1&addparam_activityId=" + goods + "&addparam_describe=5kg&addparam_money=12.5&addparam_price=15&addparam_stock=5", "限购", "3");
		SqProductInfoActivity page = (SqProductInfoActivity) open(host, "act://sq_productinfo/?itemId=" + goods);
		waitFor(() -> text(page.getWindow().getDecorView(), "￥15") != null);
		page.addShopcartText.performClick();
		Activity payment = orderFromCart();
		assertTrue(text(payment.getWindow().getDecorView(), "应付金额").contains("12.5"));
	}

	/**
	 * A resident orders from shop 90; after the admin signs back in, shop 90's order management
	 * lists that order by its zdbh.
	 */
	@Test
	public void theShopsOrdersAreListedInOrderManagement() throws Exception {
		signInResident("13900000021");
		addAddress();
		putInCart("91", "92");
		String zdbh = orderFromCart().getIntent().getStringExtra("zdbh");
		logIn("admin", "admin123");
		BaseListFragment orders = list(open(host, "act://sq_business_ordermanager/?itemId=90"));
		waitFor(() -> orders.adapter.getCount() == 1);
		assertTrue(text(orders.adapter.getView(0, null, orders.listView), "订单号：" + zdbh) != null);
	}

	@Test
	public void theShopOwnerTakesGoodsOffTheShelfOnTheShopsHomePage() throws Exception {
		// the seeded approved shop of mine shows its owner the publish bar
		SqBusinessHomepageActivity page = (SqBusinessHomepageActivity) open(host, "act://sq_shopInfo/?itemId=90");
		// The page's goods fragment is a public field, so its adapter can be read directly.
		BaseListFragment goods = page.eventListFragment;
		waitFor(() -> goods.adapter.getCount() == 2);
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_publish).getVisibility());
		android.widget.Button shelf = (android.widget.Button) goods.adapter.getView(0, null, goods.listView).findViewById(R.id.btn_modifyState);
		assertEquals("下架", shelf.getText().toString());
		shelf.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The row is made again from the adapter each round, because the button text changes only
		// after the list reloads.
		waitFor(() -> "上架".equals(((android.widget.Button) goods.adapter.getView(0, null, goods.listView).findViewById(R.id.btn_modifyState)).getText().toString()));
	}

	/** The status of my one order, as the first page of my orders shows it. */
	String myOrderStatus(Activity orders) throws Exception {
		BaseListFragment all = (BaseListFragment) ((CtFragmentActivity) orders).getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> all.adapter.getCount() == 1);
		return ((TextView) all.adapter.getView(0, null, all.listView).findViewById(R.id.tv_status)).getText().toString();
	}

	/**
	 * With no answer set, paying returns to my orders with the order still 待付款; after the answer
	 * is set to "9000", the same order paid again reaches the pay result and then reads 待收货.
	 */
	@Test
	public void anUnpaidAlipayAnswerLeadsToMyOrdersAndAPaidOneToThePayResult() throws Exception {
		addAddress();
		putInCart("91", "92");
		Activity payment = orderFromCart();
		payment.getWindow().getDecorView().findViewWithTag("cmd://pay/").performClick();
		Activity[] next = {null};
		waitFor(() -> (next[0] = followQuietly()) != null);
		assertEquals(MyOrderActivity.class, next[0].getClass());
		assertEquals("待付款", myOrderStatus(next[0]));

		PayTask.setAnswer("9000");
		// The payment screen is reopened by URL with the order's zdbh and total 23, ￥18 plus the
		// ￥5 fare.
		payment = open(host, "act://sq_payment_order/?zdbh=" + payment.getIntent().getStringExtra("zdbh") + "&total=23");
		payment.getWindow().getDecorView().findViewWithTag("cmd://pay/").performClick();
		waitFor(() -> (next[0] = followQuietly()) != null);
		assertEquals(PaySuccessActivity.class, next[0].getClass());
		waitFor(() -> next[0].findViewById(R.id.iv_finish).getVisibility() == View.VISIBLE);
		assertEquals("恭喜您获得0积分", ((TextView) next[0].findViewById(R.id.tv_score)).getText().toString());
		assertEquals("待收货", myOrderStatus(open(host, "act://sq_myorder/")));
	}

	/** The gallery's answer: one picture picked. */
	static Intent pickedPicture() throws Exception {
		File pic = File.createTempFile("shop", ".jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			out.write(new byte[]{1, 2, 3});
		}
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(pic.getAbsolutePath());
		return new Intent().putExtra("intent_selected_picture", paths);
	}

	/** Publishes a shop with one picture and a license through the publish screen. */
	void publishShop(String name) throws Exception {
		SqPublishBusinessActivity publish = (SqPublishBusinessActivity) open(host, "act://sq_publish_business/");
		publish.onActivityResult(10003, Activity.RESULT_OK, pickedPicture());
		// the license photo, which the form saves as QT.jpg
		File license = new File(UserApp.getAppStorageDir(), "QT.jpg");
		try (FileOutputStream out = new FileOutputStream(license)) {
			out.write(new byte[]{4, 5, 6});
		}
		publish.licenseData = license.getAbsolutePath();
		// The community answer is JSON keyed by the community's ID, here "4".
		publish.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", "{\"4\":{\"ID\":\"4\",\"名称简称\":\"示例社区\"}}"));
		publish.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("address", "示例路1号")
				.putExtra("longitude", "116.4").putExtra("latitude", "39.9"));
		publish.businessType = "美食";
		((EditText) publish.findViewById(R.id.et_title)).setText(name);
		((EditText) publish.findViewById(R.id.et_context)).setText("手工面");
		((TextView) publish.findViewById(R.id.tv_startTime)).setText("08:00");
		((TextView) publish.findViewById(R.id.tv_endTime)).setText("20:00");
		publish.findViewById(R.id.creat_plaza).performClick();
		waitFor(publish::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
	}

	@Test
	public void aPublishedShopIsInMyShopsAndOpensItsHomePage() throws Exception {
		publishShop("老街面馆");
		Activity shops = open(host, "act://sq_myshopList/");
		BaseListFragment shopList = list(shops);
		// The published shop sits beside the seeded one, so the list holds 2 and the new shop is
		// at row 0.
		waitFor(() -> shopList.adapter.getCount() == 2);
		View row = shopList.adapter.getView(0, null, shopList.listView);
		assertTrue(text(row, "老街面馆") != null);
		row.performClick();
		Activity page = follow();
		assertEquals(SqBusinessHomepageActivity.class, page.getClass());
		waitFor(() -> "老街面馆".equals(((TextView) page.findViewById(R.id.middle_title)).getText().toString()));
		assertTrue(text(page.getWindow().getDecorView(), "示例路1号") != null);
		assertEquals("1张", ((TextView) page.findViewById(R.id.tv_picCount)).getText().toString());
		// 收藏 shows and 取消收藏 does not, so the new shop is not yet a favourite of the user.
		assertTrue(shows(page.getWindow().getDecorView(), "收藏") && !shows(page.getWindow().getDecorView(), "取消收藏"));
		page.getWindow().getDecorView().findViewWithTag("cmd://all_pic/").performClick();
		Activity pics = follow();
		assertEquals(1, ((android.widget.GridView) pics.findViewById(R.id.gv_pic)).getAdapter().getCount());
		// the header row of the list holds the address that opens the way there
		android.widget.ListView lv = ((SqBusinessHomepageActivity) page).eventListFragment.listView;
		View address = null;
		for (int i = 0; address == null && i < lv.getHeaderViewsCount(); i++)
			address = lv.getAdapter().getView(i, null, lv).findViewById(R.id.ll_address);
		address.performClick();
		Activity map = follow();
		assertEquals(BusinessMapActivity.class, map.getClass());
		assertTrue(text(map.getWindow().getDecorView(), "示例路1号") != null);
	}

	@Test
	public void anEditedShopShowsItsNewNameInMyShopsAndKeepsItsPicture() throws Exception {
		publishShop("老街面馆");
		Activity shops = open(host, "act://sq_myshopList/");
		BaseListFragment shopList = list(shops);
		waitFor(() -> shopList.adapter.getCount() == 2);
		// Editing starts from the row's edit button; one more picture raises the count from 1张 to
		// 2张 before saving.
		shopList.adapter.getView(0, null, shopList.listView).findViewById(R.id.btn_edit).performClick();
		SqModifyBusinessActivity edit = (SqModifyBusinessActivity) follow();
		assertEquals("老街面馆", ((EditText) edit.findViewById(R.id.et_title)).getText().toString());
		((EditText) edit.findViewById(R.id.et_title)).setText("新街面馆");
		edit.onActivityResult(10003, Activity.RESULT_OK, pickedPicture());
		assertEquals("2张", ((TextView) edit.findViewById(R.id.tv_picCount)).getText().toString());
		edit.findViewById(R.id.creat_plaza).performClick();
		waitFor(edit::isFinishing);
		Activity again = open(host, "act://sq_myshopList/");
		BaseListFragment list = list(again);
		waitFor(() -> list.adapter.getCount() == 2 && text(list.adapter.getView(0, null, list.listView), "新街面馆") != null);
		// the shop keeps its first picture beside the one added
		list.adapter.getView(0, null, list.listView).performClick();
		Activity page = follow();
		waitFor(() -> "新街面馆".equals(((TextView) page.findViewById(R.id.middle_title)).getText().toString()));
		assertEquals("2张", ((TextView) page.findViewById(R.id.tv_picCount)).getText().toString());
	}

	@Test
	public void selectedCartItemsAreDeletedInEditMode() throws Exception {
		// Cart rows are posted with stock 5 and limit 0; in edit mode the first row is ticked and
		// deleted, which leaves 大米.
		putInCart("大米", "12.5", "5", "0");
		putInCart("面粉", "8", "5", "0");
		Activity cart = open(host, "act://sq_shopcart/");
		BaseListFragment cartList = list(cart);
		waitFor(() -> cartList.adapter.getCount() == 2);
		cart.findViewById(R.id.btn_edit).performClick();
		cartList.adapter.getView(0, null, cartList.listView).findViewById(R.id.checkbox).performClick();
		cart.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> cartList.adapter.getCount() == 1);
		assertTrue(text(cartList.adapter.getView(0, null, cartList.listView), "大米") != null);
	}

	/** The cart's list once it shows the one item put in it, rice at 12.5. */
	private BaseListFragment cartWithRice() throws Exception {
		putInCart("大米", "12.5", "5", "0");
		BaseListFragment cartList = list(open(host, "act://sq_shopcart/"));
		waitFor(() -> cartList.adapter.getCount() == 1);
		return cartList;
	}

	@Test
	public void aCartItemWithoutPurchaseLimitCanBeSelectedAndAdded() throws Exception {
		BaseListFragment cartList = cartWithRice();
		Activity cart = cartList.getActivity();
		View row = cartList.adapter.getView(0, null, cartList.listView);
		assertTrue(row.findViewById(R.id.checkbox).isEnabled());
		// Ticking the row makes the total 12.5; one add makes the count 2 and the total 2 × 12.5 =
		// 25.
		row.findViewById(R.id.checkbox).performClick();
		assertEquals("合计:￥12.5", ((TextView) cart.findViewById(R.id.tv_total)).getText().toString());
		row.findViewById(R.id.iv_count_add).performClick();
		assertEquals("2", ((EditText) row.findViewById(R.id.et_num)).getText().toString());
		assertEquals("合计:￥25", ((TextView) cart.findViewById(R.id.tv_total)).getText().toString());
	}

	@Test
	public void aClearedCountInTheCartsCountDialogIsRefusedWithAMessage() throws Exception {
		BaseListFragment cartList = cartWithRice();
		// Tapping the count opens a dialog; an empty count there is refused with a toast.
		cartList.adapter.getView(0, null, cartList.listView).findViewById(R.id.et_num).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_num)).setText("");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("商品数量不能小于一件！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCouponWorthMoreThanTheGoodsLeavesNothingToPay() throws Exception {
		// A ￥50 coupon is posted for RECEIVEID 88, and goods at 12.5 are then added to shop 90's
		// cart; since 50 is more than 12.5, the payment screen gets total "0".
		post("ct/utf8cv.nx?dataType=json&cvId=12841&ctAction=NewAndSave", "描述", "直抵50元", "金额", "50", "优惠券类型", "1", "RECEIVEID", "88");
		Object goods = post("ct/utf8cv.nx?dataType=json&cvId=710824&ctAction=NewAndSave&isWM=1&addparam_TITLE=rice&addparam_isShelves=1", "商家编号", "90", "扩展参数8", "1").get("ID");
		Object spec = post("ct/utf8cv.nx?dataType=json&cvId=710842&itemId=1&addparam_activityId=" + goods + "&addparam_describe=5kg&addparam_money=12.5&addparam_price=15&addparam_stock=5").get("ID");
		putInCart(goods.toString(), spec.toString());
		Activity payment = orderFromCart();
		assertEquals("0", payment.getIntent().getStringExtra("total"));
	}

	/**
	 * The order of 91/92 costs ￥23 (18 plus the ￥5 fare). Its detail opens a QR dialog, and the
	 * shop ships it from the scanned order screen, after which my orders reads 已完成.
	 */
	@Test
	public void anOrderOpensItsDetailAndTheShopShipsItFromTheScannedOrder() throws Exception {
		addAddress();
		putInCart("91", "92");
		String zdbh = orderFromCart().getIntent().getStringExtra("zdbh");
		Activity orders = open(host, "act://sq_myorder/");
		BaseListFragment all = (BaseListFragment) ((CtFragmentActivity) orders).getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> all.adapter.getCount() == 1);
		all.adapter.getView(0, null, all.listView).performClick();
		Activity detail = follow();
		assertEquals(MyOrderDetailActivity.class, detail.getClass());
		waitFor(() -> text(detail.getWindow().getDecorView(), "订单号：" + zdbh) != null);
		assertEquals("待付款", ((TextView) detail.findViewById(R.id.tv_status)).getText().toString());
		assertTrue(text(detail.getWindow().getDecorView(), "实付：￥23") != null && text(detail.getWindow().getDecorView(), "牛肉面") != null);
		detail.getWindow().getDecorView().findViewWithTag("cmd://qrcode/").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof QrCodeDialog);

		// The scanned order screen is opened by class name with the order's zdbh as itemId.
		Activity sweep = open(host, "act://" + SweepOrderDetailActivity.class.getName() + "/?itemId=" + zdbh);
		waitFor(() -> text(sweep.getWindow().getDecorView(), "订单号：" + zdbh) != null);
		assertTrue(text(sweep.getWindow().getDecorView(), "牛肉面") != null && text(sweep.getWindow().getDecorView(), "示例路1号") != null);
		sweep.findViewById(R.id.btn_delivery).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(sweep::isFinishing);
		Activity again = open(host, "act://sq_myorder/");
		BaseListFragment done = (BaseListFragment) ((CtFragmentActivity) again).getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> done.adapter.getCount() == 1);
		assertEquals("已完成", ((TextView) done.adapter.getView(0, null, done.listView).findViewById(R.id.tv_status)).getText().toString());
	}

	@Test
	public void aVoucherIsBoughtWithinItsLimitAndAnUnpaidAlipayAnswerIsNotPaid() throws Exception {
		// The voucher is bought at 20 each with a limit of 2; two adds reach the limit, so the
		// button reads ￥40, that is 2 × 20.
		Object id = post("ct/utf8cv.nx?dataType=json&cvId=710822&itemId=1", "购买金额", "20", "最大限购数量", "2").get("ID");
		Activity pay = open(host, "act://pay_detail/?orderInfo={\"ID\":\"" + id + "\",\"购买金额\":\"20\",\"最大限购数量\":\"2\"}&activityName=团购&activityId=6&picId=7&couponType=1");
		View root = pay.getWindow().getDecorView();
		root.findViewWithTag("cmd://num_add/").performClick();
		root.findViewWithTag("cmd://num_add/").performClick();
		assertEquals("2", ((EditText) pay.findViewById(R.id.et_num)).getText().toString());
		assertEquals("确认支付 ￥40", ((TextView) pay.findViewById(R.id.btn_pay)).getText().toString());
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor(pay::isFinishing);
		// Only the application's record is read, and nothing started or something other than the
		// pay result both count as not paid.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue(next == null || !PaySuccessActivity.class.getName().equals(next.getComponent().getClassName()));
	}
}
