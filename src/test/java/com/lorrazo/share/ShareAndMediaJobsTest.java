/*
 * Runs sharing, the emoji panel, voice notes and QR decoding as the app does. host builds a plain
 * activity through its full lifecycle for each test. The tests read what each feature starts, adds
 * to the window manager, puts in an EditText or returns as a result.
 */
package com.lorrazo.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.chatface.FaceFragment;
import com.lorrazo.chatface.FaceItem;
import com.lorrazo.chatface.FaceManager;
import com.lorrazo.chatvoice.VoiceInfo;
import com.lorrazo.chatvoice.VoicePlayer;
import com.lorrazo.chatvoice.VoiceRecorder;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.qrcode_scan.ScanQRCodeActivity;
import com.lorrazo.share.model.ShareContent;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/**
 * Sharing (system chooser and the platform board), the emoji panel and QR decoding, as the app runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndMediaJobsTest {

	Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void shareUrlOpensTheSystemChooser() {
		Activity host = host();
		// msg becomes EXTRA_TEXT of an ACTION_SEND intent, which is wrapped in a chooser.
		assertTrue(AppUrlManager.gotoURL(host, null, "app://share/?title=邀请&msg=一起来社区活动"));
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("一起来社区活动", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareBoardListsConfiguredPlatformsAndReportsTheFailedShare() {
		Activity host = host();
		// The board lists only platforms whose id and secret are set in APP_SETTINGS; the board
		// itself is the last window added to the host.
		UserApp.getInstance().putCityInfo("APP_SETTINGS.SHARE_ID_WEIXIN", "wx-id");
		UserApp.getInstance().putCityInfo("APP_SETTINGS.SHARE_SECRET_WEIXIN", "wx-secret");
		ShareContent content = new ShareContent();
		content.setTitle("社区活动");
		content.setText("周六义诊");
		ShareHelper.share(host, "share", "分享", "周六义诊", content);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews();
		GridView grid = (GridView) views.get(views.size() - 1).findViewById(com.lorrazo.app_share.R.id.platform_grid);
		// no QQ keys: only WeChat and its moments
		assertEquals(2, grid.getAdapter().getCount());
		// The assertion requires the failure toast after the first platform is picked.
		grid.performItemClick(null, 0, 0);
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facePanelInsertsAndDeletesWholeEmojis() {
		// The fragment finds its target EditText through the name argument, matched to the id
		// resource search. commitNow builds the fragment's view at once, so it can be queried on
		// the next line.
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(act);
		EditText input = new EditText(act);
		input.setId(com.lorrazo.common.R.id.search);
		FrameLayout panel = new FrameLayout(act);
		panel.setId(com.lorrazo.common.R.id.relative);
		root.addView(input);
		root.addView(panel);
		act.setContentView(root);
		FaceFragment face = new FaceFragment();
		Bundle args = new Bundle();
		args.putString("name", "search");
		face.setArguments(args);
		act.getSupportFragmentManager().beginTransaction().add(panel.getId(), face).commitNow();
		ViewPager pager = (ViewPager) face.getView().findViewById(com.lorrazo.chatface.R.id.pager);
		assertEquals(9, pager.getAdapter().getCount());
		// Idling lets the pager create its page views. The loop then picks the page whose first
		// item is the [呵呵] emoji, since pages are not assumed to appear in order.
		shadowOf(Looper.getMainLooper()).idle();
		GridView page = null;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof GridView
					&& "[呵呵]".equals(((FaceItem) ((GridView) pager.getChildAt(i)).getAdapter().getItem(0)).getText()))
				page = (GridView) pager.getChildAt(i);
		// Item 0 inserts the emoji text with an ImageSpan over it. Clicking position 20 then
		// removes the whole token at once, leaving the field empty.
		page.performItemClick(page.getAdapter().getView(0, null, page), 0, 0);
		assertEquals("[呵呵]", input.getText().toString());
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		page.performItemClick(page.getAdapter().getView(20, null, page), 20, 20);
		assertEquals("", input.getText().toString());
	}

	@Test
	public void messagesShowKnownEmojisAsImages() {
		// The known four-character token gets one ImageSpan from 1 to 5, while the unknown
		// bracketed text stays plain.
		Spanned s = new FaceManager().toSpannable(UserApp.getInstance(), "早[呵呵]好[没有这个]", 20);
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(1, s.getSpanStart(spans[0]));
		assertEquals(5, s.getSpanEnd(spans[0]));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scanReadsACodeFromAnAlbumPicture() throws Exception {
		Activity host = host();
		assertTrue(AppUrlManager.gotoURL(host, null, "act://" + ScanQRCodeActivity.class.getName() + "/"));
		Intent start = shadowOf(host).getNextStartedActivity();
		Activity scan = Robolectric.buildActivity(ScanQRCodeActivity.class, start).setup().get();
		// The album button is found by its tag and starts ACTION_GET_CONTENT for a result.
		scan.getWindow().getDecorView().findViewWithTag("cmd://album/").performClick();
		Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// The QR bitmap is drawn pixel by pixel from the BitMatrix, black where a module is set
		// and white elsewhere.
		BitMatrix m = new QRCodeWriter().encode("act://myKeys/?id=7", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				bm.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
		File f = new File(scan.getCacheDir(), "qr.png");
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Returning the picked file makes the screen decode it, set RESULT_SUCCESS with the
		// decoded text as its result, and finish.
		shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scan.isFinishing());
		Intent result = shadowOf(scan).getResultIntent();
		assertNotNull(result);
		assertEquals(CodeUtils.RESULT_SUCCESS, result.getIntExtra(CodeUtils.RESULT_TYPE, 0));
		assertEquals("act://myKeys/?id=7", result.getStringExtra(CodeUtils.RESULT_STRING));
	}

	@Test
	public void voiceIsRecordedThenPlayedBack() throws Exception {
		Activity host = host();
		// stopRecording returns a value no smaller than startRecording's, and the file's folder is
		// the .record directory under app storage.
		long start = VoiceRecorder.startRecording("v1.amr");
		assertTrue(VoiceRecorder.stopRecording() >= start);
		String path = UserApp.getAppStorageDir() + "/.record/v1.amr";
		assertTrue(new File(path).getParentFile().isDirectory());
		// Registering a 1000 ms media entry for the path lets the shadow player play it. After two
		// seconds playback has ended: isPlay is false and the icon is visible again.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		VoiceInfo voice = new VoiceInfo(new HashMap<String, Object>());
		ImageView icon = new ImageView(host);
		ProgressBar playing = new ProgressBar(host);
		playing.setVisibility(View.GONE);
		VoicePlayer.play(voice, path, icon, playing);
		assertTrue(voice.isPlay());
		assertEquals(View.VISIBLE, playing.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(voice.isPlay());
		assertEquals(View.VISIBLE, icon.getVisibility());
	}
}
