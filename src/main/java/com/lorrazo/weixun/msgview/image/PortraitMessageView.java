/*
 * Sets the portrait on chat list rows, but only when the host activity's class name ends with one
 * of three list-screen names. A non-empty group number other than "0" shows the fixed
 * group_headpic drawable. Otherwise the portrait is loaded by its 头像编号, which is also passed as
 * cacheKey so each portrait ID has its own cache entry.
 */
package com.lorrazo.weixun.msgview.image;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.weixun.msgview.MsgViewPlugin;
import com.lorrazo.weixun.msgview.R;

import java.util.Map;

public class PortraitMessageView extends MsgViewPlugin {

	@Override
	public void fillView(Map<String, Object> e, View parent) {
		if(e!=null){
			if(activity.getClass().getName().endsWith(".MyChatsActivity")||
					activity.getClass().getName().endsWith(".ShareChatsListActivity")
					||activity.getClass().getName().endsWith(".GjChatsActivity")){
				ImageView image=(ImageView)CtActEnvHelper.findSubviewOfCtName(parent, "msg_item_portrait");
				if(image!=null){
					String groupId=DataUtil.toStr(e.get("群组编号"));
					if(groupId!=null&&groupId.length()>0&&!groupId.equals("0")){
						image.setImageDrawable(activity.getResources().getDrawable(R.drawable.group_headpic));
					}else {
						String portraitId=DataUtil.toStr(e.get("头像编号"));
						final String imageUrl=UserApp.getServerUrl()+"ctuser.nx?action=getPortrait&portraitId="+portraitId+"&sizeType=1&loadingImgRes="+"wx_portrait_default&cacheKey="+portraitId;
						CtWebImageLoader.loadImageUrlToView(activity, image, imageUrl);
					}
				}
			}
		}
	}

}
