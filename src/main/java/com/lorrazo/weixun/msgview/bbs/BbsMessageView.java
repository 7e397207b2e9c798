/*
 * Fills one forum post row from a field map: publish time, an attachment image grid, body and
 * title text, comment text, the praise state and, for content type 15, a share block. fillView
 * looks up each subview by its ct name and skips any the layout lacks, so one method serves
 * several row layouts. Each attachment ID becomes three parallel URLs that differ only in
 * sizeType. The grid shows one of these lists, and a tap hands the lists plus a 1-based position
 * to ImageActivity. The body is set first, and a ReadMoreTask then decides whether the more button
 * appears.
 */
package com.lorrazo.weixun.msgview.bbs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.chatface.FaceManager;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.share.widget.NoScrollGridView;
import com.lorrazo.weixun.msgview.MsgTimeFormatter;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BbsMessageView extends MsgViewPlugin {

	/**
	 * These are reassigned on every fillView call, so they hold the views of the last row filled.
	 * The click listeners below capture local lists, not these fields.
	 */
	private TextView moreButton;
	private TextView contentText;
	private NoScrollGridView gridView;

	@Override
	public void fillView(final Map<String, Object> e, final View parent) {
		if (e != null) {
			TextView timeView = (TextView) CtActEnvHelper
					.findSubviewOfCtName(parent, "plpublish_time");
			if (timeView != null) {
				// The raw publish time is turned into a relative string. An empty or missing value
				// leaves whatever text the view already had.
				String publish_time = DataUtil.toStr(e.get("发表时间"));
				if (publish_time != null && publish_time.length() > 0) {
					String ms = new MsgTimeFormatter()
							.formatTimeAgo(publish_time);
					timeView.setText(ms);
				}
			}
			gridView = (NoScrollGridView) CtActEnvHelper
					.findSubviewOfCtName(parent, "gridview");
			if (gridView != null) {
				// A value whose text is exactly "[]" hides the grid without parsing any list.
				if (!e.get("附件信息").toString().equals("[]")) {
					List<Map<String, Object>> attList = DataUtil.getItemList(e, null,
							"附件信息", "附件信息");
					if (attList.size() > 0) {
						gridView.setVisibility(View.VISIBLE);
						final ArrayList<String> imageUrls = new ArrayList<String>();
						final ArrayList<String> imageUrls2 = new ArrayList<String>();
						final ArrayList<String> imageUrls3 = new ArrayList<String>();
						// For each attachment the same ID gives three URLs that differ only in
						// sizeType (1, 2, 3), kept at the same index in all three lists.
						for (int i = 0; i < attList.size(); i++) {
							final String imageUrl = UserApp.getServerUrl()
									+ "ctweixun.nx?action=getPic&picId="
									+ attList.get(i).get("ID")
									+ "&sizeType=1&loadingImgRes=" + "pic_ico";
							final String imageUrl2 = UserApp.getServerUrl()
									+ "ctweixun.nx?action=getPic&picId="
									+ attList.get(i).get("ID")
									+ "&sizeType=2&loadingImgRes=" + "pic_ico";
							final String imageUrl3 = UserApp.getServerUrl()
									+ "ctweixun.nx?action=getPic&picId="
									+ attList.get(i).get("ID")
									+ "&sizeType=3&loadingImgRes=" + "pic_ico";
							imageUrls.add(imageUrl);
							imageUrls2.add(imageUrl2);
							imageUrls3.add(imageUrl3);
						}
						// With one image the grid has a single column showing the sizeType 2 URLs,
						// and the adapter sizes that lone cell from the cached drawable.
						if (imageUrls.size() == 1) {
							gridView.setNumColumns(1);
							ImageGridAdapter adapter = new ImageGridAdapter(
									parent.getContext(), imageUrls2, 78);
							// 添加到主页面显示
							gridView.setAdapter(adapter);
							// 添加监听器
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@SuppressLint("NewApi")
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									Intent intent = new Intent(activity,
											ImageActivity.class);
									Bundle bundle = new Bundle();
									bundle.putStringArrayList("images", imageUrls2);
									bundle.putStringArrayList("images2", imageUrls3);
									bundle.putString("type", "net");
									// pos is 1-based, so the only cell, position 0, opens
									// ImageActivity at 1.
									bundle.putInt("pos", position + 1);
									intent.putExtras(bundle);
									activity.startActivity(intent);
								}
							});
						} else {
							gridView.setNumColumns(3);
							// Four images in three columns would leave one image alone on a row. A
							// "kong" entry is therefore inserted at index 2; the adapter hides
							// that cell and the grid reads as 2 + 2.
							if (imageUrls.size() == 4) {
								final ArrayList<String> imageUrls4 = new ArrayList<String>();
								imageUrls4.add(imageUrls.get(0));
								imageUrls4.add(imageUrls.get(1));
								imageUrls4.add("kong");
								imageUrls4.add(imageUrls.get(2));
								imageUrls4.add(imageUrls.get(3));
								ImageGridAdapter adapter = new ImageGridAdapter(
										parent.getContext(), imageUrls4, 78);
								// 添加到主页面显示
								gridView.setAdapter(adapter);
								// 添加监听器
								gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, final int position, long id) {
										Intent intent = new Intent(activity,
												ImageActivity.class);
										Bundle bundle = new Bundle();
										bundle.putStringArrayList("images", imageUrls);
										bundle.putStringArrayList("images2", imageUrls3);
										bundle.putString("type", "net");
										// Cells after the placeholder are shifted by one, so their
										// grid position already equals the 1-based index into
										// imageUrls. Position 3 gives pos 3, the third image,
										// while positions 0 and 1 give 1 and 2.
										if (position>=3) {
											bundle.putInt("pos", position);
										}else {
											bundle.putInt("pos", position + 1);
										}
										intent.putExtras(bundle);
										activity.startActivity(intent);
									}
								});
							} else {
								// Two, three, or five or more images fill a plain three-column
								// grid with the sizeType 1 URLs, and grid position p opens at p +
								// 1.
								ImageGridAdapter adapter = new ImageGridAdapter(
										parent.getContext(), imageUrls, 78);
								// 添加到主页面显示
								gridView.setAdapter(adapter);
								// 添加监听器
								gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@SuppressLint("NewApi")
									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										Intent intent = new Intent(activity,
												ImageActivity.class);
										Bundle bundle = new Bundle();
										bundle.putStringArrayList("images", imageUrls);
										bundle.putStringArrayList("images2", imageUrls3);
										bundle.putString("type", "net");
										bundle.putInt("pos", position + 1);
										intent.putExtras(bundle);
										activity.startActivity(intent);
									}
								});
							}
						}
					} else {
						gridView.setVisibility(View.GONE);
					}
				} else {
					gridView.setVisibility(View.GONE);
				}
			}
			moreButton = (TextView) CtActEnvHelper.findSubviewOfCtName(parent,
					"more");
			contentText = (TextView) CtActEnvHelper
					.findSubviewOfCtName(parent, "wxmsg_text");
			// The body is hidden first and shown only when 内容 is non-empty; otherwise its text is
			// cleared, so a reused row never keeps an old body.
			if (contentText != null) {
				contentText.setVisibility(View.GONE);
				String content = DataUtil.toStr(e.get("内容"));
				if (content != null && content.length() > 0) {
					contentText.setVisibility(View.VISIBLE);
					FaceManager faceManager = new FaceManager();
					SpannableString ss = faceManager.toSpannable(activity,
							content, 20);
					contentText.setText(ss);
				} else {
					contentText.setText("");
				}

				// The task reads the line count later, in onPostExecute on the main thread. By
				// then the text set here is in place, including the title replacement below.
				if (moreButton != null) {
					new ReadMoreTask(contentText, moreButton)
							.execute();
				}
				// Except for type 15, a non-empty title replaces the body with title + content,
				// colouring only the title characters #d01413. For title "Re:" and content "ok"
				// the text is "Re:ok" with indices 0 to 2 coloured. This plain span replaces the
				// FaceManager span set above.
				if (!"15".equals(DataUtil.toStr(e.get("消息内容类型")))) {
					String title = DataUtil.toStr(e.get("标题"));
					if (title != null && title.length() > 0) {
						SpannableString ss = new SpannableString(title + content);// 定义需要添加格式的字符串
						ss.setSpan(new ForegroundColorSpan(
								Color.parseColor("#d01413")), 0,
								title.length(),
								Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						contentText.setText(ss);
					}
				}
			}
			// The separate title view is filled independently and hidden when 标题 is empty.
			TextView titleText = (TextView) CtActEnvHelper
					.findSubviewOfCtName(parent, "wxmsg_title");
			if (titleText != null) {
				titleText.setVisibility(View.GONE);
				String title = DataUtil.toStr(e.get("标题"));
				if (title != null && title.length() > 0) {
					titleText.setVisibility(View.VISIBLE);
					FaceManager faceManager = new FaceManager();
					SpannableString ss = faceManager.toSpannable(activity,
							title, 20);
					titleText.setText(ss);
				} else {
					titleText.setText("");
				}
			}
			// pinlun_content shows the comment field 评论信息, while pinglun_wxmsg_text below shows
			// the post body 内容 again. Both views clear their text when the value is empty.
			TextView pinglunvContentText = (TextView) CtActEnvHelper
					.findSubviewOfCtName(parent, "pinlun_content");
			if (pinglunvContentText != null) {
				String pinlun = DataUtil.toStr(e.get("评论信息"));
				if (pinlun != null && pinlun.length() > 0) {
					FaceManager faceManager = new FaceManager();
					SpannableString ss = faceManager.toSpannable(activity,
							pinlun, 20);
					pinglunvContentText.setText(ss);
				} else {
					pinglunvContentText.setText("");
				}
			}
			TextView pinglunContentText = (TextView) CtActEnvHelper
					.findSubviewOfCtName(parent, "pinglun_wxmsg_text");
			if (pinglunContentText != null) {
				String pinlun = DataUtil.toStr(e.get("内容"));
				if (pinlun != null && pinlun.length() > 0) {
					FaceManager faceManager = new FaceManager();
					SpannableString ss = faceManager.toSpannable(activity,
							pinlun, 20);
					pinglunContentText.setText(ss);
				} else {
					pinglunContentText.setText("");
				}
			}
			RelativeLayout rltPraise = (RelativeLayout) CtActEnvHelper
					.findSubviewOfCtName(parent, "rlt_praise");
			if (rltPraise != null) {
				ImageView imgPraise = (ImageView) CtActEnvHelper
						.findSubviewOfCtName(parent, "img_praise");
				if (imgPraise != null) {
					// Only a 赞 value of exactly 1 selects the praise image; any other value
					// deselects it.
					if (DataUtil.toInt(e.get("赞")) == 1) {
						imgPraise.setSelected(true);
					} else {
						imgPraise.setSelected(false);
					}
				}
			}
			String contentType = DataUtil.toStr(e.get("消息内容类型"));
			LinearLayout shareView = (LinearLayout) CtActEnvHelper
					.findSubviewOfCtName(parent, "share_block");
			// Type 15 shows the share block built from clicklink, imgurl and 标题 of this same map;
			// any other type hides it.
			if (contentType != null && contentType.equals("15")) {
				if (shareView != null) {
					shareView.setVisibility(View.VISIBLE);
					shareView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String clickLink = DataUtil.toStr(e.get("clicklink"));
							if (clickLink != null && clickLink.length() > 0) {
								if (clickLink.startsWith("http://"))
									UserApp.openAppUrl(activity, "app://sqweb/?url="
											+ clickLink);
								else
									UserApp.openUrl(activity, clickLink);
							}
						}
					});
					ImageView shareImage = (ImageView) CtActEnvHelper
							.findSubviewOfCtName(parent, "shareImg");
					String url = DataUtil.toStr(e.get("imgurl"));
					if (url != null && url.length() > 0)
						CtWebImageLoader.loadImageUrlToView(activity,
								shareImage, url);
					TextView shareTextView = (TextView) CtActEnvHelper
							.findSubviewOfCtName(parent, "shareText");
					String title = DataUtil.toStr(e.get("标题"));
					if (title != null && title.length() > 0)
						shareTextView.setText(title);
				}
			} else {
				if (shareView != null)
					shareView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * doInBackground does nothing, so the task only postpones the line-count check in
	 * onPostExecute to a later turn on the main thread.
	 */
	private class ReadMoreTask extends AsyncTask<Void, Void, Void> {
		TextView contentView;
		TextView readMoreView;

		public ReadMoreTask(TextView contentView, TextView readMoreView) {
			super();
			this.contentView = contentView;
			this.readMoreView = readMoreView;
		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result)// result是doInBackground的返回值(第三个泛型类型)
		{
			super.onPostExecute(result);
			int lineNum = contentView.getLineCount();
			readMoreView.setVisibility(lineNum >= 8 ? View.VISIBLE : View.GONE);
			readMoreView.setTag("cmd://readmore/");
		}
	}

}
