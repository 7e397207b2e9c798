package com.lorrazo.sq_coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_events.SqEventInfoActivity;
import com.lorrazo.sq_pay.PayDetailActivity;
import com.lorrazo.sq_pay.PaySuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppJobsTest;

/**
 * The coupon jobs through the app's own screens: the coupon forms (their rules and what they hand
 * back to the publishing screen) and the user's coupon lists by state against the stand-in server;
 * a group coupon bought from its event, paid as it is bought or later from my group coupons, its buyer
 * seen by its publisher.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest extends AppJobsTest {
	/**
	 * Runs before each test; the delay is static state in CtActEnvHelper, so it lasts until
	 * tearDown changes it.
	 */
	@Before
	public void setUp() {
		// the forms are submitted again at once, faster than a finger taps twice
		CtActEnvHelper.setClickDelayTime(0);
	}

	@After
	public void tearDown() {
		// Puts the click delay back to 500 so the zero set in setUp does not leak into tests that
		// run after this one.
		CtActEnvHelper.setClickDelayTime(500);
	}

	Activity open(String url) throws Exception {
		// Routes the URL the way the app's own links do, with no extra data, and returns the
		// activity it started; follow gets a message naming the URL for the case where nothing
		// starts.
		AppUrlManager.gotoURL(host, null, url);
		return follow("nothing started by " + url);
	}

	static void submit(Activity act, String cmd) {
		// Clicks the view whose tag is the command URL, then runs every task queued on the main
		// looper, so a toast or finish posted by the click has happened before the caller asserts
		// on it.
		CtActEnvHelper.findViewByTag(act.getWindow().getDecorView(), cmd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void couponFormHandsTheCouponBack() throws Exception {
		// dpId=7 in the URL is expected back unchanged as addparam_dpId in the result at the end.
		Activity form = open("act://create_coupon/?dpId=7");
		assertEquals(SqCreateCouponActivity.class, form.getClass());
		// On an empty form the denomination check comes first, so its toast is the one shown.
		submit(form, "cmd://create_coupon/");
		assertEquals("优惠券面值不能为空", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(form, "et_denomination", "10");
		CtActEnvHelper.setViewValue(form, "et_useconditions", "100");
		// A stock of 0 is filled in, so it gets past the empty-field checks and must be refused by
		// the stock rule instead.
		CtActEnvHelper.setViewValue(form, "et_couponstock", "0");
		CtActEnvHelper.setViewValue(form, "et_couponlimit", "1");
		submit(form, "cmd://create_coupon/");
		assertEquals("库存必须大于0", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(form, "et_couponstock", "50");
		// With stock 50 every rule passes, so the form finishes and sets a result intent for the
		// screen that started it.
		submit(form, "cmd://create_coupon/");
		assertTrue(form.isFinishing());
		Intent result = shadowOf(form).getResultIntent();
		// typeId is never typed in, yet the result must carry 0 for it.
		assertEquals("0", result.getStringExtra("addparam_typeId"));
		assertEquals("10", result.getStringExtra("addparam_denomination"));
		assertEquals("100", result.getStringExtra("addparam_useConditions"));
		assertEquals("7", result.getStringExtra("addparam_dpId"));
	}

	@Test
	public void groupCouponFormTellsAnAmountThatIsNotANumber() throws Exception {
		// Built directly from an intent carrying dpId, so no URL routing is involved.
		Activity form = Robolectric.buildActivity(SqCreateGroupCouponActivity.class,
				new Intent(host, SqCreateGroupCouponActivity.class).putExtra("dpId", "7")).setup().get();
		CtActEnvHelper.setViewValue(form, "et_denomination", "10");
		// A lone dot is made only of characters that a number can contain, yet it is not a number;
		// the form must reject it with a toast instead of finishing.
		CtActEnvHelper.setViewValue(form, "et_money", ".");
		submit(form, "cmd://create_coupon/");
		assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void groupBuyEventWithLadderPricesIsPublished() throws Exception {
		// The form is filled but has no tier yet, so the first publish must be refused with the
		// at-least-one-coupon toast.
		final SqPublishGroupConponActivity pub = fillGroupBuy("大米团购");
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		assertEquals("团购券活动至少需要包含一张团购券", ShadowToast.getTextOfLatestToast());

		addTier(pub);
		// With one tier the submit reaches the server; waiting for finishing covers that round
		// trip before the success toast is read.
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		waitFor(pub::isFinishing);
		assertEquals("创建成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myCouponListsShowTheirStates() throws Exception {
		// Logs in through the login screen itself rather than logIn, and waits on UserApp rather
		// than on the screen.
		final Activity login = open("act://" + com.lorrazo.sq_account.WisqLoginActivity.class.getName() + "/");
		CtActEnvHelper.setViewValue(login, "account_name", "admin");
		CtActEnvHelper.setViewValue(login, "account_password", "admin123");
		CtActEnvHelper.findViewOfCtName(login, "login_Bt").performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		final Activity mine = open("act://sq_myCouponList/");
		assertEquals(MyCouponActivity.class, mine.getClass());
		// The expired-tab label is there as soon as the screen is built, while the empty-list text
		// needs the server reply, hence an assert first and then a wait.
		assertTrue(shows(mine.getWindow().getDecorView(), "已过期"));
		waitFor(() -> shows(mine.getWindow().getDecorView(), "没有优惠劵"));

		// couponType=1 opens the group list whose title and empty text both name 代金券.
		final Activity group = open("act://sq_mygroupCouponList/?couponType=1");
		assertEquals(MyGroupCouponActivity.class, group.getClass());
		assertTrue(shows(group.getWindow().getDecorView(), "我的代金券"));
		waitFor(() -> shows(group.getWindow().getDecorView(), "没有代金劵"));

		// shop 7's coupon on offer, seen by a resident
		serverGet("ct/utf8cv.nx?dataType=json&cvId=12761&itemId=1&addparam_userId=1&addparam_typeId=0&addparam_denomination=10&addparam_useConditions=100&addparam_dpId=7");
		// Signs in as a resident, so the offer is seen by someone other than its publisher.
		signInResident("13912345603");
		// The title is URL-encoded because it travels in the query string and is expected back as
		// the screen's text.
		final Activity offers = open("act://sq_activitysAggregate/?title=" + java.net.URLEncoder.encode("店庆优惠", "UTF-8"));
		assertEquals(CouponEventsActivity.class, offers.getClass());
		assertTrue(shows(offers.getWindow().getDecorView(), "店庆优惠"));
		waitFor(() -> shows(offers.getWindow().getDecorView(), "满100消费可使用"));
	}

	/** The group-buy event form of shop 7 filled as its pickers would, without a tier. */
	SqPublishGroupConponActivity fillGroupBuy(String title) throws Exception {
		// The cast holds only because this URL routes to SqPublishGroupConponActivity; any other
		// route fails here with ClassCastException.
		final SqPublishGroupConponActivity pub = (SqPublishGroupConponActivity) open("act://sq_publish_groupcoupon/?dpId=7");
		// Feeds the form the result its picker would return: request 10004 with a 40x30 ARGB_8888
		// bitmap in the data extra.
		pub.onActivityResult(10004, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		CtActEnvHelper.findViewOfCtName(pub, "select_sort").performClick();
		// The category list is filled from the server asynchronously; before that there is no item
		// 0 to pick.
		waitFor(() -> pub.rangeItems.size() > 0);
		pub.onItemSelected(0);
		set(pub, "et_title", title);
		set(pub, "et_address", "小区东门");
		set(pub, "et_context", "十人成团");
		set(pub, "et_time", "2030-05-01 09:00:00");
		set(pub, "et_cfare", "60");
		set(pub, "et_couponstock", "100");
		// No tier is added here, so callers choose between testing the missing-tier refusal and
		// calling addTier.
		return pub;
	}

	/** Adds the form's one tier: 10 people at ￥50. */
	static void addTier(SqPublishGroupConponActivity pub) {
		// The add click must come first: it creates the tier that the adapter then hands out at
		// position 0.
		CtActEnvHelper.findViewOfCtName(pub, "ll_addCoupon").performClick();
		ListView tiers = (ListView) CtActEnvHelper.findViewOfCtName(pub, "lv_groupconpon");
		View tier = tiers.getAdapter().getView(0, null, tiers);
		((TextView) CtActEnvHelper.findSubviewOfCtName(tier, "et_number")).setText("10");
		((TextView) CtActEnvHelper.findSubviewOfCtName(tier, "et_fare")).setText("50");
	}

	/** Publishes, as the signed-in user, a group-buy event of shop 7 with one tier: 10 people at ￥50. */
	void publishGroupBuy(String title) throws Exception {
		final SqPublishGroupConponActivity pub = fillGroupBuy(title);
		addTier(pub);
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		waitFor(pub::isFinishing);
	}

	@Test
	public void shopOwnerOpensItsCouponsFromMyShops() throws Exception {
		// Logged in as admin, so the group buy and the coupon seeded next are both admin's shop-7
		// items, as My shops shows them.
		logIn("admin", "admin123");
		publishGroupBuy("大米团购");
		// the coupon of a coupon event of shop 7, as its publishing screen creates it (EventJobsTest)
		serverGet("ct/utf8cv.nx?dataType=json&cvId=12761&itemId=1&addparam_userId=1&addparam_typeId=0&addparam_denomination=10&addparam_useConditions=100&addparam_dpId=7");
		final Activity shops = open("act://sq_myshopList/");
		// iv_choose opens a popup menu; its entries are found by their command tags in the latest
		// popup window.
		shops.findViewById(com.lorrazo.sq_events.R.id.iv_choose).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewWithTag("cmd://coupon/").performClick();
		final Activity coupons = follow();
		assertEquals(BusinessCouponActivity.class, coupons.getClass());
		waitFor(() -> shows(coupons.getWindow().getDecorView(), "满100消费可使用"));
		// tv_receive on the business coupon row leads to that coupon's detail, shown with its ￥10
		// face value.
		coupons.findViewById(com.lorrazo.sq_events.R.id.tv_receive).performClick();
		final Activity info = follow();
		assertEquals(BusinessCouponInfoActivity.class, info.getClass());
		waitFor(() -> shows(info.getWindow().getDecorView(), "￥10"));

		// The menu is opened again, so the latest popup window is the new one with the
		// group-coupon entry.
		shops.findViewById(com.lorrazo.sq_events.R.id.iv_choose).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewWithTag("cmd://groupcoupon/").performClick();
		final Activity group = follow();
		assertEquals(BusinessGroupCouponActivity.class, group.getClass());
		// ￥60 is the et_cfare value typed by fillGroupBuy, not the ￥50 tier price.
		waitFor(() -> shows(group.getWindow().getDecorView(), "￥60"));
		group.findViewById(com.lorrazo.sq_events.R.id.btn_pay).performClick();
		final Activity page = follow();
		assertEquals(BusinessGroupCouponInfoActivity.class, page.getClass());
		waitFor(() -> shows(page.getWindow().getDecorView(), "￥60"));
	}

	/** Opens the detail of the one event whose title holds key, found by the event search. */
	SqEventInfoActivity openEvent(String key) throws Exception {
		// Relies on the search returning one row for key; follow gives the detail that the row
		// click starts.
		searchRow(key).performClick();
		return (SqEventInfoActivity) follow();
	}

	/**
	 * A resident buys admin's group coupon from its event with Alipay, which gives the answer named
	 * (6001 unpaid, 9000 paid); the screen that the payment leads to.
	 */
	Activity buyGroupCoupon(String answer) throws Exception {
		// Publishing happens as admin and buying as a resident, so the buyer is never the
		// publisher.
		logIn("admin", "admin123");
		publishGroupBuy("大米团购");
		signInResident("13912345601");
		final SqEventInfoActivity info = openEvent("大米");
		// The tier text comes from addTier's 10 people at ￥50, while the buy button carries the
		// ￥60 from fillGroupBuy.
		waitFor(() -> shows(info.getWindow().getDecorView(), "10人团购￥50"));
		assertTrue(shows(info.getWindow().getDecorView(), "开团时间"));
		assertEquals("立即购买￥60", CtActEnvHelper.getCtViewValue(info, "tv_money"));
		info.findViewById(com.lorrazo.sq_events.R.id.ll_gcoupon).performClick();
		final Activity pay = follow();
		assertEquals(PayDetailActivity.class, pay.getClass());
		assertTrue(shows(pay.getWindow().getDecorView(), "大米团购"));
		pay.findViewById(com.lorrazo.sq_products.R.id.rb_alipay).performClick();
		// The answer is set after Alipay is chosen and before btn_pay, which starts the payment.
		PayTask.setAnswer(answer);
		pay.findViewById(com.lorrazo.sq_products.R.id.btn_pay).performClick();
		waitFor(pay::isFinishing);
		// Returns whichever screen the payment result opened: my group coupons when unpaid, the
		// success screen when paid.
		return follow();
	}

	/** The page of my group coupons that lists those in the given state (0 未支付, 1 已支付). */
	static View couponPage(Activity mine, String state) {
		// Each page fragment is told apart by its typeId argument; the first match wins.
		for (Fragment f : ((FragmentActivity) mine).getSupportFragmentManager().getFragments())
			if (state.equals(f.getArguments().getString("typeId")))
				return f.getView();
		// A missing page fails the test with an assertion instead of handing a null view to shows.
		throw new AssertionError("no page " + state);
	}

	@Test
	public void residentBuysAGroupCouponLeftUnpaid() throws Exception {
		// the unpaid answer leads to my group coupons, where it waits unpaid
		final Activity mine = buyGroupCoupon("6001");
		assertEquals(MyGroupCouponActivity.class, mine.getClass());
		// 支付宝支付 is the pay button label an unpaid row shows, so seeing it means the coupon is
		// listed unpaid.
		waitFor(() -> shows(mine.getWindow().getDecorView(), "支付宝支付"));
	}

	@Test
	public void residentBuysAGroupCouponAndPaysIt() throws Exception {
		final Activity result = buyGroupCoupon("9000");
		assertEquals(PaySuccessActivity.class, result.getClass());
		waitFor(() -> shows(result.getWindow().getDecorView(), "支付成功"));
		final Activity mine = open("act://sq_mygroupCouponList/");
		// The bought ￥60 must sit on the paid page while the unpaid page is empty; both pages are
		// checked because a coupon listed on both would also show ￥60.
		waitFor(() -> shows(couponPage(mine, "1"), "￥60") && shows(couponPage(mine, "0"), "没有团购劵"));
	}

	@Test
	public void unpaidGroupCouponIsPaidFromMyGroupCoupons() throws Exception {
		logIn("admin", "admin123");
		// Creates a ￥50 group coupon directly on the server and keeps its ID for the QR-code check
		// at the end.
		String id = serverGet("ct/utf8cv.nx?dataType=json&cvId=13265&ctAction=NewAndSave&addparam_money=50").getString("ID");
		// Records user 1, the admin logged in above, as its buyer, which puts it unpaid in this
		// user's list.
		serverGet("ct/utf8cv.nx?dataType=json&cvId=710783&itemId=1&addparam_tgqId=" + id + "&addparam_userId=1&addparam_phone=13800000000");
		final Activity mine = open("act://sq_mygroupCouponList/");
		waitFor(() -> shows(mine.getWindow().getDecorView(), "￥50"));
		Button pay = (Button) mine.findViewById(com.lorrazo.sq_events.R.id.btn_pay);
		assertEquals("支付宝支付", pay.getText().toString());
		pay.performClick();
		// No answer is set before the first attempt, and the test expects that attempt to fail;
		// only then is 9000 set.
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		PayTask.setAnswer("9000");
		pay.performClick();
		waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh list is opened to read the server's state, because mine still holds what it
		// loaded before paying.
		final Activity again = open("act://sq_mygroupCouponList/");
		waitFor(() -> shows(couponPage(again, "1"), "￥50") && shows(couponPage(again, "0"), "没有团购劵"));

		// The QR code is opened from the first list screen; the code screen must receive the ID
		// created above.
		mine.findViewById(com.lorrazo.sq_events.R.id.iv_qrcode).performClick();
		Activity code = follow();
		assertEquals(CouponQRCodeActivity.class, code.getClass());
		assertEquals(id, code.getIntent().getStringExtra("id"));
	}

	@Test
	public void publisherSeesTheBuyersOfItsGroupCoupon() throws Exception {
		// Here the resident is the publisher, so the detail offers 查看团购详情 instead of a buy price.
		signInResident("13912345602");
		publishGroupBuy("面粉团购");
		final SqEventInfoActivity info = openEvent("面粉");
		waitFor(() -> "查看团购详情".equals(CtActEnvHelper.getCtViewValue(info, "tv_money")));
		info.findViewById(com.lorrazo.sq_events.R.id.ll_gcoupon).performClick();
		// The itemId the details screen receives is the group coupon's ID, which is reused to
		// record a purchase.
		String id = follow().getIntent().getStringExtra("itemId");
		// the seeded user buys it
		serverGet("ct/utf8cv.nx?dataType=json&cvId=710783&itemId=1&addparam_tgqId=" + id + "&addparam_userId=1&addparam_phone=13800000000");
		// The details are opened again after the purchase, so they load the buyer list anew.
		info.findViewById(com.lorrazo.sq_events.R.id.ll_gcoupon).performClick();
		final Activity page = follow();
		assertEquals(BusinessGroupCouponInfoActivity.class, page.getClass());
		// Seeded user 1 appears by name, followed by the phone given in the purchase.
		waitFor(() -> shows(page.getWindow().getDecorView(), "管理员(13800000000)"));
		assertTrue(shows(page.getWindow().getDecorView(), "￥60"));
	}
}
