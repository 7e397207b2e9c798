/*
 * Handles the outcome of the city-list network request that CityPicker.loadCityList starts when
 * the cache is skipped or empty. Cancellation and errors only show a short toast. A successful
 * load repeats the cache-hit path: store the list, annotate it, display it, then optionally start
 * location.
 */
package com.lorrazo.common.switchcity;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

class CityDataCallback implements CtDataLoader.OnCtDataEvent {
    private CityPicker owner;

    CityDataCallback(CityPicker owner) {
        this.owner = owner;
    }

    @Override
    public void onDataCanceled() {
        UserApp.showShortToast(owner.activity, "操作被中止");
    }

    @Override
    public void onDataError(String errMsg) {
        UserApp.showShortToast(owner.activity, errMsg);
    }

    @Override
    public void onDataLoaded(CtDataLoader ctLoader) {
        owner.cityList = owner.dataLoader.getCurrentDataListSS();
        owner.annotateCities(owner.cityList);
        owner.activity.showCityList(owner.cityList);
        if (owner.activity.showLocationCity) {
            owner.locateCity();
        }
    }

    @Override
    public void afterFetchData() {
    }
}
