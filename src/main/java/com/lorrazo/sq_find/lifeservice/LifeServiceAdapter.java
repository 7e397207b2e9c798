/*
 * Binds a list of service entries, each a map holding at least NAME and ID, into rows with an icon
 * and a name, and routes each row tap by that name. Six fixed names open app routes through
 * UserApp.gotoUrlCtx, and any other name opens SqLifeServiceSubListActivity with the row's ID as
 * typeId and its name as title. The list is shared with the owning activity, which refills it and
 * then calls notifyDataSetChanged.
 */
package com.lorrazo.sq_find.lifeservice;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

public class LifeServiceAdapter extends BaseAdapter{
	private Context context;
	private List<Map<String, Object>> items;
	/**
	 * A value of 1 gives every row the sq_wwxd icon, and any other value gives sq_instructions.
	 */
	private int listType=0;
	
	public LifeServiceAdapter(Context cxt,List<Map<String, Object>> data,int type) {
		context = cxt;
		items = data;
		listType = type;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Recycled rows reuse the holder stored as the view's tag, and new rows inflate
		// act_sq_lifeservice_item through ViewHolder.
		if (convertView == null) {
			holder = new ViewHolder(context, R.layout.act_sq_lifeservice_item);
			convertView = holder.getRootView();
		} else
			holder = (ViewHolder) convertView.getTag();
		TextView tvName = (TextView) holder.findView(R.id.tv_name);
		ImageView img = (ImageView) holder.findView(R.id.img);
		if(listType==1) {
			img.setImageResource(R.drawable.sq_wwxd);
		}else {
			img.setImageResource(R.drawable.sq_instructions);
		}
		
		final String itemName = DataUtil.toText(items.get(position).get("NAME"));
		tvName.setText(itemName);
		
		// The listener is replaced on each bind, so a recycled row always routes by the name at
		// its current position, not by the name it first showed.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(itemName.equals("政务服务") || itemName.equals("党员服务")) {
					UserApp.gotoUrlCtx(context, "act://committee/?checkChooseOrg=1&checkCommittee=1&title="+itemName);
				}else if(itemName.equals("生活服务")) {
					UserApp.gotoUrlCtx(context, "act://convenience/?title="+itemName);
				}else if(itemName.equals("关爱服务")){
					UserApp.gotoUrlCtx(context, "act://sixLifeService/?pageType=1");
				}else if(itemName.equals("微心愿")){
					UserApp.gotoUrlCtx(context, "act://wishList/?checkLogin=4&checkChooseOrg=1&pageType=0&title="+itemName);
				}else if(itemName.equals("微救助")){
					UserApp.gotoUrlCtx(context, "act://send_secretary/?checkLogin=4&checkChooseOrg=1&title="+itemName);
				}else if(itemName.equals("微行动")){
					UserApp.gotoUrlCtx(context, "act://micro_action/?checkLogin=4&checkChooseOrg=1&pageType=0&title="+itemName);
				}else{
					
					// Names without a fixed route fall through to here. The ID is converted to a
					// string because the sub-list activity reads typeId with getStringExtra.
					Intent intent =new Intent(context, SqLifeServiceSubListActivity.class);
					intent.putExtra("typeId", DataUtil.toStr(items.get(position).get("ID")));
					intent.putExtra("title", itemName);
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

}
