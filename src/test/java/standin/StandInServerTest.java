package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.ba.login.LoginLoader;
import com.lorrazo.fragment.list.ListFragmentBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules of the backend stand-in that the app's jobs rest on, driven through the app's own loaders
 * the way its screens construct and run them.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
	StandInServer server;
	Activity host;

	@Before
	public void setUp() {
		server = StandInServer.start();
		UserApp.setServerAddr(server.baseUrl());
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What a loader reports to its OnCtDataEvent, once its background request is back on the main thread. */
	static class Outcome implements CtDataLoader.OnCtDataEvent {
		CtDataLoader loader;
		String error;
		boolean done;

		public void onDataLoaded(CtDataLoader l) {
			loader = l;
			done = true;
		}

		public void onDataError(String msg) {
			error = msg;
			done = true;
		}

		public void onDataCanceled() {
			error = "canceled";
			done = true;
		}

		public void afterFetchData() {
		}

		Outcome await() throws Exception {
			long end = System.currentTimeMillis() + 10000;
			while (!done) {
				assertTrue("no reply", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			return this;
		}

		Map<String, Object> data() {
			assertNull(error);
			return loader.dataMap;
		}
	}

	/** Runs url (relative to the server base url) through a CtUrlDataLoader as the screens do. */
	Outcome load(String url, Map<String, Object> post) throws Exception {
		Outcome o = new Outcome();
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.init(host, 1);
		loader.custDataUrl = UserApp.getServerBaseUrl() + url;
		loader.postParams = post;
		loader.cacheExpireTm = 0;
		loader.setCtDataEvt(o);
		loader.loadData();
		return o.await();
	}

	Outcome login(String user, String pwd) throws Exception {
		Outcome o = new Outcome();
		LoginLoader.startLogin(host, user, pwd, "", true, o);
		return o.await();
	}

	/** The register screen's requests: send the SMS code, and register with a code; each gives the reply's code. */
	int sendCode(String tel) throws Exception {
		return DataUtil.toInt(load("wisq_apidata.nx?api_act=user/code&type=register&tel=" + tel, null).data().get("code"), -1);
	}

	int register(String tel, String pwd, String code) throws Exception {
		return DataUtil.toInt(load("wisq_apidata.nx?api_act=user/register&tel=" + tel + "&password=" + pwd + "&code=" + code
				+ "&nickname=" + tel + "&invitationCode=&community_id=4&tk=" + System.currentTimeMillis(), null).data().get("code"), -1);
	}

	void signUpAndLogIn(String tel, String pwd) throws Exception {
		sendCode(tel);
		register(tel, pwd, server.smsCode(tel));
		assertNull(login(tel, pwd).error);
	}

	@Test
	public void registerTakesTheSentSmsCodeOnceAndLoginOpensASession() throws Exception {
		String tel = "13900000001";
		assertEquals(0, sendCode(tel));
		String code = server.smsCode(tel);
		assertEquals(6, code.length());
		assertEquals(90104, register(tel, "pw1", code.equals("000000") ? "111111" : "000000"));
		assertEquals(0, register(tel, "pw1", code));
		assertEquals(90103, register(tel, "pw1", code));
		assertEquals(90101, sendCode(tel));

		assertNull(login(tel, "pw1").error);
		assertTrue(UserApp.getInstance().isLoggedIn());
		assertEquals(tel, UserApp.getInstance().getUserName());
		// the session cookie makes later requests the signed-in user's (the me page's view)
		Map<String, Object> me = load("ct/utf8cv.nx?dataType=json&cvId=711067&itemId=1", null).data();
		assertEquals(tel, me.get("USERNAME"));
		assertEquals("4", me.get("SQID"));
	}

	@Test
	public void refusalsReachTheScreensAsTheServersErrorMessage() throws Exception {
		assertTrue(login("13900000002", "pw2").error.contains("用户不存在"));
		sendCode("13900000002");
		register("13900000002", "pw2", server.smsCode("13900000002"));
		assertTrue(login("13900000002", "wrong").error.contains("密码错误"));
		assertFalse(UserApp.getInstance().isLoggedIn());
		// a view of the signed-in user asks for a new login when there is no session
		assertTrue(load("ct/utf8cv.nx?dataType=json&cvId=711067&itemId=1", null).error.contains("请重新登录"));
		assertTrue(load("ctweixun.nx?action=msgView&userId=1&itemId=99999", null).error.contains("记录不存在"));
		assertTrue(load("ctwx_access.nx?action=access_token&code=x", null).error.contains("微信"));
	}

	@Test
	public void recordsAreCreatedListedModifiedAndDeletedThroughTheTable() throws Exception {
		signUpAndLogIn("13900000003", "pw3");
		// the address screens: create through addparams, list (cvt), modify and delete by itemId
		String id = (String) load("ct/utf8cv.nx?dataType=json&cvId=710843&itemId=1&addparam_address=" + NetUtil.urlEncode("1 Elm St")
				+ "&addparam_consignee=Ann&addparam_isDefault=1&addparam_phone=139&addparam_areaId=4&addparam_areatype=0", null).data().get("ID");
		List<Map<String, Object>> rows = list();
		assertEquals(1, rows.size());
		assertEquals(id, rows.get(0).get("ID"));
		assertEquals("Ann", rows.get(0).get("收货人"));
		assertEquals("1 Elm St", rows.get(0).get("地址"));

		Map<String, Object> post = new HashMap<String, Object>();
		post.put("main.ADDRESS", "2 Oak St");
		post.put("main.CONSIGNEE", "Bob");
		post.put("itemId", id);
		load("ct/utf8cv.nx?dataType=json&cvId=710856&ctAction=ModifyAndSave", post).data();
		rows = list();
		assertEquals("Bob", rows.get(0).get("收货人"));
		assertEquals("2 Oak St", rows.get(0).get("地址"));

		load("ct/utf8cv.nx?dataType=json&cvId=710856&ctAction=Delete&itemId=" + id, null).data();
		assertEquals(0, list().size());
		assertTrue(load("ct/utf8cv.nx?dataType=json&cvId=710856&ctAction=Delete&itemId=" + id, null).error.contains("记录不存在"));
	}

	/** The signed-in user's addresses through a CvtDataLoader. */
	List<Map<String, Object>> list() throws Exception {
		Outcome o = new Outcome();
		CvtDataLoader loader = new CvtDataLoader();
		loader.init(host, 17379);
		loader.cacheExpireTm = 0;
		loader.setCtDataEvt(o);
		loader.loadData();
		o.await().data();
		return loader.getCurrentDataList();
	}

	@Test
	public void listsComePageByPageAndTheOrgTreeIsWalked() throws Exception {
		signUpAndLogIn("13900000004", "pw4");
		for (String name : new String[] { "a", "b", "c" })
			load("ct/utf8cv.nx?dataType=json&cvId=710843&itemId=1&addparam_consignee=" + name + "&addparam_phone=1", null).data();
		// the address list fragment's loader, two rows a page, newest first
		ListFragmentBase pages = new ListFragmentBase();
		pages.init(host);
		pages.dataUrl = "ct/cvt.nx?isWM=1&cvtId=17379";
		pages.pageSize = 2;
		for (int page = 1; page <= 2; page++) {
			Outcome o = new Outcome();
			pages.setCtDataEvt(o);
			pages.pageNo = page;
			pages.buildDataUrl();
			pages.refreshData();
			o.await().data();
			assertEquals(page == 1 ? 2 : 1, pages.newItems.size());
			assertEquals(page == 1, pages.hasMore);
		}
		assertEquals("c", pages.allItems.get(0).get("收货人"));
		assertEquals("a", pages.allItems.get(2).get("收货人"));

		// the org tree the choose-community screens walk, and a community's chain up to the root
		assertEquals(1, DataUtil.getMapList(load("ct/cvt.nx?isWM=1&cvtId=11141&pid=4", null).data(), null, "itemList", "colNameList").size());
		List<Map<String, Object>> chain = DataUtil.getMapList(load("ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1&addparam_SQId=4", null).data(), null, "itemList", null);
		assertEquals("0", DataUtil.objToStr(chain.get(0).get("PID")));
		assertEquals("4", DataUtil.objToStr(chain.get(chain.size() - 1).get("ID")));
	}

	@Test
	public void uploadedFilesAreBoundToTheirSessionAndServedBack() throws Exception {
		signUpAndLogIn("13900000005", "pw5");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		File pic = new File(host.getCacheDir(), "pic.png");
		Files.write(pic.toPath(), png);
		// the feedback screen: upload under its session id, then save the feedback with it
		Outcome up = new Outcome();
		new CtWebUploader().init(host, up, UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId=S1&useInAjax=1", null, pic.getPath());
		assertNull(up.await().error);
		Map<String, Object> post = new HashMap<String, Object>();
		post.put("addparam_ATTSESSIONID", "S1");
		String url = "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11661";
		assertTrue(load(url, post).error.contains("缺少必填项"));
		post.put("main.用户反馈内容", "Lamp broken");
		Map<String, Object> att = DataUtil.getMapList(load(url, post).data(), null, "附件信息", null).get(0);
		assertEquals("pic.png", att.get("FILENAME"));
		assertArrayEquals(png, download("ctweixun.nx?action=getPic&picId=" + att.get("ID") + "&sizeType=3"));

		// the avatar: the uploaded file becomes the user's portrait
		load("ctuser.nx?action=setPortrait&&userId=${USERID}&resId=${USERID}&resType=1&attachSessionId=S1", null).data();
		assertArrayEquals(png, download("ctuser.nx?action=getUserPortrait&userId=" + UserApp.getInstance().getUserId() + "&sizeType=1"));
	}

	/** Fetches url the way the image loader does (NetUtil, as a stream). */
	static byte[] download(String url) throws Exception {
		InputStream in = (InputStream) NetUtil.requestDataWithBody(UserApp.getServerBaseUrl() + url, null, null, UserApp.getInstance(), true);
		return in.readAllBytes();
	}
}
