package com.lorrazo.common.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.R;

@SuppressWarnings("deprecation")
public class PlayVideoActivity extends Activity {
	private VideoView videoView;
	private Uri videoUri;
	private MediaController mediaController;
	private AudioManager audioManager;
	ProgressDialog loadingDialog;

	/**
	 * A value of -1 means there is no pending seek, so onResume after onCreate starts from zero;
	 * any value of 0 or more is a position to restore.
	 */
	private int savedPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comm_play_vedio);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		Bundle bundle = super.getIntent().getExtras();
		String vedioUrl = bundle.getString("vedioUrl");
		loadingDialog = UserApp.createProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setIndeterminate(false);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage(UserApp.getResString("ba_msg_loading"));
		UserApp.showDialog(loadingDialog);

		videoView = (VideoView) findViewById(R.id.videoView);
		videoUri = Uri.parse(vedioUrl);
		mediaController = new MediaController(this);
		mediaController.show(0);
		videoView.setMediaController(mediaController);
		// Each listener receives this activity, so it can act on the activity's state.
		videoView.setOnPreparedListener(new MediaPreparedListener(this));
		videoView.setOnErrorListener(new MediaErrorListener(this));
		videoView.setOnCompletionListener(new MediaCompletionListener(this));
	}

	@Override
	public void onStart() {
		// The URI is set on every onStart, so playback reloads after the activity was stopped.
		// Android calls onStart before onResume, so the seek in onResume applies to the reloaded
		// video.
		videoView.setVideoURI(videoUri);
		videoView.start();
		super.onStart();
	}

	@Override
	public void onPause() {
		// Store the current playback position so that onResume can seek back to it.
		savedPosition = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (savedPosition >= 0) {
			videoView.seekTo(savedPosition);
			videoView.start();
			// The value is reset so that a later resume without a pause does not seek again.
			savedPosition = -1;
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true, which marks the event as consumed. Any other key returns what
		// the superclass decides.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_PLAY_SOUND
							| AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_PLAY_SOUND
							| AudioManager.FLAG_SHOW_UI);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public static class PlayVideoUrlParser implements AppUrlParserIntf {
		@Override
		public String getParserName() {
			return "PlayVedioUrlParser";
		}
		@Override
		public boolean gotoUrl(Context context, String url) {
			if (this.isMyUrl(url)) {
				Intent intent = new Intent(context, PlayVideoActivity.class);
				// The "vedioUrl" query value is passed through checkRepMapValue with the city info
				// map and the "${GPARAM[" / "]}" delimiters before it is handed on.
				intent.putExtra("vedioUrl",
						CtActEnvHelper.checkRepMapValue(NetUtil.getUrlParam(url, "vedioUrl"),
								UserApp.getInstance().getCityInfoMap(), "${GPARAM[", "]}", false));
				context.startActivity(intent);
				return true;
			}
			return false;
		}
		@Override
		public boolean isMyUrl(String url) {
			// This is a plain prefix test, so the sample URL matches.
			return url.startsWith(getUrlProtocol());
		}
		@Override
		public String getUrlProtocol() {
			return "app://playvideo/";
		}
		@Override
		public String getDescribe() {
			return "播放视频URL，可传url用于打开网络视频进行播放";
		}
		@Override
		public String getSampleUrl() {
			return "app://playvideo/?vedioUrl=http://xxx.yyy.com/zzz.mp4";
		}

	}

}
