package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加规格: a local form; the spec goes back as the "map" extra (addparam_* fields) and is saved
 * with the goods (cvId 710842).
 */
public class SqCreateSpecActivity extends Activity {
	private String shopId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_create_spec);
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity act, View view, String url) {
				if (url.startsWith("cmd://create_spec/")) {
					submitSpec();
					return true;
				}
				return false;
			}
		});
		// Read after the UI is built; only used at submit time.
		shopId = getIntent().getStringExtra("dpId");
	}

	private void submitSpec() {
		String describe = CtActEnvHelper.getCtViewValue(this, "et_describe");
		String money = CtActEnvHelper.getCtViewValue(this, "et_money");
		// Price is optional; only description, money and stock are checked.
		String price = CtActEnvHelper.getCtViewValue(this, "et_price");
		String stock = CtActEnvHelper.getCtViewValue(this, "et_stock");
		// Only the first failing check is shown, and the form stays open for correction.
		if ("".equals(describe)) {
			UserApp.showMessage("规格描述不能为空");
		} else if ("".equals(money)) {
			UserApp.showMessage("价格不能为空");
		} else if ("".equals(stock) || DataUtil.toInt(stock) <= 0) {
			UserApp.showMessage("库存必须大于0");
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("addparam_describe", describe);
			map.put("addparam_money", money);
			// An empty price takes the money value; for example money 20 with no price gives
			// addparam_price 20.
			map.put("addparam_price", "".equals(price) ? money : price);
			map.put("addparam_stock", stock);
			map.put("addparam_dpId", shopId);
			Intent intent = new Intent();
			// The map goes back as one string made by DataUtil.mapToString.
			intent.putExtra("map", DataUtil.mapToString(map));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
