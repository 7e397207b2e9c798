/*
 * Dismisses the activity's loading dialog once the player reports it is prepared; it does not
 * start playback itself.
 */
package com.lorrazo.common.video;

import android.media.MediaPlayer;

import com.lorrazo.ba.app.UserApp;

class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    private PlayVideoActivity activity;

    MediaPreparedListener(PlayVideoActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (activity.loadingDialog != null)
			UserApp.dismissDialog(activity.loadingDialog);
	}
}
