/*
 * Drives the event screens in Robolectric against the app's server. A filled event form is
 * published, found by search and opened in its detail, and from there it is shared into a chat.
 * Photos picked in the form are checked byte for byte through the server's picture URL. A form
 * left with confirmation becomes a draft, which a community's service list offers again. Each test
 * builds its form with fillForm and moves between screens with follow and waitFor from
 * AppJobsTest, and the @After step clears the chosen community so later tests start without one.
 */
package com.lorrazo.sq_events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;
import com.lorrazo.sq_find.lifeservice.SqLifeServiceSubListActivity;
import com.lorrazo.sq_message.chats.ShareChatsListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import standin.AppJobsTest;

/**
 * More event jobs through the app's own screens: share from the detail, publish with photos,
 * leave the form into a draft and take it up again.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailJobsTest extends AppJobsTest {
	/** Publishes the filled form and opens the event's detail, found by searching for key. */
	SqEventInfoActivity publishAndOpen(SqPublishEventActivity pub, String key) throws Exception {
		// The form finishes only once publishing is done, so the search waits for isFinishing;
		// searching earlier could miss the new event.
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		waitFor(pub::isFinishing);
		// searchRow finds the event's row by part of its title, and follow picks up the detail
		// screen that the row click starts.
		searchRow(key).performClick();
		final SqEventInfoActivity info = (SqEventInfoActivity) follow();
		// The detail loads its content after it opens. The content text that fillForm enters (the
		// draft test checks it in et_context) shows that loading is done.
		waitFor(() -> shows(info.getWindow().getDecorView(), "周末在小区广场下棋"));
		return info;
	}

	@After
	public void forgetCommunity() {
		// the chosen ids stay in OrgPrefs' static cache past the test
		OrgPrefs.saveXqOrgInfo(app, null, null, null, null, null, null, null);
	}

	@Test
	public void detailSharesTheEventIntoAChat() throws Exception {
		logIn("admin", "admin123");
		SqEventInfoActivity info = publishAndOpen(fillForm("义诊活动"), "义诊");
		CtActEnvHelper.findViewOfCtName(info, "share").performClick();
		// The share button opens a popup board whose grid offers two targets; position 1 is the
		// chat target.
		PopupWindow board = shadowOf(app).getLatestPopupWindow();
		GridView grid = (GridView) board.getContentView().findViewById(com.lorrazo.app_share.R.id.platform_grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(shows(grid.getAdapter().getView(1, null, grid), "会话"));
		// Choosing the chat target starts the chat list for a result, carrying the event title as
		// stitle and an app link built from the event's itemId and title as clicklink.
		grid.performItemClick(null, 1, 1);
		Intent chat = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(ShareChatsListActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("义诊活动", chat.getStringExtra("stitle"));
		assertEquals("app://sq_eventinfo/?itemId=" + info.getIntent().getStringExtra("itemId") + "&title=义诊活动", chat.getStringExtra("clicklink"));
	}

	@Test
	public void pickedPhotosAreUploadedAndShownInTheDetail() throws Exception {
		SqPublishEventActivity pub = fillForm("摄影展");
		// the grid's last cell adds photos: from the media picker
		GridView photos = (GridView) CtActEnvHelper.findViewOfCtName(pub, "gv_photo");
		// Clicking the grid's last cell opens a chooser dialog, and its item 1 starts the picker
		// for a result.
		photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(pub).getNextStartedActivityForResult().intent;
		// An 8×8 PNG written to the cache directory is handed back as the picked photo, its path
		// in the list extra intent_selected_picture.
		File png = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ArrayList<String> picked = new ArrayList<>();
		picked.add(png.getPath());
		shadowOf(pub).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", picked));
		// One picked photo plus the adding cell makes two cells.
		assertEquals(2, photos.getAdapter().getCount());

		SqEventInfoActivity info = publishAndOpen(pub, "摄影");
		// the first picture is the cover, the others are in the photo grid
		final GridView grid = (GridView) CtActEnvHelper.findViewOfCtName(info, "gv_photo");
		// The photo grid becomes visible and fills only after the detail has loaded from the
		// server.
		waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 1);
		Object picId = ((Map<?, ?>) grid.getAdapter().getItem(0)).get("ID");
		// Fetching the picture at sizeType 1 must return exactly the bytes of the PNG, so the
		// upload reached the server unchanged.
		try (InputStream in = new URL(UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + picId + "&sizeType=1").openStream()) {
			assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void leftFormIsSavedAsDraftAndReopened() throws Exception {
		logIn("admin", "admin123");
		SqPublishEventActivity pub = fillForm("棋牌赛");
		// Leaving through the return tag asks for confirmation; the positive button keeps the form
		// as a draft and closes the form.
		CtActEnvHelper.findViewByTag(pub.getWindow().getDecorView(), "cmd://return/").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(pub::isFinishing);

		// adding an event to a service list of the chosen community offers the drafts first
		OrgPrefs.saveOrgInfo(app, "4", "4", "示例社区", "示例街道示例社区", "4", "4", "3", null);
		// With a community saved in OrgPrefs, the add command of the service list opened with
		// typeId 32 asks first, and the dialog's neutral button leads to the drafts list.
		Activity sub = open(host, "act://" + SqLifeServiceSubListActivity.class.getName() + "/?typeId=32&title=家政服务");
		CtActEnvHelper.findViewByTag(sub.getWindow().getDecorView(), "cmd://add/").performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Activity drafts = follow();
		assertEquals(SqDraftsActivity.class, drafts.getClass());
		// Exactly one draft exists, and its row shows the title given to the form.
		ListView list = (ListView) drafts.findViewById(com.lorrazo.sq_common.R.id.lv_drafts);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(shows(list.getAdapter().getView(0, null, list), "棋牌赛"));

		list.performItemClick(null, 0, 0);
		// Tapping the draft reopens the event form with every field as it was typed, the time
		// included.
		Activity again = follow();
		assertEquals(SqPublishEventActivity.class, again.getClass());
		assertEquals("棋牌赛", CtActEnvHelper.getCtViewValue(again, "et_title"));
		assertEquals("周末在小区广场下棋", CtActEnvHelper.getCtViewValue(again, "et_context"));
		assertEquals("小区广场", CtActEnvHelper.getCtViewValue(again, "et_address"));
		assertEquals("2030-05-01 09:00:00", CtActEnvHelper.getCtViewValue(again, "et_time"));
		// published as it stands, the draft is gone
		CtActEnvHelper.findViewOfCtName(again, "creat_plaza").performClick();
		waitFor(again::isFinishing);
		// Publishing the reopened draft removes its record under the sq_event1 key.
		assertFalse(DraftWriter.hasRecords(app, "sq_event1"));
	}
}
