package com.lorrazo.sq_life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.TraceLogActivity;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_life.alarm.AlarmPagerAdapter;
import com.lorrazo.sq_life.alarm.SqAlarmRecordInfoActivity;
import com.lorrazo.sq_life.alarm.VoicePlayer;
import com.lorrazo.sq_life.committee.SqApplyAppointActivity;
import com.lorrazo.sq_life.committee.SqCommitteeInfoActivity;
import com.lorrazo.sq_life.committee.SqDanyuanInfoActivity;
import com.lorrazo.sq_life.committee.SqGjAdminAppointListActivity2;
import com.lorrazo.sq_life.committee.SqGjAdminReplyAppointActivity;
import com.lorrazo.sq_life.mailbox.SqMailboxInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.AppJobsTest;

/**
 * The life area's jobs run from the app against the stand-in server: a screen is opened by its URL through
 * AppUrlManager as the app does, filled in and sent, and the result is looked for where the app shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class LifeJobsTest extends AppJobsTest {
	/**
	 * Every activity built by start, oldest first; follow searches it from the newest back for a
	 * started intent that the application's record did not hold.
	 */
	List<Activity> opened = new ArrayList<Activity>();

	/**
	 * Runs in a fixed order: save the chosen community, sign in through the login screen, then
	 * fetch roles. The pending-list and staff tests depend on the committee staff flag that the
	 * last wait confirms.
	 */
	@Before
	public void setUp() throws Exception {
		// the community a resident has chosen (seed: 社区 4 under 街道 3, 小区 5)
		OrgPrefs.saveOrgInfo(app, "4", "4", "示例社区", "示例街道示例社区", "4", "4", "3", null);
		// The 小区 record names id "4" as its parent, the community saved on the line above.
		OrgPrefs.saveXqOrgInfo(app, "5", "5", "一号小区", "示例社区一号小区", "5", "5", "4");
		// The login screen's fields are found by their ct names, so they can be filled without
		// knowing their layout ids.
		Activity login = open("act://com.lorrazo.sq_account.WisqLoginActivity/");
		CtActEnvHelper.setViewValue(login, "account_name", "admin");
		CtActEnvHelper.setViewValue(login, "account_password", "admin123");
		CtActEnvHelper.findViewOfCtName(login, "login_Bt").performClick();
		// The login screen finishes itself once the server accepts; the assertion after it
		// confirms the app's own logged-in state.
		waitFor(login::isFinishing);
		assertTrue(UserApp.getInstance().isLoggedIn());
		// the roles in the chosen community, fetched as the community screens do after a choice (admin: staff of all)
		OrgRoleManager.getInstance().refreshRoleFlags(app, "5", true);
		waitFor(() -> OrgRoleManager.getInstance().isCommitteeStaff());

	}

	/**
	 * Clearing the 小区 choice here keeps one test's community from showing in the next test's
	 * screens.
	 */
	@After
	public void forgetCommunity() {
		// OrgPrefs keeps the chosen ids in a static cache that outlives the test; a new choice clears it
		OrgPrefs.saveXqOrgInfo(app, null, null, null, null, null, null, null);
	}

	/**
	 * An alarm report is sent, found by its content in the alarm list, opened by tapping its row,
	 * and then replied to.
	 */
	@Test
	public void alarmReportIsListedInMyReportsAndOpens() throws Exception {
		send("act://com.lorrazo.sq_life.alarm.SqApplyAlarmActivity/", "et_content", "三号楼楼道灯坏了", "et_address", "一号小区三号楼");
		Activity list = open("act://sq_alarmList/");
		waitFor(() -> texts(list).contains("三号楼楼道灯坏了"));
		clickRow(list, "三号楼楼道灯坏了");
		// The row tap starts the detail screen from the list, so follow finds it in the list's
		// record and not in the application's.
		Activity info = follow();
		assertEquals(SqAlarmRecordInfoActivity.class, info.getClass());
		waitFor(() -> texts(info).contains("一号小区三号楼"));
		// a reply (a BBS message under the alarm) shows in its reply list
		click(info, "cmd://wx_reply/?PID=${ID}");
		type(info, "et_content", "物业已派人维修");
		CtActEnvHelper.findViewOfCtName(info, "btn_send").performClick();
		// The reply counts as published only when the input is cleared and the reply text also
		// shows on the screen.
		waitFor(() -> repliedWith(info, "物业已派人维修"));
	}

	/**
	 * The record view handles touch events itself, so the press and release are sent as raw down
	 * and up events.
	 */
	@Test
	public void alarmVoiceIsDownloadedAndPlayed() throws Exception {
		Activity form = open("act://com.lorrazo.sq_life.alarm.SqApplyAlarmActivity/");
		View hold = form.findViewById(R.id.record);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(2000); // a recording is kept from two seconds on (the wall clock)
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Robolectric's recorder writes no file: the recording's bytes are put where it records to
		File voice = new File(UserApp.getAppStorageDir() + "/.record/", (String) ReflectionHelpers.getField(form, "voiceFileName"));
		Files.write(voice.toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
		type(form, "et_name", "张三");
		type(form, "et_phonenum", "13900000000");
		type(form, "et_content", "楼下有人吵架");
		type(form, "et_address", "一号小区");
		click(form, "cmd://send/");
		waitFor(form::isFinishing);
		// the list plays the report's voice from the server once the local copy is gone
		voice.delete();
		// Every data source reports a 2000 ms duration with no preparation delay, so the player
		// can start as soon as it is given a source.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Activity list = open("act://sq_alarmList/");
		waitFor(() -> texts(list).contains("楼下有人吵架"));
		list.findViewById(R.id.record).performClick();
		// The player is read from a static field, so the instance the list uses is the one this
		// test sees.
		MediaPlayer player = ReflectionHelpers.getStaticField(VoicePlayer.class, "player");
		// The source matches the old local path only after the list has fetched the voice again to
		// that same path.
		waitFor(() -> DataSource.toDataSource(voice.getPath()).equals(shadowOf(player).getDataSource()));
		// Six bytes were written before sending; the same length after download means the server
		// gave back the uploaded recording.
		assertEquals(6, voice.length());
		// The progress bar stays visible while the voice plays.
		assertEquals(View.VISIBLE, list.findViewById(R.id.voice_leftplay_pb).getVisibility());
	}

	/**
	 * Confirming the video alarm dialog starts a call screen in another package, which the
	 * application's record holds.
	 */
	@Test
	public void videoAlarmStartsTheVideoCall() throws Exception {
		Activity alarm = open("act://sq_alarm/");
		click(alarm, "cmd://alarm_video/");
		confirm();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("io.agora.videocall.ChatActivity", call.getComponent().getClassName());
		// The call must carry a non-empty ecHANEL extra; an empty one fails the test.
		assertTrue(call.getStringExtra("ecHANEL").length() > 0);
	}

	@Test
	public void bookedAppointmentIsInMyAppointmentsAndStaffPendingList() throws Exception {
		// One booking must show its time both in the resident's own list and in committee 10's
		// pending list.
		bookAppointment();
		Activity mine = open("act://my_appoint/?type=0");
		waitFor(() -> texts(mine).contains("2030-01-07 09:00"));
		Activity pending = open("act://appoint_list/?committeeid=10");
		waitFor(() -> texts(pending).contains("2030-01-07 09:00"));
	}

	@Test
	public void committeeOpensForStaffAsTheirPendingListAndPartyServiceShowsTheIntro() throws Exception {
		// For committee staff the committee screen finishes itself and opens the pending list in
		// its place.
		Activity committees = open("act://committee/?title=党员服务");
		waitFor(() -> committees.isFinishing());
		assertEquals(SqGjAdminAppointListActivity2.class, follow().getClass());
		// The party service intro is started with its extras directly, not through a URL.
		Intent it = new Intent(app, SqDanyuanInfoActivity.class).putExtra("committeeid", 10).putExtra("title", "党员服务");
		Activity party = start(SqDanyuanInfoActivity.class, it);
		waitFor(() -> texts(party).contains("示例社区居民委员会"));
	}

	/**
	 * isWithinWorkHours is called directly on the built screen; after that the submit path must
	 * refuse a weekend time with a dialog.
	 */
	@Test
	public void appointmentsAreTakenOnlyInWorkHours() throws Exception {
		Intent it = new Intent(app, SqApplyAppointActivity.class).putExtra("appoint_typeid", 11).putExtra("committeeid", 10);
		SqApplyAppointActivity apply = (SqApplyAppointActivity) start(SqApplyAppointActivity.class, it);
		// Monday 08:30-12:00 and 14:30-17:30, both ends in; weekends and unreadable times out
		assertTrue(apply.isWithinWorkHours("2030-01-07 08:30"));
		assertTrue(apply.isWithinWorkHours("2030-01-07 12:00"));
		assertTrue(apply.isWithinWorkHours("2030-01-07 17:30"));
		assertFalse(apply.isWithinWorkHours("2030-01-07 08:29"));
		assertFalse(apply.isWithinWorkHours("2030-01-07 13:00"));
		// 2030-01-05 is a Saturday, two days before the Monday above, so even 10:00 is refused.
		assertFalse(apply.isWithinWorkHours("2030-01-05 10:00"));
		assertFalse(apply.isWithinWorkHours("明天上午"));
		type(apply, "appoint_user", "张三");
		type(apply, "appoint_contact", "13900000000");
		type(apply, "appoint_time", "2030-01-05 10:00");
		click(apply, "cmd://submit/");
		// A refused time leaves the form open, and the reason appears in the latest dialog.
		assertFalse(apply.isFinishing());
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("请在工作时间内预约办理"));
	}

	@Test
	public void staffReplyEndsTheAppointment() throws Exception {
		// The detail reads 预约中 before the reply; once the reply is sent, the resident's list reads
		// 已完结.
		bookAppointment();
		Activity pending = open("act://appoint_list/?committeeid=10");
		waitFor(() -> texts(pending).contains("2030-01-07 09:00"));
		clickRow(pending, "2030-01-07 09:00");
		Activity detail = follow();
		waitFor(() -> texts(detail).contains("预约中"));
		click(detail, "cmd://reply_appoint/");
		Activity reply = follow();
		assertEquals(SqGjAdminReplyAppointActivity.class, reply.getClass());
		type(reply, "et_content", "材料齐全，已办结");
		click(reply, "cmd://submit/");
		waitFor(reply::isFinishing);
		Activity mine = open("act://my_appoint/?type=0");
		waitFor(() -> texts(mine).contains("已完结"));
	}

	/**
	 * The question is sent to committee 10, then looked up in that committee's own-questions list
	 * and opened from there.
	 */
	@Test
	public void questionToCommitteeIsListedAndOpens() throws Exception {
		Activity ask = open("act://send_question/?committeeid=10");
		type(ask, "et_name", "张三");
		type(ask, "et_title", "垃圾分类时间");
		type(ask, "et_content", "周末几点收厨余垃圾？");
		click(ask, "cmd://submit/");
		waitFor(ask::isFinishing);
		Activity mine = open("act://my_question/?committeeid=10");
		waitFor(() -> texts(mine).contains("垃圾分类时间"));
		// the time it was sent
		assertTrue(texts(mine).contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		clickRow(mine, "垃圾分类时间");
		Activity detail = follow();
		waitFor(() -> texts(detail).contains("周末几点收厨余垃圾？"));
	}

	@Test
	public void letterToSecretaryIsInMyLettersAndOpens() throws Exception {
		// The form loads the party branch before it can be filled; waiting for its name makes sure
		// the load has finished.
		Activity write = open("act://com.lorrazo.sq_life.secretary.SqSendSecretaryMsgActivity/");
		waitFor(() -> texts(write).contains("示例党支部"));
		type(write, "et_name", "张三");
		type(write, "et_contact", "13900000000");
		type(write, "et_msg_title", "建议增设路灯");
		type(write, "et_msg_content", "小区北门夜里太暗");
		click(write, "cmd://submit/");
		waitFor(write::isFinishing);
		// type=1 on the appointment list shows letters; type=0 elsewhere shows appointments.
		Activity letters = open("act://my_appoint/?type=1");
		waitFor(() -> texts(letters).contains("建议增设路灯"));
		clickRow(letters, "建议增设路灯");
		Activity letter = follow();
		waitFor(() -> texts(letter).contains("小区北门夜里太暗"));
	}

	@Test
	public void secretaryMailIsInBothMailboxesAndIsRepliedAndHandled() throws Exception {
		// A mail sent to the secretary must show in the sender's mailbox and in the admin mailbox
		// of the same type.
		send("act://send_secretary/", "et_content", "楼下广场舞太吵", "et_address", "一号小区");
		Activity mine = open("act://mailbox/?mailboxType=1");
		waitFor(() -> texts(mine).contains("楼下广场舞太吵"));
		Activity admin = open("act://admin_mailbox/?mailboxType=1");
		waitFor(() -> texts(admin).contains("楼下广场舞太吵"));
		clickRow(admin, "楼下广场舞太吵");
		Activity info = follow();
		assertEquals(SqMailboxInfoActivity.class, info.getClass());
		waitFor(() -> texts(info).contains("待处理"));
		click(info, "cmd://wx_reply/?PID=${ID}");
		Activity reply = follow();
		type(reply, "et_content", "已联系物业协调");
		click(reply, "cmd://send/");
		waitFor(reply::isFinishing);
		// The detail is reopened by the itemId it was started with, so the screen reloads and
		// shows the new reply.
		Activity again = open("act://mailbox_info/?itemId=" + info.getIntent().getStringExtra("itemId"));
		waitFor(() -> texts(again).contains("已联系物业协调"));
		// Changing the status asks for confirmation; the detail then reads 已处理 instead of 待处理.
		CtActEnvHelper.findViewOfCtName(again, "btn_changeStatus").performClick();
		confirm();
		waitFor(() -> texts(again).contains("已处理"));
	}

	/**
	 * A property mail is reported up, which removes the 上报 text from the detail, and is then
	 * assigned to the admin from the assign list.
	 */
	@Test
	public void mailIsReportedUpAndAssigned() throws Exception {
		send("act://send_property/", "et_content", "电梯异响", "et_address", "一号小区五号楼");
		Activity admin = open("act://admin_mailbox/?mailboxType=2");
		waitFor(() -> texts(admin).contains("电梯异响"));
		clickRow(admin, "电梯异响");
		Activity info = follow();
		waitFor(() -> texts(info).contains("上报"));
		click(info, "cmd://wx_shangbao/?PID=${ID}");
		waitFor(() -> !texts(info).contains("上报"));
		click(info, "cmd://wx_assign/?PID=${ID}");
		Activity assign = follow();
		waitFor(() -> texts(assign).contains("管理员"));
		clickRow(assign, "管理员");
		// Choosing a person closes the assign screen; that closing is the only sign the assignment
		// was made.
		waitFor(assign::isFinishing);
	}

	@Test
	public void handledMailGetsARating() throws Exception {
		send("act://send_secretary/", "et_content", "楼道堆放杂物", "et_address", "一号小区");
		Activity mine = open("act://mailbox/?mailboxType=1");
		waitFor(() -> texts(mine).contains("楼道堆放杂物"));
		clickRow(mine, "楼道堆放杂物");
		// The detail is resumed only to read its itemId, which the rating screen and the reopened
		// detail both need.
		String id = follow().getIntent().getStringExtra("itemId");
		// The rating screen is opened by class name, with the mail as PID and replyId 1.
		Activity rate = open("act://com.lorrazo.sq_life.mailbox.SqCommentActivity/?PID=" + id + "&replyId=1");
		((RatingBar) rate.findViewById(R.id.ratingbar)).setRating(4);
		type(rate, "et_context", "处理及时");
		click(rate, "cmd://submit_comment/");
		waitFor(rate::isFinishing);
		// the reopened mail shows its rating
		Activity again = open("act://mailbox_info/?itemId=" + id);
		waitFor(() -> texts(again).contains("处理及时"));
	}

	/**
	 * Three sessions in a row: a resident reports, the admin replies, and the resident rates the
	 * admin with a tag.
	 */
	@Test
	public void repliedAlarmIsInTheHandlersTabAndTheReporterRatesThemWithATag() throws Exception {
		signInResident("13900001111");
		send("act://com.lorrazo.sq_life.alarm.SqApplyAlarmActivity/", "et_content", "北门路灯不亮", "et_address", "一号小区北门");
		Activity mine = open("act://sq_alarmList/");
		waitFor(() -> texts(mine).contains("北门路灯不亮"));
		clickRow(mine, "北门路灯不亮");
		String id = follow().getIntent().getStringExtra("itemId");
		// staff reply from the detail; the alarm is then in their 指派处理 tab, not in their 上报记录
		UserApp.getInstance().onUserLogout();
		logIn("admin", "admin123");
		Activity staff = open("act://sq_alarm_info/?itemId=" + id);
		// the reply button's PID is the loaded alarm's ID
		waitFor(() -> texts(staff).contains("北门路灯不亮"));
		click(staff, "cmd://wx_reply/?PID=${ID}");
		type(staff, "et_content", "已派人维修");
		CtActEnvHelper.findViewOfCtName(staff, "btn_send").performClick();
		waitFor(() -> repliedWith(staff, "已派人维修"));
		Activity list = open("act://sq_alarmList/");
		// Tabs are read through the pager's adapter; item 1 and item 2 are the tabs the comment
		// above names.
		AlarmPagerAdapter tabs = (AlarmPagerAdapter) ((ViewPager) list.findViewById(R.id.viewpager)).getAdapter();
		// texts(list) never returns null; it is called for its layout pass, so the tab fragments
		// make their rows before shows reads them.
		waitFor(() -> texts(list) != null && shows(tabs.getItem(2).getView(), "北门路灯不亮") && shows(tabs.getItem(1).getView(), "没有相关上报信息"));
		// the reporter rates the one who handled it from the detail
		UserApp.getInstance().onUserLogout();
		logIn("13900001111", "secret1");
		Activity info = open("act://sq_alarm_info/?itemId=" + id);
		// The comment button is looked up only after the handler's name shows, so the wait covers
		// both the load and the button.
		waitFor(() -> texts(info).contains("管理员") && info.findViewById(R.id.iv_comment) != null);
		info.findViewById(R.id.iv_comment).performClick();
		Activity rate = follow();
		waitFor(() -> texts(rate).contains("处理及时"));
		// The tag's text is tapped as a row of the rating screen's list before the stars and text
		// are set.
		clickRow(rate, "处理及时");
		((RatingBar) rate.findViewById(R.id.ratingbar)).setRating(5);
		// The spaces and comma in the text must come back as they are in the reopened detail.
		type(rate, "et_context", "处理 及时, 非常满意");
		click(rate, "cmd://submit_comment/");
		waitFor(rate::isFinishing);
		Activity again = open("act://sq_alarm_info/?itemId=" + id);
		waitFor(() -> texts(again).contains("处理 及时, 非常满意"));
	}

	@Test
	public void propertyRepairIsInThePropertyMailbox() throws Exception {
		send("act://send_property/", "et_content", "水管漏水", "et_address", "一号小区二号楼");
		Activity mine = open("act://mailbox/?mailboxType=2");
		waitFor(() -> texts(mine).contains("水管漏水"));
	}

	/**
	 * The wish is claimed from the list, drops off it, and shows again on a fresh list with a like
	 * count that a tap raises from 0 to 1.
	 */
	@Test
	public void postedWishIsListedClaimedAndOpens() throws Exception {
		send("act://com.lorrazo.sq_life.zyservice.SqGjApplyWishActivity/", "et_content", "想要一套儿童绘本", "et_address", "一号小区");
		Activity wishes = open("act://wishList/");
		waitFor(() -> texts(wishes).contains("想要一套儿童绘本"));
		// Whole-text match, so only a view reading exactly 认领 is tapped, never a longer text that
		// contains it.
		find(wishes.getWindow().getDecorView(), "认领", true).performClick();
		confirm();
		waitFor(() -> !texts(wishes).contains("想要一套儿童绘本"));
		Activity claimed = open("act://wishList/");
		waitFor(() -> texts(claimed).contains("想要一套儿童绘本") && texts(claimed).contains("赞 0"));
		((View) find(claimed.getWindow().getDecorView(), "赞 0", true).getParent()).performClick();
		waitFor(() -> texts(claimed).contains("赞 1"));
		clickRow(claimed, "想要一套儿童绘本");
		Activity info = follow();
		waitFor(() -> texts(info).contains("想要一套儿童绘本"));
	}

	/**
	 * The resident posts the wish, the admin claims it from its detail, and the resident then
	 * chats, marks it done and rates.
	 */
	@Test
	public void claimedWishOffersChatAndRatingToItsAuthor() throws Exception {
		signInResident("13900002222");
		send("act://com.lorrazo.sq_life.zyservice.SqGjApplyWishActivity/", "et_content", "想要一辆旧自行车", "et_address", "一号小区");
		// staff claim it from its detail, and may chat to its author
		UserApp.getInstance().onUserLogout();
		logIn("admin", "admin123");
		Activity wishes = open("act://wishList/");
		waitFor(() -> texts(wishes).contains("想要一辆旧自行车"));
		clickRow(wishes, "想要一辆旧自行车");
		Activity claim = follow();
		waitFor(() -> texts(claim).contains("领取"));
		find(claim.getWindow().getDecorView(), "领取", true).performClick();
		confirm();
		// The chat button turns visible only after the claim succeeds; that is the sign the claim
		// went through.
		waitFor(() -> claim.findViewById(R.id.iv_chatToAlarm).getVisibility() == View.VISIBLE);
		// the author chats to the one who claimed it, marks it done and rates them
		UserApp.getInstance().onUserLogout();
		logIn("13900002222", "secret1");
		// The detail is reopened as the author, by the itemId the claim screen was started with.
		Activity info = open("act://com.lorrazo.sq_life.zyservice.HumbleWishInfoActivity/?itemId=" + claim.getIntent().getStringExtra("itemId"));
		waitFor(() -> info.findViewById(R.id.iv_chatToReceipt).getVisibility() == View.VISIBLE);
		click(info, "cmd://chat_to_receipt/");
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		// The chat screen is started with the claimer's name as its title.
		assertEquals("管理员", follow().getIntent().getStringExtra("title"));
		click(info, "cmd://wx_finish/");
		// The comment button shows only after the wish is marked done.
		waitFor(() -> info.findViewById(R.id.btn_comment).getVisibility() == View.VISIBLE);
		click(info, "cmd://comment/");
		Activity rate = follow();
		((RatingBar) rate.findViewById(R.id.ratingbar)).setRating(5);
		type(rate, "et_context", "送来的车很好");
		click(rate, "cmd://submit_comment/");
		waitFor(rate::isFinishing);
		Activity again = open("act://com.lorrazo.sq_life.zyservice.HumbleWishInfoActivity/?itemId=" + claim.getIntent().getStringExtra("itemId"));
		waitFor(() -> texts(again).contains("送来的车很好"));
	}

	@Test
	public void postedMicroActionIsListed() throws Exception {
		// pageType=1 sends the same wish form as a micro action, which then appears in the micro
		// action list.
		send("act://com.lorrazo.sq_life.zyservice.SqGjApplyWishActivity/?pageType=1", "et_content", "周六清理楼道杂物", "et_address", "一号小区");
		Activity actions = open("act://micro_action/");
		waitFor(() -> texts(actions).contains("周六清理楼道杂物") && texts(actions).contains("赞 0"));
		((View) find(actions.getWindow().getDecorView(), "赞 0", true).getParent()).performClick();
		waitFor(() -> texts(actions).contains("赞 1"));
	}

	/**
	 * One normal feedback send, then a second form where the typed code leads to the trace log
	 * screen.
	 */
	@Test
	public void feedbackIsSentAndTheDebugCodeOpensTheLog() throws Exception {
		Activity fb = open("act://com.lorrazo.sq_life.SqFeedbackActivity/");
		type(fb, "content", "希望增加停车服务");
		type(fb, "contact", "13900000000");
		click(fb, "cmd://submit/");
		waitFor(fb::isFinishing);
		Activity fb2 = open("act://com.lorrazo.sq_life.SqFeedbackActivity/");
		// The debuggable flag is set only after the first send, so that send goes the normal way.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		type(fb2, "content", "703703");
		click(fb2, "cmd://submit/");
		assertEquals(TraceLogActivity.class, follow().getClass());
		// Opening the alarm list makes a load that the trace log then shows by its cvId.
		open("act://sq_alarmList/");
		Activity log = open("act://com.lorrazo.ba.ctact.TraceLogActivity/");
		waitFor(() -> texts(log).contains("cvId=12081"));
	}

	@Test
	public void propertyCompanyIsListedAndOpensItsStaff() throws Exception {
		Activity list = open("act://property_service/");
		waitFor(() -> texts(list).contains("示例物业公司"));
		clickRow(list, "示例物业公司");
		Activity detail = follow();
		waitFor(() -> texts(detail).contains("王师傅"));
	}

	@Test
	public void groupsAreListedUnderTheirSort() throws Exception {
		Activity teams = open("act://alliance/");
		waitFor(() -> texts(teams).contains("文体团队") && texts(teams).contains("夕阳红合唱团"));
	}

	@Test
	public void phoneBookListsThePropertyNearTheDeviceAndOpensIt() throws Exception {
		// The device's position is set before the phone book opens, so the list holds the near
		// entry and not the far one.
		deviceAt(116.41, 39.91);
		Activity book = open("act://convenience/");
		waitFor(() -> texts(book).contains("一号小区物业服务中心"));
		assertFalse(texts(book).contains("示例社区卫生服务站"));
		clickRow(book, "一号小区物业服务中心");
		Activity detail = follow();
		waitFor(() -> texts(detail).contains("一号小区物业楼一层") && texts(detail).contains("保洁、绿化、维修"));
	}

	/** Fills a form built on the common seek form (name, phone and the given fields) and sends it. */
	void send(String url, String... fields) throws Exception {
		Activity form = open(url);
		type(form, "et_name", "张三");
		type(form, "et_phonenum", "13900000000");
		for (int i = 0; i < fields.length; i += 2)
			type(form, fields[i], fields[i + 1]);
		click(form, "cmd://send/");
		waitFor(form::isFinishing);
	}

	/** A resident's way to an appointment: the committee's services, one service's detail, the booking form. */
	void bookAppointment() throws Exception {
		Intent it = new Intent(app, SqCommitteeInfoActivity.class).putExtra("committeeid", 10).putExtra("title", "网上居委会");
		Activity info = start(SqCommitteeInfoActivity.class, it);
		waitFor(() -> texts(info).contains("居住证明"));
		clickRow(info, "居住证明");
		Activity detail = follow();
		waitFor(() -> texts(detail).contains("居委会一楼"));
		CtActEnvHelper.findViewOfCtName(detail, "btn_appoint").performClick();
		Activity apply = follow();
		type(apply, "appoint_user", "张三");
		type(apply, "appoint_contact", "13900000000");
		type(apply, "appoint_time", "2030-01-07 09:00");
		click(apply, "cmd://submit/");
		waitFor(apply::isFinishing);
	}

	// ---- helpers: open a URL from the app, act on tagged views, wait for the loaders

	Activity open(String url) throws Exception {
		Activity from = host;
		AppUrlManager.gotoURL(from, null, url);
		return follow();
	}

	/** Resumes the screen the last action started, from whichever open screen started it. */
	protected Activity follow() throws Exception {
		idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		for (int i = opened.size() - 1; next == null && i >= 0; i--)
			next = shadowOf(opened.get(i)).getNextStartedActivity();
		assertTrue("no screen started", next != null);
		// The class comes from the intent's component, so only an explicit intent can be followed.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return start(cls, next);
	}

	/**
	 * setup runs create, start and resume; the activity is added to opened so later starts from it
	 * can be followed.
	 */
	Activity start(Class<? extends Activity> cls, Intent intent) {
		Activity act = Robolectric.buildActivity(cls, intent).setup().get();
		opened.add(act);
		idle();
		return act;
	}

	void type(Activity act, String ctName, String text) {
		((TextView) CtActEnvHelper.findViewOfCtName(act, ctName)).setText(text);
	}

	/** Whether the reply sent from act's input was published: the input is cleared and the reply list shows it. */
	boolean repliedWith(Activity act, String reply) {
		return CtActEnvHelper.getCtViewValue(act, "et_content").isEmpty() && texts(act).contains(reply);
	}

	/**
	 * Fails with the tag named when no view carries it, then idles so the work the click posted
	 * runs before returning.
	 */
	void click(Activity act, String tag) {
		View v = act.getWindow().getDecorView().findViewWithTag(tag);
		assertTrue("no view tagged " + tag, v != null);
		v.performClick();
		idle();
	}

	/** Taps the list row showing text: its own click action, else the list's item click. */
	void clickRow(Activity act, String text) {
		texts(act);
		View v = find(act.getWindow().getDecorView(), text, true);
		if (v == null)
			v = find(act.getWindow().getDecorView(), text, false);
		assertTrue("no row showing " + text, v != null);
		// A text outside any adapter view climbs past the decor view and fails with an exception
		// instead of the assertion.
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		if (v.hasOnClickListeners())
			v.performClick();
		else {
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		}
		idle();
	}

	/**
	 * Depth first in child order; a view that is not visible hides its whole subtree, and the
	 * first match wins.
	 */
	View find(View v, String text, boolean whole) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && (whole ? ((TextView) v).getText().toString().equals(text) : ((TextView) v).getText().toString().contains(text)))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text, whole);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Taps the positive button of the latest dialog, whichever screen showed it.
	 */
	void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The texts the screen shows, after a layout pass (list rows are made only then). */
	String texts(Activity act) {
		View root = act.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	/**
	 * Like find, this skips hidden subtrees and writes each visible TextView's text on its own
	 * line, in tree order.
	 */
	void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
