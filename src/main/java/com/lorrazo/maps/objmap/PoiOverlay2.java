/*
 * Builds the popup shown when a point on the POI overlay is tapped, choosing its buttons by the
 * item's type and by the city configuration. TAXI items get a taxi layout: tapping the body opens
 * a vehicle dialog, and the right button starts a call. Other items get an optional route button
 * and either a phone button or a nearby-search button, and tapping the body follows a target URL.
 * Taxi calls go through showConfirmDialog, which stores the chosen car under "curTaxi"; once a car
 * is stored, showTaxiDialog only shows details and offers no call.
 */
package com.lorrazo.maps.objmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.PoiOverlay;
import com.lorrazo.maps.nmap.PoiOverlayItem;
import com.lorrazo.maps.nmap.PoiPopup;

import java.util.List;

// POI显示层
public class PoiOverlay2 extends PoiOverlay
{
	/**
	 * Holds the target of the most recently created popup; each click handler keeps its own
	 * copy of its item's target.
	 */
	protected String targetUrl = null;
	/**
	 * Overwritten by each createPopup call with "type:id" of the item whose popup was built last.
	 */
	public String key=null;
	protected Context context2;
	
	public PoiOverlay2(Context context, NmapMapView mapView, Drawable defaultDrawable, List<PoiOverlayItem> items)
	{
		super(context, mapView, defaultDrawable, items);
		context2 = context;
	}
	
	@Override
	protected PoiPopup createPopup(final PoiOverlayItem item) {
		PoiPopup popup = null;

		if ("TAXI".equals(item.getType())) {
			popup = new PoiPopup(context2, R.layout.poi_popup_taxi);
			initPopup(popup, item);
			key = item.getType() + ":" + item.getId();
			popup.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTaxiDialog(item);
				}
			});
			popup.setSubtitle(item.getId());
			popup.setTitle(item.getTitle());
			popup.setRightButton(true, 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("TAXI".equals(item.getType()))
					{
						// 弹出提示，回调确认后设置当前
						showConfirmDialog(context2, item);
						// The confirm dialog is shown before the call URL is opened; the phone
						// number and the URL-encoded car id go in the query.
						UserApp.gotoUrl(context2, v,
								"app://calltaxitel/?tel=" + item.getPhone() + "&taxi="
										+ NetUtil.urlEncode(item.getId()));

					}
				}
			});

		} else {
			popup = new PoiPopup(context2);
			initPopup(popup, item);
			popup.setTitle(item.getTitle());
			String in = item.getAddress();
			// An empty or missing address is replaced by the fixed default subtitle.
			if (in == null || in.length() == 0) {
				in = "中国";
			}
			// Both switches read from city configuration and default to "1", so they are on unless
			// a city sets another value.
			String enableRoute = UserApp.getInstance().getCityInfoOrDefault(
					"APP_CONFIG.MAP.POI_OVERLAY.enableRoute", "1");
			boolean rtn = "1".equals(enableRoute);
			String enableTel = UserApp.getInstance().getCityInfoOrDefault(
					"APP_CONFIG.MAP.POI_OVERLAY.enableTel", "1");
			boolean tel = "1".equals(enableTel);
			// 如果开启路径操作，显示右侧路径按钮
			if (rtn && (!"ROAD_CAM".equals(item.getType())&&!"SIMPLE".equals(item.getType())) ) {
				popup.setRightButton(true, 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Coordinates are stored in micro-degrees, so 39900000 becomes 39.9
						// degrees before navigate is called.
						double longitude = (double) item.getLocation().getLongitudeMicro()
								/ (double) 1000000f;
						double latitude = (double) item.getLocation().getLatitudeMicro()
								/ (double) 1000000f;
						navigate("route", longitude, latitude, item.getTitle());
					}
				});
			}
			// 左侧电话
			if (tel && item.getPhone() != null && item.getPhone().length() > 0) {
				popup.setLeftButton(true, 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UserApp.gotoUrl(context2, v,
								"app://tel/?tel=" + item.getPhone());
					}
				});
			} else if(!"SIMPLE".equals(item.getType())) {
				// 左侧为附近查询
				popup.setLeftButton(true, R.drawable.fujin_poi_btn,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								double longitude = (double) item.getLocation()
										.getLongitudeMicro() / (double) 1000000f;
								double latitude = (double) item.getLocation()
										.getLatitudeMicro() / (double) 1000000f;
								navigate("nearbyquery", longitude, latitude,
										item.getTitle());
							}
						});
			}
			key = item.getType() + ":" + item.getId();
			if ("ROAD_CAM".equals(item.getType()))
			{
				// For road cameras the id serves as the link target, and the subtitle is replaced
				// by the fixed camera text.
				targetUrl = item.getId();
				in = "道路视频监控";
			} else {
				targetUrl = item.label;
			}
			popup.setSubtitle(in);
			// A per-popup copy is kept because targetUrl changes each time a later popup is built.
			final String itemTarget = targetUrl;
			popup.setClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (itemTarget==null || "".equals(itemTarget))
						return;
					// Targets with these three schemes are opened directly; any other string is
					// treated as a video address, URL-encoded and wrapped in the playvideo URL.
					if (itemTarget.startsWith("app://") || itemTarget.startsWith("act://") || itemTarget.startsWith("cmd://"))
					{
						AppUrlManager.gotoURL(v.getContext(), v, itemTarget);
					}
					else
					{
						String playUrl = "app://playvideo/?vedioUrl="+NetUtil.urlEncode(itemTarget);
						AppUrlManager.gotoURL(v.getContext(), v, playUrl);
					}
				}
			});
		}
		return popup;
	}
	
	public void showTaxiDialog(final PoiOverlayItem loc) {
		AlertDialog.Builder builder = UserApp.createAlertBuilder(context2);
		String taxiName = loc.getId();
		builder.setTitle("车辆信息");
		// Offers a call only while no car is stored; once showConfirmDialog has saved one, the
		// same details are shown without buttons.
		if (UserApp.getInstance().getCityObject("curTaxi") == null) {
			builder.setMessage("车牌：" + taxiName + "\n距离：" + loc.getTitle()
					+ "\n电话：" + loc.getPhone() + "\n\n是否电话联系司机?");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserApp.dismissDialog(dialog);
					// 弹出提示，回调确认后设置当前
					showConfirmDialog(context2, loc);
					UserApp.gotoUrl(context2, null, "app://calltaxitel/?tel="
							+ loc.getPhone() + "&taxi=" + NetUtil.urlEncode(loc.getId()));
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserApp.dismissDialog(dialog);
				}
			});
		} else {
			builder.setMessage("车牌：" + taxiName + "\n距离：" + loc.getTitle()
					+ "\n电话：" + loc.getPhone());
		}
		UserApp.showDialog(builder.create());
	}
	
	/**
	 * 是否成功叫车?<br/>
	 * 1.继续叫车<br/>
	 * 2.是<br/>
	 */
	public void showConfirmDialog(Context context, final PoiOverlayItem loc) {
		AlertDialog.Builder builder = UserApp.createAlertBuilder(context);
		builder.setTitle("温馨提示");
		builder.setMessage("是否成功叫车?");
		builder.setPositiveButton("继续叫车", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserApp.dismissDialog(dialog);
			}
		});
		// The labels are swapped against the button roles: the negative button carries the "yes"
		// answer and is the only path that saves the car.
		builder.setNegativeButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserApp.dismissDialog(dialog);
				UserApp.getInstance().putCityObject("curTaxi", loc);
			}
		});
		UserApp.showDialog(builder.create());
	}
}
