/*
 * When the ad video finishes, queues the bar's next rotation step (message what 8001) to run 500
 * ms later.
 */
package com.lorrazo.common.helpers;

import android.media.MediaPlayer;
import android.os.Message;

import com.lorrazo.ba.app.UserApp;

class AdVideoCompletionListener implements MediaPlayer.OnCompletionListener {
    private final NotifyBar notifyBar;

    AdVideoCompletionListener(NotifyBar notifyBar) {
        this.notifyBar = notifyBar;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (NotifyBar.debugEnabled) UserApp.logDebug("playing ad_video finish.");
        // Removing any queued step first leaves a single pending message, so an earlier one cannot
        // cut the 500 ms pause short.
        if (notifyBar.rotateHandler.hasMessages(8001)) {
            notifyBar.rotateHandler.removeMessages(8001);
        }
        notifyBar.rotateHandler.sendMessageDelayed(Message.obtain(notifyBar.rotateHandler, 8001), 500);
    }
}
