/*
 * On a video playback error, logs the codes when debugging, queues the next rotation step 500 ms
 * later in the same way as on completion, and stops playback.
 */
package com.lorrazo.common.helpers;

import android.media.MediaPlayer;
import android.os.Message;

import com.lorrazo.ba.app.UserApp;

class AdVideoErrorListener implements MediaPlayer.OnErrorListener {
    private final NotifyBar notifyBar;

    AdVideoErrorListener(NotifyBar notifyBar) {
        this.notifyBar = notifyBar;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (NotifyBar.debugEnabled) UserApp.logDebug("playing ad_video error: " + Integer.toString(what) + "," + Integer.toString(extra));
        if (notifyBar.rotateHandler.hasMessages(8001)) {
            notifyBar.rotateHandler.removeMessages(8001);
        }
        notifyBar.rotateHandler.sendMessageDelayed(Message.obtain(notifyBar.rotateHandler, 8001), 500);
        notifyBar.adVideoView.stopPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
