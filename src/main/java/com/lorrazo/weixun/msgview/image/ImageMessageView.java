/*
 * Shows an image message and collects every image seen in the current chat for the image viewer.
 * fillView shows the image block only for 内容类型 2 and builds two URLs from the attId in 额外信息. It
 * appends them to two parallel lists that this plugin instance keeps across calls. The lists are
 * emptied when the activity intent's chatId differs from the one last seen. A tap opens
 * ImageActivity with both lists and the image's 1-based place in them.
 */
package com.lorrazo.weixun.msgview.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.weixun.msgview.MsgViewPlugin;
import com.lorrazo.weixun.msgview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageMessageView extends MsgViewPlugin {
	/**
	 * Same-index pairs: imageUrls holds sizeType 1 URLs and largeImageUrls the sizeType 3 URLs for
	 * the same attachment. Both are ArrayLists, so the casts in the click handler hold.
	 */
	private List<String> imageUrls=new ArrayList<String>();
	private List<String> largeImageUrls=new ArrayList<String>();
	private String lastChatId="";
	@Override
	public void fillView(Map<String, Object> maps, View parent) {
		if(maps!=null){
			View imageBlock=CtActEnvHelper.findSubviewOfCtName(parent, "wxmv_image");
			if (imageBlock!=null) {
				int msgCType=DataUtil.toInt(maps.get("内容类型"));
				if(msgCType==0){
					imageBlock.setVisibility(View.GONE);
				}else {
					if(msgCType==2){
						imageBlock.setVisibility(View.VISIBLE);
						ImageView image=(ImageView)CtActEnvHelper.findSubviewOfCtName(parent, "wxmsg_image");
						if(image!=null){
							String extData=DataUtil.toStr(maps.get("额外信息"));
							String attId=DataUtil.getValueOfKey(extData, "attId");
							// With no attId the view falls back to the pic_ico resource and gets
							// no click handler.
							if(attId!=null&&attId.length()>0){
								final String imageUrl=UserApp.getServerUrl()+"ctweixun.nx?action=getPic&picId="+attId+"&sizeType=1&loadingImgRes="+"pic_ico";
								final String largeImageUrl=UserApp.getServerUrl()+"ctweixun.nx?action=getPic&picId="+attId+"&sizeType=3&loadingImgRes="+"pic_ico";
								CtWebImageLoader.loadImageUrlToView(activity, image, imageUrl);
								String flag="true";
								// A URL already in the list is not added again, so each image is
								// listed once and both lists keep matching indexes.
								for (int i = 0; i < imageUrls.size(); i++) {
									if (imageUrl.equals(imageUrls.get(i))) {
										flag="flase";
									}
								}
								// The chatId extra is read from the hosting activity's intent on
								// every call, and a different chat starts both lists afresh.
								if (!activity.getIntent().getStringExtra("chatId").equals(lastChatId)) {
									imageUrls.clear();
									largeImageUrls.clear();
								}
								if (flag.equals("true")) {
									imageUrls.add(imageUrl);
									largeImageUrls.add(largeImageUrl);
								}
								lastChatId=activity.getIntent().getStringExtra("chatId");
								image.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(activity,
												ImageActivity.class);
										Bundle bundle = new Bundle();
										bundle.putStringArrayList("images",(ArrayList<String>) imageUrls);
										bundle.putStringArrayList("images2",(ArrayList<String>) largeImageUrls);
										bundle.putString("type", "net");
										// pos is looked up at tap time in the list as it stands
										// then; a URL at index 0 gives pos 1.
										for (int i = 0; i < imageUrls.size(); i++) {
											if (imageUrl.equals(imageUrls.get(i))) {
												bundle.putInt("pos", i+1);
											}
										}
										intent.putExtras(bundle);
										activity.startActivity(intent);
									}
								});
							}else {
								image.setImageResource(R.drawable.pic_ico);
							}
						}
					}else {
						imageBlock.setVisibility(View.GONE);
					}
				}
			}
		}
	}

}
