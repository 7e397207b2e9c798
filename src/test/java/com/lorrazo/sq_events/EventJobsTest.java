/*
 * Drives the event, coupon-event and volunteer-service screens end to end under Robolectric,
 * inheriting login, search, server and waiting helpers from AppJobsTest. Most tests publish
 * through the real form via publish or publishCouponEvent, find the event with searchRow, and
 * follow the activities each click starts, so every check rests on what the server stored. Coupon
 * events get the coupon as an onActivityResult of request 10005 or 10006 instead of driving the
 * coupon form. Services and their sign-ups are seeded by direct serverGet calls. Users switch
 * within a test, so the order of logIn, signInResident and logout decides which role each screen
 * shows.
 */
package com.lorrazo.sq_events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.share.widget.SharePopupWindow;
import com.lorrazo.sq_coupon.BusinessCouponInfoActivity;
import com.lorrazo.sq_events.publish.SqModifyEventActivity;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;
import com.lorrazo.sq_events.search.SqEventsSearchActivity;
import com.lorrazo.sq_find.service.SqServiceInfoActivity;
import com.lorrazo.sq_find.service.SqServiceInfoActivity2;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Set;
import java.util.TreeSet;
import java.util.HashMap;
import java.util.Map;

import standin.AppJobsTest;

/**
 * The event jobs through the app's own screens against the stand-in server: publish an event, find
 * it by search, open its detail; its coupons received, shown to their publisher; a form without a
 * title refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest extends AppJobsTest {
	/**
	 * fillForm(title) supplies every other field, including the 周末在小区广场下棋 description that the
	 * detail checks below wait for; waiting for finishing covers the server accepting the event.
	 */
	void publish(String title) throws Exception {
		final SqPublishEventActivity pub = fillForm(title);
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		waitFor(pub::isFinishing);
	}

	@Test
	public void publishedEventIsFoundAndShown() throws Exception {
		publish("象棋比赛");
		// searchRow returns the matching row; its text must hold the full title, not only the key.
		View row = searchRow("象棋");
		assertTrue(shows(row, "象棋比赛"));

		row.performClick();
		final Activity info = follow();
		assertEquals(SqEventInfoActivity.class, info.getClass());
		// The description is not part of the title, so seeing it proves the detail loaded from the
		// server.
		waitFor(() -> shows(info.getWindow().getDecorView(), "周末在小区广场下棋"));
		assertTrue(shows(info.getWindow().getDecorView(), "小区广场"));
	}

	@Test
	public void modifiedEventShowsItsNewTitle() throws Exception {
		publish("围棋比赛");
		searchRow("围棋").performClick();
		final SqEventInfoActivity info = (SqEventInfoActivity) follow();
		waitFor(() -> shows(info.getWindow().getDecorView(), "周末在小区广场下棋"));
		// The modify command is sent straight to handleCmdUrl rather than through its menu.
		info.handleCmdUrl(null, "cmd://hd_modify/");
		final SqModifyEventActivity mod = (SqModifyEventActivity) follow();
		// Waiting for the category text to be filled guards the title read that follows.
		waitFor(() -> CtActEnvHelper.getCtViewValue(mod, "select_sort").length() > 0);
		assertEquals("围棋比赛", CtActEnvHelper.getCtViewValue(mod, "et_title"));
		CtActEnvHelper.setViewValue(mod, "et_title", "围棋友谊赛");
		CtActEnvHelper.findViewOfCtName(mod, "creat_plaza").performClick();
		waitFor(mod::isFinishing);
		// The search uses the new part of the title, so a row comes back only if the edit was
		// saved.
		View row = searchRow("友谊赛");
		assertTrue(shows(row, "围棋友谊赛"));

		// and deleting it takes it out of the search
		row.performClick();
		final SqEventInfoActivity shown = (SqEventInfoActivity) follow();
		shown.handleCmdUrl(null, "cmd://hd_delete/");
		shadowOf(Looper.getMainLooper()).idle();
		// Delete asks for confirmation; the idle above lets the dialog show before its positive
		// button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(shown::isFinishing);
		// A new search screen is opened so that no earlier result list is reused.
		final SqEventsSearchActivity search = (SqEventsSearchActivity) open(host, "act://" + SqEventsSearchActivity.class.getName() + "/");
		CtActEnvHelper.setViewValue(search, "et_search", "围棋友谊");
		// The test treats bs turning visible as the search finding nothing.
		waitFor(() -> CtActEnvHelper.findViewOfCtName(search, "bs").getVisibility() == View.VISIBLE);
	}

	@Test
	public void signedInUserFavouritesAndSignsUp() throws Exception {
		publish("书法展览");
		// Login comes after publishing; the favourite and sign-up below need a signed-in user.
		logIn("admin", "admin123");

		View row = searchRow("书法");
		row.performClick();
		final SqEventInfoActivity info = (SqEventInfoActivity) follow();
		// Waits for the detail to load with the sign-up offer before anything is clicked.
		waitFor(() -> "立即报名".equals(CtActEnvHelper.getCtViewValue(info, "signUp")));
		CtActEnvHelper.findViewOfCtName(info, "ll_collect").performClick();
		waitFor(() -> "已收藏".equals(CtActEnvHelper.getCtViewValue(info, "tv_collect")));
		CtActEnvHelper.findViewOfCtName(info, "signUp").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Signing up is confirmed in a dialog; its positive button sends the request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "取消报名".equals(CtActEnvHelper.getCtViewValue(info, "signUp")));

		// a new visit finds both kept by the server
		row.performClick();
		final SqEventInfoActivity again = (SqEventInfoActivity) follow();
		waitFor(() -> "取消报名".equals(CtActEnvHelper.getCtViewValue(again, "signUp"))
				&& "已收藏".equals(CtActEnvHelper.getCtViewValue(again, "tv_collect")));

		// my collection lists it, and its row opens it
		Activity mine = open(host, "act://com.lorrazo.sq_account.myinfo.MyCollectionActivity/?checkLogin=1");
		// The list's id comes from the wisq_account module's R, not from this package's R.
		final ListView list = (ListView) mine.findViewById(com.lorrazo.wisq_account.R.id.listview);
		// The adapter is set only once data arrives, so both null and count are checked; exactly
		// one favourite is expected.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View fav = list.getAdapter().getView(0, null, list);
		assertTrue(shows(fav, "书法展览"));
		fav.performClick();
		// The favourite row must open the same event: both intents carry the same itemId.
		assertEquals(again.getIntent().getStringExtra("itemId"), follow().getIntent().getStringExtra("itemId"));
	}

	@Test
	public void otherAppDetailShowsTheEventAndCountsPraise() throws Exception {
		publish("广场舞大赛");
		searchRow("广场舞").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the started intent off the queue to learn the new event's ID without opening its
		// detail.
		String itemId = shadowOf(app).getNextStartedActivity().getStringExtra("itemId");
		// this app (the Guanjia package) registers its own detail for the shared link
		assertEquals(SqEventInfoActivity.class, open(host, "app://sq_eventinfo/?itemId=" + itemId).getClass());
		logIn("admin", "admin123");
		// A second detail screen for the same event, opened by class name, with admin signed in so
		// the praise counts.
		final Activity info = open(host, "act://" + SqWisqEventInfoActivity.class.getName() + "/?itemId=" + itemId);
		waitFor(() -> shows(info.getWindow().getDecorView(), "周末在小区广场下棋"));
		final View praise = CtActEnvHelper.findViewOfCtName(info, "ll_praise");
		praise.performClick();
		// The praise view's tag turning into the unpraise command shows that the praise took
		// effect.
		waitFor(() -> "cmd://wx_unpraise".equals(praise.getTag()));
		final Activity again = open(host, "act://" + SqWisqEventInfoActivity.class.getName() + "/?itemId=" + itemId);
		// A fresh screen reads the count back from the server: one praise.
		waitFor(() -> "1".equals(CtActEnvHelper.getCtViewValue(again, "tv_praise")));
	}

	@Test
	public void eventListShowsTheCategorysEventsAndOpensThem() throws Exception {
		publish("篮球联赛");
		// onlyEventRow lists category 30 and expects exactly one event, so the published event
		// must fall in that category.
		View row = onlyEventRow();
		assertTrue(shows(row, "篮球联赛"));
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Checks only which activity the row starts, not what that activity shows.
		assertEquals(SqEventInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eventEndingLaterTodayStillShowsItsSignupBadge() throws Exception {
		// Today's date in the default time zone, so the event runs from the first to the last
		// second of the current day.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		final SqPublishEventActivity pub = fillForm("排球联赛");
		CtActEnvHelper.setViewValue(pub, "et_time", today + " 00:00:00");
		CtActEnvHelper.setViewValue(pub, "et_endtime", today + " 23:59:59");
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		waitFor(pub::isFinishing);
		View row = onlyEventRow();
		// The badge must stay visible although the start has passed, because the end is still
		// ahead today.
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_signup).getVisibility());
	}

	/** The row of the one event that the category's event list shows. */
	private View onlyEventRow() throws Exception {
		// A bare CtFragmentActivity hosts the list fragment, so the list is tested apart from its
		// usual screen.
		CtFragmentActivity screen = Robolectric.buildActivity(CtFragmentActivity.class).setup().get();
		final SqEventsListFragment list = new SqEventsListFragment();
		// The third argument is the fragment's parameter string; its dataUrl asks for the events
		// of typeId 30.
		screen.addFragment(android.R.id.content, list, "dataUrl=sq/sqActivityOfTypeList.nx?typeId=30");
		// Runs the add now, so the fragment's views exist before loadData uses them.
		screen.getSupportFragmentManager().executePendingTransactions();
		list.loadData(true);
		waitFor(() -> list.adapter.getCount() == 1);
		// Builds row 0 fresh from the adapter, as the list itself would.
		View row = list.adapter.getView(0, null, list.listView);
		return row;
	}

	/** As admin, publishes an event of shop 7 with the coupon its form hands back (10005 coupon, 10006 cash coupon). */
	void publishCouponEvent(String title, int request, Intent coupon) throws Exception {
		logIn("admin", "admin123");
		// a coupon event of shop 7, as its shop page starts it
		final SqPublishEventActivity pub = fillForm(title, Robolectric.buildActivity(SqPublishEventActivity.class,
				new Intent(host, SqPublishEventActivity.class).putExtra("eventType", 1).putExtra("dpId", "7")).setup().get());
		// Hands the form the coupon result under the given request code, as if the coupon form had
		// returned it.
		pub.onActivityResult(request, Activity.RESULT_OK, coupon);
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		waitFor(pub::isFinishing);
	}

	/** What the coupon form hands back (CouponJobsTest drives the form itself): ￥10 off from 100, 50 in stock. */
	static Intent tenOff() {
		// Mirrors the extras the coupon form returns in CouponJobsTest, plus a stock of 50 that
		// the publisher's page later shows as 库存：50.
		return new Intent().putExtra("addparam_typeId", "0").putExtra("addparam_denomination", "10")
				.putExtra("addparam_useConditions", "100").putExtra("addparam_couponStock", "50").putExtra("addparam_dpId", "7");
	}

	/** Opens the event found by key; its coupon shows receive. */
	SqEventInfoActivity openCouponEvent(String key, String receive) throws Exception {
		searchRow(key).performClick();
		final SqEventInfoActivity info = (SqEventInfoActivity) follow();
		// the detail loads twice (its reply list reloads it): both done, no progress left showing
		waitFor(() -> receive.equals(CtActEnvHelper.getCtViewValue(info, "tv_receive"))
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
		return info;
	}

	@Test
	public void couponOfAnEventIsReceivedIntoMyCoupons() throws Exception {
		publishCouponEvent("店庆送券", 10005, tenOff());
		signInResident("13912345600");
		final SqEventInfoActivity info = openCouponEvent("店庆", "立即领取");
		assertTrue(shows(info.getWindow().getDecorView(), "满100消费可使用"));
		CtActEnvHelper.findViewOfCtName(info, "tv_receive").performClick();
		// The button text flips once the server has recorded the receive.
		waitFor(() -> "已领取".equals(CtActEnvHelper.getCtViewValue(info, "tv_receive")));
		// reopened, the coupon stays received for this user
		openCouponEvent("店庆", "已领取");

		// My coupons shows the received coupon's rule and its ￥10 face value.
		final Activity mine = open(host, "act://sq_myCouponList/");
		waitFor(() -> shows(mine.getWindow().getDecorView(), "满100消费可使用"));
		assertTrue(shows(mine.getWindow().getDecorView(), "￥10"));
	}

	@Test
	public void publisherSeesWhoReceivedTheCouponAndChangesItsStock() throws Exception {
		publishCouponEvent("开业送券", 10005, tenOff());
		signInResident("13912345601");
		final SqEventInfoActivity info = openCouponEvent("开业", "立即领取");
		CtActEnvHelper.findViewOfCtName(info, "tv_receive").performClick();
		waitFor(() -> "已领取".equals(CtActEnvHelper.getCtViewValue(info, "tv_receive")));

		// Logs the resident out in UserApp before admin logs in, so the detail is loaded for the
		// publisher.
		UserApp.getInstance().onUserLogout();
		logIn("admin", "admin123");
		// For its publisher the same button reads 查看优惠券 and opens the receivers page.
		CtActEnvHelper.findViewOfCtName(openCouponEvent("开业", "查看优惠券"), "tv_receive").performClick();
		final Activity page = follow();
		assertEquals(BusinessCouponInfoActivity.class, page.getClass());
		// The receiver is listed with the resident's phone in parentheses.
		waitFor(() -> shows(page.getWindow().getDecorView(), "(13912345601)"));
		assertTrue(shows(page.getWindow().getDecorView(), "库存：50"));
		page.findViewById(R.id.btn_stock).performClick();
		// Idles so the stock dialog is shown before it is read.
		idle();
		Dialog stock = ShadowDialog.getLatestDialog();
		((EditText) stock.findViewById(R.id.et_stock)).setText("80");
		stock.findViewById(R.id.btn_ok).performClick();
		// The new stock of 80 must show on the page after the dialog's OK.
		waitFor(() -> shows(page.getWindow().getDecorView(), "库存：80"));
	}

	@Test
	public void freeCashCouponIsReceivedOnTheOtherDetailUpToItsLimit() throws Exception {
		// The cash coupon as its form would hand it back in the map extra: ￥20, free, 30 in stock,
		// xgnum 1, on sale until 2030; the single allowed receive is what turns the button to 不可领取
		// at the end.
		Map<String, Object> cash = new HashMap<String, Object>();
		cash.put("addparam_denomination", "20");
		cash.put("addparam_money", "0");
		cash.put("addparam_couponStock", "30");
		cash.put("addparam_xgnum", "1");
		cash.put("addparam_dpId", "7");
		cash.put("addparam_buystartDate", "2020-01-01 00:00:00");
		cash.put("addparam_buyendDate", "2030-06-01 00:00:00");
		publishCouponEvent("周年送代金券", 10006, new Intent().putExtra("map", DataUtil.mapToString(cash)));
		signInResident("13912345602");
		searchRow("周年").performClick();
		idle();
		// The itemId comes from the started intent and opens the other detail screen; the URL is
		// kept so the screen can be reopened later.
		final String detail = "act://" + SqWisqEventInfoActivity.class.getName() + "/?itemId=" + shadowOf(app).getNextStartedActivity().getStringExtra("itemId");
		final Activity info = open(host, detail);
		waitFor(() -> "免费领取".equals(CtActEnvHelper.getCtViewValue(info, "tv_receive")));
		CtActEnvHelper.findViewOfCtName(info, "tv_receive").performClick();
		// the success dialog (the detail reloads behind it) leads to my cash coupons, where it is paid
		final AlertDialog[] done = new AlertDialog[1];
		waitFor(() -> {
			// Scans every shown dialog, since the reloading detail may show others; the success
			// dialog is picked by its message.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && "代金券领取成功".equals(shadowOf((AlertDialog) d).getMessage()))
					done[0] = (AlertDialog) d;
			return done[0] != null;
		});
		done[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Activity mine = follow();
		((ViewGroup) mine.findViewById(R.id.ll_tabs)).getChildAt(1).performClick(); // 已支付
		// Waits for the page actually on screen, the child whose left edge equals the width times
		// the current index, to hold the ￥20 cash coupon.
		final ViewPager pages = (ViewPager) mine.findViewById(R.id.vp_coupon);
		waitFor(() -> {
			for (int i = 0; i < pages.getChildCount(); i++)
				if (pages.getChildAt(i).getLeft() == pages.getWidth() * pages.getCurrentItem() && shows(pages.getChildAt(i), "代金券￥20"))
					return true;
			return false;
		});

		// Reopened after one receive, the button must refuse a second receive.
		final Activity again = open(host, detail);
		waitFor(() -> "不可领取".equals(CtActEnvHelper.getCtViewValue(again, "tv_receive")));
	}

	@Test
	public void eventWithoutTitleIsRefused() throws Exception {
		// An empty title must be refused with a toast; after idling, the form is still open.
		SqPublishEventActivity pub = fillForm("");
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pub.isFinishing());
		assertEquals("活动名称不可以为空", ShadowToast.getTextOfLatestToast());
	}

	/** A volunteer service the admin published; its ID. */
	String service(String title, String content) throws Exception {
		// Saves a record through cvId 11590 with author 1; the Chinese field names and the values
		// are URL-encoded. Returns the new record's ID from the reply.
		return serverGet("ct/utf8cv.nx?dataType=json&cvId=11590&ctAction=NewAndSave&" + URLEncoder.encode("main.作者编号", "UTF-8") + "=1&"
				+ URLEncoder.encode("main.标题", "UTF-8") + "=" + URLEncoder.encode(title, "UTF-8") + "&"
				+ URLEncoder.encode("main.内容", "UTF-8") + "=" + URLEncoder.encode(content, "UTF-8")).getString("ID");
	}

	@Test
	public void serviceAuthorSeesTheResidentsWhoSignedUp() throws Exception {
		String item = service("旧衣回收", "周六在小区门口收旧衣");
		// seven residents register and sign up from their own phones
		for (int i = 0; i < 7; i++) {
			// Gives phones 13912345700 through 13912345706, one per loop pass.
			String tel = "1391234570" + i;
			serverGet("wisq_apidata.nx?api_act=user/code&type=register&tel=" + tel);
			// The SMS code is read from the server object, since no phone receives it.
			serverGet("wisq_apidata.nx?api_act=user/register&tel=" + tel + "&code=" + server.smsCode(tel) + "&password=secret1");
			String uid = serverGet("ctlogin.nx?username=" + tel + "&password=secret1").getJSONObject("USERINFO").getString("ID");
			// hitType 6 records this user's sign-up for the item; the login reply supplies the
			// user ID that the call needs.
			serverGet("ctweixun.nx?action=hit&hitType=6&userId=" + uid + "&itemId=" + item);
		}
		logIn("admin", "admin123");
		final Activity info = open(host, "act://sq_serviceinfo/?itemId=" + item);
		assertEquals(SqServiceInfoActivity2.class, info.getClass());
		// the grid holds six, the more row opens them all
		final View more = CtActEnvHelper.findViewOfCtName(info, "ll_moreNum");
		// The more row is waited on until it is shown and clickable, which also covers the sign-up
		// list loading.
		waitFor(() -> more != null && more.isShown() && more.isClickable());
		assertTrue(shows(info.getWindow().getDecorView(), "7人"));
		// Seven signed up, but the detail grid holds six.
		assertEquals(6, ((GridView) CtActEnvHelper.findViewOfCtName(info, "lv_signed_member")).getAdapter().getCount());
		more.performClick();
		Activity members = follow();
		assertEquals(SqEventMemberListActivity.class, members.getClass());
		GridView grid = (GridView) members.findViewById(R.id.gv_members);
		assertEquals(7, grid.getAdapter().getCount());
		// Names go into a TreeSet, so the check does not depend on grid order; the registered
		// phones serve as the names.
		Set<String> shown = new TreeSet<>();
		for (int i = 0; i < 7; i++)
			shown.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("[13912345700, 13912345701, 13912345702, 13912345703, 13912345704, 13912345705, 13912345706]", shown.toString());
	}

	@Test
	public void webPageEventsMenuSharesThePage() throws Exception {
		// the operator's web-page event (消息类别 13, seeded)
		final SqEventInfoActivity info = (SqEventInfoActivity) open(host, "act://sq_eventinfo/?itemId=80");
		final View etc = info.findViewById(R.id.etc);
		// The etc button turns visible once the item has loaded; it opens a WebEventPopup.
		waitFor(() -> etc.getVisibility() == View.VISIBLE);
		etc.performClick();
		idle();
		final PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu instanceof WebEventPopup && menu.isShowing());
		CtActEnvHelper.findViewByTag(menu.getContentView(), "cmd://share/").performClick();
		idle();
		// Choosing share closes the menu before the share board opens.
		assertFalse(menu.isShowing());
		// the share board opens for the page
		PopupWindow board = shadowOf(app).getLatestPopupWindow();
		assertTrue(board instanceof SharePopupWindow && board.isShowing());
	}

	@Test
	public void serviceInfoScreenShowsTheRecordItLoads() throws Exception {
		String item = service("社区义诊", "社区医院医生免费量血压");
		// The title is passed in the URL; the loaded record's title and content must both show.
		final Activity info = open(host, "act://" + SqServiceInfoActivity.class.getName() + "/?itemId=" + item + "&title=志愿服务");
		waitFor(() -> shows(info.getWindow().getDecorView(), "社区医院医生免费量血压"));
		assertTrue(shows(info.getWindow().getDecorView(), "社区义诊"));
	}
}
