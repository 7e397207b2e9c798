/*
 * Performs each rotation step for a what-8001 message: unless a video is playing, it tries up to
 * adList.size() ads starting at adIndex and stops at the first one showNextAd reports as done.
 */
package com.lorrazo.common.helpers;

import android.os.Handler;
import android.os.Message;

class NotifyBarHandler extends Handler {
    private final NotifyBar notifyBar;

    NotifyBarHandler(NotifyBar notifyBar) {
        this.notifyBar = notifyBar;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 8001) {
            try {
                if (notifyBar.adList != null && (notifyBar.adVideoView == null || !notifyBar.adVideoView.isPlaying())) {
                    final int adCount = notifyBar.adList.size();
                    for (int i = 0; i < adCount; i++) {
                        final boolean goon = notifyBar.showNextAd();
                        // The index moves on even after a successful show, so the next step starts
                        // with the following ad; e.g. with 3 ads and index 2 uncached, it tries 2,
                        // then 0, leaving the index at 1.
                        notifyBar.adIndex++;
                        synchronized (notifyBar.adList) {
                            if (notifyBar.adIndex > notifyBar.adList.size() - 1) {
                                notifyBar.adIndex = 0;
                            }
                        }
                        if (goon) break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Re-schedule the next message
            notifyBar.rotateHandler.sendMessageDelayed(Message.obtain(notifyBar.rotateHandler, 8001), notifyBar.rotateIntervalMillis);
        }
        super.handleMessage(msg);
    }
}
