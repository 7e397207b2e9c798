package com.lorrazo.sq_find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easefun.polyvsdk.demo.IjkVideoActicity;
import cn.selritro.guanjia.main.MainActivity;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_find.culture.SqCulturalInfoActivity;
import com.lorrazo.sq_find.culture.SqCulturalSearchActivity;
import com.lorrazo.sq_find.culture.pinlun.LessonInfoWxBbsActivity;
import com.lorrazo.sq_find.culture.publish.SqPublishCulturalActivity;
import com.lorrazo.sq_find.honor.SqHonorWallActivity;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;
import com.lorrazo.sq_find.instruction.InstructionListFragment;
import com.lorrazo.sq_find.instruction.SqInstructionsActivity;
import com.lorrazo.sq_find.lifeservice.SqLifeServiceSubListActivity;
import com.lorrazo.sq_find.multi.MultiGuardService;
import com.lorrazo.sq_find.multi.SqAlarmInfoActivity;
import com.lorrazo.sq_find.multi.SqMultiInfoActivity;
import com.lorrazo.sq_find.multi.SqPublishSafetyCourseActivity;
import com.lorrazo.sq_find.multi.SqSafetyCourseActivity;
import com.lorrazo.sq_find.multi.SqSafetyCourseInfoActivity;
import com.lorrazo.sq_find.service.SqServiceInfoActivity2;
import com.lorrazo.sq_find.service.SqVolunteerServiceActivity;
import com.lorrazo.sq_life.zyservice.HumbleWishListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import standin.AppJobsTest;

/**
 * The find jobs through the app's own screens against the stand-in server: publish a lesson, open
 * it by search and comment on it; publish a volunteer service, find it in the list and sign up;
 * publish alarm info and open it from its list; publish a safety course and open it from its list;
 * life-service categories; the on-duty role gate.
 */
@RunWith(RobolectricTestRunner.class)
public class FindJobsTest extends AppJobsTest {

	/**
	 * Runs before every test, so each screen opens as admin, the role and creator that the scope,
	 * modify and on-duty checks depend on.
	 */
	@Before
	public void setUp() throws Exception {
		logIn("admin", "admin123");
	}

	/**
	 * JUnit runs this even when a test fails, so a community saved by one test never scopes the
	 * next.
	 */
	@After
	public void tearDown() {
		// OrgPrefs keeps the chosen ids in a static cache that outlives the test; a new choice clears it
		OrgPrefs.saveXqOrgInfo(app, null, null, null, null, null, null, null);
	}

	/**
	 * Takes the same ct name string the tests pass to setViewValue, not an R.id, so tests stay
	 * independent of the generated ids of other modules.
	 */
	static void click(Activity act, String ctName) {
		CtActEnvHelper.findViewOfCtName(act, ctName).performClick();
	}

	/**
	 * Works only on a CtFragmentActivity whose fragment under that id is a BaseListFragment;
	 * otherwise the casts throw. The returned list includes header and footer views, so callers
	 * index data rows from getHeaderViewsCount().
	 */
	static ListView listOf(Activity act, int fragmentId) {
		return ((BaseListFragment) ((CtFragmentActivity) act).getPageFragmentById(fragmentId)).listView;
	}

	/** A cover as the gallery and the cropper return it (BPublishActivity's requests 10000, 10004). */
	static void pickCover(Activity pub) throws Exception {
		// onActivityResult is protected on Activity, so it is reached by reflection; invoke still
		// dispatches to the publish screen's own override.
		java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		m.setAccessible(true);
		// First the gallery answer under request 10000, carrying a content Uri.
		m.invoke(pub, 10000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// Then the crop answer under request 10004 with a 48x24 bitmap;
		// lessonVideoIsKeptWithTheServerForPlayback checks for that width of 48, so resizing here
		// breaks it.
		m.invoke(pub, 10004, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888)));
	}

	/** The row of the list that shows text. */
	static View rowShowing(ListView lv, String text) {
		// Scans from position 0, headers included, and stops at the first row whose view shows the
		// text.
		View row = null;
		for (int i = 0; i < lv.getAdapter().getCount() && row == null; i++)
			if (shows(lv.getAdapter().getView(i, null, lv), text))
				row = lv.getAdapter().getView(i, null, lv);
		// Fails with the searched text as the message when no row matches.
		assertNotNull(text, row);
		return row;
	}

	/** Publishes a lesson from act://public_cultural/, with a cover. */
	void publishLesson(String name, String brief) throws Exception {
		// Uses the plain cultural route, so the lesson gets no category or draftTable of its own.
		final SqPublishCulturalActivity pub = (SqPublishCulturalActivity) open(host, "act://public_cultural/");
		pickCover(pub);
		// the header holds the title and brief inputs
		View header = ((ListView) pub.findViewById(R.id.contentlist)).getAdapter().getView(0, null, null);
		((TextView) header.findViewById(R.id.et_name)).setText(name);
		((TextView) header.findViewById(R.id.et_brief)).setText(brief);
		// Tapping publish sends the form; the screen is treated as done only once it is finishing,
		// and the search below relies on that.
		click(pub, "publish");
		waitFor(pub::isFinishing);
	}

	@Test
	public void publishedLessonOpensAndTakesComments() throws Exception {
		// The title is searched by its first two characters next, so no other lesson title may
		// contain them.
		publishLesson("插花入门", "四季插花的基本手法");

		// whichSearch=Cultural makes the search screen look among lessons rather than other record
		// kinds.
		final Activity search = open(host, "act://" + SqCulturalSearchActivity.class.getName() + "/?whichSearch=Cultural");
		CtActEnvHelper.setViewValue(search, "et_search", "插花");
		final ListView found = (ListView) search.findViewById(R.id.searchlist);
		// Exactly one hit is required; a second lesson matching the query keeps this waiting.
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		found.getAdapter().getView(0, null, found).performClick();
		final Activity info = follow();
		assertEquals(SqCulturalInfoActivity.class, info.getClass());
		// The detail loads after opening, so the title is awaited rather than checked at once.
		waitFor(() -> shows(info.getWindow().getDecorView(), "插花入门"));

		// iv_hit toggles the like; its tag turning to the unfav command is the only sign the tests
		// read that the like was recorded.
		click(info, "iv_hit");
		waitFor(() -> "cmd://wx_hit_unfav/".equals(info.findViewById(R.id.iv_hit).getTag()));

		// The comment entry has no ct name, so it is found by its command tag.
		View commentLink = CtActEnvHelper.findViewByTag(info.getWindow().getDecorView(), "cmd://wx_lessonreply");
		commentLink.performClick();
		final Activity bbs = follow();
		assertEquals(LessonInfoWxBbsActivity.class, bbs.getClass());
		CtActEnvHelper.setViewValue(bbs, "et_content", "花材去哪里买");
		click(bbs, "btn_send");
		final ListView list = listOf(bbs, R.id.frg_wxreplylist);
		// Waits until the reply list holds a data row beyond its headers and footers; the sent
		// comment is the only one, so it sits at the first data position.
		waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertTrue(shows(row, "花材去哪里买"));
	}
	/** The service form with a cover and the given title, address and content, on 2030-06-01 09:00. */
	private Activity serviceForm(String title, String address, String content) throws Exception {
		// Every field is set by ct name; et_context takes the body text and et_time a fixed future
		// start time in the format the form reads.
		Activity pub = open(host, "act://public_service/");
		pickCover(pub);
		CtActEnvHelper.setViewValue(pub, "et_title", title);
		CtActEnvHelper.setViewValue(pub, "et_time", "2030-06-01 09:00");
		CtActEnvHelper.setViewValue(pub, "et_address", address);
		CtActEnvHelper.setViewValue(pub, "et_context", content);
		return pub;
	}

	@Test
	public void publishedServiceIsListedOpenedAndSignedUpFor() throws Exception {
		final Activity pub = serviceForm("义务理发", "社区服务站", "为老人免费理发");
		// creat_plaza is the service form's submit button, here and when modifying.
		click(pub, "creat_plaza");
		waitFor(pub::isFinishing);

		final Activity list = open(host, "act://" + SqVolunteerServiceActivity.class.getName() + "/");
		final ListView lv = listOf(list, R.id.frg_wxlist);
		// A list with only header and footer rows is still loading or empty, so the wait needs at
		// least one data row.
		waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertTrue(shows(row, "义务理发"));

		row.performClick();
		final Activity info = follow();
		assertEquals(SqServiceInfoActivity2.class, info.getClass());
		waitFor(() -> shows(info.getWindow().getDecorView(), "为老人免费理发"));

		// Signing up asks for confirmation in an alert dialog.
		click(info, "signUp");
		// Idling the main looper lets the dialog actually show before its positive button is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The tag switching to the unsignup command means the server accepted the sign-up.
		waitFor(() -> "cmd://wx_hit_unsignup/".equals(info.findViewById(R.id.signUp).getTag()));

		// the sign-up ranks its user on the honor wall
		final Activity wall = open(host, "act://" + SqHonorWallActivity.class.getName() + "/");
		final ListView ranks = (ListView) wall.findViewById(R.id.listview);
		// Exactly one ranked row is expected, the admin who just signed up.
		waitFor(() -> ranks.getAdapter() != null && ranks.getAdapter().getCount() == ranks.getHeaderViewsCount() + 1);
		assertTrue(shows(ranks.getAdapter().getView(ranks.getHeaderViewsCount(), null, ranks), "admin"));

		// its creator changes the title and place: the list and the detail show the new ones
		CtActEnvHelper.findViewByTag(info.getWindow().getDecorView(), "cmd://hd_modify/").performClick();
		// The modify route opens the same kind of service form, prefilled, as the started
		// activity.
		final Activity mod = follow();
		CtActEnvHelper.setViewValue(mod, "et_title", "义务理发修面");
		CtActEnvHelper.setViewValue(mod, "et_address", "社区活动室");
		click(mod, "creat_plaza");
		waitFor(mod::isFinishing);
		// A fresh list screen is opened so it loads the edited record from the server.
		final ListView lv2 = listOf(open(host, "act://" + SqVolunteerServiceActivity.class.getName() + "/"), R.id.frg_wxlist);
		// The wait also requires the new title, so a row still showing the old one keeps it
		// waiting.
		waitFor(() -> lv2.getAdapter().getCount() > lv2.getHeaderViewsCount() + lv2.getFooterViewsCount()
				&& shows(lv2.getAdapter().getView(lv2.getHeaderViewsCount(), null, lv2), "义务理发修面"));
		lv2.getAdapter().getView(lv2.getHeaderViewsCount(), null, lv2).performClick();
		final Activity info2 = follow();
		// The detail prefixes the place with its label, so the full labelled text is matched.
		waitFor(() -> shows(info2.getWindow().getDecorView(), "地点：社区活动室"));
	}
	@Test
	public void serviceIsPublishedToTheScopePicked() throws Exception {
		// admin (ROLETYPE 150) in 示例社区 (4, under 街道 3) posts to the whole district
		OrgPrefs.saveOrgInfo(app, "4", "4", "示例社区", "示例街道示例社区", "4", "4", "3", null);
		final Activity pub = serviceForm("全区义诊", "街道卫生站", "免费测血压");
		// The scope picker opens a BottomMenuDialog rather than an AlertDialog.
		click(pub, "select_range");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomMenuDialog);
		final ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
		// Position 2 of the menu is the district choice, as the next assertion shows; if the menu
		// order changes this picks another scope.
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		assertEquals("全区", CtActEnvHelper.getCtViewValue(pub, "select_range"));
		click(pub, "creat_plaza");
		waitFor(pub::isFinishing);

		// the server keeps the district (QID 3) as its scope, not the community
		org.json.JSONObject rec = serverGet("ct/utf8cv.nx?dataType=json&cvId=13062&SKEY=" + java.net.URLEncoder.encode("全区义诊", "UTF-8"))
				.getJSONArray("itemList").getJSONObject(0);
		// QID carries the district 3 while SQID stays 0 instead of the community's 4.
		assertEquals("3", rec.getString("QID"));
		assertEquals("0", rec.getString("SQID"));
	}
	@Test
	public void publishedAlarmInfoIsListedAndOpensWithItsComments() throws Exception {
		// The multi publish screen is reused for alarms through draftTable and the typeId extra it
		// passes on.
		final Activity pub = open(host, "act://public_multi/?draftTable=sq_alarm&addparam_typeId=113");
		pickCover(pub);
		// Like the lesson form, the title and brief sit in the content list's header view.
		View header = ((ListView) pub.findViewById(R.id.contentlist)).getAdapter().getView(0, null, null);
		((TextView) header.findViewById(R.id.et_name)).setText("暴雨预警");
		((TextView) header.findViewById(R.id.et_brief)).setText("今晚有大到暴雨");
		click(pub, "publish");
		waitFor(pub::isFinishing);

		final Activity list = open(host, "act://" + SqAlarmInfoActivity.class.getName() + "/");
		final ListView lv = listOf(list, R.id.frg_wxlist);
		waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertTrue(shows(row, "暴雨预警"));

		row.performClick();
		final Activity info = follow();
		assertEquals(SqMultiInfoActivity.class, info.getClass());
		waitFor(() -> shows(info.getWindow().getDecorView(), "今晚有大到暴雨"));
		// The alarm detail offers the same comment entry as a lesson, reached by the same tag.
		CtActEnvHelper.findViewByTag(info.getWindow().getDecorView(), "cmd://wx_lessonreply").performClick();
		assertEquals(LessonInfoWxBbsActivity.class, follow().getClass());
	}
	@Test
	public void publishedSafetyCourseIsListedAndOpens() throws Exception {
		// The course form is opened with typeId 115 so it is filed as a safety course.
		final SqPublishSafetyCourseActivity pub = (SqPublishSafetyCourseActivity) open(host, "act://public_course/?addparam_typeId=115");
		File video = new File(pub.getCacheDir(), "fire.mp4");
		// The file holds plain text; only its bytes matter, since playback is checked by comparing
		// them after download.
		java.nio.file.Files.write(video.toPath(), "a drill".getBytes("UTF-8"));
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(video.getAbsolutePath());
		// Request 10008 is the local video picker's answer, a list of picked paths under
		// intent_selected_picture.
		pub.onActivityResult(10008, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", picked));
		CtActEnvHelper.setViewValue(pub, "et_name", "消防演练");
		CtActEnvHelper.setViewValue(pub, "et_brief", "灭火器的使用方法");
		click(pub, "publish");
		waitFor(pub::isFinishing);

		final Activity list = open(host, "act://" + SqSafetyCourseActivity.class.getName() + "/");
		final ListView lv = listOf(list, R.id.frg_wxlist);
		waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertTrue(shows(row, "消防演练"));

		row.performClick();
		final Activity info = follow();
		assertEquals(SqSafetyCourseInfoActivity.class, info.getClass());
		waitFor(() -> shows(info.getWindow().getDecorView(), "灭火器的使用方法"));
		// the course plays its uploaded video
		info.findViewById(R.id.frame).performClick();
		// The play tap starts a player activity whose vedioUrl extra names where the video is
		// served from.
		String url = shadowOf(app).getNextStartedActivity().getStringExtra("vedioUrl");
		// Reading that URL back must return exactly the uploaded bytes, proving the course points
		// at the stored upload.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			assertEquals("a drill", new String(in.readAllBytes(), "UTF-8"));
		}
	}
	@Test
	public void lifeServiceCategoryOpensItsEventList() throws Exception {
		// pageType=0 opens the categories whose rows lead to event sub lists.
		final Activity cats = open(host, "act://sixLifeService/?pageType=0");
		final ListView lv = (ListView) cats.findViewById(R.id.lv_sort);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// Rows are matched by their text, not by position, so the category order may change
		// freely.
		View row = rowShowing(lv, "家政服务");

		row.performClick();
		final Activity sub = follow();
		assertEquals(SqLifeServiceSubListActivity.class, sub.getClass());
		// the sub list loads the events of the tapped category (the seeded 家政服务, ID 32)
		String url = ((BaseListFragment) ((CtFragmentActivity) sub).getPageFragmentById(R.id.frg_wxlist)).dataUrl;
		// The & on both sides of typeId=32 keeps a longer id such as 321 from passing the check.
		assertTrue(url, url.startsWith("/sq/sqActivityOfTypeList.nx?") && url.contains("&typeId=32&"));

		// an event added from the list (in the chosen community) is filed under the category
		OrgPrefs.saveOrgInfo(app, "4", "4", "示例社区", "示例街道示例社区", "4", "4", "3", null);
		// The sub list's add command opens the event publish form straight from the category.
		CtActEnvHelper.findViewByTag(sub.getWindow().getDecorView(), "cmd://add/").performClick();
		final SqPublishEventActivity pub = (SqPublishEventActivity) follow();
		// Request 1006 delivers the cropped cover bitmap directly, without a gallery step before
		// it.
		pub.onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		CtActEnvHelper.setViewValue(pub, "et_title", "上门保洁");
		CtActEnvHelper.setViewValue(pub, "et_context", "家电清洗与保洁");
		CtActEnvHelper.setViewValue(pub, "et_time", "2030-05-01 09:00:00");
		CtActEnvHelper.setViewValue(pub, "et_endtime", "2030-05-01 17:00:00");
		// Request 101 is the place picker's answer with address, longitude and latitude as
		// strings.
		pub.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("address", "一号小区").putExtra("longitude", "116.40").putExtra("latitude", "39.90"));
		click(pub, "creat_plaza");
		waitFor(pub::isFinishing);
		// The same category row is clicked again, so a new sub list loads and must show the new
		// event.
		row.performClick();
		final ListView events = listOf(follow(), R.id.frg_wxlist);
		waitFor(() -> events.getAdapter().getCount() > events.getHeaderViewsCount() + events.getFooterViewsCount()
				&& shows(events.getAdapter().getView(events.getHeaderViewsCount(), null, events), "上门保洁"));
	}
	@Test
	public void lifeServiceEntriesOpenTheirScreens() throws Exception {
		// 居民服务's 关爱服务 opens 五微行动, whose 微心愿 opens the wish list of the chosen community
		OrgPrefs.saveOrgInfo(app, "4", "4", "示例社区", "示例街道示例社区", "4", "4", "3", null);
		// Without pageType the categories lead to their own screens rather than event lists.
		final Activity cats = open(host, "act://sixLifeService/");
		final ListView lv = (ListView) cats.findViewById(R.id.lv_sort);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// Each level loads its rows asynchronously, so both lists are awaited before a row is
		// sought.
		rowShowing(lv, "关爱服务").performClick();
		final Activity care = follow();
		final ListView lv2 = (ListView) care.findViewById(R.id.lv_sort);
		waitFor(() -> lv2.getAdapter() != null && lv2.getAdapter().getCount() > 0);
		assertTrue(shows(care.getWindow().getDecorView(), "五微行动"));
		rowShowing(lv2, "微心愿").performClick();
		// The wish list is reached from the nested 微心愿 entry and is checked only by its class.
		assertEquals(HumbleWishListActivity.class, follow().getClass());
	}
	@Test
	public void businessListShowsTheChosenCommunitysShops() throws Exception {
		// a visitor, not a shop owner, in the chosen community opens the main screen's 商家
		UserApp.getInstance().onUserLogout();
		OrgPrefs.saveOrgInfo(app, "4", "4", "示例社区", "示例街道示例社区", "4", "4", "3", null);
		// MainActivity is built directly rather than through open, so it runs its full setup
		// lifecycle.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains every activity MainActivity started while setting up, so the next started
		// activity is the one the 商家 tap opens.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		CtActEnvHelper.findViewByTag(main.getWindow().getDecorView(), "act://sq_businesslist/?title=商家").performClick();
		final Activity shops = follow();
		assertEquals("商家", CtActEnvHelper.getCtViewValue(shops, "middle_title"));
		final ListView lv = listOf(shops, R.id.frg_wxlist);
		waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount()
				&& shows(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), "老街面馆"));
		// a row has no edit button and opens the shop's page
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		// findViewById returns null here, showing the visitor's row has no edit button.
		assertEquals(null, row.findViewById(com.lorrazo.sq_events.R.id.btn_edit));
		row.performClick();
		assertEquals(com.lorrazo.sq_business.SqBusinessHomepageActivity.class, follow().getClass());
	}
	@Test
	public void onlyVolunteersGoOnDuty() throws Exception {
		// the signed-in admin's roles name no 志愿者/保安
		final Activity home = open(host, "act://sqmultigover/");
		// tv_posts is the go-on-duty entry that checks the user's roles.
		click(home, "tv_posts");
		// Idling lets the refusal alert and any other queued dialog show.
		shadowOf(Looper.getMainLooper()).idle();
		// the screen's location fix may fail with an alert of its own: look among all shown alerts
		boolean refused = false;
		// Every shown AlertDialog is checked and the results OR-ed together, so a location alert
		// shown later does not hide the refusal.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			refused |= d instanceof android.app.AlertDialog && "您不是社区志愿服务者，暂时不能上岗。请与社区管理人员联系，成为志愿服务者之后才能上岗"
					.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()));
		assertTrue(refused);
		// Drains all started services and fails if any is MultiGuardService; when none was started
		// the loop passes at once.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			assertTrue(!started.getComponent().getClassName().equals(MultiGuardService.class.getName()));
	}
	/** Publishes a lesson named title whose one row is a video file picked on this phone, and returns the file. */
	private File publishLessonWithVideo(String title, String fileName) throws Exception {
		// The lesson gets a cover and one video row but no brief.
		final SqPublishCulturalActivity pub = (SqPublishCulturalActivity) open(host, "act://public_cultural/");
		pickCover(pub);
		File video = new File(pub.getCacheDir(), fileName);
		// These bytes are what the playback test later expects to read back from the server.
		java.nio.file.Files.write(video.toPath(), "not really a movie".getBytes("UTF-8"));
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(video.getAbsolutePath());
		// the local video picker's answer (SELECT_VIDEO_LOCALLY)
		pub.onActivityResult(10008, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", picked));
		// Only the title is set; the video row added above is the lesson's one content row.
		View header = ((ListView) pub.findViewById(R.id.contentlist)).getAdapter().getView(0, null, null);
		((TextView) header.findViewById(R.id.et_name)).setText(title);
		click(pub, "publish");
		waitFor(pub::isFinishing);
		return video;
	}

	/** Finds the lesson by its name and opens it, once its one media row is listed. */
	private Activity openLesson(String title) throws Exception {
		// Same search as in publishedLessonOpensAndTakesComments, which again needs a unique
		// title.
		final Activity search = open(host, "act://" + SqCulturalSearchActivity.class.getName() + "/?whichSearch=Cultural");
		CtActEnvHelper.setViewValue(search, "et_search", title);
		final ListView found = (ListView) search.findViewById(R.id.searchlist);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		found.getAdapter().getView(0, null, found).performClick();
		final Activity info = follow();
		final ListView rows = (ListView) info.findViewById(R.id.contentlist);
		// Waits for exactly one row beyond headers and footers, the single media row, so callers
		// can take the row at getHeaderViewsCount().
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == rows.getHeaderViewsCount() + rows.getFooterViewsCount() + 1);
		return info;
	}

	@Test
	public void lessonVideoIsKeptWithTheServerForPlayback() throws Exception {
		publishLessonWithVideo("太极拳", "clip.mp4");

		// the lesson opens with its media row and its cover (as on a phone without the local copy of the video)
		for (File f : new File(android.os.Environment.getExternalStorageDirectory(), "qmld/.locvideo").listFiles())
			f.delete();
		// The local copies under .locvideo were removed just before, so the detail has only the
		// server's copy to work from.
		final Activity info = openLesson("太极拳");
		// The cover must reach the 48-pixel-wide bitmap from pickCover, which tells it apart from
		// a placeholder of another size.
		final ImageView cover = (ImageView) info.findViewById(R.id.lessonphoto);
		// the picked cover (48x24), not the loader's placeholder
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 48);

		// the upload wrote the vid marker; the vid plays back from the server's copy of the file
		File[] markers = new File(android.os.Environment.getExternalStorageDirectory(), "qmld/.netvideo").listFiles();
		// Exactly one .vidno marker is expected, so a leftover marker from another publish fails
		// this.
		assertEquals(1, markers.length);
		// The vid is the marker's file name with its .vidno suffix removed.
		String vid = markers[0].getName().replace(".vidno", "");
		// Asking the player to play that vid must yield a URL whose content is the uploaded file.
		IjkVideoActicity.intentTo(host, IjkVideoActicity.PlayMode.landScape, IjkVideoActicity.PlayType.vid, vid, true);
		String url = shadowOf(app).getNextStartedActivity().getStringExtra("vedioUrl");
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			assertEquals("not really a movie", new String(in.readAllBytes(), "UTF-8"));
		}
	}
	@Test
	public void lessonVideoRowOpensOnThePublishersPhone() throws Exception {
		// The returned file is the local copy the play button should open.
		File video = publishLessonWithVideo("健步走", "walk.mp4");

		// this phone keeps the local copy of the video, which gives no thumbnail; its play button plays that copy
		ListView rows = (ListView) openLesson("健步走").findViewById(R.id.contentlist);
		// Pending main-thread work is run before the row view is built and tapped.
		idle();
		// image_vp is the row's play button; the data row sits at the header count.
		rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.image_vp).performClick();
		// The started activity's data is the file Uri of the local copy, not a server URL.
		assertEquals(Uri.fromFile(video), shadowOf(app).getNextStartedActivity().getData());
	}
	@Test
	public void instructionLessonShowsUnderItsCategoryTab() throws Exception {
		// draftTable=sq_instruction makes the cultural form publish an instruction lesson, which
		// must get a category.
		final SqPublishCulturalActivity pub = (SqPublishCulturalActivity) open(host, "act://public_cultural/?draftTable=sq_instruction");
		pickCover(pub);
		View header = ((ListView) pub.findViewById(R.id.contentlist)).getAdapter().getView(0, null, null);
		((TextView) header.findViewById(R.id.et_name)).setText("租房合同要点");
		// select_sort sits in the header view and opens the category menu as a BottomMenuDialog.
		header.findViewById(R.id.select_sort).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomMenuDialog);
		// the menu: 全部, then the server's categories (the seeded 法律知识)
		final ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
		// Position 1 is the first server category after the 全部 entry at 0.
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		click(pub, "publish");
		waitFor(pub::isFinishing);

		final CtFragmentActivity tabs = (CtFragmentActivity) open(host, "act://" + SqInstructionsActivity.class.getName() + "/");
		final ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
		// Two tabs are expected: 全部 and the one seeded category.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		assertEquals("法律知识", pager.getAdapter().getPageTitle(1).toString());
		// Switching to the category tab and idling creates its fragment, so both lists can be
		// found.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// the lesson shows under its category and under 全部 (type 81)
		for (final String type : new String[] { "31", "81" })
			waitFor(() -> {
				// Fragments are matched by their typeId argument, since tab fragments are created
				// lazily and their order in the manager is not fixed.
				for (Fragment f : tabs.getSupportFragmentManager().getFragments())
					if (f instanceof InstructionListFragment && type.equals(f.getArguments().getString("typeId"))) {
						ListView lv = ((InstructionListFragment) f).listView;
						// The first data row sits after the header views.
						int first = lv.getHeaderViewsCount();
						// A list without data rows yet is skipped, and the false at the end makes
						// waitFor try again.
						if (lv.getAdapter().getCount() > first + lv.getFooterViewsCount())
							return shows(lv.getAdapter().getView(first, null, lv), "租房合同要点");
					}
				return false;
			});
	}
}
