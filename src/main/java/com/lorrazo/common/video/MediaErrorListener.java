/*
 * Handles a player error by dismissing the activity's loading dialog, if one exists, and showing a
 * generic long toast.
 */
package com.lorrazo.common.video;

import android.media.MediaPlayer;

import com.lorrazo.ba.app.UserApp;

class MediaErrorListener implements MediaPlayer.OnErrorListener {
    private PlayVideoActivity activity;

    MediaErrorListener(PlayVideoActivity activity) {
        this.activity = activity;
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (activity.loadingDialog != null)
			UserApp.dismissDialog(activity.loadingDialog);
		UserApp.showLongToast(activity, "Failed to play video: unknown error");
		// Returning false tells MediaPlayer the error is unhandled, so it then calls the
		// completion listener, if one is set.
		return false;
	}
}
