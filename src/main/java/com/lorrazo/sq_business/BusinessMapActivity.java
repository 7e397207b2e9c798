package com.lorrazo.sq_business;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_events.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a shop or an event place is (extras businessaddress, businesslat, businesslng,
 * businessname, businessid, from the shop home page and the event page): its name, address and
 * coordinates. The route on the map (RouteMapHelper) needs the Baidu map SDK.
 */
public class BusinessMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_business_map);
		Map<String, Object> place = new HashMap<String, Object>();
		for (String key : new String[]{"businessaddress", "businesslat", "businesslng", "businessname", "businessid"}) {
			place.put(key, getIntent().getStringExtra(key));
		}
		CtActEnvHelper.createCtTagUIEx(this, null, place, null);
		CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("businessname"));
	}
}
