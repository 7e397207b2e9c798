package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The rules of the backend stand-in that the app's jobs rest on, driven over HTTP the way the app's
 * loaders send them.
 */
public class StandInServerTest {
	StandInServer server;
	String cookie;

	@Before
	public void setUp() {
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	byte[] request(String url, String body, String contentType) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + url).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie + ";domain=127.0.0.1;path=/;httponly");
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream os = c.getOutputStream();
			os.write(body.getBytes(StandardCharsets.UTF_8));
			os.close();
		}
		String sc = c.getHeaderField("Set-Cookie");
		if (sc != null)
			cookie = sc.substring(0, sc.indexOf(';'));
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		in.transferTo(bo);
		return bo.toByteArray();
	}

	JSONObject get(String url) throws Exception {
		return new JSONObject(new String(request(url, null, null), StandardCharsets.UTF_8));
	}

	JSONObject post(String url, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			b.append(i > 0 ? "&" : "").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return new JSONObject(new String(request(url, b.toString(), "application/x-www-form-urlencoded"), StandardCharsets.UTF_8));
	}

	void register(String tel, String pwd) throws Exception {
		assertEquals("ok", get("wisq_apidata.nx?api_act=user/code&type=register&tel=" + tel).getString("status"));
		get("wisq_apidata.nx?api_act=user/register&tel=" + tel + "&password=" + pwd + "&code=" + server.smsCode(tel) + "&nickname=" + tel);
	}

	void codeLogin(String tel) throws Exception {
		get("wisq_apidata.nx?api_act=user/loginCode&tel=" + tel);
		get("ct/codelogin.nx?isWM=1&isPost=1&cvId=710930&itemId=1&phone=" + tel + "&code=" + server.smsCode(tel));
	}

	@Test
	public void registerTakesTheSentSmsCodeOnceAndCodeLoginOpensASession() throws Exception {
		String tel = "13900000001";
		assertEquals("ok", get("wisq_apidata.nx?api_act=user/code&type=register&tel=" + tel).getString("status"));
		String code = server.smsCode(tel);
		assertEquals(6, code.length());
		String wrong = code.equals("000000") ? "111111" : "000000";
		JSONObject r = get("wisq_apidata.nx?api_act=user/register&tel=" + tel + "&password=pw1&code=" + wrong + "&nickname=Ann");
		assertEquals(90104, r.getInt("code"));
		r = get("wisq_apidata.nx?api_act=user/register&tel=" + tel + "&password=pw1&code=" + code + "&nickname=Ann");
		assertEquals("ok", r.getString("status"));
		assertEquals(90103, get("wisq_apidata.nx?api_act=user/register&tel=" + tel + "&password=pw1&code=" + code).getInt("code"));
		assertEquals(90101, get("wisq_apidata.nx?api_act=user/code&type=register&tel=" + tel).getInt("code"));
		assertEquals(90102, get("wisq_apidata.nx?api_act=user/loginCode&tel=13900000009").getInt("code"));

		codeLogin(tel);
		assertTrue(cookie.startsWith("JSESSIONID="));
		JSONObject me = get("ctuser.nx?action=userInfo&userId=0");
		assertEquals("Ann", me.getString("昵称"));
		assertEquals(tel, me.getString("用户名"));
	}

	@Test
	public void refusalsComeAsResultCodeMinusOneWithErrorMsg() throws Exception {
		JSONObject r = get("ct/codelogin.nx?isWM=1&cvId=710930&itemId=1&phone=13900000002&code=123456");
		assertEquals("-1", r.getString("resultCode"));
		assertTrue(r.getString("errorMsg").contains("登录失败"));
		register("13900000002", "pw2");
		r = get("ct/codelogin.nx?isWM=1&cvId=710930&itemId=1&phone=13900000002&code=123456");
		assertTrue(r.getString("errorMsg").contains("验证码"));
		// a view of the signed-in user asks for a new login when there is no session
		assertTrue(get("ct/utf8cv.nx?dataType=json&cvId=711067&itemId=1").getString("errorMsg").contains("请重新登录"));
		assertEquals("-1", get("ctweixun.nx?action=msgView&userId=1&itemId=99999").getString("resultCode"));
		assertEquals("-1", get("ctwx_access.nx?action=access_token&code=x").getString("resultCode"));
	}

	@Test
	public void recordsAreCreatedListedModifiedAndDeletedThroughTheTable() throws Exception {
		register("13900000003", "pw3");
		codeLogin("13900000003");
		String url = "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11316";
		assertEquals("-1", post(url, "main.内容", "no title").getString("resultCode"));
		JSONObject created = post(url, "main.标题", "Spring fair", "main.内容", "All welcome", "addparam_typeId", "30");
		assertEquals("0", created.getString("resultCode"));
		String id = created.getString("ID");

		JSONArray found = get("ct/utf8cv.nx?dataType=json&cvId=12262&itemId=1&addparam_SKEY=" + URLEncoder.encode("fair", "UTF-8")).getJSONArray("itemList");
		assertEquals(1, found.length());
		assertEquals(id, found.getJSONObject(0).getString("ID"));

		post("ct/utf8cv.nx?dataType=json&cvId=12961&itemId=1", "addparam_HDID", id, "addparam_HDTITLE", "Summer fair");
		JSONObject view = get("ctweixun.nx?action=msgView&userId=0&itemId=" + id);
		assertEquals("Summer fair", view.getString("标题"));
		assertEquals("All welcome", view.getString("内容"));

		post("ctweixun.nx?action=hit", "userId", "0", "itemId", id, "hitType", "6");
		assertEquals("1", get("ctweixun.nx?action=getHit&userId=0&itemId=" + id + "&hitType=6").getString("hitCount"));
		assertEquals("1", get("ctweixun.nx?action=msgView&userId=0&itemId=" + id).getString("报名人数"));
		post("ctweixun.nx?action=hit", "userId", "0", "itemId", id, "hitType", "-6");
		assertEquals("0", get("ctweixun.nx?action=getHit&userId=0&itemId=" + id + "&hitType=6").getString("hitCount"));

		get("ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID=0&addparam_DXID=" + id);
		assertEquals("-1", get("ctweixun.nx?action=msgView&userId=0&itemId=" + id).getString("resultCode"));
	}

	@Test
	public void cvtListsComeAsColumnsAndRowsPageByPage() throws Exception {
		register("13900000004", "pw4");
		codeLogin("13900000004");
		for (String name : new String[] { "a", "b", "c" })
			get("ct/utf8cv.nx?dataType=json&cvId=710843&itemId=1&addparam_consignee=" + name + "&addparam_phone=1");
		JSONObject page1 = get("ct/cvt.nx?isWM=1&cvtId=17379&pageNo=1&pageSize=2");
		JSONArray cols = page1.getJSONArray("colNameList");
		JSONArray rows = page1.getJSONArray("itemList");
		assertEquals(2, rows.length());
		assertEquals(2, page1.getInt("pageSize"));
		int consignee = -1;
		for (int i = 0; i < cols.length(); i++)
			if (cols.getString(i).equals("收货人"))
				consignee = i;
		assertEquals("c", rows.getJSONArray(0).getString(consignee));
		JSONArray page2 = get("ct/cvt.nx?isWM=1&cvtId=17379&pageNo=2&pageSize=2").getJSONArray("itemList");
		assertEquals(1, page2.length());
		assertEquals("a", page2.getJSONArray(0).getString(consignee));

		// the org tree the choose-community screens walk, and a community's chain up to the root
		assertEquals(1, get("ct/cvt.nx?isWM=1&cvtId=11141&pid=4").getJSONArray("itemList").length());
		JSONArray chain = get("ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1&addparam_SQId=4").getJSONArray("itemList");
		assertEquals("0", chain.getJSONObject(0).getString("PID"));
		assertEquals("4", chain.getJSONObject(chain.length() - 1).getString("ID"));
	}

	@Test
	public void uploadedFilesAreBoundToTheirSessionAndServedBack() throws Exception {
		register("13900000005", "pw5");
		codeLogin("13900000005");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		String boundary = "----b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"pic.png\"\r\n"
				+ "Content-Type: multipart/form-data; charset=UTF-8\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(png);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/attachManager.nx?action=upload&command=init_upload&sessionId=S1&useInAjax=1").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		c.getOutputStream().write(body.toByteArray());
		assertEquals(200, c.getResponseCode());

		JSONObject fb = post("ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11661", "main.用户反馈内容", "Lamp broken", "addparam_ATTSESSIONID", "S1");
		JSONObject att = fb.getJSONArray("附件信息").getJSONObject(0);
		assertEquals("pic.png", att.getString("FILENAME"));
		assertArrayEquals(png, request("ctweixun.nx?action=getPic&picId=" + att.getString("ID") + "&sizeType=3", null, null));

		get("ctuser.nx?action=setPortrait&&userId=0&resId=0&resType=1&attachSessionId=S1");
		String uid = get("ctuser.nx?action=userInfo&userId=0").getString("ID");
		assertArrayEquals(png, request("ctuser.nx?action=getUserPortrait&userId=" + uid + "&sizeType=1", null, null));
		assertNotEquals(0, png.length);
	}
}
