/*
 * Feeds successful CvtDataLoader results back into the bar by calling applyLoadedData; errors,
 * cancellation and the after-fetch event do nothing, so a failed load leaves the old ads rotating.
 */
package com.lorrazo.common.helpers;

import com.lorrazo.ba.ctact.CtDataLoader;

class NotifyBarDataListener implements CtDataLoader.OnCtDataEvent {
    private final NotifyBar notifyBar;

    NotifyBarDataListener(NotifyBar notifyBar) {
        this.notifyBar = notifyBar;
    }

    @Override
    public void afterFetchData() {
    }

    @Override
    public void onDataError(String msg) {
    }

    @Override
    public void onDataLoaded(CtDataLoader loader) {
        notifyBar.applyLoadedData();
    }

    @Override
    public void onDataCanceled() {
    }
}
