/*
 * Marks the default address in each row: after the base adapter builds the view, the row's map
 * decides the radio button image and whether the default tip is shown.
 */
package com.lorrazo.sq_address;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.sq_products.R;

import java.util.Map;

/**
 * 自定义适配器
 */
public class AddressAdapter extends BaseItemAdapter{
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<String,Object> map = getItemMap(position);
		Button btn = (Button)CtActEnvHelper.findSubviewOfCtName(view, "btn_radio");
		TextView tv = (TextView)CtActEnvHelper.findSubviewOfCtName(view, "tv_tip_default");
		// INVISIBLE rather than GONE keeps the tip's space, so rows keep the same layout.
		if(map.get("是否默认").equals("1")){
			btn.setBackgroundResource(R.drawable.radio_checked);
			tv.setVisibility(View.VISIBLE);
		}else{
			btn.setBackgroundResource(R.drawable.radio_unchecked);
			tv.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
