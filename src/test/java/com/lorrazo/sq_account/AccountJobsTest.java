/*
 * Runs the account, community, address, event and album screens end to end under Robolectric
 * against the server the base class provides, which also answers the SMS codes it sends to each
 * number. A screen is opened by URL through AppUrlManager.gotoURL or by clicking a tagged view,
 * and the base class's follow builds the activity that was started; fields are filled by control
 * name through set. Requests run on background threads, so waitFor polls a condition while
 * draining the main looper and fails after ten seconds, naming the latest alert and toast. Results
 * the system would deliver, from pickers, croppers and choosers, are handed to the waiting
 * activity with receiveResult, paired with the intent it started for result.
 */
package com.lorrazo.sq_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_account.myinfo.MyAblumActivity;
import com.lorrazo.sq_account.myinfo.MyEventsActivity;
import com.lorrazo.sq_account.myinfo.MyInfoActivity;
import com.lorrazo.sq_account.myinfo.QrCodeDialog;
import com.lorrazo.sq_account.myinfo.org.MyOrgListActivity;
import com.lorrazo.sq_address.MyAddressActivity;
import com.lorrazo.sq_address.MyAddressListFragment;
import com.lorrazo.sq_common.activity.SqWebViewActivity;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.activity.WebViewFragment;
import com.lorrazo.sq_common.selectlist.sq.GjChooseCommunityActivity;
import com.lorrazo.sq_common.selectlist.sq.GjChooseCommunityFragment;
import com.lorrazo.sq_common.selectlist.sq.SearchCommunityActivity;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.AppJobsTest;

/**
 * The jobs of the account and community screens, opened by the URLs the app uses and run against the
 * stand-in server: register with an SMS code then log in, a wrong password refused, SMS-code login,
 * find and change the password, bind a phone, edit my info, log out, the me page and its portrait, the web view,
 * drafts, a map point, search for or choose the current community, join one and see it in my communities, add, edit and
 * delete an address, see a published event in my events and a photo post in my album.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppJobsTest {
	/** Opens the URL from the running app (none: what the last action started) and resumes the screen it starts. */
	protected Activity open(Activity from, String url) throws Exception {
		// With no URL it only follows what an earlier click started.
		if (url != null)
			AppUrlManager.gotoURL(from, null, url);
		return follow("nothing started by " + url);
	}

	/** Lets the loaders' background requests finish and their results reach the main thread. */
	protected void waitFor(Callable<Boolean> done) throws Exception {
		// The deadline is ten seconds of wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			// The latest alert and toast are in the message, since they usually tell why a step
			// never finished.
			assertTrue("timed out; alert: " + alert() + "; toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			// Runs every main-looper task due now, delivering the background requests' results,
			// then sleeps so the worker threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Clicks the view, past the interval in which a repeated click on it is ignored. */
	static void click(Activity act, String name) throws Exception {
		// Enabled and clickable are forced on so performClick reaches the listener even when the
		// screen has switched the view off.
		Thread.sleep(600);
		View v = CtActEnvHelper.findViewOfCtName(act, name);
		v.setEnabled(true);
		v.setClickable(true);
		v.performClick();
	}

	/** Registers tel with password through app://register/ and returns the screen's result. */
	Intent register(String tel, String password) throws Exception {
		final Activity reg = open(host, "app://register/");
		assertEquals(WisqRegisterActivity.class, reg.getClass());
		set(reg, "phone", tel);
		click(reg, "sendyzm");
		// The server holds the code it sent; the wait covers the asynchronous send.
		waitFor(() -> server.smsCode(tel) != null);
		set(reg, "yzm", server.smsCode(tel));
		set(reg, "password", password);
		click(reg, "login_Bt");
		waitFor(reg::isFinishing);
		// The result carries username and password, which the tests pass on to login.
		return shadowOf(reg).getResultIntent();
	}

	/** The message of the alert on screen, not counting the loaders' progress dialogs. */
	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when there is no alert, when it is a ProgressDialog, or when it is no longer
		// showing.
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	Activity login(String user, String password) throws Exception {
		final Activity act = open(host, "app://login/");
		assertEquals(WisqLoginActivity.class, act.getClass());
		set(act, "account_name", user);
		set(act, "account_password", password);
		click(act, "login_Bt");
		// Success finishes the screen and failure shows an alert; the screen is returned so the
		// caller can tell which.
		waitFor(() -> act.isFinishing() || alert() != null);
		return act;
	}

	@Test
	public void registerThenLogIn() throws Exception {
		Intent result = register("13912345678", "secret1");
		assertEquals("13912345678", result.getStringExtra("username"));
		// the password is sent in the request's body, not in its address, which logs on the way keep
		String address = "";
		// Scans the stored request log and its current buffer, keeping the last register request
		// line.
		for (String line : (String.join("\n", NetUtil.logHistory) + "\n" + NetUtil.logBuffer).split("\n"))
			if (line.contains("getting url data:") && line.contains("api_act=user/register"))
				address = line;
		assertTrue(address, address.contains("tel=13912345678") && !address.contains("secret1"));
		// The username and password come back from the register screen's result.
		login(result.getStringExtra("username"), result.getStringExtra("password"));
		assertEquals(null, alert());
		assertTrue(UserApp.getInstance().isLoggedIn());
		assertEquals("13912345678", UserApp.getInstance().getUserName());
	}

	@Test
	public void registerRefusesABadNumberATakenNumberAndAWrongCode() throws Exception {
		// Registers once so this number is taken for the second attempt.
		register("13912345676", "secret1");
		final Activity reg = open(host, "app://register/");
		set(reg, "phone", "12345");
		click(reg, "sendyzm");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		set(reg, "phone", "13912345676");
		click(reg, "sendyzm");
		// Sending for the taken number is refused by the server, and the refusal arrives as a
		// toast.
		waitFor(() -> "获取验证码失败，该手机号码已被注册".equals(ShadowToast.getTextOfLatestToast()));
		set(reg, "phone", "13912345677");
		click(reg, "sendyzm");
		waitFor(() -> server.smsCode("13912345677") != null);
		set(reg, "yzm", "000000".equals(server.smsCode("13912345677")) ? "111111" : "000000");
		set(reg, "password", "secret1");
		click(reg, "login_Bt");
		waitFor(() -> "错误的验证码".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the register screen open.
		assertFalse(reg.isFinishing());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		register("13912345679", "secret1");
		Activity act = login("13912345679", "wrong");
		assertFalse(UserApp.getInstance().isLoggedIn());
		assertFalse(act.isFinishing());
		// The refusal is shown as an alert, and the user stays logged out.
		assertTrue(alert().contains("密码错误"));
	}

	static View tagged(View root, String tag) {
		View v = CtActEnvHelper.findViewByTag(root, tag);
		assertNotNull("no view with tag " + tag, v);
		return v;
	}

	@Test
	public void logInWithAnSmsCode() throws Exception {
		register("13912345671", "secret1");
		final Activity act = open(host, "app://login/");
		// tv_method switches the form to code login, after which the code goes into account_yzm; a
		// plain performClick is enough here.
		CtActEnvHelper.findViewOfCtName(act, "tv_method").performClick();
		set(act, "account_name", "13912345671");
		click(act, "sendyzm");
		waitFor(() -> server.smsCode("13912345671") != null);
		set(act, "account_yzm", server.smsCode("13912345671"));
		click(act, "login_Bt");
		waitFor(() -> act.isFinishing() || alert() != null);
		assertEquals(null, alert());
		assertEquals("13912345671", UserApp.getInstance().getUserName());
	}

	@Test
	public void findThenChangePassword() throws Exception {
		register("13912345672", "secret1");
		final Activity find = open(host, "act://" + FindPasswordActivity.class.getName() + "/");
		set(find, "phone", "13912345672");
		click(find, "sendyzm");
		waitFor(() -> server.smsCode("13912345672") != null);
		set(find, "yzm", server.smsCode("13912345672"));
		set(find, "password", "secret2");
		// The submit control is found by its tag, not by a control name.
		tagged(find.getWindow().getDecorView(), "cmd://submit/").performClick();
		waitFor(find::isFinishing);
		login("13912345672", "secret2");
		assertTrue(UserApp.getInstance().isLoggedIn());

		final Activity change = open(host, "act://" + LrChangePasswordActivity.class.getName() + "/");
		set(change, "oldpassword", "secret2");
		set(change, "password", "secret3");
		set(change, "password2", "secret3");
		tagged(change.getWindow().getDecorView(), "cmd://submit/").performClick();
		waitFor(() -> alert() != null);
		assertEquals("密码修改成功！", alert());
		// Dismissed so the later login's wait for an alert does not end at once on this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Logs out first, so the login below must use the changed password.
		UserApp.getInstance().onUserLogout();
		login("13912345672", "secret3");
		assertTrue(UserApp.getInstance().isLoggedIn());
	}

	@Test
	public void bindAPhone() throws Exception {
		register("13912345673", "secret1");
		login("13912345673", "secret1");
		final Activity bind = open(host, "act://bindPhone/");
		set(bind, "phone", "13912345674");
		click(bind, "sendyzm");
		waitFor(() -> server.smsCode("13912345674") != null);
		set(bind, "yzm", server.smsCode("13912345674"));
		tagged(bind.getWindow().getDecorView(), "cmd://submit/").performClick();
		waitFor(bind::isFinishing);
		assertEquals("13912345674", UserApp.getInstance().getPhoneNum());
	}

	@Test
	public void editMyInfo() throws Exception {
		register("13912345679", "secret1");
		login("13912345679", "secret1");
		final Activity info = open(host, "act://" + MyInfoActivity.class.getName() + "/");
		// The name field shows the user's number once the info has loaded, so editing starts after
		// the load.
		waitFor(() -> "13912345679".equals(CtActEnvHelper.getCtViewValue(info, "name")));
		// The name is made editable before it is set.
		click(info, "iv_modifyName");
		set(info, "name", "李四");
		set(info, "motto", "邻里互助");
		click(info, "save");
		waitFor(() -> "信息修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("李四", UserApp.getInstance().getUserInfo("REALNAME"));
		// Logging out and in again makes the signature come from the server rather than from the
		// local copy.
		UserApp.getInstance().onUserLogout();
		login("13912345679", "secret1");
		assertEquals("邻里互助", UserApp.getInstance().getUserInfo("SIGNATURE"));
	}

	@Test
	public void aChangedSignatureAloneIsSaved() throws Exception {
		register("13912345680", "secret1");
		login("13912345680", "secret1");
		final Activity info = open(host, "act://" + MyInfoActivity.class.getName() + "/");
		waitFor(() -> "13912345680".equals(CtActEnvHelper.getCtViewValue(info, "name")));
		set(info, "motto", "邻里互助");
		click(info, "save");
		waitFor(() -> "信息修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		UserApp.getInstance().onUserLogout();
		login("13912345680", "secret1");
		assertEquals("邻里互助", UserApp.getInstance().getUserInfo("SIGNATURE"));
	}

	@Test
	public void logOutFromMyInfo() throws Exception {
		register("13912345678", "secret1");
		login("13912345678", "secret1");
		final Activity info = open(host, "act://" + MyInfoActivity.class.getName() + "/");
		click(info, "logbtn");
		waitFor(info::isFinishing);
		assertFalse(UserApp.getInstance().isLoggedIn());
	}

	@Test
	public void mePageShowsTheUserAndTheQrCode() throws Exception {
		register("13912345675", "secret1");
		login("13912345675", "secret1");
		final Activity me = open(host, "act://" + LrMeActivity.class.getName() + "/");
		assertNotNull(CtActEnvHelper.findViewByTag(me.getWindow().getDecorView(), "cmd://my_qrcode/"));
		assertTrue(texts(me.getWindow().getDecorView()).contains("13912345675"));
		// A score of "0" means the page's user data has loaded.
		waitFor(() -> "0".equals(CtActEnvHelper.getCtViewValue(me, "tv_score")));
		tagged(me.getWindow().getDecorView(), "cmd://my_qrcode/").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof QrCodeDialog);
		final ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(com.lorrazo.wisq_account.R.id.ewm);
		// The code image arrives later; the wait ends when the shown bitmap is 300 wide.
		waitFor(() -> qr.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() == 300);
	}

	@Test
	public void myKeysListsTheOperatorsDoorKeys() throws Exception {
		// An account the server already has, holding the two keys listed below.
		login("admin", "admin123");
		Activity me = open(host, "act://" + LrMeActivity.class.getName() + "/");
		// The tag is the full URL of the keys entry, query included.
		tagged(me.getWindow().getDecorView(), "act://com.lorrazo.sq_account.myinfo.MyKeysActivity/?checkLogin=1").performClick();
		Activity keys = open(me, null);
		final ListView list = (ListView) keys.findViewById(com.lorrazo.wisq_account.R.id.lv_keys);
		waitFor(() -> list.getAdapter() != null);
		// Two keys; the second row carries the asserted gate name.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("一号小区东门"));
	}

	@Test
	public void changeThePortraitOnTheMePage() throws Exception {
		register("13912345668", "secret1");
		login("13912345668", "secret1");
		final Activity me = open(host, "act://" + LrMeActivity.class.getName() + "/");
		tagged(me.getWindow().getDecorView(), "cmd://doChangePortrait/").performClick();
		// Item 1 of the chooser starts an image pick for result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The picked image leads to a crop request, whose result is a 40 by 30 bitmap in "data".
		Intent crop = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		waitFor(() -> "成功修改了头像".equals(ShadowToast.getTextOfLatestToast()));
		final ImageView portrait = (ImageView) me.findViewById(com.lorrazo.wisq_account.R.id.userPatrat);
		// The shown portrait is the cropped bitmap once its width is 40.
		waitFor(() -> portrait.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 40);
	}

	@Test
	public void aGuestTappingTheMePortraitGetsTheLoginScreen() throws Exception {
		final Activity me = open(host, "act://" + LrMeActivity.class.getName() + "/");
		// A guest has no portrait to change, so the click starts the login screen and raises no
		// unsupported-URL toast.
		tagged(me.getWindow().getDecorView(), "cmd://doChangePortrait/").performClick();
		assertEquals(WisqLoginActivity.class, open(me, null).getClass());
		assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("不支持的URL"));
	}

	@Test
	public void searchACommunityAndChooseIt() throws Exception {
		final Activity act = open(host, "act://" + SearchCommunityActivity.class.getName() + "/");
		set(act, "et_search", "示例社区");
		final ListView list = (ListView) act.findViewById(com.lorrazo.sq_common.R.id.searchlist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("示例社区"));
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// Waits for the first alert that is not a progress dialog, the one with the choice items.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// Item 1 of that dialog sets the community as current and ends the screen with RESULT_OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(act::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals("一号小区", OrgPrefs.getXqOrgName(act));
		assertEquals("4", OrgPrefs.getCurSqId());
	}

	@Test
	public void webViewOpensItsUrl() throws Exception {
		// The page is served by the test server, so the loaded URL can be compared exactly.
		String url = server.baseUrl() + "/help.html";
		Activity web = open(host, "act://sqweb/?_URL=" + url);
		WebViewFragment frg = (WebViewFragment) ((SqWebViewActivity) web).getCtFragmentByTag("frg_webview");
		assertEquals(url, shadowOf(frg.webView).getLastLoadedUrl());
	}

	@Test
	public void draftsListsASavedDraft() throws Exception {
		// Stores a draft under the same table name the drafts screen is then given.
		DraftWriter.saveService(app, "", "", "1", "周末义诊", "社区医院义诊", "张三", "13900000003");
		Intent drafts = new Intent(app, SqDraftsActivity.class).putExtra("draftTableName", "sq_service");
		// Built directly from an explicit intent rather than from a URL.
		Activity act = Robolectric.buildActivity(SqDraftsActivity.class, drafts).setup().get();
		ListView list = (ListView) act.findViewById(com.lorrazo.sq_common.R.id.lv_drafts);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("周末义诊"));
	}

	@Test
	public void chooseAMapPointReturnsItsPlace() throws Exception {
		Activity poi = open(host, "act://choosePoi/?address=示例社区&longitude=116.4&latitude=39.9");
		set(poi, "et_search", "一号楼");
		tagged(poi.getWindow().getDecorView(), "cmd://click_finish/").performClick();
		assertTrue(poi.isFinishing());
		Intent result = shadowOf(poi).getResultIntent();
		assertEquals("一号楼", result.getStringExtra("address"));
		// Latitude comes back as the string from the URL, "39.9".
		assertEquals("39.9", result.getStringExtra("latitude"));
	}

	@Test
	public void chooseCommunity() throws Exception {
		// With no community chosen, a URL with checkChooseOrg=1 stops at an alert; its positive
		// button starts the chooser.
		AppUrlManager.gotoURL(host, null, "cmd://sww/?checkChooseOrg=1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("该功能需要选择社区后才能使用，请先选择社区", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final GjChooseCommunityActivity act = (GjChooseCommunityActivity) open(host, null);
		final GjChooseCommunityFragment frg = (GjChooseCommunityFragment) act.getPageFragmentById(com.lorrazo.sq_common.R.id.frg);
		// Waits until the first row carries its display name, not only until rows exist.
		waitFor(() -> frg.listBase.getDataList().size() > 0 && frg.listBase.getDataList().get(0).containsKey("显示名称"));
		assertEquals("示例街道", frg.listBase.getDataList().get(0).get("显示名称"));
		frg.adapter.getView(0, null, frg.listView).findViewById(com.lorrazo.sq_common.R.id.lay_orgitem).performClick();
		// Clicking a street moves the chooser down to level 1, its communities.
		waitFor(() -> frg.level == 1);
		assertEquals("示例社区", frg.listBase.getDataList().get(0).get("显示名称"));
		frg.adapter.getView(0, null, frg.listView).findViewById(com.lorrazo.sq_common.R.id.lay_orgitem).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(act::isFinishing);
		assertEquals("4", OrgPrefs.getCurOrgId());
		assertEquals("一号小区", OrgPrefs.getXqOrgName(act));
		assertEquals("4", OrgPrefs.getCurSqId());
	}

	@Test
	public void joinACommunityThenSeeItInMyCommunities() throws Exception {
		register("13912345671", "secret1");
		login("13912345671", "secret1");
		final MyOrgListActivity orgs = (MyOrgListActivity) open(host, "act://" + MyOrgListActivity.class.getName() + "/");
		tagged(orgs.getWindow().getDecorView(), "cmd://addOrg/").performClick();
		final GjChooseCommunityActivity act = (GjChooseCommunityActivity) open(orgs, null);
		final GjChooseCommunityFragment frg = (GjChooseCommunityFragment) act.getPageFragmentById(com.lorrazo.sq_common.R.id.frg);
		// Waits until both the data and the adapter have rows.
		waitFor(() -> frg.listBase.getDataList().size() > 0 && frg.adapter.getCount() > 0);
		frg.adapter.getView(0, null, frg.listView).findViewById(com.lorrazo.sq_common.R.id.lay_orgitem).performClick();
		waitFor(() -> frg.level == 1 && frg.listBase.getDataList().size() > 0);
		frg.adapter.getView(0, null, frg.listView).findViewById(com.lorrazo.sq_common.R.id.lay_orgitem).performClick();
		waitFor(act::isFinishing);
		// Only the chooser's result code is handed back, with no data, as the list screen needs
		// only the code to reload.
		shadowOf(orgs).receiveResult(shadowOf(orgs).getNextStartedActivityForResult().intent, shadowOf(act).getResultCode(), null);
		final ListView list = (ListView) orgs.findViewById(com.lorrazo.wisq_account.R.id.orgList);
		// Waits until the adapter holds a data row besides the headers and footers.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		// The first data row sits right after the header views.
		int row = list.getHeaderViewsCount();
		assertEquals("4", String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(row)).get("ID")));
		assertTrue(texts(list.getAdapter().getView(row, null, list)).contains("示例社区"));
	}

	@Test
	public void addEditThenDeleteAnAddress() throws Exception {
		Intent reg = register("13912345670", "secret1");
		login(reg.getStringExtra("username"), reg.getStringExtra("password"));
		final MyAddressActivity list = (MyAddressActivity) open(host, "act://myAddress/");
		final MyAddressListFragment frg = (MyAddressListFragment) list.getPageFragmentById(com.lorrazo.sq_products.R.id.frg_wxlist);

		tagged(list.getWindow().getDecorView(), "cmd://add_address/").performClick();
		Activity add = open(list, null);
		set(add, "et_username", "张三");
		set(add, "et_phone", "13900000001");
		set(add, "et_detailAddr", "一号楼101");
		pickArea(add);
		saveAddress(list, add);
		waitFor(() -> frg.dataSource.getDataList().size() == 1 && frg.adapter.getCount() == 1);
		assertEquals("张三", frg.dataSource.getDataList().get(0).get("收货人"));
		// Area ID 5 is the one pickArea hands back in its JSON.
		assertEquals("5", String.valueOf(frg.dataSource.getDataList().get(0).get("区域ID")));
		// The row joins the area name with the detail address.
		assertTrue(texts(frg.adapter.getView(0, null, frg.listView)).contains("一号小区一号楼101"));

		tagged(frg.adapter.getView(0, null, frg.listView), "cmd://modify_address/").performClick();
		Activity edit = open(list, null);
		assertEquals("13900000001", CtActEnvHelper.getCtViewValue(edit, "et_phone"));
		set(edit, "et_phone", "13900000002");
		pickArea(edit);
		saveAddress(list, edit);
		// The phone change shows once the list reloads with the edited row.
		waitFor(() -> frg.adapter.getCount() == 1 && "13900000002".equals(frg.adapter.getItemMap(0).get("电话")));

		// The tag keeps the ${ID} placeholder as written in the row layout; the positive button
		// confirms the delete.
		tagged(frg.adapter.getView(0, null, frg.listView), "cmd://del_address/?ID=${ID}").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> frg.dataSource.getDataList().isEmpty() && frg.adapter.getCount() == 0);
	}

	/** Picks the area through the community chooser the form starts (its result given as the chooser gives it). */
	static void pickArea(Activity form) {
		tagged(form.getWindow().getDecorView(), "cmd://choose_community/").performClick();
		// The form asks the chooser for chooseType "3".
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("3", pick.getStringExtra("chooseType"));
		// The result mimics the chooser's: jddata JSON with one area, ID "5", named "一号小区".
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("jddata", "{\"addr\":[{\"ID\":\"5\",\"显示名称\":\"一号小区\"}]}"));
	}

	/** Saves the address form and hands its result back to the list, as the system would. */
	void saveAddress(Activity list, Activity form) throws Exception {
		// The list's pending start is read before the save, so the result goes back paired with
		// that request.
		Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
		tagged(form.getWindow().getDecorView(), "cmd://save/").performClick();
		waitFor(form::isFinishing);
		shadowOf(list).receiveResult(asked, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	@Test
	public void publishAnEventThenSeeItInMyEvents() throws Exception {
		login("admin", "admin123");
		final SqPublishEventActivity pub = (SqPublishEventActivity) open(host, "act://sq_publish_events/");
		// A bitmap result is delivered straight to onActivityResult instead of through a picker.
		pub.onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		CtActEnvHelper.findViewOfCtName(pub, "select_sort").performClick();
		// Opening the sort control loads the categories; the first one is chosen once any arrive.
		waitFor(() -> pub.colNames.size() > 0);
		pub.onItemSelected(0);
		CtActEnvHelper.setViewValue(pub, "et_title", "跳蚤市场");
		CtActEnvHelper.setViewValue(pub, "et_context", "旧物交换");
		CtActEnvHelper.setViewValue(pub, "et_time", "2030-05-01 09:00:00");
		CtActEnvHelper.setViewValue(pub, "et_endtime", "2030-05-01 17:00:00");
		// A place result with address, longitude and latitude is delivered the same way.
		pub.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("address", "小区广场").putExtra("longitude", "116.40").putExtra("latitude", "39.90"));
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		waitFor(pub::isFinishing);
		final MyEventsActivity mine = (MyEventsActivity) open(host, "act://" + MyEventsActivity.class.getName() + "/");
		final BaseListFragment frg = (BaseListFragment) mine.getPageFragmentById(com.lorrazo.wisq_account.R.id.frg_wxlist);
		waitFor(() -> frg.adapter.getCount() == 1);
		assertTrue(texts(frg.adapter.getView(0, null, frg.listView)).contains("跳蚤市场"));
	}

	@Test
	public void postWithAPhotoIsInMyAlbumOnly() throws Exception {
		login("admin", "admin123");
		// The operator posts first, then a new user posts; the album must show only the new user's
		// post.
		post("楼下花园的月季开了");
		register("13912345673", "secret3");
		login("13912345673", "secret3");
		post("阳台的茉莉开了");
		final MyAblumActivity album = (MyAblumActivity) open(host, "act://" + MyAblumActivity.class.getName() + "/");
		// One row means the other user's post is left out.
		waitFor(() -> album.msgListFragment.adapter.getCount() == 1);
		String row = texts(album.msgListFragment.adapter.getView(0, null, album.msgListFragment.listView));
		assertTrue(row, row.contains("阳台的茉莉开了"));
		assertEquals(View.VISIBLE, album.msgListFragment.adapter.getView(0, null, album.msgListFragment.listView).findViewById(com.lorrazo.weixun.R.id.gridview).getVisibility());
	}

	/** Posts text with one photo from the media picker on the community's BBS. */
	void post(String text) throws Exception {
		Activity bbs = open(host, "act://orgbbs/?title=邻里圈&bbstype=组织");
		// The publish control is found by the view's own tag lookup.
		bbs.getWindow().getDecorView().findViewWithTag("cmd://publish/").performClick();
		final Activity pub = open(bbs, null);
		set(pub, "txtContent", text);
		GridView grid = (GridView) pub.findViewById(com.lorrazo.sq_message.R.id.gv_images);
		// Clicks the image grid's last cell, which puts up the source chooser; item 1 starts the
		// picker.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(pub).getNextStartedActivityForResult().intent;
		// An 8 by 8 PNG is written to the cache so the picked path names a real image file.
		File png = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(png.getAbsolutePath());
		// The picker's result is the list of chosen paths under "intent_selected_picture".
		shadowOf(pub).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", picked));
		pub.getWindow().getDecorView().findViewWithTag("cmd://dopub/").performClick();
		waitFor(pub::isFinishing);
	}

	static String texts(View v) {
		// Walks the tree depth first, adding each TextView's text and a newline; EditText and
		// Button count too, being TextViews.
		StringBuilder out = new StringBuilder();
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.append(texts(((ViewGroup) v).getChildAt(i)));
		return out.toString();
	}
}
