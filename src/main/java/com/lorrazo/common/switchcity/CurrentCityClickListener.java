/*
 * Click handler for the current-city header row; it passes the app's current city name and code to
 * CityPicker.selectCity, which finishes the activity on a match.
 */
package com.lorrazo.common.switchcity;

import android.view.View;
import android.widget.Toast;

import com.lorrazo.ba.app.UserApp;

class CurrentCityClickListener implements View.OnClickListener {
    private CityPicker.CityAdapter adapter;

    CurrentCityClickListener(CityPicker.CityAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        //判断当前城市是否已经开通，若没有则只提示
        if (String.valueOf(adapter.owner.activity.cvtId).equals("610061") && !"选择到达城市".equals(adapter.owner.title)) {
            // Applies only under cvtId "610061" outside the arrival-city screen; an unopened
            // current city then only gets a toast.
            if (adapter.owner.isOpenCity(UserApp.getInstance().getCityName())) {
                adapter.owner.selectCity(UserApp.getInstance().getCityName(), UserApp.getInstance().getCityCode());
            } else {
                Toast.makeText(adapter.activity, "正在上线中，敬请期待..", Toast.LENGTH_LONG).show();
            }
        }else{
            adapter.owner.selectCity(UserApp.getInstance().getCityName(), UserApp.getInstance().getCityCode());
        }
    }
}
