/*
 * Binds each service post map to a ListView row, with tag-bound fields, an optional first
 * attachment picture, and a click that opens SqServiceInfoActivity2. The click passes the post's
 * ID, its title and a jurisdiction string worked out at tap time by matching the post's "QID"
 * against ids from OrgPrefs.
 */
package com.lorrazo.sq_find.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

public class ServiceItemAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list itself rather than a copy, so changes made by the caller appear on
	 * the next rebind.
	 */
	private List<Map<String, Object>> items = null;
	private Activity activity = null;
	
	public ServiceItemAdapter(Activity context, List<Map<String, Object>> data) {
		activity = context;
		items 	 = data;
	}
	
	@Override
	public int getCount() {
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
	@SuppressLint({ "ViewHolder", "InflateParams" })
	public View getView(int position, View contentView, ViewGroup arg2) {
		ViewHolder holder;
		// A recycled row's holder is read back from the row's tag.
		if(contentView == null) {
            holder = new ViewHolder(activity, R.layout.act_sq_volunteer_service_frg_item);
			contentView = holder.getRootView();
		} else
			holder = (ViewHolder)contentView.getTag();
		
		CtActEnvHelper.createCtTagUIEx(activity, contentView, items.get(position), null);
		String picurl;
		ImageView plaza_image = (ImageView) holder.findView(R.id.plaza_image);
		
		if(items.get(position) != null){
			final Map<String,Object> item = items.get(position);
			
			// The picture is hidden when "附件信息" is missing or its text is "[]". Otherwise the
			// first attachment loads with otherbg as the loading image, and the view is made
			// visible even when extraction yields no rows.
			if(item.get("附件信息")==null){
				plaza_image.setVisibility(View.GONE);
				
			}else{
				String ssss = item.get("附件信息").toString();
				if(ssss==null || ssss.equals("[]")){
					plaza_image.setVisibility(View.GONE);
					
				}else{
					List<Map<String, Object>> picInfos = DataUtil.extractList(item,null,"附件信息","附件信息");
					if(picInfos.size()>0){
						picurl = UserApp.getServerBaseUrl()+"ctweixun.nx?action=getPic&picId="+picInfos.get(0).get("ID")+"&sizeType=3&loadingImgRes=otherbg";
						CtWebImageLoader.loadImageUrlToView(activity, plaza_image, picurl);
					}
					plaza_image.setVisibility(View.VISIBLE);
				}
			}
			
			// The listener captures this row's item and replaces the one set for the row's
			// previous item when the row is recycled.
			contentView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					String tle = DataUtil.toStr(item.get("标题"));
					String id = DataUtil.toStr(item.get("ID"));


					String qid = DataUtil.toStr(item.get("QID"));


					Intent intent = new Intent(activity, SqServiceInfoActivity2.class);
					intent.putExtra("itemId", id);
					intent.putExtra("title", tle);


					// The first match wins, checked in order. Index 1 of getPIds gives "province",
					// index 2 "city", index 3 "area", a match with the current org id gives "org",
					// and anything else gives "unknown". Missing ids default to "0". For example,
					// a QID equal to getPIds(activity).get(2, "0") sends "city". With no current
					// org, every post gets "unknown".
					if(OrgPrefs.getCurOrgId() != null){

						if(OrgPrefs.getPIds(activity).get(1, "0").equals(qid))
							intent.putExtra("jurisdiction", "province");

						else if(OrgPrefs.getPIds(activity).get(2, "0").equals(qid))
							intent.putExtra("jurisdiction", "city");

						else if(OrgPrefs.getPIds(activity).get(3, "0").equals(qid))
							intent.putExtra("jurisdiction", "area");

						else if(OrgPrefs.getCurOrgId().equals(qid))
							intent.putExtra("jurisdiction", "org");

						else
							intent.putExtra("jurisdiction", "unknown");
					} else{
						intent.putExtra("jurisdiction", "unknown");
					}

					activity.startActivity(intent);
				}
			});
		}
			
		return contentView;
	}
	
}
