/*
 * Click handler bound to one city row; it passes that row's NAME and CITY_CODE to
 * CityPicker.selectCity, which closes the picker on a match.
 */
package com.lorrazo.common.switchcity;

import android.view.View;
import android.widget.Toast;

import java.util.Map;

class CityItemClickListener implements View.OnClickListener {
    private CityPicker.CityAdapter adapter;
    private final Map cityInfo;

    CityItemClickListener(CityPicker.CityAdapter adapter, Map cityInfo) {
        this.adapter = adapter;
        this.cityInfo = cityInfo;
    }

    @Override
    public void onClick(View v) {
        //判断手动选择的城市是否已经开通，若没有则提示，不进行界面跳转
        if (String.valueOf(adapter.owner.activity.cvtId).equals("610061") && !"选择到达城市".equals(adapter.owner.title)) {
            if (adapter.owner.isOpenCity((String) cityInfo.get("NAME"))) {
                adapter.owner.selectCity((String) cityInfo.get("NAME"),
                        (String) cityInfo.get("CITY_CODE"));
            } else {
                // An unopened city only gets this toast; nothing is stored and the activity stays
                // on screen.
                Toast.makeText(adapter.activity, "正在上线中，敬请期待..", Toast.LENGTH_LONG).show();
            }
        }else{
            adapter.owner.selectCity((String) cityInfo.get("NAME"),
                    (String) cityInfo.get("CITY_CODE"));
        }
    }
}
