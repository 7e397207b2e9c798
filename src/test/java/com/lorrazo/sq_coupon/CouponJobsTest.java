package com.lorrazo.sq_coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.AppJobsTest;

/**
 * The coupon jobs through the app's own screens: the coupon forms (their rules and what they hand
 * back to the publishing screen) and the user's coupon lists by state against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest extends AppJobsTest {
	@Before
	public void setUp() {
		// the forms are submitted again at once, faster than a finger taps twice
		CtActEnvHelper.setClickDelayTime(0);
	}

	@After
	public void tearDown() {
		CtActEnvHelper.setClickDelayTime(500);
	}

	Activity open(String url) throws Exception {
		AppUrlManager.gotoURL(host, null, url);
		return follow("nothing started by " + url);
	}

	static void submit(Activity act, String cmd) {
		CtActEnvHelper.findViewByTag(act.getWindow().getDecorView(), cmd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void couponFormHandsTheCouponBack() throws Exception {
		Activity form = open("act://create_coupon/?dpId=7");
		assertEquals(SqCreateCouponActivity.class, form.getClass());
		submit(form, "cmd://create_coupon/");
		assertEquals("优惠券面值不能为空", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(form, "et_denomination", "10");
		CtActEnvHelper.setViewValue(form, "et_useconditions", "100");
		CtActEnvHelper.setViewValue(form, "et_couponstock", "0");
		CtActEnvHelper.setViewValue(form, "et_couponlimit", "1");
		submit(form, "cmd://create_coupon/");
		assertEquals("库存必须大于0", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(form, "et_couponstock", "50");
		submit(form, "cmd://create_coupon/");
		assertTrue(form.isFinishing());
		Intent result = shadowOf(form).getResultIntent();
		assertEquals("0", result.getStringExtra("addparam_typeId"));
		assertEquals("10", result.getStringExtra("addparam_denomination"));
		assertEquals("100", result.getStringExtra("addparam_useConditions"));
		assertEquals("7", result.getStringExtra("addparam_dpId"));
	}

	@Test
	public void cashCouponPricedAboveItsValueIsRefused() throws Exception {
		Activity form = Robolectric.buildActivity(SqCreateGroupCouponActivity.class,
				new Intent(host, SqCreateGroupCouponActivity.class).putExtra("dpId", "7")).setup().get();
		CtActEnvHelper.setViewValue(form, "et_denomination", "10");
		CtActEnvHelper.setViewValue(form, "et_money", "12");
		submit(form, "cmd://create_coupon/");
		assertEquals("购买金额不能大于券面值", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(form, "et_money", "8");
		CtActEnvHelper.setViewValue(form, "et_couponstock", "30");
		CtActEnvHelper.setViewValue(form, "et_couponlimit", "2");
		CtActEnvHelper.setViewValue(form, "et_time", "2030-05-01 09:00:00");
		CtActEnvHelper.setViewValue(form, "et_endtime", "2030-04-01 09:00:00");
		submit(form, "cmd://create_coupon/");
		assertEquals("购买结束时间必须大于购买开始时间", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(form, "et_endtime", "2030-06-01 09:00:00");
		submit(form, "cmd://create_coupon/");
		Map<String, Object> coupon = DataUtil.parseMap(shadowOf(form).getResultIntent().getStringExtra("map"));
		assertEquals("8", coupon.get("addparam_money"));
		assertEquals("30", coupon.get("addparam_couponStock"));
	}

	@Test
	public void groupBuyEventWithLadderPricesIsPublished() throws Exception {
		final SqPublishGroupConponActivity pub = (SqPublishGroupConponActivity) open("act://sq_publish_groupcoupon/?dpId=7");
		pub.onActivityResult(10004, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		CtActEnvHelper.findViewOfCtName(pub, "select_sort").performClick();
		waitFor(() -> pub.rangeItems.size() > 0);
		pub.onItemSelected(0);
		CtActEnvHelper.setViewValue(pub, "et_title", "大米团购");
		CtActEnvHelper.setViewValue(pub, "et_address", "小区东门");
		CtActEnvHelper.setViewValue(pub, "et_context", "十人成团");
		CtActEnvHelper.setViewValue(pub, "et_time", "2030-05-01 09:00:00");
		CtActEnvHelper.setViewValue(pub, "et_cfare", "60");
		CtActEnvHelper.setViewValue(pub, "et_couponstock", "100");
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		assertEquals("团购券活动至少需要包含一张团购券", ShadowToast.getTextOfLatestToast());

		CtActEnvHelper.findViewOfCtName(pub, "ll_addCoupon").performClick();
		ListView tiers = (ListView) CtActEnvHelper.findViewOfCtName(pub, "lv_groupconpon");
		View tier = tiers.getAdapter().getView(0, null, tiers);
		((TextView) CtActEnvHelper.findSubviewOfCtName(tier, "et_number")).setText("10");
		((TextView) CtActEnvHelper.findSubviewOfCtName(tier, "et_fare")).setText("50");
		CtActEnvHelper.findViewOfCtName(pub, "creat_plaza").performClick();
		waitFor(pub::isFinishing);
		assertEquals("创建成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myCouponListsShowTheirStates() throws Exception {
		final Activity login = open("act://" + com.lorrazo.sq_account.WisqLoginActivity.class.getName() + "/");
		CtActEnvHelper.setViewValue(login, "account_name", "admin");
		CtActEnvHelper.setViewValue(login, "account_password", "admin123");
		CtActEnvHelper.findViewOfCtName(login, "login_Bt").performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		final Activity mine = open("act://sq_myCouponList/");
		assertEquals(MyCouponActivity.class, mine.getClass());
		assertTrue(shows(mine.getWindow().getDecorView(), "已过期"));
		waitFor(() -> shows(mine.getWindow().getDecorView(), "没有优惠劵"));

		final Activity group = open("act://sq_mygroupCouponList/?couponType=1");
		assertEquals(MyGroupCouponActivity.class, group.getClass());
		assertTrue(shows(group.getWindow().getDecorView(), "我的代金券"));
		waitFor(() -> shows(group.getWindow().getDecorView(), "没有代金劵"));

		final Activity offers = open("act://sq_activitysAggregate/?title=" + java.net.URLEncoder.encode("店庆优惠", "UTF-8"));
		assertEquals(CouponEventsActivity.class, offers.getClass());
		assertTrue(shows(offers.getWindow().getDecorView(), "店庆优惠"));
		waitFor(() -> shows(offers.getWindow().getDecorView(), "没有优惠劵"));
	}
}
