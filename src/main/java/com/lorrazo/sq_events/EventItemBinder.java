/*
 * Binds one event message map onto a message view: it shows the publish day, lays out either a row
 * of up to three thumbnails or a single image sized from the screen width, and sets a click
 * listener that opens SqEventInfoActivity. The listener captures the map, so the values it sends
 * are read at click time from that same map. The jurisdiction extra comes from matching the item's
 * QID against the stored organisation levels.
 */
package com.lorrazo.sq_events;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class EventItemBinder extends MsgViewPlugin {
	@SuppressLint("NewApi")
	@Override
	public void fillView(final Map<String, Object> map, View theView) {
		// A null map leaves the view untouched, including any listener set by an earlier bind.
		if (map == null) {
			return;
		}

		ImageView iv = (ImageView) CtActEnvHelper.findSubviewOfCtName(theView, "plaza_image");
		TextView time = (TextView) CtActEnvHelper.findSubviewOfCtName(theView, "time");
		String date = DataUtil.getStr(map.get("发表时间"));
		if (date != null && time != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// Parsing and then formatting with the same day pattern keeps only the day part,
				// because parse(String) stops after the pattern and ignores trailing time text. If
				// parsing fails, the time view keeps its previous text.
				date = simpleDateFormat.format(simpleDateFormat.parse(date));
				time.setText(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		WindowManager wm = activity.getWindowManager();

		// Thumbnail width is the screen less 20dp, divided by three, minus 15px. For example, a
		// 1080px screen with dpToPx returning 60 gives 1020, so 340 - 15 = 325 wide and 325/5*4 =
		// 260 high.
		int width = wm.getDefaultDisplay().getWidth() - DataUtil.dpToPx(activity, 20);
		int itemWidth = width / 3 - 15;
		String picField = DataUtil.getStr(map.get("PICURL"));
		if (picField != null && !"".equals(picField)) {
			// Two or more ";"-separated URLs select the thumbnail row; a single URL uses the
			// single image view.
			String[] ids = picField.split(";");
			if (ids.length > 1) {
				LinearLayout ll_img_group = (LinearLayout) CtActEnvHelper.findSubviewOfCtName(theView, "img_group");
				if (ll_img_group != null) {
					// Old thumbnails are removed first so a reused view does not accumulate
					// images.
					ll_img_group.removeAllViews();
					for (int m = 0; m < ids.length; m++) {
						// Only the first three URLs are shown; m is never negative, so only the
						// upper bound matters.
						if (m >= 0 && m < 3) {
							RectangleImageView iv_img_group = new RectangleImageView(activity);
							iv_img_group.setCorner(10);
							iv_img_group.setScaleType(ScaleType.CENTER_CROP);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									itemWidth, itemWidth / 5 * 4);
							// The third image gets no right margin, so the row ends flush.
							if (m != 2) {
								lp.setMargins(0, 0, 20, 0);
							}
							iv_img_group.setLayoutParams(lp);
							CtWebImageLoader.loadImageUrlToView(activity,
									iv_img_group, ids[m]);
							ll_img_group.addView(iv_img_group);
						}
					}
				}
			} else {
				String picUrl = DataUtil.getStr(map.get("PICURL")) + "&sizeType=2&loadingImgRes=" + "otherbg";
				if (iv != null) {
					iv.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth / 5 * 4));
					if (picUrl == null || "".equals(picUrl)) {
						iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_default_eventlogo));
					} else {
						CtWebImageLoader.loadImageUrlToView(activity, iv, picUrl);
					}
				}
			}
		} else {
			if (iv != null) {
				iv.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth / 5 * 4));
				iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_default_eventlogo));
			}
		}
		theView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String type = DataUtil.getStr(map.get("消息类别"));
				String title = DataUtil.getStr(map.get("标题"));
				String id = DataUtil.getStr(map.get("ID"));
				String qid = DataUtil.getStr(map.get("QID"));
				Intent intent = new Intent(activity, SqEventInfoActivity.class);
				intent.putExtra("itemId", id);
				intent.putExtra("title", title);
				intent.putExtra("typeId", DataUtil.getStr(map.get("类别ID")));
				intent.putExtra("type", type);
				// The checks run province, city, area and then the organisation itself, and the
				// first id equal to QID wins. Missing levels default to "0", and with no
				// organisation id the extra is "unknown".
				if (OrgPrefs.getOrgId() != null) {
					if (OrgPrefs.getOrgLevels(activity).get(1, "0").equals(qid)) {
						intent.putExtra("jurisdiction", "province");
					} else if (OrgPrefs.getOrgLevels(activity).get(2, "0").equals(qid)) {
						intent.putExtra("jurisdiction", "city");
					} else if (OrgPrefs.getOrgLevels(activity).get(3, "0").equals(qid)) {
						intent.putExtra("jurisdiction", "area");
					} else if (OrgPrefs.getOrgId().equals(qid)) {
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
