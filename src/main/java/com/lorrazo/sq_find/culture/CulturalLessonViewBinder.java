/*
 * Message-view plugin that makes a lesson item clickable. The tap opens SqCulturalInfoActivity
 * with the lesson id, the title, the category "Cultural" and a jurisdiction label. The label comes
 * from comparing the item's QID with the organisation ids held in OrgPrefs.
 */
package com.lorrazo.sq_find.culture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class CulturalLessonViewBinder extends MsgViewPlugin {

    @SuppressLint("NewApi")
    @Override
    public void fillView(final Map<String, Object> map, View itemView) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String id = DataUtil.toStr(map.get("LESSONID"));
                String title = DataUtil.toStr(map.get("课程名"));
                String qid = DataUtil.toStr(map.get("QID"));
                Intent intent = new Intent(activity, SqCulturalInfoActivity.class);
                intent.putExtra("Id", id);
                intent.putExtra("Title", title);
                intent.putExtra("Category", "Cultural");
                // The checks run in order, and the first match wins. Indexes 1, 2 and 3 of getPIds
                // give "province", "city" and "area", and the current org id then gives "org".
                // With no current org, or no match, the label is "unknown". Example: a QID equal
                // to both index 2 and the current org id yields "city".
                if (OrgPrefs.getCurOrgId() != null) {
                    if(OrgPrefs.getPIds(activity).get(1, "0").equals(qid)){
                        intent.putExtra("jurisdiction", "province");
                    } else if(OrgPrefs.getPIds(activity).get(2, "0").equals(qid)){
                        intent.putExtra("jurisdiction", "city");
                    } else if(OrgPrefs.getPIds(activity).get(3, "0").equals(qid)){
                        intent.putExtra("jurisdiction", "area");
                    } else if(OrgPrefs.getCurOrgId().equals(qid)){
                        intent.putExtra("jurisdiction", "org");
                    } else{
                        intent.putExtra("jurisdiction", "unknown");
                    }
                }else{
                    intent.putExtra("jurisdiction", "unknown");
                }
                activity.startActivity(intent);
            }
        });
    }
}
