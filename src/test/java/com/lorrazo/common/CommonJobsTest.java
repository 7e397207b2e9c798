/*
 * Drives the common library's screens end to end. Each test opens a screen by URL from the
 * inherited host activity, builds the activity it starts with Robolectric, and checks what it
 * shows, stores or starts next. open and follow chain these screens, and texts gathers visible
 * labels. Static switches such as WelcomeAnimator.autoLoginEnabled and
 * OperGuideActivity.guideImages are shared across tests; guideImages is reset in finally blocks.
 */
package com.lorrazo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.common.calendar.BaseCalendar;
import com.lorrazo.common.helpers.FavoriteSync;
import com.lorrazo.common.message.NtPushService;
import com.lorrazo.common.select.CtListViewActivity;
import com.lorrazo.common.switchcity.SwitchCityActivity;
import com.lorrazo.common.video.PlayVideoActivity;
import com.lorrazo.common.webview.ShowWebView;
import com.lorrazo.common.welcome.OperGuideActivity;
import com.lorrazo.common.welcome.WelcomeActivity;
import com.lorrazo.common.welcome.WelcomeAnimator;
import com.lorrazo.account.UserAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.AppJobsTest;

/**
 * The common library's screens, opened by their URLs from a running app against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonJobsTest extends AppJobsTest {
	/** Opens url from the host screen and builds the screen it starts. */
	Activity open(String url) throws Exception {
		// gotoURL reports whether the URL was handled; the URL itself is the failure message.
		assertTrue(url, AppUrlManager.gotoURL(host, null, url));
		return follow(host);
	}

	/**
	 * Runs pending main-looper tasks first, because starts may be posted. It then looks for the
	 * next start on the activity, falling back to the application, and builds that class through
	 * the whole lifecycle.
	 */
	Activity follow(Activity from) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			next = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", next);
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/**
	 * Walks the tree depth first and keeps only TextViews that isShown reports visible, which
	 * requires the view and all its ancestors to be visible.
	 */
	static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	@Test
	public void splashLeavesForTheConfiguredMainScreen() throws Exception {
		UserApp.getInstance().putCityInfo("APP_SETTINGS.MAIN_ACT_URL", "act://" + UserAgreementActivity.class.getName() + "/");
		WelcomeAnimator.autoLoginEnabled = false;
		Activity welcome = open("act://" + WelcomeActivity.class.getName() + "/");
		// Focus starts the splash; six seconds of looper time then let its delayed steps run until
		// it finishes and starts the configured main screen.
		welcome.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(welcome.isFinishing());
		assertEquals(UserAgreementActivity.class, follow(welcome).getClass());
	}

	@Test
	public void guideShowsOncePerVersion() throws Exception {
		UserApp.getInstance().putCityInfo("APP_SETTINGS.MAIN_ACT_URL", "act://" + UserAgreementActivity.class.getName() + "/");
		WelcomeAnimator.autoLoginEnabled = false;
		// guideImages makes the guide gallery show two pages. The finally block clears it because
		// it is static and would leak into later tests.
		OperGuideActivity.guideImages = new int[] { R.drawable.comm_dian, R.drawable.comm_group_on };
		try {
			Activity welcome = open("act://" + WelcomeActivity.class.getName() + "/");
			android.widget.Gallery gallery = (android.widget.Gallery) welcome.findViewById(R.id.welcome_img);
			assertEquals(View.VISIBLE, gallery.getVisibility());
			gallery.setSelection(1);
			shadowOf(Looper.getMainLooper()).idle();
			// Clicking the last page ends the guide and records the app version under
			// FIRST_RUN_VER, which is what keeps the guide to once per version.
			gallery.performItemClick(gallery.getSelectedView(), 1, 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(UserApp.getAppVersion(), UserApp.getInstance().getAppParam("APP_SETTINGS.FIRST_RUN_VER", ""));
			assertEquals(UserAgreementActivity.class, follow(welcome).getClass());
		} finally {
			OperGuideActivity.guideImages = null;
		}
	}

	@Test
	public void operationGuideClosesOnItsLastPage() throws Exception {
		OperGuideActivity.guideImages = new int[] { R.drawable.comm_dian, R.drawable.comm_group_on };
		try {
			Activity guide = open("act://" + OperGuideActivity.class.getName() + "/");
			android.widget.Gallery gallery = (android.widget.Gallery) guide.findViewById(R.id.welcome_img);
			// A click on the first page must not close the guide; only the last page does.
			gallery.performItemClick(gallery.getSelectedView(), 0, 0);
			assertTrue(!guide.isFinishing());
			gallery.setSelection(1);
			shadowOf(Looper.getMainLooper()).idle();
			gallery.performItemClick(gallery.getSelectedView(), 1, 1);
			assertTrue(guide.isFinishing());
		} finally {
			OperGuideActivity.guideImages = null;
		}
	}

	@Test
	public void titleBarShowsTitleAndGoesBack() throws Exception {
		Activity act = open("act://" + UserAgreementActivity.class.getName() + "/");
		assertEquals("用户协议", ((TextView) act.findViewById(R.id.middle_title)).getText().toString());
		act.findViewById(R.id.left_layout).performClick();
		assertTrue(act.isFinishing());
	}

	@Test
	public void webViewLoadsServerPagesAndHandsOffLinks() throws Exception {
		// A relative url is joined to the base URL, and the title parameter is shown on the title
		// bar.
		Activity act = open("app://showweb/?title=公告&url=/notice.html");
		WebView web = (WebView) act.findViewById(R.id.web_view);
		assertEquals(UserApp.getBaseUrl() + "/notice.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("公告", ((TextView) act.findViewById(R.id.middle_title)).getText().toString());
		// The web client takes over a tel link and starts the dialer with ACTION_DIAL. For an rtsp
		// link it starts PlayVideoActivity on the same URI.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rtsp://127.0.0.1/live"));
		Activity video = follow(act);
		assertEquals(PlayVideoActivity.class, video.getClass());
		assertEquals("rtsp://127.0.0.1/live", shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString());
	}

	@Test
	public void webViewShowsScriptAlerts() throws Exception {
		Activity act = open("app://showweb/?url=http://127.0.0.1/a.html");
		WebView web = (WebView) act.findViewById(R.id.web_view);
		// A script alert is shown as an AlertDialog carrying the alert's message.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "http://127.0.0.1/a.html", "已保存", null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("已保存", shadowOf(dlg).getMessage().toString());
	}

	@Test
	public void selectItemStoresThePick() throws Exception {
		// itemlist entries read id=text:group; the two distinct group names give two groups.
		// gResultName chooses where the pick is stored: the id goes under FOOD and the text under
		// FOOD_TEXT.
		Activity act = open("app://selectitem/?itemlist={1=苹果:水果,2=香蕉:水果,3=白菜:蔬菜}&gResultName=FOOD&title=选择食物");
		assertEquals(CtListViewActivity.class, act.getClass());
		ExpandableListView list = (ExpandableListView) act.findViewById(R.id.expandableListView);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// group 蔬菜, child 白菜
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		list.performItemClick(null, flat, 0);
		assertEquals("3", UserApp.getInstance().getCityInfo("FOOD"));
		assertEquals("白菜", UserApp.getInstance().getCityInfo("FOOD_TEXT"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void telUrlOffersEachNumberAndCallsThePick() throws Exception {
		// Numbers separated by ';' are offered as dialog items. Picking item 1 starts ACTION_CALL
		// with the second number.
		assertTrue(AppUrlManager.gotoURL(host, null, "app://tel/?tel=110;120"));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dlg.getListView().getAdapter().getCount());
		shadowOf(dlg).clickOnItem(1);
		Intent call = shadowOf(host).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:120", call.getDataString());
	}

	@Test
	public void citySwitcherListsServerCitiesAndSwitches() throws Exception {
		Activity act = open("act://" + SwitchCityActivity.class.getName() + "/?showLocCity=0&showExtraCity=0");
		ListView list = (ListView) act.findViewById(R.id.list_view);
		// The city list loads asynchronously, so the loop polls up to 50 times at 100 ms intervals
		// until the adapter has rows.
		for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, list.getAdapter().getCount());
		LinearLayout letters = (LinearLayout) act.findViewById(R.id.MyLetterListView01);
		// The letter index starts with B, and clicking the third letter moves the list selection
		// to position 2.
		assertEquals("B", ((TextView) letters.getChildAt(0)).getText().toString());
		letters.getChildAt(2).performClick();
		assertEquals(2, list.getSelectedItemPosition());
		int nanjing = -1;
		// The row is found by name, not assumed to sit at a fixed position. Clicking it sets the
		// city name and code and closes the screen.
		for (int i = 0; i < 3; i++)
			if ("南京".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("NAME")))
				nanjing = i;
		list.getAdapter().getView(nanjing, null, list).findViewById(R.id.relative).performClick();
		assertEquals("南京", UserApp.getInstance().getCityName());
		assertEquals("320100", UserApp.getInstance().getCityCode());
		assertTrue(act.isFinishing());
	}

	@Test
	public void calendarListsFestivalsAndReturnsTheDay() throws Exception {
		// gResultParam TRIP makes the chosen day land under TRIP_DATE, and minDate sets the
		// earliest day that can be picked.
		BaseCalendar act = (BaseCalendar) open("act://" + BaseCalendar.class.getName() + "/?initDate=2025-01-15&gResultParam=TRIP&minDate=2025-01-10");
		List<String> shown = texts(act.findViewById(22), new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("1月1日     元旦"));
		assertTrue(shown.toString(), shown.contains("腊月廿九    除夕"));
		Calendar early = Calendar.getInstance();
		early.set(2025, Calendar.JANUARY, 5);
		// A day before minDate is refused, so the screen stays open.
		act.selectDate(early);
		assertTrue(!act.isFinishing());
		Calendar day = Calendar.getInstance();
		day.set(2025, Calendar.JANUARY, 20);
		act.selectDate(day);
		assertEquals("2025-01-20", UserApp.getInstance().getCityInfo("TRIP_DATE"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void favoritesAreKeptInTheLocalTable() throws Exception {
		// After fillFromMap and save, loadFavorites returns the row when filtered by the same type
		// and city. remove then deletes it, so the same query comes back empty.
		FavoriteSync.FavoriteItem item = new FavoriteSync.FavoriteItem(host);
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", "fav1");
		row.put("type", "event");
		row.put("city", "440100");
		row.put("name", "周六义诊");
		row.put("value", "act://showWeb/?url=/e/1");
		row.put("user", UserApp.getInstance().getUserName());
		item.fillFromMap(row);
		item.save();
		List<FavoriteSync.FavoriteItem> favs = FavoriteSync.loadFavorites(host, "event", "440100");
		assertEquals(1, favs.size());
		assertEquals("周六义诊", favs.get(0).getName());
		assertTrue(item.existsOnServer());
		assertTrue(item.remove());
		assertEquals(0, FavoriteSync.loadFavorites(host, "event", "440100").size());
	}

	/**
	 * Serves both as the job, adding 1 to its Integer input, and as the listener, keeping the
	 * result it is handed.
	 */
	static class AddOne implements NtPushService.Proc, NtPushService.ProcListener {
		Object result;

		public Object execProc(Object params) {
			return (Integer) params + 1;
		}

		public void onProcDone(NtPushService.Proc proc, Object r, boolean cancelled) {
			result = r;
		}
	}

	@Test
	public void pushWorkersHandTheirResultToTheMainThread() throws Exception {
		AddOne proc = new AddOne();
		// execProc returns a future, and get waits for the worker. The listener is called on the
		// main thread afterwards, so the loop idles the main looper until the result arrives, 50
		// times at most.
		NtPushService.execProc(proc, 41).get();
		for (int i = 0; i < 50 && proc.result == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(42, proc.result);
	}

	@Test
	public void noticeBarShowsServerNoticesAndOpensThem() throws Exception {
		// Builds a bar with the ids that init_notify_bar fills, then polls until the server's
		// notice text arrives. Clicking the bar opens ShowWebView on the notice. Its right button,
		// labelled with the more text, opens a list that loads asynchronously.
		LinearLayout bar = new LinearLayout(host);
		bar.setId(cn.selritro.guanjia.R.id.layout_notifybar);
		TextView message = new TextView(host);
		message.setId(cn.selritro.guanjia.R.id.message_tx);
		bar.addView(message);
		host.setContentView(bar);
		assertTrue(AppUrlManager.gotoURL(host, null, "app://init_notify_bar/"));
		for (int i = 0; i < 50 && !"本周六小区停水检修".equals(message.getText().toString()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("本周六小区停水检修", message.getText().toString());
		bar.performClick();
		Activity web = follow(host);
		assertEquals(ShowWebView.class, web.getClass());
		assertEquals("http://example.invalid/notice/60", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("更多", ((TextView) web.findViewById(cn.selritro.guanjia.R.id.right_text)).getText().toString());
		web.findViewById(R.id.right_layout).performClick();
		Activity list = follow(web);
		ListView rows = null;
		for (int i = 0; i < 50 && (rows == null || rows.getAdapter() == null); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			rows = (ListView) list.findViewById(cn.selritro.guanjia.R.id.itemList);
		}
		assertEquals(1, rows.getAdapter().getCount());
	}
}
