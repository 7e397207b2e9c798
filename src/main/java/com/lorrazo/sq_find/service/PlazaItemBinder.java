/*
 * Binds one plaza list row: it shows or hides the row's image according to the item's "附件信息"
 * value, and makes the whole row open SqServiceInfoActivity2. When there is a first attachment,
 * the image is sized from the screen width and loaded by that attachment's ID. On click, the title
 * and ID go into the intent with a jurisdiction label. The label comes from matching the item's
 * QID against the stored parent IDs and then the current org ID.
 */
package com.lorrazo.sq_find.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.List;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class PlazaItemBinder extends MsgViewPlugin {
    @SuppressLint("NewApi")
    @Override
    public void fillView(Map<String, Object> item, View tv) {
        if (item == null)
            return;
        final Map<String, Object> itemMap = item;
        ImageView i_plaza_image = (ImageView) CtActEnvHelper.findSubviewOfCtName(tv, "plaza_image");
        // This compares the value's string form with "[]", so only an empty list hides the image.
        // A non-empty value stays visible even if no attachment maps are parsed from it.
        if (!item.get("附件信息").toString().equals("[]")) {
            List<Map<String, Object>> pics = DataUtil.getMapList(item, null, "附件信息", "附件信息");
            if (pics.size() > 0) {
                // Only the first attachment's ID is used, however many attachments there are.
                String imgUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + pics.get(0).get("ID") + "&sizeType=3&loadingImgRes=otherbg";
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                int scrWidth = dm.widthPixels;
                // Width is the screen width less 33dp of margin. For example, with a 1080px
                // screen, if 33dp comes to 99px, the width is 981px.
                i_plaza_image.getLayoutParams().width = scrWidth - DataUtil.dip2px(activity, 33.0F);
                // Height keeps a 2.4:1 ratio, and the int cast drops the fraction: 981 / 2.4 =
                // 408.75, which becomes 408px.
                i_plaza_image.getLayoutParams().height =  (int) ((scrWidth - DataUtil.dip2px(activity, 33.0F)) /2.4);
                CtWebImageLoader.loadImageUrlToView(activity, i_plaza_image, imgUrl);
            }
            i_plaza_image.setVisibility(View.VISIBLE);
        } else {
            i_plaza_image.setVisibility(View.GONE);
        }

        // Each bind installs a new listener on the row, replacing the one from its previous item.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title= DataUtil.toStr(itemMap.get("标题"));
                String itemId = DataUtil.toStr(itemMap.get("ID"));
                String qid =DataUtil.toStr(itemMap.get("QID"));
                Intent intent = new Intent(activity,SqServiceInfoActivity2.class);
                intent.putExtra("itemId",itemId);
                intent.putExtra("title",title);
                if ((OrgPrefs.getCurOrgId() != null)){
                    // The checks run in order, and the first match wins, so a QID equal to several
                    // entries is labelled by the earliest one.
                    if(OrgPrefs.getPIds(activity).get(1,"0").equals(qid)){
                        //jurisdiction 辖区
                        intent.putExtra("jurisdiction","province");
                    }else if(OrgPrefs.getPIds(activity).get(2,"0").equals(qid)){
                        intent.putExtra("jurisdiction","city");
                    }else if(OrgPrefs.getPIds(activity).get(3,"0").equals(qid)){
                        intent.putExtra("jurisdiction","area");
                    }else if(OrgPrefs.getCurOrgId().equals(qid)) {
                        intent.putExtra("jurisdiction","org");
                    }else {
                        intent.putExtra("jurisdiction","unknown");
                    }
                }else {
                    // Without a current org ID, the label is "unknown" and no QID comparison is
                    // made.
                    intent.putExtra("jurisdiction","unknown");
                }

                activity.startActivity(intent);
            }
        });
    }
}
