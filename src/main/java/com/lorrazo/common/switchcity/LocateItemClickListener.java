/*
 * Click handler for the location header row; it selects the located city by name alone, passing a
 * null code so selectCity accepts any row with that name.
 */
package com.lorrazo.common.switchcity;

import android.view.View;
import android.widget.Toast;

import com.lorrazo.ba.app.UserApp;

class LocateItemClickListener implements View.OnClickListener {
    private CityPicker.CityAdapter adapter;

    LocateItemClickListener(CityPicker.CityAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Does nothing until a location city is known and the list has loaded, so selectCity never
        // runs with a null cityList from here.
        if (!"".equals(UserApp.getInstance().getLocationCity())
                && UserApp.getInstance().getLocationCity() != null
                && adapter.owner.cityList != null) {

            //判断定位城市是否已经开通，若没有则只提示
            if (String.valueOf(adapter.owner.activity.cvtId).equals("610061") && !"选择到达城市".equals(adapter.owner.title)) {
                // Under cvtId "610061" outside the arrival-city screen, an unopened located city
                // only gets a toast.
                if (adapter.owner.isOpenCity(UserApp.getInstance().getLocationCity())) {
                    adapter.owner.selectCity(UserApp.getInstance().getLocationCity(), null);
                } else {
                    Toast.makeText(adapter.activity, "正在上线中，敬请期待..", Toast.LENGTH_LONG).show();
                }
            }else{
                adapter.owner.selectCity(UserApp.getInstance().getLocationCity(), null);
            }
        }
    }
}
