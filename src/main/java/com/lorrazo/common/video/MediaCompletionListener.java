/*
 * Closes the video player activity given at construction as soon as playback reaches its end.
 */
package com.lorrazo.common.video;

import android.media.MediaPlayer;

class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    private PlayVideoActivity activity;

    MediaCompletionListener(PlayVideoActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		activity.finish();
	}

}
