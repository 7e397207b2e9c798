/*
 * The stand-in for the app's backend (the ba_sqgj server), which can't be had here.
 * It runs on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port, and does the real
 * work in memory: what the app creates is stored and listed back, edits change it, deletes remove it,
 * logins are checked against registered users. Every reply is one JSON object with "resultCode":"0",
 * or "-1" with errorMsg on a refusal. Which cvId/cvtId/action reads or writes which kind of record is
 * the TABLE below; seed.json beside this file holds what only an operator creates.
 * Start it in-process with StandInServer.start(), or alone:
 *   mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrazo.ba.util.CryptUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StandInServer {

	/*
	 * The table: "key kind op token..." where key is a cvId, "cvt:"+cvtId, a ctweixun/ctuser action,
	 * an api_act or a path. Ops: new, mod, del, get, list, chain (an org and its parents), file (stored
	 * bytes), set (new, replacing the records that match). ctAction NewAndSave/ModifyAndSave/Delete
	 * overrides the op. Kind * is any kind. Tokens:
	 *   p=F  request param p (plain, addparam_p, addparam=p:v or main.p) is field F: the record id when F
	 *        is ID, a filter in get/del/list, a value in new/mod (so a field is stored under the name
	 *        the screens read);  p~F  field F contains p;  F:v  constant F (filter, or value);
	 *   @F  F is the signed-in user (filter, or value);  #F  F holds a new record's ID;  !F  required;
	 *   <K  a get adds the records whose PID is this one under K (<K=kind.F: the records of that kind
	 *   whose F is this one; one list a token);  ?  a get finding nothing answers {};  >K  the list or record goes under
	 *   key K (>K,K2: a list under each);  -  list rows are maps (else colNameList + row arrays);
	 *   &F.G=K  a get or list row's K (and a get's children's) is field G of the record whose ID is in its field F (a join);
	 *   +F  a get or list row takes the fields it lacks from the record whose ID is in its field F.
	 */
	static final String[] TABLE = {
		// version check and login-time views
		"11311 updateinfo get P_APPTYPE=APPTYPE ? >UPDATEINFO",
		"11921 user get @ID", "10043 user get @ID &ID.REALNAME=userName", "13469 user get @ID", "711067 user get @ID",
		// community/org tree (seed) and membership
		"cvt:17200 org list 类别:街道", "cvt:11053 org list pid=PID", "cvt:11141 org list pid=PID QID=PID",
		"cvt:11054 org list SKEY~名称", "cvt:16953 notice list", "cvt:610061 city list", "wisq_lbsgetsq.nx org list 类别:小区 -", "12602 org chain SQId=ID",
		"10722 orgmember new !组织编号", "11061 orgmember del ORGID=组织编号 USERID=成员编号", "cvt:10572 orgmember list @成员编号 &组织编号.ID=ID &组织编号.名称=名称",
		// events, their coupons and searches (sq_events); msgView shows any record
		"11316 event new !标题 typeId=类别ID starttime=活动开始时间 stoptime=活动结束时间",
		"12961 event mod HDID=ID HDTITLE=标题 HDCONTENT=内容 HDSJ=活动时间 HDSTATETIME=活动开始时间 HDSTOPTIME=活动结束时间 HDDZ=活动地点 lng=经度 lat=纬度 HDJE=活动金额 HDBZ=备注 HDLB=类别ID",
		"12004 * del DXID=ID", "msgView * get <优惠券=coupon.activityId <代金券=cashcoupon.activityId <团购券=groupcoupon.activityId &商家编号.商家名称=商家名称", "12262 event list SKEY~标题 -", "cvt:11161 category list 用途:活动",
		"711065 event list SQID=SQID USERID=CREATOR >itemList_WmList -", "sq/sqActivityOfTypeList.nx event list typeId=类别ID >itemList_WmList -",
		"11681 member set usrId=USERID groupId=groupId", "11682 member del usrId=USERID groupId=groupId", "cvt:11561 hit list WXID=itemId hitType:6 &USERID.USERNAME=USERNAME",
		"12761 coupon new STATUS:0 typeId=优惠券类型 denomination=券面值 useConditions=使用条件 startDate=开始日期 endDate=结束日期 dpId=商家编号 couponStock=库存", "710822 cashcoupon new STATUS:0 denomination=券面值 money=购买金额 couponStock=库存 xgnum=最大限购数量 describe=描述 dpId=商家编号 startDate=开始日期 endDate=结束日期 buystartDate=购买开始日期 buyendDate=购买结束日期",
		"13265 groupcoupon new STATUS:0 money=购买金额 denomination=券面值 couponStock=库存 dpId=商家编号 startDate=开始日期 endDate=结束日期 buystartDate=购买开始日期", "12941 coupon mod receiveid=ID receivenum=库存",
		"12841 couponrecv new @USERID 券类型:0 STATUS:0 #RECEIVEID", "710823 couponrecv new @USERID 券类型:1 STATUS:1 tgqId=receiveid #RECEIVEID", "12742 coupon list @CREATOR type=STATUS &商家编号.商家名称=商家名称 -",
		"13261:0 groupcoupon list @CREATOR type=STATUS &商家编号.商家名称=商家名称 -", "13261:1 cashcoupon list @CREATOR type=STATUS &商家编号.商家名称=商家名称 -",
		"buycoupon couponrecv new STATUS:0 userId=USERID tgqId=receiveid tgqId=查询ID sum=购买数量 #RECEIVEID #账单编号 #zdbh",
		"cvt:12121 couponrecv list @USERID 券类型:0 type=STATUS +receiveid &商家编号.商家名称=商家名称", "cvt:12401 couponrecv list @USERID couponType=券类型 type=STATUS +receiveid &商家编号.商家名称=商家名称",
		// lessons, services, guards (sq_find)
		"11340 lesson new main.NAME=课程名 main.BRIEF=内容简介 main.AUTHOR=作者名称 REL_ATT:[] !NAME #LESSONID #WXID", "11881 lesson new main.NAME=课程名 main.BRIEF=内容简介 main.AUTHOR=作者名称 REL_ATT:[] !NAME #LESSONID #WXID", "12093 lesson new main.NAME=课程名 main.BRIEF=内容简介 main.AUTHOR=作者名称 REL_ATT:[] !NAME #LESSONID #WXID", "11339 lesson get",
		"12021 lesson mod KCID=ID KCTITLE=课程名 KCCONTENT=内容简介", "12061 lesson mod KCID=ID KCTITLE=课程名 KCCONTENT=内容简介",
		"11341 lesson mod LESSONID=ID JSONSTR=JSONSTR", "12001 lesson del LID=ID", "cvt:11061 lesson list typeId=typeId",
		"cvt:11241 lesson list SKEY~课程名", "cvt:11242 lesson list SKEY~课程名", "cvt:11681 category list 用途:课程",
		"cvt:17499 category list 用途:生活服务", "cvt:17500 category list 用途:文体服务",
		"11590 service new !标题", "12002 service mod HDID=ID HDTITLE=标题 HDCONTENT=内容 HDSJ=活动时间 HDDZ=活动地点", "13062 service list SKEY~标题 -",
		"12141 location set @USERID", "12142 location del @USERID",
		// alarms, mailbox, wishes, micro-actions, feedback, committee (sq_life)
		"12083 alarm new 警情状态:0 上报状态:0 参与人员信息:[] 可回复:1 可聊天:0 main.内容=报警信息 main.地址=报警地址 main.作者名称=报警人 main.扩展属性=报警人电话 main.用户编号=报警人编号", "12401 alarm get <回复列表=msg.PID", "12402 comment new tbId=PID STATE:OK starValue=评价星数 content=评语 @评价人编号", "cvt:11881 commentoption list typeId=typeId",
		"13281 mail new 消息类别:16 警情状态:0 上报状态:0 评价列表:[] 指派人列表:[] main.内容=报警信息 main.地址=报警地址 main.作者名称=报警人 main.扩展属性=报警人电话 main.用户编号=报警人编号 main.用户编号=作者编号", "13282 mail new 消息类别:17 警情状态:0 上报状态:0 评价列表:[] 指派人列表:[] main.内容=报警信息 main.地址=报警地址 main.作者名称=报警人 main.扩展属性=报警人电话 main.用户编号=报警人编号 main.用户编号=作者编号",
		"13381 mail list @CREATOR TYPE=警情状态 消息类别:16 PID:0", "13401 mail list @CREATOR TYPE=警情状态 消息类别:17 PID:0",
		"13301 mail list TYPE=警情状态 消息类别:16 PID:0", "13361 mail list TYPE=警情状态 消息类别:17 PID:0",
		"13382 mail get <回复列表 <评价列表=comment.PID &评价人编号.REALNAME=评价人", "cvt:13443 user list 是否工作人员:1 -", "13442 mail mod id=ID status=警情状态", "13441 mail mod id=ID zprId=处理人编号", "13521 mail mod 上报状态:1",
		"13581 propertystaff list ID=SQID >物业信息 -", "property/lists property list -",
		"711039 wish new 警情状态:0 我的评语星数: 我的评语: main.内容=报警信息 main.地址=报警地址 main.作者名称=报警人 main.扩展属性=报警人电话 main.用户编号=报警人编号", "711040 wish list TYPE=警情状态 -", "711038 wish list @CREATOR TYPE=警情状态 -", "711043 wish get",
		"711058 action new 警情状态:0 我的评语星数:0 main.内容=报警信息 main.地址=报警地址 main.作者名称=报警人 main.扩展属性=报警人电话 main.用户编号=报警人编号", "711064 action list -", "711063 action list @CREATOR -", "711060 action get",
		"711041 * mod id=ID 警情状态:1 @认领人编号", "711042 * mod id=ID 警情状态:2",
		"11661 feedback new !用户反馈内容",
		"region/committee committee list -", "region/committeedetail committee get committee_id=ID >itemList",
		"appoint/lists appointtype list committeeid=committeeid -", "appoint/detail appointsub get subid=ID >itemList",
		"appoint/send appoint new @CREATOR state:0 #appointid", "appoint/userstatus appoint get @CREATOR appoint_typeid=appoint_typeid ? >itemList",
		"appoint/userdetail appoint get appointid=ID >itemList", "appoint/usercancel appoint del appointid=ID",
		"appoint/userlists appoint list @CREATOR -", "appoint/pendingAppoint appoint list state=state -",
		"mail/send cmail new @CREATOR state:0 #mailid", "mail/userlists cmail list @CREATOR -", "question/lists question list -",
		"mail/userdetail cmail get mailid=ID >itemList", "question/send question new @CREATOR #id", "question/detail question get questionid=ID >itemList",
		"appoint/reply appoint mod appointid=ID state:1", "team/sorts teamsort list -", "team/lists team list sortid=sortid -",
		"business/lists business list query~类别 -", "business/getBusinessList business list query~类别 -",
		"emergencyVideo.nx emergency new @CREATOR #result", "removeEmergencyVideo.nx emergency del userId=CREATOR",
		// account views, friends, chat (sq_account, sq_message, weixun)
		"11309 user mod @ID u_username=REALNAME u_signature=SIGNATURE userupdate_res:信息修改成功！", "11042 doorkey list USERID=USERID -", "11521 hit list @USERID hitType:2 &itemId.ID=ID +itemId -",
		"12821 friend set @userId resId=resId resId=联系人编号 联系人类型:1", "12822 friend del @userId resId=resId",
		"newContacts friend set @userId resId=resId resId=联系人编号 联系人类型:1", "contactList friend list @userId -",
		"11313 * del DXID=ID", "newBbsMsg msg new title=标题 content=内容 contentType=消息内容类型 groupId=群组会话编号 bbsType=消息类别 @作者编号",
		"bbsMsgList msg list PID: bbsType=消息类别 userId=作者编号 -", "replyList msg list itemId=PID -", "bbsNotifyList msg list @父作者编号 -",
		"groupInfo org get groupId=群组编号",
		"newChatMsg chatmsg new chatId=会话编号 content=内容 contentType=内容类型 作者类型:1 @作者编号", "chatMsgList chatmsg list chatId=会话编号 -",
		// shops, goods, cart, addresses, orders, payments (commerce)
		"12921 shop new !商家名称 @创建人编号 状态:待审核 sqids=所属社区", "13181 shop get <itemList=goods.商家编号", "12942 shop mod bnId=ID bnName=商家名称 bnSqIds=所属社区 bnPhone=商家电话 bnAddress=地址 bnTime=营业时间 bnZyyw=主营业务 bnBreif=商家简介 isStop=可停车 isWifi=有WIFI lat=纬度 lng=经度 bntype=商家类型", "710865 shop list @CREATOR -", "710865:SQID shop list SQID~所属社区 状态:审核通过 -", "710799 withdraw new bnid=商家编号",
		"710824 goods new TITLE=商品名称 isShelves=是否上架 main.扩展参数7=运费 main.扩展参数8=社区自提 main.扩展参数9=送货上门 消息类别:30 #活动ID", "710852 goods get <商品规格", "710785 goods mod hdid=ID status=是否上架",
		"710842 goods new activityId=PID describe=规格描述 money=购买金额 money=价格 price=原价 stock=库存", "710853 goods list @CREATOR PID: -",
		"710850 cart list @CREATOR itemId=ID +规格编号 +商品编号 -", "cvt:17379 address list @CREATOR &区域ID.名称=地区", "710843 address new @CREATOR address=地址 consignee=收货人 isDefault=是否默认 phone=电话 areaId=区域ID areatype=地区类型",
		"710856 address mod main.ADDRESS=地址 main.CONSIGNEE=收货人 main.ISDEFAULT=是否默认 main.PHONE=电话 main.AREA_ID=区域ID main.AREATYPE=地区类型",
		"cvt:17382 couponrecv list @USERID", "710851 order new @CREATOR 账单状态:0 #zdbh #账单编号", "710838 order list @CREATOR type=账单状态 >账单,itemList -",
		"710838:bnId order list bnId=商家编号 type=账单状态 >账单,itemList -",
		"710873 order get zdbh=ID", "710857 order mod zdbh=ID 账单状态:2",
		"13081 payment new @CREATOR zdbh=zdbh", "710783 payment new @CREATOR outtradeno=zdbh", "13241 payment new @CREATOR zdbh=zdbh",
		"13102 order get zdbh=账单编号 ?", "13102:coupon couponrecv get zdbh=账单编号 ?",
		// stored files served back by GET
		"12901 file file", "710516 file file", "10662 file file", "12146 file file",
	};

	/** Request params that steer the protocol and are never stored as fields. */
	static final Set<String> PROTOCOL = Set.of("addparam", "cvId", "cvtId", "itemId", "ctAction", "dataType", "isWM", "tk",
			"verifyCode", "action", "api_act", "sizeType", "isPost", "m", "pageNo", "pageIndex", "page", "pageSize", "limit", "rows");
	static final SecureRandom RANDOM = new SecureRandom();

	HttpServer http;
	final Map<String, Map<String, Object>> store = new LinkedHashMap<>();
	final Map<String, byte[]> fileData = new HashMap<>();
	final Map<String, String> passwords = new HashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	final Map<String, String[]> smsCodes = new HashMap<>();
	final Map<String, String[]> table = new HashMap<>();
	int nextId = 1000;

	public static StandInServer start() {
		return start(0);
	}

	public static StandInServer start(int port) {
		StandInServer s = new StandInServer();
		try {
			s.loadSeed();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.http.createContext("/", s::handle);
			s.http.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return s;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/ba_sqgj";
	}

	public void stop() {
		http.stop(0);
	}

	/** The last SMS code sent to this phone number, as printed by the server (null if none). */
	public synchronized String smsCode(String tel) {
		String[] c = smsCodes.get(tel);
		return c == null ? null : c[0];
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stand-in server at " + s.baseUrl() + " (set the app's serverAddr to it)");
		Thread.currentThread().join();
	}

	void loadSeed() throws Exception {
		for (String row : TABLE) {
			String[] t = row.trim().split("\\s+");
			table.put(t[0], t);
		}
		File f = new File(System.getProperty("standin.seed", "stubs/server/standin/seed.json"));
		JSONArray recs = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("records");
		for (int i = 0; i < recs.length(); i++) {
			Map<String, Object> r = toMap(recs.getJSONObject(i));
			if (r.containsKey("PASSWORD"))
				passwords.put(str(r.get("ID")), str(r.remove("PASSWORD")));
			store.put(str(r.get("ID")), r);
		}
	}

	// ---- transport ----

	void handle(HttpExchange ex) {
		byte[] out;
		String type = "application/json;charset=utf-8";
		int status = 200;
		try {
			Map<String, String> p = new LinkedHashMap<>();
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/ba_sqgj"))
				path = path.substring(8);
			path = path.replaceAll("^/+", "");
			int amp = path.indexOf('&');
			if (amp >= 0) {
				// a cv url without "ct/cv.nx?" (the query starts right after the base url)
				parseQuery(path.substring(amp + 1), p);
				path = path.substring(0, amp);
			}
			if (path.isEmpty())
				path = "ct/cv.nx";
			parseQuery(ex.getRequestURI().getRawQuery(), p);
			byte[] body = readAll(ex.getRequestBody());
			String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, byte[]> files = new LinkedHashMap<>();
			if (ctype.startsWith("multipart/form-data"))
				parseMultipart(body, ctype.substring(ctype.indexOf("boundary=") + 9), p, files);
			else if (body.length > 0)
				parseQuery(new String(body, StandardCharsets.UTF_8), p);
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			String sid = cookie == null ? null : cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1");
			Object res;
			synchronized (this) {
				res = route(path, p, files, sid == null ? null : sessions.get(sid), ex);
			}
			if (res instanceof byte[]) {
				out = (byte[]) res;
				type = "application/octet-stream";
			} else if (res == null) {
				out = new byte[0];
				status = 404;
			} else {
				JSONObject j = (JSONObject) res;
				if (!j.has("resultCode"))
					j.put("resultCode", "0");
				out = j.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refusal r) {
			out = ("{\"resultCode\":\"-1\",\"errorMsg\":" + JSONObject.quote(r.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
		} catch (Throwable t) {
			t.printStackTrace();
			out = ("{\"resultCode\":\"-1\",\"errorMsg\":" + JSONObject.quote("服务器出错：" + t) + "}").getBytes(StandardCharsets.UTF_8);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	/** Query or form params; addparam_N=v and addparam=N:v are also put under N. */
	static void parseQuery(String q, Map<String, String> p) throws Exception {
		if (q == null)
			return;
		for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			if (e <= 0)
				continue;
			String k = URLDecoder.decode(kv.substring(0, e), "UTF-8");
			String v = URLDecoder.decode(kv.substring(e + 1), "UTF-8");
			put(p, k, v);
		}
	}

	static void put(Map<String, String> p, String k, String v) {
		if (k.equals("addparam") && v.indexOf(':') > 0)
			p.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1));
		else if (k.toLowerCase().startsWith("addparam_"))
			p.put(k.substring(9), v);
		if (!p.containsKey(k))
			p.put(k, v);
	}

	static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h);
			String data = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
			String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\""))
				files.put(new String(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
						data.getBytes(StandardCharsets.ISO_8859_1));
			else
				put(p, name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	static class Refusal extends RuntimeException {
		Refusal(String msg) {
			super(msg);
		}
	}

	// ---- endpoints ----

	Object route(String path, Map<String, String> p, Map<String, byte[]> files, String me, HttpExchange ex) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String action = p.getOrDefault("action", "");
		switch (name) {
		case "cv.nx":
		case "utf8cv.nx":
			if ("10105".equals(p.get("cvId")))
				return chats(me);
			// the honor wall asks the door keys' cvId; its reply also holds the ranking
			if ("11042".equals(p.get("cvId")))
				return ((JSONObject) generic("11042", p, me)).put("allrbtranklist", honorRanks());
			// the user's QR code: a picture of the app URL of their card
			if ("11627".equals(p.get("cvId")))
				return qrCode(p.getOrDefault("userId", ""));
			// a group-buy coupon's tiers come as JSONSTR {"list":[{gradient, value}]}: its 团购券梯度价
			if ("13265".equals(p.get("cvId")))
				return groupCoupon((JSONObject) generic("13265", p, me), p);
			// the shop's own group (couponType 0) or cash (1) coupons
			if ("13261".equals(p.get("cvId")))
				return generic("13261:" + p.get("couponType"), p, me);
			// 优惠活动 sends a category (none: any) where the shop's coupon manager sends its coupons' STATUS 0/1
			if ("12742".equals(p.get("cvId")) && !p.getOrDefault("type", "").matches("[01]"))
				return offers(p.get("type"));
			// the product manager sends status 0 (on the shelf) or -3 (off): 是否上架 1/0, as the publish form's isShelves
			if ("710785".equals(p.get("cvId")))
				p.put("status", "0".equals(p.get("status")) ? "1" : "0");
			// goods sold by spec are priced at their cheapest spec
			if ("710842".equals(p.get("cvId")))
				return goodsSpec((JSONObject) generic("710842", p, me));
			// buying a group or cash coupon (tgqId) orders it: the buyer holds it unpaid under a new bill
			if (p.containsKey("tgqId") && ("13081".equals(p.get("cvId")) || "710783".equals(p.get("cvId"))))
				return buyCoupon(p, me);
			// 我的上报's tabs; an alarm's detail with the users who handle it, a wish's with the one who claimed it
			if ("12081".equals(p.get("cvId")))
				return myAlarms(p, me);
			if ("12401".equals(p.get("cvId")) || "711043".equals(p.get("cvId")))
				return handlers((JSONObject) generic(p.get("cvId"), p, me), me);
			// wish and micro-action rows with their like count
			if (Set.of("711038", "711040", "711063", "711064").contains(p.get("cvId")))
				return likes((JSONObject) generic(p.get("cvId"), p, me));
			// the business list asks a community's (SQID) approved shops; my shops ask none
			if ("710865".equals(p.get("cvId")) && p.containsKey("SQID"))
				return generic("710865:SQID", p, me);
			if ("710851".equals(p.get("cvId")))
				return order(p, me);
			// the orders placed on the shop the merchant's list is opened for
			if ("710838".equals(p.get("cvId")) && p.containsKey("bnId"))
				return generic("710838:bnId", p, me);
			// a goods order's or a coupon bill's Alipay request names where Alipay tells of its payment (alipayNotify.nx)
			if ("710783".equals(p.get("cvId")))
				return alipayOrder((JSONObject) generic("710783", p, me), p);
			// the pay result is the stored bill's state (an order's, else its coupons'): res 1 once it is paid;
			// getscore the points the payment earned, none, as nothing the app's records hold awards points for a payment
			if ("13102".equals(p.get("cvId"))) {
				JSONObject bill = (JSONObject) generic("13102", p, me);
				if (bill.length() == 0)
					bill = (JSONObject) generic("13102:coupon", p, me);
				return bill.put("res", List.of("1", "2").contains(bill.optString("账单状态", bill.optString("STATUS"))) ? 1 : 0).put("getscore", 0);
			}
			if (p.containsKey("cvId") || !p.containsKey("cvtId"))
				return generic(p.get("cvId"), p, me);
		case "cvt.nx":
			// the lessons' 全部 tab asks type 81: every lesson
			if ("11061".equals(p.get("cvtId")) && "81".equals(p.get("typeId")))
				p.remove("typeId");
			if ("10721".equals(p.get("cvtId")))
				return findUsers(p.getOrDefault("SKEY", ""), me);
			return generic("cvt:" + p.get("cvtId"), p, me);
		case "ctlogin.nx":
		case "codelogin.nx":
			return login(name.startsWith("code"), p, ex);
		case "alipayNotify.nx":
			// Alipay's word that a bill is paid: the order leaves 待付款, the bill's coupons are 已支付
			if ("TRADE_SUCCESS".equals(p.get("trade_status"))) {
				for (Map<String, Object> o : find("order", Map.of("账单编号", p.getOrDefault("out_trade_no", ""), "账单状态", "0")))
					o.put("账单状态", "1");
				for (Map<String, Object> c : find("couponrecv", Map.of("账单编号", p.getOrDefault("out_trade_no", ""), "STATUS", "0")))
					c.put("STATUS", "1");
			}
			return new JSONObject();
		case "logout.nx":
			sessions.values().remove(me);
			return new JSONObject();
		case "wisq_apidata.nx":
		case "sqgj_committee.nx":
			String act = p.getOrDefault("api_act", "");
			if (act.startsWith("user/"))
				return account(act.substring(5), p);
			JSONObject j = (JSONObject) generic(act, p, me);
			// a question keeps the time it is sent, in seconds
			if (act.equals("question/send"))
				store.get(j.getString("ID")).put("create_time", Long.toString(System.currentTimeMillis() / 1000));
			j.put("status", "success");
			j.put("code", "200");
			return j;
		case "ctuser.nx":
			return ctuser(action, p, me);
		case "ctweixun.nx":
			return ctweixun(action, p, me);
		case "attachManager.nx":
			return attach(p, files, me);
		case "ctwx_access.nx":
		case "ctqq_access.nx":
			throw new Refusal("暂不支持微信/QQ登录");
		case "asq_getdoortoken.nx":
			if (me == null)
				return new JSONObject(Map.of("code", 1, "msg", "未登录，请先登录"));
			return new JSONObject(Map.of("code", 0, "msg", "", "result",
					Map.of("token", randomHex(16), "dead_time", System.currentTimeMillis() + 3600_000L)));
		case "emergencyVideo.nx":
			return new JSONObject(Map.of("result", "EC" + ((JSONObject) generic(name, p, me)).get("ID")));
		case "inspectIllegalThesauruse.nx":
			for (Map<String, Object> w : find("word", Map.of()))
				if (p.getOrDefault("str", "").contains(str(w.get("WORD"))))
					throw new Refusal("内容包含不允许的词语：" + w.get("WORD"));
			return new JSONObject();
		default:
			return generic(path, p, me);
		}
	}

	JSONObject login(boolean byCode, Map<String, String> p, HttpExchange ex) throws Exception {
		String name = byCode ? p.getOrDefault("phone", "") : p.getOrDefault("username", "");
		Map<String, Object> u = userByName(name);
		if (u == null)
			throw new Refusal("登录失败：用户不存在");
		if (byCode)
			takeCode(name, p.get("code"), "登录失败：验证码错误");
		else if (!passwords.get(str(u.get("ID"))).equals(plainPassword(p.get("password"))))
			throw new Refusal("登录失败：用户名或密码错误");
		String sid = randomHex(16);
		sessions.put(sid, str(u.get("ID")));
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + ";path=/");
		return new JSONObject(Map.of("USERINFO", visible(u)));
	}

	/** The password arrives CryptUtil-encoded (without "[ENC]"); short strings are plain. */
	static String plainPassword(String pw) {
		try {
			return pw == null ? "" : CryptUtil.decode(pw);
		} catch (Exception e) {
			throw new Refusal("密码解码失败");
		}
	}

	Map<String, Object> userByName(String name) {
		for (Map<String, Object> r : store.values())
			if ("user".equals(r.get("_kind")) && !name.isEmpty() && (name.equals(r.get("USERNAME")) || name.equals(r.get("PHONENUM"))))
				return r;
		return null;
	}

	Map<String, Object> user(String id) {
		Map<String, Object> r = store.get(String.valueOf(id));
		return r != null && "user".equals(r.get("_kind")) ? r : null;
	}

	/** wisq_apidata.nx user/...: replies {status, code, message} as the account screens read them. */
	JSONObject account(String act, Map<String, String> p) throws Exception {
		String tel = p.getOrDefault("tel", "");
		Map<String, Object> u = userByName(tel);
		if (tel.isEmpty())
			return status(1001, "参数错误");
		if (act.equals("code") || act.equals("loginCode")) {
			String type = act.equals("loginCode") ? "login" : p.getOrDefault("type", "");
			if (type.equals("register") && u != null)
				return status(90101, "该手机号码已被注册");
			if ((type.equals("forget") || type.equals("login")) && u == null)
				return status(90102, "该手机号码尚未注册");
			String[] old = smsCodes.get(tel);
			if (old != null && System.currentTimeMillis() - Long.parseLong(old[1]) < 60_000)
				return status(90105, "获取验证码过于频繁");
			String code = String.format("%06d", RANDOM.nextInt(1_000_000));
			smsCodes.put(tel, new String[] { code, Long.toString(System.currentTimeMillis()) });
			System.out.println("[stand-in SMS to " + tel + "] 您的验证码是 " + code);
			return status(0, "ok");
		}
		String[] c = smsCodes.get(tel);
		if (c == null)
			return status(90103, "验证码过期或不存在");
		if (!c[0].equals(p.get("code")))
			return status(90104, "错误的验证码");
		if (act.equals("register")) {
			if (u != null)
				return status(90101, "该手机号码已被注册");
			if (p.getOrDefault("password", "").isEmpty())
				return status(90111, "缺少密码");
			u = create("user", new LinkedHashMap<>(Map.of("USERNAME", tel, "PHONENUM", tel,
					"REALNAME", p.getOrDefault("nickname", tel), "SQID", p.getOrDefault("community_id", ""), "积分", "0")));
			u.put("USERID", u.get("ID"));
			passwords.put(str(u.get("ID")), p.get("password"));
		} else if (act.equals("forget")) {
			if (u == null)
				return status(90102, "该手机号码尚未注册");
			passwords.put(str(u.get("ID")), p.getOrDefault("password", ""));
		} else if (act.equals("binding")) {
			Map<String, Object> me = user(p.get("userId"));
			if (me == null || (u != null && u != me))
				return status(1001, "参数错误");
			me.put("PHONENUM", tel);
		} else
			return null;
		smsCodes.remove(tel);
		return status(0, "操作成功");
	}

	static JSONObject status(int code, String msg) {
		return new JSONObject(Map.of("status", code == 0 ? "ok" : "error", "code", code, "message", msg, "msg", code == 0 ? "" : msg));
	}

	void takeCode(String tel, String code, String err) {
		String[] c = smsCodes.get(tel);
		if (c == null || !c[0].equals(code))
			throw new Refusal(err);
		smsCodes.remove(tel);
	}

	Object ctuser(String action, Map<String, String> p, String me) throws Exception {
		String uid = me != null ? me : p.get("userId");
		Map<String, Object> u = user(uid);
		switch (action) {
		case "modifyPassword":
			if (u == null)
				throw new Refusal("用户不存在");
			if (!plainPassword(p.get("oldPassword")).equals(passwords.get(uid)))
				throw new Refusal("原密码不正确");
			if (!p.getOrDefault("newPassword1", "").equals(p.get("newPassword2")) || p.get("newPassword1").isEmpty())
				return new JSONObject(Map.of("msg", "两次输入的新密码不一致"));
			passwords.put(uid, p.get("newPassword1"));
			return new JSONObject(Map.of("msg", "密码修改成功！"));
		case "userInfo":
			Map<String, Object> t = user(p.getOrDefault("resId", uid));
			if (t == null)
				throw new Refusal("用户不存在");
			JSONObject j = new JSONObject(visible(t));
			j.put("用户名", t.get("USERNAME"));
			j.put("昵称", t.get("REALNAME"));
			// the friend record's ID (deleting a friend sends it back as contactId), else 0
			List<Map<String, Object>> fr = find("friend", Map.of("userId", str(uid), "resId", str(t.get("ID"))));
			j.put("是否是好友", fr.isEmpty() ? "0" : fr.get(0).get("ID"));
			j.put("手机号码", t.get("PHONENUM"));
			return j;
		case "setPortrait":
			if (u == null)
				throw new Refusal("用户不存在");
			List<Map<String, Object>> fs = find("file", Map.of("SESSIONID", p.getOrDefault("attachSessionId", "")));
			if (fs.isEmpty())
				throw new Refusal("没有上传头像");
			u.put("PORTRAIT", fs.get(fs.size() - 1).get("ID"));
			return new JSONObject();
		case "getUserPortrait":
			Map<String, Object> pu = user(p.get("userId"));
			return pu == null ? null : fileData.get(str(pu.get("PORTRAIT")));
		case "getPortrait":
			return fileData.get(p.get("portraitId"));
		case "newContacts":
			// with a contactId the friend is removed, else resId becomes one
			if (!p.getOrDefault("contactId", "").isEmpty()) {
				store.remove(str(record("friend", p.get("contactId")).get("ID")));
				return new JSONObject();
			}
			return generic("newContacts", p, me);
		}
		throw new Refusal("不支持的操作：" + action);
	}

	Object ctweixun(String action, Map<String, String> p, String me) throws Exception {
		String uid = me != null ? me : p.getOrDefault("userId", "");
		String item = p.getOrDefault("itemId", "");
		switch (action) {
		case "getPic":
			return fileData.get(p.get("picId"));
		case "msgView":
			return heldCoupons((JSONObject) generic(action, p, me), me);
		case "hit": {
			int type = Integer.parseInt(p.getOrDefault("hitType", "0"));
			Map<String, String> key = Map.of("itemId", item, "userId", uid, "hitType", Integer.toString(Math.abs(type)));
			List<Map<String, Object>> old = find("hit", key);
			if (type < 0)
				for (Map<String, Object> h : old)
					store.remove(str(h.get("ID")));
			else if (old.isEmpty() || type == 3 || type == 4)
				create("hit", new LinkedHashMap<>(key)).put("USERID", uid);
			return new JSONObject();
		}
		case "getHit":
			return new JSONObject(Map.of("hitCount", Integer.toString(find("hit", Map.of("itemId", item, "userId", uid, "hitType", p.getOrDefault("hitType", ""))).size())));
		case "praiseList": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> h : find("hit", Map.of("itemId", item, "hitType", "1"))) {
				Map<String, Object> u = user(str(h.get("userId")));
				rows.add(Map.of("ID", h.get("ID"), "USERID", h.get("userId"), "用户名称", u == null ? "" : str(u.get("REALNAME"))));
			}
			return new JSONObject(Map.of("itemList", rows));
		}
		case "newChat": {
			Map<String, String> key = new HashMap<>(Map.of("userId", uid, "resId", p.getOrDefault("resId", "")));
			List<Map<String, Object>> old = find("chat", key);
			if (old.isEmpty())
				old = find("chat", Map.of("userId", p.getOrDefault("resId", ""), "resId", uid));
			return new JSONObject(Map.of("chatId", (old.isEmpty() ? create("chat", new LinkedHashMap<>(key)) : old.get(0)).get("ID")));
		}
		case "newChatMsg": {
			// an uploaded picture becomes the message's 额外信息 {attId}; the chat keeps its latest message
			JSONObject j = (JSONObject) generic(action, p, me);
			Map<String, Object> m = store.get(str(j.get("ID")));
			Object atts = m.get("附件信息");
			if (atts instanceof List && !((List<?>) atts).isEmpty())
				m.put("额外信息", new JSONObject(Map.of("attId", ((Map<?, ?>) ((List<?>) atts).get(0)).get("ID"))).toString());
			if ("5".equals(m.get("内容类型")))
				m.put("额外信息", new JSONObject(Map.of("clicklink", str(m.get("clicklink")), "imgurl", str(m.get("imgurl")),
						"title", str(m.get("title")), "content", str(m.get("content")))).toString());
			// a voice message's 额外信息 is its file's name; a location's is {addr, lon, lat}
			if ("4".equals(m.get("内容类型")) && atts instanceof List && !((List<?>) atts).isEmpty())
				m.put("额外信息", ((Map<?, ?>) ((List<?>) atts).get(0)).get("FILENAME"));
			if ("3".equals(m.get("内容类型")))
				m.put("额外信息", new JSONObject(Map.of("addr", str(m.get("address")), "lon", str(m.get("longitude")), "lat", str(m.get("latitude")))).toString());
			Map<String, Object> chat = store.get(str(m.get("会话编号")));
			if (chat != null && "chat".equals(chat.get("_kind"))) {
				chat.put("最新消息", m.get("内容"));
				chat.put("最新消息时间", m.get("发表时间"));
			}
			return new JSONObject(visible(m));
		}
		default:
			return generic(action, p, me);
		}
	}

	JSONObject groupCoupon(JSONObject j, Map<String, String> p) throws Exception {
		List<Map<String, Object>> tiers = new ArrayList<>();
		JSONArray l = new JSONObject(p.getOrDefault("JSONSTR", "{}")).optJSONArray("list");
		for (int i = 0; l != null && i < l.length(); i++)
			tiers.add(Map.of("梯度值", l.getJSONObject(i).optString("gradient"), "梯度价", l.getJSONObject(i).optString("value")));
		store.get(j.getString("ID")).put("团购券梯度价", tiers);
		// goods sold by group price show the tiers as their 阶梯团购
		Map<String, Object> goods = store.get(p.getOrDefault("activityId", ""));
		if (goods != null && "goods".equals(goods.get("_kind"))) {
			goods.put("阶梯团购", tiers);
			goods.put("团购开始日期", p.getOrDefault("buystartDate", ""));
			goods.put("购买金额", p.getOrDefault("money", ""));
			// the group price is the goods' one spec, the 规格编号 that joining the group orders
			create("goods", new LinkedHashMap<>(Map.of("PID", goods.get("ID"), "规格描述", str(goods.get("商品名称")), "购买金额", p.getOrDefault("money", ""),
					"价格", p.getOrDefault("money", ""), "原价", p.getOrDefault("denomination", ""), "库存", p.getOrDefault("couponStock", ""))));
		}
		return j;
	}

	/** 优惠活动: every shop's coupons on offer (STATUS 0), of events of the category given (of any when none). */
	JSONObject offers(String category) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> c : find("coupon", Map.of("STATUS", "0"))) {
			Map<String, Object> event = store.get(str(c.get("activityId")));
			if (str(category).isEmpty() || event != null && category.equals(str(event.get("类别ID"))))
				rows.add(0, join(visible(c), List.of("商家编号.商家名称=商家名称")));
		}
		return new JSONObject(Map.of("itemList", rows));
	}

	JSONObject goodsSpec(JSONObject spec) throws Exception {
		Map<String, Object> goods = store.get(spec.optString("PID"));
		if (goods != null && (str(goods.get("购买金额")).isEmpty() || Double.parseDouble(str(goods.get("购买金额"))) > spec.getDouble("购买金额")))
			goods.put("购买金额", spec.get("购买金额"));
		return spec;
	}

	JSONObject buyCoupon(Map<String, String> p, String me) throws Exception {
		Map<String, Object> c = store.get(p.get("tgqId"));
		if (c == null || !List.of("groupcoupon", "cashcoupon").contains(c.get("_kind")))
			throw new Refusal("券不存在");
		Map<String, Object> r = store.get(((JSONObject) generic("buycoupon", p, me)).getString("ID"));
		if (me != null)
			r.put("USERID", me);
		r.put("券类型", "cashcoupon".equals(c.get("_kind")) ? "1" : "0");
		r.put("支付方式", "13081".equals(p.get("cvId")) ? "微信支付" : "支付宝支付");
		r.put("支付金额", Double.toString(Double.parseDouble(str(c.getOrDefault("购买金额", "0"))) * Integer.parseInt(p.getOrDefault("sum", "1"))));
		String zdbh = str(r.get("zdbh"));
		return alipayOrder(new JSONObject(Map.of("zdbh", zdbh)), Map.of("outtradeno", zdbh));
	}

	/**
	 * cv 710851: the order's 商品 rows (name, spec, count, unit price, the shop's address as 自提地址, the
	 * goods' cover picture, its first attached file, as PICURL) and
	 * 支付金额 (price × count, plus each shop's highest fare of its delivered goods) from the ordered specs
	 * and their goods; the ordered rows leave the buyer's cart.
	 */
	JSONObject order(Map<String, String> p, String me) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>(), cart = new ArrayList<>();
		String shopId = "";
		Map<String, Double> fares = new HashMap<>();
		java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
		JSONArray l = new JSONObject(p.getOrDefault("JSONSTR", "{}")).optJSONArray("list");
		for (int i = 0; l != null && i < l.length(); i++) {
			Map<String, Object> spec = store.get(l.getJSONObject(i).optString("productId"));
			Map<String, Object> goods = spec == null ? null : store.get(str(spec.get("PID")));
			if (goods == null || !"goods".equals(goods.get("_kind")))
				throw new Refusal("商品不存在");
			int n = l.getJSONObject(i).optInt("buyNum", 1);
			Map<String, Object> shop = store.get(str(goods.get("商家编号")));
			List<?> pics = (List<?>) goods.getOrDefault("附件信息", List.of());
			rows.add(new LinkedHashMap<>(Map.of("名称", str(goods.get("商品名称")), "规格", str(spec.get("规格描述")), "购买数量", Integer.toString(n),
					"购买金额", str(spec.get("价格")), "自提地址", shop == null ? "" : str(shop.get("地址")),
					"PICURL", pics.isEmpty() ? "" : "ctweixun.nx?action=getPic&picId=" + ((Map<?, ?>) pics.get(0)).get("ID"))));
			sum = sum.add(new java.math.BigDecimal(str(spec.get("价格"))).multiply(java.math.BigDecimal.valueOf(n)));
			if ("1".equals(goods.get("送货上门")))
				fares.merge(str(goods.get("商家编号")), Double.parseDouble(str(goods.getOrDefault("运费", "0"))), Math::max);
			shopId = str(goods.get("商家编号"));
			cart.addAll(find("cart", Map.of("CREATOR", str(me), "规格编号", str(spec.get("ID")))));
		}
		for (double f : fares.values())
			sum = sum.add(java.math.BigDecimal.valueOf(f));
		Map<String, Object> o = store.get(((JSONObject) generic("710851", p, me)).getString("ID"));
		o.put("商品", rows);
		o.put("支付金额", sum.stripTrailingZeros().toPlainString());
		o.put("商家编号", shopId);
		for (Map<String, Object> c : cart)
			store.remove(str(c.get("ID")));
		return new JSONObject(visible(o));
	}

	/** cv 710783 for a goods order or a coupon's bill: its Alipay orderInfo, with the bill's amount and the notify URL. */
	JSONObject alipayOrder(JSONObject j, Map<String, String> p) throws Exception {
		List<Map<String, Object>> o = find("order", Map.of("账单编号", p.getOrDefault("outtradeno", "")));
		if (o.isEmpty())
			o = find("couponrecv", Map.of("账单编号", p.getOrDefault("outtradeno", "")));
		return j.put("orderInfo", "out_trade_no=" + p.getOrDefault("outtradeno", "") + "&total_amount=" + (o.isEmpty() ? "" : str(o.get(0).get("支付金额")))
				+ "&notify_url=" + java.net.URLEncoder.encode(baseUrl() + "/alipayNotify.nx", "UTF-8"));
	}

	/**
	 * A record as the signed-in user sees it: of its coupons, one already received is 不可领优惠券 and a
	 * cash coupon's 最大限购数量 is what its per-user limit leaves; a coupon's own page lists who
	 * received or bought it (领券记录, 购券记录).
	 */
	JSONObject heldCoupons(JSONObject j, String me) throws Exception {
		for (String k : new String[] { "优惠券", "代金券" }) {
			JSONArray a = j.optJSONArray(k);
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject c = a.getJSONObject(i);
				int held = find("couponrecv", Map.of("receiveid", c.optString("ID"), "USERID", str(me))).size();
				if (k.equals("优惠券"))
					c.put("不可领优惠券", held > 0 ? "1" : "0");
				else
					c.put("最大限购数量", Integer.toString(Math.max(0, c.optInt("最大限购数量") - held)));
			}
		}
		JSONArray recs = new JSONArray();
		for (Map<String, Object> r : find("couponrecv", Map.of("receiveid", j.optString("ID")))) {
			Map<String, Object> u = user(str(r.get("USERID")));
			String name = u == null ? "" : str(u.get("REALNAME"));
			recs.put(new JSONObject(Map.of("领券人名字", name, "领券手机号码", str(r.get("phone")), "领券时间", str(r.get("发表时间")),
					"购券人名字", name, "购券手机号码", str(r.get("phone")), "购券时间", str(r.get("发表时间")))));
		}
		return j.put("领券记录", recs).put("购券记录", recs);
	}

	/** cv 12081 (我的上报) by TYPE: 1 the alarms I reported, 2 those I replied to as a handler, 0 both; newest first. */
	JSONObject myAlarms(Map<String, String> p, String me) throws Exception {
		if (me == null)
			throw new Refusal("未登录或登录已失效，请重新登录");
		String type = p.getOrDefault("TYPE", "0");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> a : find("alarm", Map.of("PID", "0"))) {
			boolean mine = me.equals(a.get("CREATOR")), handles = !mine && !find("msg", Map.of("PID", str(a.get("ID")), "作者编号", me)).isEmpty();
			if (type.equals("1") ? mine : type.equals("2") ? handles : mine || handles)
				rows.add(0, visible(a));
		}
		return list(rows, p, null, true);
	}

	/**
	 * An alarm's 参与人员信息: the users other than its reporter who replied to it, each with the reporter's
	 * rating of them (cv 12402); the reporter may rate one not rated yet (可评价). A wish's: the user who
	 * claimed it (711041), if one has.
	 */
	JSONObject handlers(JSONObject j, String me) throws Exception {
		List<Map<String, Object>> people = new ArrayList<>();
		Set<String> seen = new LinkedHashSet<>(List.of(j.optString("CREATOR")));
		String claimer = j.optString("认领人编号");
		List<Map<String, Object>> from = !"wish".equals(store.get(j.getString("ID")).get("_kind")) ? find("msg", Map.of("PID", j.getString("ID")))
				: claimer.isEmpty() ? List.of() : List.of(Map.of("作者编号", claimer, "作者名称", user(claimer).get("REALNAME")));
		for (Map<String, Object> m : from) {
			String uid = str(m.get("作者编号"));
			if (!seen.add(uid))
				continue;
			Map<String, Object> h = new LinkedHashMap<>(Map.of("USERID", uid, "指派人编号", uid, "指派人名字", str(m.get("作者名称"))));
			List<Map<String, Object>> rated = find("comment", Map.of("PID", j.getString("ID"), "objectId", uid));
			if (!rated.isEmpty()) {
				h.put("评价星数", rated.get(0).get("评价星数"));
				h.put("评语", rated.get(0).get("评语"));
				// the wish's author reads their rating of its claimer as 我的评语
				if (uid.equals(claimer) && j.optString("CREATOR").equals(me))
					j.put("我的评语星数", rated.get(0).get("评价星数")).put("我的评语", rated.get(0).get("评语"));
			}
			h.put("可评价", rated.isEmpty() && j.optString("CREATOR").equals(me) ? "1" : "0");
			people.add(h);
		}
		return j.put("参与人员信息", new JSONArray(people));
	}

	/** Wish and micro-action rows carry their like count (点赞数): the stored likes (hitType 1) of each. */
	JSONObject likes(JSONObject j) throws Exception {
		JSONArray rows = j.getJSONArray("itemList");
		for (int i = 0; i < rows.length(); i++)
			rows.getJSONObject(i).put("点赞数", Integer.toString(find("hit", Map.of("itemId", rows.getJSONObject(i).optString("ID"), "hitType", "1")).size()));
		return j;
	}

	/** cv 11627: the user's QR code, a PNG the zxing core makes of the app URL that opens their card. */
	byte[] qrCode(String userId) throws Exception {
		if (user(userId) == null)
			throw new Refusal("用户不存在");
		BitMatrix m = new QRCodeWriter().encode("act://showUserInfo/?id=" + userId, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** cv 10105 (APP_SETTINGS.MY_MESSAGES.CVID): the signed-in user's chats, titled by the other side, latest first. */
	JSONObject chats(String me) {
		if (me == null)
			throw new Refusal("未登录或登录已失效，请重新登录");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> c : find("chat", Map.of())) {
			String other = me.equals(str(c.get("userId"))) ? str(c.get("resId")) : me.equals(str(c.get("resId"))) ? str(c.get("userId")) : null;
			if (other == null)
				continue;
			Map<String, Object> v = visible(c);
			v.put("标题", user(other) == null ? other : user(other).get("REALNAME"));
			rows.add(v);
		}
		rows.sort((a, b) -> str(b.get("最新消息时间")).compareTo(str(a.get("最新消息时间"))));
		return new JSONObject(Map.of("colNameList", new JSONArray(List.of("ID", "标题", "最新消息", "最新消息时间")), "itemList", rows));
	}

	/** cvt 10721: users whose name, account or phone holds the key, with the friend record's ID under 是好友. */
	JSONObject findUsers(String key, String me) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> u : store.values())
			if ("user".equals(u.get("_kind")) && !key.isEmpty() && (str(u.get("REALNAME")) + " " + u.get("USERNAME") + " " + u.get("PHONENUM")).contains(key)) {
				List<Map<String, Object>> fr = find("friend", Map.of("userId", str(me), "resId", str(u.get("ID"))));
				rows.add(Map.of("工作人员编号", u.get("ID"), "真实姓名", str(u.get("REALNAME")), "是好友", fr.isEmpty() ? "0" : fr.get(0).get("ID")));
			}
		return new JSONObject(Map.of("colNameList", new JSONArray(List.of("工作人员编号", "真实姓名", "是好友")), "itemList", rows));
	}

	/** attachManager.nx: multipart files bound to the request's sessionId; deleteFile removes one. */
	JSONObject attach(Map<String, String> p, Map<String, byte[]> files, String me) throws Exception {
		if ("deleteFile".equals(p.get("command"))) {
			Map<String, Object> f = store.get(p.getOrDefault("id", ""));
			if (f != null && "file".equals(f.get("_kind")))
				fileData.remove(str(store.remove(f.get("ID"))));
			return new JSONObject();
		}
		if (files.isEmpty())
			throw new Refusal("没有上传的文件");
		JSONArray ids = new JSONArray();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			Map<String, Object> f = create("file", new LinkedHashMap<>(Map.of("FILENAME", e.getKey(),
					"SESSIONID", p.getOrDefault("sessionId", ""), "SIZE", Integer.toString(e.getValue().length))));
			fileData.put(str(f.get("ID")), e.getValue());
			ids.put(f.get("ID"));
		}
		return new JSONObject(Map.of("ID", ids.get(0), "IDS", ids));
	}

	// ---- the record store, driven by the table ----

	Object generic(String key, Map<String, String> p, String me) throws Exception {
		String[] t = key == null ? null : table.get(key);
		if (t == null)
			throw new Refusal("不支持的请求：" + key);
		String kind = t[1], op = t[2];
		String ctAction = p.getOrDefault("ctAction", "");
		if (ctAction.equals("NewAndSave"))
			op = "new";
		else if (ctAction.equals("ModifyAndSave"))
			op = "mod";
		else if (ctAction.equals("Delete"))
			op = "del";
		Map<String, Object> values = new LinkedHashMap<>();
		Map<String, String> filters = new LinkedHashMap<>();
		Map<String, String> contains = new LinkedHashMap<>();
		String id = null, listKey = null;
		List<String> children = new ArrayList<>();
		boolean maps = false, optional = false;
		List<String> idFields = new ArrayList<>(), joins = new ArrayList<>();
		for (int i = 3; i < t.length; i++) {
			String tk = t[i];
			int eq = tk.indexOf('='), ti = tk.indexOf('~'), co = tk.indexOf(':');
			if (tk.startsWith(">"))
				listKey = tk.substring(1);
			else if (tk.startsWith("<"))
				children.add(tk.substring(1));
			else if (tk.startsWith("#"))
				idFields.add(tk.substring(1));
			else if (tk.startsWith("&") || tk.startsWith("+"))
				joins.add(tk.substring(1));
			else if (tk.startsWith("@")) {
				if (me == null)
					throw new Refusal("未登录或登录已失效，请重新登录");
				if (tk.equals("@ID"))
					id = me;
				else
					filters.put(tk.substring(1), me);
			} else if (tk.equals("-"))
				maps = true;
			else if (tk.equals("?"))
				optional = true;
			else if (tk.startsWith("!")) {
				if (str(p.get("main." + tk.substring(1))).isEmpty() && str(p.get(tk.substring(1))).isEmpty())
					throw new Refusal("缺少必填项：" + tk.substring(1));
			} else if (eq > 0 && p.containsKey(tk.substring(0, eq))) {
				String v = p.get(tk.substring(0, eq)), f = tk.substring(eq + 1);
				if (f.equals("ID"))
					id = v;
				else if (!v.isEmpty())
					filters.put(f, v);
			} else if (ti > 0 && !str(p.get(tk.substring(0, ti))).isEmpty())
				contains.put(tk.substring(ti + 1), p.get(tk.substring(0, ti)));
			else if (co > 0 && eq < 0)
				filters.put(tk.substring(0, co), tk.substring(co + 1));
		}
		// a mod finds its record by the ID token or itemId; a get or del by the ID token, else by
		// the filters, else by itemId
		String loc = id != null ? id : filters.isEmpty() ? p.get("itemId") : null;
		for (Map.Entry<String, String> e : p.entrySet())
			if (e.getKey().startsWith("main."))
				values.put(e.getKey().substring(5), e.getValue());
		switch (op) {
		case "new":
		case "set": {
			Map<String, Object> r = new LinkedHashMap<>();
			for (Map.Entry<String, String> e : p.entrySet())
				if (!e.getKey().startsWith("main.") && !e.getKey().toLowerCase().startsWith("addparam") && !PROTOCOL.contains(e.getKey()))
					r.put(e.getKey(), e.getValue());
			r.putAll(filters);
			r.putAll(values);
			r.put("CREATOR", me != null ? me : str(p.getOrDefault("userId", p.get("USERID"))));
			r.put("发表时间", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			if (op.equals("set"))
				for (Map<String, Object> old : find(kind, filters))
					store.remove(str(old.get("ID")));
			r = create(kind, r);
			for (String[] n : new String[][] { { "作者编号", "作者名称" }, { "联系人编号", "联系人名称" } })
				if (user(str(r.get(n[0]))) != null)
					r.put(n[1], user(str(r.get(n[0]))).get("REALNAME"));
			// a reply notifies the author of what it answers (BBS notices)
			Map<String, Object> parent = r.containsKey("PID") ? store.get(str(r.get("PID"))) : null;
			if (parent != null && parent.containsKey("作者编号"))
				r.put("父作者编号", parent.get("作者编号"));
			for (String f : idFields)
				r.put(f, r.get("ID"));
			bindFiles(r, p);
			return new JSONObject(visible(r));
		}
		case "mod": {
			Map<String, Object> r = record(kind, id != null ? id : p.get("itemId"));
			r.putAll(filters);
			r.putAll(values);
			bindFiles(r, p);
			if (p.containsKey("JSONSTR"))
				lessonBody(r);
			return new JSONObject(visible(r));
		}
		case "del":
			for (Map<String, Object> r : loc != null ? List.of(record(kind, loc)) : find(kind, filters))
				store.remove(str(r.get("ID")));
			return new JSONObject();
		case "get": {
			List<Map<String, Object>> l = loc == null ? find(kind, filters) : store.containsKey(loc) ? List.of(record(kind, loc)) : List.of();
			if (l.isEmpty() && optional)
				return new JSONObject();
			if (l.isEmpty())
				throw new Refusal("记录不存在");
			Map<String, Object> r = l.get(0);
			Map<String, Object> v = join(visible(r), joins);
			for (String child : children) {
				String[] ck = (child + "=" + r.get("_kind") + ".PID").split("[=.]");
				List<Map<String, Object>> cl = new ArrayList<>();
				for (Map<String, Object> c : find(ck[1], Map.of(ck[2], str(r.get("ID")))))
					cl.add(join(visible(c), joins));
				v.put(ck[0], cl);
			}
			v.put("看过次数", Integer.toString(find("hit", Map.of("itemId", str(r.get("ID")), "hitType", "4")).size()));
			v.put("被赞次数", Integer.toString(find("hit", Map.of("itemId", str(r.get("ID")), "hitType", "1")).size()));
			v.put("评论次数", Integer.toString(find("*", Map.of("PID", str(r.get("ID")))).size()));
			v.put("报名人数", Integer.toString(find("hit", Map.of("itemId", str(r.get("ID")), "hitType", "6")).size()));
			return listKey == null ? new JSONObject(v) : new JSONObject(Map.of(listKey, v));
		}
		case "file": {
			return fileData.get(str(loc));
		}
		case "chain": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> r = store.get(str(loc)); r != null && rows.size() < 10; r = store.get(str(r.get("PID"))))
				rows.add(0, visible(r));
			if (rows.isEmpty())
				throw new Refusal("记录不存在");
			return new JSONObject(Map.of(listKey == null ? "itemList" : listKey, rows));
		}
		case "list":
			return list(kind, filters, contains, p, listKey, maps || !p.containsKey("cvtId"), joins);
		}
		throw new Refusal("不支持的操作：" + op);
	}

	JSONObject list(String kind, Map<String, String> filters, Map<String, String> contains, Map<String, String> p, String listKey, boolean maps, List<String> joins) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> r : find(kind, filters)) {
			boolean ok = true;
			for (Map.Entry<String, String> c : contains.entrySet())
				ok &= str(r.get(c.getKey())).contains(c.getValue());
			if (ok)
				rows.add(0, join(visible(r), joins));
		}
		return list(rows, p, listKey, maps);
	}

	/** The page of rows that p asks for, with their column names, as maps or as value arrays. */
	JSONObject list(List<Map<String, Object>> rows, Map<String, String> p, String listKey, boolean maps) throws Exception {
		JSONObject j = new JSONObject();
		int size = Integer.parseInt(first(p, "pageSize", "limit", "rows", "0"));
		int page = Integer.parseInt(first(p, "pageNo", "pageIndex", "page", "1"));
		if (size > 0) {
			rows = rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size));
			j.put("pageSize", size);
		}
		Set<String> cols = new LinkedHashSet<>(List.of("ID"));
		for (Map<String, Object> r : rows)
			cols.addAll(r.keySet());
		j.put("colNameList", new JSONArray(cols));
		if (maps) {
			for (String k : (listKey == null ? "itemList" : listKey).split(","))
				j.put(k, new JSONArray(rows));
		} else {
			JSONArray arr = new JSONArray();
			for (Map<String, Object> r : rows) {
				JSONArray a = new JSONArray();
				for (String c : cols)
					a.put(r.containsKey(c) ? JSONObject.wrap(r.get(c)) : "");
				arr.put(a);
			}
			j.put(listKey == null ? "itemList" : listKey, arr);
		}
		return j;
	}

	/**
	 * Applies the join tokens to a row: "F.G=K" sets K to field G of the record whose ID is in field F;
	 * "F" (from +F) fills the fields the row lacks from that record.
	 */
	Map<String, Object> join(Map<String, Object> v, List<String> joins) {
		for (String j : joins) {
			int dot = j.indexOf('.'), eq = j.indexOf('=');
			Map<String, Object> o = store.get(str(v.get(dot < 0 ? j : j.substring(0, dot))));
			if (o == null)
				continue;
			if (dot < 0)
				visible(o).forEach(v::putIfAbsent);
			else
				v.put(j.substring(eq + 1), o.get(j.substring(dot + 1, eq)));
		}
		return v;
	}

	static String first(Map<String, String> p, String... keys) {
		for (int i = 0; i < keys.length - 1; i++)
			if (!str(p.get(keys[i])).isEmpty())
				return p.get(keys[i]);
		return keys[keys.length - 1];
	}

	/**
	 * A lesson's body (JSONSTR: its media rows under updatelessonatt) joins REL_ATT, each row
	 * pointing at the attached file of its name; a stored row stays while its file does (an edit
	 * sends only its new rows); the attached file no row names is the cover.
	 */
	@SuppressWarnings("unchecked")
	void lessonBody(Map<String, Object> r) throws Exception {
		JSONArray rows = new JSONObject(str(r.get("JSONSTR"))).optJSONArray("updatelessonatt");
		List<Map<String, Object>> atts = new ArrayList<>();
		Set<String> named = new LinkedHashSet<>();
		for (Object a : r.get("REL_ATT") instanceof List ? (List<?>) r.get("REL_ATT") : List.of())
			for (Object f : (List<?>) r.getOrDefault("附件信息", List.of()))
				if (str(((Map<?, ?>) f).get("ID")).equals(str(((Map<?, ?>) a).get("内容ATTID")))) {
					named.add(str(((Map<?, ?>) f).get("ID")));
					atts.add((Map<String, Object>) a);
				}
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject a = rows.getJSONObject(i);
			String fileId = "";
			for (Object f : (List<?>) r.getOrDefault("附件信息", List.of()))
				if (a.optString("filename").equals(((Map<?, ?>) f).get("FILENAME")))
					fileId = str(((Map<?, ?>) f).get("ID"));
			named.add(fileId);
			atts.add(new LinkedHashMap<>(Map.of("文件类型", a.optString("type"), "文件名称", a.optString("filename"),
					"文件备注", a.optString("describe"), "内容ATTID", fileId, "ORDERNO", a.optString("orderno"))));
		}
		r.put("REL_ATT", atts);
		for (Object f : (List<?>) r.getOrDefault("附件信息", List.of()))
			if (!named.contains(str(((Map<?, ?>) f).get("ID"))))
				r.put("封面ID", ((Map<?, ?>) f).get("ID"));
	}

	/** The honor wall's ranking: users by their sign-ups to services, as JSON text (allrbtranklist). */
	String honorRanks() throws Exception {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Map<String, Object> h : find("hit", Map.of("hitType", "6")))
			if (store.containsKey(str(h.get("itemId"))) && "service".equals(store.get(str(h.get("itemId"))).get("_kind")))
				counts.merge(str(h.get("userId")), 1, Integer::sum);
		List<Map.Entry<String, Integer>> l = new ArrayList<>(counts.entrySet());
		l.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray ranks = new JSONArray();
		for (Map.Entry<String, Integer> e : l) {
			Map<String, Object> u = user(e.getKey());
			ranks.put(new JSONObject(Map.of("id", e.getKey(), "name", u == null ? "" : str(u.get("USERNAME")), "readtime", e.getValue())));
		}
		return new JSONObject().put("allrbtrank", ranks).toString();
	}

	/**
	 * Files uploaded under the request's attachment session join the record's 附件信息, one of a stored
	 * file's name in its place (the event forms save each cover as COVER.jpg); the stored ones that an
	 * edit form names in JSONDELETESTR (deletejson rows: a file's ID, a lesson row's 内容ATTID) leave it.
	 */
	@SuppressWarnings("unchecked")
	void bindFiles(Map<String, Object> r, Map<String, String> p) throws Exception {
		String s = first(p, "ATTSESSIONID", "attachSessionId", "");
		JSONArray gone = new JSONObject(p.getOrDefault("JSONDELETESTR", "{}")).optJSONArray("deletejson");
		if (s.isEmpty() && gone == null)
			return;
		List<Map<String, Object>> atts = new ArrayList<>((List<Map<String, Object>>) r.getOrDefault("附件信息", List.of()));
		for (int i = 0; gone != null && i < gone.length(); i++) {
			String id = gone.getJSONObject(i).optString("ID", gone.getJSONObject(i).optString("内容ATTID"));
			atts.removeIf(a -> str(a.get("ID")).equals(id));
		}
		for (Map<String, Object> f : s.isEmpty() ? List.<Map<String, Object>>of() : find("file", Map.of("SESSIONID", s))) {
			// the shop forms save the license photo as QT.jpg: it is the shop's 营业执照链接, not one of its pictures
			if (str(f.get("FILENAME")).equals("QT.jpg")) {
				r.put("营业执照链接", "ct/cv.nx?cvId=12901&itemId=" + f.get("ID"));
				continue;
			}
			int at = atts.stream().map(a -> str(a.get("FILENAME"))).collect(java.util.stream.Collectors.toList()).indexOf(str(f.get("FILENAME")));
			if (at < 0)
				atts.add(Map.of("ID", f.get("ID"), "FILENAME", f.get("FILENAME")));
			else
				atts.set(at, Map.of("ID", f.get("ID"), "FILENAME", f.get("FILENAME")));
			// a video's player marker (vid.vidno) attached to the record is its video
			if (str(f.get("FILENAME")).endsWith(".vidno")) {
				r.put("视频文件名", f.get("FILENAME"));
				r.put("REL_ATT", List.of(Map.of("文件名称", f.get("FILENAME"))));
			}
		}
		r.put("附件信息", atts);
	}

	Map<String, Object> create(String kind, Map<String, Object> r) {
		String id = Integer.toString(nextId++);
		r.put("ID", id);
		r.put("_kind", kind);
		store.put(id, r);
		return r;
	}

	Map<String, Object> record(String kind, String id) {
		Map<String, Object> r = store.get(str(id));
		if (r == null || !(kind.equals("*") ? !"user".equals(r.get("_kind")) : kind.equals(r.get("_kind"))))
			throw new Refusal("记录不存在");
		return r;
	}

	List<Map<String, Object>> find(String kind, Map<String, String> filters) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> r : store.values()) {
			boolean ok = kind.equals("*") ? !"user".equals(r.get("_kind")) : kind.equals(r.get("_kind"));
			for (Map.Entry<String, String> f : filters.entrySet())
				ok &= f.getValue().equals(str(r.get(f.getKey())));
			if (ok)
				l.add(r);
		}
		return l;
	}

	static Map<String, Object> visible(Map<String, Object> r) {
		Map<String, Object> v = new LinkedHashMap<>(r);
		v.keySet().removeIf(k -> k.startsWith("_"));
		return v;
	}

	static Map<String, Object> toMap(JSONObject o) throws Exception {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Iterator<String> it = o.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = o.get(k);
			if (v instanceof JSONArray) {
				List<Object> l = new ArrayList<>();
				for (int i = 0; i < ((JSONArray) v).length(); i++)
					l.add(((JSONArray) v).get(i) instanceof JSONObject ? toMap(((JSONArray) v).getJSONObject(i)) : ((JSONArray) v).get(i));
				v = l;
			} else if (v instanceof JSONObject)
				v = toMap((JSONObject) v);
			m.put(k, v instanceof Number || v instanceof Boolean ? v.toString() : v);
		}
		return m;
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static String randomHex(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(Integer.toHexString(RANDOM.nextInt(16)));
		return b.toString();
	}
}
