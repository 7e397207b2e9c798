/*
 * Gets one device location fix and reports it to the loader's helper, optionally with a resolved
 * address and converted coordinates. start opens an optional progress dialog, builds a
 * LocationTracker and schedules a timeout. Fixes reach onLocation, which stores the coordinates,
 * stops the tracker and posts message 3000. The handler then either resolves an address through
 * AddressResolver or goes straight to notifyLocation, which may convert the point with
 * CoordinateLocator. A shared cancelled flag, set by the Back key, the timeout or a finishing
 * Activity, makes later results be dropped.
 */
package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.baidu.location.BDLocation;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.maps.nmap.CoordinateLocator;
import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.NmapGeoPoint;

public class LocationFetcher extends PagedLoader {
	/**
	 * With a callback, pageNo becomes 1 and a dialog is shown, which turns on address lookup;
	 * coordMode is stored in itemCount, where 0 reports raw coordinates, 1 uses locateGcjMirrored
	 * and anything else uses locateWgs84Mirrored.
	 */
	public static void start2(Context ctx, LocationCallback callback, int coordMode) {
		LocationFetcher fetcher = new LocationFetcher();
		if (callback != null) fetcher.pageNo=1;
		fetcher.itemCount = coordMode;
		fetcher.start(ctx, callback, callback!=null);
	}

	public String address;
	String placeName;
	protected LocationTracker locator;
	/**
	 * Filled by onLocation from the accepted fix and read by the 3000 handler.
	 */
	double longitude = 0, latitude = 0;
	/**
	 * Non-null only while a dialog is up; both dismissProgress and the dismiss listener clear it.
	 */
	ProgressDialog progressDialog = null;

	@Override
	public void start(Context ctx, final LocationCallback cb, boolean showProgress) {
		super.start(ctx, cb, showProgress);
		placeName = null;
		// useCache records whether a dialog was shown; the 3000 handler later uses it to decide
		// whether AddressResolver shows its own loading message.
		useCache = showProgress;
		if (showProgress) {
			progressDialog = UserApp.createProgressDialog(this.context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("正在获取位置...");
			final LocationFetcher self = this;
			// Back sets cancelled so pending fixes and messages are ignored, and drops the queued
			// timeout and reveal messages.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean retCode = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						retCode = true;
						self.cancelled = true;
						handler.removeMessages(3001);
						handler.removeMessages(3002);
						dismissProgress();
						if (helper != null)	helper.onComplete();
					}
					return retCode;
				}
			});
			// Any dismissal, by any path, also stops the tracker.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDialog = null;
					self.reset();
				}
			});
			// The dialog starts fully transparent and is only revealed by message 3002
			Window w=progressDialog.getWindow();
			LayoutParams p=w.getAttributes();
			p.alpha=0f; p.dimAmount=0f; w.setAttributes(p);
			UserApp.showDialog(progressDialog);
			// Message 3002 makes the dialog opaque after 1800 ms unless it is already gone or
			// cancelled, so a fast fix never shows a visible dialog.
			handler.sendMessageDelayed(Message.obtain(handler, 3002), 1800);
		}
		boolean autoNetoff = enabled;
		final LocationFetcher self = this;
		LocationTracker.LocationCallback locCb = new LocationTracker.LocationCallback() {
			@Override
			public void onFirstLocation(NmapGeoPoint lc) {
				self.onLocation(lc);
			}

			@Override
			public void onLocationUpdated(NmapGeoPoint lc) {
				self.onLocation(lc);
			}

			@Override
			public void onLocationFailed() {
				dismissProgress();
				if (helper != null)
					helper.onError("Location not found");
			}
		};
		locator = new LocationTracker(ctx, locCb, "");
		// isLoading here only starts the tracker and always returns true.
		isLoading();
		// The timeout message 3001 reports failure unless the 3000 handler removes it first.
		if (timeout > 0)
			handler.sendMessageDelayed(Message.obtain(handler, 3001), timeout);
	}

	@Override
	public boolean isLoading() {
		if (locator != null)
			locator.start();
		return true;
	}

	@Override
	public void reset() {
		if (locator != null)
			locator.stop();
	}

	public void onLocation(NmapGeoPoint lc) {
		// startPage counts fixes still accepted; for example, with startPage 1 the first fix
		// carrying a BDLocation tag brings it to 0 and later callbacks return here.
		if (cancelled || lc == null || startPage<=0)
			return;
		BDLocation l = (BDLocation)lc.tag;
		if (l != null) {
			latitude = l.getLatitude();
			longitude = l.getLongitude();
			startPage--;
			reset();
			final LocationFetcher self = this;
			// The thread only posts 3000, so result handling runs on the handler's thread.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if (!self.cancelled) {
						handler.sendMessage(Message.obtain(handler, 3000));
					}
				}
			});
			t.start();
		}
	}
	/**
	 * A Handler built without a Looper binds to the thread that creates this fetcher.
	 */
	Handler handler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			if (msg.what == 3000) {
				handler.removeMessages(3001);
				handler.removeMessages(3002);
				reset();
				// A finishing Activity is treated the same as a cancellation.
				if (context instanceof Activity && ((Activity)context).isFinishing()) {
					cancelled = true;
				}
				if (cancelled) {
					dismissProgress();
					return;
				}
				// pageNo picks the label: 3 takes addrTag, 2 takes address2, any other positive
				// value takes addrGps; address is always address2.
				if (pageNo>0) {
					AddressResolver.Callback callback = new AddressResolver.Callback() {
						@Override
						public void onAddress(String address1, String address2,
								String addrGps, String addrTag) {
							dismissProgress();
							if (!cancelled) {
								placeName = addrGps;
								if (pageNo==3) placeName = addrTag;
								else if (pageNo==2) placeName = address2;
								address = address2;
								// One fixed placeholder label is swapped for the own-location
								// label.
								if (placeName!=null && placeName.equals("从地图上选取")) placeName="我的位置";
								notifyLocation(LocationFetcher.this, longitude, latitude, placeName, address);
							}
						}
		
						@Override
						public void onCancel() {
							dismissProgress();
							if (helper != null) helper.onComplete();
						}
		
						@Override
						public void onError(String errorMessage) {
							dismissProgress();
							if (helper != null) helper.onError(errorMessage);
						}
					};
					// The dialog closes before AddressResolver shows its own loading message.
					dismissProgress();
					if(context==null || !(context instanceof Activity) || !((Activity)context).isFinishing()) {
						AddressResolver fetcher=new AddressResolver();
						if (useCache) {
							fetcher.loadingMessage = "正在获取地址信息...";
						} else {
							fetcher.loadingMessage=null;
						}
						fetcher.resolve(context, longitude, latitude, callback);
					}else{
						if (helper != null) helper.onError("定位中止");
					}
				} else {
					// Without a lookup, placeName is still null from start, so notifyLocation
					// falls back to its default label.
					notifyLocation(LocationFetcher.this, longitude, latitude, placeName, address);
				}
			}
			else if (msg.what == 1001) {
				// Message 1001 ends the request as a network failure without setting cancelled.
				handler.removeMessages(3001);
				handler.removeMessages(3002);
				dismissProgress();
				reset();
				if (helper != null)
					helper.onError("获取位置失败，请检查网络连接");
			}
			else if (msg.what == 3001) {
				// Setting cancelled means a fix arriving after the timeout is ignored.
				cancelled = true;
				dismissProgress();
				reset();
				if (helper != null)
					helper.onError("获取位置失败，请检查网络连接.");
			} else if (msg.what == 3002) {
				if (progressDialog != null && !cancelled) {
					Window w=progressDialog.getWindow();
					LayoutParams p=w.getAttributes();
					// Only alpha is raised; dimAmount stays 0, so the screen behind is not dimmed.
					p.alpha=1f; w.setAttributes(p);
				}
			}
		};
	};

	/**
	 * Errors from dismissing are swallowed and the field is cleared anyway, so a second call does
	 * nothing.
	 */
	final void dismissProgress() {
		if (progressDialog != null) {
			try {
				UserApp.dismissDialog(progressDialog);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			progressDialog = null;
		}
	}
	
	private static void notifyLocation(final LocationFetcher fetcher, final double longitude,
			final double latitude, final String label, final String addr) {
		// A coordinate within 0.1 of zero on either axis counts as a failed fix; for example,
		// (116.4, 0.05) produces an error.
		if (Math.abs(longitude) < 0.1 || Math.abs(latitude) < 0.1) {
			if (fetcher.helper != null)
				fetcher.helper.onError("定位失败");
			return;
		}
		if (fetcher.helper != null && !fetcher.cancelled) {
			final String actualLabel;
			// A null label becomes the default label, except when pageNo is 2, where null is
			// passed through.
			if (label == null && fetcher.pageNo!=2)
				actualLabel = "我的位置";
			else
				actualLabel = label;
			if (fetcher.itemCount == 0) {
				fetcher.dismissProgress();
				if (fetcher.helper != null)
					fetcher.helper.onLocation(longitude, latitude, actualLabel, addr);
			} else {
				// Conversion runs asynchronously, so the dialog is closed and the helper is called
				// from inside the listener.
				NmapGeoPoint point = new NmapGeoPoint(longitude, latitude);
				CoordinateLocator.OnLocatedListener listener = new CoordinateLocator.OnLocatedListener() {
					@Override
					public void onLocated(NmapGeoPoint point) {
						fetcher.dismissProgress();
						if (point != null) {
							fetcher.helper.onLocation(point.getLongitude(), point.getLatitude(), actualLabel, addr);
						} else {
							if (fetcher.helper != null)
								fetcher.helper.onError("定位出现错误: 转换坐标失败");
							else
								UserApp.showMessage("定位出现错误: 转换坐标失败");
						}
					}
				};
				CoordinateLocator locator = new CoordinateLocator(fetcher.context,
						listener, null);
				if (fetcher.itemCount == 1) {
					locator.locateGcjMirrored(point, 1500.0);
				} else {
					locator.locateWgs84Mirrored(point, 1500.0);
				}
			}
		} else {
			// When there is no helper or the request is cancelled, only the dialog is closed.
			fetcher.dismissProgress();
		}
	}
}
