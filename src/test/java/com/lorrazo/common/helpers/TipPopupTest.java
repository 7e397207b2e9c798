/*
 * Checks PopupHelper's operation tip for one screen. A PopupConfig registered under the activity's
 * class name shows a popup when the screen is set up, and records the config's version in app
 * params under the config's key. A second screen of the same class does not show it again, even
 * after the config's shown flag is reset. popupConfigs is static, so the test clears it in
 * finally.
 */
package com.lorrazo.common.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorrazo.account.UserAgreementActivity;
import com.lorrazo.ba.app.UserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * A screen's operation tip pops up on its first resume under a configured version, and not again.
 */
@RunWith(RobolectricTestRunner.class)
public class TipPopupTest {

	/**
	 * Lets 300 ms of main-looper time pass, then counts the windows added to the activity whose
	 * tree holds a platform_grid view; that view is how the tip's window is recognised.
	 */
	int popupsOver(Activity act) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
		int n = 0;
		for (View v : views)
			if (v.findViewById(com.lorrazo.app_share.R.id.platform_grid) != null)
				n++;
		return n;
	}

	@Test
	public void tipShowsOncePerVersion() {
		PopupHelper.PopupConfig tip = new PopupHelper.PopupConfig();
		tip.key = "agreement";
		tip.layoutName = "custom_board";
		tip.version = "2";
		PopupHelper.popupConfigs.put(UserAgreementActivity.class.getName(), tip);
		try {
			Intent open = new Intent(UserApp.getInstance(), UserAgreementActivity.class);
			Activity first = Robolectric.buildActivity(UserAgreementActivity.class, open).setup().get();
			assertEquals(1, popupsOver(first));
			// The version lands under the OPERATION_TIP_POPUPED_VERSION prefix plus the config's
			// key.
			assertEquals("2", UserApp.getInstance().getAppParam("APP_CONFIG.OPERATION_TIP_POPUPED_VERSION.agreement", null));
			// Clearing shown leaves the stored version as the only thing that can block the second
			// popup.
			tip.shown = false;
			Activity again = Robolectric.buildActivity(UserAgreementActivity.class, open).setup().get();
			// still only the first screen's tip: the stored version stops a second one
			assertEquals(1, popupsOver(again));
		} finally {
			PopupHelper.popupConfigs.clear();
		}
	}
}
