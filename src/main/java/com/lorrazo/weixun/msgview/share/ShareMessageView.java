/*
 * Fills a share card for messages of 内容类型 5 after the inherited fillView has run. The card's link,
 * image, title and content come from JSON stored in 额外信息, parsed into a map. Any other type, or a
 * null map from parsing, hides the card.
 */
package com.lorrazo.weixun.msgview.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

public class ShareMessageView extends MsgViewPlugin {

	@Override
	public void fillView(Map<String, Object> e, View parent) {
		super.fillView(e, parent);
		LinearLayout shareView = (LinearLayout) CtActEnvHelper.findSubviewOfCtName(parent, "share_block");
		if(shareView!=null)
		{
			String msgCType=DataUtil.toStr(e.get("内容类型"));
			if(msgCType!=null&&msgCType.equals("5"))
			{
				// The parsed map is final, so the click listener reads clicklink from it at tap
				// time.
				final Map<String,Object> shareInfo = DataUtil.jsonToMap(DataUtil.parseJson(DataUtil.asText(e.get("额外信息"))));
				if(shareInfo!=null)
				{
					shareView.setVisibility(View.VISIBLE);
					shareView.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v) {
							String clickLink = DataUtil.toStr(shareInfo.get("clicklink"));
							if(clickLink!=null&& clickLink.length()>0)
							{
								if(clickLink.startsWith("http://"))
									UserApp.openAppUrl(activity, "app://sqweb/?url="+clickLink);
								else
									UserApp.openUrl(activity, clickLink);
							}
						}
					});
					ImageView shareImage = (ImageView) CtActEnvHelper.findSubviewOfCtName(parent, "shareImg");
					String url = DataUtil.toStr(shareInfo.get("imgurl"));
					if(url!=null&&url!=null)
						CtWebImageLoader.loadImageUrlToView(activity, shareImage, url);
					TextView shareTextView = (TextView) CtActEnvHelper.findSubviewOfCtName(parent, "shareText");
					String title = DataUtil.toStr(shareInfo.get("title"));
					if(title!=null&&title!=null)
						shareTextView.setText(title);
					TextView shareContextView = (TextView) CtActEnvHelper.findSubviewOfCtName(parent, "shareContext");
					String content = DataUtil.toStr(shareInfo.get("content"));
					// The content view is optional in the layout; it is filled only when present
					// and when content is non-null.
					if(shareContextView!=null&&content!=null)
						shareContextView.setText(content);
				}
				else
					shareView.setVisibility(View.GONE);
			}
			else
				shareView.setVisibility(View.GONE);
		}
	}

}
