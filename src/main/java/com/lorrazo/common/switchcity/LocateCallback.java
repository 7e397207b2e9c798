/*
 * Receives device location results started by CityPicker.locateCity, stores the resolved city as
 * the app's location city and shows progress or the outcome in the picker's statusView. Each
 * callback does nothing while owner.locator is null.
 */
package com.lorrazo.common.switchcity;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.PagedLoader;

import java.util.Map;

class LocateCallback implements PagedLoader.LocationCallback {
    private CityPicker owner;

    LocateCallback(CityPicker owner) {
        this.owner = owner;
    }

    @Override
    public void onLocation(double lat, double lon, String city, String addr) {
        if (owner.locator == null)
            return;
        // An empty city counts as a failed lookup; only the header text changes.
        if (city == null || city.length() == 0) {
            if (owner.statusView != null) {
                owner.statusView.setText("定位失败");
            }
            return;
        }
        if (owner.cityList == null || city == null) {
            return;
        }
        // Matches by CITY_CODE, NAME or NAME plus 市 and stores the list's NAME, so a later
        // selectCity by name finds the row; e.g. 南京市 is stored as 南京.
        String cityTmp = city.trim();
        for (Map<String,String> cityInfo: owner.cityList) {
            if (cityTmp.equals(cityInfo.get("CITY_CODE")) || cityTmp.equals(cityInfo.get("NAME")) || cityTmp.equals(cityInfo.get("NAME")+"市")) {
                UserApp.getInstance().setLocationCity(cityInfo.get("NAME"));
                if (owner.statusView != null) {
                    owner.statusView.setText(UserApp.getInstance().getLocationCity());
                }
                return;
            }
        }
        // A city not in the list is stored as reported, trimmed.
        UserApp.getInstance().setLocationCity(cityTmp);
        if (owner.statusView != null) {
            owner.statusView.setText(cityTmp);
        }
    }

    @Override
    public void onComplete() {
        if (owner.locator == null)
            return;
        if (owner.statusView != null)
            owner.statusView.setText("已取消定位");
    }

    @Override
    public void onError(String message) {
        if (owner.locator == null)
            return;
        if (owner.statusView != null)
            owner.statusView.setText("定位出错");
        UserApp.showShortToast(owner.activity, message);
    }
}
