/*
 * Drives a rotating ad and notice bar in an activity. getNotifyBar reuses the instance stored as
 * the bar view's tag or builds one; bindViews finds the text, image and video children, and
 * attachView wires clicks, starts rotation and loads ads. Rows come from a CvtDataLoader, and
 * applyLoadedData copies them into adList. A handler message with what 8001 calls showNextAd every
 * rotateIntervalMillis, and media that are not yet cached are downloaded one at a time, tracked by
 * the static currentAdUrl.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebFileLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.common.R;
import com.lorrazo.common.webview.ShowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NotifyBar {
	public static int defaultCvtId=16953;
	public static boolean debugEnabled=false;
	public interface NotifyBarClickInterceptor {
		// return true for intercepted, used in case you want to handling the notifybar by your self
		boolean interceptClick(View v,Map<?, ?> currentAd);
	}
	protected boolean active=false;
	/**
	 * Data set id for CvtDataLoader; a negative value stops refreshAds from loading, and the more
	 * button in handleClick needs it above zero.
	 */
	public int cvtId=defaultCvtId;
	public String notifyType="";
	public String layoutName="layout_notifybar";
	public boolean showMoreButton=true;
	public int rotateIntervalMillis=4000;
	public String clickEventName="Click_Notice";
	public NotifyBarClickInterceptor clickInterceptor;
	/**
	 * Guarded by its own monitor: applyLoadedData replaces its contents in place, while showNextAd
	 * and the handler read it.
	 */
	public List<Map<String,String>> adList=new ArrayList<Map<String,String>>();
	public CvtDataLoader cvtDataLoader;
	private long lastLoadTime=0;
	public String extraParams="";
	public View parentView=null;
	public static class NotifyBarUrlParser implements AppUrlParserIntf {
		@Override
		public String getParserName() {
			return "NotifyBarUrlParser";
		}
		@Override
		public String getDescribe() { return "app://init_notify_bar/"; }

		@Override
		public String getSampleUrl() { return "app://init_notify_bar/"; }

		@Override
		public String getUrlProtocol() {
			return "app://init_notify_bar/";
		}
		@Override
		public boolean isMyUrl(String url) {
			return url.trim().startsWith(getUrlProtocol());
		}

		@Override
		public boolean gotoUrl(Context pContext, String url) {
			if (!isMyUrl(url)) return false;
			getNotifyBar((Activity)pContext);
			return true;
		}
	}
	Activity activity;
	protected Map<String, String> currentAd;
	private TextView messageTextView;
	protected View notifyBarView;
	private View adImageView;
	VideoView adVideoView;
	int adIndex=0;
	private Animation slideAnimation;
	/**
	 * URL of the single ad image or video being fetched, shared by all bars; null means no
	 * download is pending.
	 */
	protected static String currentAdUrl=null;
	protected static long lastDownloadTime=0;
	/**
	 * Looks up a view named layout_notifybar, not layoutName, and returns null without an activity
	 * or that view. A bar kept in the view tag is re-attached; otherwise a new one is bound.
	 */
	public static NotifyBar getNotifyBar(Activity aContext) {
		NotifyBar ret=null;
		if (aContext==null) return ret;
		View v=CtActEnvHelper.findViewOfCtName(aContext, "layout_notifybar");
		if (v==null) return ret;
		Object obj=v.getTag();
		if (obj!=null && obj instanceof NotifyBar) {
			ret=(NotifyBar)obj;
			ret.attachView();
		} else {
			ret=new NotifyBar(aContext);
			ret.bindViews();
		}
		return ret;
	}
	public NotifyBar(Activity pContext) {
		activity = pContext;
	}
	/**
	 * Set parentView and layoutName before calling; if the layout is not found, every view field
	 * stays null and nothing is attached.
	 */
	public void bindViews() {
		if (parentView!=null)
			notifyBarView=CtActEnvHelper.findActSubviewOfCtName(activity, parentView, layoutName);
		else
			notifyBarView=CtActEnvHelper.findViewOfCtName(activity, layoutName);
		if (notifyBarView==null) return;
		messageTextView = (TextView) CtActEnvHelper.findSubviewOfCtName(notifyBarView, "message_tx");
		adImageView = CtActEnvHelper.findSubviewOfCtName(notifyBarView, "ad_image");
		adVideoView = (VideoView) CtActEnvHelper.findSubviewOfCtName(notifyBarView, "ad_video");
		if (adVideoView!=null) {
			adVideoView.setOnCompletionListener(new AdVideoCompletionListener(this));
			adVideoView.setOnErrorListener(new AdVideoErrorListener(this));
		}
		attachView();
	}
	public void attachView() {
		if (activity == null || notifyBarView == null) return;
		// Only the first bar bound to a view becomes its tag, so getNotifyBar keeps returning that
		// bar.
		if (notifyBarView.getTag()==null) notifyBarView.setTag(this);
		notifyBarView.setOnClickListener(new NotifyBarClickListener(this));
		// Loads the slide animation that showNextAd relies on and queues the first rotation
		// message before any data arrives.
		scheduleRotation();
		refreshAds(false);
	}
	/**
	 * TitleBarHelper.openPage runs before clickInterceptor is asked, so it also happens for
	 * intercepted clicks; nothing else happens without a current ad or a CLICKURL.
	 */
	public void handleClick(View v) {
		Map<String, String> ad = currentAd;
		if (ad==null) return;
		TitleBarHelper.openPage(activity, clickEventName, ad.get("NAME"), 1);
		if (clickInterceptor!=null && clickInterceptor.interceptClick(v, ad))
			return;
		Bundle bd;
		String cmdUrl="act://cvt/?cv_finish_parent=1&cvtId="+Integer.toString(cvtId)+"&layout=act_comm_notice_list&extraParams=[[addparam=P_CITYCODE:"+UserApp.getInstance().getCityCode()+"&addparam=P_APPTYPE:"+UserApp.getAppType()
				+"&addparam=P_TYPE:"+notifyType+"&addparam=P_DEMOMODE:${GPARAM[DEMO_MODE]}&"+extraParams+"&NO_CACHE_LOG=1]]&cacheExpireTm=MINUTE";
		String ctype=ad.get("TYPE");
		String targeturl=ad.get("CLICKURL");
		if (targeturl==null || targeturl.length()==0) return;
		// TYPE 1 hands CLICKURL to the app URL router; 2 opens it in ShowWebView; 3 opens the
		// server URL plus CLICKURL with a tk timestamp joined by '&'; any other value opens it
		// after making a relative path absolute.
		if ("1".equals(ctype)) {
			AppUrlManager.gotoURL(activity, null, targeturl);
		} else if ("2".equals(ctype)) {
			bd = new Bundle();
			bd.putString("url", targeturl);
			bd.putString("title", ad.get("HINT"));
			bd.putString("zoom", "0");
			if (showMoreButton && cvtId > 0) {
				bd.putString("btn_cap", "更多");
				bd.putString("btn_url", cmdUrl);
			}
			UserApp.openActivityNow(activity, ShowWebView.class, false, bd);
		} else if ("3".equals(ctype)) {
			bd = new Bundle();
			bd.putString("url", UserApp.getServerUrl() + targeturl + "&tk=" + Long.toString(System.currentTimeMillis()));
			bd.putString("title", ad.get("HINT"));
			bd.putString("zoom", "0");
			if (showMoreButton && cvtId > 0) {
				bd.putString("btn_cap", "更多");
				bd.putString("btn_url", cmdUrl);
			}
			UserApp.openActivityNow(activity, ShowWebView.class, false, bd);
		} else {
			bd = new Bundle();
			// A URL with a scheme is kept; otherwise one leading slash is dropped and the server
			// URL is prefixed, e.g. '/n/1.html' becomes server URL + 'n/1.html'.
			if (targeturl.contains("://")) ;
			else {
				if (targeturl.startsWith("/"))
					targeturl = targeturl.substring(1);
				targeturl = UserApp.getServerUrl() + targeturl;
			}
			bd.putString("url", targeturl);
			bd.putString("title", ad.get("HINT"));
			bd.putString("zoom", "0");
			UserApp.openActivityNow(activity, ShowWebView.class, false, bd);
		}
	}
	/**
	 * lastLoadTime is stamped even when cvtId is negative, so showNextAd waits another 70 s before
	 * trying again. The loader is built once, but its parameters are rebuilt on every call from
	 * the current city code, app type, notifyType and extraParams.
	 */
	public void refreshAds(boolean forceRefresh) {
		lastLoadTime=System.currentTimeMillis();
		if (cvtId < 0) {
			return;
		}
		if (cvtDataLoader == null) {
			cvtDataLoader = new CvtDataLoader();
			cvtDataLoader.init(activity, cvtId);
			cvtDataLoader.showProgress=false;
		}
		cvtDataLoader.extraParams = "addparam=P_CITYCODE:" + UserApp.getInstance().getCityCode() + "&addparam=P_APPTYPE:" + UserApp.getAppType()
				+ "&addparam=P_TYPE:" + notifyType+"&addparam=P_DEMOMODE:${GPARAM[DEMO_MODE]}&" + extraParams + "&NO_CACHE_LOG=1";
		cvtDataLoader.cacheExpireTm = 60000;
		cvtDataLoader.needVerifyCode = true;
		// A forced refresh or a cache miss loads anew and applies the rows via
		// NotifyBarDataListener, showing '...' meanwhile; a cache hit applies them at once.
		if (forceRefresh || !cvtDataLoader.tryLoadFromCache()) {
			cvtDataLoader.setCtDataEvt(new NotifyBarDataListener(this));
			if (messageTextView!=null) messageTextView.setText("...");
			cvtDataLoader.loadData();
		} else applyLoadedData();
	}
	/**
	 * Pauses rotation and replaces adList only when the loader returned rows, so an empty result
	 * keeps the previous ads; it then restarts rotation without resetting adIndex.
	 */
	final void applyLoadedData() {
		if (messageTextView != null) messageTextView.setText("");
		stopRotation();
		synchronized (adList) {
			if (cvtId > 0 && cvtDataLoader != null) {
				if (cvtDataLoader.getCurrentDataList().size() > 0) {
					adList.clear();
					adList.addAll(cvtDataLoader.getCurrentDataListSS());
					// The splash shows one of these ads on the next start (AdImageCache has their images).
					UserApp.getInstance().setAppParam("AD_DATA_LIST", DataUtil.mapToJson(Collections.<String, Object>singletonMap("data", adList)));
				}
			}
		}
		scheduleRotation();
	}
	/**
	 * The animation is built once, waiting 1000 ms and then running for 1000 ms. A message is sent
	 * only when none is pending, so repeated calls do not add extra rotation steps.
	 */
	public void scheduleRotation() {
		if (slideAnimation==null) {
			slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.comm_push_in_senter);
			slideAnimation.setStartOffset(1000);
			slideAnimation.setDuration(1000);
		}
		if (!rotateHandler.hasMessages(8001))
			rotateHandler.sendMessage(Message.obtain(rotateHandler, 8001));
	}

	public void stopRotation() {
		if (rotateHandler!=null) rotateHandler.removeMessages(8001);
		if (adVideoView!=null && adVideoView.isPlaying())
			adVideoView.stopPlayback();
		// give up waiting for a pending download after 30 minutes
		if (System.currentTimeMillis()-lastDownloadTime>1800000L) currentAdUrl=null;
	}

	/**
	 * NotifyBarHandler uses the no-argument Handler constructor, so it runs on the looper of the
	 * thread that constructs the bar.
	 */
	Handler rotateHandler= new NotifyBarHandler(this);
	/**
	 * Returns false when the ad entry is null or its media is not cached yet, telling the handler
	 * to try the next ad in the same step; true means it was shown or there is nothing to show,
	 * including when the bar is hidden.
	 */
	final boolean showNextAd() {
		if (notifyBarView==null || adList==null) return true;
		if (notifyBarView.getVisibility()!=View.VISIBLE) return true;
		// Refreshing rides on rotation: once the last load is over 70 s old, a refresh that may
		// use the cache runs.
		if (System.currentTimeMillis()-lastLoadTime>70000)
			refreshAds(false);
		Map<String, String> ad = null;
		synchronized (adList) {
			if (adList==null || adList.size()==0) return true;
			if (adIndex>adList.size()-1) adIndex=0;
			ad = adList.get(adIndex);
		}
		if (ad==null) return false;
		if (debugEnabled)
			UserApp.logDebug("switching to next ad: "+ad.get("NAME"));
		// An empty CTYPE or 2 shows AD_IMAGE_URL as an image, and 3 plays it as video; without an
		// address, only the hint text changes.
		String adIconUrl= ad.get("AD_IMAGE_URL");
		String ctype=ad.get("CTYPE");
		if (adIconUrl != null && adIconUrl.length() > 0) {
			if (adIconUrl.contains("://")) ;
			else {
				if (adIconUrl.startsWith("/"))
					adIconUrl = adIconUrl.substring(1);
				adIconUrl = UserApp.getServerUrl() + adIconUrl;
			}
			if (adImageView !=null && (ctype==null || ctype.length()==0 || ctype.equals("2"))) {
				Drawable img= CtWebImageLoader.loadImageOfUrlFromCache(adIconUrl, "ct_image_cache");
				if (img==null) {
					// Only one download runs at a time across all bars; while another URL is
					// pending, this ad is skipped and retried on a later rotation.
					if (currentAdUrl==null) {
						currentAdUrl=adIconUrl;
						lastDownloadTime=System.currentTimeMillis();
						CtWebImageLoader cwl=new CtWebImageLoader();
						cwl.loadingMessage = null;
						cwl.init(activity, null, adIconUrl);
						CtWebFileLoader.updateLastDownloadTime();
						if (debugEnabled)
							UserApp.logDebug("load ad_image failed: just start download - "+ad.get("NAME"));
					} else if (debugEnabled)
						UserApp.logDebug("load ad_image failed: not ready - "+ad.get("NAME"));
					return false;
				}
				else {
					if (currentAdUrl!=null && currentAdUrl.equals(adIconUrl))
						currentAdUrl=null;
				}
				if (debugEnabled)
					UserApp.logDebug("playing ad_image: "+ad.get("NAME"));
				adImageView.setBackgroundDrawable(img);
				if (adImageView != null)
					adImageView.setVisibility(View.VISIBLE);
				if (adVideoView != null)
					adVideoView.setVisibility(View.GONE);
			} else if (adVideoView!=null && ctype!=null && ctype.equals("3")) {
				adIconUrl= CtActEnvHelper.checkSpecValue(activity, adIconUrl, null, null);
				String cf=CtWebFileLoader.loadFileOfUrlFromCache(adIconUrl, "ct_webfile_cache");
				if (cf==null || cf.length()<=0) {
					if (currentAdUrl==null) {
						CtWebFileLoader.updateLastDownloadTime();
						currentAdUrl=adIconUrl;
						lastDownloadTime=System.currentTimeMillis();
						// AdDownloadRunnable reads currentAdUrl on its own thread, so the field is
						// set before the thread starts.
						Runnable ar = new AdDownloadRunnable(this);
						new Thread(ar).start();
						if (debugEnabled)
							UserApp.logDebug("load ad_video failed: just start download - "+ad.get("NAME"));
					} else if (debugEnabled)
						UserApp.logDebug("load ad_video failed: not ready - "+ad.get("NAME"));
					return false;
				}
				else {
					if (currentAdUrl!=null && currentAdUrl.equals(adIconUrl))
						currentAdUrl=null;
				}
				if (debugEnabled)
					UserApp.logDebug("playing ad_video: "+ad.get("NAME")+" "+cf);
				Uri videoUri;
				if (cf.contains("://")) videoUri=Uri.parse(cf);
				else videoUri = Uri.fromFile(new File(cf));
				adVideoView.setVideoURI(videoUri);
				if (adVideoView != null)
					adVideoView.setVisibility(View.VISIBLE);
				if (adImageView !=null)
					adImageView.setVisibility(View.GONE);
				// While this plays, the handler skips rotation; the video listeners queue the next
				// step 500 ms after playback ends or fails.
				adVideoView.start();
			}
		}
		currentAd = ad;
		if (messageTextView != null) {
			messageTextView.setText(currentAd.get("HINT"));
			if (adList.size() > 1) {
				messageTextView.startAnimation(slideAnimation);
				messageTextView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			}
		}
		return true;
	}
}
