/*
 * Runs on a worker thread to fetch the pending ad file named by the shared static currentAdUrl
 * through CtWebFileLoader with its async task turned off, then clears that URL so another download
 * can start.
 */
package com.lorrazo.common.helpers;

import com.lorrazo.ba.ctact.CtWebFileLoader;

class AdDownloadRunnable implements Runnable {
    private final NotifyBar notifyBar;

    AdDownloadRunnable(NotifyBar notifyBar) {
        this.notifyBar = notifyBar;
    }

    @Override
    public void run() {
        String aurl = NotifyBar.currentAdUrl;
        if (null != aurl) {
            CtWebFileLoader cwFile = new CtWebFileLoader();
            cwFile.loadingMessage = null;
            cwFile.dontUseAsyncTask = true;
            cwFile.init(notifyBar.activity, null, aurl);
            NotifyBar.currentAdUrl = null;
        }
    }
}
