package com.lorrazo.sq_message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selritro.guanjia.main.MainActivity;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.login.LoginLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_message.bbs.OrgWxBbsMsgListActivity;
import com.lorrazo.sq_message.bbs.WxPublishActivity;
import com.lorrazo.sq_message.chats.ShareChatsListActivity;
import com.lorrazo.sq_message.chats.WxChatMsgListActivity;
import com.lorrazo.sq_message.contacts.AnSearchActivity;
import com.lorrazo.sq_message.contacts.ContactInfoActivity;
import com.lorrazo.weixun.wxchat.msgs.WxChatMsgListFragment;
import com.lorrazo.weixun.wxinfo.WxMsgInfoActivity;
import com.lorrazo.weixun.wxwrite.WxWriteFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.AppJobsTest;

/**
 * The chat, BBS and contact jobs through the app's own screens and URLs against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends AppJobsTest {
	@Before
	public void setUp() throws Exception {
		// Runs before every test, so every flow below acts as the admin user, whom the
		// self-friending test treats as user ID 1.
		login("admin", "admin123");
	}

	/**
	 * findViewOfCtName looks the view up by its ct name, not its Android id; a name with no view
	 * fails here with a NullPointerException.
	 */
	static void click(Activity act, String name) {
		CtActEnvHelper.findViewOfCtName(act, name).performClick();
	}

	/**
	 * findViewWithTag compares tags with equals and returns the first match in a depth-first walk,
	 * so with several rows carrying the same tag, the first row's view is clicked.
	 */
	static void clickTag(View root, String tag) {
		root.findViewWithTag(tag).performClick();
	}

	/**
	 * Only the most recent dialog is checked; String.valueOf turns a null message into the text
	 * "null", so a missing message yields false rather than an exception.
	 */
	static boolean alertShows(String text) {
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text);
	}

	/**
	 * Collects text depth-first, one line per shown TextView, EditText included, because it
	 * extends TextView; hidden views and their text are skipped, and an empty group yields "".
	 */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.isShown())
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The texts of the rows the list shows (after a layout pass). */
	static String rows(ListView list) {
		// A fixed 480 by 4000 pixel pass is used because a ListView only creates child views for
		// rows that fit; rows beyond 4000 pixels would not appear, and getChildAt would return
		// null for them.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return texts(list);
	}

	static ListView listOf(Activity act, int fragmentId) {
		// Reaches into the page fragment registered under fragmentId; it throws ClassCastException
		// if the activity or fragment is not of the list types.
		return ((BaseListFragment) ((CtFragmentActivity) act).getPageFragmentById(fragmentId)).listView;
	}

	void login(String user, String password) throws Exception {
		// A one-element array lets the anonymous callback set the flag, since a captured local
		// must be effectively final.
		final boolean[] done = { false };
		LoginLoader.startLogin(host, user, password, null, false, new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader loader) {
				done[0] = true;
			}
			public void onDataError(String errMsg) {
				// A failed login surfaces as an AssertionError carrying the server's error
				// message, raised from inside the callback.
				throw new AssertionError(errMsg);
			}
			public void onDataCanceled() {
			}
			public void afterFetchData() {
			}
		});
		// done is set only by onDataLoaded; a cancel leaves it false.
		waitFor(() -> done[0]);
		assertTrue(UserApp.getInstance().isLoggedIn());
	}

	/** Registers a second user through the server's SMS registration and returns the user's ID. */
	String otherUser(String tel, String name) throws Exception {
		serverGet("wisq_apidata.nx?api_act=user/code&type=register&tel=" + tel);
		// The registration code is read back from the server's record of the SMS sent by the
		// previous request, so the two calls must run in this order.
		serverGet("wisq_apidata.nx?api_act=user/register&tel=" + tel + "&code=" + server.smsCode(tel) + "&password=pw123456&nickname=" + name);
		JSONObject found = serverGet("ct/cvt.nx?cvtId=10721&addparam_SKEY=" + tel);
		// Returns the ID field of the first search hit for the phone number; if the search finds
		// nothing, getJSONObject(0) throws JSONException.
		return found.getJSONArray("itemList").getJSONObject(0).getString("工作人员编号");
	}

	@Test
	public void chatListOpensChatAndSentMessageIsListed() throws Exception {
		String other = otherUser("13900000001", "lisi");
		// Creates a chat between user 1 (the logged-in admin) and the new user, so the chat list
		// has a row to show.
		serverGet("ctweixun.nx?action=newChat&userId=1&resId=" + other);
		final Activity list = open(host, "act://wx_chat_list/");
		assertEquals(ShareChatsListActivity.class, list.getClass());
		final ListView chats = listOf(list, R.id.frg_wxlist);
		waitFor(() -> rows(chats).contains("lisi"));

		// Header views come first among the children, so this is the first data row, taken to be
		// the new chat with lisi.
		chats.getChildAt(chats.getHeaderViewsCount()).performClick();
		final Activity chat = follow();
		assertEquals(WxChatMsgListActivity.class, chat.getClass());
		assertTrue(texts(chat.getWindow().getDecorView()).contains("lisi"));
		set(chat, "et_content", "你好，周末一起打球");
		assertEquals(View.VISIBLE, CtActEnvHelper.findViewOfCtName(chat, "btn_send").getVisibility());
		click(chat, "btn_send");
		final WxChatMsgListFragment msgs = (WxChatMsgListFragment) ((WxChatMsgListActivity) chat).getPageFragmentById(R.id.frg_wxlist);
		waitFor(() -> rows(msgs.listView).contains("你好，周末一起打球"));
		// The input box is expected to be cleared once the message is sent.
		assertEquals("", ((EditText) CtActEnvHelper.findViewOfCtName(chat, "et_content")).getText().toString());
		// my own message is drawn on the right
		assertEquals(1, msgs.listAdapter.getItemViewType(msgs.listAdapter.getCount() - 1));

		// a picture from the gallery is uploaded and sent as a picture message
		clickTag(chat.getWindow().getDecorView(), "cmd://choose_pic/");
		// The chat started a picker for a result; its intent is reused below so that receiveResult
		// routes the answer to the chat.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		File png = new File(app.getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A real 8x8 PNG is written so the chosen file decodes as an image.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// rows never returns null, so its half of the condition only runs a layout pass, making
		// the new row's view exist for the lookups that follow; the count of 2 covers the text
		// message plus the picture.
		waitFor(() -> msgs.listAdapter.getCount() == 2 && rows(msgs.listView) != null);
		// String.valueOf lets the check pass whether the item map holds the content type as a
		// number or as a string.
		assertEquals("2", String.valueOf(msgs.listAdapter.getItemMap(1).get("内容类型")));
		// Header count plus 1 is the second data row, the picture.
		assertEquals(View.VISIBLE, msgs.listView.getChildAt(msgs.listView.getHeaderViewsCount() + 1).findViewById(com.lorrazo.weixun.R.id.wxmv_image).getVisibility());

		// within three minutes of the one before, a message shows no time of its own
		assertEquals(View.VISIBLE, msgs.listView.getChildAt(msgs.listView.getHeaderViewsCount()).findViewById(com.lorrazo.weixun.R.id.publish_time).getVisibility());
		assertEquals(View.GONE, msgs.listView.getChildAt(msgs.listView.getHeaderViewsCount() + 1).findViewById(com.lorrazo.weixun.R.id.publish_time).getVisibility());

		// the main screen's chat list shows the chat with its latest message
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen's chat list is a fragment found by its id in the support fragment
		// manager.
		final ListView chats2 = ((BaseListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_chat_list)).listView;
		waitFor(() -> rows(chats2).contains("lisi") && rows(chats2).contains("[图片]"));

		// a held talk button sends a voice message, drawn on my side with its length
		View talk = CtActEnvHelper.findViewOfCtName(chat, "press_talk_ly");
		// ACTION_DOWN at time 0 and position (0,0) starts the hold; ACTION_UP below ends it.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		WxWriteFragment write = (WxWriteFragment) ((WxChatMsgListActivity) chat).getSupportFragmentManager().findFragmentById(R.id.frg_wxwrite);
		// An empty file is created at the path built from voiceRecord.dir under the .record
		// folder, so a file exists there when the button is released.
		new FileOutputStream(UserApp.getAppDataDir() + "/.record/" + write.voiceRecord.dir).close();
		// Holding for 2100 ms real time gives the 2" length checked below, so the shown length is
		// in whole seconds.
		Thread.sleep(2100);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Three items now: text, picture and voice.
		waitFor(() -> msgs.listAdapter.getCount() == 3 && rows(msgs.listView) != null);
		View voice = msgs.listView.getChildAt(msgs.listView.getHeaderViewsCount() + 2);
		assertEquals(View.VISIBLE, voice.findViewById(com.lorrazo.weixun.R.id.voice_rightplay_ly).getVisibility());
		assertEquals("2\"", ((TextView) voice.findViewById(com.lorrazo.weixun.R.id.voice_righttime)).getText().toString());

		// my position is sent as a location message, whose row shows the location block with its place
		deviceAt(116.41, 39.91);
		// The position used is the one just set through deviceAt.
		clickTag(chat.getWindow().getDecorView(), "cmd://get_my_position/");
		waitFor(() -> msgs.listAdapter.getCount() == 4 && rows(msgs.listView) != null);
		View location = msgs.listView.getChildAt(msgs.listView.getHeaderViewsCount() + 3);
		assertEquals(View.VISIBLE, location.findViewById(com.lorrazo.weixun.R.id.wxmv_location).getVisibility());
		assertEquals("[位置]我的位置", ((TextView) location.findViewById(com.lorrazo.weixun.R.id.wxmsg_location)).getText().toString());
	}

	@Test
	public void emptyMessagesAndSelfFriendingAreRefused() throws Exception {
		// Opens the group chat directly by link, with chatId and groupId both 5.
		Activity chat = open(host, "act://showChatMsgs/?chatId=5&groupId=5&title=一号小区");
		set(chat, "et_content", "");
		click(chat, "btn_send");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

		Activity bbs = open(host, "act://orgbbs/?title=邻里圈&bbstype=组织");
		clickTag(bbs.getWindow().getDecorView(), "cmd://publish/");
		Activity pub = follow();
		clickTag(pub.getWindow().getDecorView(), "cmd://dopub/");
		assertEquals("内容不可以为空", ShadowToast.getTextOfLatestToast());
		// After the refusal the publish screen stays open instead of finishing.
		assertTrue(!pub.isFinishing());

		final Activity card = open(host, "act://showUserInfo/?id=1");
		// The card is given time to load before the click, so the button acts on the loaded user
		// ID 1, which is the logged-in admin.
		waitFor(() -> texts(card.getWindow().getDecorView()).contains("管理员"));
		click(card, "addfriend_btn");
		assertEquals("您不能对自己进行添加好友操作!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAdminDeletesAChatMessageAndTheChatReloadsWithoutIt() throws Exception {
		Activity chat = open(host, "act://showChatMsgs/?chatId=5&groupId=5&title=一号小区");
		final WxChatMsgListFragment msgs = (WxChatMsgListFragment) ((WxChatMsgListActivity) chat).getPageFragmentById(R.id.frg_wxlist);
		set(chat, "et_content", "这条发错了");
		click(chat, "btn_send");
		waitFor(() -> rows(msgs.listView).contains("这条发错了"));
		// Headers plus count minus 1 is the last data row, the message just sent; this holds only
		// while every row fits in the 4000-pixel layout.
		View row = msgs.listView.getChildAt(msgs.listView.getHeaderViewsCount() + msgs.listAdapter.getCount() - 1);
		CtActEnvHelper.findSubviewOfCtName(row, "wxContnetLayout").performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The delete item is found by its label; were it absent, indexOf would return -1.
		menu.clickOnItem(java.util.Arrays.asList(menu.getItems()).indexOf("删除"));
		// Passing means the list was reloaded from the server without the deleted message.
		waitFor(() -> !rows(msgs.listView).contains("这条发错了"));
	}

	@Test
	public void aTappedVoiceRowPlaysItsOwnMessage() throws Exception {
		Activity chat = open(host, "act://showChatMsgs/?chatId=5&groupId=5&title=一号小区");
		final WxChatMsgListFragment msgs = (WxChatMsgListFragment) ((WxChatMsgListActivity) chat).getPageFragmentById(R.id.frg_wxlist);
		View talk = CtActEnvHelper.findViewOfCtName(chat, "press_talk_ly");
		WxWriteFragment write = (WxWriteFragment) ((WxChatMsgListActivity) chat).getSupportFragmentManager().findFragmentById(R.id.frg_wxwrite);
		// Two voice messages are sent, one per hold, each waiting for the count to reach i before
		// the next.
		for (int i = 1; i <= 2; i++) {
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			new FileOutputStream(UserApp.getAppDataDir() + "/.record/" + write.voiceRecord.dir).close();
			Thread.sleep(2100);
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			// Copied into a final local so the lambda can capture the loop value.
			final int sent = i;
			waitFor(() -> msgs.listAdapter.getCount() == sent && rows(msgs.listView) != null);
		}
		// the rows' voice file, kept from an earlier download, is the cache folder (see the README); it plays for 2 s
		File voices = new File(Environment.getExternalStorageDirectory().getPath() + "/zyvt/.chatvoice/");
		voices.mkdirs();
		// MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay for this data
		// source path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voices.getPath() + "/"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		View first = msgs.listView.getChildAt(msgs.listView.getHeaderViewsCount()), second = msgs.listView.getChildAt(msgs.listView.getHeaderViewsCount() + 1);
		second.findViewById(com.lorrazo.weixun.R.id.voice_rightplay_ly).performClick();
		// The play icon hides while a row is playing.
		assertEquals(View.GONE, second.findViewById(com.lorrazo.weixun.R.id.voice_righticon_ib).getVisibility());
		// the first row, bound before the second, plays its own voice and stops the second's
		first.findViewById(com.lorrazo.weixun.R.id.voice_rightplay_ly).performClick();
		assertEquals(View.GONE, first.findViewById(com.lorrazo.weixun.R.id.voice_righticon_ib).getVisibility());
		// The second row's icon returns, showing that its playback was stopped.
		assertEquals(View.VISIBLE, second.findViewById(com.lorrazo.weixun.R.id.voice_righticon_ib).getVisibility());
	}

	@Test
	public void shareIntoChatSendsShareCard() throws Exception {
		String other = otherUser("13900000004", "sunqi");
		serverGet("ctweixun.nx?action=newChat&userId=1&resId=" + other);
		// The activity is opened by its class name with share parameters: a click link, a title
		// and content that make up the card.
		final Activity list = open(host, "act://" + ShareChatsListActivity.class.getName() + "/?clicklink=act://sq_eventinfo/&stitle=周六游园会&scontent=社区花园见");
		final ListView chats = listOf(list, R.id.frg_wxlist);
		waitFor(() -> rows(chats).contains("sunqi"));
		chats.getChildAt(chats.getHeaderViewsCount()).performClick();
		// Picking a chat closes the share list before the chat opens.
		waitFor(list::isFinishing);
		final Activity chat = follow();
		assertEquals(WxChatMsgListActivity.class, chat.getClass());
		final ListView msgs = listOf(chat, R.id.frg_wxlist);
		// The shared card shows up as a message carrying its title.
		waitFor(() -> rows(msgs).contains("周六游园会"));
	}

	@Test
	public void groupInfoOpensGroupChat() throws Exception {
		final Activity info = open(host, "act://showGroupInfo/?groupId=5");
		waitFor(() -> texts(info.getWindow().getDecorView()).contains("一号小区"));
		// The view's tag is the unfilled link template; the ${...} fields are filled from the
		// loaded group when clicked, which the chatId check below confirms.
		clickTag(info.getWindow().getDecorView(), "act://showChatMsgs/?chatId=${会话编号}&groupId=${群组编号}&title=${名称}");
		Activity chat = follow();
		assertEquals(WxChatMsgListActivity.class, chat.getClass());
		assertEquals("5", chat.getIntent().getStringExtra("chatId"));
	}

	@Test
	public void publishPostThenPraiseAndReplyInItsDetail() throws Exception {
		Activity bbs = open(host, "act://orgbbs/?title=邻里圈&bbstype=组织");
		assertEquals(OrgWxBbsMsgListActivity.class, bbs.getClass());
		clickTag(bbs.getWindow().getDecorView(), "cmd://publish/");
		final Activity pub = follow();
		assertEquals(WxPublishActivity.class, pub.getClass());
		set(pub, "txtContent", "楼下花园的月季开了");
		// a photo from the media picker: the grid's last cell adds one
		GridView grid = (GridView) pub.findViewById(R.id.gv_images);
		// The last grid cell is the add cell; the item click passes a null view and id 0.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		// Item 1 of the chooser dialog is the option that starts the media picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(pub).getNextStartedActivityForResult().intent;
		File png = new File(app.getCacheDir(), "rose.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(png.getAbsolutePath());
		// The picker answers with a list of absolute paths under the "intent_selected_picture"
		// extra.
		shadowOf(pub).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", picked));
		// Two cells: the picked photo plus the add cell.
		assertEquals(2, grid.getAdapter().getCount());
		clickTag(pub.getWindow().getDecorView(), "cmd://dopub/");
		waitFor(pub::isFinishing);

		final OrgWxBbsMsgListActivity list = (OrgWxBbsMsgListActivity) open(host, "act://orgbbs/?title=邻里圈&bbstype=组织");
		waitFor(() -> rows(list.listFragment.listView).contains("楼下花园的月季开了"));
		// Item 0 is taken to be the newly published post; its ID opens the detail screen below.
		String postId = String.valueOf(list.listFragment.adapter.getItemMap(0).get("ID"));
		assertEquals(View.VISIBLE, list.listFragment.listView.findViewById(R.id.gridview).getVisibility());

		// praise from the list's comment popup
		clickTag(list.listFragment.listView, "cmd://comment_popup/");
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.popu_praise).performClick();
		// The praise result arrives as a toast, so the test waits until that exact text is the
		// latest one.
		waitFor(() -> "赞操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// and a comment from the same popup, written in the list's reply bar
		clickTag(list.listFragment.listView, "cmd://comment_popup/");
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popu_comment).performClick();
		assertEquals(View.VISIBLE, list.inputPanel.getVisibility());
		set(list, "et_content", "好香");
		click(list, "btn_send");
		// The reply bar hides again once the comment is sent.
		waitFor(() -> list.inputPanel.getVisibility() == View.GONE);

		final Activity info = open(host, "act://" + WxMsgInfoActivity.class.getName() + "/?itemId=" + postId);
		waitFor(() -> texts(info.getWindow().getDecorView()).contains("楼下花园的月季开了"));
		// The praise block shows because the post was praised from the list.
		assertEquals(View.VISIBLE, info.findViewById(com.lorrazo.weixun.R.id.zan_ly).getVisibility());

		clickTag(info.getWindow().getDecorView(), "cmd://wx_reply/");
		set(info, "et_content", "真好看");
		click(info, "btn_send");
		final ListView replies = listOf(info, R.id.frg_wxreplylist);
		// Both the reply written here and the comment from the list must appear in the post's
		// reply list.
		waitFor(() -> rows(replies).contains("真好看") && rows(replies).contains("好香"));
		// The reply input hides again after sending.
		assertEquals(View.GONE, info.findViewById(R.id.banjiquan_shuru).getVisibility());

		// the reply is a notice to the post's author
		final Activity notices = open(host, "act://bbsNotifyMsg/");
		final ListView rows = listOf(notices, R.id.frg_wxlist);
		waitFor(() -> rows(rows).contains("真好看"));
	}

	@Test
	public void addFriendFromCardListsItInMyContactsThenRemoveIt() throws Exception {
		String other = otherUser("13900000002", "wangwu");
		final Activity card = open(host, "act://showUserInfo/?id=" + other);
		assertEquals(ContactInfoActivity.class, card.getClass());
		waitFor(() -> texts(card.getWindow().getDecorView()).contains("wangwu"));
		click(card, "addfriend_btn");
		// Success is shown in an alert dialog rather than a toast.
		waitFor(() -> alertShows("添加好友请求已发送"));

		final Activity contacts = open(host, "act://com.lorrazo.sq_message.contacts.MyContactsActivity/");
		final ListView list = listOf(contacts, R.id.frg_mycontacts);
		waitFor(() -> rows(list).contains("wangwu"));

		final Activity card2 = open(host, "act://showUserInfo/?id=" + other);
		waitFor(() -> texts(card2.getWindow().getDecorView()).contains("wangwu"));
		click(card2, "delete_friend_btn");
		waitFor(() -> "好友删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The server search for the same phone number now reports the friend field as "0".
		assertEquals("0", serverGet("ct/cvt.nx?cvtId=10721&addparam_SKEY=13900000002").getJSONArray("itemList").getJSONObject(0).getString("是好友"));
	}

	@Test
	public void findFriendBySearchAndAddThem() throws Exception {
		otherUser("13900000003", "zhaoliu");
		Activity contacts = open(host, "act://com.lorrazo.sq_message.contacts.MyContactsActivity/");
		contacts.findViewById(R.id.search).performClick();
		final Activity search = follow();
		assertEquals(AnSearchActivity.class, search.getClass());
		EditText box = (EditText) search.findViewById(R.id.et_searchan);
		box.setText("zhaoliu");
		// The search box gets focus before the IME action, in case the search handler reads the
		// focused view.
		shadowOf(search).setCurrentFocus(box);
		// The search is fired through the keyboard's search action rather than a button.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView results = (ListView) search.findViewById(R.id.searchanlist);
		waitFor(() -> rows(results).contains("zhaoliu"));
		// Child 0 is the first result row, which assumes the results list has no header views.
		results.getChildAt(0).findViewById(R.id.addfri).performClick();
		waitFor(() -> alertShows("添加好友请求已发送"));
	}
}
