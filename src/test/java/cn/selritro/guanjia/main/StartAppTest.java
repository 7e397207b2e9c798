/*
 * Drives the app from its manifest launcher to the main screen under Robolectric, against a
 * StandInServer started before every test and stopped after. Before anything starts, the app's
 * server address is pointed at that server and a BluetoothLeService binder is registered. follow
 * turns the last startActivity into a built, resumed activity, and launch starts the launcher and
 * follows it once. show dumps a screen's texts and a PNG. The tests cover repeat starts, the
 * splash ad read from the image cache, the ad's link, a main screen entry, and QR scanning from
 * the album.
 */
package cn.selritro.guanjia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selritro.guanjia.R;
import com.dortador.sdk.bluetooth.BluetoothLeService;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.qrcode_scan.ScanQRCodeActivity;
import com.lorrazo.sq_common.activity.SqWebViewActivity;
import com.lorrazo.sq_account.LrMeActivity;
import com.lorrazo.sq_message.contacts.ContactInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The program's start under Robolectric, its host here: the stand-in server runs, the app is pointed at it through
 * its serverAddr setting, the manifest's launcher starts, the splash finishes and the main screen shows. Run alone
 * (README) it prints the resumed screen's class and texts and writes target/screens/*.png; with -Dopen=URL it then
 * opens that URL from the running app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	/**
	 * A fresh server for every test; its baseUrl is what the app requests and what the test itself
	 * downloads from.
	 */
	StandInServer server;
	Application app;

	@Before
	public void setUp() {
		server = StandInServer.start();
		// Cast to Application so the Robolectric shadow calls below work on the app object.
		app = (Application) UserApp.getInstance();
		// Set before any activity is built, so every request the screens make goes to this test's
		// server.
		UserApp.setServerAddr(server.baseUrl());
		// the system binds the door lock's Bluetooth service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
	}

	@After
	public void tearDown() {
		// Stopped after every test, pass or fail, so the next test starts its own server.
		server.stop();
	}

	/** Builds and resumes the activity that the last start asked for. */
	Activity follow() throws Exception {
		// Idling first runs main-thread work posted so far, so a start that was posted rather than
		// made directly is recorded too.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity pops the intent, so each started activity is followed once; when
		// nothing started it is null and the next line throws.
		Intent next = shadowOf(app).getNextStartedActivity();
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and visible, so the returned
		// screen has its views.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	Activity launch() throws Exception {
		// The launcher class is read from the manifest, so the test follows whichever activity is
		// declared as launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// The launcher itself is built and left; only the activity it starts next is returned.
		Robolectric.buildActivity(cls, launcher).setup();
		return follow();
	}

	@Test
	public void startShowsMainScreen() throws Exception {
		Activity act = show(launch());
		assertEquals(MainActivity.class, act.getClass());
		// Without -Dopen the test ends after the main screen check.
		String url = System.getProperty("open");
		if (url != null && url.length() > 0) {
			AppUrlManager.gotoURL(act, null, url);
			// The opened URL must start an activity, or follow fails.
			show(follow());
		}
	}

	@Test
	public void repeatStartOfSameVersionGoesStraightToMain() throws Exception {
		launch();
		// After one launch the stored version is "1.0", which the second launch below relies on to
		// go straight to MainActivity.
		assertEquals("1.0", app.getSharedPreferences("Version", Context.MODE_PRIVATE).getString("version", ""));
		// the main screen's notice bar keeps the server's ads for the splash
		for (int i = 0; i < 50 && UserApp.getInstance().getAppParam("AD_DATA_LIST", null) == null; i++) {
			// Polls at most 50 times at 100 ms, about 5 s, idling the looper each time so the
			// notice bar's background result reaches the app params.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The cached ad list must hold this notice's title; it stays cached for the next start.
		assertTrue(UserApp.getInstance().getAppParam("AD_DATA_LIST", "").contains("停水通知"));
		// The second start of the same version lands on MainActivity.
		assertEquals(MainActivity.class, launch().getClass());
	}

	@Test
	public void splashShowsTheAdPictureTheNoticeBarCached() throws Exception {
		// Empty extra fields give an ad with only a name and a picture, and no click link.
		Activity splash = splashWithAd("广告", "");
		ImageView ad = (ImageView) splash.findViewById(R.id.launch);
		// 90 is the width of the PNG that splashWithAd put in the cache, so the splash decoded
		// those cached bytes.
		assertEquals(90, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
		// skipping the ad stops its countdown
		splash.findViewById(R.id.tv_jump).performClick();
	}

	/** The splash showing an ad, named so, whose picture the notice bar has downloaded into the image cache; more holds the ad's other JSON fields. */
	private Activity splashWithAd(String name, String more) throws Exception {
		// The URL serves as the cache key and as the ad's AD_IMAGE_URL; the cache is filled before
		// the splash is built so the picture is already there.
		String url = server.baseUrl() + "/ad.png";
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Stored under the key UserApp.getCacheKey derives from the URL, in the table and group
		// CtWebImageLoader's cache uses.
		UserApp.getInstance().putDataEx(CtWebImageLoader.TABLE_CT_IMG_CACHE, "common_image", UserApp.getCacheKey(url), png.toByteArray(), 60000);
		// more is spliced in right after the image URL, so it must begin with a comma, as in
		// ,"CLICKURL":"...".
		UserApp.getInstance().setAppParam("AD_DATA_LIST", "{\"data\":[{\"NAME\":\"" + name + "\",\"AD_IMAGE_URL\":\"" + url + "\"" + more + "}]}");
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Lets the splash's posted work run before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	@Test
	public void tappingTheSplashAdOpensItsWholeLink() throws Exception {
		Activity splash = splashWithAd("停水通知", ",\"CLICKURL\":\"http://example.invalid/notice?id=60&from=splash\"");
		// Tapping the ad picture must open SqWebViewActivity with the whole CLICKURL, query
		// included, and the ad's NAME as title.
		splash.findViewById(R.id.launch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(SqWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://example.invalid/notice?id=60&from=splash", web.getStringExtra("url"));
		assertEquals("停水通知", web.getStringExtra("title"));
	}

	@Test
	public void mainScreenEntryOpensItsScreen() throws Exception {
		Activity main = launch();
		// findText returns null when no text matches exactly, and performClick then throws.
		View me = findText(main.getWindow().getDecorView(), "我的");
		me.performClick();
		assertEquals(LrMeActivity.class, follow().getClass());
	}

	@Test
	public void scanOnTheMainScreenOpensAnAppUrlOrTellsTheFailure() throws Exception {
		Activity main = launch();
		// the admin's QR code as their phone's 二维码 shows it, photographed into the album
		File qr = new File(app.getCacheDir(), "qr.png");
		// The QR image is downloaded from the server and saved to the cache dir, so the scanner
		// decodes a real picture from a file.
		try (InputStream in = new URL(server.baseUrl() + "/ct/utf8cv.nx?cvId=11627&itemId=1&userId=1").openStream()) {
			Files.copy(in, qr.toPath());
		}
		scan(main, qr);
		// the scanned app URL opens once the user confirms it
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity card = follow();
		assertEquals(ContactInfoActivity.class, card.getClass());
		// The card gets the scanned user's id extra, matching the 1 in the request above.
		assertEquals("1", card.getIntent().getStringExtra("id"));

		File blank = new File(app.getCacheDir(), "blank.png");
		try (FileOutputStream out = new FileOutputStream(blank)) {
			// A blank 60x60 image holds no code, so this scan fails and a toast reports it.
			Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the second tap on 扫一扫 comes after the app's click delay (CtActEnvHelper.canViewClick)
		Thread.sleep(600);
		// The main screen is reused, so the second scan goes through the same 扫一扫 entry.
		scan(main, blank);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("解析二维码失败"));
	}

	/** Taps 扫一扫, picks the picture from the album in the scanner, and hands its reply to the main screen. */
	void scan(Activity main, File picture) throws Exception {
		// Needs a TextView whose text is exactly 扫一扫 under the decor view.
		findText(main.getWindow().getDecorView(), "扫一扫").performClick();
		// The scanner was started for a result; that intent is kept so receiveResult below matches
		// the main screen's request.
		Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity scan = Robolectric.buildActivity(ScanQRCodeActivity.class, start).setup().get();
		scan.getWindow().getDecorView().findViewWithTag("cmd://album/").performClick();
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The scanner's result code and intent are passed on unchanged, as the system would
		// deliver them.
		shadowOf(main).receiveResult(start, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
	}

	View findText(View v, String text) {
		// Depth first, first match wins; the text must be equal, so 扫一扫 inside a longer label is
		// not found.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Prints the screen's class and visible texts and writes a PNG of it. */
	Activity show(Activity act) throws Exception {
		View root = act.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Resumed: " + act.getClass().getName() + "\n" + texts);
		// A screen never laid out has zero size, and Bitmap.createBitmap rejects a zero width, so
		// it is laid out at 480x800 first.
		if (root.getWidth() == 0)
			root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// Named by the simple class name, so a second screen of the same class overwrites the
		// first PNG.
		File png = new File("target/screens/" + act.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
		return act;
	}

	void collectTexts(View v, StringBuilder out) {
		// Hidden views and all their children are skipped, so only what the screen shows is
		// printed.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
