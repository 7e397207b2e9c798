/*
 * Adapts search results, each a map of string keys, into list rows in one of three layouts.
 * getItemViewType picks the layout from the row's "消息类别", "优惠券面值" and the number of ';'-separated
 * entries in "PICURL", and getLayoutResId maps that type to a layout resource. getView builds or
 * reuses a ViewHolder for the row's layout and sets the text, images, time, price and badge views.
 * It also attaches a click listener that opens an event detail activity with the row's fields and
 * a jurisdiction extra. The screen width is read again on every bind to size the images.
 */
package com.lorrazo.sq_events.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_events.SqEventInfoActivity;
import com.lorrazo.sq_events.SqWisqEventInfoActivity;

import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends BaseAdapter {
	private Activity activity;
	private List<Map<String, Object>> items = null;
	private int itemWidth;
	public SearchResultAdapter(Activity activity,List<Map<String, Object>> items){
		this.activity=activity;
		this.items=items;
		// Thumbnail width is a third of the screen width minus 20dp, less 15px; e.g. a 1080px
		// screen where dp2px returns 60 gives (1080-60)/3-15 = 325.
		itemWidth = (activity.getWindowManager().getDefaultDisplay().getWidth()-DataUtil.dp2px(activity, 20))/3-15;
	}
	
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public int getItemViewType(int position) {
		// Checks run in order and the first match wins: null item → 0, "消息类别" "14" → 2, a positive
		// "优惠券面值" → 0 even with several pictures, two or more PICURL parts → 1, else 0.
		Map<String, Object> data = items.get(position);
		if (data == null){
			return 0;
		}
		else if(DataUtil.toStr(data.get("消息类别")).equals("14")){
			return 2;
		}
		
        double yhj = DataUtil.toDouble(data.get("优惠券面值"), 0d);
        
        if(yhj > 0d){
        		return 0;
        }else{
        		String picurl =DataUtil.getString(data.get("PICURL"));
        	      if(picurl != null&&!"".equals(picurl)){
        	      	// String.split drops trailing empty parts, so "a.jpg;" yields one part and
        	      	// type 0, while "a.jpg;b.jpg" yields two and type 1.
        	      	String[] pics = picurl.split("\\;");
        	      	if(pics != null && pics.length>1){
                    return 1;
        	      	}
        	      }
        }
        return 0;
        
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns (0, 1 and 2) so the list keeps a separate
		// recycling pool per layout.
		return 3;
	}
	
	public int getLayoutResId(int position) {
		int itemViewType = getItemViewType(position);
		if (itemViewType == 1) {
			return R.layout.act_sq_eventslist_frg_item_2;
		}else if(itemViewType == 2){
			return R.layout.act_sq_eventslist_frg_item_3;
		}
		return R.layout.act_sq_eventslist_frg_item_0;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint({ "ViewHolder", "InflateParams" })
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			// A new holder inflates the layout for this position; a recycled view brings back the
			// holder stored in its tag.
			holder = new ViewHolder(activity, getLayoutResId(position));
			view = holder.getRootView();
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A recycled view's holder can belong to a different layout, so the layout ids are
		// compared and a holder is built for this row's layout when they differ.
		if (holder.getLayoutId() != getLayoutResId(position)) {
			holder = new ViewHolder(activity, getLayoutResId(position));
		}
		final Map<String, Object> item = items.get(position);
		ImageView iv = holder.findView(R.id.plaza_image);
		TextView time = holder.findView(R.id.time);
		TextView title = holder.findView(R.id.title);
		TextView tv_brower = holder.findView(R.id.tv_brower);
		TextView money = holder.findView(R.id.money);
		
		title.setText(DataUtil.getString(item.get("标题")));
		tv_brower.setText(DataUtil.getString(item.get("看过次数")));
		WindowManager wm = activity.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth()-DataUtil.dp2px(activity, 20);
		// Same formula as the constructor, recomputed on each bind from the current display width.
		itemWidth = (wm.getDefaultDisplay().getWidth()-DataUtil.dp2px(activity, 20))/3-15;
		String picurl =DataUtil.getString(item.get("PICURL"));
		if(picurl != null&&!"".equals(picurl)){
			// Splits the same way as getItemViewType, so the multi-image branch here lines up with
			// view type 1.
			String[] pics = picurl.split(";");
			if(pics!=null&&pics.length>1){
				LinearLayout lv = holder.findView(R.id.img_group);
				if(lv != null){
					lv.removeAllViews();
					// At most three thumbnails are added; the group is emptied first so a recycled
					// row does not keep old images.
					for (int i=0;i<pics.length;i++) {
						if(i>=3){
							break;
						}
						RectangleImageView rect = new RectangleImageView(activity); 
						rect.setCorner(10);
						rect.setScaleType(ScaleType.CENTER_CROP);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								itemWidth,itemWidth/14*9);
						// Every thumbnail except the third gets a 20px right margin.
						if(i!=2){
							layoutParams.setMargins(0, 0, 20, 0);
						}
						rect.setLayoutParams(layoutParams);
						CtWebImageLoader.loadImageUrlToView(activity, rect,pics[i]);
						lv.addView(rect);
					}
				}
			}else{
				// The single picture URL gets size and loading-image parameters appended before
				// loading.
				String url = DataUtil.getString(item.get("PICURL"))+
						"&sizeType="+2+"&loadingImgRes=otherbg";
				if (iv != null) {
					if(DataUtil.toStr(item.get("消息类别")).equals("14")){
						// Category "14" rows use a full-width banner; e.g. width 1020 gives
						// 1020/18*5 = 56*5 = 280px high.
						iv.getLayoutParams().width =width;
						iv.getLayoutParams().height=width/18*5;
					}else{
						iv.getLayoutParams().width =itemWidth;
						iv.getLayoutParams().height=itemWidth/14*9;
					}
					CtWebImageLoader.loadImageUrlToView(activity, iv, url);
				}
			}
		}else{
			// With no PICURL the image is sized the same way but shows the bundled default event
			// logo.
			if (iv != null) {
				if(DataUtil.toStr(item.get("消息类别")).equals("14")){
					iv.getLayoutParams().width =width;
					iv.getLayoutParams().height=width/18*5;
				}else{
					iv.getLayoutParams().width =itemWidth;
					iv.getLayoutParams().height=itemWidth/14*9;
				}
				iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_default_eventlogo));
			}
		}
		if(time != null){
			// Three display cases: the Guanjia app hides the price and shows "活动时间", category "14"
			// shows "发表时间", and all others show coupon badges and the price instead of the time.
			if (AppPackageChecker.isGuanjiaApp()) {
				//管家隐藏价格
				 if(null != money){
            	money.setVisibility(View.GONE);
            }
				time.setVisibility(View.VISIBLE);
				time.setText(DataUtil.toStr(item.get("活动时间")));
			}else if(DataUtil.toStr(item.get("消息类别")).equals("14")){
				if(null != money){
					money.setVisibility(View.GONE);
				}
				time.setVisibility(View.VISIBLE);
				time.setText(DataUtil.toStr(item.get("发表时间")));
			}else{
				time.setVisibility(View.GONE);
				ImageView iv_coupon = holder.findView(R.id.iv_coupon);
				if(iv_coupon != null){
					// Missing or unparseable amounts count as 0, so the badge shows only when
					// either voucher amount is above zero.
					boolean hasCoupon =  DataUtil.toDouble(item.get("优惠券面值"), 0d)>0d;
	                boolean hasSavou =  DataUtil.toDouble(item.get("代金券面值"), 0d)>0d;
					if(hasCoupon||hasSavou){
						iv_coupon.setVisibility(View.VISIBLE);
					}else{
						iv_coupon.setVisibility(View.GONE);
					}
	            }
				ImageView iv_groupcoupon = holder.findView(R.id.iv_groupcoupon);
				if(iv_groupcoupon != null){
					boolean hasCoupon = DataUtil.toDouble(item.get("团购券面值"), 0d)>0d;
					if(hasCoupon){
						iv_groupcoupon.setVisibility(View.VISIBLE);
					}else{
						iv_groupcoupon.setVisibility(View.GONE);
					}
	            }
				if(money != null){
	            	String price = DataUtil.toStr(item.get("活动金额"));
	                // An empty or "免费" price hides the money view and shows "发表时间" in its place.
	                if(price.equals("")||"免费".equals(price)){
	                	money.setVisibility(View.GONE);
	                	time.setVisibility(View.VISIBLE);
	                	time.setText(DataUtil.toStr(item.get("发表时间")));
	                }else{
	                	money.setVisibility(View.VISIBLE);
	                	money.setText(new StringBuffer("￥").append(price));
						if (AppPackageChecker.isGuanjiaApp()) {
							//管家隐藏价格
							money.setVisibility(View.GONE);
						}else{
							money.setVisibility(View.VISIBLE);
						}
	                }
	            }
			}
		}
		
		// The listener is set again on every bind and captures this position's item, so a recycled
		// row opens the item it currently shows.
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String type = DataUtil.getString(item.get("消息类别"));
				final String title = DataUtil.getString(item.get("标题"));
				String itemId = DataUtil.getString(item.get("ID"));
				String qid = DataUtil.getString(item.get("QID"));
				Intent intent = null;
				if (AppPackageChecker.isGuanjiaApp()) {
					intent = new Intent(activity,SqEventInfoActivity.class);
				}else{
					intent = new Intent(activity,SqWisqEventInfoActivity.class);
				}
				intent.putExtra("itemId",itemId);
				intent.putExtra("title",title);
				intent.putExtra("typeId",DataUtil.getString(item.get("类别ID")));
				intent.putExtra("type",type);
				// Without a current org the jurisdiction is "unknown". Otherwise QID is compared
				// with the parent ids at indexes 1, 2 and 3 (default "0") and then with the
				// current org id, giving province, city, area or org. The first match wins, else
				// "unknown".
				if(OrgPrefs.getCurOrgId()==null){
					intent.putExtra("jurisdiction","unknown");
				}else{
					if(OrgPrefs.getPIds(activity).get(1,"0").equals(qid)){
						intent.putExtra("jurisdiction","province");
					}else if(OrgPrefs.getPIds(activity).get(2,"0").equals(qid)){
						intent.putExtra("jurisdiction","city");
					}else if(OrgPrefs.getPIds(activity).get(3,"0").equals(qid)){
						intent.putExtra("jurisdiction","area");
					}else if(OrgPrefs.getCurOrgId().equals(qid)){
							intent.putExtra("jurisdiction","org");
					}else{
						intent.putExtra("jurisdiction","unknown");
					}
				}
				activity.startActivity(intent);
			}
		});
		return view;
	}
}
