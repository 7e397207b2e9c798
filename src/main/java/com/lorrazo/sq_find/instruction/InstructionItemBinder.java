/*
 * Click plugin for instruction rows. fillView attaches a listener that, at tap time, reads
 * LESSONID, 课程名 and QID from the item. It then opens SqCulturalInfoActivity with category
 * "Instruction" and a "jurisdiction" label chosen by matching QID against the stored organisation
 * ids. The activity field it uses comes from MsgViewPlugin and is supplied through attach, as
 * InstructionListFragment.onAttach does.
 */
package com.lorrazo.sq_find.instruction;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_find.culture.SqCulturalInfoActivity;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class InstructionItemBinder extends MsgViewPlugin {

	@SuppressLint("NewApi")
	@Override
	public void fillView(final Map<String, Object> item, View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values are read when the row is tapped, from the map captured when the view
				// was filled.
				String Id = DataUtil.getStringValue(item.get("LESSONID"));
				String Title = DataUtil.getStringValue(item.get("课程名"));
				String QID = DataUtil.getStringValue(item.get("QID"));
				Intent intent = new Intent(activity, SqCulturalInfoActivity.class);
				intent.putExtra("Id", Id);
				intent.putExtra("Title", Title);
				intent.putExtra("Category", "Instruction");
				// The checks run in order and the first match wins: index 1 gives province, index
				// 2 city, index 3 area, then the current org id gives org. For example, a QID
				// equal to entry 2 but not entry 1 yields "city". With no current org, or no
				// match, the label is "unknown".
				if (OrgPrefs.getCurOrgId() != null) {
					if (OrgPrefs.getPIds(activity).get(1, "0").equals(QID)) {
						intent.putExtra("jurisdiction", "province");
					} else if (OrgPrefs.getPIds(activity).get(2, "0").equals(QID)) {
						intent.putExtra("jurisdiction", "city");
					} else if (OrgPrefs.getPIds(activity).get(3, "0").equals(QID)) {
						intent.putExtra("jurisdiction", "area");
					} else if (OrgPrefs.getCurOrgId().equals(QID)) {
						intent.putExtra("jurisdiction", "org");
					} else {
						intent.putExtra("jurisdiction", "unknown");
					}
				} else {
					intent.putExtra("jurisdiction", "unknown");
				}
				activity.startActivity(intent);
			}
		});
	}

}
