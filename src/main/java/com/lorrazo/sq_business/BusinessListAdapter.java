package com.lorrazo.sq_business;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.LocalDbHelper;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.adapter.BaseItemAdapter;
import com.lorrazo.sq_events.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessListAdapter extends BaseItemAdapter {

	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) {
		// The item is looked up and both listeners are set again on every call, so a recycled view
		// never keeps the handlers of the row it showed before.
		View v=super.getView(position, convertView, parent);
		final Map<String,Object> item=getItemMap(position);
		Button modifyBut=(Button) v.findViewById(R.id.btn_edit);
		ImageView image=(ImageView) v.findViewById(R.id.iv_dpstatu);
		ImageView imageView=(ImageView) v.findViewById(R.id.plaza_image);// 显示商家图片
		if(image!=null){
			// Only the first attachment is used, with its ID placed in the URL; for example, ID 57
			// gives "...itemId=57&sizeType=3&addparam_P_IMGDN=1".
			List<Map<String,Object>> pList=DataUtil.toList(item.get("附件信息"));
			if(pList!=null && pList.size()>0){
				String imgPath=UserApp.getServerBaseUrl() + "ct/cv.nx?cvId=12901&itemId="
						+  pList.get(0).get("ID") + "&sizeType=3&addparam_P_IMGDN=1";
				CtWebImageLoader.loadImageUrlToView(theAct, imageView, imgPath);
			}
		}
		String status=DataUtil.toStr(item.get("状态"));
		// A status of "待审核" or "审核不通过" selects a badge drawable. Any other non-approved value
		// makes the badge visible but leaves its drawable unchanged.
		if(status==null || status.equals("审核通过")){
			image.setVisibility(View.GONE);
		}else{
			image.setVisibility(View.VISIBLE);
			if(status.equals("待审核")){
				image.setImageDrawable(theAct.getResources().getDrawable(R.drawable.dp_dsh));
			}else if(status.equals("审核不通过")){
				image.setImageDrawable(theAct.getResources().getDrawable(R.drawable.dp_shbtg));
			}
		}
		modifyBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(theAct, SqModifyBusinessActivity.class);
				LocalDbHelper dbHelper=new LocalDbHelper(theAct);
				if(dbHelper.hasTable("sq_shop2")){
					Map<String,Object> where=new HashMap<String,Object>();
					where.put("WhereClause", "ID="+sqlValue(DataUtil.toStr(item.get("ID"))));
					List<Map<String,Object>> data=dbHelper.queryList("sq_shop2", where);
					// The helper is closed as soon as the query returns; from here on the code
					// uses only the returned list.
					dbHelper.close();
					if(data!=null && data.size()>0){
						i.putExtra("map", DataUtil.mapToJson(data.get(0)));
						i.putExtra("localData", "1");
					}else
						i.putExtra("map", DataUtil.mapToJson(item));
				}else{
					i.putExtra("map", DataUtil.mapToJson(item));
				}
				theAct.startActivityForResult(i, 1);
				
			}
		});
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserApp.gotoUrlCtx(theAct, "act://sq_shopInfo/?itemId="+DataUtil.toStr(item.get("ID")));
			}
		});
		return v;
	}
	
	/**
	 * A value made only of digits is returned unchanged. Any other non-null text is quoted and
	 * escaped by DatabaseUtils.sqlEscapeString, and null becomes the SQL keyword NULL.
	 */
	private static String sqlValue(String value) {
		if (value == null)
			return "NULL";
		if (value.matches("[0-9]+"))
			return value;
		return DatabaseUtils.sqlEscapeString(value);
	}

}
